// Stand-in game: a player or NPC standing on a tile.
package unnamed;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import net.runelite.api.Actor;
import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

class GameActor implements Player, NPC
{
	final int id;
	final String name;
	volatile WorldPoint location;
	/** Where the game last drew it, or null. */
	volatile Rectangle drawn;
	volatile GameActor interacting;
	volatile boolean dead;
	int index;
	/** Its height in scene units (128 to a tile). */
	int logicalHeight = 200;
	WorldView worldView;

	GameActor(int id, String name, WorldPoint location)
	{
		this.id = id;
		this.name = name;
		this.location = location;
	}

	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	@Override public WorldPoint getWorldLocation() { return location; }

	@Override
	public LocalPoint getLocalLocation()
	{
		WorldPoint base = GameWorld.sceneBase(location);
		return new LocalPoint(((location.getX() - base.getX()) << 7) + 64, ((location.getY() - base.getY()) << 7) + 64);
	}

	@Override public Shape getConvexHull() { return drawn; }
	@Override public Actor getInteracting() { return interacting; }
	@Override public int getLogicalHeight() { return logicalHeight; }
	@Override public int getIndex() { return index; }
	@Override public boolean isDead() { return dead; }
	@Override public WorldView getWorldView() { return worldView; }

	/** Where text centred over the actor zOffset scene units above its feet goes, from where it was drawn. */
	@Override
	public Point getCanvasTextLocation(Graphics2D g, String text, int zOffset)
	{
		Rectangle r = drawn;
		if (r == null)
		{
			return null;
		}
		int w = g.getFontMetrics().stringWidth(text);
		return new Point(r.x + r.width / 2 - w / 2, r.y + r.height - zOffset * r.height / Math.max(1, logicalHeight));
	}
}
