// Stand-in game: one entry of the right-click menu.
package unnamed;

import java.util.function.Consumer;
import net.runelite.api.Actor;
import net.runelite.api.Menu;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.widgets.Widget;

/**
 * One right-click entry whose setters change its fields in place and return the same entry;
 * getItemId uses the attached widget's item when no item id was set.
 */
class GameMenuEntry implements MenuEntry
{
	String option;
	String target;
	MenuAction type;
	int identifier;
	int param0;
	int param1;
	final Actor actor;
	final Widget widget;
	int itemId = -1;
	private Consumer<MenuEntry> onClick;

	GameMenuEntry(String option, String target, MenuAction type, int identifier, int param0, int param1, Actor actor, Widget widget)
	{
		this.option = option;
		this.target = target;
		this.type = type;
		this.identifier = identifier;
		this.param0 = param0;
		this.param1 = param1;
		this.actor = actor;
		this.widget = widget;
	}

	@Override public String getOption() { return option; }
	@Override public String getTarget() { return target; }
	@Override public int getIdentifier() { return identifier; }
	@Override public MenuAction getType() { return type; }
	@Override public int getParam0() { return param0; }
	@Override public int getParam1() { return param1; }
	@Override public int getItemId() { return itemId >= 0 || widget == null ? itemId : widget.getItemId(); }
	@Override public int getWorldViewId() { return -1; }
	/**
	 * This is always false in this stub, whereas the client reports whether the entry was made to
	 * force a left click.
	 */
	@Override public boolean isForceLeftClick() { return false; }
	@Override public boolean isDeprioritized() { return false; }
	@Override public Widget getWidget() { return widget; }
	@Override public Actor getActor() { return actor; }
	@Override public Menu getSubMenu() { return null; }
	@Override public Consumer<MenuEntry> onClick() { return onClick; }
	@Override public MenuEntry setOption(String v) { option = v; return this; }
	@Override public MenuEntry setTarget(String v) { target = v; return this; }
	@Override public MenuEntry setIdentifier(int v) { identifier = v; return this; }
	@Override public MenuEntry setType(MenuAction v) { type = v; return this; }
	@Override public MenuEntry setParam0(int v) { param0 = v; return this; }
	@Override public MenuEntry setParam1(int v) { param1 = v; return this; }
	@Override public MenuEntry setItemId(int v) { itemId = v; return this; }

	@Override
	public MenuEntry onClick(Consumer<MenuEntry> callback)
	{
		onClick = callback;
		return this;
	}
}
