package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Renown task state, built from the server's "~rt|" lines:
 *   H ... D   start and end of the streamed task list
 *   C ...     one task row
 *   G ...     target name lists (monsters and objects open tasks are about)
 *   P ...     one task moved: its progress
 *   N ...     a completed task's popup
 *   S         the task list is stale
 */
public class RenownTasksData
{
	static final String PREFIX = "~rt|";

	/** Category filters: key and label. */
	static final String[][] CATEGORIES = {
		{"all", "All"},
		{"bosses", "Bosses"},
		{"skilling", "Skilling"},
		{"clues", "Clues"},
		{"pets", "Pets"},
		{"minigames", "Minigames"},
		{"diaries", "Diaries"},
		{"clog", "Collection log"},
		{"ca", "Combat Achievements"},
		{"quests", "Quests"},
		{"other", "Other"},
	};

	static final int SORT_DEFAULT = 0; // list order
	static final int SORT_REWARD = 1; // highest reward first
	static final int SORT_PROGRESS = 2; // closest to done first
	static final String[] SORT_LABELS = {"Default", "Reward", "Progress"};

	public static class Task
	{
		String id;
		String category;
		String set; // daily | weekly | league_<tier> | ...
		int progress;
		int target;
		int reward;
		boolean done;
		boolean met; // requirements met
		String needs; // ";"-joined requirements, "" = none
		String what;
		String text;
		int order;
		String haystack;

		double fraction()
		{
			return target <= 0 ? 0 : Math.min(1.0, (double) progress / target);
		}
	}

	/** One task moved by something the player did. */
	public static class Push
	{
		final String id;
		final String name;
		final int progress;
		final int target;
		final boolean done;
		boolean quiet; // server flag
		boolean board; // daily/weekly board task

		Push(String id, String name, int progress, int target, boolean done)
		{
			this.id = id;
			this.name = name;
			this.progress = progress;
			this.target = target;
			this.done = done;
		}

		double fraction()
		{
			return done ? 1.0 : Math.min(1.0, (double) progress / Math.max(1, target));
		}
	}

	/** A completed task's popup: id, renown, label and text. */
	public static class Toast
	{
		final String id;
		final int renown;
		final String label;
		final String text;

		Toast(String id, int renown, String label, String text)
		{
			this.id = id;
			this.renown = renown;
			this.label = label;
			this.text = text;
		}
	}

	private final List<Toast> toasts = new ArrayList<>();

	/** Returns the queued popups and clears the queue. */
	public synchronized List<Toast> takeToasts()
	{
		List<Toast> out = new ArrayList<>(toasts);
		toasts.clear();
		return out;
	}

	// f: 1 id, 2 renown, 3 label, 4 text
	private void toast(String[] f)
	{
		// A popup needs 5 fields. A non-numeric renown drops it.
		if (f.length < 5) return;
		try
		{
			toasts.add(new Toast(f[1], Integer.parseInt(f[2]), f[3], f[4]));
		}
		catch (NumberFormatException ignore) {}
	}

	/**
	 * The published collections are swapped whole, never edited. Unlocked readers see either the
	 * old list or the new one. push() still edits Task fields in place.
	 */
	private volatile List<Task> tasks = Collections.emptyList();
	private volatile Map<String, Task> byId = Collections.emptyMap();
	/**
	 * Non-null only between H and D. C rows outside that window are dropped.
	 */
	private List<Task> building;
	/** Monster and object names some open task is about. */
	private volatile Set<String> npcs = Collections.emptySet();
	private volatile Set<String> locs = Collections.emptySet();
	private Set<String> buildingNpcs;
	private Set<String> buildingLocs;
	private volatile boolean stale = true;
	/** True once the first full H..D list has been applied. */
	private volatile boolean synced;

