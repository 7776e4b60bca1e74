package net.runelite.client.headless;

import java.lang.reflect.Method;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.game.WorldService;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.worldhopper.WorldHopperPlugin;
import net.runelite.http.api.worlds.WorldResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge to RuneLite's built-in {@code worldhopper} plugin and its world list,
 * for the overlay: the panel reads {@link #getWorldListJson()} and calls
 * {@link #hop(int)} on select.
 *
 * Favourites are stored as plain {@code worldhopper.favorite_<id>} config
 * flags, so favourite detection is read off that property directly.
 */
public final class WorldSwitcherBridge
{
	private static final Logger log = LoggerFactory.getLogger(WorldSwitcherBridge.class);

	private static volatile Client client;
	private static volatile ClientThread clientThread;
	private static volatile PluginManager pluginManager;
	private static volatile WorldService worldService;
	private static volatile ConfigManager configManager;
	private static final String WORLDHOPPER_GROUP = "worldhopper";

	private static volatile boolean uiOpen;
	/**
	 * Served as-is until the first rebuild replaces it.
	 */
	private static volatile String listJson = "{\"available\":false}";
	private static long lastRefresh;

	private static Object worldHopper;
	private static Method hopMethod;
	private static Method hopDirMethod;
	private static java.lang.reflect.Field fQuickHopTarget;

	private WorldSwitcherBridge()
	{
	}

	public static void init(Client c, ClientThread ct, PluginManager pm)
	{
		client = c;
		clientThread = ct;
		pluginManager = pm;
	}

	/**
	 * Looked up lazily from the injector; if the lookup throws, the field stays null and the next
	 * call tries again.
	 */
	private static WorldService worldService()
	{
		WorldService ws = worldService;
		if (ws == null)
		{
			try
			{
				ws = RuneLite.getInjector().getInstance(WorldService.class);
				worldService = ws;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("WorldSwitcherBridge.worldService", ex);
			}
		}

		return ws;
	}

	private static ConfigManager configManager()
	{
		ConfigManager cm = configManager;
		if (cm == null)
		{
			try
			{
				cm = RuneLite.getInjector().getInstance(ConfigManager.class);
				configManager = cm;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("WorldSwitcherBridge.configManager", ex);
			}
		}

		return cm;
	}

	/**
	 * True when the injected {@link WorldService} already holds the world list.
	 */
	public static boolean isAvailable()
	{
		WorldService ws = worldService();
		// Null until WorldService has fetched a list.
		return ws != null && ws.getWorlds() != null;
	}

	/**
	 * A world is a favourite when it is one of the two pinned worlds (varbits
	 * 4597/4598) or has {@code worldhopper/favorite_<worldId> = true} set in
	 * ConfigManager.
	 */
	private static boolean isFavourite(int worldId, int fav1, int fav2)
	{
		// The pinned check comes first and needs no ConfigManager. Without it, pinned worlds would
		// still count as favourites.
		if (worldId == fav1 || worldId == fav2)
		{
			return true;
		}

		ConfigManager cm = configManager();
		if (cm == null)
		{
			return false;
		}

		String v = cm.getConfiguration(WORLDHOPPER_GROUP, "favorite_" + worldId);
		// Only the exact string "true" counts; an unset key reads as not a favourite.
		return "true".equals(v);
	}

	/**
	 * Star/un-star a world — called by the panel's favourite button. Each
	 * favourite is its own {@code worldhopper/favorite_<id>=true} config key;
	 * un-starring unsets it. The write runs on the client thread.
	 */
	public static void setFavourite(int worldId, boolean favourite)
	{
		ClientThread ct = clientThread;
		ConfigManager cm = configManager();
		if (ct == null || cm == null)
		{
			return;
		}

		ct.invokeLater(() ->
		{
			try
			{
				if (favourite)
				{
					// The key must match the one built in isFavourite, or the star won't read
					// back.
					cm.setConfiguration(WORLDHOPPER_GROUP, "favorite_" + worldId, true);
				}
				else
				{
					cm.unsetConfiguration(WORLDHOPPER_GROUP, "favorite_" + worldId);
				}

				// Zero passes the throttle on the next tick, so the changed star shows up without
				// waiting out UI_REFRESH_MS.
				lastRefresh = 0; // re-emit on the next tick
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("WorldSwitcherBridge.setFavourite", ex);
			}
		});
	}

	/**
	 * Quick-hop to the previous/next world via the plugin's {@code hop(boolean)}.
	 */
	public static void hopDirection(boolean previous)
	{
		ClientThread ct = clientThread;
		if (ct == null)
		{
			return;
		}

		ct.invokeLater(() ->
		{
			// resolveHop can succeed with hop(boolean) absent, because only hop(int) is required
			// there; hopDirMethod is null in that case.
			if (!resolveHop() || hopDirMethod == null)
			{
				log.info("[worldswitcher] quick-hop aborted: hop(boolean) unresolved");
				return;
			}

			// Log the game state and world list so a failed quick-hop is self-diagnosing.
			Client c = client;
			WorldService ws = worldService();
			WorldResult wr = ws == null ? null : ws.getWorlds();
			int curWorld = c == null ? -1 : c.getWorld();
			boolean curInList = wr != null && wr.findWorld(curWorld) != null;
			log.info("[worldswitcher] quick-hop {} gameState={} worlds={} curWorld={} curInList={}",
				previous ? "prev" : "next",
				c == null ? "?" : c.getGameState(),
				wr == null ? "null" : wr.getWorlds().size(),
				curWorld, curInList);

			try
			{
				// hop(boolean) records its pick in quickHopTargetWorld; read the
				// target it picked, then relog to it.
				hopDirMethod.invoke(worldHopper, previous);
				// Consuming the field means a pick left over from an earlier hop(boolean) can't be
				// relogged to a second time.
				int target = takeQuickHopTarget();
				// This also covers -1, the value returned when the field is missing or holds no
				// World.
				if (target <= 0)
				{
					log.info("[worldswitcher] quick-hop: plugin selected no target world",
						previous ? "prev" : "next");
					return;
				}

				log.info("[worldswitcher] quick-hop {} -> plugin selected W{}",
					previous ? "prev" : "next", target);
				beginRelog(c, target);
			}
			catch (Throwable ex)
			{
				log.warn("[worldswitcher] quick-hop failed", ex);
			}
		});
	}

	/**
	 * Toggled by the bridge when the panel opens/closes; the refresh only runs
	 * while it's open.
	 */
	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		if (open)
		{
			WorldService ws = worldService();
			if (ws != null)
			{
				ws.refresh();
			}

			// Forces a rebuild on the next tick. ws.refresh() asks for a fresh list, and until it
			// arrives the rebuild uses whatever list is held.
			lastRefresh = 0;
		}
	}

	public static String getWorldListJson()
	{
		return listJson;
	}

	/**
	 * Hop to {@code worldId} by logging out and letting headless autologin relog
	 * onto the target world. Runs on the client thread.
	 */
	public static void hop(int worldId)
	{
		ClientThread ct = clientThread;
		if (ct == null)
		{
			return;
		}

		ct.invokeLater(() ->
		{
			Client c = client;
			log.info("[worldswitcher] hop {} -> gameState={}",
				worldId, c == null ? "?" : c.getGameState());
			beginRelog(c, worldId);
		});
	}

	/**
	 * Client-thread driver: advance an in-flight relog-hop ({@link #relogPending})
	 * and refresh the panel list while it's open. The relog loop is ticked every
	 * client tick; the panel list refresh stays throttled to UI_REFRESH_MS.
	 */
	public static void tick(Client client)
	{
		if (client == null)
		{
			return;
		}

		long now = System.currentTimeMillis();
		// The relog is driven before the uiOpen check, so a pending hop keeps advancing after the
		// panel closes.
		driveRelog(client, now);

		if (!uiOpen)
		{
			return;
		}

		// Throttle: after a rebuild at t, the next one runs no earlier than t + 1500 ms. Setting
		// lastRefresh to 0 makes the next tick pass at once.
		if (now - lastRefresh < UI_REFRESH_MS)
		{
			return;
		}

		lastRefresh = now;
		rebuild(client);
	}

	private static final long UI_REFRESH_MS = 1500;

	/**
	 * Read the world {@link WorldHopperPlugin#hop(boolean)} recorded into the
	 * plugin's quickHopTargetWorld field, then clear it. Returns -1 if the field
	 * is unresolvable or no target was set.
	 */
	private static int takeQuickHopTarget()
	{
		try
		{
			if (fQuickHopTarget == null)
			{
				fQuickHopTarget = WorldHopperPlugin.class.getDeclaredField("quickHopTargetWorld");
				fQuickHopTarget.setAccessible(true);
			}

			// worldHopper is null until resolveHop has succeeded; the field is then left alone and
			// -1 is returned.
			Object tgt = worldHopper == null ? null : fQuickHopTarget.get(worldHopper);
			// This is the api World the plugin keeps, a different type from the http World used
			// for the list.
			int id = tgt instanceof net.runelite.api.World ? ((net.runelite.api.World) tgt).getId() : -1;
			if (worldHopper != null)
			{
				fQuickHopTarget.set(worldHopper, null); // consume it
			}

			return id;
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("WorldSwitcherBridge.takeQuickHopTarget", ex);
			return -1;
		}
	}

	// State of an in-flight relog-hop: whether one is pending + how many logout
	// attempts have been made. Driven from the client thread only (beginRelog via
	// invokeLater, driveRelog via tick).
	private static volatile boolean relogPending;
	private static int relogAttempts;
	private static long relogNextMs;
	/**
	 * Never reset, so the widget is logged once per process.
	 */
	private static boolean loggedLogoutOps; // one-shot diagnostic of the logout widget
	private static final int MAX_RELOG_ATTEMPTS = 12;

	/**
	 * Begin a relog-hop onto {@code worldId}: arms the autologin target, then
	 * {@link #driveRelog} logs the client out and HeadlessLogin does the relogin.
	 * Requires autologin, the target in the world list and a resizable toplevel
	 * with a logout tab; logs a warning and bails out if any is missing. Client
	 * thread.
	 */
	private static void beginRelog(Client c, int worldId)
	{
		if (c == null)
		{
			return;
		}

		if (!HeadlessLogin.isEnabled())
		{
			log.warn("[worldswitcher] relog: autologin disabled — cannot hop via relog (W{})", worldId);
			return;
		}

		WorldService ws = worldService();
		WorldResult wr = ws == null ? null : ws.getWorlds();
		net.runelite.http.api.worlds.World w = wr == null ? null : wr.findWorld(worldId);
		if (w == null)
		{
			log.warn("[worldswitcher] relog: world {} not in the world list — aborting hop", worldId);
			return;
		}

		// Checked here, before anything is armed, so a hop that can never reach the logout button
		// leaves no autologin target behind.
		if (logoutStoneId(c) == -1)
		{
			log.warn("[worldswitcher] relog: no resizable toplevel (FIXED/unbuilt) — cannot reach the logout "
				+ "button; aborting hop to W{}", worldId);
			return;
		}

		boolean members = java.util.EnumSet.copyOf(w.getTypes()).contains(net.runelite.http.api.worlds.WorldType.MEMBERS);
		if (members)
		{
			log.info("[worldswitcher] relog: target W{} is a MEMBERS world — a free account will be bounced back",
				worldId);
		}

		// Arm the autologin target before setting relogPending, so the first logout can't reach
		// the login screen unarmed. Resetting relogNextMs to 0 lets the next tick act at once. A
		// second hop while one is pending re-arms the target and restarts the attempt count.
		HeadlessLogin.requestWorldHop(worldId, w.getAddress(), members);
		relogPending = true;
		relogAttempts = 0;
		relogNextMs = 0;
		log.info("[worldswitcher] relog: hopping to W{} ({}) via logout + relogin", worldId, w.getAddress());
	}

	/**
	 * Called every client tick while a relog-hop is pending. Retries the logout
	 * (at most every 600 ms) until the game reaches the login screen, where
	 * HeadlessLogin takes over the relogin; gives up after MAX_RELOG_ATTEMPTS.
	 */
	private static void driveRelog(Client c, long now)
	{
		if (!relogPending || now < relogNextMs)
		{
			return;
		}

		// The next slot is booked before any state check, so transitional states are also polled
		// at most once every 600 ms rather than every tick.
		relogNextMs = now + 600;
		GameState gs = c.getGameState();
		if (gs == GameState.LOGIN_SCREEN)
		{
			log.info("[worldswitcher] relog: reached LOGIN_SCREEN — HeadlessLogin takes over the relogin");
			// relogPending only tracks the logout; whether the relogin succeeds is not followed
			// here.
			relogPending = false;
			return;
		}

		if (gs != GameState.LOGGED_IN)
		{
			return; // other transitional states — keep waiting
		}

		// Attempts only count on LOGGED_IN polls, including the poll that just opens the panel.
		// With a limit of 12 at 600 ms apart, that is at least about 7.2 s logged in before giving
		// up; the log prints relogAttempts - 1, which is 12.
		if (++relogAttempts > MAX_RELOG_ATTEMPTS)
		{
			log.warn("[worldswitcher] relog: still LOGGED_IN after {} logout attempt(s) — giving up",
				relogAttempts - 1);
			relogPending = false;
			// Undo the requestWorldHop armed in beginRelog, since no logout happened for it to act
			// on.
			HeadlessLogin.cancelWorldHop();
			return;
		}

		try
		{
			// First make sure the logout tab panel is open, then click Logout.
			Widget logoutBtn = c.getWidget(11927560);
			// Null while the logout panel isn't open. Opening it and clicking happen on separate
			// polls, because the widget only exists after the open script has run.
			if (logoutBtn == null)
			{
				openLogoutTab(c); // panel not open yet — open it, click on a later tick
				log.info("[worldswitcher] relog: opening the logout panel (attempt {}/{})",
					relogAttempts, MAX_RELOG_ATTEMPTS);
				return;
			}

			// One-shot diagnostic: what ops the logout button actually offers.
			if (!loggedLogoutOps)
			{
				loggedLogoutOps = true;
				log.info("[worldswitcher] relog: logout widget id={} actions={} hasOpListener={}",
					logoutBtn.getId(),
					java.util.Arrays.toString(logoutBtn.getActions()),
					logoutBtn.getOnOpListener() != null);
			}

			// Sent on every LOGGED_IN poll until the state changes. Op 1 on the same widget id
			// that was just found.
			c.menuAction(-1, 11927560, MenuAction.CC_OP, 1, -1, "Logout", "");
			log.info("[worldswitcher] relog: invoked logout menuAction (attempt {}/{})",
				relogAttempts, MAX_RELOG_ATTEMPTS);
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("WorldSwitcherBridge.driveRelog", ex);
		}
	}

	/**
	 * Open the logout tab by running the tab stone's op listener with op 1, the
	 * in-process equivalent of clicking it. Needs a resizable toplevel.
	 */
	private static void openLogoutTab(Client c)
	{
		try
		{
			int stoneId = logoutStoneId(c);
			if (stoneId == -1)
			{
				return; // no resizable toplevel -> no logout tab to open
			}

			Widget stone = c.getWidget(stoneId);
			Object[] op = stone == null ? null : stone.getOnOpListener();
			if (op == null)
			{
				return;
			}

			c.createScriptEventBuilder(op).setSource(stone).setOp(1).build().run();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("WorldSwitcherBridge.openLogoutTab", ex);
		}
	}

	/**
	 * The logout tab stone of the current resizable toplevel: 10747938, else
	 * 10551342; -1 when neither widget exists.
	 */
	private static int logoutStoneId(Client c)
	{
		// Checked in this order, so if both widgets exist, 10747938 is used.
		if (c.getWidget(10747938) != null)
		{
			return 10747938;
		}

		if (c.getWidget(10551342) != null)
		{
			return 10551342;
		}

		return -1;
	}

	private static void rebuild(Client c)
	{
		try
		{
			WorldService ws = worldService();
			net.runelite.http.api.worlds.WorldResult res = ws == null ? null : ws.getWorlds();
			if (res == null)
			{
				listJson = "{\"available\":false}";
				return;
			}

			java.util.List<net.runelite.http.api.worlds.World> worlds = res.getWorlds();
			int current = c.getWorld();

			// Pinned favourite rows: varbits 4597/4598 carry the two pinned worlds.
			int fav1 = 0;
			int fav2 = 0;
			// If the varbit read throws, both stay 0 and only config flags mark favourites, unless
			// a world has id 0.
			try
			{
				fav1 = c.getVarbitValue(4597);
				fav2 = c.getVarbitValue(4598);
			}
			catch (Throwable ignore)
			{
				// leave 0
			}

			StringBuilder sb = new StringBuilder(16 * 1024);
			sb.append("{\"available\":true,\"current\":").append(current).append(",\"worlds\":[");
			boolean first = true;
			for (net.runelite.http.api.worlds.World w : worlds)
			{
				java.util.EnumSet<net.runelite.http.api.worlds.WorldType> types =
					java.util.EnumSet.copyOf(w.getTypes());
				if (!first)
				{
					sb.append(',');
				}

				first = false;
				sb.append('{')
					.append("\"id\":").append(w.getId()).append(',')
					.append("\"players\":").append(w.getPlayers()).append(',')
					.append("\"location\":").append(w.getLocation()).append(',')
					.append("\"favourite\":").append(isFavourite(w.getId(), fav1, fav2)).append(',')
					.append("\"members\":").append(types.contains(net.runelite.http.api.worlds.WorldType.MEMBERS)).append(',')
					.append("\"pvp\":").append(types.contains(net.runelite.http.api.worlds.WorldType.PVP)).append(',')
					.append("\"highRisk\":").append(types.contains(net.runelite.http.api.worlds.WorldType.HIGH_RISK)).append(',')
					.append("\"activity\":").append(BridgeJson.quoted(w.getActivity())).append(',')
					.append("\"types\":[");
				boolean ft = true;
				for (net.runelite.http.api.worlds.WorldType t : types)
				{
					if (!ft)
					{
						sb.append(',');
					}

					ft = false;
					sb.append(BridgeJson.quoted(t.name()));
				}

				sb.append("]}");
			}

			sb.append("]}");
			listJson = sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("WorldSwitcherBridge.rebuild", ex);
			listJson = "{\"available\":false}";
		}
	}

	/**
	 * Caches the first WorldHopperPlugin found. hop(int) is required, and if it is missing the
	 * NoSuchMethodException lands in the catch and the next call retries. hop(boolean) is
	 * optional.
	 */
	private static boolean resolveHop()
	{
		// Once cached, the plugin instance and methods are kept for the life of the class and
		// never looked up again.
		if (hopMethod != null && worldHopper != null)
		{
			return true;
		}

		PluginManager pm = pluginManager;
		if (pm == null)
		{
			return false;
		}

		try
		{
			for (net.runelite.client.plugins.Plugin p : pm.getPlugins())
			{
				if (p instanceof WorldHopperPlugin)
				{
					java.lang.reflect.Method m = WorldHopperPlugin.class.getDeclaredMethod("hop", int.class);
					m.setAccessible(true);
					worldHopper = p;
					hopMethod = m;
					// The next/prev quick-hop — private hop(boolean).
					try
					{
						java.lang.reflect.Method dir = WorldHopperPlugin.class.getDeclaredMethod("hop", boolean.class);
						dir.setAccessible(true);
						hopDirMethod = dir;
					}
					catch (Throwable ignore)
					{
						hopDirMethod = null;
					}

					return true;
				}
			}
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("WorldSwitcherBridge.resolveHop", ex);
		}

		return false;
	}

}
