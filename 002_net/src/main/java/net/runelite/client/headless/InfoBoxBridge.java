package net.runelite.client.headless;

import java.util.List;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.InfoBoxMenuClicked;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.OverlayMenuEntry;
import net.runelite.client.ui.overlay.infobox.InfoBox;
import net.runelite.client.ui.overlay.infobox.InfoBoxManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the client's {@link InfoBoxManager} to the headless UI and lets it
 * invoke an infobox's right-click menu option.
 *
 * <h3>The invocation path</h3>
 *
 * An option is invoked by posting {@code new InfoBoxMenuClicked(matchingEntry, infoBox)}
 * on the {@link EventBus}, carrying the chosen {@link OverlayMenuEntry} and the
 * {@link InfoBox}; plugins that add infobox menu options handle that event.
 *
 * <h3>How the target is found</h3>
 *
 * The UI sends the infobox index together with the option text. At invoke time,
 * on the client thread, the infobox is looked up again by index and its menu
 * entry is matched by option text; a stale index or missing option is ignored.
 *
 * <h3>Threading</h3>
 *
 * The event post is dispatched via {@link ClientThread#invokeLater}, so it runs on
 * the client thread. The periodic infobox rebuild is driven from {@link #tick}.
 */
public final class InfoBoxBridge
{
	private static final Logger log = LoggerFactory.getLogger(InfoBoxBridge.class);

	/** Minimum spacing between rebuilds while the infobox panel is open. */
	private static final long REFRESH_MS = 500L;

	private static volatile PluginManager pluginManager;
	private static volatile ClientThread clientThread;
	/**
	 * Filled on first use by infoBoxManager() from the injector and cached; stays null until a
	 * lookup succeeds.
	 */
	private static volatile InfoBoxManager infoBoxManager;
	private static volatile EventBus eventBus;

	/** Latest JSON snapshot, swapped atomically by {@link #rebuild}. */
	private static volatile String json = "{\"available\":false}";
	/** True while the infobox view is open in the UI. */
	private static volatile boolean uiOpen;

	/**
	 * Zero forces the next tick to rebuild, because now - 0 always exceeds REFRESH_MS.
	 */
	private static long lastRefresh;

	private InfoBoxBridge() {}

	public static void init(PluginManager pm, ClientThread ct)
	{
		pluginManager = pm;
		clientThread = ct;
	}

	/**
	 * Lazy lookup. On failure the field stays null and this returns null, so the next call tries
	 * the injector again.
	 */
	private static InfoBoxManager infoBoxManager()
	{
		InfoBoxManager m = infoBoxManager;
		if (m == null)
		{
			try
			{
				m = RuneLite.getInjector().getInstance(InfoBoxManager.class);
				infoBoxManager = m;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("InfoBoxBridge.infoBoxManager", ex);
			}
		}
		return m;
	}

	/**
	 * Same lazy, retry-on-failure lookup as infoBoxManager(), for the event bus.
	 */
	private static EventBus eventBus()
	{
		EventBus eb = eventBus;
		if (eb == null)
		{
			try
			{
				eb = RuneLite.getInjector().getInstance(EventBus.class);
				eventBus = eb;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("InfoBoxBridge.eventBus", ex);
			}
		}
		return eb;
	}

	/** True iff there is an infobox manager to read/invoke on. */
	public static boolean isAvailable()
	{
		return infoBoxManager() != null;
	}

	/** Called when the infoboxes view opens/closes. */
	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		if (open)
		{
			lastRefresh = 0L; // rebuild promptly on open
		}
	}

	/** @return the latest infoboxes JSON. */
	public static String getInfoBoxesJson()
	{
		return json;
	}

	/**
	 * Invokes menu option {@code option} on the infobox at index {@code index}, by
	 * posting the infobox's {@code InfoBoxMenuClicked} on the client thread.
	 * Fire-and-forget.
	 */
	public static String invokeInfoBoxMenu(int index, String option)
	{
		// Read the volatile into a local once, so the null check and the invokeLater call use the
		// same instance.
		ClientThread ct = clientThread;
		if (ct == null)
		{
			return "{\"ok\":false,\"error\":\"no client thread\"}";
		}
		// Rejected here because findEntry calls option.equals and would throw on null.
		if (option == null)
		{
			return "{\"ok\":false,\"error\":\"no option\"}";
		}
		// Only queues the work. The "ok" reply means the task was scheduled, not that the option
		// matched or the event was posted.
		ct.invokeLater(() ->
		{
			doInvoke(index, option);
		});
		lastRefresh = 0L; // re-snapshot soon after the invoke (state may change)
		return "{\"ok\":true}";
	}

	/** Runs the post on the client thread: re-finds the infobox + menu entry, posts the event. */
	private static void doInvoke(int index, String option)
	{
		try
		{
			InfoBoxManager mgr = infoBoxManager();
			if (mgr == null)
			{
				return;
			}
			// The index comes from an earlier snapshot and is checked only against the current
			// size. A list that has shifted since then resolves to whatever infobox now sits at
			// that position.
			List<InfoBox> boxes = mgr.getInfoBoxes();
			if (boxes == null || index < 0 || index >= boxes.size())
			{
				log.debug("[infobox] invoke: stale index {} (size {})", index, boxes == null ? -1 : boxes.size());
				return;
			}
			InfoBox box = boxes.get(index);
			OverlayMenuEntry entry = findEntry(box, option);
			if (entry == null)
			{
				log.debug("[infobox] invoke: option '{}' not on infobox {}", option, index);
				return;
			}
			EventBus eb = eventBus();
			if (eb != null)
			{
				eb.post(new InfoBoxMenuClicked(entry, box));
			}
			else
			{
				log.debug("[infobox] invoke: no event bus");
			}
		}
		catch (Throwable ex)
		{
			// Catches Throwable so nothing thrown here escapes into the client-thread task.
			BridgeFaults.note("InfoBoxBridge.doInvoke", ex);
		}
	}

	/** Finds the infobox's {@link OverlayMenuEntry} whose option equals {@code option}. */
	private static OverlayMenuEntry findEntry(InfoBox box, String option)
	{
		List<OverlayMenuEntry> entries = box.getMenuEntries();
		if (entries == null)
		{
			return null;
		}
		for (OverlayMenuEntry e : entries)
		{
			// Null entries are skipped. The first match wins, so two entries with the same option
			// text always resolve to the earlier one.
			if (e != null && option.equals(e.getOption()))
			{
				return e;
			}
		}
		return null;
	}

	/* ----------------------------- refresh (only while open) ----------------------------- */

	/** Rebuilds the snapshot at most every {@link #REFRESH_MS} while the view is open. */
	public static void tick(Client client)
	{
		if (!uiOpen || client == null)
		{
			return;
		}
		long now = System.currentTimeMillis();
		// Strict comparison: after a rebuild at t=500, a tick at t=1000 does not rebuild, but one
		// at t=1001 does.
		if (now - lastRefresh > REFRESH_MS)
		{
			lastRefresh = now;
			rebuild();
		}
	}

	/** Rebuilds the infobox JSON from the live {@link InfoBoxManager}. */
	private static void rebuild()
	{
		InfoBoxManager mgr = infoBoxManager();
		if (mgr == null)
		{
			json = "{\"available\":false}";
			return;
		}
		try
		{
			List<InfoBox> boxes = mgr.getInfoBoxes();
			StringBuilder sb = new StringBuilder(2048);
			sb.append("{\"available\":true,\"infoboxes\":[");
			boolean first = true;
			// i counts null boxes too, so each emitted "index" equals the position doInvoke looks
			// up in getInfoBoxes().
			for (int i = 0; i < boxes.size(); i++)
			{
				InfoBox box = boxes.get(i);
				if (box == null)
				{
					continue;
				}
				int mark = sb.length();
				boolean wasFirst = first;
				try
				{
					if (!first)
					{
						sb.append(',');
					}
					first = false;
					sb.append("{\"index\":").append(i)
						.append(",\"name\":").append(BridgeJson.quoted(safe(box.getName())))
						.append(",\"text\":").append(BridgeJson.quoted(safe(box.getText())))
						.append(",\"tooltip\":").append(BridgeJson.quoted(safe(box.getTooltip())))
						.append(",\"menu\":[");
					// appendMenu drops null and empty options. Every listed option is exact text
					// that findEntry can match.
					appendMenu(sb, box.getMenuEntries());
					sb.append("]}");
				}
				catch (Throwable ignore)
				{
					/* one malformed infobox must not lose the snapshot; skip it */
					sb.setLength(mark);
					first = wasFirst;
				}
			}
			sb.append("]}");
			json = sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("InfoBoxBridge.rebuild", ex);
			json = "{\"available\":false}";
		}
	}

	/** Appends the non-empty menu option strings for one infobox. */
	private static void appendMenu(StringBuilder sb, List<OverlayMenuEntry> entries)
	{
		if (entries == null)
		{
			return;
		}
		boolean first = true;
		for (OverlayMenuEntry e : entries)
		{
			if (e == null)
			{
				continue;
			}
			String option = e.getOption();
			if (option == null || option.isEmpty())
			{
				continue;
			}
			if (!first)
			{
				sb.append(',');
			}
			first = false;
			sb.append(BridgeJson.quoted(option));
		}
	}

	/**
	 * Maps null to "" so name, text and tooltip always serialize as JSON strings.
	 */
	private static String safe(String s)
	{
		return s == null ? "" : s;
	}
}
