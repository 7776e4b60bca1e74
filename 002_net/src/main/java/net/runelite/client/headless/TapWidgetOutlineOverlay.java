/*
 * Shows one prepared outline image at fixed canvas coordinates until an epoch-millisecond
 * deadline. arm() sets static volatile fields that any instance's render() reads. The overlay sits
 * dynamically above widgets.
 */
package net.runelite.client.headless;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.inject.Inject;

import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws the armed outline image at the armed position above widgets until its expiry time.
 */
class TapWidgetOutlineOverlay extends Overlay
{
	private static volatile BufferedImage outline;
	private static volatile int drawX;
	private static volatile int drawY;
	private static volatile long until;

	@Inject
	TapWidgetOutlineOverlay()
	{
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
	}

	static void arm(BufferedImage img, int x, int y, long expiry)
	{
		outline = img;
		drawX = x;
		drawY = y;
		until = expiry;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Reading the field once keeps the null check and the draw on the same image.
		BufferedImage img = outline;
		if (img == null || System.currentTimeMillis() >= until)
		{
			return null;
		}

		graphics.drawImage(img, drawX, drawY, null);
		// Returning null reports no size to the overlay layout.
		return null;
	}
}
