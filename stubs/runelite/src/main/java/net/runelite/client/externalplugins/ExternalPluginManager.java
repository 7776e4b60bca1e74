// Stand-in for the host client's ExternalPluginManager: installs plugin hub jars into the running client.
package net.runelite.client.externalplugins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginInstantiationException;
import net.runelite.client.plugins.PluginManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ExternalPluginManager
{
	private static final Logger log = LoggerFactory.getLogger(ExternalPluginManager.class);

	private final ExternalPluginClient client;
	private final PluginManager pluginManager;
	private final Path dir = Paths.get(System.getProperty("user.home"), ".runelite", "plugin-hub");
	private final AtomicInteger installing = new AtomicInteger();

	@Inject
	ExternalPluginManager(ExternalPluginClient client, PluginManager pluginManager)
	{
		this.client = client;
		this.pluginManager = pluginManager;
	}

	/** Downloads the jar in the background, then loads and starts its plugins. */
	public void install(String internalName)
	{
		installing.incrementAndGet();
		// Unlike the real client, which saves the name to its config and loads jars in a shared
		// refresh, each install here runs on its own thread.
		Thread t = new Thread(() ->
		{
			try
			{
				Files.createDirectories(dir);
				Path jar = dir.resolve(internalName + ".jar");
				Files.write(jar, client.downloadJar(internalName));
				PluginHubClassLoader loader = new PluginHubClassLoader(internalName, jar.toUri().toURL(), getClass().getClassLoader());
				List<Class<?>> classes = new ArrayList<>();
				try (JarFile jf = new JarFile(jar.toFile()))
				{
					for (Enumeration<JarEntry> e = jf.entries(); e.hasMoreElements(); )
					{
						String n = e.nextElement().getName();
						if (n.endsWith(".class"))
						{
							Class<?> c = loader.loadClass(n.substring(0, n.length() - 6).replace('/', '.'));
							if (c.getAnnotation(PluginDescriptor.class) != null && Plugin.class.isAssignableFrom(c))
							{
								classes.add(c);
							}
						}
					}
				}
				for (Plugin p : pluginManager.loadPlugins(classes))
				{
					pluginManager.startPlugin(p);
				}
			}
			catch (IOException | ReflectiveOperationException | PluginInstantiationException | LinkageError e)
			{
				log.warn("Unable to install plugin {}", internalName, e);
			}
			finally
			{
				installing.decrementAndGet();
			}
		}, "hub-install-" + internalName);
		t.setDaemon(true);
		t.start();
	}

	/** Whether an install is still downloading or loading. */
	public boolean isRefreshing()
	{
		return installing.get() > 0;
	}

	/** The internal names of the hub jars whose plugins are loaded. */
	public List<String> getInstalledExternalPlugins()
	{
		// Built from the loaded plugins' class loaders, unlike the real client, which reads its
		// config, so a jar that failed to load is not listed.
		List<String> out = new ArrayList<>();
		for (Plugin p : pluginManager.getPlugins())
		{
			ClassLoader cl = p.getClass().getClassLoader();
			if (cl instanceof PluginHubClassLoader && !out.contains(((PluginHubClassLoader) cl).internalName))
			{
				out.add(((PluginHubClassLoader) cl).internalName);
			}
		}
		return out;
	}

	/** Stops and drops the plugins loaded from the jar. */
	public void remove(String internalName)
	{
		// Stops and drops the plugins here, whereas the real client removes the name from its
		// config and refreshes.
		for (Plugin p : new ArrayList<>(pluginManager.getPlugins()))
		{
			ClassLoader cl = p.getClass().getClassLoader();
			if (cl instanceof PluginHubClassLoader && ((PluginHubClassLoader) cl).internalName.equals(internalName))
			{
				try
				{
					pluginManager.stopPlugin(p);
				}
				catch (PluginInstantiationException e)
				{
					log.warn("Unable to stop plugin {}", p.getName(), e);
				}
				pluginManager.remove(p);
			}
		}
		try
		{
			Files.deleteIfExists(dir.resolve(internalName + ".jar"));
		}
		catch (IOException e)
		{
			log.warn("Unable to delete plugin jar {}", internalName, e);
		}
	}
}
