// Stand-in for the game API's Model: a lit model the scene can draw.
package net.runelite.api;

public interface Model
{
}
