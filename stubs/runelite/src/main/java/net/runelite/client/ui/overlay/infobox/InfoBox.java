// Stand-in for the host client's InfoBox: a small box with an image, text and tooltip.
package net.runelite.client.ui.overlay.infobox;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.ui.overlay.OverlayMenuEntry;

public abstract class InfoBox
{
	private final BufferedImage image;
	private final Plugin plugin;
	private String tooltip;
	private final List<OverlayMenuEntry> menuEntries = new ArrayList<>();

	/**
	 * A null plugin is accepted in this stub, unlike RuneLite, whose InfoBox constructor rejects a
	 * null plugin with a NullPointerException.
	 */
	public InfoBox(BufferedImage image, Plugin plugin)
	{
		this.image = image;
		this.plugin = plugin;
	}

	public abstract String getText();

	public abstract Color getTextColor();

	public String getName()
	{
		return plugin == null ? getClass().getSimpleName() : plugin.getClass().getSimpleName() + "_" + getClass().getSimpleName();
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public Plugin getPlugin()
	{
		return plugin;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public void setTooltip(String tooltip)
	{
		this.tooltip = tooltip;
	}

	public boolean cull()
	{
		return false;
	}

	public List<OverlayMenuEntry> getMenuEntries()
	{
		return menuEntries;
	}
}
