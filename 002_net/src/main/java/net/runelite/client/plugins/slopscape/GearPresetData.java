package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The gear presets the server keeps for the player, decoded from {@code ~gp|} game messages:
 * <pre>
 * ~gp|H|owned              a full list follows; owned is 1 when the player has the presets unlocked
 * ~gp|P|slot|name|wearing|pack|obj.obj...   one saved preset (slot 1..5; an empty name is unnamed)
 * ~gp|E                    the list is complete
 * </pre>
 * Switching, saving and naming are {@code ::gear} commands; nothing is applied locally but a name.
 */
public class GearPresetData
{
	static final String PREFIX = "~gp|";
	static final int SLOTS = 5;
	static final int MAX_NAME = 14;

	/** One saved loadout. */
	public static final class Preset
	{
		final int slot;
		final boolean wearing;
		/** The worn items' ids, the first the one the row shows. */
		final int[] worn;
		/** How many pack (inventory) items it keeps. */
		final int pack;

		Preset(int slot, boolean wearing, int[] worn, int pack)
		{
			this.slot = slot;
			this.wearing = wearing;
			this.worn = worn;
			this.pack = pack;
		}

		/** The item shown on the row, or -1 when nothing is worn. */
		int icon()
		{
			return worn.length > 0 ? worn[0] : -1;
		}
	}

	private volatile boolean owned;
	private volatile Map<Integer, Preset> presets = new TreeMap<>();
	private final Map<Integer, String> names = new TreeMap<>();
	private Map<Integer, Preset> pending;

	public boolean owned()
	{
		return owned;
	}

	public Preset preset(int slot)
	{
		return presets.get(slot);
	}

	/** The saved presets in slot order. */
	public List<Preset> presets()
	{
		return new ArrayList<>(presets.values());
	}

	/** The lowest empty slot, or 0 when all are taken. */
	public int firstFree()
	{
		Map<Integer, Preset> now = presets;
		for (int s = 1; s <= SLOTS; s++)
		{
			if (!now.containsKey(s))
			{
				return s;
			}
		}
		return 0;
	}

	public synchronized boolean named(int slot)
	{
		return names.containsKey(slot);
	}

	/** The preset's name, or "Preset N" when it has none. */
	public synchronized String name(int slot)
	{
		return names.getOrDefault(slot, "Preset " + slot);
	}

	/** A name set here shows at once, before the server confirms it; an empty name unnames the slot. */
	public synchronized void setName(int slot, String name)
	{
		if (name == null || name.isEmpty())
		{
			names.remove(slot);
		}
		else
		{
			names.put(slot, name);
		}
	}

	/** A typed name as it may be sent: printable characters but the field separators, trimmed, at most 14. */
	static String cleanName(String typed)
	{
		StringBuilder b = new StringBuilder();
		for (char c : (typed == null ? "" : typed).toCharArray())
		{
			if (c >= ' ' && c < 127 && c != '|' && c != '"' && c != '\\')
			{
				b.append(c);
			}
		}
		String s = b.toString().trim();
		return s.length() > MAX_NAME ? s.substring(0, MAX_NAME).trim() : s;
	}

	static String switchCommand(int slot)
	{
		return "gear wear " + slot;
	}

	static String saveCommand(int slot)
	{
		return "gear save " + slot;
	}

	static String nameCommand(int slot, String name)
	{
		return "gear name " + slot + (name.isEmpty() ? "" : " " + name);
	}

	static String syncCommand()
	{
		return "gear all";
	}

	/** Decode one line; a malformed line is ignored. */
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
				case "H":
					owned = "1".equals(f[1]);
					pending = new TreeMap<>();
					names.clear();
					break;
				case "P":
					if (pending != null)
					{
						int slot = Integer.parseInt(f[1]);
						if (slot < 1 || slot > SLOTS)
						{
							return;
						}
						int[] worn = f[5].isEmpty() ? new int[0] : Arrays.stream(f[5].split("\\.")).mapToInt(Integer::parseInt).toArray();
						pending.put(slot, new Preset(slot, "1".equals(f[3]), worn, Integer.parseInt(f[4])));
						setName(slot, cleanName(f[2]));
					}
					break;
				case "E":
					if (pending != null)
					{
						presets = pending;
						pending = null;
					}
					break;
				default:
			}
		}
		catch (RuntimeException e)
		{
			// a short or non-numeric line adds nothing
		}
	}

	public synchronized void clear()
	{
		owned = false;
		presets = new TreeMap<>();
		names.clear();
		pending = null;
	}
}
