// Stand-in for the host's time-tracking plugin ClockManager: the user's timers and stopwatches.
package net.runelite.client.plugins.timetracking.clocks;

import java.util.ArrayList;
import java.util.List;

public class ClockManager
{
	private final List<Clock> timers = new ArrayList<>();
	private final List<Clock> stopwatches = new ArrayList<>();

	public List<Clock> getTimers()
	{
		return timers;
	}

	public List<Clock> getStopwatches()
	{
		return stopwatches;
	}
}
