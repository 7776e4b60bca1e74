// Stand-in for the host's time-tracking plugin BirdHouseSpace: the four bird house spaces, each with the varp the game keeps it in.
package net.runelite.client.plugins.timetracking.hunter;

public enum BirdHouseSpace
{
	MEADOW_NORTH("Mushroom Meadow (North)", 1626),
	MEADOW_SOUTH("Mushroom Meadow (South)", 1627),
	VALLEY_NORTH("Verdant Valley (Northeast)", 1628),
	VALLEY_SOUTH("Verdant Valley (Southwest)", 1629);

	private final String name;
	private final int varp;

	BirdHouseSpace(String name, int varp)
	{
		this.name = name;
		this.varp = varp;
	}

	public String getName()
	{
		return name;
	}

	public int getVarp()
	{
		return varp;
	}
}
