// Stand-in for the game API's GameTick event, posted every 600 ms server tick.
package net.runelite.api.events;

public class GameTick
{
}
