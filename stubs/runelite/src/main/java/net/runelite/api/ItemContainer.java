// Stand-in for the game API's ItemContainer: the items of an inventory, bank or worn equipment.
package net.runelite.api;

public interface ItemContainer
{
	int getId();

	Item[] getItems();
}
