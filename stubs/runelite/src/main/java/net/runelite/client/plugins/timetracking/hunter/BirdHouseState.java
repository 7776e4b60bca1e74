// Stand-in for the host's time-tracking plugin BirdHouseState: a bird house space's state from its varp value.
package net.runelite.client.plugins.timetracking.hunter;

public enum BirdHouseState
{
	EMPTY,
	BUILT,
	SEEDED,
	UNKNOWN;

	/** 0 empty, 1 built, 2 seeded; any other value is not known. */
	static BirdHouseState fromVarpValue(int varp)
	{
		return varp >= 0 && varp <= 2 ? values()[varp] : UNKNOWN;
	}
}
