/*
 * Each frame it places the gear preset plate beside the widget that client.getWidget(149, 0)
 * returns, shifted by the dx and dy drag offsets, and has the GearPresetBar paint itself there in
 * plate-local coordinates. It then draws a tooltip for the hovered hit and the bar's dialog in
 * canvas coordinates. plate() exposes the last drawn bounds so other code can hit-test them.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/** Draws the gear preset plate beside the inventory (or in its corner), its tooltip and its name dialog. */
class GearPresetOverlay extends Overlay
{
	private final Client client;
	private GearPresetBar bar;
	private GearPresetBar.Icons icons;
	/** Where the plate was last drawn, in canvas coordinates; empty while it is hidden. */
	private volatile Rectangle plate = new Rectangle();
	/** The plate's drag offset from its anchor. */
	volatile int dx, dy;

	@Inject
	GearPresetOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75F);
	}

	void setBar(GearPresetBar bar, GearPresetBar.Icons icons)
	{
		this.bar = bar;
		this.icons = icons;
	}

	Rectangle plate()
	{
		return plate;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		GearPresetBar b = bar;
		if (b == null || client.getGameState() != GameState.LOGGED_IN || !b.visible())
		{
			// An empty plate while hidden means hit tests against plate() miss.
			plate = new Rectangle();
			return null;
		}
		int cw = client.getCanvasWidth();
		int ch = client.getCanvasHeight();
		Widget inv = client.getWidget(149, 0);
		Rectangle invBounds = inv != null && !inv.isHidden() ? inv.getBounds() : null;
		Dimension d = b.size();
		java.awt.Point at = GearPresetBar.anchor(invBounds, cw, ch, d.width, d.height, dx, dy);
		Rectangle p = new Rectangle(at.x, at.y, d.width, d.height);
		plate = p;
		Point m = client.getMouseCanvasPosition();
		java.awt.Point mouse = m == null ? null : new java.awt.Point(m.getX(), m.getY());
		java.awt.Point local = mouse == null ? null : new java.awt.Point(mouse.x - p.x, mouse.y - p.y);
		// The translated copy lets the bar draw from (0, 0), and disposing it keeps the shift out
		// of the tooltip and dialog drawing below.
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(p.x, p.y);
		b.draw(g, local, icons, FontManager.getRunescapeSmallFont(), FontManager.getRunescapeBoldFont());
		g.dispose();
		// While a name is being typed nothing counts as hovered, so no tooltip shows.
		GearPresetBar.Hit hover = local == null || b.typing() ? null : b.at(local.x, local.y);
		List<String> tip = b.tooltip(hover, icons);
		if (tip != null)
		{
			// The hit is in plate coordinates, so the plate origin is added back: a hit at (4, 2)
			// on a plate at (600, 300) anchors at (604, 302).
			Rectangle anchor = new Rectangle(hover.r.x + p.x, hover.r.y + p.y, hover.r.width, hover.r.height);
			SlopStyle.tooltipAbove(graphics, FontManager.getRunescapeSmallFont(), tip, SlopStyle.GREY, anchor, cw, ch);
		}
		// The dialog gets the untranslated graphics and the canvas mouse, not the plate-local one.
		b.drawDialog(graphics, ModalAreaWidgets.area(client), mouse, FontManager.getRunescapeSmallFont(),
			FontManager.getRunescapeBoldFont());
		return null;
	}
}
