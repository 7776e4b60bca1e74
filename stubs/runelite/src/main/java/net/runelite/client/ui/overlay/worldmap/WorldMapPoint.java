// Stand-in for the host client's WorldMapPoint: a marker a plugin puts on the world map.
package net.runelite.client.ui.overlay.worldmap;

import java.awt.image.BufferedImage;
import net.runelite.api.coords.WorldPoint;

public class WorldMapPoint
{
	/**
	 * These are fixed once built in this stub, unlike RuneLite's WorldMapPoint, whose fields also
	 * have setters.
	 */
	private final WorldPoint worldPoint;
	private final BufferedImage image;
	private final String tooltip;
	private final String name;
	private final boolean snapToEdge;
	private final boolean jumpOnClick;

	WorldMapPoint(Builder b)
	{
		worldPoint = b.worldPoint;
		image = b.image;
		tooltip = b.tooltip;
		name = b.name;
		snapToEdge = b.snapToEdge;
		jumpOnClick = b.jumpOnClick;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public WorldPoint getWorldPoint() { return worldPoint; }
	public BufferedImage getImage() { return image; }
	public String getTooltip() { return tooltip; }
	public String getName() { return name; }
	public boolean isSnapToEdge() { return snapToEdge; }
	public boolean isJumpOnClick() { return jumpOnClick; }

	public static class Builder
	{
		private WorldPoint worldPoint;
		private BufferedImage image;
		private String tooltip;
		private String name;
		private boolean snapToEdge;
		private boolean jumpOnClick;

		public Builder worldPoint(WorldPoint p) { worldPoint = p; return this; }
		public Builder image(BufferedImage i) { image = i; return this; }
		public Builder tooltip(String t) { tooltip = t; return this; }
		public Builder name(String n) { name = n; return this; }
		public Builder snapToEdge(boolean s) { snapToEdge = s; return this; }
		public Builder jumpOnClick(boolean j) { jumpOnClick = j; return this; }

		public WorldMapPoint build()
		{
			return new WorldMapPoint(this);
		}
	}
}
