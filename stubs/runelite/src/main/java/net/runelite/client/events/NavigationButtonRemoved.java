// Stand-in for the host client's NavigationButtonRemoved event, posted when a plugin's sidebar button is removed.
package net.runelite.client.events;

import net.runelite.client.ui.NavigationButton;

public class NavigationButtonRemoved
{
	private final NavigationButton button;

	public NavigationButtonRemoved(NavigationButton button)
	{
		this.button = button;
	}

	public NavigationButton getButton()
	{
		return button;
	}
}
