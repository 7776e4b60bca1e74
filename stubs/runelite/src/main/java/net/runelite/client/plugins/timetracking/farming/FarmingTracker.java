// Stand-in for the host's time-tracking plugin FarmingTracker: patch summaries from the completion times the plugin sets.
package net.runelite.client.plugins.timetracking.farming;

import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import net.runelite.client.plugins.timetracking.SummaryState;
import net.runelite.client.plugins.timetracking.Tab;

public class FarmingTracker
{
	private final Map<Tab, Long> completionTimes = new EnumMap<>(Tab.class);

	public void setCompletionTime(Tab tab, long epochSeconds)
	{
		completionTimes.put(tab, epochSeconds);
	}

	public SummaryState getSummary(Tab tab)
	{
		Long t = completionTimes.get(tab);
		if (t == null)
		{
			return SummaryState.UNKNOWN;
		}
		return t == 0 ? SummaryState.EMPTY : t <= Instant.now().getEpochSecond() ? SummaryState.COMPLETED : SummaryState.IN_PROGRESS;
	}

	/** Epoch seconds, 0 for an empty patch, or -1 when unknown. */
	public long getCompletionTime(Tab tab)
	{
		return completionTimes.getOrDefault(tab, -1L);
	}
}
