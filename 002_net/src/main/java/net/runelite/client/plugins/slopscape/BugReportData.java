package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the window shows, built from the server's `~br|` lines.
 *
 * <p>The server's lines arrive as game chat messages starting with {@code ~br|}; fields are joined
 * by {@code |} and report text is backslash escaped (see {@link #encode}).
 *
 * <pre>
 * S                                 report list begins
 * C|&lt;where&gt;|&lt;target&gt;               who you file as, where your reports go
 * R|&lt;handle&gt;|&lt;n&gt;|&lt;stamp&gt;|&lt;reviewed&gt;|&lt;edits&gt;   one report's metadata
 * T|&lt;handle&gt;|&lt;escaped text&gt;          a piece of its text, in order (may repeat)
 * E                                 end of list
 * ok|&lt;op&gt;|&lt;handle&gt;|&lt;n&gt;               worked; op "edit" marks an edit
 * error|&lt;message&gt;                   the server refused
 * </pre>
 */
public class BugReportData
{
	/** chat marker on the server's lines */
	public static final String PREFIX = "~br|";

	/** the server's usage line, hidden while the window is open */
	public static final String USAGE = "Use ::bug <details>";

	/** the addon command for everything the window sends */
	public static final String COMMAND = "bugui";

	/** longest command sent, counted in characters */
	public static final int MAX_COMMAND = 200;

	/** the most report text the window lets you write */
	public static final int MAX_TEXT = 2000;

	/** one of your reports, as the server last told us about it */
	public static final class Report
	{
		public final String handle;
		public final int number;
		public final String stamp;
		public final boolean reviewed;
		public final int edits;

		final StringBuilder wire = new StringBuilder();
		private String text;

		Report(String handle, int number, String stamp, boolean reviewed, int edits)
		{
			this.handle = handle;
			this.number = number;
			this.stamp = stamp;
			this.reviewed = reviewed;
			this.edits = edits;
		}

		/** the original, unescaped report */
		public String text()
		{
			// Decoded once and cached. Text lines only append while the list is being built,
			// before the reports are published, so the cache never goes stale.
			if (text == null)
			{
				text = decode(wire.toString());
			}
			return text;
		}

		/** first line, what shows in the list */
		public String firstLine()
		{
			// Trimming first skips leading blank lines. For "\n\nfoo\nbar" this gives "foo".
			String t = text().trim();
			int nl = t.indexOf('\n');
			return nl < 0 ? t : t.substring(0, nl);
		}

	}

	/** outcome of `ok|` / `error|`, the window shows it under the editor */
	public static final class Result
	{
		public final boolean ok;
		/** true for an edit, false for a send */
		public final boolean edit;
		public final String handle;
		public final int number;
		/** set when ok is false */
		public final String error;

		Result(boolean ok, boolean edit, String handle, int number, String error)
		{
			this.ok = ok;
			this.edit = edit;
			this.handle = handle;
			this.number = number;
			this.error = error;
		}
	}

	private List<Report> reports = Collections.emptyList();
	/** list being streamed in, published once the end arrives */
	private List<Report> building;

	/** who you file as, where your reports go */
	private String where = "";
	private String target = "";

	/** a complete list has arrived since the last clear */
	private boolean synced;

	/**
	 * bumped per complete list, the window measures against this
	 */
	private long version;

	public synchronized List<Report> reports()
	{
		return reports;
	}

	public synchronized Report find(String handle)
	{
		for (Report r : reports)
		{
			if (r.handle.equals(handle))
			{
				return r;
			}
		}
		return null;
	}

	public synchronized String where()
	{
		return where;
	}

	public synchronized String target()
	{
		return target;
	}

	public synchronized boolean isSynced()
	{
		return synced;
	}

	public synchronized long version()
	{
		return version;
	}

	/** forget all of it, used on logout and hop so the next login asks fresh */
	public synchronized void clear()
	{
		reports = Collections.emptyList();
		building = null;
		where = "";
		target = "";
		synced = false;
	}

	/**
	 * Feed one `~br|` line. Updates state; the list is built as it streams in.
	 *
	 * @return the parsed outcome when the line was an {@code ok}/{@code error}, otherwise null
	 */
	public synchronized Result accept(String line)
	{
		if (line == null || !line.startsWith(PREFIX))
		{
			return null;
		}
		String body = line.substring(PREFIX.length());
		// The -1 limit keeps trailing empty fields, so "C||" splits into three parts rather than
		// one. Report text is escaped and never holds a raw '|', so a T line always splits into
		// exactly three parts.
		String[] f = body.split("\\|", -1);
		try
		{
			switch (f[0])
			{
				case "S":
					// A second S before any E throws away the half-built list and starts over.
					building = new ArrayList<>();
					break;
				case "C":
					where = f.length > 1 ? f[1] : "";
					target = f.length > 2 ? f[2] : "";
					break;
				case "R":
					// R and T lines are only taken between S and E. A short R line is dropped, and
					// a non-numeric count throws and is swallowed below.
					if (building != null && f.length >= 6)
					{
						building.add(new Report(f[1], Integer.parseInt(f[2]), f[3], "reviewed".equals(f[4]), Integer.parseInt(f[5])));
					}
					break;
				case "T":
					if (building != null && f.length >= 3)
					{
						// append to the latest report with this handle; the text is everything
						// after the handle, cut from the raw body rather than the split
						for (int i = building.size() - 1; i >= 0; i--)
						{
							// Searching from the end means that when two reports share a handle,
							// text goes to the one added most recently.
							if (building.get(i).handle.equals(f[1]))
							{
								// The skip covers the tag, the handle and both bars. For
								// "T|ab|x\sy" it is 1 + 2 + 2 = 5, which leaves "x\sy".
								building.get(i).wire.append(body.substring(f[0].length() + f[1].length() + 2));
								break;
							}
						}
					}
					break;
				case "E":
					// An E with no S still marks the data synced and bumps the version, but keeps
					// the old list.
					if (building != null)
					{
						// Clearing building afterwards means nothing else can add to the published
						// list.
						reports = Collections.unmodifiableList(building);
						building = null;
					}
					synced = true;
					version++;
					break;
				case "ok":
					// An ok line with missing fields or a bad number throws here and comes back as
					// null, not as a Result.
					return new Result(true, "edit".equals(f[1]), f[2], Integer.parseInt(f[3]), null);
				case "error":
					// Skipping the 6 characters of "error|" keeps any further '|' in the message.
					// A bare "error" gets the default text.
					return new Result(false, false, null, 0, f.length > 1 ? body.substring(6) : "That did not work.");
				default:
					break;
			}
		}
		catch (RuntimeException ignored)
		{
			// a malformed line never takes the plugin down with it
		}
		return null;
	}

	/**
	 * The command sequence that carries a report up: a {@code new} (or {@code edit <handle>}),
	 * then the escaped text in {@code add} pieces that keep each command within
	 * {@link #MAX_COMMAND}, then the {@code send}.
	 */
	public static List<String> commands(String handle, String text)
	{
		List<String> out = new ArrayList<>();
		out.add(handle == null ? COMMAND + " new" : COMMAND + " edit " + handle);

		String wire = encode(text);
		String head = COMMAND + " add ";
		// "bugui add " is 10 characters, so each piece carries 190. A 400-character wire goes up
		// as 190, 190 and 20. Empty text sends only the new and the send.
		int size = MAX_COMMAND - head.length();
		for (int i = 0; i < wire.length(); i += size)
		{
			// Cuts fall at fixed offsets, so a backslash and its letter can land in different
			// pieces. Only the joined wire decodes correctly.
			out.add(head + wire.substring(i, Math.min(wire.length(), i + size)));
		}
		out.add(COMMAND + " send");
		return out;
	}

	/**
	 * Backslash escape text for the report wire. Only {@code \}, {@code |}, newline, space,
	 * {@code <} and {@code >} are escaped, every other character passes through untouched.
	 */
	public static String encode(String text)
	{
		// The 16 is only headroom for escapes; the builder grows past it as needed.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\\':
					sb.append("\\\\");
					break;
				case '|':
					sb.append("\\p");
					break;
				// The output never holds a raw space, bar or newline, so it stays one space-free
				// token and one chat field.
				case ' ':
					sb.append("\\s");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '<':
					sb.append("\\l");
					break;
				case '>':
					sb.append("\\g");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

	/** inverse of {@link #encode} */
	public static String decode(String wire)
	{
		StringBuilder sb = new StringBuilder(wire.length());
		for (int i = 0; i < wire.length(); i++)
		{
			char c = wire.charAt(i);
			if (c != '\\')
			{
				sb.append(c);
				continue;
			}
			if (i + 1 >= wire.length())
			{
				// This ends the loop; the lone trailing backslash adds nothing.
				break; // a dangling backslash, drop it
			}
			char e = wire.charAt(++i);
			switch (e)
			{
				case '\\':
					sb.append('\\');
					break;
				case 'p':
					sb.append('|');
					break;
				case 's':
					sb.append(' ');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'l':
					sb.append('<');
					break;
				case 'g':
					sb.append('>');
					break;
				default:
					// An unknown escape yields its letter, so "\x" decodes to "x".
					sb.append(e);
			}
		}
		return sb.toString();
	}

	/**
	 * What a typed character becomes in the report: printable Latin-1 as is, tabs, smart quotes,
	 * dashes and ellipsis as plain equivalents, anything else dropped (empty string).
	 */
	public static String accepted(char c)
	{
		// This drops control characters, including newline, and 0x7F through 0x9F.
		if ((c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0xFF))
		{
			return String.valueOf(c);
		}
		switch (c)
		{
			case '\u2018':
			case '\u2019':
				return "'";
			case '\u201C':
			case '\u201D':
				return "\"";
			case '\u2013':
			case '\u2014':
				return "-";
			case '\u2026':
				return "...";
			case '\t':
				// A tab becomes a single space.
				return " ";
			default:
				return "";
		}
	}
}
