/*
 * Keeps a cached copy of the perk catalogue, the player's perk state, task sets and renown drop
 * events, all parsed from server lines that start with "~pk|". accept splits each line on '|' and
 * switches on the first field. Catalogue chunks (H, K, P, X, E) and state chunks (S, W, V, G, Y,
 * O, U, D) are built in the new* staging fields and only published when E or D arrives. T, TC, SK,
 * N and R update live. Each publish swaps in new unmodifiable collections through volatile fields
 * and bumps version, and the query methods read whatever snapshot is current.
 */
package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cached mirror of the Renown Perks catalogue and player state, built from the
 * {~pk|...} messages the server pushes.
 */
public class PerkBookData
{
	/**
	 * accept returns false for any message without this exact prefix, so the caller can handle it
	 * elsewhere.
	 */
	public static final String PREFIX = "~pk|";
	public static final String REFUND_ALL_COMMAND = "perk refundall";

	/**
	 * One catalogue page, built from a K entry written as "key:name:group".
	 */
	public static class Page
	{
		public final String key, name, group;

		Page(String key, String name, String group)
		{
			this.key = key;
			this.name = name;
			this.group = group;
		}
	}

	/**
	 * Filled field by field from a P message. It stays mutable because X continuation lines append
	 * to description before E publishes.
	 */
	public static class PerkDef
	{
		public String id, page;
		public int tier, ranks;
		public int[] prices;
		public int lifetimeNeeded;
		public boolean toggleable, inactive, usable;
		public String reqId;
		public int reqRank;
		public String name, description;

		/**
		 * Clamps the rank into 1..prices.length, so ranks past the table reuse the last price.
		 * With prices {10,20,30}, rank 0 gives 10 and rank 5 gives 30.
		 */
		public int price(int rank)
		{
			return prices[Math.max(0, Math.min(prices.length - 1, rank - 1))];
		}
	}

	/**
	 * Built from a G message. When a page has no entry, pageInfo() makes a default one.
	 */
	public static class PageInfo
	{
		public int prestiges, cap;
	}

	/**
	 * Built from a Y entry "key:label:earned[:note]". When the fourth part is missing, note is "".
	 */
	public static class Source
	{
		public final String key, label, note;
		public final long earned;

		Source(String key, String label, long earned, String note)
		{
			this.key = key;
			this.label = label;
			this.earned = earned;
			this.note = note;
		}
	}

	/**
	 * clockEnd is an absolute time in milliseconds, or 0 when the server sent a negative clock.
	 */
	public static class Task
	{
		public String id, kind, text;
		public int progress, target, reward;
		public boolean done;
		public long clockEnd;
	}

	/**
	 * tasks is never edited in place. acceptTask replaces it with a new unmodifiable list for each
	 * incoming row.
	 */
	public static class TaskSet
	{
		public String key;
		public long resetAt;
		public int rerollsLeft, bonus;
		public boolean bonusPaid;
		public volatile List<Task> tasks = Collections.emptyList();
	}

	/**
	 * needs is "" when the server sends "-". progress is only set by a later TC P line that names
	 * this task.
	 */
	public static class CatalogTask
	{
		public String id, set, kind, text;
		public int target, reward, lifetime;
		public String needs;
		public int progress;
	}

	public static class CatalogTier
	{
		public String set;
		public int done, total, bonus;
		public boolean bonusPaid;
	}

	public static class Drop
	{
		public final int amount;
		public final String label;

		Drop(int amount, String label)
		{
			this.amount = amount;
			this.label = label;
		}
	}

	/**
	 * stamp is the local time when the SK line was received, not a server time.
	 */
	public static class Streak
	{
		public final String id, state;
		public final int count, at;
		public final long stamp;

		Streak(String id, int count, int at, String state, long stamp)
		{
			this.id = id;
			this.count = count;
			this.at = at;
			this.state = state;
			this.stamp = stamp;
		}
	}

	public static class Reply
	{
		public final boolean ok;
		public final String id, text;

		Reply(boolean ok, String id, String text)
		{
			this.ok = ok;
			this.id = id;
			this.text = text;
		}
	}

