// Stand-in for the host client's ConfigManager: settings in ~/.runelite/settings.properties, Config proxies, ConfigChanged.
package net.runelite.client.config;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ConfigManager
{
	private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);
	/**
	 * Every RS-profile key goes under this one fixed profile. RuneLite instead keys these values
	 * by the profile of the logged-in character.
	 */
	private static final String RSPROFILE = "rsprofile.default";

	private final EventBus eventBus;
	private final Path dir = Paths.get(System.getProperty("user.home"), ".runelite");
	private Path file;
	private final Properties properties = new Properties();
	private boolean dirty;
	private ConfigProfile profile = new ConfigProfile(0, "default");

	@Inject
	public ConfigManager(EventBus eventBus)
	{
		this.eventBus = eventBus;
		this.file = dir.resolve("settings.properties");
		load(file, properties);
	}

	private static void load(Path from, Properties into)
	{
		if (Files.isRegularFile(from))
		{
			try (Reader r = Files.newBufferedReader(from, StandardCharsets.UTF_8))
			{
				into.load(r);
			}
			catch (IOException e)
			{
				log.warn("Unable to load settings {}", from, e);
			}
		}
	}

	/** The profiles: the default settings file (id 0), and each ~/.runelite/profiles/<name>-<id>.properties. */
	public List<ConfigProfile> getProfiles()
	{
		List<ConfigProfile> out = new ArrayList<>();
		out.add(new ConfigProfile(0, "default"));
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.resolve("profiles"), "*-*.properties"))
		{
			for (Path p : ds)
			{
				String n = p.getFileName().toString().replaceFirst("\\.properties$", "");
				try
				{
					out.add(new ConfigProfile(Long.parseLong(n.substring(n.lastIndexOf('-') + 1)), n.substring(0, n.lastIndexOf('-'))));
				}
				catch (NumberFormatException e)
				{
					log.warn("Not a profile: {}", p);
				}
			}
		}
		catch (IOException e)
		{
			// no profiles folder: the default profile alone
		}
		out.sort(Comparator.comparingLong(ConfigProfile::getId));
		return out;
	}

	/** The profile whose settings are in use. */
	public ConfigProfile getProfile()
	{
		return profile;
	}

	/** Saves the settings in use, then takes the profile's, posting ConfigChanged for each value that differs. */
	public void switchProfile(ConfigProfile to)
	{
		sendConfig();
		Properties next = new Properties();
		Path nextFile = to.getId() == 0 ? dir.resolve("settings.properties")
			: dir.resolve("profiles").resolve(to.getName() + "-" + to.getId() + ".properties");
		load(nextFile, next);
		Properties old = new Properties();
		synchronized (properties)
		{
			old.putAll(properties);
			properties.clear();
			properties.putAll(next);
			file = nextFile;
			profile = to;
			dirty = false;
		}
		// No ProfileChanged is posted, unlike RuneLite. Only a ConfigChanged goes out, for each
		// group.key whose value differs between the two files, and keys without a dot are skipped.
		Set<String> keys = new HashSet<>(old.stringPropertyNames());
		keys.addAll(next.stringPropertyNames());
		for (String k : keys)
		{
			if (!Objects.equals(old.getProperty(k), next.getProperty(k)) && k.indexOf('.') > 0)
			{
				eventBus.post(new ConfigChanged(k.substring(0, k.indexOf('.')), k.substring(k.indexOf('.') + 1), old.getProperty(k), next.getProperty(k)));
			}
		}
	}

	public String getConfiguration(String group, String key)
	{
		return properties.getProperty(group + "." + key);
	}

	@SuppressWarnings("unchecked")
	public <T> T getConfiguration(String group, String key, Type type)
	{
		// A value that fails to parse throws here. RuneLite's ConfigManager logs the failure and
		// returns null.
		String value = getConfiguration(group, key);
		return value == null ? null : (T) stringToObject(value, type);
	}

	public String getRSProfileConfiguration(String group, String key)
	{
		return getConfiguration(group, RSPROFILE + "." + key);
	}

	public void setRSProfileConfiguration(String group, String key, Object value)
	{
		setConfiguration(group, RSPROFILE + "." + key, value);
	}

	public void setConfiguration(String group, String key, String value)
	{
		String old;
		synchronized (properties)
		{
			old = (String) properties.setProperty(group + "." + key, value);
			dirty = true;
		}
		if (!value.equals(old))
		{
			eventBus.post(new ConfigChanged(group, key, old, value));
		}
	}

	public void setConfiguration(String group, String key, Object value)
	{
		setConfiguration(group, key, objectToString(value));
	}

	public void unsetConfiguration(String group, String key)
	{
		String old;
		synchronized (properties)
		{
			old = (String) properties.remove(group + "." + key);
			dirty = true;
		}
		if (old != null)
		{
			eventBus.post(new ConfigChanged(group, key, old, null));
		}
	}

	/** Writes the settings file. */
	public void sendConfig()
	{
		synchronized (properties)
		{
			if (!dirty)
			{
				return;
			}
			try
			{
				Files.createDirectories(file.getParent());
				try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
				{
					properties.store(w, "settings");
				}
				dirty = false;
			}
			catch (IOException e)
			{
				log.warn("Unable to save settings {}", file, e);
			}
		}
	}

	/** A proxy of the Config interface whose getters read the settings (or the interface's defaults). */
	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> clazz)
	{
		ConfigGroup group = clazz.getAnnotation(ConfigGroup.class);
		return (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[]{clazz}, (proxy, method, args) ->
		{
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			if (method.getDeclaringClass() == Object.class)
			{
				switch (method.getName())
				{
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					default:
						return clazz.getName() + " proxy";
				}
			}
			if (item == null || group == null)
			{
				return method.isDefault() ? java.lang.invoke.MethodHandles.privateLookupIn(clazz, java.lang.invoke.MethodHandles.lookup())
					.unreflectSpecial(method, clazz).bindTo(proxy).invokeWithArguments(args) : null;
			}
			if (args != null && args.length == 1)
			{
				setConfiguration(group.value(), item.keyName(), args[0]);
				return null;
			}
			Object value = getConfiguration(group.value(), item.keyName(), method.getGenericReturnType());
			if (value != null)
			{
				return value;
			}
			return method.isDefault() ? java.lang.invoke.MethodHandles.privateLookupIn(clazz, java.lang.invoke.MethodHandles.lookup())
				.unreflectSpecial(method, clazz).bindTo(proxy).invokeWithArguments(args) : null;
		});
	}

	public ConfigDescriptor getConfigDescriptor(Config proxy)
	{
		Class<?> iface = proxy.getClass().getInterfaces()[0];
		List<Method> methods = new ArrayList<>();
		for (Method m : iface.getMethods())
		{
			if (m.getAnnotation(ConfigItem.class) != null && m.getParameterCount() == 0)
			{
				methods.add(m);
			}
		}
		methods.sort(Comparator.comparingInt((Method m) -> m.getAnnotation(ConfigItem.class).position())
			.thenComparing(Method::getName));
		List<ConfigItemDescriptor> items = new ArrayList<>();
		for (Method m : methods)
		{
			items.add(new ConfigItemDescriptor(m.getAnnotation(ConfigItem.class), m.getGenericReturnType(),
				m.getAnnotation(Range.class), m.getAnnotation(Alpha.class)));
		}
		return new ConfigDescriptor(iface.getAnnotation(ConfigGroup.class), items);
	}

	/** Writes the interface's default values for the keys that have none yet. */
	public void setDefaultConfiguration(Config proxy, boolean override)
	{
		Class<?> iface = proxy.getClass().getInterfaces()[0];
		ConfigGroup group = iface.getAnnotation(ConfigGroup.class);
		for (ConfigItemDescriptor d : getConfigDescriptor(proxy).getItems())
		{
			if (!override && getConfiguration(group.value(), d.key()) != null)
			{
				continue;
			}
			try
			{
				Method m = iface.getMethod(findMethod(iface, d.key()));
				if (!m.isDefault())
				{
					continue;
				}
				Object def = java.lang.invoke.MethodHandles.privateLookupIn(iface, java.lang.invoke.MethodHandles.lookup())
					.unreflectSpecial(m, iface).bindTo(proxy).invoke();
				if (def != null)
				{
					synchronized (properties)
					{
						// Defaults go straight into the properties, with no ConfigChanged and
						// without setting dirty, so sendConfig does not save them on their own.
						// RuneLite's ConfigManager writes defaults through setConfiguration
						// instead.
						properties.setProperty(group.value() + "." + d.key(), objectToString(def));
					}
				}
			}
			catch (Throwable e)
			{
				log.warn("Unable to set default of {}.{}", group.value(), d.key(), e);
			}
		}
	}

	private static String findMethod(Class<?> iface, String key)
	{
		for (Method m : iface.getMethods())
		{
			ConfigItem item = m.getAnnotation(ConfigItem.class);
			if (item != null && item.keyName().equals(key) && m.getParameterCount() == 0)
			{
				return m.getName();
			}
		}
		return key;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object stringToObject(String str, Type type)
	{
		if (type == String.class)
		{
			return str;
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return Boolean.parseBoolean(str);
		}
		if (type == int.class || type == Integer.class)
		{
			return Integer.parseInt(str.trim());
		}
		if (type == long.class || type == Long.class)
		{
			return Long.parseLong(str.trim());
		}
		if (type == double.class || type == Double.class)
		{
			return Double.parseDouble(str.trim());
		}
		if (type == float.class || type == Float.class)
		{
			return Float.parseFloat(str.trim());
		}
		if (type == Color.class)
		{
			// signed decimal ARGB, or hex: #RRGGBB is opaque, #AARRGGBB and the stored aarrggbb keep their alpha
			String hex = str.trim().replace("#", "");
			return hex.startsWith("-") ? new Color(Integer.parseInt(hex), true) : new Color((int) Long.parseLong(hex, 16), hex.length() > 6);
		}
		if (type == Notification.class)
		{
			return Notification.fromString(str);
		}
		if (type == Keybind.class)
		{
			String[] km = str.split(":");
			return new Keybind(Integer.parseInt(km[0].trim()), km.length > 1 ? Integer.parseInt(km[1].trim()) : 0);
		}
		if (type instanceof Class && ((Class<?>) type).isEnum())
		{
			return Enum.valueOf((Class<? extends Enum>) type, str.trim());
		}
		if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Set.class)
		{
			Class<? extends Enum> e = (Class<? extends Enum>) ((ParameterizedType) type).getActualTypeArguments()[0];
			Set set = EnumSet.noneOf(e);
			for (String s : str.split(","))
			{
				if (!s.isBlank())
				{
					set.add(Enum.valueOf(e, s.trim()));
				}
			}
			return set;
		}
		return str;
	}

	static String objectToString(Object o)
	{
		if (o instanceof Color)
		{
			// Writes hex aarrggbb, where RuneLite writes the signed decimal getRGB().
			// stringToObject reads both forms.
			return String.format("%08x", ((Color) o).getRGB());
		}
		if (o instanceof Enum)
		{
			return ((Enum<?>) o).name();
		}
		if (o instanceof Keybind)
		{
			return ((Keybind) o).getKeyCode() + ":" + ((Keybind) o).getModifiers();
		}
		if (o instanceof Set)
		{
			StringBuilder sb = new StringBuilder();
			for (Object e : (Set<?>) o)
			{
				sb.append(sb.length() > 0 ? "," : "").append(e instanceof Enum ? ((Enum<?>) e).name() : e);
			}
			return sb.toString();
		}
		return String.valueOf(o);
	}
}
