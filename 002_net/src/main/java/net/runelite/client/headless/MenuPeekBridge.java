package net.runelite.client.headless;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Menu;
import net.runelite.api.MenuEntry;
import net.runelite.api.Point;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes the live right-click context-menu stack (entries, submenus, menu
 * geometry and mouse position) as a JSON snapshot.
 *
 * The whole bridge is gated behind {@code -Drunelite.menupeek=true} (read once at
 * class init); {@link #tick} does nothing when the flag is off.
 *
 * THREAD: {@link #tick} is called with the live client. The snapshot is serialized
 * into a {@code String} and published to a {@code volatile} field, so readers only
 * see the finished String and scalars.
 *
 * This bridge only reads the menu.
 */
public final class MenuPeekBridge
{
	private static final Logger log = LoggerFactory.getLogger(MenuPeekBridge.class);

	/** Feature flag — fixed for the process lifetime. Default false. */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.menupeek");

	/** Cap on top-level entries serialized. Overridable via system property. */
	private static final int MAX_ENTRIES = Integer.getInteger("runelite.menupeek.maxEntries", 32);

	/** Cap on submenu children per entry. */
	private static final int MAX_SUB = 16;

	/** Pre-built JSON, swapped atomically. */
	private static volatile String snapshotJson = "{\"active\":false}";

	/** Cheap change-detect key — top-most entry fingerprint only. */
	private static volatile String topFingerprint = "EMPTY";

	/** Publish counter; lets the poller detect "same snapshot" vs "fresh". */
	private static volatile long publishSeq;

	private MenuPeekBridge() {}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** Rebuilds the snapshot. No-op when disabled. */
	public static void tick(Client client)
	{
		if (!ENABLED || client == null)
		{
			return;
		}
		try
		{
			// A fixed snapshot is published and the sequence bumped, so pollers still see a fresh
			// publish while logged out.
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				topFingerprint = "EMPTY";
				snapshotJson = "{\"active\":true,\"loggedIn\":false}";
				publishSeq++;
				return;
			}

			MenuEntry[] e = client.getMenuEntries();
			int count = e == null ? 0 : e.length;
			// The client array is ordered bottom-up: the last element is the top-most entry. The
			// loop below reverses it.
			MenuEntry top = count > 0 ? e[count - 1] : null;
			// Updated before the JSON is built. If the build throws, this can describe a newer
			// menu than snapshotJson.
			topFingerprint = fingerprint(top);

			Point m = safeMouse(client);
			boolean menuOpen = safeBool(client::isMenuOpen);

			// seq is embedded in the JSON but stored only after snapshotJson. A reader that sees
			// the new publishSeq therefore also sees the matching snapshot.
			long seq = publishSeq + 1;
			StringBuilder sb = new StringBuilder(512);
			sb.append("{\"active\":true,\"loggedIn\":true")
				.append(",\"seq\":").append(seq)
				.append(",\"mouseX\":").append(m == null ? -1 : m.getX())
				.append(",\"mouseY\":").append(m == null ? -1 : m.getY())
				.append(",\"menuOpen\":").append(menuOpen)
				.append(",\"menuScrollable\":").append(safeBool(client::isMenuScrollable))
				.append(",\"menuX\":").append(safeInt(client::getMenuX))
				.append(",\"menuY\":").append(safeInt(client::getMenuY))
				.append(",\"menuW\":").append(safeInt(client::getMenuWidth))
				.append(",\"menuH\":").append(safeInt(client::getMenuHeight))
				.append(",\"count\":").append(count)
				.append(",\"entries\":[");
			// "count" reports the full menu size while entries are capped (default 32). A negative
			// property value yields an empty array.
			int n = Math.min(MAX_ENTRIES, count);
			for (int k = 0; k < n; k++)
			{
				MenuEntry me = e[count - 1 - k]; // entries[0] = top-most
				if (k > 0)
				{
					sb.append(',');
				}
				appendEntry(sb, me);
			}
			sb.append("]}");
			snapshotJson = sb.toString(); // volatile publish (atomic String reference)
			publishSeq = seq;
		}
		catch (RuntimeException ex)
		{
			// Never let a bridge bug break the client tick.
			BridgeFaults.note("MenuPeekBridge.tick", ex);
		}
	}

	/** @return the latest pre-built snapshot JSON (disabled case: {@code {"active":false}}). */
	public static String getSnapshot()
	{
		return snapshotJson;
	}

	/** @return fingerprint of the top-most entry, or "EMPTY". */
	public static String getTopFingerprint()
	{
		return topFingerprint;
	}

	/** @return last published sequence number. */
	public static long getPublishSeq()
	{
		return publishSeq;
	}

	/** Appends one entry + its (capped) submenu children. */
	private static void appendEntry(StringBuilder sb, MenuEntry e)
	{
		sb.append('{');
		appendFields(sb, e);
		Menu sub = safeSubMenu(e);
		if (sub != null)
		{
			MenuEntry[] kids = safeSubEntries(sub);
			if (kids != null && kids.length > 0)
			{
				sb.append(",\"sub\":[");
				// Only the first MAX_SUB children are emitted, and no child count is reported.
				int kn = Math.min(MAX_SUB, kids.length);
				for (int i = 0; i < kn; i++)
				{
					if (i > 0)
					{
						sb.append(',');
					}
					sb.append('{');
					appendFields(sb, kids[i]);
					sb.append('}');
				}
				sb.append(']');
			}
		}
		sb.append('}');
	}

	private static void appendFields(StringBuilder sb, MenuEntry e)
	{
		// Text is escaped and wrapped in literal quotes here, so a null from getOption has already
		// become "" in stripTags.
		sb.append("\"opt\":\"").append(BridgeJson.escaped(stripTags(e.getOption()))).append('"')
			.append(",\"tgt\":\"").append(BridgeJson.escaped(stripTags(e.getTarget()))).append('"')
			.append(",\"type\":\"").append(BridgeJson.escaped(String.valueOf(e.getType()))).append('"')
			.append(",\"id\":").append(e.getIdentifier())
			.append(",\"p0\":").append(e.getParam0())
			.append(",\"p1\":").append(e.getParam1())
			.append(",\"item\":").append(e.getItemId())
			.append(",\"wv\":").append(e.getWorldViewId())
			.append(",\"deprio\":").append(e.isDeprioritized())
			.append(",\"force\":").append(e.isForceLeftClick());
	}

	private static Menu safeSubMenu(MenuEntry e)
	{
		try
		{
			return e.getSubMenu();
		}
		catch (RuntimeException ex)
		{
			// A throwing subMenu getter degrades to "no submenu children"; the entry
			// row itself still serializes.
			BridgeFaults.note("MenuPeekBridge.safeSubMenu", ex);
			return null;
		}
	}

	private static MenuEntry[] safeSubEntries(Menu m)
	{
		try
		{
			return m.getMenuEntries();
		}
		catch (RuntimeException ex)
		{
			// Degrades to no "sub" array.
			BridgeFaults.note("MenuPeekBridge.safeSubEntries", ex);
			return null;
		}
	}

	/**
	 * Change-detect key for one entry: its option, tag-stripped target, type,
	 * identifier, params and item id; "EMPTY" for no entry.
	 */
	static String fingerprint(MenuEntry e)
	{
		if (e == null)
		{
			return "EMPTY";
		}
		// The option is used raw while the target is tag-stripped. World view, deprioritized and
		// force-left-click are excluded, so entries differing only in those share a fingerprint.
		return e.getOption() + '|' + stripTags(e.getTarget()) + '|' + e.getType()
			+ '|' + e.getIdentifier() + '|' + e.getParam0() + '|' + e.getParam1() + '|' + e.getItemId();
	}

	private static Point safeMouse(Client c)
	{
		try
		{
			return c.getMouseCanvasPosition();
		}
		catch (RuntimeException ex)
		{
			// Degrades the mouse fields to -1/-1.
			BridgeFaults.note("MenuPeekBridge.safeMouse", ex);
			return null;
		}
	}

	private static String stripTags(String s)
	{
		// Removes every <...> run: "<b>Goblin</b>" becomes "Goblin". Null becomes "".
		return s == null ? "" : s.replaceAll("<[^>]*>", "");
	}

	/**
	 * Only RuntimeExceptions are absorbed. Errors still propagate to the caller.
	 */
	private static int safeInt(IntSupplier s)
	{
		try
		{
			return s.getAsInt();
		}
		catch (RuntimeException ex)
		{
			// Degrades this field to -1.
			BridgeFaults.note("MenuPeekBridge.safeInt", ex);
			return -1;
		}
	}

	private static boolean safeBool(BooleanSupplier s)
	{
		try
		{
			return s.getAsBoolean();
		}
		catch (RuntimeException ex)
		{
			// Degrades this field to false.
			BridgeFaults.note("MenuPeekBridge.safeBool", ex);
			return false;
		}
	}
}