	/**
	 * Command text is built by plain concatenation, and the id is not changed in any way.
	 */
	public static String buyCommand(String id)
	{
		return "perk buy " + id;
	}

	public static String useCommand(String id)
	{
		return "perk use " + id;
	}

	public static String respecCommand(String id)
	{
		return "perk respec " + id;
	}

	public static String respecPageCommand(String page)
	{
		return "perk respec page " + page;
	}

	/** Every owned perk, page by page. */
	public List<PerkDef> ownedAll()
	{
		// Keeps page order and the tier-then-name order of perksOf. A perk whose page key is not
		// in pages() is left out.
		List<PerkDef> out = new ArrayList<>();
		for (Page page : pages())
		{
			out.addAll(ownedOn(page.key));
		}
		return out;
	}

	/**
	 * Published snapshots. They are replaced as a whole, never edited, so a reader that holds one
	 * reference sees a consistent view.
	 */
	private volatile List<Page> pages = Collections.emptyList();
	private volatile Map<String, PerkDef> perks = Collections.emptyMap();
	private volatile Map<String, PageInfo> pageInfo = Collections.emptyMap();
	private volatile long balance, lifetime;
	private volatile String renownRate = "1", xpRate = "1";
	private volatile List<Source> sources = Collections.emptyList();
	private volatile Map<String, TaskSet> taskSets = Collections.emptyMap();
	private volatile List<CatalogTask> taskCatalog = Collections.emptyList();
	private volatile Map<String, CatalogTier> catalogTiers = Collections.emptyMap();
	private volatile Map<String, Integer> ranks = Collections.emptyMap();
	private volatile Set<String> on = Collections.emptySet();
	private volatile Map<String, Long> readyAt = Collections.emptyMap();
	private volatile Map<String, Integer> cooldownTotal = Collections.emptyMap();
	/**
	 * Defaults used until an H line arrives. H also falls back to these same values for fields
	 * that fail to parse.
	 */
	private volatile int ceiling = 99, renownPerPrestige = 200, priceK = 50;
	private volatile Reply lastReply;
	/**
	 * Bumped on each publish, live update and clearState. UI code compares it with its last value
	 * to decide whether to redraw.
	 */
	private volatile int version;
	/** Pending drop pops, at most 40, taken by drainDrops. */
	private final List<Drop> drops = new ArrayList<>();
	/** Session renown drop tally: label -> {amount, count}. */
	private final Map<String, long[]> sessionSources = new java.util.LinkedHashMap<>();
	/** Latest streak event. */
	private volatile Streak streak;

	// Chunked-payload staging (never exposed); committed by E, D and TC D.
	private List<Page> newPages;
	/**
	 * Staging is non-null only between its start tag and its commit tag. While a staging field is
	 * null, the chunk lines that fill it are ignored.
	 */
	private Map<String, PerkDef> newPerks;
	private Map<String, PageInfo> newPageInfo;
	private long newBalance, newLifetime;
	private String newRenownRate = "1", newXpRate = "1";
	private List<Source> newSources;
	private List<CatalogTask> newCatalog;
	private Map<String, CatalogTier> newTiers;
	private Map<String, Integer> newRanks;
	private Set<String> newOn;
	private Map<String, Long> newReady;

