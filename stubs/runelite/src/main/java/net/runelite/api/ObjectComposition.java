// Stand-in for the game API's ObjectComposition: a scenery object's definition.
package net.runelite.api;

public interface ObjectComposition
{
	int getId();

	String getName();

	int[] getImpostorIds();

	ObjectComposition getImpostor();
}
