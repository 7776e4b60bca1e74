// Stand-in for the host's time-tracking plugin Tab: the farming patch groups.
package net.runelite.client.plugins.timetracking;

public enum Tab
{
	HERB("Herbs"),
	TREE("Trees"),
	FRUIT_TREE("Fruit Trees"),
	ALLOTMENT("Allotments");

	public static final Tab[] FARMING_TABS = {HERB, TREE, FRUIT_TREE, ALLOTMENT};

	private final String name;

	Tab(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
