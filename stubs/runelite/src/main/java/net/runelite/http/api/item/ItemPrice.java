// Stand-in for the host's item price record.
package net.runelite.http.api.item;

public class ItemPrice
{
	private final int id;
	private final String name;
	private final int price;

	public ItemPrice(int id, String name, int price)
	{
		this.id = id;
		this.name = name;
		this.price = price;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getPrice()
	{
		return price;
	}
}
