// Stand-in for the host client's OverlayUtil: the shared overlay drawing helpers.
package net.runelite.client.ui.overlay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

public final class OverlayUtil
{
	private OverlayUtil()
	{
	}

	/** Fills a shape and draws its edge. */
	public static void renderPolygon(Graphics2D graphics, Shape poly, Color color, Color fillColor, Stroke borderStroke)
	{
		graphics.setColor(color);
		Stroke old = graphics.getStroke();
		graphics.setStroke(borderStroke);
		graphics.draw(poly);
		graphics.setColor(fillColor);
		graphics.fill(poly);
		graphics.setStroke(old);
	}
}
