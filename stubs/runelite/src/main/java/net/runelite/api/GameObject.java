// Stand-in for the game API's GameObject.
package net.runelite.api;

public interface GameObject extends TileObject
{
}
