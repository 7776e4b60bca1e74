// Stand-in for the game API's Tile.
package net.runelite.api;

public interface Tile
{
	GameObject[] getGameObjects();

	WallObject getWallObject();

	DecorativeObject getDecorativeObject();

	GroundObject getGroundObject();
}