	/** Parse one {~pk|...} line; returns true when it was one of ours. */
	public synchronized boolean accept(String message)
	{
		// Null or foreign lines return false. Everything with the prefix counts as handled, even
		// when it is malformed.
		if (message == null || !message.startsWith(PREFIX))
		{
			return false;
		}
		// The -1 limit keeps trailing empty fields, so positional indexes stay valid when the last
		// field, such as a description, is empty.
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		// A bad number or a missing field throws and abandons only this line. Staging that was
		// already filled stays as it is.
		try
		{
			switch (f[0])
			{
				// Starting a new catalogue throws away any unfinished one that no E ever closed.
				case "H":
					ceiling = parse(f, 2, 99);
					renownPerPrestige = parse(f, 3, 200);
					priceK = parse(f, 4, 50);
					newPages = new ArrayList<>();
					newPerks = new LinkedHashMap<>();
					break;
				// Comma-separated entries. Any entry with fewer than three colon parts is skipped.
				case "K":
					if (newPages != null)
					{
						for (String k : f[1].split(","))
						{
							String[] p = k.split(":", -1);
							if (p.length >= 3)
							{
								newPages.add(new Page(p[0], p[1], p[2]));
							}
						}
					}
					break;
				// At least 12 fields are required. The description is f[11] onward, rejoined with
				// '|' so pipes inside the text survive.
				case "P":
					if (newPerks != null && f.length >= 12)
					{
						PerkDef p = new PerkDef();
						p.id = f[1];
						p.page = f[2];
						p.tier = Integer.parseInt(f[3]);
						p.ranks = Integer.parseInt(f[4]);
						String[] pr = f[5].split(",");
						p.prices = new int[pr.length];
						for (int i = 0; i < pr.length; i++)
						{
							p.prices[i] = Integer.parseInt(pr[i]);
						}
						p.lifetimeNeeded = Integer.parseInt(f[6]);
						// f[7] is a set of letters, for example "tu" means toggleable and usable.
						p.toggleable = f[7].contains("t");
						p.inactive = f[7].contains("x");
						p.usable = f[7].contains("u");
						// An empty requirement field means the perk has no prerequisite.
						p.reqId = f[8].isEmpty() ? null : f[8];
						p.reqRank = Integer.parseInt(f[9]);
						p.name = f[10];
						p.description = join(f, 11);
						newPerks.put(p.id, p);
					}
					break;
				// The continuation is appended with no separator, so a long description can be
				// split across several lines. Ids that are not yet staged are ignored.
				case "X":
					if (newPerks != null && newPerks.containsKey(f[1]))
					{
						PerkDef p = newPerks.get(f[1]);
						p.description = p.description + join(f, 2);
					}
					break;
				// Publishes only when H opened staging. Staging is cleared either way, so stray
				// chunks after E do nothing.
				case "E":
					if (newPages != null && newPerks != null)
					{
						pages = Collections.unmodifiableList(newPages);
						perks = Collections.unmodifiableMap(newPerks);
						version++;
					}
					newPages = null;
					newPerks = null;
					break;
				// Opens state staging. The staged rates are not reset here, so a snapshot without
				// a V line commits the rates from the previous V.
				case "S":
					newPageInfo = new HashMap<>();
					newBalance = 0;
					newLifetime = 0;
					newSources = new ArrayList<>();
					newRanks = new HashMap<>();
					newOn = new HashSet<>();
					newReady = new HashMap<>();
					break;
				case "W":
					if (newPageInfo != null)
					{
						newBalance = Long.parseLong(f[1]);
						newLifetime = Long.parseLong(f[2]);
					}
					break;
				// The rates are kept as raw strings and only decorated by renownRate() and
				// xpRate().
				case "V":
					if (newPageInfo != null && f.length > 2)
					{
						newRenownRate = f[1];
						newXpRate = f[2];
					}
					break;
				case "G":
					if (newPageInfo != null)
					{
						PageInfo pi = new PageInfo();
						pi.prestiges = Integer.parseInt(f[2]);
						pi.cap = Integer.parseInt(f[3]);
						newPageInfo.put(f[1], pi);
					}
					break;
				case "Y":
					if (newSources != null && f.length > 1 && !f[1].isEmpty())
					{
						for (String s : f[1].split(","))
						{
							String[] q = s.split(":", -1);
							if (q.length >= 3)
							{
								newSources.add(new Source(q[0], q[1],
									Long.parseLong(q[2]), q.length > 3 ? q[3] : ""));
							}
						}
					}
					break;
				case "T":
					acceptTask(f);
					break;
				case "TC":
					acceptCatalog(f);
					break;
				// Applied live. count and at become 0 if they don't parse, and an absent or empty
				// state becomes "up".
				case "SK":
					streak = new Streak(f[1], parse(f, 2, 0), parse(f, 3, 0),
						f.length > 4 && !f[4].isEmpty() ? f[4] : "up", System.currentTimeMillis());
					break;
				// Applied live. For example, "N|5|Slayer" followed by "N|3|slayer" leaves the
				// tally "slayer" = {8, 2}.
				case "N":
				{
					int amount = Integer.parseInt(f[1]);
					String label = f.length > 2 ? join(f, 2) : "";
					// drops has its own lock because drainDrops and clearState take it without
					// holding this object's lock.
					synchronized (drops)
					{
						drops.add(new Drop(amount, label));
						// Keeps at most 40 pops by discarding the oldest.
						if (drops.size() > 40)
						{
							drops.remove(0);
						}
					}
					long[] e = sessionSources.computeIfAbsent(
						label.isEmpty() ? "other" : label.toLowerCase(), k -> new long[2]);
					e[0] += amount;
					e[1] += 1;
					version++;
					break;
				}
				// Entries are "id:rank:flag", and a flag of "1" marks the toggle as switched on.
				// newOn is created in S together with newRanks.
				case "O":
					if (newRanks != null && !f[1].isEmpty())
					{
						for (String o : f[1].split(","))
						{
							String[] q = o.split(":");
							newRanks.put(q[0], Integer.parseInt(q[1]));
							if ("1".equals(q[2]))
							{
								newOn.add(q[0]);
							}
						}
					}
					break;
				// Seconds remaining are turned into an absolute time at arrival. For "bolt:90"
				// received at time T, the ready time is T + 90000 ms.
				case "U":
					if (newReady != null && !f[1].isEmpty())
					{
						long now = System.currentTimeMillis();
						for (String u : f[1].split(","))
						{
							String[] q = u.split(":");
							newReady.put(q[0], now + Long.parseLong(q[1]) * 1000L);
						}
					}
					break;
				// commitCooldowns must run before readyAt is replaced, because it compares the
				// fresh times against the previous readyAt and cooldownTotal.
				case "D":
					if (newPageInfo != null)
					{
						commitCooldowns(newReady);
						pageInfo = Collections.unmodifiableMap(newPageInfo);
						balance = newBalance;
						lifetime = newLifetime;
						renownRate = newRenownRate;
						xpRate = newXpRate;
						sources = Collections.unmodifiableList(newSources);
						ranks = Collections.unmodifiableMap(newRanks);
						on = Collections.unmodifiableSet(newOn);
						version++;
					}
					newPageInfo = null;
					newSources = null;
					newRanks = null;
					newOn = null;
					newReady = null;
					break;
				case "R":
					// The ok flag is "1". The message text is f[3] onward, rejoined with '|'.
					lastReply = new Reply("1".equals(f[1]), f[2], join(f, 3));
					version++;
					break;
				default:
					break;
			}
		}
		catch (RuntimeException ignore)
		{
		}
		return true;
	}

