// Stand-in for the game API's BeforeRender event, posted before each frame is drawn.
package net.runelite.api.events;

public class BeforeRender
{
	public static final BeforeRender INSTANCE = new BeforeRender();
}
