// Stand-in for the host client's PluginManager: finds the @PluginDescriptor classes, creates them through the injector, starts them.
package net.runelite.client.plugins;

import com.google.inject.Injector;
import com.google.inject.Module;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.swing.SwingUtilities;
import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.PluginChanged;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class PluginManager
{
	private static final Logger log = LoggerFactory.getLogger(PluginManager.class);
	private static final String PLUGIN_PACKAGE = "net.runelite.client.plugins";

	private final Injector injector;
	private final EventBus eventBus;
	private final ConfigManager configManager;
	private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
	private final List<Plugin> activePlugins = new CopyOnWriteArrayList<>();

	@Inject
	PluginManager(Injector injector, EventBus eventBus, ConfigManager configManager)
	{
		this.injector = injector;
		this.eventBus = eventBus;
		this.configManager = configManager;
	}

	/** Loads every @PluginDescriptor class found under net.runelite.client.plugins on the class path. */
	public void loadCorePlugins() throws IOException
	{
		List<Class<?>> classes = new ArrayList<>();
		// Classes load in class-name order, because scan returns a sorted set. The host client
		// orders them by their @PluginDependency links instead.
		for (String name : scan(getClass().getClassLoader(), PLUGIN_PACKAGE))
		{
			try
			{
				Class<?> c = Class.forName(name, false, getClass().getClassLoader());
				// developerPlugin is not checked, so developer plugins load as well. The host
				// client skips them unless developer mode is on.
				if (c.getAnnotation(PluginDescriptor.class) != null && Plugin.class.isAssignableFrom(c))
				{
					classes.add(c);
				}
			}
			catch (ClassNotFoundException | LinkageError e)
			{
				log.warn("Unable to load class {}", name, e);
			}
		}
		loadPlugins(classes);
	}

	/** Creates the plugins of the given classes; returns those created. */
	public List<Plugin> loadPlugins(List<Class<?>> classes)
	{
		List<Plugin> created = new ArrayList<>();
		for (Class<?> c : classes)
		{
			try
			{
				Plugin plugin = instantiate(c.asSubclass(Plugin.class));
				plugins.add(plugin);
				created.add(plugin);
				eventBus.post(new PluginChanged(plugin, true));
			}
			catch (Exception | LinkageError e)
			{
				log.warn("Error loading plugin {}", c.getSimpleName(), e);
			}
		}
		return created;
	}

	private Plugin instantiate(Class<? extends Plugin> clazz) throws ReflectiveOperationException
	{
		Constructor<? extends Plugin> ctor = clazz.getDeclaredConstructor();
		ctor.setAccessible(true);
		Plugin plugin = ctor.newInstance();
		// The client's own PluginModuleFactory.PluginModule binds the instance and installs the plugin module.
		Class<?> factoryClass = Class.forName(PLUGIN_PACKAGE + ".PluginModuleFactory");
		Class<?> moduleClass = Class.forName(PLUGIN_PACKAGE + ".PluginModuleFactory$PluginModule");
		Constructor<?> moduleCtor = moduleClass.getDeclaredConstructor(factoryClass, Plugin.class);
		moduleCtor.setAccessible(true);
		Module module = (Module) moduleCtor.newInstance(injector.getInstance(factoryClass), plugin);
		Injector child = injector.createChildInjector(module);
		child.injectMembers(plugin);
		plugin.injector = child;
		return plugin;
	}

	/** Starts every loaded plugin that is enabled, each on the EDT, as plugins are started and stopped. */
	public void startPlugins() throws InterruptedException, InvocationTargetException
	{
		for (Plugin p : plugins)
		{
			if (isPluginEnabled(p))
			{
				SwingUtilities.invokeAndWait(() ->
				{
					try
					{
						startPlugin(p);
					}
					catch (PluginInstantiationException e)
					{
						log.warn("Unable to start plugin {}", p.getName(), e);
					}
				});
			}
		}
	}

	public boolean startPlugin(Plugin plugin) throws PluginInstantiationException
	{
		// Only an already active plugin is refused: a disabled one still starts, and no @Schedule
		// methods are registered. The host client refuses disabled plugins and schedules those
		// methods.
		if (activePlugins.contains(plugin))
		{
			return false;
		}
		try
		{
			Config config = getPluginConfigProxy(plugin);
			if (config != null)
			{
				configManager.setDefaultConfiguration(config, false);
			}
			plugin.startUp();
			activePlugins.add(plugin);
			eventBus.register(plugin);
			log.debug("Plugin {} is now running", plugin.getName());
			eventBus.post(new PluginChanged(plugin, true));
			return true;
		}
		catch (Exception e)
		{
			throw new PluginInstantiationException(e);
		}
	}

	public boolean stopPlugin(Plugin plugin) throws PluginInstantiationException
	{
		if (!activePlugins.remove(plugin))
		{
			return false;
		}
		eventBus.unregister(plugin);
		try
		{
			plugin.shutDown();
			eventBus.post(new PluginChanged(plugin, false));
			return true;
		}
		catch (Exception e)
		{
			throw new PluginInstantiationException(e);
		}
	}

	public void remove(Plugin plugin)
	{
		plugins.remove(plugin);
		eventBus.post(new PluginChanged(plugin, false));
	}

	public Collection<Plugin> getPlugins()
	{
		return plugins;
	}

	public boolean isPluginActive(Plugin plugin)
	{
		return activePlugins.contains(plugin);
	}

	public boolean isPluginEnabled(Plugin plugin)
	{
		PluginDescriptor d = plugin.getClass().getAnnotation(PluginDescriptor.class);
		String value = configManager.getConfiguration("runelite", plugin.getClass().getSimpleName().toLowerCase());
		return value != null ? Boolean.parseBoolean(value) : d == null || d.enabledByDefault();
	}

	public void setPluginEnabled(Plugin plugin, boolean enabled)
	{
		configManager.setConfiguration("runelite", plugin.getClass().getSimpleName().toLowerCase(), String.valueOf(enabled));
	}

	/** The plugin's Config, from its @Provides method that returns a Config. */
	public Config getPluginConfigProxy(Plugin plugin)
	{
		for (Method m : plugin.getClass().getDeclaredMethods())
		{
			if (m.getAnnotation(com.google.inject.Provides.class) != null && Config.class.isAssignableFrom(m.getReturnType()))
			{
				return (Config) plugin.getInjector().getInstance(m.getReturnType());
			}
		}
		return null;
	}

	/** Class names in the package and its sub-packages, from directories and jars of the class path. */
	static Set<String> scan(ClassLoader loader, String pkg) throws IOException
	{
		String path = pkg.replace('.', '/');
		Set<String> names = new TreeSet<>();
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements())
		{
			URL url = urls.nextElement();
			if ("file".equals(url.getProtocol()))
			{
				try
				{
					walk(new File(url.toURI()), pkg, names);
				}
				catch (URISyntaxException e)
				{
					throw new IOException(e);
				}
			}
			else if ("jar".equals(url.getProtocol()))
			{
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
				{
					String n = e.nextElement().getName();
					if (n.startsWith(path + "/") && n.endsWith(".class"))
					{
						names.add(n.substring(0, n.length() - 6).replace('/', '.'));
					}
				}
			}
		}
		return names;
	}

	private static void walk(File dir, String pkg, Set<String> names)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (f.isDirectory())
			{
				walk(f, pkg + "." + f.getName(), names);
			}
			else if (f.getName().endsWith(".class"))
			{
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
			}
		}
	}
}
