// Stand-in for the game API's WidgetItem: an item drawn in an inventory-like widget.
package net.runelite.api.widgets;

import java.awt.Rectangle;

public class WidgetItem
{
	private final int id;
	private final int quantity;
	private final Widget widget;
	private final Rectangle canvasBounds;

	public WidgetItem(int id, int quantity, Widget widget, Rectangle canvasBounds)
	{
		this.id = id;
		this.quantity = quantity;
		this.widget = widget;
		this.canvasBounds = canvasBounds;
	}

	public int getId()
	{
		return id;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public Widget getWidget()
	{
		return widget;
	}

	public Rectangle getCanvasBounds()
	{
		return canvasBounds;
	}
}
