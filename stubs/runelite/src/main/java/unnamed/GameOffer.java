// Stand-in game: a Grand Exchange offer slot.
package unnamed;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;

/**
 * Each value is fixed at construction and returned as given, so the offer never progresses.
 */
class GameOffer implements GrandExchangeOffer
{
	private final GrandExchangeOfferState state;
	private final int itemId;
	private final int sold;
	private final int total;
	private final int price;
	private final int spent;

	GameOffer(GrandExchangeOfferState state, int itemId, int sold, int total, int price, int spent)
	{
		this.state = state;
		this.itemId = itemId;
		this.sold = sold;
		this.total = total;
		this.price = price;
		this.spent = spent;
	}

	@Override public int getItemId() { return itemId; }
	@Override public int getQuantitySold() { return sold; }
	@Override public int getTotalQuantity() { return total; }
	@Override public int getPrice() { return price; }
	@Override public int getSpent() { return spent; }
	@Override public GrandExchangeOfferState getState() { return state; }
}
