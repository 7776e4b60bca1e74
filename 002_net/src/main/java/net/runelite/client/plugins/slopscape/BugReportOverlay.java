/*
 * Each frame, draws whatever view the plugin last passed to setView, and draws nothing until a
 * view is set and the client is logged in. It hands the view the canvas size, the modal area and
 * the mouse position, converted to an AWT point or null when the client has none.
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
 * Paints the bug report window over the game while logged in.
 */
class BugReportOverlay extends Overlay
{
	private final Client client;
	private BugReportView view;

	@Inject
	BugReportOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	void setView(BugReportView v)
	{
		view = v;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		// The field is read once into a local, so the null check and the render call use the same
		// view even if setView replaces it in between.
		BugReportView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}

		SlopStyle.hints(g);
		Point m = client.getMouseCanvasPosition();
		v.render(g, client.getCanvasWidth(), client.getCanvasHeight(),
				ModalAreaWidgets.area(client), m == null ? null : new java.awt.Point(m.getX(), m.getY()));
		return null;
	}
}
