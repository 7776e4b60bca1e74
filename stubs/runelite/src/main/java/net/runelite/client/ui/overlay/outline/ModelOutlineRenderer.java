// Stand-in for the host client's ModelOutlineRenderer: draws an outline around an actor or object into the frame.
package net.runelite.client.ui.overlay.outline;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.TileObject;

@Singleton
public class ModelOutlineRenderer
{
	private final Client client;

	@Inject
	ModelOutlineRenderer(Client client)
	{
		this.client = client;
	}

	public void drawOutline(Actor actor, int outlineWidth, Color color, int feather)
	{
		// The feather argument is ignored and the hull's edge is stroked. The host client traces
		// the model's outline and feathers it.
		draw(actor == null ? null : actor.getConvexHull(), outlineWidth, color);
	}

	public void drawOutline(TileObject object, int outlineWidth, Color color, int feather)
	{
		draw(object == null ? null : object.getClickbox(), outlineWidth, color);
	}

	private void draw(Shape shape, int width, Color color)
	{
		MainBufferProvider buffer = client.getBufferProvider();
		if (shape == null || buffer == null)
		{
			return;
		}
		Graphics2D g = (Graphics2D) buffer.getImage().getGraphics();
		g.setColor(color);
		g.setStroke(new BasicStroke(width));
		g.draw(shape);
		g.dispose();
	}
}
