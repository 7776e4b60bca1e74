package net.runelite.client.plugins.slopscape;

import java.util.Arrays;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.Experience;
import net.runelite.api.GameState;
import net.runelite.api.Skill;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(
	name = "Levels above 99",
	description = "Shows the SlopScape server's levels above 99 (up to 150) in the skills tab, total level and orbs",
	tags = {"slopscape", "skill", "level", "150"},
	enabledByDefault = true
)
public class LevelsAbove99Plugin extends Plugin
{
	/** The varp the server sends each skill's level on. */
	static final int LEVEL_SYNC_VARP = 1601;

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	/** The level the server says each skill is, 0 when the server sent none. */
	private final int[] serverBase = new int[32];

	/** Cleared skills owed the restore write. */
	private final boolean[] restore = new boolean[32];

	@Override
	protected void shutDown()
	{
		// Put the client's own levels back, on the client thread.
		clientThread.invoke(() ->
		{
			for (int i = 0; i < serverBase.length; i++)
			{
				// Skills the server set are marked owed a restore and then cleared, so the tick
				// call below writes their xp-based level.
				restore[i] = serverBase[i] > 0;
				serverBase[i] = 0;
			}
			// Called directly with null; onClientTick does not read its argument.
			onClientTick(null);
		});
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			// Server levels are dropped here without a restore being owed.
			Arrays.fill(serverBase, 0);
			Arrays.fill(restore, false);
		}
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged e)
	{
		// packed as 1:[statId:8 bits][level:8 bits]
		if (e.getVarpId() == LEVEL_SYNC_VARP && e.getVarbitId() == -1)
		{
			int value = e.getValue();
			// The top 16 bits must be 1. For example, 0x010563 is stat 5 at level 99.
			if (value >>> 16 != 1)
			{
				return;
			}

			// Shift binds tighter than mask, so this is (value >> 8) & 0xff.
			int stat = value >> 8 & 0xff;
			int level = value & 0xff;
			if (stat >= serverBase.length)
			{
				return;
			}

			serverBase[stat] = level;
			restore[stat] = level == 0; // a cleared level is restored from xp on the next tick
		}
	}

	@Subscribe
	public void onClientTick(ClientTick clientTick)
	{
		int[] real = client.getRealSkillLevels();
		int[] xp = client.getSkillExperiences();
		Skill[] skills = Skill.values();
		// Bounded by the shortest of the three arrays, so no index runs past any of them.
		int count = Math.min(Math.min(real.length, skills.length), serverBase.length);
		for (int i = 0; i < count; i++)
		{
			int want;
			if (serverBase[i] > 0)
			{
				want = serverBase[i]; // the server's level, even below the xp mapping
			}
			else if (!restore[i])
			{
				continue; // never sent: leave the client's level alone
			}
			else
			{
				restore[i] = false;
				// The restored level is capped at 99, and negative xp counts as 0.
				want = Math.min(99, Experience.getLevelForXp(Math.max(0, xp[i])));
			}

			// Skipping equal levels means queueChangedSkill fires only on a real change.
			if (real[i] == want)
			{
				continue;
			}

			real[i] = want;
			client.queueChangedSkill(skills[i]);
		}
	}
}
