package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.List;

/**
 * The Monster info panel's content and its back/forward history.
 */
public class DropViewerData
{
	static final String PREFIX = "~dv|";
	static final int HISTORY_MAX = 50;

	public static class Panel
	{
		final char mode;
		final boolean examine;
		final String title, subtitle;
		final List<Fact> facts = new ArrayList<>();
		final List<Row> rows = new ArrayList<>();
		final List<Choice> choices = new ArrayList<>();
		final List<String> notes = new ArrayList<>();
		int scroll;

		Panel(char mode, boolean examine, String title, String subtitle)
		{
			this.mode = mode;
			this.examine = examine;
			this.title = title;
			this.subtitle = subtitle;
		}

		// the same content, even if rebuilt from a fresh lookup's data - for the history stack
		boolean sameAs(Panel other)
		{
			return mode == other.mode && title.equals(other.title) && subtitle.equals(other.subtitle);
		}
	}

	public static class Fact
	{
		final String label, value;

		Fact(String label, String value)
		{
			this.label = label;
			this.value = value;
		}
	}

	public static class Row
	{
		final int obj; // item id for the row's icon
		final String label;
		final String qty, rarity;
		final char kind; // 'M' when the line leaves it empty
		final String query; // search text the row opens
		final String yourRarity, yourQty;

		Row(int obj, String label, String qty, String rarity, char kind, String query,
			String yourRarity, String yourQty)
		{
			this.obj = obj;
			this.label = label;
			this.qty = qty;
			this.rarity = rarity;
			this.kind = kind;
			this.query = query;
			this.yourRarity = yourRarity;
			this.yourQty = yourQty;
		}
	}

	public static class Choice
	{
		final String label, query;

		Choice(String label, String query)
		{
			this.label = label;
			this.query = query;
		}
	}

	private Panel pending;
	/**
	 * Volatile because panel() reads it without the lock, while accept, back and forward replace
	 * it under the lock.
	 */
	private volatile Panel panel;
	private final List<Panel> history = new ArrayList<>();
	private int cursor = -1;

	public Panel panel()
	{
		return panel;
	}

	public synchronized boolean canBack()
	{
		return cursor > 0;
	}

	public synchronized boolean canForward()
	{
		// When the history is empty the cursor is -1, so there is no forward step.
		return cursor >= 0 && cursor < history.size() - 1;
	}

	public synchronized boolean back()
	{
		if (!canBack())
		{
			return false;
		}
		panel = history.get(--cursor);
		return true;
	}

	public synchronized boolean forward()
	{
		if (!canForward())
		{
			return false;
		}
		panel = history.get(++cursor);
		return true;
	}

	// truncate the forward tail, append, and cap the stack - a switch to different content forks
	// from here; the same content replaces the top entry in place
	private void push(Panel next)
	{
		// The same content replaces the top entry in place, so the cursor and any forward entries
		// stay as they were.
		if (cursor >= 0 && history.get(cursor).sameAs(next))
		{
			history.set(cursor, next);
			return;
		}
		while (history.size() > cursor + 1)
		{
			history.remove(history.size() - 1);
		}
		history.add(next);
		// Past HISTORY_MAX the oldest entry goes, so after 51 pushes the list holds 50 and the
		// cursor is 49.
		if (history.size() > HISTORY_MAX)
		{
			history.remove(0);
		}
		cursor = history.size() - 1;
	}

	/**
	 * Feed one tagged chat line in: rows build a pending panel, and its ~dv|E end swaps the
	 * whole panel in at once - a repeat examine never shows a half-built panel. Returns the
	 * panel when one completed, null otherwise.
	 */
	public synchronized Panel accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return null;
		}
		// The -1 limit keeps trailing empty fields, so "~dv|N|" splits to ["N", ""] and an empty
		// last field still has an index to read.
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		// A line too short for its tag, or a non-numeric item id, throws here and is dropped; any
		// pending panel is kept.
		try
		{
			switch (f[0])
			{
				case "H":
					// A header always starts a fresh panel and discards any half-built one; an
					// empty mode field becomes 'x'. f[1] is not read.
					pending = new Panel(f[2].isEmpty() ? 'x' : f[2].charAt(0),
						"1".equals(f[3]), f[4], f[5]);
					break;
				case "F":
					if (pending != null)
					{
						pending.facts.add(new Fact(f[1], f[2]));
					}
					break;
				case "I":
					if (pending != null)
					{
						// Fields 6 to 8 are optional and default to "", so lines with only six
						// fields still parse.
						pending.rows.add(new Row(Integer.parseInt(f[1]), f[2], f[3], f[4],
							f[5].isEmpty() ? 'M' : f[5].charAt(0), f.length > 6 ? f[6] : "",
							f.length > 7 ? f[7] : "", f.length > 8 ? f[8] : ""));
					}
					break;
				case "C":
					if (pending != null)
					{
						pending.choices.add(new Choice(f[1], f[2]));
					}
					break;
				case "N":
					if (pending != null)
					{
						pending.notes.add(f[1]);
					}
					break;
				case "E":
					// An end with no header before it does nothing.
					if (pending == null)
					{
						break;
					}
					panel = pending;
					pending = null;
					push(panel); // same content replaces the top entry; new content forks
					return panel;
				default:
					break;
			}
		}
		catch (RuntimeException ignore)
		{
			// malformed tagged line - skip it
		}
		return null;
	}

	public synchronized void clear()
	{
		pending = null;
		panel = null;
		history.clear();
		cursor = -1;
	}
}
