/*
 * Draws the drop viewer panel over the game canvas while logged in, passing the view given by
 * setView the canvas size, the modal area and the mouse position so it can lay out and paint
 * itself.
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

class DropViewerOverlay extends Overlay
{
	private final Client client;
	private DropViewerView view;

	@Inject
	DropViewerOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	void setView(DropViewerView view)
	{
		this.view = view;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		// Reading the field once keeps the null check and the render call on the same view even if
		// setView runs between them.
		DropViewerView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// A missing canvas mouse position is passed on as null rather than converted.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(g, client.getCanvasWidth(), client.getCanvasHeight(),
			ModalAreaWidgets.area(client), mouse);
		// Returning null reports no bounds, because the view places itself in canvas coordinates.
		return null;
	}
}
