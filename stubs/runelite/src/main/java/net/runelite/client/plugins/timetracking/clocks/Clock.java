// Stand-in for the host's time-tracking plugin Clock: a named timer or stopwatch, and the seconds it shows.
package net.runelite.client.plugins.timetracking.clocks;

public abstract class Clock
{
	public abstract String getName();

	public abstract boolean isActive();

	public abstract long getDisplayTime();
}
