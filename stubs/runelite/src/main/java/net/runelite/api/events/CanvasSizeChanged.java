// Stand-in for the game API's CanvasSizeChanged event: posted when the canvas changes size.
package net.runelite.api.events;

public class CanvasSizeChanged
{
}
