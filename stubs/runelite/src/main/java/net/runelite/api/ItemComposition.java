// Stand-in for the game API's ItemComposition.
package net.runelite.api;

public interface ItemComposition
{
	int getId();

	String getName();

	String getMembersName();

	int getPrice();

	int getHaPrice();

	boolean isMembers();
}
