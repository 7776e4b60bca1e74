// Stand-in for the host client's NavigationButtonAdded event, posted when a plugin's sidebar button is added.
package net.runelite.client.events;

import net.runelite.client.ui.NavigationButton;

public class NavigationButtonAdded
{
	private final NavigationButton button;

	public NavigationButtonAdded(NavigationButton button)
	{
		this.button = button;
	}

	public NavigationButton getButton()
	{
		return button;
	}
}
