package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure model of the server's Tool Belt state, fed from the ~tb|-prefixed chat
 * messages. No client types.
 *
 * The server sends three phases: the kind catalogue, the belt assignment, and a
 * teleport reply. The catalogue and the belt each commit on their final message
 * (E or D), so readers never see a half-updated snapshot.
 */
public class ToolBeltData
{
	static final String PREFIX = "~tb|";

	/** The perk that unlocks the belt. */
	static final String PERK_NAME = "Tool Belt";

	/** The status line shown when the belt perk is not learnt. */
	static final String LOCKED_TEXT = "Tool Belt perk: General, tier 2, 100 Renown";

	/** One tool kind: its slot, its key and display label, and the item variants as the
	 *  server's objects. */
	public static class Kind
	{
		final int slot;
		final String key;
		final String label;
		final List<Integer> objs = new ArrayList<>();

		Kind(int slot, String key, String label)
		{
			this.slot = slot;
			this.key = key;
			this.label = label;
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

	// The live catalogue and belt, readable from the client thread across a re-sync.
	private volatile List<Kind> kinds = Collections.emptyList();
	private volatile Map<Integer, String> kindByObj = Collections.emptyMap();
	/**
	 * Null outside an H…E sequence, so C and CX lines arriving without a preceding H are ignored.
	 */
	private List<Kind> pendingKinds;

	private volatile int rank;
	private volatile int cap;
	private volatile Map<Integer, Integer> belt = Collections.emptyMap();
	private volatile boolean hasState;
	private Map<Integer, Integer> pendingBelt;
	private int pendingRank;
	private int pendingCap;

	private volatile Reply reply;

	public synchronized void accept(String message)
	{
		if (message == null || !message.startsWith(PREFIX))
		{
			return;
		}
		// The -1 limit keeps trailing empty fields, so "~tb|C|3|k|L|" gives five fields with an
		// empty id list.
		String[] f = message.substring(PREFIX.length()).split("\\|", -1);
		try
		{
			switch (f[0])
			{
				case "H": // catalogue handshake: fresh kind set
					pendingKinds = new ArrayList<>();
					break;
				case "C": // ~tb|C|slot|key|label|obj.obj (ids may be missing)
					if (pendingKinds != null && f.length >= 4)
					{
						Kind k = new Kind(Integer.parseInt(f[1]), f[2], f[3]);
						if (f.length >= 5)
						{
							addIds(k, f[4]);
						}
						pendingKinds.add(k);
					}
					break;
				case "CX": // ~tb|CX|slot|obj.obj — more ids for a kind already sent
					if (pendingKinds != null && f.length >= 3)
					{
						int slot = Integer.parseInt(f[1]);
						for (Kind k : pendingKinds)
						{
							if (k.slot == slot)
							{
								// Every pending kind with that slot gets the ids, not only the
								// first.
								addIds(k, f[2]);
							}
						}
					}
					break;
				case "E": // end: adopt the catalogue, sorted by slot
					if (pendingKinds != null)
					{
						pendingKinds.sort((a, b) -> Integer.compare(a.slot, b.slot));
						Map<Integer, String> byObj = new HashMap<>();
						for (Kind k : pendingKinds)
						{
							for (int obj : k.objs)
							{
								// An object listed under two kinds maps to the one with the later
								// slot, since put overwrites.
								byObj.put(obj, k.key);
							}
						}
						kinds = Collections.unmodifiableList(pendingKinds);
						kindByObj = byObj;
						pendingKinds = null;
					}
					break;
				case "S": // start of a belt snapshot
					pendingRank = Integer.parseInt(f[1]);
					// Cap is 0 when the S line has no third field.
					pendingCap = f.length >= 3 ? Integer.parseInt(f[2]) : 0;
					pendingBelt = new HashMap<>();
					break;
				// Example: "~tb|B|1:100,2:200" puts slot 1→100 and slot 2→200; a repeated slot
				// keeps its last object.
				case "B": // ~tb|B|slot:obj,slot:obj,...
					if (pendingBelt != null && f.length >= 2 && !f[1].isEmpty())
					{
						for (String item : f[1].split(","))
						{
							String[] p = item.split(":");
							if (p.length >= 2)
							{
								// A bad number stops the rest of this line, but pairs already put
								// stay in the pending belt.
								pendingBelt.put(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
							}
						}
					}
					break;
				case "D": // end of the belt snapshot
					if (pendingBelt != null)
					{
						rank = pendingRank;
						cap = pendingCap;
						belt = Collections.unmodifiableMap(pendingBelt);
						hasState = true;
						pendingBelt = null;
					}
					break;
				case "R": // ~tb|R|ok|text, ok is "1" on success
					if (f.length >= 3)
					{
						// Stamped on arrival; recentReply measures its age from this time.
						reply = new Reply("1".equals(f[1]), f[2], System.currentTimeMillis());
					}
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

	private static void addIds(Kind k, String ids)
	{
		for (String id : ids.split("\\."))
		{
			if (!id.isEmpty())
			{
				k.objs.add(Integer.parseInt(id));
			}
		}
	}

	public List<Kind> kinds()
	{
		return kinds;
	}

	public boolean hasCatalog()
	{
		return !kinds.isEmpty();
	}

	public boolean hasState()
	{
		return hasState;
	}

	public String kindOf(int obj)
	{
		return kindByObj.get(obj);
	}

	public int rank()
	{
		return rank;
	}

	public int cap()
	{
		return cap;
	}

	public boolean unlocked()
	{
		// Rank 0, also the value after clearState, reads as locked.
		return rank > 0;
	}

	/** The object assigned to a slot, or -1 if empty. */
	public int objAt(int slot)
	{
		Integer obj = belt.get(slot);
		return obj == null ? -1 : obj;
	}

	public int filledCount()
	{
		return belt.size();
	}

	/** The 1-based tier of an object within its kind, or 0. */
	public static int tierOf(Kind kind, int obj)
	{
		// Example: objs [a, b, c] and obj b gives 2; an absent obj gives -1 + 1 = 0.
		return kind.objs.indexOf(obj) + 1;
	}

	/** The reply still showable if it arrived within maxMs, else null. */
	public Reply recentReply(long maxMs)
	{
		Reply r = reply;
		// Example: with maxMs 3000, a reply is returned until it is three seconds old, then null.
		return r != null && System.currentTimeMillis() - r.at < maxMs ? r : null;
	}

	/** Forget the player state (logout): the catalogue survives, the belt and reply do not. */
	public synchronized void clearState()
	{
		// pendingKinds and the catalogue are untouched, so a catalogue transfer in progress can
		// still finish.
		rank = 0;
		cap = 0;
		belt = Collections.emptyMap();
		hasState = false;
		pendingBelt = null;
		reply = null;
	}
}
