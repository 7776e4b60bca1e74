// Stand-in for the game API's MenuOpened event.
package net.runelite.api.events;

import net.runelite.api.MenuEntry;

public class MenuOpened
{
	private final MenuEntry[] menuEntries;

	public MenuOpened(MenuEntry[] menuEntries)
	{
		this.menuEntries = menuEntries;
	}

	public MenuEntry[] getMenuEntries()
	{
		return menuEntries;
	}
}
