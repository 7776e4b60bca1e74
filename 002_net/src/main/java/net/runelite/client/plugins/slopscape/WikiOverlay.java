/*
 * Paints the wiki view on top of the game canvas each frame, once a view has been set and the
 * client is logged in. It passes the canvas size, the modal area and the mouse position to the
 * view's render, and returns no size.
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

class WikiOverlay extends Overlay
{
	private final Client client;
	private WikiView view;

	@Inject
	WikiOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75F);
	}

	void setView(WikiView view)
	{
		this.view = view;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Read the field once, so the null check and the render call both use the same view even
		// if setView runs in between.
		WikiView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// Converts the client's point to an AWT point, keeping null when the client reports no
		// mouse position.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(),
			ModalAreaWidgets.area(client), mouse);
		return null;
	}
}
