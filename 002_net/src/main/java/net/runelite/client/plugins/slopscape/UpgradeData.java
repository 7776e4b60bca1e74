package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure model of the server's equipment upgrades, fed from the ~up|-prefixed chat messages.
 * No client types. Slots on the wire are 0-based container slots (the commands send them 1-based).
 * <pre>
 * ~up|S                                 start of a state snapshot
 * ~up|L|container|slot:obj:level,...    upgrade levels of items in a container (inv, worn, bank)
 * ~up|C|slot:obj:level,...              inventory slots the panel may upgrade
 * ~up|D                                 end of the snapshot: levels and candidates are adopted
 * ~up|B|obj|max|cost,cost,...|b0,...,b13   an item's base bonuses (BONUS_COUNT values, LABELS order)
 *                                       and the cost of each next level, up to level max
 * ~up|P|slot|obj|level|max|cost|held|used   preview of one inventory slot; used lists the levels of
 *                                       upgraded copies the upgrade would also spend, e.g. 2.3
 * ~up|R|ok|text                         the server's reply, ok is "1" on success
 * ~up|O / ~up|X                         open / close the upgrade panel
 * </pre>
 * A bonus at level L is its base times {@link #multAt}(L) percent; negative bonuses never grow.
 */
public class UpgradeData
{
	static final String PREFIX = "~up|";

	/** Attack stab..range, defence stab..range, melee str, ranged str, magic damage, prayer. */
	static final String[] LABELS = {"Stab att", "Slash att", "Crush att", "Magic att", "Range att",
		"Stab def", "Slash def", "Crush def", "Magic def", "Range def",
		"Melee str", "Ranged str", "Magic dmg", "Prayer"};
	static final int BONUS_COUNT = LABELS.length;

	/** Percent the bonuses gain with each level. */
	static final int MULT_STEP = 10;

	/** An inventory slot the panel may upgrade. */
	public static class Candidate
	{
		final int slot;
		final int obj;
		final int level;

		Candidate(int slot, int obj, int level)
		{
			this.slot = slot;
			this.obj = obj;
			this.level = level;
		}
	}

	/** What upgrading one slot would take. */
	public static class Preview
	{
		final int slot, obj, level, max, cost, held;
		final List<Integer> upgradedUsed;

		Preview(int slot, int obj, int level, int max, int cost, int held, List<Integer> upgradedUsed)
		{
			this.slot = slot;
			this.obj = obj;
			this.level = level;
			this.max = max;
			this.cost = cost;
			this.held = held;
			this.upgradedUsed = upgradedUsed;
		}

		boolean maxed()
		{
			return level >= max;
		}

		boolean affordable()
		{
			return !maxed() && held >= cost;
		}
	}

	/** An item's bonuses at one level, its multiplier and the cost of the level after it (0 at max). */
	public static class Bonuses
	{
		final int mult;
		final int[] values;
		final int nextCost;

		Bonuses(int mult, int[] values, int nextCost)
		{
			this.mult = mult;
			this.values = values;
			this.nextCost = nextCost;
		}
	}

	/** The server's one-line reply, with the time it arrived. */
	public static class Reply
	{
		final boolean ok;
		final String text;
		final long at;

		Reply(boolean ok, String text, long at)
		{
			this.ok = ok;
			this.text = text;
			this.at = at;
		}
	}

	/** An item's base bonuses and level costs, from a B line. */
	private static class Base
	{
		final int max;
		final int[] costs;
		final int[] values;

		Base(int max, int[] costs, int[] values)
		{
			this.max = max;
			this.costs = costs;
			this.values = values;
		}
	}

	// Snapshots swapped in whole, so readers on other threads never see a half-built one.
	private volatile Map<String, Candidate> levels = Collections.emptyMap();
	private volatile Map<Integer, Candidate> candidates = Collections.emptyMap();
	private volatile Map<Integer, Base> bases = Collections.emptyMap();
	private volatile Preview preview;
	private volatile Reply reply;
	private volatile boolean open, close;
	// Null outside an S…D sequence, so L and C lines without a preceding S are ignored.
	private Map<String, Candidate> pendingLevels;
	private Map<Integer, Candidate> pendingCandidates;

	public synchronized void accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return;
		}
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		try
		{
			switch (f[0])
			{
				case "S":
					pendingLevels = new HashMap<>();
					pendingCandidates = new LinkedHashMap<>();
					break;
				case "L":
					if (pendingLevels != null && f.length >= 3)
					{
						for (Candidate c : entries(f[2]))
						{
							pendingLevels.put(f[1] + ":" + c.slot, c);
						}
					}
					break;
				case "C":
					if (pendingCandidates != null && f.length >= 2)
					{
						for (Candidate c : entries(f[1]))
						{
							pendingCandidates.put(c.slot, c);
						}
					}
					break;
				case "D":
					if (pendingLevels != null)
					{
						levels = Collections.unmodifiableMap(pendingLevels);
						candidates = Collections.unmodifiableMap(pendingCandidates);
					}
					pendingLevels = null;
					pendingCandidates = null;
					break;
				case "B":
					if (f.length >= 5)
					{
						int[] v = ints(f[4], ",");
						Map<Integer, Base> next = new HashMap<>(bases);
						next.put(Integer.parseInt(f[1]), new Base(Integer.parseInt(f[2]), ints(f[3], ","),
							java.util.Arrays.copyOf(v, BONUS_COUNT)));
						bases = next;
					}
					break;
				case "P":
					if (f.length >= 7)
					{
						List<Integer> used = new ArrayList<>();
						for (int l : ints(f.length > 7 ? f[7] : "", "\\."))
						{
							used.add(l);
						}
						preview = new Preview(Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3]),
							Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]), used);
					}
					break;
				case "R":
					if (f.length >= 3)
					{
						reply = new Reply("1".equals(f[1]), f[2], System.currentTimeMillis());
					}
					break;
				case "O":
					open = true;
					break;
				case "X":
					close = true;
					break;
				default:
					break;
			}
		}
		catch (NumberFormatException ignored)
		{
			// A malformed line is dropped.
		}
	}

	/** slot:obj:level,... */
	private static List<Candidate> entries(String list)
	{
		List<Candidate> out = new ArrayList<>();
		for (String e : list.split(","))
		{
			String[] p = e.split(":");
			if (p.length >= 3)
			{
				out.add(new Candidate(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
			}
		}
		return out;
	}

	private static int[] ints(String list, String sep)
	{
		if (list.isEmpty())
		{
			return new int[0];
		}
		String[] p = list.split(sep);
		int[] out = new int[p.length];
		for (int i = 0; i < p.length; i++)
		{
			out[i] = Integer.parseInt(p[i].trim());
		}
		return out;
	}

	/** Forget everything the server sent (logout, hop, plugin off). */
	public synchronized void clearState()
	{
		levels = Collections.emptyMap();
		candidates = Collections.emptyMap();
		bases = Collections.emptyMap();
		preview = null;
		reply = null;
		open = false;
		close = false;
		pendingLevels = null;
		pendingCandidates = null;
	}

	public void clearPreview()
	{
		preview = null;
	}

	/** True once after the server asked to open the panel. */
	public synchronized boolean takeOpen()
	{
		boolean o = open;
		open = false;
		return o;
	}

	/** True once after the server asked to close the panel. */
	public synchronized boolean takeClose()
	{
		boolean c = close;
		close = false;
		return c;
	}

	public Candidate candidate(int slot)
	{
		return candidates.get(slot);
	}

	public Collection<Candidate> candidates()
	{
		return candidates.values();
	}

	/**
	 * Whether an item that can't be picked is still drawn (dimmed) in the panel's grid: copies of
	 * upgradable items, which upgrades spend. Other items are left out.
	 */
	public boolean dimmed(int slot, int obj)
	{
		if (bases.containsKey(obj))
		{
			return true;
		}
		for (Candidate c : candidates.values())
		{
			if (c.obj == obj)
			{
				return true;
			}
		}
		return false;
	}

	/** The upgrade level of the item in a container slot; 0 when the slot holds another item. */
	public int level(String container, int slot, int obj)
	{
		Candidate c = levels.get(container + ":" + slot);
		if (c == null && "inv".equals(container))
		{
			c = candidates.get(slot);
		}
		return c != null && c.obj == obj ? c.level : 0;
	}

	public Preview preview()
	{
		return preview;
	}

	/** The item's bonuses at a level, or null until the server sent its base bonuses. */
	public Bonuses bonuses(int obj, int level)
	{
		Base b = bases.get(obj);
		if (b == null)
		{
			return null;
		}
		int mult = multAt(level);
		int[] v = new int[BONUS_COUNT];
		for (int i = 0; i < BONUS_COUNT; i++)
		{
			v[i] = b.values[i] > 0 ? b.values[i] * mult / 100 : b.values[i];
		}
		int nextCost = level >= b.max ? 0 : b.costs.length == 0 ? -1 : b.costs[Math.min(level, b.costs.length - 1)];
		return new Bonuses(mult, v, nextCost);
	}

	/** How much each bonus moves from the base at a level, or null when the bonuses are not known. */
	public int[] moved(int obj, int level)
	{
		Bonuses base = bonuses(obj, 0);
		Bonuses now = bonuses(obj, level);
		if (base == null || now == null)
		{
			return null;
		}
		int[] m = new int[BONUS_COUNT];
		for (int i = 0; i < BONUS_COUNT; i++)
		{
			m[i] = now.values[i] - base.values[i];
		}
		return m;
	}

	/** The reply if it arrived within the last ms milliseconds. */
	public Reply recentReply(long ms)
	{
		Reply r = reply;
		return r != null && System.currentTimeMillis() - r.at <= ms ? r : null;
	}

	/** Multiplier in percent at a level: 100 at level 0, MULT_STEP more per level. */
	static int multAt(int level)
	{
		return 100 + MULT_STEP * Math.max(0, level);
	}

	/** 100 reads "x1", 110 "x1.1", 125 "x1.25". */
	static String multText(int mult)
	{
		String s = String.format(Locale.ROOT, "%.2f", mult / 100.0).replaceAll("0+$", "");
		return "x" + (s.endsWith(".") ? s.substring(0, s.length() - 1) : s);
	}

	static String signed(int v)
	{
		return v > 0 ? "+" + v : String.valueOf(v);
	}

	/** What an upgrade costs: copies of the item itself. */
	static String costName(String itemName)
	{
		return itemName == null || itemName.isEmpty() ? "copies" : itemName;
	}

	/** The item's magic damage with the level's gain (whole percent points) added. */
	static float upgradedMdmg(float mdmg, int base, int now)
	{
		return mdmg + (now - base);
	}
}
