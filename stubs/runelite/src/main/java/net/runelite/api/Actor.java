// Stand-in for the game API's Actor.
package net.runelite.api;

import java.awt.Graphics2D;
import java.awt.Shape;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

public interface Actor
{
	String getName();

	WorldPoint getWorldLocation();

	LocalPoint getLocalLocation();

	/** The actor's outline on the canvas, or null when off screen. */
	Shape getConvexHull();

	Actor getInteracting();

	int getLogicalHeight();

	/** The outline of the tile the actor stands on, or null when off screen. */
	java.awt.Polygon getCanvasTilePoly();

	Point getCanvasTextLocation(Graphics2D graphics, String text, int zOffset);
}
