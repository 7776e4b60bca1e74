/*
 * Draws the teleport picker panel on each overlay pass, once the plugin has handed over its view
 * through setView. Rendering is skipped unless a view is set, that view reports itself open and
 * the client is logged in. The view gets the canvas size, the modal area from ModalAreaWidgets and
 * the mouse position as an AWT point. It places itself, and render always returns null.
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

/** Renders the teleport panel over the canvas while it is open and the player is logged in. */
class TeleportPickerOverlay extends Overlay
{
	private final Client client;
	/**
	 * Null until setView is called; render draws nothing while it stays null.
	 */
	private TeleportPickerView view;

	@Inject
	TeleportPickerOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75F);
	}

	void setView(TeleportPickerView view)
	{
		this.view = view;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// The field is read once into a local, so the null check and the render call use the same
		// view even if setView replaces it meanwhile.
		TeleportPickerView v = view;
		if (v == null || !v.isOpen() || client.getGameState() != GameState.LOGGED_IN)
		{
			return null;
		}
		Point m = client.getMouseCanvasPosition();
		// A null canvas mouse position is passed on as null rather than converted.
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(), ModalAreaWidgets.area(client), mouse);
		return null;
	}
}
