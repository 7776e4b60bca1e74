// Stand-in for the game API's GroundObject.
package net.runelite.api;

public interface GroundObject extends TileObject
{
}
