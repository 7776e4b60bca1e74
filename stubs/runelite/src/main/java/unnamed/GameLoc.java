// Stand-in game: a scenery object (a loc) standing on a tile.
package unnamed;

import java.awt.Rectangle;
import java.awt.Shape;
import net.runelite.api.GameObject;
import net.runelite.api.ObjectComposition;
import net.runelite.api.coords.WorldPoint;

class GameLoc implements GameObject, ObjectComposition
{
	final int id;
	final String name;
	final WorldPoint location;
	/** Where the game last drew it, or null. */
	volatile Rectangle drawn;
	/** Its menu options (Open, Search ...), the first the left-click one. */
	String[] actions = new String[0];

	GameLoc(int id, String name, WorldPoint location)
	{
		this.id = id;
		this.name = name;
		this.location = location;
	}

	@Override public int getId() { return id; }
	@Override public String getName() { return name; }
	@Override public Shape getClickbox() { return drawn; }

	/** An object of the stand-in game never changes form: it is its own definition, with no impostors. */
	@Override public int[] getImpostorIds() { return null; }
	@Override public ObjectComposition getImpostor() { return null; }
}
