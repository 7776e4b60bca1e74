package net.runelite.client.plugins.slopscape;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The teleport catalogue and the user's recent, favourite and live entries, assembled from the
 * server's <code>~tp|</code> lines.
 */
public class TeleportPickerData
{
	/**
	 * One destination: its id, tile, off-map flag, name and the tab/sub group it is listed under.
	 */
	static final class Dest
	{
		final int id;
		final int x;
		final int z;
		final int level;
		final boolean offmap;
		final String name;
		final String tab;
		final String sub;
		/**
		 * The server's key for a live entry; null for catalogue entries.
		 */
		final String key;

		Dest(int id, int x, int z, int level, boolean offmap, String name, String tab, String sub)
		{
			this(id, x, z, level, offmap, name, tab, sub, null);
		}

		Dest(int id, int x, int z, int level, boolean offmap, String name, String tab, String sub, String key)
		{
			this.id = id;
			this.x = x;
			this.z = z;
			this.level = level;
			this.offmap = offmap;
			this.name = name;
			this.tab = tab;
			this.sub = sub;
			this.key = key;
		}
	}

	/**
	 * The server's R verdict for the last activation: success or failure and its text.
	 * Timestamped so a stale reply can be ignored.
	 */
	static final class Reply
	{
		final boolean ok;
		final String text;
		final long at;

		Reply(boolean ok, String text)
		{
			this.ok = ok;
			this.text = text;
			this.at = System.currentTimeMillis();
		}
	}

	static final String PREFIX = "~tp|";
	static final String TAB_RECENT = "Recent";
	static final String TAB_FAVOURITES = "Favourites";
	static final String TAB_SPECIAL = "Special";

	// The tree is built then published as one object: a reader racing a rebuild sees a finished
	// snapshot, never a half-cleared one.
	private volatile Map<String, Map<String, List<Dest>>> tabs = Collections.emptyMap();
	private volatile List<Dest> all = Collections.emptyList();
	private volatile Reply reply;
	private volatile List<String> nearNames = Collections.emptyList();
	private volatile java.util.Map<Integer, int[]> nearby = java.util.Collections.emptyMap();
	private java.util.List<String> buildingNames;
	// K names by the index the server gave them, laid out densely at E.
	private java.util.Map<Integer, String> buildingNameAt;
	private java.util.Map<Integer, int[]> buildingNearby;
	private volatile java.util.List<Integer> recent = java.util.Collections.emptyList();
	private volatile java.util.Set<Integer> favourites = java.util.Collections.emptySet();
	// The last user-state rebuild's live entries, swapped in whole at Y.
	private volatile java.util.List<Dest> live = java.util.Collections.emptyList();
	private java.util.List<Integer> pendingRecent;
	private java.util.Set<Integer> pendingFavourites;
	private java.util.List<Dest> pendingLive;
	// Built while D batches arrive, published atomically at E.
	private java.util.Map<String, java.util.Map<String, java.util.List<Dest>>> building;
	private java.util.List<Dest> buildingAll;
	private String groupTab;
	private String groupSub;

