// Stand-in for the game API's Perspective: scene points to canvas and minimap points, for the stand-in game's top-down view.
package net.runelite.api;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import net.runelite.api.coords.LocalPoint;

/**
 * The stand-in game draws the scene from straight above: the local player's tile is centred in the
 * viewport, a tile is {@link #TILE_PIXELS} wide, east is right and north is up. Its minimap is a disc
 * of {@link #MINIMAP_RADIUS} around {@link #minimapCentre}, {@link #MINIMAP_PIXELS_PER_TILE} to a tile.
 */
public final class Perspective
{
	public static final int LOCAL_TILE_SIZE = 128;
	public static final int TILE_PIXELS = 32;
	public static final int MINIMAP_PIXELS_PER_TILE = 4;
	public static final int MINIMAP_RADIUS = 70;

	private Perspective()
	{
	}

	/** Where a local point shows on the canvas, or null with no local player. */
	public static Point localToCanvas(Client client, LocalPoint point)
	{
		Player me = client.getLocalPlayer();
		if (me == null || point == null)
		{
			return null;
		}
		LocalPoint at = me.getLocalLocation();
		return new Point(client.getViewportXOffset() + client.getViewportWidth() / 2 + (point.getX() - at.getX()) * TILE_PIXELS / LOCAL_TILE_SIZE,
			client.getViewportYOffset() + client.getViewportHeight() / 2 - (point.getY() - at.getY()) * TILE_PIXELS / LOCAL_TILE_SIZE);
	}

	/** The outline of the tile a local point is on, or null. */
	public static Polygon getCanvasTilePoly(Client client, LocalPoint point)
	{
		Point c = localToCanvas(client, point == null ? null
			: new LocalPoint((point.getX() & ~(LOCAL_TILE_SIZE - 1)) + LOCAL_TILE_SIZE / 2, (point.getY() & ~(LOCAL_TILE_SIZE - 1)) + LOCAL_TILE_SIZE / 2));
		if (c == null)
		{
			return null;
		}
		int h = TILE_PIXELS / 2;
		return new Polygon(new int[]{c.getX() - h, c.getX() + h, c.getX() + h, c.getX() - h},
			new int[]{c.getY() + h, c.getY() + h, c.getY() - h, c.getY() - h}, 4);
	}

	/** Where text centred on a local point, zOffset scene units above it, starts. */
	public static Point getCanvasTextLocation(Client client, Graphics2D graphics, LocalPoint point, String text, int zOffset)
	{
		Point c = localToCanvas(client, point);
		if (c == null || text == null)
		{
			return null;
		}
		FontMetrics fm = graphics.getFontMetrics();
		return new Point(c.getX() - fm.stringWidth(text) / 2, c.getY() - zOffset * TILE_PIXELS / LOCAL_TILE_SIZE);
	}

	/** The centre of the minimap on the canvas. */
	public static Point minimapCentre(Client client)
	{
		return new Point(client.getCanvasWidth() - 290, 80);
	}

	/** Where a local point shows on the minimap, or null when it is off the minimap. */
	public static Point localToMinimap(Client client, LocalPoint point)
	{
		Player me = client.getLocalPlayer();
		if (me == null || point == null)
		{
			return null;
		}
		LocalPoint at = me.getLocalLocation();
		int dx = (point.getX() - at.getX()) * MINIMAP_PIXELS_PER_TILE / LOCAL_TILE_SIZE;
		int dy = (point.getY() - at.getY()) * MINIMAP_PIXELS_PER_TILE / LOCAL_TILE_SIZE;
		if (dx * dx + dy * dy > MINIMAP_RADIUS * MINIMAP_RADIUS)
		{
			return null;
		}
		Point c = minimapCentre(client);
		return new Point(c.getX() + dx, c.getY() - dy);
	}
}