	/** Apply one line. Returns the progress update when it carries one. */
	public synchronized Push accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX)) return null;
		// payload: 0 op, then op-specific
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		switch (f[0])
		{
			// A new H discards any unfinished list.
			case "H":
				building = new ArrayList<>();
				return null;
			case "C":
				// f: 1 id, 2 category, 3 set, 4 progress, 5 target, 6 reward,
				//    7 done, 8 met, 9 needs(;-joined), 10 what, 11 text
				if (building != null && f.length >= 12)
				{
					Task t = row(f);
					if (t != null)
					{
						// Position in the stream, used as the final sort tiebreak.
						t.order = building.size();
						building.add(t);
					}
				}
				return null;
			// D without H is ignored. With duplicate ids, the list keeps both rows and the map
			// keeps the last one.
			case "D":
				if (building != null)
				{
					Map<String, Task> map = new HashMap<>();
					for (Task t : building) map.put(t.id, t);
					tasks = Collections.unmodifiableList(building);
					byId = map;
					building = null;
					// Fresh and synced only change once a complete list lands.
					stale = false;
					synced = true;
				}
				return null;
			case "G":
				targets(f);
				return null;
			case "P":
				return push(f);
			case "N":
				toast(f);
				return null;
			case "S":
				stale = true;
				return null;
			default:
				return null;
		}
	}

	private static Task row(String[] f)
	{
		try
		{
			Task t = new Task();
			t.id = f[1];
			t.category = f[2];
			t.set = f[3];
			t.progress = Integer.parseInt(f[4]);
			// Progress is not capped, but fraction() caps at 1.
			t.target = Math.max(1, Integer.parseInt(f[5]));
			t.reward = Integer.parseInt(f[6]);
			t.done = "1".equals(f[7]);
			t.met = "1".equals(f[8]);
			// "-" on the wire means no requirements.
			t.needs = "-".equals(f[9]) ? "" : f[9];
			t.what = f[10];
			t.text = f[11];
			// Lower-cased once here, so searching only lower-cases the query.
			t.haystack = (t.text + " " + t.what + " " + t.id + " "
				+ label(t.category) + " " + setLabel(t.set)).toLowerCase(Locale.ROOT);
			return t;
		}
		catch (NumberFormatException e)
		{
			return null; // a malformed row is skipped
		}
	}

	/**
	 * A G list is published only at D, and only if H started it. Repeated n or l lines add to the
	 * same set.
	 */
	private void targets(String[] f)
	{
		// G H | n name,.. | l name,.. | D
		if (f.length < 2) return;
		switch (f[1])
		{
			case "H":
				buildingNpcs = new HashSet<>();
				buildingLocs = new HashSet<>();
				break;
			case "n":
			case "l":
				Set<String> into = "n".equals(f[1]) ? buildingNpcs : buildingLocs;
				if (into != null && f.length >= 3)
				{
					for (String name : f[2].split(","))
					{
						// split(",") drops trailing empties but not inner ones such as "a,,b".
						if (!name.isEmpty()) into.add(name);
					}
				}
				break;
			case "D":
				if (buildingNpcs != null)
				{
					npcs = Collections.unmodifiableSet(buildingNpcs);
					locs = Collections.unmodifiableSet(buildingLocs);
				}
				buildingNpcs = null;
				buildingLocs = null;
				break;
		}
	}

	/**
	 * Updates the stored task in place. An id missing from the list still yields a Push, with
	 * board false.
	 */
	private Push push(String[] f)
	{
		// P id progress target done title [quiet]
		if (f.length < 6) return null;
		try
		{
			int progress = Integer.parseInt(f[2]);
			int target = Math.max(1, Integer.parseInt(f[3]));
			boolean done = "1".equals(f[4]);
			Task t = byId.get(f[1]);
			if (t != null)
			{
				t.progress = progress;
				t.done = done;
			}
			Push p = new Push(f[1], f[5], progress, target, done);
			// Quiet is an optional seventh field.
			p.quiet = f.length > 6 && "1".equals(f[6]);
			p.board = t != null && ("daily".equals(t.set) || "weekly".equals(t.set));
			return p;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public void clear()
	{
		synchronized (this)
		{
			tasks = Collections.emptyList();
			byId = Collections.emptyMap();
			npcs = Collections.emptySet();
			locs = Collections.emptySet();
			building = null;
			stale = true;
			synced = false;
			toasts.clear();
		}
	}

	public boolean isStale()
	{
		return stale;
	}

	/** True once a full task list has arrived. */
	public boolean isSynced()
	{
		return synced;
	}

	public List<Task> all()
	{
		return tasks;
	}

	/** True when any open task is about an NPC with this lower-case name. */
	public boolean npcTarget(String lowerName)
	{
		return npcs.contains(lowerName);
	}

	/** Same for object names. */
	public boolean locTarget(String lowerName)
	{
		return locs.contains(lowerName);
	}

	public int targetCount()
	{
		return npcs.size() + locs.size();
	}

	static String[] words(String query)
	{
		// A null or blank query gives no words, and no words match every task.
		String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
		return q.isEmpty() ? new String[0] : q.split("\\s+");
	}

	static boolean matches(Task t, String[] words)
	{
		for (String w : words)
		{
			if (!t.haystack.contains(w)) return false;
		}
		return true;
	}

	static boolean inCategory(Task t, String category)
	{
		// A task with an unknown category shows only under "all".
		return "all".equals(category) || category.equals(t.category);
	}

	/** Filtered and sorted tasks. */
	public List<Task> view(String category, String query, int sort, boolean hideDone)
	{
		String[] w = words(query);
		List<Task> out = new ArrayList<>();
		for (Task t : tasks)
		{
			if (!inCategory(t, category) || !matches(t, w)) continue;
			if (hideDone && t.done) continue;
			out.add(t);
		}
		// Open tasks come first (false sorts before true), then the chosen key, then stream order.
		Comparator<Task> c = Comparator.comparing(t -> t.done);
		if (sort == SORT_REWARD) c = c.thenComparing(t -> -t.reward);
		else if (sort == SORT_PROGRESS) c = c.thenComparing(t -> -t.fraction());
		c = c.thenComparingInt(t -> t.order);
		out.sort(c);
		return out;
	}

	/** Per-category counts under the current query (index 0 = All). */
	public int[] counts(String query, boolean hideDone)
	{
		String[] w = words(query);
		int[] n = new int[CATEGORIES.length];
		for (Task t : tasks)
		{
			if (hideDone && t.done) continue;
			if (!matches(t, w)) continue;
			n[0]++;
			for (int i = 1; i < CATEGORIES.length; i++)
			{
				// A task with an unknown category counts toward All only.
				if (CATEGORIES[i][0].equals(t.category)) n[i]++;
			}
		}
		return n;
	}

	static int categoryIndex(String key)
	{
		for (int i = 0; i < CATEGORIES.length; i++)
		{
			if (CATEGORIES[i][0].equals(key)) return i;
		}
		return 0;
	}

	static String label(String category)
	{
		return CATEGORIES[categoryIndex(category)][1];
	}

	static String setLabel(String set)
	{
		if ("daily".equals(set)) return "Daily board";
		if ("weekly".equals(set)) return "Weekly board";
		// "league_gold" becomes "League (Gold)", and a bare "league_" becomes "League ()".
		if (set.startsWith("league_"))
		{
			String tier = set.substring("league_".length());
			return "League (" + (tier.isEmpty() ? ""
				: Character.toUpperCase(tier.charAt(0)) + tier.substring(1)) + ")";
		}
		return set;
	}

	/** Requirement line: what, set and needs (when any). */
	static String requirement(Task t)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(t.what).append("  -  ").append(setLabel(t.set));
		if (!t.needs.isEmpty())
		{
			sb.append("  -  Needs ").append(t.needs.replace(";", ", "));
		}
		return sb.toString();
	}

}
