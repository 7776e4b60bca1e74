// Stand-in for the host's time-tracking plugin FarmingContractManager: the farming guild contract.
package net.runelite.client.plugins.timetracking.farming;

import net.runelite.client.plugins.timetracking.SummaryState;

public class FarmingContractManager
{
	/**
	 * Never set here; the host class tracks the player's contract.
	 */
	private String contractName;

	public boolean hasContract()
	{
		return contractName != null;
	}

	public String getContractName()
	{
		return contractName;
	}

	public SummaryState getSummary()
	{
		return hasContract() ? SummaryState.IN_PROGRESS : SummaryState.EMPTY;
	}

	public SummaryState getContractCropState()
	{
		return SummaryState.UNKNOWN;
	}

	public long getCompletionTime()
	{
		return -1;
	}
}
