// Stand-in for the host client's launcher RuneLite (with the fork's override module): builds the injector, starts the game and the plugins.
package net.runelite.client;

import com.google.inject.AbstractModule;
import com.questhelper.QuestHelperPlugin;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.runelite.api.Client;
import net.runelite.api.hooks.Callbacks;
import net.runelite.client.callback.Hooks;
import net.runelite.client.plugins.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import unnamed.GameClient;

public class RuneLite
{
	private static final Logger log = LoggerFactory.getLogger(RuneLite.class);

	private static Module overrideModule;
	private static volatile Injector injector;
	private static final Map<String, String> javConfig = new HashMap<>();

	public static void setOverrideModule(Module module)
	{
		overrideModule = module;
	}

	public static Injector getInjector()
	{
		return injector;
	}

	/** A param=N=value line of the jav_config the client started with, or null. */
	public static String getJavConfigParam(String param)
	{
		return javConfig.get("param=" + param);
	}

	public static void main(String[] args) throws Exception
	{
		boolean safeMode = false;
		String javConfigUrl = null;
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
				case "--safe-mode":
					// Safe mode is only logged here, while RuneLite uses it to leave out external
					// plugins and the GPU plugin.
					safeMode = true;
					break;
				// The flag is accepted and ignored, while RuneLite uses it to turn telemetry off.
				case "--disable-telemetry":
					break;
				case "--jav_config":
					javConfigUrl = ++i < args.length ? args[i] : null;
					break;
				default:
					log.warn("Unknown argument {}", args[i]);
			}
		}
		if (javConfigUrl != null)
		{
			loadJavConfig(javConfigUrl);
		}
		log.info("RuneLite starting (safe mode {}, jav_config {})", safeMode, javConfigUrl);

		GameClient game = new GameClient(javConfig.get("codebase"));
		Module base = new AbstractModule()
		{
			@Override
			protected void configure()
			{
				bind(Client.class).toInstance(game);
				bind(Callbacks.class).to(Hooks.class);
			}
		};
		injector = Guice.createInjector(overrideModule == null ? base : Modules.override(base).with(overrideModule));

		game.setCallbacks(injector.getInstance(Callbacks.class));
		PluginManager pluginManager = injector.getInstance(PluginManager.class);
		pluginManager.loadCorePlugins();
		// the Plugin Hub plugin the host ships installed (its stand-in lives beside the host's)
		pluginManager.loadPlugins(List.of(QuestHelperPlugin.class));
		game.start();
		pluginManager.startPlugins();
	}

	/** Reads key=value and param=N=value lines. */
	private static void loadJavConfig(String url) throws IOException
	{
		String body;
		try (InputStream in = new URL(url).openStream())
		{
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		for (String line : body.split("\r?\n"))
		{
			int eq = line.startsWith("param=") || line.startsWith("msg=") ? line.indexOf('=', line.indexOf('=') + 1) : line.indexOf('=');
			if (eq > 0)
			{
				javConfig.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
	}
}
