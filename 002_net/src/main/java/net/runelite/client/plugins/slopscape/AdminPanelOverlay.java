/*
 * Overlay that paints the admin view above other layers while the client is logged in. It draws
 * whatever view was last passed to setView. Each render hands that view the canvas size, the modal
 * area from ModalAreaWidgets and the mouse position as an AWT point. It returns null, claiming no
 * layout size.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws the admin console on top of everything while logged in.
 */
class AdminPanelOverlay extends Overlay
{
	private final Client client;
	private AdminPanelView view;

	@Inject
	AdminPanelOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	/** The view to draw, or null for none. */
	void setView(AdminPanelView view)
	{
		this.view = view;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// The field is read once, so the null check and the render call use the same view.
		AdminPanelView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// The mouse is null when the client reports no position.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(), ModalAreaWidgets.area(client), mouse);
		return null;
	}
}
