// Stand-in game: an item definition.
package unnamed;

import net.runelite.api.ItemComposition;

/**
 * Only the id, name, price and members flag given at construction are kept, and getName and
 * getMembersName both return the same stored name.
 */
class GameItem implements ItemComposition
{
	private final int id;
	private final String name;
	private final int price;
	private final boolean members;

	GameItem(int id, String name, int price, boolean members)
	{
		this.id = id;
		this.name = name;
		this.price = price;
		this.members = members;
	}

	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	@Override public String getMembersName() { return name; }
	@Override public int getPrice() { return price; }
	/** High alchemy gives three fifths of the item's value. */
	@Override public int getHaPrice() { return price * 3 / 5; }
	@Override public boolean isMembers() { return members; }
}