	/**
	 * Pin each cooldown's total so a progress sweep can be drawn. The total only
	 * grows while the reported wait stays plausible; a jump re-pins it.
	 */
	private void commitCooldowns(Map<String, Long> fresh)
	{
		// Adding 999 before dividing rounds milliseconds up to whole seconds, so 1500 ms left
		// counts as 2 s.
		long now = System.currentTimeMillis();
		Map<String, Integer> totals = new HashMap<>();
		if (fresh != null)
		{
			for (Map.Entry<String, Long> e : fresh.entrySet())
			{
				int left = (int) Math.max(0, (e.getValue() - now + 999) / 1000);
				if (left <= 0)
				{
					// Cooldowns that have already expired get no total, so cooldownTotal later
					// returns 0 for them.
					continue;
				}
				Long before = readyAt.get(e.getKey());
				int beforeLeft = before == null ? 0
					: (int) Math.max(0, (before - now + 999) / 1000);
				Integer total = cooldownTotal.get(e.getKey());
				// The pinned total is kept when the new wait is no more than 2 s above the
				// previous wait. Example: total 90, 60 s were left, now 58 are left, so the total
				// stays 90. If 120 are left, that is a fresh cooldown and the total is re-pinned
				// to 120.
				totals.put(e.getKey(), total != null && left <= beforeLeft + 2
					? Math.max(total, left) : left);
			}
		}
		// readyAt holds only the entries from the latest snapshot. Ids that are absent from it
		// lose their cooldown.
		readyAt = fresh == null ? Collections.emptyMap() : Collections.unmodifiableMap(fresh);
		cooldownTotal = totals;
	}

