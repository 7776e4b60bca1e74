// Stand-in for the host client's NavigationButton: a sidebar button that opens a plugin panel.
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public class NavigationButton
{
	private final String tooltip;
	private final BufferedImage icon;
	private final int priority;
	private final PluginPanel panel;

	public NavigationButton(String tooltip, BufferedImage icon, int priority, PluginPanel panel)
	{
		this.tooltip = tooltip;
		this.icon = icon;
		this.priority = priority;
		this.panel = panel;
	}

	public String getTooltip()
	{
		return tooltip;
	}

	public BufferedImage getIcon()
	{
		return icon;
	}

	public int getPriority()
	{
		return priority;
	}

	public PluginPanel getPanel()
	{
		return panel;
	}
}
