// Stand-in for the host's XP tracker plugin: the session's xp per skill, counted from the stat changes the game posts.
package net.runelite.client.plugins.xptracker;

import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Skill;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.StatChanged;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "XP Tracker")
public class XpTrackerPlugin extends Plugin
{
	@Inject
	private Client client;

	private final XpState xpState = new XpState();

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// Only the first login starts tracking; the host plugin also resets when the account
		// changes.
		if (e.getGameState() == GameState.LOGGED_IN && !xpState.isStarted())
		{
			for (Skill s : Skill.values())
			{
				xpState.start(s, client.getSkillExperience(s));
			}
		}
	}

	@Subscribe
	public void onStatChanged(StatChanged e)
	{
		xpState.update(e.getSkill(), e.getXp());
	}

	XpSnapshotSingle getSkillSnapshot(Skill skill)
	{
		return xpState.getSkillSnapshot(skill);
	}
}
