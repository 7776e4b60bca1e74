// Stand-in for the game API's Menu.
package net.runelite.api;

public interface Menu
{
	MenuEntry[] getMenuEntries();

	void setMenuEntries(MenuEntry[] entries);

	MenuEntry createMenuEntry(int index);

	void removeMenuEntry(MenuEntry entry);
}
