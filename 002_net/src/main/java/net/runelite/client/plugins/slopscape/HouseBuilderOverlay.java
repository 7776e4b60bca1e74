package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws the house-builder view on top of everything, passing it the canvas size, the inventory bounds and
 * the mouse position.
 */
class HouseBuilderOverlay extends Overlay
{
	private final Client client;
	private HouseBuilderView view;
	private volatile Rectangle lastInventory;

	@Inject
	HouseBuilderOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	/** Null draws nothing. */
	void setView(HouseBuilderView view)
	{
		this.view = view;
	}

	/**
	 * The inventory's bounds, remembered from the last frame it was visible, so the view keeps its place
	 * while the inventory is hidden.
	 */
	private Rectangle inventoryBounds()
	{
		// A hidden or zero-sized inventory leaves the last good bounds in place.
		Widget inv = client.getWidget(149, 0);
		if (inv != null && !inv.isHidden())
		{
			Rectangle b = inv.getBounds();
			if (b != null && b.width > 0 && b.height > 0)
			{
				lastInventory = b;
			}
		}
		// Null until the inventory has been visible once.
		return lastInventory;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Read once, so setView cannot swap the view partway through a frame.
		HouseBuilderView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// When the client reports no mouse position, the view gets null.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(), inventoryBounds(), mouse);
		return null;
	}
}
