// Stand-in for the host client's OverlayMenuEntry: a right-click option of an overlay or infobox.
package net.runelite.client.ui.overlay;

import net.runelite.api.MenuAction;

public class OverlayMenuEntry
{
	private final MenuAction menuAction;
	private final String option;
	private final String target;

	public OverlayMenuEntry(MenuAction menuAction, String option, String target)
	{
		this.menuAction = menuAction;
		this.option = option;
		this.target = target;
	}

	public MenuAction getMenuAction()
	{
		return menuAction;
	}

	public String getOption()
	{
		return option;
	}

	public String getTarget()
	{
		return target;
	}
}