	/**
	 * Returns def when the index is past the end of the array or the field is not an integer.
	 */
	private static int parse(String[] f, int i, int def)
	{
		try
		{
			return Integer.parseInt(f[i]);
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	/**
	 * Undoes the split from index from onward by putting '|' back between fields. It gives "" when
	 * from is past the end.
	 */
	private static String join(String[] f, int from)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < f.length; i++)
		{
			if (i > from)
			{
				sb.append('|');
			}
			sb.append(f[i]);
		}
		return sb.toString();
	}

	public boolean hasCatalog()
	{
		// Becomes true once an E line has published at least one perk.
		return !perks.isEmpty();
	}

	public List<Page> pages()
	{
		return pages;
	}

	/**
	 * Linear scan over the current pages. It returns null for an unknown key.
	 */
	public Page page(String key)
	{
		for (Page p : pages)
		{
			if (p.key.equals(key))
			{
				return p;
			}
		}
		return null;
	}

	public List<PerkDef> perksOf(String page)
	{
		List<PerkDef> out = new ArrayList<>();
		for (PerkDef p : perks.values())
		{
			if (p.page.equals(page))
			{
				out.add(p);
			}
		}
		// Sorted by tier, then by name ignoring case.
		out.sort((a, b) -> a.tier != b.tier ? Integer.compare(a.tier, b.tier)
			: a.name.compareToIgnoreCase(b.name));
		return out;
	}

	/** Toggle perks the player owns, sorted by name. */
	public List<PerkDef> ownedToggles()
	{
		List<PerkDef> out = new ArrayList<>();
		for (PerkDef p : perks.values())
		{
			if (p.toggleable && rank(p.id) > 0)
			{
				out.add(p);
			}
		}
		out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		return out;
	}

