package net.runelite.client.headless;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigDescriptor;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.ConfigItemDescriptor;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.ConfigProfile;
import net.runelite.client.config.Keybind;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.NavigationButtonAdded;
import net.runelite.client.events.NavigationButtonRemoved;
import net.runelite.client.events.PluginChanged;
import net.runelite.client.externalplugins.ExternalPluginClient;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.externalplugins.PluginHubManifest;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.notes.NotesConfig;
import net.runelite.client.plugins.notes.NotesPlugin;
import net.runelite.client.ui.NavigationButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The phone's plugin and config facade. {@link HeadlessModule} wires it to the host's services;
 * until then it is not enabled, lists no plugins and refuses writes.
 *
 * <p>Config writes are queued and applied on the client thread by {@link #tick}; each gets a write
 * id, and {@link #getProcessedWriteId} tells the phone how far the queue has been applied. Config
 * and plugin changes are kept as numbered events for {@link #pollMobileUiEvents}. Plugin start and
 * stop run on the EDT. {@link #tick} also drives the panel bridges on the client thread.
 * The facade's own settings (pinned plugins, white chat names) live in config group {@value #GROUP}.
 * Notifications, links and screenshot requests wait in queues until the phone polls them.
 */
public final class MobileUiBridge
{
	private static final Logger log = LoggerFactory.getLogger(MobileUiBridge.class);

	static final String GROUP = "mobileui";
	private static final String PINNED_KEY = "pinned";
	private static final String WHITE_NAMES_KEY = "forceWhiteChatUsernames";
	private static final int MAX_EVENTS = 256;
	/** Chatbox container ids, as HudVeneerBridge moves them: resizable, and the pre-EoC layout. */
	private static final int CHAT_ID = 10551392;
	private static final int CHAT_ID_PRE_EOC = 10747997;

	private static volatile PluginManager pluginManager;
	private static volatile ConfigManager configManager;
	private static volatile ExternalPluginClient hubClient;
	private static volatile ExternalPluginManager hubManager;
	private static volatile Client client;

	private static final ConcurrentLinkedQueue<Runnable> writes = new ConcurrentLinkedQueue<>();
	private static final AtomicLong writeIds = new AtomicLong();
	private static volatile long processedWriteId;

	private static final Deque<String> events = new ArrayDeque<>();
	private static long seq;

	private static final List<NavigationButton> navButtons = new ArrayList<>();
	private static volatile String hubManifest = "{\"status\":\"idle\"}";
	private static volatile List<PluginHubManifest.JarData> hubJars;

	private static final ConcurrentLinkedQueue<String> notifications = new ConcurrentLinkedQueue<>();
	private static final ConcurrentLinkedQueue<String> links = new ConcurrentLinkedQueue<>();
	private static final ConcurrentLinkedQueue<String> screenshots = new ConcurrentLinkedQueue<>();

	private MobileUiBridge()
	{
	}

	static void init(PluginManager pm, ConfigManager cm, EventBus eventBus, ExternalPluginClient hub,
		ExternalPluginManager hubPlugins)
	{
		pluginManager = pm;
		configManager = cm;
		hubClient = hub;
		hubManager = hubPlugins;
		eventBus.register(new Listener());
		log.info("[mobileui] facade wired");
	}

	public static boolean isEnabled()
	{
		return pluginManager != null;
	}

	/** Client thread, every frame: applies queued config writes, then ticks the panel bridges. */
	public static void tick(Client c)
	{
		client = c;
		for (Runnable w; (w = writes.poll()) != null; )
		{
			w.run();
		}
		GrandExchangeBridge.tick(c);
		InfoBoxBridge.tick(c);
		LootTrackerBridge.tick(c);
		OverlayBridge.tick(c);
		QuestHelperBridge.tick(c);
		TimeTrackingBridge.tick(c);
		WorldSwitcherBridge.tick(c);
		XpTrackerBridge.tick(c);
	}

	// ------------------------------------------------------------------ plugins

	/** Every plugin as {className,name,description,tags,enabled,active,hasConfig,configGroup,pinned}. */
	public static String listPlugins()
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return "[]";
		}
		Set<String> pinned = pinned();
		StringBuilder sb = new StringBuilder("[");
		for (Plugin p : pm.getPlugins())
		{
			PluginDescriptor d = p.getClass().getAnnotation(PluginDescriptor.class);
			if (d == null || d.hidden())
			{
				continue;
			}
			String group = configGroup(p);
			if (sb.length() > 1)
			{
				sb.append(',');
			}
			sb.append("{\"className\":").append(BridgeJson.quoted(p.getClass().getName()))
				.append(",\"name\":").append(BridgeJson.quoted(p.getName()))
				.append(",\"description\":").append(BridgeJson.quoted(d.description()))
				.append(",\"tags\":").append(BridgeJson.quoted(String.join(",", d.tags())))
				.append(",\"enabled\":").append(pm.isPluginEnabled(p))
				.append(",\"active\":").append(pm.isPluginActive(p))
				.append(",\"hasConfig\":").append(group != null)
				.append(",\"configGroup\":").append(group == null ? "null" : BridgeJson.quoted(group))
				.append(",\"pinned\":").append(pinned.contains(p.getName()))
				.append('}');
		}
		return sb.append(']').toString();
	}

	/** Turns a plugin on or off (persisted) and starts or stops it on the EDT. */
	public static String setPluginEnabled(String className, boolean enabled)
	{
		Plugin p = plugin(className);
		if (p == null)
		{
			return "{\"ok\":false,\"error\":\"no-such-plugin\"}";
		}
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				pluginManager.setPluginEnabled(p, enabled);
				if (enabled)
				{
					pluginManager.startPlugin(p);
				}
				else
				{
					pluginManager.stopPlugin(p);
				}
			}
			catch (Exception ex)
			{
				BridgeFaults.note("MobileUiBridge.setPluginEnabled", ex);
			}
		});
		return "{\"ok\":true}";
	}

	/** Loads a plugin class if it is not loaded yet (the renderers), then enables and starts it. */
	public static String loadAndStartPlugin(String className)
	{
		return load(className) == null ? "{\"ok\":false,\"error\":\"no-such-plugin\"}"
			: setPluginEnabled(className, true);
	}

	/** Loads a plugin class without starting it, so its panel can offer it. */
	public static String loadPluginNoStart(String className)
	{
		Plugin p = load(className);
		return p == null ? "{\"ok\":false,\"error\":\"no-such-plugin\"}"
			: "{\"ok\":true,\"active\":" + pluginManager.isPluginActive(p) + "}";
	}

	private static Plugin load(String className)
	{
		Plugin p = plugin(className);
		if (p != null || pluginManager == null)
		{
			return p;
		}
		try
		{
			List<Plugin> loaded = pluginManager.loadPlugins(List.of(Class.forName(className)));
			return loaded.isEmpty() ? null : loaded.get(0);
		}
		catch (ClassNotFoundException ex)
		{
			return null;
		}
	}

	/** The loaded plugins whose class name contains {@code needle}, with their state. */
	public static String pluginDiag(String needle)
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return "not wired";
		}
		StringBuilder sb = new StringBuilder(pm.getPlugins().size() + " plugins;");
		for (Plugin p : pm.getPlugins())
		{
			if (p.getClass().getName().toLowerCase().contains(needle.toLowerCase()))
			{
				sb.append(' ').append(p.getClass().getName()).append(" active=").append(pm.isPluginActive(p));
			}
		}
		return sb.toString();
	}

	/** Overlays while 117HD runs: whether it is active, and the overlays the phone would list. */
	public static String rlhdOverlaySelfTest()
	{
		Plugin hd = plugin("rs117.hd.HdPlugin");
		return "{\"hdActive\":" + (hd != null && pluginManager.isPluginActive(hd))
			+ ",\"overlays\":" + OverlayBridge.getOverlaysJson() + "}";
	}

	public static String setPinned(String pluginName, boolean pinned)
	{
		return queue(() ->
		{
			Set<String> names = pinned();
			if (pinned ? names.add(pluginName) : names.remove(pluginName))
			{
				configManager.setConfiguration(GROUP, PINNED_KEY, String.join(",", names));
			}
		});
	}

	private static Set<String> pinned()
	{
		Set<String> out = new LinkedHashSet<>();
		String v = getConfig(GROUP, PINNED_KEY);
		if (v != null)
		{
			for (String s : v.split(","))
			{
				if (!s.isEmpty())
				{
					out.add(s);
				}
			}
		}
		return out;
	}

	// ------------------------------------------------------------------ config

	public static String getConfig(String group, String key)
	{
		ConfigManager cm = configManager;
		return cm == null ? null : cm.getConfiguration(group, key);
	}

	/** Queues a write; the ack carries the write id that {@link #getProcessedWriteId} reaches once it is applied. */
	public static String setConfig(String group, String key, String value)
	{
		return queue(() -> configManager.setConfiguration(group, key, value));
	}

	/** Queues a reset of one item to its default. */
	public static String resetConfig(String group, String key)
	{
		return queue(() -> reset(group, key));
	}

	/** Queues a reset of every item of a group to its default. */
	public static String resetPluginConfig(String group)
	{
		ConfigDescriptor cd = descriptor(group);
		if (cd == null)
		{
			return "{\"ok\":false,\"error\":\"no-such-group\"}";
		}
		return queue(() ->
		{
			for (ConfigItemDescriptor item : cd.getItems())
			{
				reset(group, item.key());
			}
		});
	}

	public static long getProcessedWriteId()
	{
		return processedWriteId;
	}

	/** Writes the config to storage now. */
	public static String flushConfig()
	{
		ConfigManager cm = configManager;
		if (cm == null)
		{
			return "{\"ok\":false,\"error\":\"not-ready\"}";
		}
		cm.sendConfig();
		return "{\"ok\":true}";
	}

	/** Writes the config to storage once the writes queued before it are applied. */
	public static String flushConfigQueued()
	{
		return queue(() -> configManager.sendConfig());
	}

	private static String queue(Runnable write)
	{
		if (configManager == null)
		{
			return "{\"ok\":false,\"error\":\"not-ready\"}";
		}
		// Ids are taken and queued under one lock, so the queue applies them in id order.
		long id;
		synchronized (writes)
		{
			id = writeIds.incrementAndGet();
			writes.add(() ->
			{
				try
				{
					write.run();
				}
				catch (RuntimeException ex)
				{
					BridgeFaults.note("MobileUiBridge.write", ex);
				}
				processedWriteId = id;
			});
		}
		return "{\"ok\":true,\"writeId\":" + id + "}";
	}

	/** Unsets the key and stores the default the config interface declares for it, if any. */
	private static void reset(String group, String key)
	{
		configManager.unsetConfiguration(group, key);
		Config proxy = proxy(group);
		Method m = proxy == null ? null : itemMethod(proxy, key);
		if (m == null)
		{
			return;
		}
		try
		{
			Object def = m.invoke(proxy);
			if (def != null)
			{
				// stored as the manager stores any value (a colour as hex), so the phone and the plugin read it back
				configManager.setConfiguration(group, key, def);
			}
		}
		catch (ReflectiveOperationException ex)
		{
			BridgeFaults.note("MobileUiBridge.reset", ex);
		}
	}

	private static Method itemMethod(Config proxy, String key)
	{
		for (Class<?> i : proxy.getClass().getInterfaces())
		{
			for (Method m : i.getMethods())
			{
				ConfigItem ci = m.getAnnotation(ConfigItem.class);
				if (ci != null && ci.keyName().equals(key) && m.getParameterCount() == 0)
				{
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * A group's visible items as {"group","items":[{key,name,description,type,value?,secret,alpha,
	 * min?,max?,choices?,warning?,section}]}. Hidden items are left out, and a secret item's value is
	 * never sent.
	 */
	public static String getPluginConfig(String group)
	{
		ConfigDescriptor cd = descriptor(group);
		if (cd == null)
		{
			return "{\"group\":" + BridgeJson.quoted(group) + ",\"items\":[]}";
		}
		StringBuilder sb = new StringBuilder("{\"group\":").append(BridgeJson.quoted(group)).append(",\"items\":[");
		boolean first = true;
		for (ConfigItemDescriptor item : cd.getItems())
		{
			ConfigItem ci = item.getItem();
			if (ci.hidden())
			{
				continue;
			}
			if (!first)
			{
				sb.append(',');
			}
			first = false;
			Type t = item.getType();
			Class<?> choices = choiceType(t);
			sb.append("{\"key\":").append(BridgeJson.quoted(item.key()))
				.append(",\"name\":").append(BridgeJson.quoted(ci.name()))
				.append(",\"description\":").append(BridgeJson.quoted(ci.description()))
				.append(",\"type\":").append(BridgeJson.quoted(typeName(t)))
				.append(",\"secret\":").append(ci.secret())
				.append(",\"alpha\":").append(item.getAlpha() != null)
				.append(",\"section\":").append(BridgeJson.quoted(ci.section()));
			if (!ci.secret())
			{
				String v = configManager.getConfiguration(group, item.key());
				if (v != null)
				{
					sb.append(",\"value\":").append(BridgeJson.quoted(v));
				}
			}
			if (item.getRange() != null)
			{
				sb.append(",\"min\":").append(item.getRange().min()).append(",\"max\":").append(item.getRange().max());
			}
			if (choices != null)
			{
				sb.append(",\"choices\":[");
				Object[] cs = choices.getEnumConstants();
				for (int i = 0; i < cs.length; i++)
				{
					sb.append(i > 0 ? "," : "").append(BridgeJson.quoted(((Enum<?>) cs[i]).name()));
				}
				sb.append(']');
			}
			if (!ci.warning().isEmpty())
			{
				sb.append(",\"warning\":").append(BridgeJson.quoted(ci.warning()));
			}
			sb.append('}');
		}
		return sb.append("]}").toString();
	}

	/** The enum an item chooses from: its own type, or the element of a Set of enums. */
	private static Class<?> choiceType(Type t)
	{
		if (t instanceof Class && ((Class<?>) t).isEnum())
		{
			return (Class<?>) t;
		}
		if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() instanceof Class
			&& Set.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType()))
		{
			Type[] a = ((ParameterizedType) t).getActualTypeArguments();
			if (a.length == 1 && a[0] instanceof Class && ((Class<?>) a[0]).isEnum())
			{
				return (Class<?>) a[0];
			}
		}
		return null;
	}

	private static String typeName(Type t)
	{
		if (t instanceof ParameterizedType)
		{
			return "set";
		}
		Class<?> c = (Class<?>) t;
		if (c == boolean.class || c == Boolean.class)
		{
			return "boolean";
		}
		if (c == int.class || c == Integer.class)
		{
			return "int";
		}
		if (c == double.class || c == Double.class)
		{
			return "double";
		}
		if (c == Color.class)
		{
			return "color";
		}
		return c.isEnum() ? "enum" : c.getSimpleName().toLowerCase();
	}

	private static Config proxy(String group)
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return null;
		}
		for (Plugin p : pm.getPlugins())
		{
			Config proxy = pm.getPluginConfigProxy(p);
			if (proxy != null && group.equals(configManager.getConfigDescriptor(proxy).getGroup().value()))
			{
				return proxy;
			}
		}
		return null;
	}

	private static ConfigDescriptor descriptor(String group)
	{
		Config proxy = proxy(group);
		return proxy == null ? null : configManager.getConfigDescriptor(proxy);
	}

	private static String configGroup(Plugin p)
	{
		Config proxy = pluginManager.getPluginConfigProxy(p);
		return proxy == null ? null : configManager.getConfigDescriptor(proxy).getGroup().value();
	}

	private static Plugin plugin(String className)
	{
		PluginManager pm = pluginManager;
		if (pm != null)
		{
			for (Plugin p : pm.getPlugins())
			{
				if (p.getClass().getName().equals(className))
				{
					return p;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ events

	public static synchronized long getMobileUiSeq()
	{
		return seq;
	}

	/** The events after {@code sinceSeq} (at most the last {@value #MAX_EVENTS}) as {"seq":n,"events":[…]}. */
	public static synchronized String pollMobileUiEvents(long sinceSeq)
	{
		StringBuilder sb = new StringBuilder("{\"seq\":").append(seq).append(",\"events\":[");
		long n = seq - events.size();
		boolean first = true;
		for (String e : events)
		{
			if (++n > sinceSeq)
			{
				sb.append(first ? "" : ",").append(e);
				first = false;
			}
		}
		return sb.append("]}").toString();
	}

	private static synchronized void event(String body)
	{
		events.addLast("{\"seq\":" + (++seq) + "," + body + "}");
		if (events.size() > MAX_EVENTS)
		{
			events.removeFirst();
		}
	}

	/** Records config and plugin changes, and the nav buttons plugins add, as the host posts them. */
	public static final class Listener
	{
		@Subscribe
		public void onConfigChanged(ConfigChanged e)
		{
			event("\"type\":\"config\",\"group\":" + BridgeJson.quoted(e.getGroup()) + ",\"key\":"
				+ BridgeJson.quoted(e.getKey()) + ",\"value\":" + BridgeJson.quoted(e.getNewValue()));
		}

		/** A level-up asks the phone for a screenshot (saved when the player turned auto screenshots on). */
		@Subscribe
		public void onChatMessage(ChatMessage e)
		{
			if (e.getType() == ChatMessageType.GAMEMESSAGE && e.getMessage() != null
				&& e.getMessage().startsWith("Congratulations, you've just advanced"))
			{
				screenshots.add("{\"reason\":\"level-up\",\"message\":" + BridgeJson.quoted(e.getMessage()) + "}");
			}
		}

		@Subscribe
		public void onPluginChanged(PluginChanged e)
		{
			event("\"type\":\"plugin\",\"className\":" + BridgeJson.quoted(e.getPlugin().getClass().getName())
				+ ",\"loaded\":" + e.isLoaded());
		}

		@Subscribe
		public void onNavigationButtonAdded(NavigationButtonAdded e)
		{
			synchronized (navButtons)
			{
				navButtons.add(e.getButton());
			}
		}

		@Subscribe
		public void onNavigationButtonRemoved(NavigationButtonRemoved e)
		{
			synchronized (navButtons)
			{
				navButtons.remove(e.getButton());
			}
		}
	}

	// ------------------------------------------------------------------ panels, hub, chat

	/** The plugins' nav buttons in display order: by priority, then tooltip. */
	public static List<NavigationButton> navButtonsSorted()
	{
		List<NavigationButton> out;
		synchronized (navButtons)
		{
			out = new ArrayList<>(navButtons);
		}
		out.sort(Comparator.comparingInt(NavigationButton::getPriority)
			.thenComparing(b -> String.valueOf(b.getTooltip())));
		return out;
	}

	/**
	 * The plugin hub's plugins, {"status":"ok","plugins":[{internalName,jarSize,displayName,author,...,installed}]}. The first
	 * call starts the download and answers {"status":"loading"}; a failed download answers with an error.
	 */
	public static String hubManifest()
	{
		ExternalPluginClient hub = hubClient;
		if (hub == null)
		{
			return "{\"status\":\"error\",\"error\":\"not-ready\"}";
		}
		synchronized (MobileUiBridge.class)
		{
			if (hubManifest.contains("\"idle\""))
			{
				hubManifest = "{\"status\":\"loading\"}";
				Thread t = new Thread(() -> hubManifest = fetchHub(hub), "mobileui-hub");
				t.setDaemon(true);
				t.start();
			}
		}
		List<PluginHubManifest.JarData> jars = hubJars;
		if (jars == null)
		{
			return hubManifest;
		}
		List<String> installed = hubManager.getInstalledExternalPlugins();
		StringBuilder sb = new StringBuilder("{\"status\":\"ok\",\"plugins\":[");
		for (PluginHubManifest.JarData jar : jars)
		{
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
				.append("{\"internalName\":").append(BridgeJson.quoted(jar.getInternalName()))
				.append(",\"jarSize\":").append(jar.getJarSize());
			jar.getDisplayData().forEach((k, v) -> sb.append(',').append(BridgeJson.quoted(k)).append(':').append(BridgeJson.quoted(v)));
			sb.append(",\"installed\":").append(installed.contains(jar.getInternalName())).append('}');
		}
		return sb.append("]}").toString();
	}

	private static String fetchHub(ExternalPluginClient hub)
	{
		try
		{
			hubJars = hub.downloadManifestLite().getJars();
			return "{\"status\":\"ok\"}";
		}
		catch (Exception ex)
		{
			BridgeFaults.note("MobileUiBridge.hubManifest", ex);
			return "{\"status\":\"error\",\"error\":" + BridgeJson.quoted(String.valueOf(ex.getMessage())) + "}";
		}
	}

	/** Downloads a hub plugin and starts it; {@link #hubState} tells when that is done. */
	public static String hubInstall(String internalName)
	{
		ExternalPluginManager epm = hubManager;
		if (epm == null)
		{
			return "{\"ok\":false,\"error\":\"not-ready\"}";
		}
		epm.install(internalName);
		return "{\"ok\":true}";
	}

	/** Stops and removes a hub plugin. */
	public static String hubUninstall(String internalName)
	{
		ExternalPluginManager epm = hubManager;
		if (epm == null)
		{
			return "{\"ok\":false,\"error\":\"not-ready\"}";
		}
		epm.remove(internalName);
		return "{\"ok\":true}";
	}

	/** {"refreshing":true} while a hub install is still downloading or loading. */
	public static String hubState()
	{
		ExternalPluginManager epm = hubManager;
		return "{\"refreshing\":" + (epm != null && epm.isRefreshing()) + "}";
	}

	/** Bounds {x,y,w,h} of the chatbox, or zeros when it is not shown. */
	public static int[] getChatInputBounds()
	{
		Widget w = chatbox();
		Rectangle b = w == null ? null : w.getBounds();
		return b == null ? new int[4] : new int[]{b.x, b.y, b.width, b.height};
	}

	public static boolean isChatInputVisible()
	{
		Widget w = chatbox();
		return w != null && !w.isHidden();
	}

	private static Widget chatbox()
	{
		Client c = client;
		return c == null ? null : c.getWidget(c.getVarbitValue(4607) == 1 ? CHAT_ID_PRE_EOC : CHAT_ID);
	}

	/** Phone setting: chat names drawn white, so they read on the transparent phone chat. */
	public static boolean forceWhiteChatUsernames()
	{
		return "true".equals(getConfig(GROUP, WHITE_NAMES_KEY));
	}

	// ------------------------------------------------------------------ notifications, links, screenshots

	/** Queues a notification for the phone to show. */
	public static void publishNotification(String title, String body)
	{
		notifications.add("{\"title\":" + BridgeJson.quoted(title) + ",\"body\":" + BridgeJson.quoted(body) + "}");
	}

	/** The next queued notification as {title,body}, or "". */
	public static String nextNotification()
	{
		String n = notifications.poll();
		return n == null ? "" : n;
	}

	/** Queues a link for the phone to open. */
	public static void publishLink(String url)
	{
		links.add(url);
	}

	/** The next queued link, or "". */
	public static String nextLink()
	{
		String l = links.poll();
		return l == null ? "" : l;
	}

	/** The next screenshot the client asks for as {reason,message}, or "". */
	public static String nextScreenshot()
	{
		String s = screenshots.poll();
		return s == null ? "" : s;
	}

	/** What a notification item that was never edited starts from: on, with the device's sound. */
	public static String notificationDefaults()
	{
		return "{\"enabled\":true,\"initialized\":true,\"override\":false,\"gameMessage\":false,"
			+ "\"sound\":\"NATIVE\",\"flash\":\"DISABLED\",\"flashColor\":\"#46FF0000\",\"volume\":100}";
	}

	// ------------------------------------------------------------------ hotkeys

	/** The keybinds set in the plugins' configs, as [{group,key,label,bind}]; unbound ones are left out. */
	public static String boundKeybindsJson()
	{
		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		for (Plugin p : pm.getPlugins())
		{
			Config proxy = pm.getPluginConfigProxy(p);
			if (proxy == null)
			{
				continue;
			}
			ConfigDescriptor cd = configManager.getConfigDescriptor(proxy);
			for (ConfigItemDescriptor item : cd.getItems())
			{
				Keybind k = item.getType() == Keybind.class ? keybind(proxy, item.key()) : null;
				if (k == null || k.getKeyCode() == KeyEvent.VK_UNDEFINED)
				{
					continue;
				}
				sb.append(sb.length() > 1 ? "," : "")
					.append("{\"group\":").append(BridgeJson.quoted(cd.getGroup().value()))
					.append(",\"key\":").append(BridgeJson.quoted(item.key()))
					.append(",\"label\":").append(BridgeJson.quoted(p.getName() + ": " + item.getItem().name()))
					.append(",\"bind\":").append(BridgeJson.quoted(k.toString())).append('}');
			}
		}
		return sb.append(']').toString();
	}

	/** Presses a plugin's keybind on the game canvas, as the keyboard would. */
	public static void fireHotkey(String group, String key)
	{
		Config proxy = proxy(group);
		Keybind k = proxy == null ? null : keybind(proxy, key);
		if (k != null)
		{
			JavaBridge.onKeybind(k.getKeyCode(), k.getModifiers());
		}
	}

	private static Keybind keybind(Config proxy, String key)
	{
		Method m = itemMethod(proxy, key);
		try
		{
			return m == null ? null : (Keybind) m.invoke(proxy);
		}
		catch (ReflectiveOperationException | ClassCastException ex)
		{
			BridgeFaults.note("MobileUiBridge.keybind", ex);
			return null;
		}
	}

	// ------------------------------------------------------------------ config profiles

	public static boolean profilesAvailable()
	{
		return configManager != null;
	}

	/** {"available":true,"profiles":[{id,name,active}]}. */
	public static String profilesJson()
	{
		ConfigManager cm = configManager;
		if (cm == null)
		{
			return "{\"available\":false}";
		}
		long active = cm.getProfile().getId();
		StringBuilder sb = new StringBuilder("{\"available\":true,\"profiles\":[");
		for (ConfigProfile p : cm.getProfiles())
		{
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
				.append("{\"id\":").append(p.getId())
				.append(",\"name\":").append(BridgeJson.quoted(p.getName()))
				.append(",\"active\":").append(p.getId() == active).append('}');
		}
		return sb.append("]}").toString();
	}

	/** Queues a switch to another profile's settings, after the writes queued before it. */
	public static String switchProfile(long id)
	{
		ConfigManager cm = configManager;
		for (ConfigProfile p : cm == null ? List.<ConfigProfile>of() : cm.getProfiles())
		{
			if (p.getId() == id)
			{
				return queue(() -> cm.switchProfile(p));
			}
		}
		return "{\"ok\":false,\"error\":\"no-such-profile\"}";
	}

	// ------------------------------------------------------------------ notes

	/** Whether the host's notes plugin runs; the notes are its config item. */
	public static boolean notesAvailable()
	{
		PluginManager pm = pluginManager;
		Plugin p = plugin(NotesPlugin.class.getName());
		return p != null && pm.isPluginActive(p);
	}

	public static String notesGet()
	{
		String v = getConfig(NotesConfig.GROUP, NotesConfig.NOTES);
		return v == null ? "" : v;
	}

	/** Queues the notes' new text. */
	public static String notesSet(String text)
	{
		return setConfig(NotesConfig.GROUP, NotesConfig.NOTES, text);
	}
}
