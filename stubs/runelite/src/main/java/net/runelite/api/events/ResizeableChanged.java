// Stand-in for the game API's ResizeableChanged event: posted when the client switches between fixed and resizable mode.
package net.runelite.api.events;

public class ResizeableChanged
{
}
