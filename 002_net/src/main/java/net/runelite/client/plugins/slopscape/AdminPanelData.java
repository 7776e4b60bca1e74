/*
 * Turns admin console lines from the server, each starting with "~ad|", into state that the panel
 * reads. accept splits a line on '|' and dispatches on its first field. Lists (items, npcs,
 * invites, settings, players, one player's items) arrive as a header line, row lines and an end
 * line. Rows collect in a pending list that is published whole at the end line, so a reader never
 * sees a half-filled list. Published fields are volatile and are replaced, not edited in place.
 * Pending state is touched only inside the synchronized accept and clear. A malformed line is
 * silently dropped.
 */
package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-side state for the owner's admin console, fed by `~ad|` lines from the server.
 */
public class AdminPanelData
{
	/**
	 * accept ignores any line that does not begin with this, and strips it before splitting.
	 */
	static final String PREFIX = "~ad|";

	/**
	 * One entry of the item or npc list, built from an "I" or "N" row: numeric id, then two names
	 * taken as sent.
	 */
	public static class Hit
	{
		final int id;
		final String name;
		final String internal;

		Hit(int id, String name, String internal)
		{
			this.id = id;
			this.name = name;
			this.internal = internal;
		}
	}

	/**
	 * A named location from a "T" line; accept keeps at most one per name, and a later line with
	 * the same name replaces the earlier one.
	 */
	public static class Teleport
	{
		final String name;
		final int x, z, level;

		Teleport(String name, int x, int z, int level)
		{
			this.name = name;
			this.x = x;
			this.z = z;
			this.level = level;
		}
	}

	/** One invite. Signups are name and date pairs. */
	public static class Invite
	{
		final String code;
		final int total, left;
		final String by, at;
		final boolean revoked;
		final List<String[]> signups;

		Invite(String code, int total, int left, String by, String at, boolean revoked, List<String[]> signups)
		{
			this.code = code;
			this.total = total;
			this.left = left;
			this.by = by;
			this.at = at;
			this.revoked = revoked;
			this.signups = signups;
		}

		/**
		 * True only while not revoked and left is above zero; left of 0 or less gives false even
		 * when not revoked.
		 */
		boolean active()
		{
			return !revoked && left > 0;
		}
	}

	/** One server setting the panel can read/write. */
	public static class Setting
	{
		final String key, type, value, def, min, max;
		final java.util.List<String> choices;
		final String group;
		/**
		 * True only when the S line's flag field is exactly "1".
		 */
		final boolean stored;
		final String description;

		Setting(String key, String type, String value, String def, String min, String max,
			java.util.List<String> choices, String group, boolean stored, String description)
		{
			this.key = key;
			this.type = type;
			this.value = value;
			this.def = def;
			this.min = min;
			this.max = max;
			this.choices = choices;
			this.group = group;
			this.stored = stored;
			this.description = description;
		}

		boolean isBool()
		{
			return "bool".equals(type);
		}

		/** Human description of what this setting accepts. */
		String accepts()
		{
			// For "int" or "double" the raw strings are joined, so min "1" and max "10" give "1 to
			// 10". For "choice", ["a","b"] gives "one of a, b". Any unknown type falls back to "a
			// value".
			switch (type)
			{
				case "bool":
					return "on or off";
				case "int":
				case "double":
					return min + " to " + max;
				case "choice":
					return "one of " + String.join(", ", choices);
				case "list":
					return "names, comma-separated (empty = none)";
				default:
					return "a value";
			}
		}
	}

	/** One row of the player list. */
	public static class PlayerRow
	{
		final String name, display;
		final int x, z, level;
		final String xpRate;
		final int total;

		PlayerRow(String name, String display, int x, int z, int level, String xpRate, int total)
		{
			this.name = name;
			this.display = display;
			this.x = x;
			this.z = z;
			this.level = level;
			this.xpRate = xpRate;
			this.total = total;
		}
	}

	/** Details of one player as sent by the server; lastSeen is "" when the server omits it. */
	public static class PlayerDetail
	{
		final String name;
		final boolean online;
		final int x, z, level;
		final String xpRate, renownRate;
		final boolean ownRenownRate;
		final String renown, total, lastSeen;

		PlayerDetail(String name, boolean online, int x, int z, int level, String xpRate,
			String renownRate, boolean ownRenownRate, String renown, String total, String lastSeen)
		{
			this.name = name;
			this.online = online;
			this.x = x;
			this.z = z;
			this.level = level;
			this.xpRate = xpRate;
			this.renownRate = renownRate;
			this.ownRenownRate = ownRenownRate;
			this.renown = renown;
			this.total = total;
			this.lastSeen = lastSeen;
		}
	}

	/** One slot of a player's inventory or bank. */
	public static class ViewItem
	{
		final int id, count;
		final String name;

