// Stand-in for the host client's plugin hub client: reads the hub at runelite.pluginhub.url, or the
// sample hub the build packs into this stand-in (pluginhub/ on the class path) when that is unset.
package net.runelite.client.externalplugins;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.inject.Singleton;

@Singleton
public class ExternalPluginClient
{
	private static final Pattern JAR = Pattern.compile(
		"\\{[^{}]*\"internalName\"\\s*:\\s*\"([^\"]+)\"[^{}]*\"jarSize\"\\s*:\\s*(\\d+)[^{}]*}");

	static String hubUrl() throws IOException
	{
		String url = System.getProperty("runelite.pluginhub.url");
		if (url == null || url.isEmpty())
		{
			URL sample = ExternalPluginClient.class.getResource("/pluginhub/manifest.json");
			if (sample == null)
			{
				throw new IOException("no plugin hub (runelite.pluginhub.url is not set)");
			}
			url = sample.toString().replace("manifest.json", "");
		}
		return url.endsWith("/") ? url : url + "/";
	}

	/** GET {hub}/manifest.json: {"jars":[{"internalName":"..","jarSize":N},..]}. */
	public PluginHubManifest.ManifestLite downloadManifestLite() throws IOException
	{
		String body;
		try (InputStream in = new URL(hubUrl() + "manifest.json").openStream())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<PluginHubManifest.JarData> jars = new ArrayList<>();
		Matcher m = JAR.matcher(body);
		while (m.find())
		{
			jars.add(new PluginHubManifest.JarData(m.group(1), Integer.parseInt(m.group(2))));
		}
		return new PluginHubManifest.ManifestLite(jars);
	}

	/** GET {hub}/jar/{internalName}.jar */
	public byte[] downloadJar(String internalName) throws IOException
	{
		try (InputStream in = new URL(hubUrl() + "jar/" + internalName + ".jar").openStream())
		{
			return in.readAllBytes();
		}
	}
}
