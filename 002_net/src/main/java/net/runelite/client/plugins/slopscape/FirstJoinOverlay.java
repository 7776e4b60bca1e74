/*
 * Draws the first-join card above everything while its view is open and the client is logged in,
 * handing it a target rectangle, the canvas size and the mouse position. On phones the rectangle
 * is the modal area; otherwise it is the game viewport, read fresh each frame.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

class FirstJoinOverlay extends Overlay
{
	private final Client client;
	private FirstJoinView view;

	@Inject
	FirstJoinOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(1.0f);
	}

	void setView(FirstJoinView view)
	{
		this.view = view;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		// Copying the field once keeps the checks and the render call on the same view.
		FirstJoinView v = view;
		if (v == null || !v.isOpen() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// A missing canvas mouse position is passed on as null.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		// phones place the card over the modal area; desktop uses the live viewport
		Rectangle viewport = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		v.render(g, SlopStyle.PHONE ? ModalAreaWidgets.area(client) : viewport,
			client.getCanvasWidth(), client.getCanvasHeight(), mouse);
		// No size is reported; the card places itself within the rectangle it was given.
		return null;
	}
}
