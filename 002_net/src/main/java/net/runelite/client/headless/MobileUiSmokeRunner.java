package net.runelite.client.headless;

import com.google.inject.Injector;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JWindow;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigItemDescriptor;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.PluginChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile-UI bridge verification harness. Opt-in ({@code -Drunelite.mobileui.smoke=true}).
 * Exercises the {@link MobileUiBridge} facade against a live, booted client
 * and prints a {@code MUI_*} transcript to stdout.
 *
 * It checks that a config set round-trips and fires {@link ConfigChanged},
 * that a plugin toggle activates a real plugin, whether plugin start changes
 * overlay registration, and on which threads the events are dispatched.
 */
public final class MobileUiSmokeRunner
{
	private static final Logger log = LoggerFactory.getLogger(MobileUiSmokeRunner.class);
	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
	 * once at class load.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.mobileui.smoke");
	private static final String SENTINEL_GROUP = "mobileuismoke";
	private static final String SENTINEL_KEY = "probe";

	private MobileUiSmokeRunner()
	{
	}

	/** Arms the daemon; returns immediately. */
	public static void arm()
	{
		if (!ENABLED)
		{
			return;
		}
		Thread t = new Thread(MobileUiSmokeRunner::runDaemon, "mobileui-smoke");
		// Daemon thread so the harness never keeps the JVM alive on its own.
		t.setDaemon(true);
		t.start();
		log.info("[mui-smoke] armed");
	}

	private static void runDaemon()
	{
		try
		{
			out("MUI_PHASE=device");
			// Report whether the JVM runs with assertions enabled (-ea).
			boolean ea = PluginManager.class.desiredAssertionStatus();
			out("MUI_EA=" + ea);

			if (!await("injector", 90_000, () -> RuneLite.getInjector() != null))
			{
				out("MUI_FATAL=no-injector");
				return;
			}
			Injector injector = RuneLite.getInjector();

			EventBus eventBus = injector.getInstance(EventBus.class);
			PluginManager pluginManager = injector.getInstance(PluginManager.class);
			OverlayManager overlayManager = injector.getInstance(OverlayManager.class);
			ConfigManager configManager = injector.getInstance(ConfigManager.class);
			Client client = injector.getInstance(Client.class);

			// The result is not checked; after 60 s the checks run anyway and MUI_LIST_OK reports
			// the empty list.
			await("facade-wired", 60_000, () -> !"[]".equals(MobileUiBridge.listPlugins()));

			runChecks(eventBus, pluginManager, overlayManager, configManager, client);

			// Opt-in: exercise the plugin-hub download/install path (downloads from the hub).
			runHubProbe(injector, pluginManager);
			// Opt-in: render a panel-bearing plugin's nav panel off-screen and
			// check that it paints real content.
			runPanelProbe();
		}
		catch (Throwable ex)
		{
			// Catches Throwable so every failure ends the transcript with a MUI_FATAL line; a null
			// message prints as "null".
			out("MUI_FATAL=" + ex.getClass().getSimpleName() + ":" + ex.getMessage());
			log.warn("[mui-smoke] failed", ex);
		}
	}

