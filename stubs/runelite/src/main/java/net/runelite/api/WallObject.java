// Stand-in for the game API's WallObject.
package net.runelite.api;

public interface WallObject extends TileObject
{
}
