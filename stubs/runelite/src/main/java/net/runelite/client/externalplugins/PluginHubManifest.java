// Stand-in for the host client's plugin hub manifest.
package net.runelite.client.externalplugins;

import java.util.List;
import java.util.Map;

public class PluginHubManifest
{
	public static class JarData
	{
		private final String internalName;
		private final int jarSize;
		/** The entry's other fields, as the hub gives them (displayName, author, description, version, ...). */
		private final Map<String, String> displayData;

		public JarData(String internalName, int jarSize, Map<String, String> displayData)
		{
			this.internalName = internalName;
			this.jarSize = jarSize;
			this.displayData = displayData;
		}

		public String getInternalName()
		{
			return internalName;
		}

		public int getJarSize()
		{
			return jarSize;
		}

		public Map<String, String> getDisplayData()
		{
			return displayData;
		}
	}

	public static class ManifestLite
	{
		private final List<JarData> jars;

		public ManifestLite(List<JarData> jars)
		{
			this.jars = jars;
		}

		public List<JarData> getJars()
		{
			return jars;
		}
	}
}