		ViewItem(int id, int count, String name)
		{
			this.id = id;
			this.count = count;
			this.name = name;
		}
	}

	public static class Reply
	{
		final boolean ok;
		final String text;
		/**
		 * Wall-clock milliseconds when the reply was recorded; recentReply measures age against
		 * it.
		 */
		final long at;

		Reply(boolean ok, String text, long at)
		{
			this.ok = ok;
			this.text = text;
			this.at = at;
		}
	}

	/**
	 * owner becomes true only through an "O" line and returns to false only through clear.
	 */
	private volatile boolean owner, god;
	/**
	 * 600 and 99 hold until an "O" line arrives, and clear restores them.
	 */
	private volatile int tickMs = 600;
	private volatile int levelCap = 99;
	/**
	 * Every update assigns a new list object instead of changing the old one, so a caller holding
	 * a list keeps a stable snapshot.
	 */
	private volatile List<Teleport> teleports = Collections.emptyList();
	private volatile List<Hit> items = Collections.emptyList();
	private volatile List<Hit> npcs = Collections.emptyList();
	private volatile Reply reply;
	// Items and npcs arrive as a header line ("IH"), one line per entry ("I") and an end line ("IE");
	// they collect here until the end line swaps them in.
	private List<Hit> pendingItems = new ArrayList<>();
	private List<Hit> pendingNpcs = new ArrayList<>();
	private volatile List<Invite> invites = Collections.emptyList();
	private volatile String inviteSite = "";
	/**
	 * Stays false until the first "VE", so an empty invite list can be told apart from one that
	 * has not arrived yet.
	 */
	private volatile boolean invitesLoaded;
	private List<Invite> pendingInvites = new ArrayList<>();
	/**
	 * Site taken from the latest "VH"; it is published together with the invites at "VE".
	 */
	private String pendingSite = "";

	/** Text the server asked to copy, read once by takeCopy. */
	private volatile String copyRequest;

	private volatile List<Setting> settings = Collections.emptyList();
	private volatile boolean settingsLoaded;
	/**
	 * Null means no push is in progress; while null, a lone "S" line merges straight into settings
	 * instead of being staged.
	 */
	private List<Setting> pendingSettings;

	/** Player list and the detail of the last looked-up player. */
	private volatile List<PlayerRow> players = Collections.emptyList();
	private volatile boolean playersLoaded;
	/**
	 * Null outside a push; "P" rows that arrive then are dropped.
	 */
	private List<PlayerRow> pendingPlayers;
	private volatile PlayerDetail detail;

	/** One player's inventory or bank. */
	private volatile String viewName = "";
	private volatile String viewKind = "";
	private volatile boolean viewOnline;
	private volatile List<ViewItem> viewItems = Collections.emptyList();
	private volatile boolean viewLoaded;
	/**
	 * Null outside a push; "G" lines that arrive then are ignored.
	 */
	private List<ViewItem> pendingView;
	private String pendingViewName = "";
	private String pendingViewKind = "";
	/**
	 * Name, kind and online flag are staged with the items, so the published view never pairs one
	 * header with another push's items.
	 */
	private boolean pendingViewOnline;

	public boolean owner()
	{
		return owner;
	}

	public boolean god()
	{
		return god;
	}

	public int tickMs()
	{
		return tickMs;
	}

	public int levelCap()
	{
		return levelCap;
	}

	public List<Teleport> teleports()
	{
		return teleports;
	}

	public List<Hit> items()
	{
		return items;
	}

	public List<Hit> npcs()
	{
		return npcs;
	}

	public List<Invite> invites()
	{
		return invites;
	}

	/** Base address for invite links; empty when none was sent. */
	public String inviteSite()
	{
		return inviteSite;
	}

	public boolean invitesLoaded()
	{
		return invitesLoaded;
	}

	public List<Setting> settings()
	{
		return settings;
	}

	public boolean settingsLoaded()
	{
		return settingsLoaded;
	}

	/** Distinct groups in definition order. */
	public java.util.List<String> settingGroups()
	{
		// The contains check keeps first-seen order: groups A, B, A give [A, B].
		java.util.List<String> out = new java.util.ArrayList<>();
		for (Setting s : settings)
		{
			if (!out.contains(s.group))
			{
				out.add(s.group);
			}
		}
		return out;
	}

	/**
	 * Linear scan of the current snapshot; returns the first setting with that key, or null when
	 * there is none.
	 */
	public Setting setting(String key)
	{
		for (Setting s : settings)
		{
			if (s.key.equals(key))
			{
				return s;
			}
		}
		return null;
	}

	public List<PlayerRow> players()
	{
		return players;
	}

	public boolean playersLoaded()
	{
		return playersLoaded;
	}

	public PlayerDetail detail()
	{
		return detail;
	}

	public String viewName()
	{
		return viewName;
	}

	public String viewKind()
	{
		return viewKind;
	}

