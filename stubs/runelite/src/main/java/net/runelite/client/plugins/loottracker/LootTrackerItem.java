// Stand-in for the host's loot tracker item: a dropped item with its prices.
package net.runelite.client.plugins.loottracker;

class LootTrackerItem
{
	final int id;
	final String name;
	final int quantity;
	final int gePrice;
	final int haPrice;

	LootTrackerItem(int id, String name, int quantity, int gePrice, int haPrice)
	{
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.gePrice = gePrice;
		this.haPrice = haPrice;
	}
}
