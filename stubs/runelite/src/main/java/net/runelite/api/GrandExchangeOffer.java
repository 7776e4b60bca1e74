// Stand-in for the game API's GrandExchangeOffer.
package net.runelite.api;

public interface GrandExchangeOffer
{
	int getItemId();

	int getQuantitySold();

	int getTotalQuantity();

	int getPrice();

	int getSpent();

	GrandExchangeOfferState getState();
}
