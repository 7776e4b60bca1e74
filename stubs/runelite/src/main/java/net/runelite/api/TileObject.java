// Stand-in for the game API's TileObject.
package net.runelite.api;

import java.awt.Shape;

public interface TileObject
{
	int getId();

	Shape getClickbox();
}
