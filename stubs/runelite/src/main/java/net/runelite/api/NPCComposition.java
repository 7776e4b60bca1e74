// Stand-in for the game API's NPCComposition: an NPC's definition.
package net.runelite.api;

public interface NPCComposition
{
	int getId();

	String getName();
}
