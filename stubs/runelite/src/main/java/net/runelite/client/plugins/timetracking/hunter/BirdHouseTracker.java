// Stand-in for the host's time-tracking plugin BirdHouseTracker: each bird house space's varp value, as the plugin records it.
package net.runelite.client.plugins.timetracking.hunter;

import java.util.EnumMap;
import java.util.Map;
import net.runelite.client.plugins.timetracking.SummaryState;

public class BirdHouseTracker
{
	private final Map<BirdHouseSpace, BirdHouseData> birdHouseData = new EnumMap<>(BirdHouseSpace.class);

	public Map<BirdHouseSpace, BirdHouseData> getBirdHouseData()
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
