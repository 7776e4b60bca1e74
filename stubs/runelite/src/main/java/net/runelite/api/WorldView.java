// Stand-in for the game API's WorldView.
package net.runelite.api;

import java.util.List;

public interface WorldView
{
	int getId();

	Scene getScene();

	int getPlane();

	List<Player> players();

	IndexedObjectSet<NPC> npcs();

	byte[][][] getTileSettings();
}
