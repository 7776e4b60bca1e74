// Stand-in for the host client's plugin hub client: reads the hub at runelite.pluginhub.url, or the
// sample hub the build packs into this stand-in (pluginhub/ on the class path) when that is unset.
package net.runelite.client.externalplugins;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.inject.Singleton;

@Singleton
public class ExternalPluginClient
{
	/**
	 * Each entry is a brace group with no braces inside it, and only string and integer fields are
	 * kept. A field holding an object, an array, a boolean or a fraction is skipped, and an entry
	 * without internalName or jarSize is dropped. The host client reads the manifest as full JSON.
	 */
	private static final Pattern JAR = Pattern.compile("\\{[^{}]*}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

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

	/** GET {hub}/manifest.json: {"jars":[{"internalName":"..","jarSize":N,"displayName":"..",..},..]}. */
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
			Map<String, String> fields = new LinkedHashMap<>();
			for (Matcher f = FIELD.matcher(m.group()); f.find(); )
			{
				fields.put(f.group(1), f.group(2) != null ? f.group(2).replaceAll("\\\\(.)", "$1") : f.group(3));
			}
			String name = fields.remove("internalName");
			String size = fields.remove("jarSize");
			if (name != null && size != null)
			{
				jars.add(new PluginHubManifest.JarData(name, Integer.parseInt(size), fields));
			}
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
