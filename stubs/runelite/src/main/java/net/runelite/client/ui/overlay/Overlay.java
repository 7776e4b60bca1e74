// Stand-in for the host client's Overlay: something the OverlayRenderer draws over the game each frame.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import net.runelite.client.plugins.Plugin;

public abstract class Overlay
{
	public static final float PRIORITY_LOW = 0f;

	private final Plugin plugin;
	private OverlayPosition position = OverlayPosition.TOP_LEFT;
	private OverlayPosition preferredPosition;
	private Point preferredLocation;
	private Dimension preferredSize;
	private OverlayLayer layer = OverlayLayer.UNDER_WIDGETS;
	private float priority;
	private boolean movable = true;
	private boolean snappable = true;
	private boolean resizable;
	private final Rectangle bounds = new Rectangle();
	private final List<OverlayMenuEntry> menuEntries = new ArrayList<>();

	protected Overlay()
	{
		this(null);
	}

	protected Overlay(Plugin plugin)
	{
		this.plugin = plugin;
	}

	/** Draws the overlay with the graphics translated to its location; returns its size or null. */
	public abstract Dimension render(Graphics2D graphics);

	public String getName()
	{
		return getClass().getSimpleName();
	}

	public Plugin getPlugin()
	{
		return plugin;
	}

	public OverlayPosition getPosition()
	{
		return position;
	}

	public void setPosition(OverlayPosition position)
	{
		this.position = position;
		// Only a DYNAMIC, TOOLTIP or DETACHED position changes the flags here, and only by
		// clearing them; the host client's Overlay sets them back to true for the other positions
		// (and movable for DETACHED), while in this stub they stay cleared.
		if (position == OverlayPosition.DYNAMIC || position == OverlayPosition.TOOLTIP)
		{
			movable = false;
			snappable = false;
		}
		else if (position == OverlayPosition.DETACHED)
		{
			snappable = false;
		}
	}

	public OverlayPosition getPreferredPosition()
	{
		return preferredPosition;
	}

	public void setPreferredPosition(OverlayPosition preferredPosition)
	{
		this.preferredPosition = preferredPosition;
	}

	public Point getPreferredLocation()
	{
		return preferredLocation;
	}

	public void setPreferredLocation(Point preferredLocation)
	{
		this.preferredLocation = preferredLocation;
	}

	public Dimension getPreferredSize()
	{
		return preferredSize;
	}

	public void setPreferredSize(Dimension preferredSize)
	{
		this.preferredSize = preferredSize;
	}

	public OverlayLayer getLayer()
	{
		return layer;
	}

	public void setLayer(OverlayLayer layer)
	{
		this.layer = layer;
	}

	public float getPriority()
	{
		return priority;
	}

	public void setPriority(float priority)
	{
		this.priority = priority;
	}

	public boolean isMovable()
	{
		return movable;
	}

	public void setMovable(boolean movable)
	{
		this.movable = movable;
	}

	public boolean isSnappable()
	{
		return snappable;
	}

	public void setSnappable(boolean snappable)
	{
		this.snappable = snappable;
	}

	public boolean isResizable()
	{
		return resizable;
	}

	public void setResizable(boolean resizable)
	{
		this.resizable = resizable;
	}

	/** Where the overlay was last drawn, in canvas coordinates. */
	public Rectangle getBounds()
	{
		return bounds;
	}

	public List<OverlayMenuEntry> getMenuEntries()
	{
		return menuEntries;
	}
}
