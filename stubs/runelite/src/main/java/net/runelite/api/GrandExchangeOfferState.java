// Stand-in for the game API's GrandExchangeOfferState.
package net.runelite.api;

public enum GrandExchangeOfferState
{
	EMPTY,
	CANCELLED_BUY,
	CANCELLED_SELL,
	BUYING,
	BOUGHT,
	SELLING,
	SOLD
}
