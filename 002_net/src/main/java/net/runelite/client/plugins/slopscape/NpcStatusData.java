package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for the {@code ~ns|} mark feed and the {@code ~nh|} max-hp feed.
 * Builds a fresh map per update so the overlay can iterate it lock-free.
 */
class NpcStatusData {
	/**
	 * One status letter plus its stack count. toString gives "P" for one stack and "V3" for three,
	 * which is the same token form that parse reads.
	 */
	static final class Mark {
		final char kind;
		final int count;

		Mark(char kind, int count) {
			this.kind = kind;
			this.count = count;
		}

		@Override
		public String toString() {
			return count > 1 ? kind + Integer.toString(count) : String.valueOf(kind);
		}
	}

	static final String PREFIX = "~ns|";
	static final String HP_PREFIX = "~nh|";

	/**
	 * The maps are never changed after they are assigned. Updates build a new map and swap the
	 * reference, so a reader always sees either the whole old map or the whole new one.
	 */
	private volatile Map<Integer, List<Mark>> marks = Collections.emptyMap();
	private volatile Map<Integer, Integer> maxHp = Collections.emptyMap();
	private volatile boolean live; // true once a mark line has been applied

	Map<Integer, List<Mark>> marks() {
		return marks;
	}

	boolean live() {
		return live;
	}

	/** The npc's max hp from the ~nh| feed, or -1 if unknown. */
	int maxHp(int index) {
		Integer h = maxHp.get(index);
		return h == null ? -1 : h;
	}

	static boolean isFeed(String message) {
		return message != null && (message.startsWith(PREFIX) || message.startsWith(HP_PREFIX));
	}

	void clear() {
		maxHp = Collections.emptyMap();
		marks = Collections.emptyMap();
		live = false;
	}

	/** Apply one feed line; false if the line is not ours. */
	boolean accept(String message) {
		if (message == null) {
			return false;
		}
		if (message.startsWith(HP_PREFIX)) {
			return acceptHp(message.substring(HP_PREFIX.length()));
		}
		// A line without the ~ns| prefix is still read as a mark body, so a bare "R" or "N|..." is
		// accepted too.
		String body = message.startsWith(PREFIX) ? message.substring(PREFIX.length()) : message;
		// "R" wipes every mark but still counts as live.
		if (body.equals("R")) {
			marks = Collections.emptyMap();
			live = true;
			return true;
		}
		if (!body.startsWith("N|")) {
			return false;
		}
		// copy-on-write: replace only the indices this line names
		Map<Integer, List<Mark>> next = new HashMap<>(marks);
		// For example, "N|12=P.V2,40=" sets npc 12 to P plus V×2 and drops npc 40. Npcs that the
		// line does not name keep their marks.
		for (String entry : body.substring(2).split(",")) {
			int eq = entry.indexOf('=');
			// This skips entries with no '=' or with an empty index.
			if (eq <= 0) {
				continue;
			}
			int index;
			try {
				index = Integer.parseInt(entry.substring(0, eq));
			} catch (NumberFormatException ex) {
				continue;
			}
			List<Mark> parsed = parse(entry.substring(eq + 1));
			if (parsed.isEmpty()) {
				next.remove(index); // no marks left: drop the npc
			} else {
				next.put(index, parsed);
			}
		}
		marks = next;
		live = true;
		return true;
	}

	private boolean acceptHp(String body) {
		int eq = body.indexOf('=');
		if (eq <= 0) {
			return false;
		}
		try {
			int index = Integer.parseInt(body.substring(0, eq));
			Map<Integer, Integer> next = new HashMap<>(maxHp);
			String value = body.substring(eq + 1).trim();
			// An empty value forgets the npc's max hp. The plugin sends this before each new npchp
			// request.
			if (value.isEmpty()) {
				next.remove(index);
			} else {
				next.put(index, Integer.parseInt(value));
			}
			maxHp = next;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Parse a comma-free, dot-separated mark string; junk tokens drop. */
	static List<Mark> parse(String text) {
		List<Mark> out = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return out;
		}
		for (String token : text.split("\\.")) {
			if (token.isEmpty() || "PVFBS".indexOf(token.charAt(0)) < 0) {
				continue;
			}
			int count = 1;
			if (token.length() > 1) {
				try {
					// A count below 1 becomes 1, and a non-numeric suffix also gives 1. So "P0"
					// and "Px" both read as a single P.
					count = Math.max(1, Integer.parseInt(token.substring(1)));
				} catch (NumberFormatException ignored) {
					count = 1;
				}
			}
			out.add(new Mark(token.charAt(0), count));
		}
		return out;
	}
}