	/**
	 * Folds one <code>~tp|...</code> line in: H opens a catalogue rebuild, G sets the current
	 * group, D appends its entries, K and W add nearby names, E publishes; U, X and Y do the same
	 * for the user state; R records the verdict. A line out of sequence (D before any G) is
	 * dropped, and an unknown verb is ignored.
	 */
	public synchronized void accept(String message)
	{
		// The line must start with PREFIX: its length is stripped without checking what the first
		// characters are.
		String body = message.substring(PREFIX.length());
		// The -1 limit keeps trailing empty fields, so "G|Teleports|" gives three fields with an
		// empty sub instead of failing the length check.
		String[] f = body.split("\\|", -1);
		switch (f[0])
		{
			case "H":
				// A new H throws away any unfinished build, so only batches after the latest H
				// reach E.
				this.building = new java.util.LinkedHashMap<>();
				this.buildingAll = new java.util.ArrayList<>();
				this.buildingNames = new java.util.ArrayList<>();
				this.buildingNameAt = new java.util.TreeMap<>();
				this.buildingNearby = new java.util.HashMap<>();
				this.groupTab = null;
				this.groupSub = null;
				break;
			case "G":
				if (building == null || f.length < 3)
				{
					return;
				}
				groupTab = f[1];
				groupSub = f[2];
				building.computeIfAbsent(groupTab, k -> new java.util.LinkedHashMap<>())
					.computeIfAbsent(groupSub, k -> new java.util.ArrayList<>());
				break;
			case "D":
				if (building == null || groupTab == null || f.length < 2)
				{
					return;
				}
				// groupTab is only non-null after a G in this build, and that G created this
				// tab/sub list, so both lookups find it.
				java.util.List<Dest> list = building.get(groupTab).get(groupSub);
				// Empty or malformed items parse to null and are skipped; the rest of the batch
				// still lands.
				for (String item : f[1].split(";"))
				{
					Dest d = parse(item);
					if (d != null)
					{
						list.add(d);
						buildingAll.add(d);
					}
				}
				break;
			case "K":
				// A batch of nearby names, placed from the given start index on.
				if (building == null || f.length < 3)
				{
					break;
				}
				acceptNames(f[1], f[2]);
				break;
			case "W":
				// Per-destination indices into the nearby names.
				if (building == null || f.length < 2)
				{
					break;
				}
				acceptNearby(f[1]);
				break;
			case "E":
				if (building == null)
				{
					return;
				}
				// Must run before publishing: it rewrites the W indices in place to point into the
				// packed name list.
				packNames();
				// Each field is swapped whole, but separately; a reader between these writes can
				// see the new tabs with the previous all.
				this.tabs = building;
				this.all = buildingAll;
				this.nearNames = buildingNames;
				this.nearby = buildingNearby;
				buildingNames = null;
				buildingNameAt = null;
				buildingNearby = null;
				this.building = null;
				this.buildingAll = null;
				break;
			// User state rides the same channel in its own grammar: U/X/Y collect and publish
			// like H/G/D/E, without touching the catalogue.
			case "U":
				// A missing or empty field gives an empty list, since each unparsable piece is
				// skipped.
				this.pendingRecent = ids(f.length > 1 ? f[1] : "");
				// LinkedHashSet keeps the server's order and drops repeated ids.
				this.pendingFavourites = new java.util.LinkedHashSet<>(ids(f.length > 2 ? f[2] : ""));
				this.pendingLive = new java.util.ArrayList<>();
				break;
			case "X":
				// Live entries get negative ids so they stay apart from catalogue ids.
				if (pendingLive == null || f.length < 7)
				{
					return;
				}
				try
				{
					// Ids run -1, -2, -3 in arrival order. Fields: X|key|name|x|z|level|offmap; a
					// bad number drops just this entry.
					pendingLive.add(new Dest(-1 - pendingLive.size(),
						Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]),
						"1".equals(f[6]), f[2], TAB_SPECIAL, "", f[1]));
				}
				catch (NumberFormatException ignored)
				{
				}
				break;
			case "Y":
				// A Y without a preceding U has nothing to publish and is ignored.
				if (pendingRecent == null)
				{
					return;
				}
				this.recent = pendingRecent;
				this.favourites = pendingFavourites;
				this.live = pendingLive;
				pendingRecent = null;
				pendingFavourites = null;
				pendingLive = null;
				break;
			case "R":
				if (f.length < 3)
				{
					return;
				}
				// The Reply stamps its own arrival time for recentReply.
				this.reply = new Reply("1".equals(f[1]), f[2]);
				break;
			default:
				break;
		}
	}

	/**
	 * Parses comma-separated ids, skipping pieces that aren't integers: "3, x,5" gives [3, 5].
	 */
	private static java.util.List<Integer> ids(String csv)
	{
		java.util.List<Integer> out = new java.util.ArrayList<>();
		for (String s : csv.split(","))
		{
			try
			{
				out.add(Integer.parseInt(s.trim()));
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return out;
	}

	/**
	 * Linear scan of the published catalogue; live entries have negative ids and are never found
	 * here.
	 */
	private Dest byId(int id)
	{
		for (Dest d : all)
		{
			if (d.id == id)
			{
				return d;
			}
		}
		return null;
	}

	/** The recent ids, resolved against the catalogue. */
	public java.util.List<Dest> recent()
	{
		java.util.List<Dest> out = new java.util.ArrayList<>();
		// Keeps the server's order; ids the catalogue no longer has are skipped.
		for (int id : recent)
		{
			Dest d = byId(id);
			if (d != null)
			{
				out.add(d);
			}
		}
		return out;
	}

	/**
	 * The favourites, resolved against the catalogue; ids the catalogue no longer has are skipped.
	 */
	public java.util.List<Dest> favourites()
	{
		java.util.List<Dest> out = new java.util.ArrayList<>();
		for (int id : favourites)
		{
			Dest d = byId(id);
			if (d != null)
			{
				out.add(d);
			}
		}
		// Sorted by name.
		out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		return out;
	}

	/**
	 * Checks the raw id set, so an id missing from the catalogue can still count as a favourite.
	 */
	public boolean isFavourite(int id)
	{
		return favourites.contains(id);
	}

	/** Copy-on-write toggle. */
	public synchronized void toggleFavourite(int id)
	{
		java.util.Set<Integer> next = new java.util.LinkedHashSet<>(favourites);
		if (!next.remove(id))
		{
			next.add(id);
		}
		favourites = next;
	}

	/**
	 * The live entries from the last U/X/Y rebuild. Empty until the first rebuild lands.
	 */
	public java.util.List<Dest> live()
	{
		return live;
	}

	/** One item: id : x : z : level : offmap : name. An item whose numbers fail to parse is
	 * dropped. */
	private Dest parse(String item)
	{
		// The limit of 6 keeps any colons in the name: "7:3200:3200:0:0:A: B" gives the name "A:
		// B".
		String[] p = item.split(":", 6);
		if (p.length < 6)
		{
			return null;
		}
		try
		{
			return new Dest(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]),
				Integer.parseInt(p[3]), "1".equals(p[4]), p[5], groupTab, groupSub);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * Stays false after an E whose D lines yielded no entries.
	 */
	public boolean loaded()
	{
		return !all.isEmpty();
	}

	/** Drops the published catalogue, the last reply and the user state. */
	public void clear()
	{
		this.tabs = Collections.emptyMap();
		this.all = Collections.emptyList();
		this.reply = null;
		this.nearNames = Collections.emptyList();
		this.nearby = Collections.emptyMap();
		this.recent = Collections.emptyList();
		this.favourites = Collections.emptySet();
		this.live = Collections.emptyList();
	}

	/** Tab names in the order the server sent them. */
	public java.util.List<String> tabNames()
	{
		return new java.util.ArrayList<>(tabs.keySet());
	}

	public java.util.List<String> subNames(String tab)
	{
		java.util.Map<String, java.util.List<Dest>> subs = tabs.get(tab);
		return subs == null ? java.util.Collections.emptyList() : new java.util.ArrayList<>(subs.keySet());
	}

	public java.util.List<Dest> dests(String tab, String sub)
	{
		java.util.Map<String, java.util.List<Dest>> subs = tabs.get(tab);
		java.util.List<Dest> list = subs == null ? null : subs.get(sub);
		// Returns the published list itself; callers must not modify it.
		return list == null ? java.util.Collections.emptyList() : list;
	}

	public int count(String tab)
	{
		java.util.Map<String, java.util.List<Dest>> subs = tabs.get(tab);
		return subs == null ? 0 : subs.values().stream().mapToInt(java.util.List::size).sum();
	}

	/**
	 * Places a K batch's names from index {@code start} on, overwriting names already there.
	 * Indices no name was sent for stay empty.
	 */
	private void acceptNames(String start, String names)
	{
		// A bad start index drops the whole batch. Start "5" with "a;b" puts a at 5 and b at 6; an
		// empty names field stores "" at the start index.
		int at;
		try
		{
			at = Integer.parseInt(start);
		}
		catch (NumberFormatException e)
		{
			return;
		}
		for (String n : names.split(";"))
		{
			buildingNameAt.put(at, n);
			at++;
		}
	}

	/**
	 * Lays the K names out densely in {@code buildingNames} and points the W indices at their
	 * new positions; an index no name was sent for becomes -1.
	 */
	private void packNames()
	{
		// The TreeMap iterates in ascending index order, so names at 2 and 7 pack to positions 0
		// and 1; a W index of 7 becomes 1 and an index of 4 becomes -1.
		java.util.Map<Integer, Integer> pos = new java.util.HashMap<>();
		for (java.util.Map.Entry<Integer, String> e : buildingNameAt.entrySet())
		{
			pos.put(e.getKey(), buildingNames.size());
			buildingNames.add(e.getValue());
		}
		for (int[] ks : buildingNearby.values())
		{
			for (int i = 0; i < ks.length; i++)
			{
				ks[i] = pos.getOrDefault(ks[i], -1);
			}
		}
	}

	/**
	 * Appends a W line's entries, {@code id:base36,base36;id:...}, to the name indices kept for
	 * each destination id.
	 */
	private void acceptNearby(String body)
	{
		for (String item : body.split(";"))
		{
			int colon = item.indexOf(':');
			if (colon < 0)
			{
				continue;
			}
			try
			{
				int id = Integer.parseInt(item.substring(0, colon));
				String[] ks = item.substring(colon + 1).split(",");
				int[] old = buildingNearby.get(id);
				int from = old == null ? 0 : old.length;
				// Repeated W entries for one id append to its indices rather than replace them.
				int[] next = old == null ? new int[ks.length] : java.util.Arrays.copyOf(old, old.length + ks.length);
				for (int i = 0; i < ks.length; i++)
				{
					// Base 36: "a" is 10, "10" is 36. A bad number drops this whole item, leaving
					// earlier indices for the id in place.
					next[from + i] = Integer.parseInt(ks[i], 36);
				}
				buildingNearby.put(id, next);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
	}

	/** The nearby names for a destination, in the order sent, or empty when it has none. */
	public java.util.List<String> nearby(int id)
	{
		int[] ks = nearby.get(id);
		if (ks == null)
		{
			return java.util.Collections.emptyList();
		}
		java.util.List<String> out = new java.util.ArrayList<>(ks.length);
		java.util.List<String> names = nearNames;
		for (int k : ks)
		{
			// Skips -1 from packNames, out-of-range indices and empty names.
			if (k >= 0 && k < names.size() && !names.get(k).isEmpty())
			{
				out.add(names.get(k));
			}
		}
		return out;
	}

	private static String[] words(String query)
	{
		String q = query.toLowerCase(java.util.Locale.ROOT).trim();
		return q.isEmpty() ? new String[0] : q.split("\\s+");
	}

	private static boolean hasEvery(String hay, String[] words)
	{
		for (String w : words)
		{
			if (!hay.contains(w))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The nearby names that contain every query word, in order. Empty when there are no words.
	 */
	private java.util.List<String> nearHits(Dest d, String[] words)
	{
		java.util.List<String> out = new java.util.ArrayList<>();
		if (words.length == 0)
		{
			return out;
		}
		for (String n : nearby(d.id))
		{
			if (hasEvery(n.toLowerCase(java.util.Locale.ROOT), words))
			{
				out.add(n);
			}
		}
		return out;
	}

	/** The "near: ..." tail for a destination found through its nearby names, showing up to
	 * three of them. Null when the destination matched on its own name, tab or sub, or when
	 * nothing nearby matches. */
	public String nearTail(Dest d, String query)
	{
		return nearTail(d, query, 3);
	}

	/** {@link #nearTail(Dest, String)} showing at most {@code maxNames} names (at least one). */
	public String nearTail(Dest d, String query, int maxNames)
	{
		String[] words = words(query);
		if (words.length == 0)
		{
			return null;
		}
		String own = (d.name + " " + d.tab + " " + d.sub).toLowerCase(java.util.Locale.ROOT);
		if (hasEvery(own, words))
		{
			return null;
		}
		java.util.List<String> hits = nearHits(d, words);
		if (hits.isEmpty())
		{
			return null;
		}
		// At least one name even when maxNames is 0 or less; five hits with a limit of 3 give
		// "near: a, b, c +2".
		int shown = Math.max(1, Math.min(maxNames, hits.size()));
		StringBuilder sb = new StringBuilder("near: ");
		for (int i = 0; i < shown; i++)
		{
			sb.append(i == 0 ? "" : ", ").append(hits.get(i));
		}
		if (hits.size() > shown)
		{
			sb.append(" +").append(hits.size() - shown);
		}
		return sb.toString();
	}

	/**
	 * Words-AND search across name, tab and sub, lowercased, matched anywhere; an empty query
	 * gives no results. Direct matches lead, names starting with the query first; destinations
	 * matched only through a nearby name follow.
	 */
	public java.util.List<Dest> search(String query)
	{
		String q = query.toLowerCase(java.util.Locale.ROOT).trim();
		java.util.List<Dest> out = new java.util.ArrayList<>();
		if (q.isEmpty())
		{
			return out;
		}
		String[] ws = q.split("\\s+");
		java.util.List<Dest> near = new java.util.ArrayList<>();
		java.util.List<Integer> nearRank = new java.util.ArrayList<>();
		for (Dest d : all)
		{
			String hay = (d.name + " " + d.tab + " " + d.sub).toLowerCase(java.util.Locale.ROOT);
			if (hasEvery(hay, ws))
			{
				out.add(d);
				continue;
			}
			int rank = nearRank(d, ws);
			if (rank >= 0)
			{
				near.add(d);
				nearRank.add(rank);
			}
		}
		out.sort((a, b) -> {
			// The prefix test uses the whole trimmed query, spaces included, so "var east" only
			// leads for names starting with "var east".
			int ra = a.name.toLowerCase(java.util.Locale.ROOT).startsWith(q) ? 0 : 1;
			int rb = b.name.toLowerCase(java.util.Locale.ROOT).startsWith(q) ? 0 : 1;
			return ra != rb ? ra - rb : a.name.compareToIgnoreCase(b.name);
		});
		// Nearby matches rank by where the matching name sits in the destination's nearby list;
		// alphabetical only breaks rank ties.
		java.util.List<Integer> order = new java.util.ArrayList<>();
		for (int i = 0; i < near.size(); i++)
		{
			order.add(i);
		}
		// Sorts positions rather than destinations so each rank stays paired with its destination.
		order.sort((a, b) ->
		{
			int c = Integer.compare(nearRank.get(a), nearRank.get(b));
			return c != 0 ? c : near.get(a).name.compareToIgnoreCase(near.get(b).name);
		});
		for (int i : order)
		{
			out.add(near.get(i));
		}
		return out;
	}

	/** First nearby-list position whose name contains every word, or -1. The words must
	 * co-occur in one name, not spread over several. */
	private int nearRank(Dest d, String[] ws)
	{
		int[] ks = nearby.get(d.id);
		if (ks == null)
		{
			return -1;
		}
		java.util.List<String> names = nearNames;
		for (int i = 0; i < ks.length; i++)
		{
			if (ks[i] >= 0 && ks[i] < names.size()
				&& hasEvery(names.get(ks[i]).toLowerCase(java.util.Locale.ROOT), ws))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The server's verdict if it arrived less than {@code ms} milliseconds ago, else null.
	 */
	public Reply recentReply(long ms)
	{
		Reply r = this.reply;
		// The age must be strictly below ms, so ms of 0 or less always gives null.
		return r != null && System.currentTimeMillis() - r.at < ms ? r : null;
	}
}
