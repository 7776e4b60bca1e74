package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws {@link SlopButtonBar} as a normal overlay: top-centre, above
 * widgets. On phone layouts it hides while a modal window is open. The
 * last frame's buttons and their canvas rects are kept for hit-testing.
 */
class SlopButtonBarOverlay extends Overlay
{
	private final Client client;
	private volatile BufferedImage orbFrame;
	private volatile List<SlopButtonBar.Button> buttons = new ArrayList<>();
	private volatile List<Rectangle> canvasRects = new ArrayList<>();

	@Inject
	SlopButtonBarOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.TOP_CENTER);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(0.75f);
	}

	void setOrbFrame(BufferedImage frame)
	{
		this.orbFrame = frame;
	}

	/** The button under a canvas point, null off the orbs. */
	SlopButtonBar.Button buttonAt(int x, int y)
	{
		// Each volatile field is read once, and the index is checked against the button count, so
		// a size mismatch returns null rather than failing.
		List<Rectangle> rects = canvasRects;
		List<SlopButtonBar.Button> list = buttons;
		int i = SlopButtonBar.at(rects, x, y);
		return i >= 0 && i < list.size() ? list.get(i) : null;
	}

	/** True inside the overlay's bounds while the bar has buttons. */
	boolean onBar(int x, int y)
	{
		Rectangle b = getBounds();
		return b != null && !buttons.isEmpty() && b.contains(x, y);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			// Clearing the buttons and the occupied rect keeps hit-tests and other readers from
			// using a stale bar while logged out.
			buttons = new ArrayList<>();
			SlopButtonBar.occupied = new Rectangle();
			return null;
		}
		List<SlopButtonBar.Button> list = SlopButtonBar.collect();
		if (list.isEmpty() || (SlopStyle.PHONE && (ModalArea.windowOpen() || ModalAreaWidgets.modalOpen(client))))
		{
			buttons = new ArrayList<>();
			SlopButtonBar.occupied = new Rectangle();
			return null;
		}

		// The graphics origin is the overlay's top-left on canvas — everything
		// below draws at (0,0) and converts to canvas coordinates by the offset.
		int ox = (int) g.getTransform().getTranslateX(), oy = (int) g.getTransform().getTranslateY();
		List<Rectangle> rects = SlopButtonBar.layout(list.size());
		Point m = client.getMouseCanvasPosition();
		java.awt.Point local = m == null ? null : new java.awt.Point(m.getX() - ox, m.getY() - oy);
		Font small = FontManager.getRunescapeSmallFont();
		SlopButtonBar.draw(g, list, rects, local, orbFrame, small);

		List<Rectangle> onCanvas = new ArrayList<>();
		for (Rectangle r : rects)
			onCanvas.add(new Rectangle(r.x + ox, r.y + oy, r.width, r.height));
		// Buttons and rects are published after drawing, so buttonAt() matches what was last
		// drawn.
		buttons = list;
		canvasRects = onCanvas;
		Dimension d = SlopButtonBar.size(list.size());
		// Publish the plate's canvas rect for this frame.
		SlopButtonBar.occupied = new Rectangle(ox, oy, d.width, d.height);

		int hover = local == null ? -1 : SlopButtonBar.at(rects, local.x, local.y);
		// A hover hit implies the mouse was non-null. covered() takes canvas coordinates, not
		// local ones.
		if (hover >= 0 && !SlopButtonBar.covered(m.getX(), m.getY()))
		{
			// The tooltip is positioned in canvas coordinates so it can be clamped to the canvas
			// size. The translation is restored afterwards.
			g.translate(-ox, -oy);
			SlopButtonBar.tooltip(g, small, list.get(hover), onCanvas.get(hover),
				client.getCanvasWidth(), client.getCanvasHeight());
			g.translate(ox, oy);
		}
		// Returning the plate size lets the overlay manager place and bound the bar.
		return d;
	}
}
