// Stand-in for the game API's WidgetInfo: named widgets of the game's interfaces, by group and child.
package net.runelite.api.widgets;

public enum WidgetInfo
{
	FIXED_VIEWPORT_MINIMAP_DRAW_AREA(548, 23),
	RESIZABLE_MINIMAP_DRAW_AREA(161, 95),
	RESIZABLE_MINIMAP_STONES_DRAW_AREA(164, 95);

	private final int groupId;
	private final int childId;

	WidgetInfo(int groupId, int childId)
	{
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getId()
	{
		return groupId << 16 | childId;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public int getChildId()
	{
		return childId;
	}
}
