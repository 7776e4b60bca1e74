// Stand-in for the game API's Scene.
package net.runelite.api;

public interface Scene
{
	/** [plane][x][y] */
	Tile[][][] getExtendedTiles();

	/** [plane][sceneX][sceneY] */
	Tile[][][] getTiles();
}
