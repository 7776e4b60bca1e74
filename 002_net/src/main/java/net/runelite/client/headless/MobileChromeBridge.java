/*
 * When the system property runelite.mobilechrome is true, each tick publishes a JSON snapshot
 * describing the client's screen layout. If a fatal code was noted, the snapshot is the fatal one.
 * If the player is logged out, it is a short login-state record. If logged in, it holds the bounds
 * of interface widgets chosen by the resolved layout root, plus rects taken from JavaBridge and
 * HudVeneerBridge. publishSnapshot swaps the volatile string and bumps a sequence number only when
 * the text changes, so readers poll getSnapshot and getSnapshotSeq. The tick also keeps per-frame
 * counters and logs one summary line after 60 logged-in frames.
 */
package net.runelite.client.headless;

import java.awt.Rectangle;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MobileChromeBridge
{
	private static final Logger log = LoggerFactory.getLogger(MobileChromeBridge.class);

	/**
	 * Read once when the class loads; Boolean.getBoolean is true only when the property equals
	 * "true", ignoring case.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.mobilechrome");

	/**
	 * NONE comes from resolveRoot failing; it yields an empty tab list, and NONE_ID for every
	 * widget, so every widget field is null.
	 */
	private enum Root { FIXED, OSRS_STRETCH, PRE_EOC, NONE }

	/**
	 * Each root has fourteen ids, and the snapshot's tabs array keeps this order, one entry per
	 * id, with null where boundsOf rejects the widget.
	 */
	private static final int[] STONES_FIXED = {
		35913792, 35913793, 35913794, 35913795, 35913796, 35913797, 35913798,
		35913776, 35913777, 35913778, 35913779, 35913780, 35913781, 35913782
	};
	private static final int[] STONES_OSRS_STRETCH = {
		10551355, 10551356, 10551357, 10551358, 10551359, 10551360, 10551361,
		10551339, 10551340, 10551341, 10551342, 10551343, 10551344, 10551345
	};
	private static final int[] STONES_PRE_EOC = {
		10747956, 10747957, 10747958, 10747959, 10747960, 10747961, 10747962,
		10747942, 10747943, 10747944, 10747938, 10747945, 10747946, 10747947
	};

	/**
	 * Sentinel that makes boundsOf return null without touching the client.
	 */
	private static final int NONE_ID = -1;

	/**
	 * Starts as a disabled record, so a reader polling before the first tick sees enabled false.
	 */
	private static volatile String snapshotJson = "{\"enabled\":false}";
	/**
	 * Changes only when the snapshot text changes, letting a poller detect new content by
	 * comparing numbers rather than strings.
	 */
	private static volatile long snapshotSeq = 0L;
	/**
	 * Once set it is never cleared here, so every later tick publishes the fatal record instead of
	 * layout.
	 */
	private static volatile String fatalCode = null;

	private static final int VERDICT_FRAME = 60;
	/**
	 * Verdict state below is touched only from tickImpl; the saw flags are sticky ORs over every
	 * logged-in frame so far.
	 */
	private static int loggedInFrames = 0;
	private static boolean verdictEmitted = false;
	private static boolean sawSidePanel = false;
	private static boolean sawMinimap = false;
	private static boolean sawOrbs = false;
	private static boolean sawChat = false;
	private static boolean sawViewport = false;

	private static void publishSnapshot(String json)
	{
		// A string comparison means an unchanged layout leaves snapshotSeq untouched from tick to
		// tick.
		if (!json.equals(snapshotJson))
		{
			snapshotJson = json;
			snapshotSeq++;
		}
	}

	public static void noteFatalError(String code)
	{
		if (!ENABLED)
		{
			return;
		}
		// The code is spliced unescaped into a JSON string in tickImpl, so any character other
		// than a letter, digit, underscore, dot or hyphen becomes an underscore; for example "net
		// err:5" becomes "net_err_5".
		fatalCode = code == null ? "unknown" : code.replaceAll("[^A-Za-z0-9_.-]", "_");
	}

	/**
	 * MIN_VALUE never equals a real varc read, so the first logged-in tick always logs a
	 * transition.
	 */
	private static int lastActiveTab = Integer.MIN_VALUE;

	private MobileChromeBridge()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void tick(Client c)
	{
		try
		{
			// RuntimeExceptions are handed to BridgeFaults.note rather than escaping to the
			// caller; other throwables still propagate.
			tickImpl(c);
		}
		catch (RuntimeException e)
		{
			BridgeFaults.note("MobileChromeBridge.tick", e);
		}
	}

	private static void tickImpl(Client c)
	{
		if (!ENABLED || c == null)
		{
			return;
		}

		// Read the volatile once so the null check and the published code agree.
		String fatal = fatalCode;
		if (fatal != null)
		{
			publishSnapshot("{\"enabled\":true,\"loggedIn\":false,\"fatalError\":true,\"fatalCode\":\""
				+ fatal + "\"}");
			return;
		}

		GameState state = c.getGameState();
		boolean loggedIn = state == GameState.LOGGED_IN;
		if (!loggedIn)
		{
			// Logged out: report reconnecting, given up (session expired), login screen, or plain logged-out.
			publishSnapshot(HeadlessLogin.isReconnecting()
				? "{\"enabled\":true,\"loggedIn\":false,\"reconnecting\":true}"
				: HeadlessLogin.hasGivenUp()
					? "{\"enabled\":true,\"loggedIn\":false,\"loginScreen\":true,\"sessionExpired\":true}"
					: state == GameState.LOGIN_SCREEN
						? "{\"enabled\":true,\"loggedIn\":false,\"loginScreen\":true}"
						: "{\"enabled\":true,\"loggedIn\":false}");
			return;
		}

		// Order matters: resized picks the root, and the root picks the stone array and every
		// widget id below.
		boolean resized = safeResized(c);
		Root root = resolveRoot(c, resized);
		int topLevel = safeTopLevel(c);
		// Varc 171 is reported as activeTab, or -1 if the read throws.
		int activeTab = safeVarc(c, 171);
		int[] stones = stonesFor(root);

		int minimapId = idMinimap(root);
		int mapContainerId = idMapContainer(root);
		int orbsId = idOrbs(root);
		int sidePanelsId = idSidePanels(root);
		int sideContainerId = idSideContainer(root);
		int chatId = idChat(root);

		StringBuilder sb = new StringBuilder(640);
		sb.append("{\"enabled\":true,\"loggedIn\":true")
			.append(",\"rootKind\":\"").append(root.name()).append('"')
			.append(",\"topLevelId\":").append(topLevel)
			.append(",\"resized\":").append(resized)
			.append(",\"activeTab\":").append(activeTab);

		// Null when an offset is negative or a size is not positive; vpOk feeds the verdict's
		// viewport flag.
		int[] vp = viewport(c);
		boolean vpOk = vp != null;
		sb.append(",\"viewport\":");
		appendBounds(sb, vp);

		sb.append(",\"tabs\":[");
		for (int i = 0; i < stones.length; i++)
		{
			if (i > 0)
			{
				sb.append(',');
			}
			appendBounds(sb, boundsOf(c, stones[i]));
		}
		sb.append(']');

		int[] sidePanel = boundsOf(c, sidePanelsId);
		int[] sideContainer = boundsOf(c, sideContainerId);
		int[] minimap = boundsOf(c, minimapId);
		int[] mapContainer = boundsOf(c, mapContainerId);
		int[] orbs = boundsOf(c, orbsId);
		int[] chat = boundsOf(c, chatId);

		sb.append(",\"sidePanel\":");
		appendBounds(sb, sidePanel);
		sb.append(",\"sideContainer\":");
		appendBounds(sb, sideContainer);
		sb.append(",\"minimap\":");
		appendBounds(sb, minimap);
		sb.append(",\"mapContainer\":");
		appendBounds(sb, mapContainer);
		sb.append(",\"orbs\":");
		appendBounds(sb, orbs);
		sb.append(",\"chat\":");
		appendBounds(sb, chat);

		// Inventory bounds from JavaBridge; emitted as `[x,y,w,h]` only when well-formed
		// with a positive size, otherwise `null`.
		int[] inv = JavaBridge.getInventoryBounds();
		sb.append(",\"inv\":");
		appendBounds(sb, (inv != null && inv.length == 4 && inv[2] > 0 && inv[3] > 0) ? inv : null);

		// Draggable-pane bounds from JavaBridge: a flat `[x,y,w,h, x,y,w,h, ...]` array,
		// written as a list of rects. `reorderPanes` is always present (empty when none).
		int[] panes = JavaBridge.getReorderPaneBounds();
		sb.append(",\"reorderPanes\":[");
		if (panes != null)
		{
			// The i + 3 bound drops a trailing partial group; for example, a 10-element array
			// yields two rects and its last two values are ignored.
			for (int i = 0; i + 3 < panes.length; i += 4)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				sb.append('[').append(panes[i]).append(',').append(panes[i + 1]).append(',')
					.append(panes[i + 2]).append(',').append(panes[i + 3]).append(']');
			}
		}
		sb.append(']');

		// Scrollable-pane rects from JavaBridge, same flat layout as reorderPanes.
		int[] scrollRects = JavaBridge.getScrollableRects();
		sb.append(",\"scrollRects\":[");
		if (scrollRects != null)
		{
			for (int i = 0; i + 3 < scrollRects.length; i += 4)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				sb.append('[').append(scrollRects[i]).append(',').append(scrollRects[i + 1]).append(',')
					.append(scrollRects[i + 2]).append(',').append(scrollRects[i + 3]).append(']');
			}
		}
		sb.append(']');

		// Popup rect, or `null` when there is none.
		sb.append(",\"popup\":");
		appendBounds(sb, HudVeneerBridge.getPopupRect());

		sb.append('}');
		publishSnapshot(sb.toString());

		// Counters advance only on logged-in ticks, after the snapshot is published.
		loggedInFrames++;
		sawSidePanel |= sidePanel != null;
		// The minimap counts as seen if either the minimap or its map container had bounds.
		sawMinimap |= minimap != null || mapContainer != null;
		sawOrbs |= orbs != null;
		sawChat |= chat != null;
		sawViewport |= vpOk;

		// Transition-driven log: one line per activeTab change.
		if (activeTab != lastActiveTab)
		{
			log.debug("[chrome] activeTab {} -> {} (root={})", lastActiveTab, activeTab, root);
			lastActiveTab = activeTab;
		}

		// One-time verdict line after VERDICT_FRAME logged-in frames.
		if (!verdictEmitted && loggedInFrames >= VERDICT_FRAME)
		{
			verdictEmitted = true;
			int present = 0, hidden = 0, absent = 0, zeroSize = 0;
			// classify re-reads each stone at verdict time, so the tab counts describe this one
			// frame, while the saw flags cover every frame so far.
			for (int id : stones)
			{
				switch (classify(c, id))
				{
					case 0: present++; break;
					case 1: hidden++; break;
					case 2: absent++; break;
					default: zeroSize++; break;
				}
			}
			log.info(
				"[chrome] CHROME_READ rootKind={} topLevel={} resized={} activeTab={} "
					+ "tabsTotal={} tabsPresent={} tabsHidden={} tabsAbsent={} tabsZeroSize={} "
					+ "sidePanel={} minimap={} orbs={} chat={} viewport={}",
				root, topLevel, resized, lastActiveTab,
				stones.length, present, hidden, absent, zeroSize,
				boolToInt(sawSidePanel), boolToInt(sawMinimap), boolToInt(sawOrbs),
				boolToInt(sawChat), boolToInt(sawViewport));
		}
	}

	public static String getSnapshot()
	{
		return snapshotJson;
	}

	public static long getSnapshotSeq()
	{
		return snapshotSeq;
	}

	private static Root resolveRoot(Client c, boolean resized)
	{
		try
		{
			// A non-resized client is FIXED without reading the varbit; when resized, varbit 4607
			// equal to 1 gives PRE_EOC and any other value gives OSRS_STRETCH.
			if (!resized)
			{
				return Root.FIXED;
			}
			int classic = c.getVarbitValue(4607);
			return classic == 1 ? Root.PRE_EOC : Root.OSRS_STRETCH;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.resolveRoot", ex);
			return Root.NONE;
		}
	}

	private static int[] stonesFor(Root r)
	{
		switch (r)
		{
			case FIXED:
				return STONES_FIXED;
			case OSRS_STRETCH:
				return STONES_OSRS_STRETCH;
			case PRE_EOC:
				return STONES_PRE_EOC;
			default:
				// A fresh empty array makes tabs [] and the verdict's tabsTotal 0.
				return new int[0];
		}
	}

	private static int idMinimap(Root r)
	{
		// FIXED has no id here, so FIXED snapshots always carry null minimap, mapContainer and
		// sideContainer.
		return r == Root.PRE_EOC ? 10747926 : r == Root.OSRS_STRETCH ? 10551318 : NONE_ID;
	}

	private static int idMapContainer(Root r)
	{
		return r == Root.PRE_EOC ? 10747996 : r == Root.OSRS_STRETCH ? 10551391 : NONE_ID;
	}

	private static int idOrbs(Root r)
	{
		switch (r)
		{
			case FIXED:
				return 35913753;
			case OSRS_STRETCH:
				return 10551329;
			case PRE_EOC:
				return 10747937;
			default:
				return NONE_ID;
		}
	}

	private static int idSidePanels(Root r)
	{
		switch (r)
		{
			case FIXED:
				return 35913808;
			case OSRS_STRETCH:
				return 10551371;
			case PRE_EOC:
				return 10747976;
			default:
				return NONE_ID;
		}
	}

	private static int idSideContainer(Root r)
	{
		return r == Root.PRE_EOC ? 10748000 : r == Root.OSRS_STRETCH ? 10551369 : NONE_ID;
	}

	private static int idChat(Root r)
	{
		switch (r)
		{
			case FIXED:
				return 35913739;
			case OSRS_STRETCH:
				return 10551392;
			case PRE_EOC:
				return 10747997;
			default:
				return NONE_ID;
		}
	}

	private static int[] boundsOf(Client c, int id)
	{
		// Null is returned for the sentinel, a missing or hidden widget, a non-positive width or
		// height, or an exception; otherwise the result is [x, y, width, height].
		if (id == NONE_ID)
		{
			return null;
		}
		try
		{
			Widget w = c.getWidget(id);
			if (w == null || w.isHidden())
			{
				return null;
			}
			Rectangle b = w.getBounds();
			if (b == null || b.width <= 0 || b.height <= 0)
			{
				return null;
			}
			return new int[] {b.x, b.y, b.width, b.height};
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.boundsOf", ex);
			return null;
		}
	}

	// 0 = present, 1 = hidden, 2 = absent, 3 = zero size
	private static int classify(Client c, int id)
	{
		try
		{
			// Checks run in the order null, hidden, then size, so a hidden zero-size widget counts
			// as hidden; an exception counts as absent.
			Widget w = c.getWidget(id);
			if (w == null)
			{
				return 2;
			}
			if (w.isHidden())
			{
				return 1;
			}
			Rectangle b = w.getBounds();
			return (b != null && b.width > 0 && b.height > 0) ? 0 : 3;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.classify", ex);
			return 2;
		}
	}

	private static int[] viewport(Client c)
	{
		try
		{
			int vx = c.getViewportXOffset();
			int vy = c.getViewportYOffset();
			int vw = c.getViewportWidth();
			int vh = c.getViewportHeight();
			if (vx < 0 || vy < 0 || vw <= 0 || vh <= 0)
			{
				return null;
			}
			return new int[] {vx, vy, vw, vh};
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.viewport", ex);
			return null;
		}
	}

	private static void appendBounds(StringBuilder sb, int[] b)
	{
		// Reads exactly the first four elements; every caller passes either a four-element array
		// or null.
		if (b == null)
		{
			sb.append("null");
		}
		else
		{
			sb.append('[').append(b[0]).append(',').append(b[1]).append(',')
				.append(b[2]).append(',').append(b[3]).append(']');
		}
	}

	private static boolean safeResized(Client c)
	{
		try
		{
			return c.isResized();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeResized", ex);
			// A failed read falls back to false, which makes resolveRoot choose FIXED.
			return false;
		}
	}

	private static int safeTopLevel(Client c)
	{
		try
		{
			return c.getTopLevelInterfaceId();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeTopLevel", ex);
			return -1;
		}
	}

	private static int safeVarc(Client c, int varc)
	{
		try
		{
			return c.getVarcIntValue(varc);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("MobileChromeBridge.safeVarc", ex);
			return -1;
		}
	}

	private static int boolToInt(boolean v)
	{
		// Lets the verdict log print each flag as 0 or 1.
		return v ? 1 : 0;
	}
}
