// Stand-in for the game API's WidgetUtil: splitting a component id (group << 16 | child).
package net.runelite.api.widgets;

public class WidgetUtil
{
	public static int componentToInterface(int componentId)
	{
		return componentId >>> 16;
	}
}
