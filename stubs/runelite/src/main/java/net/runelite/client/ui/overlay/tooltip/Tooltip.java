// Stand-in for the host client's Tooltip: text or a component drawn beside the mouse.
package net.runelite.client.ui.overlay.tooltip;

import net.runelite.client.ui.overlay.components.LayoutableRenderableEntity;

public class Tooltip
{
	private final String text;
	private final LayoutableRenderableEntity component;

	public Tooltip(String text)
	{
		this.text = text;
		this.component = null;
	}

	public Tooltip(LayoutableRenderableEntity component)
	{
		this.text = null;
		this.component = component;
	}

	public String getText()
	{
		return text;
	}

	public LayoutableRenderableEntity getComponent()
	{
		return component;
	}
}
