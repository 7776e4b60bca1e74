// Stand-in for the host's time-tracking plugin SummaryState.
package net.runelite.client.plugins.timetracking;

public enum SummaryState
{
	COMPLETED,
	IN_PROGRESS,
	EMPTY,
	UNKNOWN
}
