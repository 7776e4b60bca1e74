// Stand-in for the game API's NPC.
package net.runelite.api;

public interface NPC extends Actor
{
	int getId();

	int getIndex();

	boolean isDead();

	/** The definition it shows now. */
	NPCComposition getTransformedComposition();
}
