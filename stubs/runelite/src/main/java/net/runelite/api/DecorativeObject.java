// Stand-in for the game API's DecorativeObject.
package net.runelite.api;

public interface DecorativeObject extends TileObject
{
}
