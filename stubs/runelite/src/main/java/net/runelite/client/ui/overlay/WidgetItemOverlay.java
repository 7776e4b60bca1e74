// Stand-in for the host client's WidgetItemOverlay: draws over the items of the inventory, bank and equipment widgets.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.HashSet;
import java.util.Set;
import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;

public abstract class WidgetItemOverlay extends Overlay
{
	static final int INVENTORY_GROUP = 149;
	static final int BANK_GROUP = 12;
	static final int EQUIPMENT_GROUP = 387;

	private final Set<Integer> groups = new HashSet<>();
	Client client;

	protected WidgetItemOverlay()
	{
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	public abstract void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem);

	@Override
	public Dimension render(Graphics2D graphics)
	{
		if (client == null)
		{
			return null;
		}
		for (int group : groups)
		{
			Widget root = client.getWidget(group << 16);
			if (root != null && !root.isHidden())
			{
				renderItems(graphics, root);
			}
		}
		return null;
	}

	private void renderItems(Graphics2D graphics, Widget w)
	{
		Widget[] children = w.getChildren();
		if (children == null)
		{
			return;
		}
		for (Widget c : children)
		{
			if (c == null || c.isHidden())
			{
				continue;
			}
			if (c.getItemId() >= 0)
			{
				// Each item is drawn without clipping to its container. The host client clips it
				// to the visible part of its parent, such as the bank's scrolled view.
				renderItemOverlay(graphics, c.getItemId(), new WidgetItem(c.getItemId(), c.getItemQuantity(), c, c.getBounds()));
			}
			renderItems(graphics, c);
		}
	}

	protected void showOnInventory()
	{
		groups.add(INVENTORY_GROUP);
	}

	protected void showOnBank()
	{
		groups.add(BANK_GROUP);
	}

	protected void showOnEquipment()
	{
		groups.add(EQUIPMENT_GROUP);
	}
}
