// Stand-in for the host's time-tracking plugin BirdHouseTracker.
package net.runelite.client.plugins.timetracking.hunter;

import java.util.HashMap;
import java.util.Map;
import net.runelite.client.plugins.timetracking.SummaryState;

public class BirdHouseTracker
{
	private final Map<Object, Object> birdHouseData = new HashMap<>();

	public Map<Object, Object> getBirdHouseData()
	{
		return birdHouseData;
	}

	public SummaryState getSummary()
	{
		return birdHouseData.isEmpty() ? SummaryState.EMPTY : SummaryState.UNKNOWN;
	}

	public long getCompletionTime()
	{
		return -1;
	}
}
