// Stand-in for the game API's MenuEntryAdded event: posted for each entry as the game builds its menu.
package net.runelite.api.events;

import net.runelite.api.MenuEntry;

public class MenuEntryAdded
{
	private final MenuEntry menuEntry;

	public MenuEntryAdded(MenuEntry menuEntry)
	{
		this.menuEntry = menuEntry;
	}

	public MenuEntry getMenuEntry()
	{
		return menuEntry;
	}

	public String getOption()
	{
		return menuEntry.getOption();
	}

	public String getTarget()
	{
		return menuEntry.getTarget();
	}
}
