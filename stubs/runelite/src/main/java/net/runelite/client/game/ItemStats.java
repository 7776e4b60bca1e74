// Stand-in for the host client's ItemStats: an item's weight, trade limit and equipment bonuses.
package net.runelite.client.game;

public class ItemStats
{
	private final boolean equipable;
	private final double weight;
	private final int geLimit;
	private final ItemEquipmentStats equipment;

	public ItemStats(boolean equipable, double weight, int geLimit, ItemEquipmentStats equipment)
	{
		this.equipable = equipable;
		this.weight = weight;
		this.geLimit = geLimit;
		this.equipment = equipment;
	}

	public boolean isEquipable()
	{
		return equipable;
	}

	public double getWeight()
	{
		return weight;
	}

	public int getGeLimit()
	{
		return geLimit;
	}

	public ItemEquipmentStats getEquipment()
	{
		return equipment;
	}
}
