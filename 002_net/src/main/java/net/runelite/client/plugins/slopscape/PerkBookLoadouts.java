package net.runelite.client.plugins.slopscape;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named perk loadouts — saved on/off switch presets you swap between ("AFK skilling", "Bossing").
 *
 * <p>Each {@link Loadout} captures an on/off snapshot of the owned toggles, stored as a map of
 * perk id → on. The GSON is only used to parse/write the saved list (the config value).
 */
public class PerkBookLoadouts
{
	/** The longest a loadout name may be. */
	public static final int MAX_NAME = 24;
	/** The max loadouts a player can save. */
	public static final int MAX_LOADOUTS = 12;

	public static class Loadout
	{
		public String name;
		public Map<String, Boolean> switches = new LinkedHashMap<>();

		public Loadout()
		{
		}

		public Loadout(String name)
		{
			this.name = name;
		}
	}

	private static final Gson GSON = new Gson();

	/** Clean a player-entered name down to a single harmless line (empty if nothing is left). */
	public static String cleanName(String raw)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : raw.toCharArray())
		{
			if (c >= ' ' && c < 127 && c != '"' && c != '\\')
				sb.append(c);
		}
		String s = sb.toString().trim();
		if (s.length() > MAX_NAME)
			s = s.substring(0, MAX_NAME).trim();
		return s;
	}

	/** True when another loadout already uses this name (case-insensitive), ignoring {@code except}. */
	public static boolean nameTaken(List<Loadout> loadouts, String name, Loadout except)
	{
		for (Loadout l : loadouts)
		{
			if (l == except)
				continue;
			if (l.name.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/** A name like "Loadout 3" that no existing loadout uses — the suggested default for a save. */
	public static String freeName(List<Loadout> loadouts)
	{
		int n = loadouts.size() + 1;
		while (nameTaken(loadouts, "Loadout " + n, null))
			n++;
		return "Loadout " + n;
	}

	// --- parse / write (the config value) ---

	/** Parse the saved list; an empty/corrupt value gives the starter loadouts. */
	public static List<Loadout> parse(String json)
	{
		if (json == null || json.trim().isEmpty())
			return defaults();
		try
		{
			List<Loadout> loaded = GSON.fromJson(json, new TypeToken<List<Loadout>>()
			{
			}.getType());
			List<Loadout> out = new ArrayList<>();
			if (loaded != null)
			{
				for (Loadout l : loaded)
				{
					if (l == null || l.name == null || l.name.trim().isEmpty())
						continue;
					if (l.switches == null)
						l.switches = new LinkedHashMap<>();
					out.add(l);
				}
			}
			return out;
		}
		catch (RuntimeException e)
		{
			// Never let a bad config value break the whole plugin — fall back to the starters.
			return defaults();
		}
	}

	public static String toJson(List<Loadout> loadouts)
	{
		return GSON.toJson(loadouts);
	}

	/**
	 * Two starter loadouts so the feature shows what it can do: an AFK-skilling set and a Bossing
	 * set. Only the ids the player owns are compared, so an id they don't own is simply ignored.
	 */
	public static List<Loadout> defaults()
	{
		List<Loadout> out = new ArrayList<>();

		Loadout afk = new Loadout("AFK skilling");
		for (String id : new String[] {
			"woodcutting_next_tree", "mining_next_rock", "fishing_spot_hopper", "fishing_auto_cook",
			"farming_auto_replant", "farming_auto_water", "agility_course_memory", "firemaking_line_of_fire",
			"hunter_trap_line", "thieving_auto_pick", "herblore_auto_decant", "herblore_auto_quaff",
			"hitpoints_auto_eat", "autocollect_woodcutting", "autocollect_mining", "autocollect_fishing",
			"autocollect_hunter", "autocollect_farming", "autocollect_thieving" })
			afk.switches.put(id, true);
		for (String id : new String[] {
			"attack_whirlwind", "magic_wild_magic", "attack_spec_swap", "thieving_crowd_work",
			"slayer_monster_magnet", "prayer_bone_crusher" })
			afk.switches.put(id, false);
		out.add(afk);

		Loadout boss = new Loadout("Bossing");
		for (String id : new String[] {
			"hitpoints_auto_eat", "herblore_auto_quaff", "herblore_auto_decant", "attack_whirlwind",
			"magic_wild_magic", "attack_spec_swap", "prayer_bone_crusher", "slayer_monster_magnet", "ranged_retrieve", "autocollect_combat" })
			boss.switches.put(id, true);
		for (String id : new String[] {
			"woodcutting_next_tree", "mining_next_rock", "fishing_spot_hopper", "agility_course_memory",
			"thieving_auto_pick", "firemaking_line_of_fire", "firemaking_fire_trail", "woodcutting_clear_cut",
			"hunter_trap_line", "farming_auto_replant" })
			boss.switches.put(id, false);
		out.add(boss);

		return out;
	}

	// --- capture / diff ---

	/** A loadout snapshotting the current on/off state of every owned toggle. */
	public static Loadout capture(String name, PerkBookData data)
	{
		Loadout l = new Loadout(name);
		for (PerkBookData.PerkDef d : data.ownedToggles())
			l.switches.put(d.id, data.isOn(d.id));
		return l;
	}

	/** The owned toggles whose state would change if this loadout were applied now. */
	public static List<String> changes(Loadout l, PerkBookData data)
	{
		List<String> out = new ArrayList<>();
		for (PerkBookData.PerkDef d : data.ownedToggles())
		{
			Boolean want = l.switches.get(d.id);
			if (want != null && want != data.isOn(d.id))
				out.add(d.id);
		}
		return out;
	}
}
