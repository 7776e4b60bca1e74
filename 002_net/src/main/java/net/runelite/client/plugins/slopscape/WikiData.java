package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The wiki tab's state: decodes the ~wk| message stream into pages and keeps
 * the back/forward history of the pages shown.
 * <p>
 * A page opens with H, collects its tabs, versions and entries in
 * {@link #pending}, and is only shown once E closes it.
 */
public class WikiData
{
	/** Every wiki message starts with this. */
	static final String PREFIX = "~wk|";

	// ── entry kinds ────────────────────────────────────────────────────────
	static final int
		FACT = 0,    // F
		HEADING = 1, // G
		LOC = 2,     // M
		ROW = 3,     // I
		LINK = 4,    // L
		OVERLAY = 5, // O
		CHOICE = 6,  // C
		NOTE = 7,    // N
		PARA = 8,    // P
		THEAD = 9,   // K
		TROW = 10,   // R
		MAP = 21;    // W

	/** Key of the slopscape tab. */
	static final String TAB_SLOPSCAPE = "sp";

	/** Title of the wiki's home page. */
	static final String HOME_TITLE = "OSRS Wiki";

	/** Entry kind of a styled block (B). */
	static final int BLOCK = 20;

	/** Most pages the back/forward history keeps. */
	static final int HISTORY_MAX = 50;

	/** One tab on the page, in the order the page gave them. */
	public static class Tab
	{
		final String key, label;

		Tab(String key, String label)
		{
			this.key = key;
			this.label = label;
		}
	}

	/** One decoded line of a page. */
	public static class Entry
	{
		final int kind;
		final String tab, version, a, b, c;
		final int plane, x, z; // LOC and MAP: tile; TROW and BLOCK keep another number in plane
		final DropViewerData.Row row; // ROW only
		String right = ""; // BLOCK only: right-hand text

		Entry(int kind, String tab, String version, String a, String b,
			  String c, int plane, int x, int z, DropViewerData.Row row)
		{
			this.kind = kind;
			this.tab = tab;
			this.version = version;
			this.a = a;
			this.b = b;
			this.c = c;
			this.plane = plane;
			this.x = x;
			this.z = z;
			this.row = row;
		}

		/** Whether this line is shown at version {@code v}; "*" shows in every version. */
		boolean showsVersion(int v)
		{
			return "*".equals(version) || String.valueOf(v).equals(version);
		}
	}

	/** One page, built across a run of messages and shown once E closes it. */
	public static class Page
	{
		final char type;
		final String title, subtitle;
		final int icon;
		final String openTab;
		final int openVersion;
		final List<Tab> tabs = new ArrayList<>();
		final List<String> versions = new ArrayList<>();
		final List<Entry> entries = new ArrayList<>();
		final List<String> attribution = new ArrayList<>();
		String tab; // what is showing now; starts as openTab
		int version; // starts as openVersion

		/** Where each tab was scrolled to, by tab key. */
		private final Map<String, Integer> scrolls = new HashMap<>();

		Page(char type, String title, String subtitle, int icon, String openTab, int openVersion)
		{
			this.type = type;
			this.title = title;
			this.subtitle = subtitle;
			this.icon = icon;
			this.openTab = openTab;
			this.openVersion = openVersion;
			this.tab = openTab;
			this.version = openVersion;
		}

		/** Same page: same type and title. */
		boolean sameAs(Page p)
		{
			return type == p.type && title.equals(p.title);
		}

		boolean hasTab(String key)
		{
			for (Tab t : tabs)
			{
				if (t.key.equals(key))
				{
					return true;
				}
			}
			return false;
		}

		int scrollOf(String tabKey)
		{
			Integer s = scrolls.get(tabKey);
			return s == null ? 0 : s;
		}

		void setScroll(String tabKey, int scroll)
		{
			scrolls.put(tabKey, scroll);
		}

		boolean isList()
		{
			return type == 'x';
		}

		/** The list page titled as the wiki's home. */
		boolean isHome()
		{
			return isList() && title.equals(HOME_TITLE);
		}
	}

	// ── history ────────────────────────────────────────────────────────────

	/** The page on screen. */
	private volatile Page page;

	/** Tab of the last entry added; a note (N) is filed under it. */
	private String context = "";

	/**
	 * Every page shown, in order, and {@link #cursor} where in it we are.
	 * Going back and then opening another page discards everything ahead.
	 */
	private final List<Page> history = new ArrayList<>();
	private int cursor = -1;

	public Page page()
	{
		return page;
	}

	public synchronized boolean canBack()
	{
		return cursor > 0;
	}

	public synchronized boolean canForward()
	{
		// The cursor >= 0 test keeps an empty history from allowing forward.
		return cursor >= 0 && cursor < history.size() - 1;
	}

	public synchronized boolean back()
	{
		if (!canBack())
		{
			return false;
		}
		page = history.get(--cursor);
		return true;
	}

	public synchronized boolean forward()
	{
		if (!canForward())
		{
			return false;
		}
		page = history.get(++cursor);
		return true;
	}

	/**
	 * Up to {@code max} distinct non-list pages from the history, newest first,
	 * leaving out {@code except}.
	 */
	public synchronized List<Page> recent(Page except, int max)
	{
		List<Page> out = new ArrayList<>();
		for (int i = history.size() - 1; i >= 0 && out.size() < max; i--)
		{
			Page p = history.get(i);
			// Pages are matched to the exclusion by identity but deduplicated by title alone,
			// whatever their type.
			if (!p.isList() && p != except && out.stream().noneMatch(o -> o.title.equals(p.title)))
			{
				out.add(p);
			}
		}
		return out;
	}

	private void push(Page p)
	{
		// The same page again replaces the current entry instead of adding one.
		if (cursor >= 0 && history.get(cursor).sameAs(p))
		{
			// Replacing in place keeps the cursor and any pages ahead of it.
			history.set(cursor, p);
			return;
		}
		while (history.size() > cursor + 1)
		{
			history.remove(history.size() - 1);
		}
		history.add(p);
		// Cap the size, then point at the newest entry.
		if (history.size() > HISTORY_MAX)
		{
			// At 51 entries the oldest is dropped, leaving 50 with the cursor on index 49.
			history.remove(0);
		}
		cursor = history.size() - 1;
	}

	// ── decoding ───────────────────────────────────────────────────────────

	/** Parses field {@code i}, or returns {@code fallback} if it is missing or not a number. */
	private static int num(String[] f, int i, int fallback)
	{
		try
		{
			// Surrounding spaces are tolerated: " 12 " reads as 12.
			return i < f.length ? Integer.parseInt(f[i].trim()) : fallback;
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	/** Reads one field, for the fields that are allowed to run off the end. */
	private static String at(String[] f, int i)
	{
		return i < f.length ? f[i] : "";
	}

	private void add(int kind, String tab, String version, String a, String b,
					 String c, int plane, int x, int z, DropViewerData.Row row)
	{
		pending.entries.add(new Entry(kind, tab, version, a, b, c, plane, x, z, row));
		// Choices and notes do not change the tab a later note is filed under.
		if (kind != CHOICE && kind != NOTE)
		{
			context = tab;
		}
	}

	private Page pending;

	/**
	 * @return the page this message finished, or null if it does not finish one
	 * or cannot be read
	 */
	public synchronized Page accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return null;
		}
		// The -1 limit keeps trailing empty fields, so "G|sp|" splits to ["G", "sp", ""] and
		// optional fields at the end still count toward the length.
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		try
		{
			switch (f[0])
			{
				case "H":
				{
					// Field 1 is not read here. An empty type makes a list page ('x'). A missing
					// title throws before the assignment, so any page already being built is kept.
					pending = new Page(f[2].isEmpty() ? 'x' : f[2].charAt(0), f[3],
						at(f, 4), num(f, 5, -1), at(f, 6), num(f, 7, 1));
					// Reset so a note sent before any entry of this page is filed under "" and not
					// under the previous page's tab.
					context = "";
					return null;
				}
				// Every kind but H and E is ignored while no page is open.
				case "B":
					if (pending != null)
					{
						block(f);
					}
					break;
				case "T":
					if (pending != null)
					{
						pending.tabs.add(new Tab(f[1], f[2]));
					}
					break;
				case "V":
					if (pending != null)
					{
						pending.versions.add(f[2]);
					}
					break;
				case "F":
					if (pending != null)
					{
						// Required fields are indexed directly; a short message throws, is caught
						// below, and adds nothing.
						add(FACT, f[1], f[2], f[3], f[4], "", 0, -1, -1, null);
					}
					break;
				case "G":
					if (pending != null)
					{
						add(HEADING, f[1], "*", f[2], "", "", 0, -1, -1, null);
					}
					break;
				case "M":
					if (pending != null)
					{
						add(LOC, f[1], f[2], f[3], f[4], at(f, 5), num(f, 6, 0), num(f, 7, -1), num(f, 8, -1), null);
					}
					break;
				case "I":
					if (pending != null)
					{
						// A non-numeric item id throws NumberFormatException and drops the row. An
						// empty kind field reads as 'M'.
						DropViewerData.Row row = new DropViewerData.Row(Integer.parseInt(f[2]), f[3], f[4],
							f[5], f[6].isEmpty() ? 'M' : f[6].charAt(0), at(f, 7), at(f, 8), at(f, 9));
						add(ROW, f[1], "*", row.label, "", "", 0, -1, -1, row);
					}
					break;
				case "L":
					if (pending != null)
					{
						add(LINK, f[1], "*", f[2], f[3], "", 0, -1, -1, null);
					}
					break;
				case "O":
					if (pending != null)
					{
						add(OVERLAY, f[1], "*", f[2], f[3], "", 0, -1, -1, null);
					}
					break;
				case "C":
					if (pending != null)
					{
						add(CHOICE, "", "*", f[1], f[2], "", 0, -1, -1, null);
					}
					break;
				case "N":
					if (pending != null)
					{
						add(NOTE, context, "*", f[1], "", "", 0, -1, -1, null);
					}
					break;
				case "A":
					if (pending != null)
					{
						pending.attribution.add(f[1]);
					}
					break;
				case "W":
					if (pending != null)
					{
						// W fields are tab, plane, x, z, label; unreadable coordinates fall back
						// to plane 0 and tile -1.
						add(MAP, f[1], "*", at(f, 5), "", "", num(f, 2, 0), num(f, 3, -1), num(f, 4, -1), null);
					}
					break;
				case "P":
				case "K":
				case "R":
					if (pending != null)
					{
						place(f);
					}
					break;
				case "E":
					if (pending == null)
					{
						return null;
					}
					// The page goes on screen before push() files it, and page() reads it without
					// the lock through the volatile field.
					Page done = pending;
					pending = null;
					// Fall back to the first tab if the named one was not sent,
					// and to version 1 if the named one is out of range.
					if (!done.hasTab(done.tab))
					{
						done.tab = done.tabs.isEmpty() ? "" : done.tabs.get(0).key;
					}
					// Versions run from 1 to the count sent, or only 1 when none were sent; with 3
					// versions an open version of 5 becomes 1.
					if (done.version < 1 || done.version > Math.max(1, done.versions.size()))
					{
						done.version = 1;
					}
					page = done;
					push(done);
					return done;
			}
			return null;
		}
		catch (RuntimeException ex)
		{
			// A malformed message is ignored.
			return null;
		}
	}

	/**
	 * Paragraphs (P) and table headers and rows (K, R). A P with "0" in its
	 * second field continues the previous paragraph of the same tab.
	 */
	private void place(String[] f)
	{
		switch (f[0])
		{
			case "P":
			{
				List<Entry> list = pending.entries;
				Entry last = list.isEmpty() ? null : list.get(list.size() - 1);
				// Entry fields are final, so a continuation replaces the last entry with a joined
				// copy: "a" then "b" gives "a b". The copy shows in every version.
				if ("0".equals(f[2]) && last != null && last.kind == PARA
					&& last.tab.equals(f[1]))
				{
					list.set(list.size() - 1, new Entry(PARA, last.tab, "*",
						last.a + " " + f[3], "", "", 0, -1, -1, null));
				}
				else
				{
					add(PARA, f[1], "*", f[3], "", "", 0, -1, -1, null);
				}
				return;
			}
			case "K":
				// The remaining fields are the column headings, tab-joined.
				add(THEAD, f[1], "*", String.join("\t", Arrays.copyOfRange(f, 2, f.length)), "", "", 0, -1, -1, null);
				return;
			default: // R
				// R fields are tab, version, a number kept in plane, b, a, then cells 6 onward
				// tab-joined into c. A message shorter than six fields throws and is dropped.
				add(TROW, f[1], f[2], f[5], f[4],
					String.join("\t", Arrays.copyOfRange(f, 6, f.length)), num(f, 3, -1), -1, -1, null);
		}
	}

	public synchronized void clear()
	{
		// The note context is not reset here; the next H resets it.
		pending = null;
		page = null;
		history.clear();
		cursor = -1;
	}

	/** A styled block (B); a style of "+" continues the previous block of the same tab. */
	private void block(String[] f)
	{
		List<Entry> list = pending.entries;
		if ("+".equals(f[2]))
		{
			// A continuation with no block before it in this tab is dropped.
			Entry last = list.isEmpty() ? null : list.get(list.size() - 1);
			if (last != null && last.kind == BLOCK && last.tab.equals(f[1]))
			{
				// Only the text grows; style, the other fields and the right-hand text come from
				// the block being continued.
				Entry joined = new Entry(BLOCK, last.tab, "*", last.a + " " + at(f, 5),
					last.b, last.c, last.plane, -1, -1, null);
				joined.right = last.right;
				list.set(list.size() - 1, joined);
			}
			return;
		}
		char style = f[2].isEmpty() ? 'p' : f[2].charAt(0);
		// The style character is stored in the plane field as its char value.
		add(BLOCK, f[1], "*", at(f, 5), at(f, 4), at(f, 3), style, -1, -1, null);
		// add() has just appended this block, so it is the last entry.
		list.get(list.size() - 1).right = at(f, 6);
	}
}