	public boolean viewOnline()
	{
		return viewOnline;
	}

	public List<ViewItem> viewItems()
	{
		return viewItems;
	}

	public boolean viewLoaded()
	{
		return viewLoaded;
	}

	/** Normalised name: trimmed, lowercase, spaces as underscores. */
	static String key(String name)
	{
		// Example: "  Big Rope " becomes "big_rope"; null gives "".
		return name == null ? "" : name.trim().toLowerCase().replace(' ', '_');
	}

	/** The invite URL for a code, or the bare code when no site is known. */
	public String inviteLink(String code)
	{
		// With site S and code ABC the result is S + "#invite=ABC"; with no site it is just "ABC".
		return inviteSite.isEmpty() ? code : inviteSite + "#invite=" + code;
	}

	/** Returns the pending copy request, or null, and clears it. */
	public synchronized String takeCopy()
	{
		// Locked against accept, so a "C" line cannot land between the read and the reset and be
		// lost.
		String c = copyRequest;
		copyRequest = null;
		return c;
	}

	public void notice(boolean ok, String text)
	{
		// Writes to the same slot as server "R" replies, so recentReply shows whichever came last.
		reply = new Reply(ok, text, System.currentTimeMillis());
	}

	/** Most recent reply if it is fresh enough to surface, else null. */
	public Reply recentReply(long maxAgeMs)
	{
		Reply r = reply;
		// With maxAgeMs 5000, a reply 3000 ms old is returned and one 6000 ms old gives null; the
		// slot itself is never cleared here.
		return r != null && System.currentTimeMillis() - r.at <= maxAgeMs ? r : null;
	}

	/**
	 * Restores published defaults and drops the settings, players and view pushes; owner() stays
	 * false until the next "O" line.
	 */
	public synchronized void clear()
	{
		owner = false;
		god = false;
		tickMs = 600;
		levelCap = 99;
		teleports = Collections.emptyList();
		items = Collections.emptyList();
		npcs = Collections.emptyList();
		invites = Collections.emptyList();
		inviteSite = "";
		invitesLoaded = false;
		copyRequest = null;
		settings = Collections.emptyList();
		settingsLoaded = false;
		pendingSettings = null;
		players = Collections.emptyList();
		playersLoaded = false;
		pendingPlayers = null;
		detail = null;
		viewName = "";
		viewKind = "";
		viewOnline = false;
		viewItems = Collections.emptyList();
		viewLoaded = false;
		pendingView = null;
		reply = null;
	}

