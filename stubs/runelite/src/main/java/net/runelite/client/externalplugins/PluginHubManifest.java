// Stand-in for the host client's plugin hub manifest.
package net.runelite.client.externalplugins;

import java.util.List;

public class PluginHubManifest
{
	public static class JarData
	{
		private final String internalName;
		private final int jarSize;

		public JarData(String internalName, int jarSize)
		{
			this.internalName = internalName;
			this.jarSize = jarSize;
		}

		public String getInternalName()
		{
			return internalName;
		}

		public int getJarSize()
		{
			return jarSize;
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
