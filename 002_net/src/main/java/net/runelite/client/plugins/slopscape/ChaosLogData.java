package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local copy of the chaos log profile, built from {@code ~cx|} messages: an H line starts a
 * page, the following lines fill it in and a D line publishes it as an immutable page.
 */
public class ChaosLogData
{
	/**
	 * Every message handled by accept must begin with this exact prefix; anything else is left for
	 * other handlers.
	 */
	public static final String PREFIX = "~cx|";
	public static final String TITLE_COLOUR = "d44a00";
	private static final String TITLE_OPEN = "<col=" + TITLE_COLOUR + ">";
	private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] ROMAN_TEXT = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	/** Restrictions in page order; the wire carries counts in this order. */
	public static final String[] RESTRICTIONS = {"No Prayer", "No Food", "One Style", "No Perks"};
	/** Compact restriction badges, indexed like {@link #RESTRICTIONS}. */
	public static final String[] BADGES = {"Pr", "Fd", "St", "Pk"};

	/** Lowest tier counted by the high-tier sums. */
	public static final int TITLE_TIER = 3;

	/** One boss: unlock, records and trophies, plus streak state and the per-restriction clears. */
	public static final class Boss
	{
		public final String name;
		public final int unlocked;
		public final int highest;
		public final int[] kc;
		public final int[] best;
		/** Trophy bits, bit 0 for tier 1. */
		public final int mask;
		/**
		 * Streak, trim and the fields below are set in place by later S, X, M and N lines, so they
		 * are only written while the page is being built.
		 */
		public int streak;
		public int bestStreak;
		public boolean trim;
		/** Clears per restriction, indexed like {@link #RESTRICTIONS}, then by tier. */
		public final int[][] restricted = new int[RESTRICTIONS.length][5];
		/** Mirror clears per tier. */
		public final int[] mirror = new int[6];
		public int mirrorBest;
		public int mirrorTime;
		public int nightmareUnlocked;
		public int nightmareHighest;
		public int nightmareKills;
		public boolean dragonTrophy;
		/** Nightmare rank; 0 = unranked. */
		public int nightmareRank;
		public int leaderTier;
		/** The board leader, "" when unknown. */
		public String leaderName = "";

		/**
		 * The kc and best arrays are stored as given; from B lines they always hold five entries,
		 * one per tier.
		 */
		Boss(String name, int unlocked, int highest, int[] kc, int[] best, int mask)
		{
			this.name = name;
			this.unlocked = unlocked;
			this.highest = highest;
			this.kc = kc;
			this.best = best;
			this.mask = mask;
		}

		/** Highest enterable tier, counting nightmare unlocks. */
		public int enterUpTo()
		{
			return Math.max(unlocked, nightmareUnlocked);
		}

		public boolean trophy(int tier)
		{
			// Tiers outside 1 to 5 are never trophies, so a shift past bit 4 is never tested.
			return tier >= 1 && tier <= 5 && (mask & (1 << (tier - 1))) != 0;
		}

		/** Clears with a restriction on, all tiers. */
		public int restrictedKills(int r)
		{
			int sum = 0;
			for (int k : restricted[r])
			{
				sum += k;
			}
			return sum;
		}

		/** Clears with a restriction on at tier 3+. */
		public int restrictedHigh(int r)
		{
			int sum = 0;
			for (int t = TITLE_TIER; t <= 5; t++)
			{
				// Restriction clears are indexed by tier minus one, so tiers 3 to 5 are slots 2 to
				// 4.
				sum += restricted[r][t - 1];
			}
			return sum;
		}

		/** Mirror clears, all tiers. */
		public int mirrorKills()
		{
			int sum = 0;
			for (int k : mirror)
			{
				sum += k;
			}
			return sum;
		}

		/** Mirror clears at tier 3+. */
		public int mirrorHigh()
		{
			int sum = 0;
			for (int t = TITLE_TIER; t <= 5; t++)
			{
				// Mirror clears are indexed by the tier number itself, unlike restricted, so tiers
				// 3 to 5 are slots 3 to 5 and slot 0 is only counted by mirrorKills.
				sum += mirror[t];
			}
			return sum;
		}

		public int trophies()
		{
			// Only the five tier bits are counted; higher bits in the mask are ignored.
			return Integer.bitCount(mask & 0x1f);
		}
	}

	/** One affix combination killed on a boss at a tier. */
	public static final class AffixKill
	{
		public final String boss;
		public final String tier;
		public final String[] codes;

		AffixKill(String boss, String tier, String[] codes)
		{
			this.boss = boss;
			this.tier = tier;
			this.codes = codes;
		}

		/** The combo in short form: "FL+ST+AB". */
		public String shortForm()
		{
			return String.join("+", codes);
		}

		/** The line text: "&lt;boss&gt; &lt;tier&gt;: FL+ST+AB". */
		public String text()
		{
			return boss + " " + tier + ": " + shortForm();
		}
	}

	/** One affix: its code, name and counter. */
	public static final class AffixInfo
	{
		public final String code;
		public final String name;
		public final String counter;

		AffixInfo(String code, String name, String counter)
		{
			this.code = code;
			this.name = name;
			this.counter = counter;
		}
	}

	/** One Gauntlet Rush season: your standing plus the season roster. */
	public static final class Rush
	{
		public final String label;
		public final int tier;
		public final int bosses;
		/** Your best clear ticks; 0 = not finished. */
		public final int best;
		/** Your rank on the board; 0 = unranked. */
		public final int rank;
		public final int finishes;

		/** The season roster, in arrival order. */
		public final List<String> roster = new ArrayList<> ();

		Rush(String label, int tier, int bosses, int best, int rank, int finishes)
		{
			this.label = label;
			this.tier = tier;
			this.bosses = bosses;
			this.best = best;
			this.rank = rank;
			this.finishes = finishes;
		}

		public String text()
		{
			return "Gauntlet " + label + ": Chaos " + roman(tier) + ", "
				+ bosses + " bosses, "
				+ (best > 0 ? "best " + time(best) + (rank > 0 ? " (#" + rank + ")" : "") : "not finished");
		}
	}

	/** Everything the tabs render, decoded once per arrival and shared immutably after. */
	public static final class Page
	{
		public final int tiers;
		public final int bossTotal;
		public final List<Boss> bosses;
		public final boolean rune;
		public final int atFive;
		/** The active title name, null when none. */
		public final String chosen;
		/** Earned titles, in arrival order. */
		public final List<String> titles;
		public final int streak;
		public final int bestStreak;
		public final int trims;
		/** Per-restriction boss counts, indexed like {@link #RESTRICTIONS}. */
		public final int[] challengeBosses;
		public final int challengeNeed;
		public final int mirrorBosses;
		public final int mirrorNeed;
		public final int mirrorCap;
		public final int mirrorRanks;
		/** Every affix kill combination, in arrival order. */
		public final java.util.List<AffixKill> affixKills;
		/** Affix names and counters, in arrival order. */
		public final java.util.List<AffixInfo> affixInfo;
		/** Gauntlet Rush standing, null when none was sent. */
		public final Rush rush;

		Page(int tiers, int bossTotal, List<Boss> bosses, boolean rune, int atFive,
			String chosen, List<String> titles, int streak, int bestStreak, int trims,
			int[] challengeBosses, int challengeNeed, int mirrorRanks, int mirrorBosses,
			int mirrorNeed, int mirrorCap,
			List<AffixKill> affixKills, List<AffixInfo> affixInfo, Rush rush)
		{
			this.rush = rush;
			this.affixKills = java.util.Collections.unmodifiableList(affixKills);
			this.affixInfo = java.util.Collections.unmodifiableList(affixInfo);
			this.mirrorCap = mirrorCap;
			this.mirrorRanks = mirrorRanks;
			this.tiers = tiers;
			this.bossTotal = bossTotal;
			this.bosses = Collections.unmodifiableList(bosses);
			this.rune = rune;
			this.atFive = atFive;
			this.chosen = chosen;
			this.titles = Collections.unmodifiableList(titles);
			this.streak = streak;
			this.bestStreak = bestStreak;
			this.trims = trims;
			this.challengeBosses = challengeBosses;
			this.challengeNeed = challengeNeed;
			this.mirrorBosses = mirrorBosses;
			this.mirrorNeed = mirrorNeed;
		}
	}

	/**
	 * The title roster is read from other threads without the lock, so it is a concurrent map.
	 */
	private final Map<String, String> roster = new ConcurrentHashMap<> ();
	/**
	 * Page and version are read without the lock, so they are volatile; a published page is never
	 * changed after D.
	 */
	private volatile Page page;
	private volatile int version;
	/** The page being built (D commits it). */
	private int bTiers;
	private int bBossTotal;
	private List<Boss> bBosses;
	private boolean bRune;
	private int bAtFive;
	private String bChosen;
	private List<String> bTitles;
	private int bStreak;
	private int bBestStreak;
	private int bTrims;
	private int[] bChallengeBosses = new int[RESTRICTIONS.length];
	private int bChallengeNeed;
	private int bMirrorRanks;
	private int bMirrorBosses;
	private int bMirrorNeed;
	private int bMirrorCap;
	private java.util.List<AffixKill> bAffixKills = new java.util.ArrayList<> ();
	private java.util.List<AffixInfo> bAffixInfo = new java.util.ArrayList<> ();
	private Rush bRush;

	/** Folds one {@code ~cx|} message; H starts a page and D publishes it. */
	public synchronized boolean accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return false;
		}
		// The -1 limit keeps trailing empty fields, so field indexes stay aligned; "~cx|T|" gives
		// ["T", ""].
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		// num and nums throw on bad numbers and short lines can index past the end; either way
		// only this line is skipped.
		try
		{
			switch (f[0])
			{
				case "H":
					roster.clear();
					// The tier count defaults to 5 and is clamped to 1..5.
					bTiers = Math.max(1, Math.min(5, num(f, 2, 5)));
					bBossTotal = num(f, 3, 0);
					bBosses = new ArrayList<> ();
					bRune = false;
					bAtFive = 0;
					bChosen = null;
					bTitles = new ArrayList<> ();
					bStreak = 0;
					bBestStreak = 0;
					bTrims = 0;
					bChallengeBosses = new int[RESTRICTIONS.length];
					bChallengeNeed = 0;
					bMirrorRanks = 0;
					bMirrorBosses = 0;
					bMirrorNeed = 0;
					bMirrorCap = 0;
					bAffixKills = new java.util.ArrayList<> ();
					bAffixInfo = new java.util.ArrayList<> ();
					bRush = null;
					break;
				case "B":
					// bBosses is null before the first H and after each D, so page lines outside
					// an H..D span are dropped.
					if (bBosses != null && f.length >= 7)
					{
						bBosses.add(new Boss(f[1], num(f, 2, 0), num(f, 3, 0),
							nums(f[4]), nums(f[5]), num(f, 6, 0)));
					}
					break;
				case "R":
					if (bBosses != null)
					{
						bRune = num(f, 1, 0) != 0;
						bAtFive = num(f, 2, 0);
						// The total never drops below the count given on the H line.
						bBossTotal = Math.max(bBossTotal, num(f, 3, 0));
					}
					break;
				case "A":
					if (bBosses != null)
					{
						bStreak = Math.max(0, num(f, 1, 0));
						bBestStreak = Math.max(0, num(f, 2, 0));
						bTrims = Math.max(0, num(f, 3, 0));
					}
					break;
				case "X":
					if (bBosses != null && f.length >= 2 + RESTRICTIONS.length)
					{
						for (Boss b : bBosses)
						{
							if (b.name.equals(f[1]))
							{
								for (int r = 0; r < RESTRICTIONS.length; r++)
								{
									b.restricted[r] = nums(f[2 + r]);
								}
							}
						}
					}
					break;
				case "Q":
					if (bBosses != null)
					{
						for (int r = 0; r < RESTRICTIONS.length; r++)
						{
							bChallengeBosses[r] = Math.max(0, num(f, 1 + r, 0));
						}
						bChallengeNeed = Math.max(0, num(f, 1 + RESTRICTIONS.length, 0));
					}
					break;
				case "M":
					if (bBosses != null && f.length >= 5)
					{
						for (Boss b : bBosses)
						{
							if (b.name.equals(f[1]))
							{
								// Mirror rows carry six entries, one more than the five-entry
								// per-tier rows.
								System.arraycopy(nums(f[2], 6), 0, b.mirror, 0, 6);
								b.mirrorBest = Math.max(0, num(f, 3, 0));
								b.mirrorTime = Math.max(0, num(f, 4, 0));
							}
						}
					}
					break;
				case "N":
					if (bBosses != null && f.length >= 9)
					{
						for (Boss b : bBosses)
						{
							if (b.name.equals(f[1]))
							{
								b.nightmareUnlocked = Math.max(0, num(f, 2, 0));
								b.nightmareHighest = Math.max(0, num(f, 3, 0));
								b.nightmareKills = Math.max(0, num(f, 4, 0));
								b.dragonTrophy = num(f, 5, 0) != 0;
								b.nightmareRank = Math.max(0, num(f, 6, 0));
								b.leaderTier = Math.max(0, num(f, 7, 0));
								// A "-" leader means none, kept as "" rather than null.
								b.leaderName = f[8].equals("-") ? "" : f[8];
							}
						}
					}
					break;
				case "K":
					if (bBosses != null && f.length >= 4 && !f[3].isEmpty())
					{
						bAffixKills.add(new AffixKill(f[1], f[2], f[3].split(",")));
					}
					break;
				case "P":
					if (bBosses != null && f.length >= 4 && !f[1].isEmpty())
					{
						bAffixInfo.add(new AffixInfo(f[1], f[2], f[3]));
					}
					break;
				case "W":
					if (bBosses != null && f.length >= 7 && !f[1].isEmpty())
					{
						bRush = new Rush(f[1], Math.max(0, num(f, 2, 0)),
							Math.max(0, num(f, 3, 0)), Math.max(0, num(f, 4, 0)),
							Math.max(0, num(f, 5, 0)), Math.max(0, num(f, 6, 0)));
					}
					break;
				case "G":
					// A roster name needs a W line earlier in the same page; otherwise it is
					// dropped.
					if (bBosses != null && bRush != null && f.length >= 3 && !f[2].isEmpty())
					{
						bRush.roster.add(f[2]);
					}
					break;
				case "Y":
					if (bBosses != null)
					{
						bMirrorRanks = Math.max(0, num(f, 1, 0));
						bMirrorBosses = Math.max(0, num(f, 2, 0));
						bMirrorNeed = Math.max(0, num(f, 3, 0));
						bMirrorCap = Math.max(0, num(f, 4, 0));
					}
					break;
				case "S":
					if (bBosses != null && f.length >= 5)
					{
						for (Boss b : bBosses)
						{
							if (b.name.equals(f[1]))
							{
								b.streak = Math.max(0, num(f, 2, 0));
								b.bestStreak = Math.max(0, num(f, 3, 0));
								b.trim = num(f, 4, 0) != 0;
							}
						}
					}
					break;
				case "C":
					if (bBosses != null)
					{
						bChosen = f.length > 1 && !f[1].isEmpty() && !f[1].equals("-") ? f[1] : null;
					}
					break;
				case "T":
					if (bBosses != null && f.length > 1 && !f[1].isEmpty())
					{
						bTitles.add(f[1]);
					}
					break;
				case "L":
					// L lines are not tied to a page: they update titles at any time, and the next
					// H clears them all.
					if (f.length > 2 && !f[1].isEmpty())
					{
						// An empty or "-" title removes the player's entry.
						if (f[2].isEmpty() || f[2].equals("-"))
						{
							roster.remove(key(f[1]));
						}
						else
						{
							roster.put(key(f[1]), f[2]);
						}
					}
					break;
				case "D":
					if (bBosses != null)
					{
						// The boss total is at least the number of B lines received. The lists are
						// handed over without copying, which is why they are nulled below, ending
						// the build.
						page = new Page(bTiers, Math.max(bBossTotal, bBosses.size()), bBosses,
							bRune, bAtFive, bChosen, bTitles, bStreak, bBestStreak, bTrims, bChallengeBosses, bChallengeNeed, bMirrorRanks,
							bMirrorBosses, bMirrorNeed, bMirrorCap, bAffixKills, bAffixInfo, bRush);
						bBosses = null;
						bTitles = null;
					}
					break;
			}
		}
		catch (RuntimeException ignored)
		{
			// a malformed line never takes the rest of the arrival down
		}
		// Every prefixed message counts as consumed and bumps the version, even when ignored or
		// malformed.
		version++;
		return true;
	}

	private static int num(String[] f, int i, int fallback)
	{
		// A missing or empty field gives the fallback; a non-number throws, and accept catches it.
		return i < f.length && !f[i].isEmpty() ? Integer.parseInt(f[i].trim()) : fallback;
	}

	/** Five-entry csv; surplus entries are dropped and malformed ones count as 0. */
	private static int[] nums(String csv)
	{
		return nums(csv, 5);
	}

	private static int[] nums(String csv, int n)
	{
		int[] out = new int[n];
		// Missing and negative entries become 0: "3,-2,x" gives [3, 0, 0, 0, 0].
		String[] parts = csv.split(",");
		for (int i = 0; i < out.length && i < parts.length; i++)
		{
			try
			{
				out[i] = Math.max(0, Integer.parseInt(parts[i].trim()));
			}
			catch (NumberFormatException ex)
			{
				out[i] = 0;
			}
		}
		return out;
	}

	/** The latest page, or null until one arrives. */
	public Page page()
	{
		return page;
	}

	public int version()
	{
		return version;
	}

	public synchronized void clear()
	{
		roster.clear();
		page = null;
		bBosses = null;
		bTitles = null;
		version++;
	}

	public int rosterSize()
	{
		return roster.size();
	}

	/** The earned title for a player name (raw chat name or plain), or null. */
	public String titleFor(String displayName)
	{
		return displayName == null ? null : roster.get(key(displayName));
	}

	/**
	 * A chat name with its title inserted after any leading icons; null when no title applies
	 * or the name already carries one.
	 */
	public String retitle(String chatName)
	{
		if (chatName == null || chatName.isEmpty() || roster.isEmpty() || chatName.contains(TITLE_OPEN))
		{
			return null;
		}
		int at = 0;
		// Leading <img=...> icons are stepped over so the lookup sees the bare name; an unclosed
		// tag stops the scan.
		while (chatName.startsWith("<img=", at))
		{
			int end = chatName.indexOf('>', at);
			if (end < 0)
			{
				break;
			}
			at = end + 1;
		}
		String title = titleFor(chatName.substring(at));
		if (title == null)
		{
			return null;
		}
		// Angle brackets in the title become parentheses so it cannot open tags. "<img=2>Bob" with
		// title "Ace" gives "<img=2><col=d44a00>Ace</col> Bob".
		return chatName.substring(0, at) + TITLE_OPEN + title.replace('<', '(').replace('>', ')') + "</col> " + chatName.substring(at);
	}

	static String key(String name)
	{
		// Tags are stripped, non-breaking spaces and underscores become spaces, then the name is
		// lowercased: "<img=1>Foo_Bar" gives "foo bar".
		return name.replaceAll("<[^>]*>", "").replace('\u00a0', ' ').replace('_', ' ').trim()
			.toLowerCase(Locale.ROOT);
	}

	public static String time(int ticks)
	{
		if (ticks <= 0)
		{
			return "-";
		}
		// One tick is six tenths of a second: 123 ticks give 738 tenths, shown as "1:13.8".
		int tenths = ticks * 6;
		return (tenths / 600) + ":" + String.format("%02d", (tenths / 10) % 60) + "." + (tenths % 10);
	}

	public static String roman(int tier)
	{
		if (tier <= 0)
		{
			return "0";
		}
		// Numbers from 4000 up have no standard numeral and are shown as digits; 14 gives "XIV".
		if (tier >= 4000)
		{
			return String.valueOf(tier);
		}
		StringBuilder sb = new StringBuilder();
		int left = tier;
		for (int i = 0; i < ROMAN_VALUES.length; i++)
		{
			while (left >= ROMAN_VALUES[i])
			{
				sb.append(ROMAN_TEXT[i]);
				left -= ROMAN_VALUES[i];
			}
		}
		return sb.toString();
	}
}
