// Stand-in for the game API's WorldView.
package net.runelite.api;

import java.util.List;

public interface WorldView
{
	int getId();

	Scene getScene();

	int getPlane();

	/** The world x of the scene's south-west tile. */
	int getBaseX();

	int getBaseY();

	List<Player> players();

	IndexedObjectSet<NPC> npcs();

	byte[][][] getTileSettings();
}
