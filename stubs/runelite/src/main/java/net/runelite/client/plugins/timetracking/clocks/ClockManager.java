// Stand-in for the host's time-tracking plugin ClockManager: the user's timers and stopwatches.
package net.runelite.client.plugins.timetracking.clocks;

import java.util.ArrayList;
import java.util.List;

public class ClockManager
{
	private final List<Object> timers = new ArrayList<>();
	private final List<Object> stopwatches = new ArrayList<>();

	public List<Object> getTimers()
	{
		return timers;
	}

	public List<Object> getStopwatches()
	{
		return stopwatches;
	}
}