	public static void runChecks(EventBus eventBus, PluginManager pluginManager, OverlayManager overlayManager,
		ConfigManager configManager, Client client) throws InterruptedException
	{
		// Value left by a previous launch, if any (cross-launch persistence).
		String preload = configManager.getConfiguration(SENTINEL_GROUP, SENTINEL_KEY);
		out("MUI_PERSIST_PRELOAD=" + preload);

		Probe probe = new Probe(client);
		eventBus.register(probe);

		String list = MobileUiBridge.listPlugins();
		int pluginCount = countOccurrences(list, "\"className\":");
		out("MUI_LIST_COUNT=" + pluginCount);
		out("MUI_LIST_OK=" + (pluginCount > 0 && list.startsWith("[") && list.endsWith("]")));

		// Varies per run and differs from the preloaded value, so the write is a real change.
		String sentinel = "v" + Integer.toHexString(System.identityHashCode(probe)) + pluginCount + "x"
			+ (preload == null ? "0" : Integer.toHexString(preload.hashCode()));
		long seqBefore = MobileUiBridge.getMobileUiSeq();
		long writeId = parseWriteId(MobileUiBridge.setConfig(SENTINEL_GROUP, SENTINEL_KEY, sentinel));
		await("config-event", 10_000, () -> probe.lastConfig != null);
		boolean configFired = probe.lastConfig != null;
		out("MUI_CONFIG_FIRED=" + configFired);
		out("MUI_CONFIG_VALUE_OK=" + (configFired && sentinel.equals(probe.lastConfig.getNewValue())));
		out("MUI_CONFIG_ON_CLIENT_THREAD=" + probe.configOnClientThread);
		out("MUI_CONFIG_ON_EDT=" + probe.configOnEdt);
		out("MUI_ACK_WRITEID=" + writeId);
		// A missing or unparsable ack gives -1, which skips the wait and reports MUI_ACK_OK=false.
		boolean ackOk = writeId > 0
			&& await("write-ack", 10_000, () -> MobileUiBridge.getProcessedWriteId() >= writeId);
		out("MUI_ACK_OK=" + ackOk);
		out("MUI_EVT_SEQ_ADVANCED=" + (MobileUiBridge.getMobileUiSeq() > seqBefore));
		String poll = MobileUiBridge.pollMobileUiEvents(seqBefore);
		out("MUI_EVT_POLL_OK=" + (poll.contains("\"group\":\"mobileuismoke\"") && poll.contains("\"key\":\"probe\"")));

		// Toggle inactive plugins on until one activates and registers more overlays; each is switched back off.
		boolean toggleEdtOk = false;
		boolean toggleActiveOk = false;
		boolean overlayGrew = false;
		String chosen = "(none)";
		int attempts = 0;
		for (Plugin p : inactiveTogglable(pluginManager))
		{
			// Caps the search at 30 plugins.
			if (++attempts > 30)
			{
				break;
			}
			String cls = p.getClass().getName();
			int before = overlayCount(overlayManager);
			// Clear the probe before each toggle so the EDT flag read afterwards reflects this
			// plugin's event, not an earlier one.
			probe.lastPlugin = null;
			probe.pluginOnEdt = false;
			MobileUiBridge.setPluginEnabled(cls, true);
			await("plugin-active:" + p.getName(), 8_000, () -> pluginManager.isPluginActive(p));
			// Extra settle time after the plugin reports active, so overlays it registers right
			// after startup are counted in after.
			Thread.sleep(400);
			boolean active = pluginManager.isPluginActive(p);
			int after = overlayCount(overlayManager);
			// The first plugin that activates is recorded even if it adds no overlays, so
			// MUI_TOGGLE_ACTIVE can pass without overlay growth; a later plugin that does grow the
			// overlay list overwrites chosen below.
			if (active && chosen.equals("(none)"))
			{
				chosen = p.getName();
				toggleActiveOk = true;
				toggleEdtOk = probe.pluginOnEdt;
			}
			// Plugins that fail to activate or add no overlays are switched back off, so only one
			// plugin change is left per attempt.
			if (!active || after <= before)
			{
				MobileUiBridge.setPluginEnabled(cls, false);
				Thread.sleep(150);
				continue;
			}
			chosen = p.getName();
			toggleActiveOk = true;
			toggleEdtOk = probe.pluginOnEdt;
			overlayGrew = true;
			out("MUI_OVERLAY_BEFORE=" + before);
			out("MUI_OVERLAY_AFTER=" + after);
			MobileUiBridge.setPluginEnabled(cls, false);
			Thread.sleep(200);
			break;
		}
		out("MUI_TOGGLE_TARGET=" + chosen);
		out("MUI_TOGGLE_ACTIVE=" + toggleActiveOk);
		out("MUI_TOGGLE_ON_EDT=" + toggleEdtOk);
		out("MUI_OVERLAY_GREW=" + overlayGrew);
		out("MUI_TOGGLE_OK=" + (toggleActiveOk && toggleEdtOk));
		eventBus.unregister(probe);

		// Flushes the sentinel so the next launch can read it back as preload.
		configManager.sendConfig();
		out("MUI_PERSIST_WRITTEN=" + sentinel);
		// True only from the second launch on, once a previous run has written the sentinel.
		out("MUI_PERSIST_XLAUNCH_OK=" + (preload != null));

		boolean loggedIn = client.getGameState() == GameState.LOGGED_IN;
		out("MUI_LOGGED_IN=" + loggedIn);
		if (loggedIn)
		{
			Thread.sleep(1000);
			int[] b = MobileUiBridge.getChatInputBounds();
			boolean vis = MobileUiBridge.isChatInputVisible();
			out("MUI_CHAT_VISIBLE=" + vis);
			out("MUI_CHAT_BOUNDS=" + b[0] + "," + b[1] + "," + b[2] + "," + b[3]);
			out("MUI_CHAT_OK=" + (vis && b[2] > 0 && b[3] > 0));
		}

		// Runs whether or not the client is logged in.
		runTypedRoundTrip(pluginManager, configManager);
		out("MUI_DONE=1");
	}

	private static final boolean PANEL_PROBE = Boolean.getBoolean("runelite.mobileui.panelprobe");

	/**
	 * Renders up to six panel-bearing nav buttons (other than Configuration), in nav
	 * display order, off-screen until one paints real content:
	 *
	 * <ul>
	 *   <li>{@code MUI_PANEL_NAV_COUNT} = the total nav buttons in display order,</li>
	 *   <li>{@code MUI_PANEL_WITH_PANEL} = how many of those carry a panel,</li>
	 *   <li>{@code MUI_PANEL_NONBLANK} = the pixels of a 242×600 render that differ
	 *       from the background; a panel passes above 200.</li>
	 * </ul>
	 *
	 * Gated by {@code -Drunelite.mobileui.panelprobe=true}. The passing render is written
	 * as {@code plugin-panel-probe.png} when {@code runelite.headless.capture.dir} is set.
	 */
	private static void runPanelProbe() throws Exception
	{
		if (!PANEL_PROBE)
		{
			return;
		}

		List<NavigationButton> navs = MobileUiBridge.navButtonsSorted();
		List<NavigationButton> candidates = new ArrayList<>();
		int withPanel = 0;
		for (NavigationButton b : navs)
		{
			if (b.getPanel() != null)
			{
				withPanel++;
				// The Configuration panel is counted in withPanel but never rendered.
				if (!"Configuration".equals(b.getTooltip()))
				{
					candidates.add(b);
				}
			}
		}
		out("MUI_PANEL_NAV_COUNT=" + navs.size());
		out("MUI_PANEL_WITH_PANEL=" + withPanel);

		int w = 242;
		int h = 600;
		String okName = null;
		int okNonBlank = 0;
		java.awt.image.BufferedImage okImg = null;
		int tried = 0;
		for (NavigationButton nav : candidates)
		{
			// At most six panels are rendered, and rendering stops at the first that passes.
			if (tried >= 6 || okName != null)
			{
				break;
			}
			tried++;
			java.awt.image.BufferedImage img = renderPanel(nav, w, h);
			// -1 marks a render that failed, which can never pass the threshold.
			int nb = img == null ? -1 : nonBlankCount(img, w, h);
			out("MUI_PANEL_TRY=" + nav.getTooltip() + " nonBlank=" + nb);
			if (nb > 200)
			{
				okName = nav.getTooltip();
				okNonBlank = nb;
				okImg = img;
			}
		}
		out("MUI_PANEL_NAME=" + (okName == null ? "(none)" : okName));
		out("MUI_PANEL_NONBLANK=" + okNonBlank);
		out("MUI_PANEL_OK=" + (okName != null));

		String dir = System.getProperty("runelite.headless.capture.dir");
		if (okImg != null && dir != null)
		{
			// A write failure must not kill the daemon.
			try
			{
				java.io.File f = new java.io.File(dir, "plugin-panel-probe.png");
				javax.imageio.ImageIO.write(okImg, "png", f);
				out("MUI_PANEL_PNG=" + f.getAbsolutePath());
			}
			catch (Throwable t)
			{
				out("MUI_PANEL_PNG_ERR=" + t.getClass().getSimpleName());
			}
		}
	}

