// Stand-in for the game API's BeforeMenuRender event: consuming it stops the engine drawing the menu.
package net.runelite.api.events;

public class BeforeMenuRender
{
	private boolean consumed;

	public void consume()
	{
		consumed = true;
	}

	public boolean isConsumed()
	{
		return consumed;
	}
}
