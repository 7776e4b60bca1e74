// Stand-in game: an item definition.
package unnamed;

import net.runelite.api.ItemComposition;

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
	@Override public String getMembersName() { return members ? name : "Members object"; }
	@Override public int getPrice() { return price; }
}