	/**
	 * Shows the nav button's wrapped panel in a {@code w}×{@code h} window and activates it,
	 * waits, then prints the panel into an image and deactivates it. Returns null if painting failed.
	 */
	private static java.awt.image.BufferedImage renderPanel(NavigationButton nav, int w, int h)
		throws Exception
	{
		// One-element holder because the lambda cannot assign a local; it stays null when the
		// paint step throws.
		final java.awt.image.BufferedImage[] ref = new java.awt.image.BufferedImage[1];
		final JWindow[] winRef = new JWindow[1];
		// Swing components are created, shown and activated on the event dispatch thread;
		// invokeAndWait blocks the daemon until that is done.
		EventQueue.invokeAndWait(() -> {
			try
			{
				PluginPanel pp = nav.getPanel();
				JPanel wrapped = pp.getWrappedPanel();
				JWindow win = new JWindow();
				winRef[0] = win;
				win.getContentPane().add(wrapped);
				win.setSize(w, h);
				win.setVisible(true);
				win.validate();
				pp.onActivate();
				win.validate();
			}
			catch (Throwable t)
			{
				out("MUI_PANEL_FATAL=activate:" + t.getClass().getSimpleName() + ":" + t.getMessage());
			}
		});
		// Give the activated panel time to populate before painting.
		Thread.sleep(1200);
		EventQueue.invokeAndWait(() -> {
			try
			{
				JPanel wrapped = nav.getPanel().getWrappedPanel();
				// Size the wrapped panel itself so printAll lays it out at exactly w by h.
				wrapped.setSize(w, h);
				wrapped.validate();
				java.awt.image.BufferedImage img =
					new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
				java.awt.Graphics2D g = img.createGraphics();
				wrapped.printAll(g);
				g.dispose();
				ref[0] = img;
				try
				{
					nav.getPanel().onDeactivate();
				}
				catch (Throwable ignore)
				{
					// a failing deactivate must not discard the render
				}
			}
			catch (Throwable t)
			{
				out("MUI_PANEL_FATAL=paint:" + t.getClass().getSimpleName() + ":" + t.getMessage());
			}
		});
		EventQueue.invokeAndWait(() -> {
			if (winRef[0] != null)
			{
				winRef[0].getContentPane().removeAll();
				winRef[0].dispose();
			}
		});
		return ref[0];
	}

