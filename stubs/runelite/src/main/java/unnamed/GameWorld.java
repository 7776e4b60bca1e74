// Stand-in game: the small world the game holds, read from the properties file named by -Drunelite.world.
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.Skill;
import net.runelite.api.coords.WorldPoint;

/**
 * Keys (all optional; the bundled /world.properties is used when no file is named):
 * <pre>
 * world=1                          world the client starts on (the jav_config's world list wins when it has one)
 * resizable=true                   resizable (true) or fixed 765x503 (false) client layout
 * eula.accepted=false              false: the login screen opens on the EULA screen (login index 12)
 * welcome=true                     show the welcome screen (interface 378) after login until its play button is clicked
 * account.username=, account.password=   when set, only these credentials log in (a launcher session always does)
 * player.name=Slopper              the local player
 * player.location=3222,3218,0      x,y,plane
 * energy=100                       run energy, percent
 * skill.&lt;SKILL&gt;=level,xp           e.g. skill.HITPOINTS=10,1154
 * npc.&lt;n&gt;=id,name,x,y,plane[,Talk-to/Trade]   NPCs around the player, with their menu options
 * object.&lt;n&gt;=id,name,x,y,plane[,Open/Search]   scenery objects on their tiles, with their menu options
 * item.&lt;id&gt;=name,price[,members]   item definitions
 * inventory=id:qty,id:qty          inventory (interface 149) items
 * bank=id:qty,id:qty               bank items, in the bank's item container 12:12 when the world has that widget
 * ge.&lt;slot&gt;=STATE,id,sold,total,price,spent   Grand Exchange offer in slot 0-7 (STATE as GrandExchangeOfferState)
 * varbit.&lt;id&gt;=v, varp.&lt;id&gt;=v, varc.&lt;id&gt;=v   variables
 * widget.&lt;group&gt;.&lt;child&gt;=x,y,w,h[,text]   extra widgets (child 0 is the group's root); the server opens and
 *                                  closes a group with the inbox lines @open &lt;group&gt; and @close &lt;group&gt;
 * widget.&lt;group&gt;.&lt;child&gt;.parent=1       placed in that component of the group (default: the group's root)
 * widget.&lt;group&gt;.&lt;child&gt;.modes=0,0,0,0  x, y position and width, height modes (see GameWidget), default all 0
 * widget.&lt;group&gt;.&lt;child&gt;.scroll=400     a layer that scrolls: the height of its content
 * widget.&lt;group&gt;.0.hidden=true      the group starts closed, until the server opens it
 * widget.&lt;group&gt;.&lt;child&gt;.colour=RRGGBB  drawn as a filled box of the colour (a text widget: its text colour)
 * widget.&lt;group&gt;.&lt;child&gt;.&lt;index&gt;=x,y,w,h[,text]   a dynamic child of such a widget
 * sprite.&lt;id&gt;=w,h,RRGGBB           a sprite of the sprite archive: one solid colour
 * </pre>
 */
class GameWorld
{
	final Properties props = new Properties();
	final Map<Skill, int[]> skills = new HashMap<>();
	final List<GameActor> npcs = new ArrayList<>();
	final List<GameLoc> objects = new ArrayList<>();
	final Map<Integer, GameItem> items = new LinkedHashMap<>();
	final List<int[]> inventory = new ArrayList<>();
	final List<int[]> bank = new ArrayList<>();
	final GrandExchangeOffer[] offers = new GrandExchangeOffer[8];
	final Map<Integer, Integer> varbits = new HashMap<>();
	final Map<Integer, Integer> varps = new HashMap<>();
	final Map<Integer, Integer> varcs = new HashMap<>();
	/** Sprites by archive id: {w, h, rgb}. */
	final Map<Integer, int[]> sprites = new HashMap<>();
	/** By id, so that a group's root (child 0) is made before its children. */
	final Map<Integer, String[]> widgets = new TreeMap<>();
	/** Dynamic children by widget id, then index. */
	final Map<Integer, Map<Integer, String[]>> children = new TreeMap<>();
	GameActor player;

