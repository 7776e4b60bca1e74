/*
 * Draws the tool belt panel on each overlay pass, once the plugin has supplied the view and config
 * through setView. Unlike the teleport picker overlay, it does not check whether the panel is
 * open. The view is called on every frame while the client is logged in. It gets the canvas size,
 * the modal area and the mouse as an AWT point, and render always returns null.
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

/** Renders the tool-belt panel over the canvas while the player is logged in. */
class ToolBeltOverlay extends Overlay
{
	private final Client client;
	/**
	 * Null until setView is called; render draws nothing while it stays null.
	 */
	private ToolBeltView view;
	private ToolBeltConfig config;

	@Inject
	ToolBeltOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75F);
	}

	void setView(ToolBeltView view, ToolBeltConfig config)
	{
		this.view = view;
		this.config = config;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// The view is read once into a local, so the null check and the render call see the same
		// object.
		ToolBeltView v = view;
		if (v == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// A null canvas mouse position stays null instead of being converted.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(), ModalAreaWidgets.area(client), mouse);
		return null;
	}
}
