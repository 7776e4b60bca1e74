package net.runelite.client.headless;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.runelite.api.Client;
import net.runelite.api.Skill;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge to RuneLite's {@code xptracker} plugin for the overlay's goal-timing
 * block: the panel reads {@link #getXpJson()} and renders a compact live block
 * (XP/hr, xp-to-goal, est-to-goal).
 *
 * The plugin is found by class name among the registered plugins and read
 * reflectively: the per-skill snapshot comes from
 * {@code getSkillSnapshot(Skill)}, gated on session XP, with overall totals from
 * {@code xpState.getTotalSnapshot()}. Nothing is recomputed here, and no
 * xptracker type is linked at compile time.
 *
 * Failed reads return null/unavailable rather than throwing.
 */
public final class XpTrackerBridge
{
	private static final Logger log = LoggerFactory.getLogger(XpTrackerBridge.class);
	private static final String PLUGIN_CLASS = "net.runelite.client.plugins.xptracker.XpTrackerPlugin";

	private static volatile PluginManager pluginManager;
	/**
	 * Only 1 short-circuits. After -1 every call resolves again, so a plugin registered later is
	 * still picked up.
	 */
	private static volatile int resolveState; // 0 unknown, 1 ok, -1 unavailable

	private static Object plugin;            // XpTrackerPlugin
	private static Method mGetSkillSnapshot; // getSkillSnapshot(Skill) -> snapshot
	private static Object xpState;           // plugin.xpState — holds total snapshot
	private static Method mGetTotalSnapshot; // xpState.getTotalSnapshot() -> snapshot
	// Snapshot getters: startLevel, endLevel, xpGainedInSession,
	// xpRemainingToGoal, xpPerHour, skillProgressToGoal, actionsInSession,
	// actionsRemainingToGoal, actionsPerHour, timeTillGoalShort.
	private static Method snStartLevel, snEndLevel, snXpGained, snXpRemaining, snXpHr,
		snProgress, snActions, snActionsLeft, snActionsHr, snTimeShort;

	private static volatile String xpJson = "{\"available\":false}";

	// Refresh throttle while the panel is open.
	private static final long UI_REFRESH_MS = 1000;

	private static volatile boolean uiOpen;
	private static long lastRefresh;

	private XpTrackerBridge()
	{
	}

	/**
	 * Store the plugin manager for on-demand resolution. The client thread
	 * handle is accepted for symmetry with the other bridges but unused.
	 */
	public static void init(PluginManager pm, ClientThread ct)
	{
		pluginManager = pm;
	}

	/**
	 * True only once resolution has succeeded. Re-attempts while not yet
	 * available so the bridge picks the plugin up once it is registered.
	 */
	public static boolean isAvailable()
	{
		return ensureResolved();
	}

	/**
	 * Toggled by the bridge when the panel opens/closes.
	 */
	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		if (open)
		{
			lastRefresh = 0; // emit promptly on reopen
		}
	}

	public static String getXpJson()
	{
		return xpJson;
	}

	/**
	 * Client-thread driver: rebuild the xp snapshot while the panel is open.
	 */
	public static void tick(Client client)
	{
		if (!uiOpen || client == null || !ensureResolved())
		{
			return;
		}

		long now = System.currentTimeMillis();
		// The comparison is strict, so rebuilds are more than 1000 ms apart. A lastRefresh of 0
		// lets the first tick after reopening through.
		if (now - lastRefresh <= UI_REFRESH_MS)
		{
			return;
		}

		lastRefresh = now;
		rebuild();
	}

	private static void rebuild()
	{
		try
		{
			StringBuilder sb = new StringBuilder(4096);
			sb.append("{\"available\":true,\"skills\":[");

			boolean first = true;
			for (Skill skill : Skill.values())
			{
				// The per-skill catch drops only that skill, and the rest of the list is still
				// emitted.
				int mark = sb.length();
				boolean wasFirst = first;
				try
				{
					Object snap = mGetSkillSnapshot.invoke(plugin, skill);
					// The gained-XP getter is read again in appendSnapshotFields; this first read
					// only decides whether the skill is listed.
					if (snap == null || asInt(snXpGained, snap) <= 0)
					{
						continue; // session-based: only skills trained this session
					}

					if (!first)
					{
						sb.append(',');
					}

					first = false;
					sb.append('{').append("\"skill\":").append(BridgeJson.quoted(skill.name())).append(',');
					appendSnapshotFields(sb, snap);
					sb.append('}');
				}
				catch (Throwable ignore)
				{
					// skip this skill, with what of it was already written
					sb.setLength(mark);
					first = wasFirst;
				}
			}

			sb.append(']');

			// Overall totals from the plugin's own xpState — only when present.
			Object total = totalSnapshot();
			// The overall key is left out entirely rather than emitted empty.
			if (total != null)
			{
				sb.append(",\"overall\":{");
				appendSnapshotFields(sb, total);
				sb.append('}');
			}

			sb.append('}');
			xpJson = sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("XpTrackerBridge.rebuild", ex);
			xpJson = "{\"available\":false}";
		}
	}

	/**
	 * Append the timing/ETA fields shared by the per-skill and overall blocks.
	 * Caller owns the surrounding braces and the leading {@code "skill"} key.
	 */
	private static void appendSnapshotFields(StringBuilder sb, Object snap) throws Exception
	{
		int xpGained = asInt(snXpGained, snap);
		int xpHr = asInt(snXpHr, snap);
		int xpLeft = asInt(snXpRemaining, snap);
		int actionsLeft = asInt(snActionsLeft, snap);
		int actionsHr = asInt(snActionsHr, snap);
		int startLevel = asInt(snStartLevel, snap);
		int endLevel = asInt(snEndLevel, snap);
		// For example, "1:02:03" gives 3723 s, and a missing or single-segment value gives -1.
		int timeToGoalSec = parseDuration(asString(snTimeShort, snap));
		double progressPct = asDouble(snProgress, snap);

		sb.append("\"xpGained\":").append(xpGained).append(',')
			.append("\"xpHr\":").append(xpHr).append(',')
			.append("\"xpLeft\":").append(xpLeft).append(',')
			.append("\"actions\":").append(asInt(snActions, snap)).append(',')
			.append("\"actionsLeft\":").append(actionsLeft).append(',')
			.append("\"actionsHr\":").append(actionsHr).append(',')
			.append("\"timeToLevelSec\":").append(timeToGoalSec).append(',')
			.append("\"timeToGoalSec\":").append(timeToGoalSec).append(',')
			.append("\"startLevel\":").append(startLevel).append(',')
			.append("\"endLevel\":").append(endLevel).append(',')
			.append("\"progress\":").append(clampProgress(progressPct));
	}

	/**
	 * The overall snapshot from xptracker's own {@code xpState}, resolved at bind
	 * time. Null when {@code xpState} / its method wasn't present.
	 */
	private static Object totalSnapshot()
	{
		try
		{
			if (xpState == null || mGetTotalSnapshot == null)
			{
				return null;
			}

			return mGetTotalSnapshot.invoke(xpState);
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("XpTrackerBridge.totalSnapshot", ex);
			return null;
		}
	}

	/**
	 * Resolve the xptracker plugin's snapshot accessors once, caching the
	 * handles (made accessible via setAccessible).
	 */
	private static boolean ensureResolved()
	{
		if (resolveState == 1)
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
			Object found = null;
			for (Plugin p : pm.getPlugins())
			{
				if (PLUGIN_CLASS.equals(p.getClass().getName()))
				{
					found = p;
					break;
				}
			}

			if (found == null)
			{
				resolveState = -1;
				return false;
			}

			// getDeclaredMethod only looks at the plugin's own class, not its superclasses.
			Method mSnap = found.getClass().getDeclaredMethod("getSkillSnapshot", Skill.class);
			mSnap.setAccessible(true);

			Class<?> snapClass = mSnap.getReturnType();
			Method sStartLevel = snapGetter(snapClass, "getStartLevel");
			Method sEndLevel = snapGetter(snapClass, "getEndLevel");
			Method sXpGained = snapGetter(snapClass, "getXpGainedInSession");
			Method sXpRemaining = snapGetter(snapClass, "getXpRemainingToGoal");
			Method sXpHr = snapGetter(snapClass, "getXpPerHour");
			Method sProgress = snapGetter(snapClass, "getSkillProgressToGoal");
			Method sActions = snapGetter(snapClass, "getActionsInSession");
			Method sActionsLeft = snapGetter(snapClass, "getActionsRemainingToGoal");
			Method sActionsHr = snapGetter(snapClass, "getActionsPerHour");
			Method sTimeShort = snapGetter(snapClass, "getTimeTillGoalShort");

			// xptracker's own state for the overall snapshot; a null state just
			// disables the overall block.
			Field fXpState = found.getClass().getDeclaredField("xpState");
			fXpState.setAccessible(true);
			// Only the state object read now is kept; a later reassignment of the field is not
			// seen.
			Object state = fXpState.get(found);

			Method mTotal = null;
			if (state != null)
			{
				// Decided once at bind time: if xpState was null then, resolveState 1 keeps the
				// overall block off for good.
				mTotal = state.getClass().getDeclaredMethod("getTotalSnapshot");
				mTotal.setAccessible(true);
			}

			// Every handle is stored only after all lookups have succeeded. A lookup that throws
			// leaves the earlier cache untouched and resolveState not 1.
			plugin = found;
			mGetSkillSnapshot = mSnap;
			snStartLevel = sStartLevel;
			snEndLevel = sEndLevel;
			snXpGained = sXpGained;
			snXpRemaining = sXpRemaining;
			snXpHr = sXpHr;
			snProgress = sProgress;
			snActions = sActions;
			snActionsLeft = sActionsLeft;
			snActionsHr = sActionsHr;
			snTimeShort = sTimeShort;
			xpState = state;
			mGetTotalSnapshot = mTotal;

			resolveState = 1;
			log.info("[xptracker] native bridge resolved");
			return true;
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("XpTrackerBridge.ensureResolved", ex);
			resolveState = -1;
			return false;
		}
	}

	private static Method snapGetter(Class<?> c, String name) throws NoSuchMethodException
	{
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m;
	}

	// Numeric getters come back boxed; anything non-numeric reads as 0.
	private static int asInt(Method getter, Object target) throws Exception
	{
		Object v = getter.invoke(target);
		// intValue truncates wider numbers, so a long beyond int range wraps.
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	private static double asDouble(Method getter, Object target) throws Exception
	{
		Object v = getter.invoke(target);
		return v instanceof Number ? ((Number) v).doubleValue() : 0d;
	}

	private static String asString(Method getter, Object target) throws Exception
	{
		Object v = getter.invoke(target);
		// Null is passed through, so parseDuration returns -1 instead of parsing "null".
		return v == null ? null : String.valueOf(v);
	}

	// skillProgressToGoal is a 0..100 percent; emit 0..1, clamped (NaN, infinite
	// and negative values become 0).
	private static String clampProgress(double pct)
	{
		// For example, 42.5 gives "0.4250" and 150 gives "1.0000".
		double frac = pct / 100d;
		if (Double.isNaN(frac) || Double.isInfinite(frac) || frac < 0)
		{
			frac = 0;
		}
		else if (frac > 1)
		{
			frac = 1;
		}

		// Locale.ROOT keeps a '.' decimal separator so the JSON stays numeric
		// regardless of the JVM's default locale.
		return String.format(Locale.ROOT, "%.4f", frac);
	}

	/**
	 * Parse xptracker's {@code timeTillGoalShort} (segments joined by {@code :})
	 * into seconds. Returns -1 for null/empty, single-segment or unparseable
	 * values.
	 */
	static int parseDuration(String s)
	{
		if (s == null || s.isEmpty())
		{
			return -1;
		}

		String[] parts = s.split(":");
		try
		{
			int seconds = 0;
			for (String part : parts)
			{
				// Each segment shifts the total by 60: "1:02:03" gives (1*60 + 2)*60 + 3 = 3723,
				// and "05:30" gives 330. An empty segment such as "1::2" fails to parse and yields
				// -1.
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}

			// Even a numeric single segment like "45" is rejected.
			return parts.length >= 2 ? seconds : -1;
		}
		catch (NumberFormatException ex)
		{
			return -1; // non-numeric
		}
	}
}
