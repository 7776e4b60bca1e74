// Stand-in game: a player or NPC standing on a tile.
package unnamed;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import net.runelite.api.Actor;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

class GameActor implements Player, NPC, NPCComposition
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
	/** Its menu options (Talk-to, Attack ...), the first the left-click one. */
	String[] actions = new String[0];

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

	/** An NPC of the stand-in game never changes form: it is its own definition. */
	@Override public NPCComposition getTransformedComposition() { return this; }

	/** The tile under where it was last drawn. */
	@Override
	public java.awt.Polygon getCanvasTilePoly()
	{
		Rectangle r = drawn;
		if (r == null)
		{
			return null;
		}
		int cx = r.x + r.width / 2, cy = r.y + r.height / 2, h = Perspective.TILE_PIXELS / 2;
		return new java.awt.Polygon(new int[]{cx - h, cx + h, cx + h, cx - h}, new int[]{cy + h, cy + h, cy - h, cy - h}, 4);
	}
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