	public List<PerkDef> ownedOn(String page)
	{
		List<PerkDef> out = new ArrayList<>();
		for (PerkDef p : perksOf(page))
		{
			if (rank(p.id) > 0)
			{
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * The owned perks a sell actually removes: the roots plus every owned perk
	 * that chains from one of them through reqId.
	 */
	public List<PerkDef> refundSet(List<PerkDef> roots)
	{
		List<PerkDef> out = new ArrayList<>();
		for (PerkDef r : roots)
		{
			if (rank(r.id) > 0 && !out.contains(r))
			{
				out.add(r);
			}
		}
		// out grows while it is being walked, so dependants of dependants are reached too. The
		// contains check stops duplicates and reqId cycles. Example: B requires A and C requires
		// B, all owned, so roots [A] give [A, B, C]. Roots the player doesn't own are dropped.
		for (int i = 0; i < out.size(); i++)
		{
			for (PerkDef d : perks.values())
			{
				if (out.get(i).id.equals(d.reqId) && rank(d.id) > 0 && !out.contains(d))
				{
					out.add(d);
				}
			}
		}
		return out;
	}

	/** The owned perks selling this one drops as well. */
	public List<PerkDef> dependantsOf(PerkDef p)
	{
		List<PerkDef> out = refundSet(Collections.singletonList(p));
		// If p isn't owned, refundSet leaves it out, so there is nothing to remove.
		out.remove(p);
		return out;
	}

	/** Full Renown back for every owned rank of one perk. */
	public int refundValue(PerkDef p)
	{
		int sum = 0;
		// Sums price(1..rank). With prices {10,20} and rank 2 the refund is 30. Ranks beyond the
		// table reuse the last price.
		for (int r = 1; r <= rank(p.id); r++)
		{
			sum += p.price(r);
		}
		return sum;
	}

	/** Total Renown a refund set pays back in full. */
	public int refundTotal(List<PerkDef> set)
	{
		int sum = 0;
		for (PerkDef p : set)
		{
			sum += refundValue(p);
		}
		return sum;
	}

	/** Usable perks that still get no use button. */
	public static final Set<String> NO_BUTTON = Collections.singleton("general_clue_compass");

	/** True when owning it should offer a use button. */
	public boolean isUsable(PerkDef p)
	{
		// The perk must be flagged usable, owned, and not listed in NO_BUTTON.
		return p.usable && rank(p.id) > 0 && !NO_BUTTON.contains(p.id);
	}

	/** Owned usable perks, sorted by name. */
	public List<PerkDef> usableOwned()
	{
		List<PerkDef> out = new ArrayList<>();
		for (PerkDef p : perks.values())
		{
			if (isUsable(p))
			{
				out.add(p);
			}
		}
		out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
		return out;
	}

	/** Seconds until a cooldown ends, rounded up. */
	public int readyInSec(String id)
	{
		Long at = readyAt.get(id);
		// Rounded up and never negative. Ids with no pending cooldown give 0.
		return at == null ? 0 : (int) Math.max(0, (at - System.currentTimeMillis() + 999) / 1000);
	}

	/** The perk's full cooldown in seconds. 0 = unknown. */
	public int cooldownTotal(String id)
	{
		Integer t = cooldownTotal.get(id);
		return t == null ? 0 : t;
	}

	/** Cooldown label: "1:29", "2h 5m" or "ready". */
	public static String cooldownText(int sec)
	{
		// Examples: 89 gives "1:29", 65 gives "1:05", and 7500 gives "2h 5m", which drops the
		// seconds.
		if (sec <= 0)
		{
			return "ready";
		}
		if (sec >= 3600)
		{
			return (sec / 3600) + "h " + ((sec % 3600) / 60) + "m";
		}
		return (sec / 60) + ":" + (sec % 60 < 10 ? "0" : "") + (sec % 60);
	}

	public PerkDef perk(String id)
	{
		return perks.get(id);
	}

	public int perkCount()
	{
		return perks.size();
	}

	/**
	 * The fallback is a new object that is not stored. It has 0 prestiges and a cap of min(99,
	 * ceiling).
	 */
	public PageInfo pageInfo(String page)
	{
		PageInfo w = pageInfo.get(page);
		if (w == null)
		{
			w = new PageInfo();
			w.cap = Math.min(99, ceiling);
		}
		return w;
	}

	public long balance()
	{
		return balance;
	}

	/** Renown multiplier label, e.g. "x1.5". */
	public String renownRate()
	{
		return "x" + renownRate;
	}

	public String xpRate()
	{
		return xpRate + "x";
	}

	public long lifetime()
	{
		return lifetime;
	}

	/** The lowest gate above lifetime Renown — the next earnable milestone. */
	public int nextGate()
	{
		// Returns 0 when no gate lies above lifetime. With gates 100, 500 and 1000 and a lifetime
		// of 300, the result is 500.
		int best = 0;
		for (PerkDef p : perks.values())
		{
			if (p.lifetimeNeeded > lifetime && (best == 0 || p.lifetimeNeeded < best))
			{
				best = p.lifetimeNeeded;
			}
		}
		return best;
	}

	public List<Source> sources()
	{
		return sources;
	}

	/** Session renown drop tally per source label: long[]{amount, count}. */
	public synchronized Map<String, long[]> sessionSources()
	{
		// Copies each array so callers can't change the live tally. It is synchronized because N
		// updates the tally under the accept lock.
		Map<String, long[]> out = new java.util.LinkedHashMap<>();
		for (Map.Entry<String, long[]> e : sessionSources.entrySet())
		{
			out.put(e.getKey(), e.getValue().clone());
		}
		return out;
	}

	/** Latest streak event, or null when none this session. */
	public Streak streak()
	{
		return streak;
	}

	/** Take and clear the pending drop pops. */
	public List<Drop> drainDrops()
	{
		synchronized (drops)
		{
			// Returns the shared empty list when nothing is pending, otherwise a new list that
			// belongs to the caller.
			if (drops.isEmpty())
			{
				return Collections.emptyList();
			}
			List<Drop> out = new ArrayList<>(drops);
			drops.clear();
			return out;
		}
	}

	public int rank(String id)
	{
		Integer r = ranks.get(id);
		return r == null ? 0 : r;
	}

	public boolean isOn(String id)
	{
		return on.contains(id);
	}

	public int ceiling()
	{
		return ceiling;
	}

	public int renownPerPrestige()
	{
		return renownPerPrestige;
	}

	public int priceK()
	{
		return priceK;
	}

	public Reply lastReply()
	{
		return lastReply;
	}

	/** Friendly one-line reply text; references resolve against the catalogue. */
	public String describe(Reply r)
	{
		if (r == null)
		{
			return "";
		}
		if (!r.ok)
		{
			return r.text;
		}
		PerkDef p = perk(r.id);
		// The id is looked up first as a perk, then as a page, which is shown as "<name> page".
		// Otherwise the text falls back to "Perk".
		String what = p != null ? p.name : (page(r.id) != null ? page(r.id).name + " page" : null);
		if ("used".equals(r.text))
		{
			return (what == null ? "Perk" : what) + " used.";
		}
		if ("refunded".equals(r.text))
		{
			return (what == null ? "Perk" : what) + " refunded.";
		}
		if ("rerolled".equals(r.text))
		{
			return "Task rerolled.";
		}
		return "ok".equals(r.text) ? "Done." : r.text;
	}

	/** T messages: H = task set header, otherwise a task row of a known set. */
	private void acceptTask(String[] f)
	{
		if (f.length < 3)
		{
			return;
		}
		// Copy-on-write of the map. The TaskSet objects inside are shared, though, and a row
		// assigns to s.tasks directly.
		Map<String, TaskSet> sets = new java.util.LinkedHashMap<>(taskSets);
		long now = System.currentTimeMillis();
		// A header replaces the whole set with a new TaskSet that has no tasks, so rows must
		// follow their header.
		if ("H".equals(f[2]) && f.length >= 7)
		{
			TaskSet s = new TaskSet();
			s.key = f[1];
			// The reset time is taken as seconds from arrival and stored as absolute milliseconds.
			s.resetAt = now + Long.parseLong(f[3]) * 1000L;
			s.rerollsLeft = Integer.parseInt(f[4]);
			s.bonus = Integer.parseInt(f[5]);
			s.bonusPaid = "1".equals(f[6]);
			sets.put(s.key, s);
		}
		else if (f.length >= 10 && sets.containsKey(f[1]))
		{
			TaskSet s = sets.get(f[1]);
			Task t = new Task();
			t.id = f[2];
			t.kind = f[3];
			t.progress = Integer.parseInt(f[4]);
			t.target = Integer.parseInt(f[5]);
			t.reward = Integer.parseInt(f[6]);
			t.done = "1".equals(f[7]);
			long clock = Long.parseLong(f[8]);
			t.clockEnd = clock < 0 ? 0 : now + clock * 1000L;
			t.text = join(f, 9);
			List<Task> list = new ArrayList<>(s.tasks);
			// A row with an id already in the set replaces the old task, which moves it to the end
			// of the list.
			list.removeIf(x -> x.id.equals(t.id));
			list.add(t);
			s.tasks = Collections.unmodifiableList(list);
		}
		else
		{
			return;
		}
		taskSets = Collections.unmodifiableMap(sets);
		version++;
	}

	private void acceptCatalog(String[] f)
	{
		if (f.length < 2)
		{
			return;
		}
		// After TC the subtags are H, D, S and P. Any other second field is read as the id of a
		// task row.
		if ("H".equals(f[1]))
		{
			newCatalog = new ArrayList<>();
			newTiers = new LinkedHashMap<>();
		}
		else if ("D".equals(f[1]))
		{
			if (newCatalog != null)
			{
				taskCatalog = Collections.unmodifiableList(newCatalog);
				catalogTiers = Collections.unmodifiableMap(
					newTiers != null ? newTiers : new LinkedHashMap<>());
				version++;
			}
			newCatalog = null;
			newTiers = null;
		}
		else if ("S".equals(f[1]))
		{
			if (newTiers != null && f.length >= 7)
			{
				CatalogTier tier = new CatalogTier();
				tier.set = f[2];
				tier.done = Integer.parseInt(f[3]);
				tier.total = Integer.parseInt(f[4]);
				tier.bonus = Integer.parseInt(f[5]);
				tier.bonusPaid = "1".equals(f[6]);
				newTiers.put(tier.set, tier);
			}
		}
		else if ("P".equals(f[1]))
		{
			// Progress only attaches to the most recently added task, and only when its id matches
			// f[2].
			if (newCatalog != null && !newCatalog.isEmpty() && f.length >= 4)
			{
				CatalogTask last = newCatalog.get(newCatalog.size() - 1);
				if (last.id.equals(f[2]))
				{
					last.progress = Integer.parseInt(f[3]);
				}
			}
		}
		else if (newCatalog != null && f.length >= 9)
		{
			CatalogTask t = new CatalogTask();
			t.id = f[1];
			t.set = f[2];
			t.kind = f[3];
			t.target = Integer.parseInt(f[4]);
			t.reward = Integer.parseInt(f[5]);
			t.needs = "-".equals(f[6]) ? "" : f[6];
			t.lifetime = Integer.parseInt(f[7]);
			t.text = join(f, 8);
			newCatalog.add(t);
		}
	}

	public List<CatalogTask> taskCatalog()
	{
		return taskCatalog;
	}

	public Map<String, CatalogTier> catalogTiers()
	{
		return catalogTiers;
	}

	public Map<String, TaskSet> taskSets()
	{
		return taskSets;
	}

	/** Open tasks across every task set. */
	public int tasksOpen()
	{
		int n = 0;
		for (TaskSet s : taskSets.values())
		{
			for (Task t : s.tasks)
			{
				// Counts tasks that are not done in every set.
				n += t.done ? 0 : 1;
			}
		}
		return n;
	}

	/** Bumped whenever the cached data changes. */
	public int version()
	{
		return version;
	}

	public void clearState()
	{
		// Clears player state only. Pages, perks, the H values, the rates and any staging are
		// kept.
		pageInfo = Collections.emptyMap();
		balance = 0;
		lifetime = 0;
		sources = Collections.emptyList();
		taskSets = Collections.emptyMap();
		taskCatalog = Collections.emptyList();
		catalogTiers = Collections.emptyMap();
		ranks = Collections.emptyMap();
		on = Collections.emptySet();
		readyAt = Collections.emptyMap();
		cooldownTotal = Collections.emptyMap();
		synchronized (drops)
		{
			drops.clear();
		}
		// sessionSources is guarded by this object's lock, the same one accept holds.
		synchronized (this)
		{
			sessionSources.clear();
		}
		streak = null;
		lastReply = null;
		version++;
	}

	/** Display name for a page key, falling back to the key. */
	public String pageName(String key)
	{
		Page p = page(key);
		return p == null ? key : p.name;
	}

	public static String num(long n)
	{
		// Uses the default locale's grouping, for example 12345 becomes "12,345".
		return String.format("%,d", n);
	}

	/** Why a perk can't be bought; null when buyable. */
	public String lockReason(PerkDef p)
	{
		// The checks run in order: fully owned, inactive, lifetime gate, prerequisite rank, then
		// price. Example: rank 1 of 3 with prices {100,200,300} and a balance of 150 gives "200
		// Renown (50 short)".
		int rank = rank(p.id);
		if (rank >= p.ranks)
		{
			return p.ranks == 1 ? "Owned" : "All " + p.ranks + " ranks owned";
		}
		if (p.inactive)
		{
			return "Coming soon";
		}
		if (lifetime < p.lifetimeNeeded)
		{
			return "Needs " + num(p.lifetimeNeeded) + " Renown earned, you have " + num(lifetime);
		}
		if (p.reqId != null && rank(p.reqId) < p.reqRank)
		{
			PerkDef req = perk(p.reqId);
			// Uses the raw reqId when the required perk is not in the catalogue.
			return "Needs " + (req == null ? p.reqId : req.name)
				+ (p.reqRank > 1 ? " rank " + p.reqRank : "");
		}
		int price = p.price(rank + 1);
		if (balance < price)
		{
			return num(price) + " Renown (" + num(price - balance) + " short)";
		}
		return null;
	}
}
