// Stand-in for the host's XP tracker snapshot of one skill (or of all skills).
package net.runelite.client.plugins.xptracker;

public class XpSnapshotSingle
{
	private final int startLevel;
	private final int endLevel;
	private final int xpGainedInSession;
	private final int xpRemainingToGoal;
	private final int xpPerHour;
	private final double skillProgressToGoal;
	private final int actionsInSession;
	private final int actionsRemainingToGoal;
	private final int actionsPerHour;
	private final String timeTillGoalShort;

	XpSnapshotSingle(int startLevel, int endLevel, int xpGainedInSession, int xpRemainingToGoal, int xpPerHour,
		double skillProgressToGoal, int actionsInSession, int actionsRemainingToGoal, int actionsPerHour, String timeTillGoalShort)
	{
		this.startLevel = startLevel;
		this.endLevel = endLevel;
		this.xpGainedInSession = xpGainedInSession;
		this.xpRemainingToGoal = xpRemainingToGoal;
		this.xpPerHour = xpPerHour;
		this.skillProgressToGoal = skillProgressToGoal;
		this.actionsInSession = actionsInSession;
		this.actionsRemainingToGoal = actionsRemainingToGoal;
		this.actionsPerHour = actionsPerHour;
		this.timeTillGoalShort = timeTillGoalShort;
	}

	public int getStartLevel() { return startLevel; }
	public int getEndLevel() { return endLevel; }
	public int getXpGainedInSession() { return xpGainedInSession; }
	public int getXpRemainingToGoal() { return xpRemainingToGoal; }
	public int getXpPerHour() { return xpPerHour; }
	public double getSkillProgressToGoal() { return skillProgressToGoal; }
	public int getActionsInSession() { return actionsInSession; }
	public int getActionsRemainingToGoal() { return actionsRemainingToGoal; }
	public int getActionsPerHour() { return actionsPerHour; }
	public String getTimeTillGoalShort() { return timeTillGoalShort; }
}
