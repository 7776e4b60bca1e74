// Stand-in for the game API's MenuEntry.
package net.runelite.api;

import java.util.function.Consumer;
import net.runelite.api.widgets.Widget;

public interface MenuEntry
{
	String getOption();

	String getTarget();

	int getIdentifier();

	MenuAction getType();

	int getParam0();

	int getParam1();

	int getItemId();

	int getWorldViewId();

	boolean isForceLeftClick();

	boolean isDeprioritized();

	Widget getWidget();

	Actor getActor();

	/** The NPC the entry is about, or null. */
	default NPC getNpc()
	{
		return getActor() instanceof NPC ? (NPC) getActor() : null;
	}

	Menu getSubMenu();

	Consumer<MenuEntry> onClick();

	MenuEntry onClick(Consumer<MenuEntry> callback);

	MenuEntry setOption(String option);

	MenuEntry setTarget(String target);

	MenuEntry setIdentifier(int identifier);

	MenuEntry setType(MenuAction type);

	MenuEntry setParam0(int param0);

	MenuEntry setParam1(int param1);

	MenuEntry setItemId(int itemId);
}
