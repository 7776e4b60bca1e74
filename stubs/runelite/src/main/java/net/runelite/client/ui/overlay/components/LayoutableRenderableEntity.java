// Stand-in for the host client's LayoutableRenderableEntity: a component that draws itself where it is placed.
package net.runelite.client.ui.overlay.components;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

public interface LayoutableRenderableEntity
{
	Dimension render(Graphics2D graphics);

	Rectangle getBounds();

	void setPreferredLocation(Point position);

	void setPreferredSize(Dimension dimension);
}