	public synchronized void accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return;
		}
		// Limit -1 keeps trailing empty fields: "~ad|R|1|" splits into ["R","1",""], so empty last
		// fields can still be indexed.
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		// A short line or a bad number abandons only that line, but fields set earlier in the same
		// case stay set: an "O" line with a bad tickMs still leaves owner true and god updated.
		try
		{
			switch (f[0])
			{
				case "O": // O|god|tickMs|levelCap
					owner = true;
					god = "1".equals(f[1]);
					tickMs = Integer.parseInt(f[2]);
					levelCap = Integer.parseInt(f[3]);
					break;
				case "T": // T|name|x|z|level
				{
					Teleport t = new Teleport(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]));
					// Copy, remove any teleport with the same name, then append, so a replaced
					// teleport moves to the end.
					List<Teleport> next = new ArrayList<>(teleports);
					next.removeIf(o -> o.name.equals(t.name));
					next.add(t);
					teleports = next;
					break;
				}
				case "R": // R|ok|text
					reply = new Reply("1".equals(f[1]), f.length > 2 ? f[2] : "", System.currentTimeMillis());
					break;
				case "IH": // list header: a fresh push starts now
					pendingItems = new ArrayList<>();
					break;
				case "I": // I|id|name|internal
					// Rows that arrive before any "IH" go into the list left empty by the last
					// "IE", so they join the next push.
					pendingItems.add(new Hit(Integer.parseInt(f[1]), f[2], f[3]));
					break;
				case "IE": // list end: swap the whole push in at once
					// The staged list itself is published and a new one starts, so later rows
					// never reach the published list.
					items = pendingItems;
					pendingItems = new ArrayList<>();
					break;
				case "NH":
					pendingNpcs = new ArrayList<>();
					break;
				case "N": // N|id|name|internal
					pendingNpcs.add(new Hit(Integer.parseInt(f[1]), f[2], f[3]));
					break;
				case "NE":
					npcs = pendingNpcs;
					pendingNpcs = new ArrayList<>();
					break;
				case "VH": // list header: a fresh push; first field is the invite site
					pendingInvites = new ArrayList<>();
					pendingSite = f.length > 1 ? f[1] : "";
					break;
				case "V": // V|code|total|left|by|at|revoked|signerName,when;...
				{
					List<String[]> signups = new ArrayList<>();
					// The signups field is optional. "bob,d1;amy" gives [bob,d1] and [amy,""]; the
					// limit of 2 keeps any further commas in the date.
					if (f.length > 7 && !f[7].isEmpty())
					{
						for (String s : f[7].split(";"))
						{
							String[] nameAndWhen = s.split(",", 2);
							signups.add(new String[]{nameAndWhen[0], nameAndWhen.length > 1 ? nameAndWhen[1] : ""});
						}
					}
					// Fields 1 to 6 are required; revoked is true only for "1".
					pendingInvites.add(new Invite(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5],
						"1".equals(f[6]), signups));
					break;
				}
				case "VE": // list end: swap the whole push in at once
					invites = pendingInvites;
					inviteSite = pendingSite;
					invitesLoaded = true;
					pendingInvites = new ArrayList<>();
					break;
				case "C":
					// Take the rest of the raw line so any '|' in the copied text survives.
					copyRequest = message.substring(PREFIX.length() + 2);
					break;
				case "SH":
					pendingSettings = new ArrayList<>();
					break;
				case "S": // S|key|type|value|default|min|max|a;b;c-choices|group|stored|description ("" fields for absent)
				{
					java.util.List<String> choices = new java.util.ArrayList<>();
					// Fields up to f[9] are required, so a shorter S line throws and is dropped;
					// the description is optional.
					if (!f[7].isEmpty())
					{
						java.util.Collections.addAll(choices, f[7].split(";"));
					}
					Setting s = new Setting(f[1], f[2], f[3], f[4], f[5], f[6], choices, f[8], "1".equals(f[9]),
						f.length > 10 ? f[10] : "");
					// Outside a push a single row replaces its match in place, or is appended.
					if (pendingSettings != null)
					{
						pendingSettings.add(s);
					}
					else
					{
						java.util.List<Setting> next = new java.util.ArrayList<>(settings);
						// The loop does not break, so if several entries share the key, the last
						// one is replaced.
						int at = -1;
						for (int i = 0; i < next.size(); i++)
						{
							if (next.get(i).key.equals(s.key))
							{
								at = i;
							}
						}
						if (at >= 0)
						{
							next.set(at, s);
						}
						else
						{
							next.add(s);
						}
						settings = next;
					}
					break;
				}
				case "SE":
					// An "SE" with no "SH" before it changes nothing, but it still ends any push.
					if (pendingSettings != null)
					{
						settings = pendingSettings;
						settingsLoaded = true;
					}
					pendingSettings = null;
					break;
				case "PH":
					pendingPlayers = new ArrayList<>();
					break;
				case "P": // P|name|display|x|z|level|xpRate|total
					if (pendingPlayers != null)
					{
						// The five numeric fields must parse, or the row is dropped.
						pendingPlayers.add(new PlayerRow(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]),
							Integer.parseInt(f[5]), f[6], Integer.parseInt(f[7])));
					}
					break;
				case "PE":
					if (pendingPlayers != null)
					{
						players = pendingPlayers;
						playersLoaded = true;
					}
					pendingPlayers = null;
					break;
				case "PD": // PD|name|online|x|z|level|xpRate|renownRate|ownRate|renown|total|lastSeen
					// Fields 1 to 10 are required; lastSeen defaults to "" when absent.
					detail = new PlayerDetail(f[1], "1".equals(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]),
						Integer.parseInt(f[5]), f[6], f[7], "1".equals(f[8]), f[9], f[10],
						f.length > 11 ? f[11] : "");
					break;
				case "GH": // GH|name|kind|online
					// A new header throws away any unfinished staging list.
					pendingView = new ArrayList<>();
					pendingViewName = f[1];
					pendingViewKind = f[2];
					pendingViewOnline = "1".equals(f[3]);
					break;
				case "G": // G|id,count,name;id,count,name;...
					// "G" lines may repeat within a push, and each one adds its items. Parsing
					// into a separate list first means one bad entry drops the whole line, not
					// half of it.
					if (pendingView != null && f.length > 1 && !f[1].isEmpty())
					{
						List<ViewItem> next = new ArrayList<>();
						for (String item : f[1].split(";"))
						{
							// Limit 3 keeps commas in the name: "10,1,Rope;20,5" gives
							// (10,1,"Rope") and (20,5,"").
							String[] p = item.split(",", 3);
							next.add(new ViewItem(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
								p.length > 2 ? p[2] : ""));
						}
						pendingView.addAll(next);
					}
					break;
				case "GE":
					if (pendingView != null)
					{
						viewItems = pendingView;
						viewName = pendingViewName;
						viewKind = pendingViewKind;
						viewOnline = pendingViewOnline;
						viewLoaded = true;
					}
					pendingView = null;
					break;
				default:
					break;
			}
		}
		catch (RuntimeException ignored)
		{
		}
	}
}