	/** Pixels that differ from the image background — 0 for a blank panel, large when real text/buttons painted. */
	private static int nonBlankCount(java.awt.image.BufferedImage img, int w, int h)
	{
		// The background is taken from pixel (0,0); everything of another color counts. A 242x600
		// render has 145,200 pixels, of which more than 200 must differ to pass.
		int bg = img.getRGB(0, 0);
		int n = 0;
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				if (img.getRGB(x, y) != bg)
				{
					n++;
				}
			}
		}
		return n;
	}

	private static final boolean HUB_PROBE = Boolean.getBoolean("runelite.mobileui.hubprobe");

	/**
	 * Installs plugin-hub jars (smallest first, at most three attempts) until one loads,
	 * and reports whether it is active and listed by {@code listPlugins}. Then waits for
	 * the full hub manifest, removes the installed plugin and flushes config.
	 * Gated by {@code -Drunelite.mobileui.hubprobe=true}.
	 */
	private static void runHubProbe(Injector injector, PluginManager pm)
	{
		if (!HUB_PROBE)
		{
			return;
		}
		try
		{
			out("MUI_HUB_PHASE=start");

			net.runelite.client.externalplugins.ExternalPluginManager epm =
					injector.getInstance(net.runelite.client.externalplugins.ExternalPluginManager.class);
			net.runelite.client.externalplugins.ExternalPluginClient client =
					injector.getInstance(net.runelite.client.externalplugins.ExternalPluginClient.class);

			// manifest-lite gives the jar sizes used to prefer light plugins.
			net.runelite.client.externalplugins.PluginHubManifest.ManifestLite manifest = client.downloadManifestLite();
			java.util.List<net.runelite.client.externalplugins.PluginHubManifest.JarData> jars =
					new java.util.ArrayList<>(manifest.getJars());
			out("MUI_HUB_MANIFEST=" + jars.size());
			if (jars.isEmpty())
			{
				out("MUI_HUB_LOADED=false");
				out("MUI_HUB_DONE=1");
				return;
			}
			// Ascending size, capped at 3 tries below.
			jars.sort(java.util.Comparator.comparingInt(
					net.runelite.client.externalplugins.PluginHubManifest.JarData::getJarSize));

			boolean loaded = false;
			boolean active = false;
			boolean inPanel = false;
			// Stay (none) if no attempt loads a plugin; chosen then names the last attempt.
			String chosen = "(none)";
			String loadedClass = "(none)";
			int attempts = 0;
			for (net.runelite.client.externalplugins.PluginHubManifest.JarData jd : jars)
			{
				// Stops after the first plugin that loads or after three installs, whichever comes
				// first.
				if (loaded || attempts >= 3)
				{
					break;
				}
				attempts++;
				chosen = jd.getInternalName();
				out("MUI_HUB_TRY=" + chosen + " size=" + jd.getJarSize());
				List<Plugin> existing = new ArrayList<>(pm.getPlugins());
				epm.install(chosen);

				// Poll up to 60 s for the hub plugin to show up.
				long firstLoadDeadline = System.currentTimeMillis() + 60_000;
				net.runelite.client.plugins.Plugin hub = null;
				while (System.currentTimeMillis() < firstLoadDeadline && hub == null)
				{
					hub = findHubPlugin(pm, existing);
					if (hub == null)
					{
						Thread.sleep(500);
					}
				}
				if (hub != null)
				{
					loaded = true;
					loadedClass = hub.getClass().getName();
					active = pm.isPluginActive(hub);
					inPanel = MobileUiBridge.listPlugins().contains(loadedClass);
					break;
				}
				// Not loaded within the window – uninstall and try the next.
				epm.remove(chosen);
				Thread.sleep(1500);
			}
			out("MUI_HUB_CHOSEN=" + chosen);
			out("MUI_HUB_LOADED=" + loaded);
			out("MUI_HUB_PLUGIN=" + loadedClass);
			out("MUI_HUB_ACTIVE=" + active);
			out("MUI_HUB_IN_PANEL=" + inPanel);

			// Wait up to 60 s for the bridge's full hub manifest and report how many entries it holds.
			String hm = "{}";
			for (int i = 0; i < 60; i++)
			{
				hm = MobileUiBridge.hubManifest();
				// Stops on an ok status or on any text containing "error"; otherwise the last
				// response after 60 tries is counted.
				if (hm.contains("\"status\":\"ok\"") || hm.contains("error"))
				{
					break;
				}
				Thread.sleep(1000);
			}
			out("MUI_HUB_FULL=" + countOccurrences(hm, "\"internalName\":"));

			// Remove the installed plugin again.
			if (loaded)
			{
				// chosen still names the loaded jar here because the loop breaks right after a
				// successful load.
				epm.remove(chosen);
				Thread.sleep(1000);
			}
			MobileUiBridge.flushConfig();
			out("MUI_HUB_DONE=1");
		}
		catch (Throwable t)
		{
			out("MUI_HUB_FATAL=" + t.getClass().getSimpleName() + ":" + t.getMessage());
		}
	}

	/**
	 * The hub plugin, identified by its classloader: the first plugin not in {@code existing}
	 * whose class was loaded by a {@code PluginHubClassLoader}, or null.
	 */
	private static net.runelite.client.plugins.Plugin findHubPlugin(PluginManager pm, List<Plugin> existing)
	{
		for (net.runelite.client.plugins.Plugin p : pm.getPlugins())
		{
			ClassLoader cl = p.getClass().getClassLoader();
			// Matched by simple class name only. A hub plugin installed before this probe is in
			// existing and so is not taken for the new one.
			if (!existing.contains(p) && cl != null && "PluginHubClassLoader".equals(cl.getClass().getSimpleName()))
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Round-trips one color, int, double and enum config item through
	 * {@link MobileUiBridge#setConfig}: writes a value different from the current one,
	 * reads it back typed, checks it, then restores. Afterwards runs the config-metadata,
	 * reset-to-default and native color checks.
	 */
	private static void runTypedRoundTrip(PluginManager pm, ConfigManager cm) throws InterruptedException
	{
		// Gather ONE candidate per option type from visible (non-hidden, non-secret) config items.
		ConfigItemDescriptor colorItem = null, intItem = null, doubleItem = null, enumItem = null;
		String colorGroup = null, intGroup = null, doubleGroup = null, enumGroup = null;
		for (net.runelite.client.plugins.Plugin p : pm.getPlugins())
		{
			net.runelite.client.plugins.PluginDescriptor pd =
				p.getClass().getAnnotation(net.runelite.client.plugins.PluginDescriptor.class);
			// Hidden and developer plugins are skipped so only items shown to users are
			// round-tripped.
			if (pd == null || pd.hidden() || pd.developerPlugin()) {
				continue;
			}
			net.runelite.client.config.Config proxy;
			net.runelite.client.config.ConfigDescriptor cd;
			try
			{
				proxy = pm.getPluginConfigProxy(p);
				if (proxy == null) {
					continue;
				}
				cd = cm.getConfigDescriptor(proxy);
			}
			catch (RuntimeException ex)
			{
				continue;
			}
			String group = cd.getGroup().value();
			for (ConfigItemDescriptor item : cd.getItems())
			{
				if (item.getItem().hidden() || item.getItem().secret()) {
					continue;
				}
				java.lang.reflect.Type t = item.getType();
				// Parameterized types such as Set<X> are not Class instances and are skipped here.
				if (!(t instanceof Class))
				{
					continue;
				}
				Class<?> c = (Class<?>) t;
				if (colorItem == null && c == java.awt.Color.class)
				{
					colorItem = item;
					colorGroup = group;
					// continue makes each item fill at most one type slot.
					continue;
				}
				if (intItem == null && (c == int.class || c == Integer.class))
				{
					intItem = item;
					intGroup = group;
					continue;
				}
				if (doubleItem == null && (c == double.class || c == Double.class))
				{
					doubleItem = item;
					doubleGroup = group;
					continue;
				}
				// At least two constants are needed so a constant different from the current one
				// exists.
				if (enumItem == null && c.isEnum() && c.getEnumConstants().length >= 2)
				{
					enumItem = item;
					enumGroup = group;
				}
			}
		}

		// Each round trip runs on its own line so a failure in one does not skip the others.
		boolean colorOk = roundTripColor(cm, colorGroup, colorItem);
		boolean intOk = roundTripInt(cm, intGroup, intItem);
		boolean doubleOk = roundTripDouble(cm, doubleGroup, doubleItem);
		boolean enumOk = roundTripEnum(cm, enumGroup, enumItem);

		// MUI_RT_OK is the AND of the four typed round-trips.
		out("MUI_RT_OK=" + (colorOk && intOk && doubleOk && enumOk));

		configMetadataCheck(pm, cm);
		resetDefaultCheck(pm, cm);
		nativeColorReadback(cm);
	}

	/**
	 * The numeric writeId from a {@code setConfig} ack ({@code "writeId":N}), or -1.
	 */
	private static long parseWriteId(String ack)
	{
		String needle = "\"writeId\":";
		int i = ack == null ? -1 : ack.indexOf(needle);
		if (i < 0)
		{
			return -1;
		}
		int j = i + needle.length();
		StringBuilder n = new StringBuilder();
		// A '-' is accepted only as the first character. Example: {"writeId":17,"ok":true} gives
		// 17; "writeId":} gives an empty string, which fails to parse and returns -1.
		while (j < ack.length() && (Character.isDigit(ack.charAt(j)) || (n.length() == 0 && ack.charAt(j) == '-')))
		{
			n.append(ack.charAt(j++));
		}
		try
		{
			return Long.parseLong(n.toString());
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
	}

	/** Checks how hidden, secret, Set&lt;enum&gt;, alpha and warning items show up in the bridge's plugin config. */
	private static void configMetadataCheck(PluginManager pm, ConfigManager cm)
	{
		ConfigItemDescriptor hidden = null, secret = null, setItem = null,
			alpha = null, warn = null;
		String hiddenG = null, secretG = null, setG = null, alphaG = null, warnG = null;
		// Unlike the typed gather, hidden and developer plugins are not skipped here, since hidden
		// and secret items are what is being looked for.
		for (net.runelite.client.plugins.Plugin p : pm.getPlugins())
		{
			net.runelite.client.config.Config proxy;
			net.runelite.client.config.ConfigDescriptor cd;
			try
			{
				proxy = pm.getPluginConfigProxy(p);
				if (proxy == null) {
					continue;
				}
				cd = cm.getConfigDescriptor(proxy);
			}
			catch (RuntimeException ex)
			{
				continue;
			}
			String group = cd.getGroup().value();
			for (ConfigItemDescriptor item : cd.getItems())
			{
				if (hidden == null && item.getItem().hidden())
				{
					hidden = item;
					hiddenG = group;
				}
				if (secret == null && item.getItem().secret())
				{
					secret = item;
					secretG = group;
				}
				if (alpha == null && item.getAlpha() != null)
				{
					alpha = item;
					alphaG = group;
				}
				if (warn == null && !item.getItem().warning().isEmpty())
				{
					warn = item;
					warnG = group;
				}
				if (setItem == null && isSetOfEnum(item.getType()))
				{
					setItem = item;
					setG = group;
				}
			}
		}

		// hidden: the key must NOT appear in the group's plugin config.
		out("MUI_CFG_HIDDEN_PRESENT=" + (hidden != null));
		out("MUI_CFG_HIDDEN_OK=" + (hidden == null
			|| !MobileUiBridge.getPluginConfig(hiddenG).contains("\"key\":\"" + hidden.key() + "\"")));

		// secret: the raw stored value must NEVER reach the plugin config. Inject a sentinel, prove it's absent.
		boolean secretOk = true;
		if (secret != null)
		{
			String secKey = secret.key();
			String orig = cm.getConfiguration(secretG, secKey);
			final String mask = "SECRETSENTINEL_DONOTLEAK";
			// Written through ConfigManager directly; the bridge is only read here.
			cm.setConfiguration(secretG, secKey, mask);
			secretOk = !MobileUiBridge.getPluginConfig(secretG).contains(mask);
			if (orig == null)
			{
				cm.unsetConfiguration(secretG, secKey);
			}
			else
			{
				cm.setConfiguration(secretG, secKey, orig);
			}
		}
		out("MUI_CFG_SECRET_PRESENT=" + (secret != null));
		out("MUI_CFG_SECRET_OK=" + secretOk);

		// Set<enum>: the config must carry "choices".
		out("MUI_CFG_SET_PRESENT=" + (setItem != null));
		out("MUI_CFG_SET_OK=" + (setItem == null
			|| MobileUiBridge.getPluginConfig(setG).contains("\"choices\":")));

		// alpha: an alpha-enabled color must be flagged.
		out("MUI_CFG_ALPHA_PRESENT=" + (alpha != null));
		out("MUI_CFG_ALPHA_OK=" + (alpha == null
			|| MobileUiBridge.getPluginConfig(alphaG).contains("\"alpha\":true")));

		// warning: an item with a warning must carry a "warning" field.
		out("MUI_CFG_WARNING_PRESENT=" + (warn != null));
		out("MUI_CFG_WARNING_OK=" + (warn == null
			|| MobileUiBridge.getPluginConfig(warnG).contains("\"warning\":")));
	}

	/** True for a {@code Set<someEnum>}. */
	private static boolean isSetOfEnum(java.lang.reflect.Type type)
	{
		if (!(type instanceof java.lang.reflect.ParameterizedType))
		{
			return false;
		}
		java.lang.reflect.ParameterizedType pt = (java.lang.reflect.ParameterizedType) type;
		java.lang.reflect.Type raw = pt.getRawType();
		// isAssignableFrom also accepts declared subtypes of Set.
		if (!(raw instanceof Class) || !Set.class.isAssignableFrom((Class<?>) raw))
		{
			return false;
		}
		java.lang.reflect.Type[] args = pt.getActualTypeArguments();
		return args.length == 1 && args[0] instanceof Class && ((Class<?>) args[0]).isEnum();
	}

	/** Reset-to-default on a ranged int item with a stored value: write away, reset, assert the value moved off the written one, restore. */
	private static void resetDefaultCheck(PluginManager pm, ConfigManager cm) throws InterruptedException
	{
		String group = null;
		ConfigItemDescriptor item = null;
		for (net.runelite.client.plugins.Plugin p : pm.getPlugins())
		{
			net.runelite.client.config.Config proxy;
			net.runelite.client.config.ConfigDescriptor cd;
			try
			{
				proxy = pm.getPluginConfigProxy(p);
				if (proxy == null) {
					continue;
				}
				cd = cm.getConfigDescriptor(proxy);
			}
			catch (RuntimeException ex)
			{
				continue;
			}
			String g = cd.getGroup().value();
			for (ConfigItemDescriptor it : cd.getItems())
			{
				java.lang.reflect.Type t = it.getType();
				boolean isInt = t == int.class || t == Integer.class;
				// A ranged int with a stored value, so the reset actually removes something.
				if (isInt && it.getRange() != null && cm.getConfiguration(g, it.key()) != null)
				{
					group = g;
					item = it;
					break;
				}
			}
			if (item != null)
			{
				break;
			}
		}
		if (item == null)
		{
			out("MUI_RESET_DEFAULT_PRESENT=false");
			out("MUI_RESET_DEFAULT_OK=true"); // no candidate: skipped, not a failure
			return;
		}
		out("MUI_RESET_DEFAULT_PRESENT=true");
		out("MUI_RESET_DEFAULT_TARGET=" + group + "." + item.key());
		final String g = group;
		final String key = item.key();
		String orig = cm.getConfiguration(g, key);
		// Write the minimum, or min + 1 when the current value already is the minimum.
		int min = item.getRange().min(), max = item.getRange().max();
		Integer cur = cm.getConfiguration(g, key, int.class);
		// Example: range 0..100 with a current value of 0 writes 1; with a current value of 37 it
		// writes 0.
		int v = (cur != null && cur == min) ? Math.min(min + 1, max) : min;
		final String written = Integer.toString(v);
		try
		{
			MobileUiBridge.setConfig(g, key, written);
			await("reset-write", 8_000, () -> written.equals(cm.getConfiguration(g, key)));
			MobileUiBridge.resetConfig(g, key);
			// Poll until the raw value no longer equals what we wrote.
			await("reset-applied", 8_000, () -> !written.equals(cm.getConfiguration(g, key)));
			String after = cm.getConfiguration(g, key);
			out("MUI_RESET_AFTER=" + after);
			// PASS iff a value is stored again and it differs from what we wrote.
			out("MUI_RESET_DEFAULT_OK=" + (after != null && !written.equals(after)));
		}
		finally
		{
			if (orig == null)
			{
				cm.unsetConfiguration(g, key);
			}
			else
			{
				MobileUiBridge.setConfig(g, key, orig);
			}
			// Objects.equals makes a null original wait until the key is unset.
			await("reset-restore", 5_000, () -> Objects.equals(orig, cm.getConfiguration(g, key)));
		}
	}

	private static final boolean NATIVE_PROBE = Boolean.getBoolean("runelite.mobileui.nativeprobe");
	private static final String NATIVE_COLOR_KEY = "nativecolor";

	/**
	 * Waits up to 60 s for a color to be written to {@code mobileuismoke.nativecolor} and
	 * checks that it reads back as the expected color. The write itself comes from elsewhere.
	 * Gated by {@code -Drunelite.mobileui.nativeprobe=true}.
	 */
	private static void nativeColorReadback(ConfigManager cm) throws InterruptedException
	{
		if (!NATIVE_PROBE)
		{
			return;
		}
		boolean appeared = await("native-color", 60_000,
			() -> cm.getConfiguration(SENTINEL_GROUP, NATIVE_COLOR_KEY) != null);
		String raw = cm.getConfiguration(SENTINEL_GROUP, NATIVE_COLOR_KEY);
		out("MUI_RT_NATIVE_COLOR_RAW=" + raw);
		java.awt.Color got = cm.getConfiguration(SENTINEL_GROUP, NATIVE_COLOR_KEY, java.awt.Color.class);
		// The expected color, fully opaque.
		final java.awt.Color expect = new java.awt.Color(0x12, 0x34, 0x56, 0xFF);
		// getRGB includes alpha, so the readback must be fully opaque to match.
		boolean ok = appeared && got != null && got.getRGB() == expect.getRGB();
		out("MUI_RT_NATIVE_COLOR_READBACK=" + (got == null ? "null" : got.toString()));
		out("MUI_RT_NATIVE_COLOR_OK=" + ok);
	}

	/** Color: write a deterministically DIFFERENT color, assert the change, restore. */
	private static boolean roundTripColor(ConfigManager cm, String group, ConfigItemDescriptor item)
		throws InterruptedException
	{
		if (item == null)
		{
			out("MUI_RT_COLOR_TARGET=(none)");
			out("MUI_RT_COLOR_OK=false");
			return false;
		}
		final String key = item.key();
		java.awt.Color cur = cm.getConfiguration(group, key, java.awt.Color.class);
		// A color we KNOW differs from the current one → a real before/after change.
		java.awt.Color target = new java.awt.Color(0x12, 0x34, 0x56, 0xFF);
		// getRGB includes alpha, so a current color with the same RGB but a different alpha still
		// counts as different and keeps the first target.
		if (cur != null && cur.getRGB() == target.getRGB())
		{
			target = new java.awt.Color(0xAB, 0xCD, 0xEF, 0xFF);
		}
		// Color values are stored as the signed decimal ARGB int, so 0xFF123456 is written as
		// "-15584170"; the raw-string wait in roundTrip compares against exactly this form.
		final String serialized = String.valueOf(target.getRGB());
		final java.awt.Color expect = target;
		return roundTrip(cm, "COLOR", group, key, java.awt.Color.class, serialized,
			got -> got instanceof java.awt.Color && ((java.awt.Color) got).getRGB() == expect.getRGB());
	}

	/** Int: write a deterministically DIFFERENT legal integer, assert the change, restore. */
	private static boolean roundTripInt(ConfigManager cm, String group, ConfigItemDescriptor item)
		throws InterruptedException
	{
		if (item == null)
		{
			out("MUI_RT_INT_TARGET=(none)");
			out("MUI_RT_INT_OK=false");
			return false;
		}
		final String key = item.key();
		int min = item.getRange() != null ? item.getRange().min() : Integer.MIN_VALUE;
		int max = item.getRange() != null ? item.getRange().max() : Integer.MAX_VALUE;
		Integer cur = cm.getConfiguration(group, key, int.class);
		int base = cur != null ? cur : min;
		// Example: range 1..10 with a current value of 10 writes 9; with no stored value base is
		// min, so 2 is written. Without a range, min is Integer.MIN_VALUE.
		int target = base < max ? base + 1 : base - 1;
		if (target < min) {
			target = min;
		}
		if (target > max) {
			target = max;
		}
		final String serialized = Integer.toString(target);
		final int expect = target;
		return roundTrip(cm, "INT", group, key, int.class, serialized,
			got -> got instanceof Integer && (Integer) got == expect);
	}

	/** Double: write a deterministically DIFFERENT value, assert the change, restore. */
	private static boolean roundTripDouble(ConfigManager cm, String group, ConfigItemDescriptor item)
		throws InterruptedException
	{
		if (item == null)
		{
			out("MUI_RT_DOUBLE_TARGET=(none)");
			out("MUI_RT_DOUBLE_OK=false");
			return false;
		}
		final String key = item.key();
		Double cur = cm.getConfiguration(group, key, double.class);
		// 1.5 and 2.5 are exact in binary, so the raw string written and the string read back
		// match without rounding.
		double target = (cur != null && cur == 1.5) ? 2.5 : 1.5;
		final String serialized = Double.toString(target);
		final double expect = target;
		return roundTrip(cm, "DOUBLE", group, key, double.class, serialized,
			got -> got instanceof Double && Math.abs((Double) got - expect) < 1e-9);
	}

	/**
	 * Enum: write the name of a different constant, assert the typed read
	 * {@code getConfiguration(.., type)} reconstructs THAT constant, restore.
	 */
	private static boolean roundTripEnum(ConfigManager cm, String group, ConfigItemDescriptor item)
		throws InterruptedException
	{
		if (item == null)
		{
			out("MUI_RT_ENUM_TARGET=(none)");
			out("MUI_RT_ENUM_OK=false");
			return false;
		}
		final String key = item.key();
		Class<?> type = (Class<?>) item.getType(); // the enum class
		final Object[] constants = type.getEnumConstants();
		Object curRaw = cm.getConfiguration(group, key, type);
		Object target = constants[0];
		// Enum constants are singletons, so identity comparison is enough; a null current value
		// keeps constants[0].
		if (curRaw == target)
		{
			target = constants[1];
		}
		final Enum<?> targetEnum = (Enum<?>) target;
		final String serialized = targetEnum.name();
		final String expectName = targetEnum.name();
		return roundTrip(cm, "ENUM", group, key, type, serialized,
			got -> got instanceof Enum && ((Enum<?>) got).name().equals(expectName));
	}

	/**
	 * Generic write→read→assert→restore for one typed item. {@code serialized} is
	 * written through {@link MobileUiBridge#setConfig}; a read through the typed accessor
	 * ({@code getConfiguration(g,k,type)}) must then pass {@code check}.
	 * Restore always runs in {@code finally} so an item never stays mutated.
	 */
	private static boolean roundTrip(ConfigManager cm, String tag, String group, String key,
		java.lang.reflect.Type type, String serialized, TypedCheck check) throws InterruptedException
	{
		// A return inside try still runs the restore in finally before the value is handed back.
		String orig = cm.getConfiguration(group, key); // raw original (may be null)
		out("MUI_RT_" + tag + "_TARGET=" + group + "." + key);
		out("MUI_RT_" + tag + "_WRITE=" + serialized);
		try
		{
			MobileUiBridge.setConfig(group, key, serialized);
			boolean landed = await("rt-" + tag, 10_000,
				() -> serialized.equals(cm.getConfiguration(group, key)));

			Object got = cm.getConfiguration(group, key, type); // typed read
			out("MUI_RT_" + tag + "_RAW=" + cm.getConfiguration(group, key));
			out("MUI_RT_" + tag + "_READBACK=" + (got == null ? "null" : got.toString()));
			boolean ok = landed && check.ok(got);
			out("MUI_RT_" + tag + "_OK=" + ok);
			return ok;
		}
		finally
		{
			if (orig == null)
			{
				// A null original is restored by unsetting the key.
				cm.unsetConfiguration(group, key); // restore null
			}
			else
			{
				MobileUiBridge.setConfig(group, key, orig);
			}
			// The wait's result is ignored; a slow restore only prints a timeout line.
			await("rt-restore-" + tag, 5_000, () -> Objects.equals(orig, cm.getConfiguration(group, key)));
		}
	}

	@FunctionalInterface
	private interface TypedCheck
	{
		boolean ok(Object got);
	}

	/** Records config and plugin change events and the thread they were dispatched on. */
	public static final class Probe
	{
		/**
		 * Fields are volatile because event handlers write them on dispatch threads while the
		 * daemon polls them.
		 */
		volatile ConfigChanged lastConfig;
		volatile boolean configOnClientThread;
		volatile boolean configOnEdt;
		volatile PluginChanged lastPlugin;
		volatile boolean pluginOnEdt;
		private final Client client;

		public Probe(Client client)
		{
			this.client = client;
		}

		@Subscribe
		public void onConfigChanged(ConfigChanged e)
		{
			// Only sentinel-group events are recorded, so unrelated config traffic cannot satisfy
			// the config-event wait.
			if (SENTINEL_GROUP.equals(e.getGroup()))
			{
				configOnClientThread = client.isClientThread();
				configOnEdt = EventQueue.isDispatchThread();
				lastConfig = e;
			}
		}

		@Subscribe
		public void onPluginChanged(PluginChanged e)
		{
			// Plugin events are not filtered; any plugin change overwrites these fields.
			pluginOnEdt = EventQueue.isDispatchThread();
			lastPlugin = e;
		}
	}

	@FunctionalInterface
	private interface Cond
	{
		boolean ok();
	}

	/** Inactive, visible, non-developer plugins, preferred ones first. */
	private static List<Plugin> inactiveTogglable(PluginManager pm)
	{
		List<String> preferred = Arrays.asList("Ground Items", "Ground Markers", "Screen Markers",
			"Tile Indicators", "World Map", "Coordinates", "Menu Entry Swapper", "Mouse Highlight");
		List<Plugin> head = new ArrayList<>();
		List<Plugin> tail = new ArrayList<>();
		for (Plugin p : pm.getPlugins())
		{
			net.runelite.client.plugins.PluginDescriptor d =
				p.getClass().getAnnotation(net.runelite.client.plugins.PluginDescriptor.class);
			if (d == null || d.hidden() || d.developerPlugin() || pm.isPluginActive(p))
			{
				continue;
			}
			(preferred.contains(p.getName()) ? head : tail).add(p);
		}
		head.addAll(tail);
		return head;
	}

	/** {@link OverlayManager} keeps overlays private; read the count reflectively. */
	private static int overlayCount(OverlayManager om)
	{
		try
		{
			java.lang.reflect.Field f = OverlayManager.class.getDeclaredField("overlays");
			f.setAccessible(true);
			// Returns -1 when the field cannot be read; before and after are then both -1, so
			// overlayGrew stays false.
			return ((List<?>) f.get(om)).size();
		}
		catch (ReflectiveOperationException ex)
		{
			return -1;
		}
	}

	private static int countOccurrences(String haystack, String needle)
	{
		int n = 0;
		// The index advances past each match, so overlapping matches are not counted: "aaaa" with
		// "aa" counts 2.
		for (int i = 0; (i = haystack.indexOf(needle, i)) >= 0; i += needle.length())
		{
			n++;
		}
		return n;
	}

	/**
	 * Polls every 100 ms and prints a timeout line on failure; no final check is made after the
	 * deadline passes.
	 */
	private static boolean await(String what, long timeoutMs, Cond c) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < deadline)
		{
			if (c.ok())
			{
				return true;
			}
			Thread.sleep(100);
		}
		out("[mui-smoke] timed out waiting for " + what);
		return false;
	}

	private static void out(String s)
	{
		System.out.println(s);
		// Flushing keeps transcript lines in order and visible promptly when stdout is piped.
		System.out.flush();
	}
}