	static GameWorld load() throws IOException
	{
		GameWorld w = new GameWorld();
		String file = System.getProperty("runelite.world");
		if (file != null)
		{
			try (Reader r = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8))
			{
				w.props.load(r);
			}
		}
		else
		{
			try (InputStream in = GameWorld.class.getResourceAsStream("/world.properties"))
			{
				if (in != null)
				{
					w.props.load(in);
				}
			}
		}
		w.parse();
		return w;
	}

	private void parse()
	{
		player = new GameActor(-1, get("player.name", "Player"), point(get("player.location", "3222,3218,0")));
		for (String key : props.stringPropertyNames())
		{
			String v = props.getProperty(key).trim();
			String[] k = key.split("\\.");
			switch (k[0])
			{
				case "skill":
					String[] lx = v.split(",");
					skills.put(Skill.valueOf(k[1]), new int[]{Integer.parseInt(lx[0].trim()), lx.length > 1 ? Integer.parseInt(lx[1].trim()) : 0});
					break;
				case "npc":
					String[] n = v.split(",");
					GameActor npc = new GameActor(Integer.parseInt(n[0].trim()), n[1].trim(), new WorldPoint(Integer.parseInt(n[2].trim()),
						Integer.parseInt(n[3].trim()), n.length > 4 ? Integer.parseInt(n[4].trim()) : 0));
					npc.actions = n.length > 5 ? n[5].trim().split("/") : npc.actions;
					npc.index = npcs.size();
					npcs.add(npc);
					break;
				case "object":
					String[] ob = v.split(",");
					GameLoc loc = new GameLoc(Integer.parseInt(ob[0].trim()), ob[1].trim(), new WorldPoint(Integer.parseInt(ob[2].trim()),
						Integer.parseInt(ob[3].trim()), ob.length > 4 ? Integer.parseInt(ob[4].trim()) : 0));
					loc.actions = ob.length > 5 ? ob[5].trim().split("/") : loc.actions;
					objects.add(loc);
					break;
				case "item":
					String[] it = v.split(",");
					int id = Integer.parseInt(k[1]);
					items.put(id, new GameItem(id, it[0].trim(), it.length > 1 ? Integer.parseInt(it[1].trim()) : 0,
						it.length > 2 && Boolean.parseBoolean(it[2].trim())));
					break;
				case "ge":
					String[] o = v.split(",");
					offers[Integer.parseInt(k[1])] = new GameOffer(GrandExchangeOfferState.valueOf(o[0].trim()), Integer.parseInt(o[1].trim()),
						Integer.parseInt(o[2].trim()), Integer.parseInt(o[3].trim()), Integer.parseInt(o[4].trim()), Integer.parseInt(o[5].trim()));
					break;
				case "varbit":
					varbits.put(Integer.parseInt(k[1]), Integer.parseInt(v));
					break;
				case "varp":
					varps.put(Integer.parseInt(k[1]), Integer.parseInt(v));
					break;
				case "varc":
					varcs.put(Integer.parseInt(k[1]), Integer.parseInt(v));
					break;
				case "sprite":
					String[] sp = v.split(",");
					sprites.put(Integer.parseInt(k[1]), new int[]{Integer.parseInt(sp[0].trim()), Integer.parseInt(sp[1].trim()),
						Integer.parseInt(sp[2].trim(), 16)});
					break;
				case "widget":
					int wid = Integer.parseInt(k[1]) << 16 | Integer.parseInt(k[2]);
					if (k.length > 3 && k[3].matches("\\d+"))
					{
						children.computeIfAbsent(wid, i -> new TreeMap<>()).put(Integer.parseInt(k[3]), v.split(",", 5));
					}
					else if (k.length == 3)
					{
						widgets.put(wid, v.split(",", 5));
					}
					break;
				default:
			}
		}
		items("inventory", inventory);
		items("bank", bank);
	}

	private void items(String key, List<int[]> into)
	{
		into.addAll(stacks(get(key, "")));
	}

	/** id:qty,id:qty as {id, qty} pairs. */
	static List<int[]> stacks(String list)
	{
		List<int[]> into = new ArrayList<>();
		for (String s : list.split(","))
		{
			if (s.contains(":"))
			{
				String[] iq = s.split(":");
				into.add(new int[]{Integer.parseInt(iq[0].trim()), Integer.parseInt(iq[1].trim())});
			}
		}
		return into;
	}

	String get(String key, String def)
	{
		return props.getProperty(key, def).trim();
	}

	boolean flag(String key, boolean def)
	{
		return Boolean.parseBoolean(get(key, String.valueOf(def)));
	}

	static WorldPoint point(String s)
	{
		String[] p = s.split(",");
		return new WorldPoint(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), p.length > 2 ? Integer.parseInt(p[2].trim()) : 0);
	}

	/** South-west corner of the 104x104 scene around a point. */
	static WorldPoint sceneBase(WorldPoint p)
	{
		return new WorldPoint((p.getX() >> 3 << 3) - 48, (p.getY() >> 3 << 3) - 48, p.getPlane());
	}
}
