// Stand-in for the host's XP tracker state: start and current xp and the xp drops of each skill since the session began.
package net.runelite.client.plugins.xptracker;

import java.util.EnumMap;
import java.util.Map;
import net.runelite.api.Experience;
import net.runelite.api.Skill;

class XpState
{
	private final Map<Skill, int[]> skills = new EnumMap<>(Skill.class); // start xp, current xp, actions
	private long startMs;

	boolean isStarted()
	{
		return startMs != 0;
	}

	void start(Skill skill, int xp)
	{
		if (startMs == 0)
		{
			startMs = System.currentTimeMillis();
		}
		skills.put(skill, new int[]{xp, xp, 0});
	}

	void update(Skill skill, int xp)
	{
		int[] s = skills.get(skill);
		if (s == null)
		{
			start(skill, xp);
			return;
		}
		if (xp > s[1])
		{
			s[2]++;
		}
		s[1] = xp;
	}

	XpSnapshotSingle getSkillSnapshot(Skill skill)
	{
		int[] s = skills.get(skill);
		if (s == null)
		{
			return null;
		}
		int level = Experience.getLevelForXp(s[1]);
		int goalLevel = Math.min(level + 1, 99);
		int levelXp = Experience.getXpForLevel(level);
		int goalXp = Experience.getXpForLevel(goalLevel);
		return snapshot(Experience.getLevelForXp(s[0]), goalLevel, s[1] - s[0], Math.max(0, goalXp - s[1]),
			goalXp > levelXp ? 100.0 * (s[1] - levelXp) / (goalXp - levelXp) : 100.0, s[2]);
	}

	/** The sum over all skills. */
	XpSnapshotSingle getTotalSnapshot()
	{
		int gained = 0;
		int left = 0;
		int actions = 0;
		for (Skill skill : skills.keySet())
		{
			XpSnapshotSingle s = getSkillSnapshot(skill);
			if (s.getXpGainedInSession() > 0)
			{
				gained += s.getXpGainedInSession();
				left += s.getXpRemainingToGoal();
				actions += s.getActionsInSession();
			}
		}
		return snapshot(0, 0, gained, left, 0, actions);
	}

	private XpSnapshotSingle snapshot(int startLevel, int endLevel, int gained, int left, double progress, int actions)
	{
		long ms = Math.max(1000, System.currentTimeMillis() - startMs);
		int xpHr = (int) (gained * 3_600_000L / ms);
		int actionsHr = (int) (actions * 3_600_000L / ms);
		int actionsLeft = actions > 0 && gained > 0 ? (int) Math.ceil(left / ((double) gained / actions)) : 0;
		String time = null;
		if (xpHr > 0)
		{
			long sec = left * 3600L / xpHr;
			time = String.format("%d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60);
		}
		return new XpSnapshotSingle(startLevel, endLevel, gained, left, xpHr, progress, actions, actionsLeft, actionsHr, time);
	}
}
