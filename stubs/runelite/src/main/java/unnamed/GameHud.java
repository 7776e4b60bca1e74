// Stand-in game: the resizable layout's chrome (161, or 164 with varbit 4607 = 1), chatbox 162, orbs 160, the dialogues the server opens, the world map 595.
package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import net.runelite.api.Point;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.worldmap.WorldMap;

/**
 * Laid out for the 765x503 canvas. The server opens a dialogue with an inbox line
 * {@code @dialogue npc <name>|<text>}, {@code player <text>}, {@code options <title>|<option>|…},
 * {@code message <text>}, {@code levelup <line>|<line>}, {@code sprite <text>} or {@code close}; a
 * continue (or option) closes it and writes {@code @continue <widget id> <option>} to the outbox.
 */
class GameHud
{
	static final String DIALOGUE = "@dialogue ";
	static final int VARC_SIDE_PANEL = 171;
	static final int VARC_CHAT_VIEW = 41;
	static final int STONE = 1180, STONE_ACTIVE = 1181, CHATBTN = 3051, CHATBTN_SELECTED = 3053;
	private static final String[] CHAT_TABS = {"All", "Game", "Public", "Private", "Channel", "Clan", "Trade", "Report"};
	private static final String[] CHAT_FILTERS = {"On", "Friends", "Off"};
	/** Per layout: the 14 stones (tab order), minimap, map container, orbs, side panels, side container, chat, the two stone rows. */
	private static final int[][] LAYOUT_161 = {{59, 60, 61, 62, 63, 64, 65, 43, 44, 45, 46, 47, 48, 49}, {22, 95, 33, 75, 73, 96, 58, 42}};
	private static final int[][] LAYOUT_164 = {{52, 53, 54, 55, 56, 57, 58, 38, 39, 40, 34, 41, 42, 43}, {22, 92, 33, 72, 96, 93, 51, 37}};
	/** Orb components of 160: hp, prayer, run, spec, store, world map, wiki. */
	private static final int[][] ORBS = {{7, 0, 38}, {18, 0, 72}, {26, 10, 106}, {34, 32, 132}, {43, 0, 4}, {49, 176, 128}, {50, 176, 4}};
	/** Dialogue kind: group, name, text, head, continue (-1 none). */
	private static final Map<String, int[]> DIALOGUES = Map.of("npc", new int[]{231, 4, 6, 2, 5}, "player", new int[]{217, 4, 6, 2, 5},
		"message", new int[]{229, -1, 3, -1, 4}, "levelup", new int[]{233, 1, 2, -1, 3}, "sprite", new int[]{193, -1, 2, -1, -1},
		"options", new int[]{219, -1, -1, -1, -1});

	private final Map<Integer, GameWidget> widgets;
	private final List<GameWidget> roots;
	private final Map<Integer, Integer> varcs;
	private final GameServer server;
	private final GameActor player;
	private GameWidget chatLayer;
	private GameWidget dialogue;
	private int[] stones = new int[0];
	private final int[] map = {0, 0};

	GameHud(Map<Integer, GameWidget> widgets, List<GameWidget> roots, Map<Integer, Integer> varcs, GameServer server, GameActor player)
	{
		this.widgets = widgets;
		this.roots = roots;
		this.varcs = varcs;
		this.server = server;
		this.player = player;
	}

	private GameWidget add(int id, int x, int y, int w, int h, GameWidget parent)
	{
		return GameWidget.make(id, x, y, w, h, parent, widgets, roots);
	}

	private GameWidget text(int id, int x, int y, int w, int h, GameWidget parent, String text, int color)
	{
		GameWidget t = add(id, x, y, w, h, parent);
		t.type = GameWidget.TYPE_TEXT;
		t.text = text;
		t.textColor = color;
		return t;
	}

	/** The top-level interface's chrome; the root itself is an empty layer at 0,0. */
	void build(int top, int w, int h)
	{
		int[][] l = top == 164 ? LAYOUT_164 : LAYOUT_161;
		int g = top << 16;
		GameWidget root = add(g, 0, 0, 0, 0, null);
		GameWidget mapBox = add(g | l[1][1], w - 210, 0, 210, 170, root);
		add(g | l[1][0], 52, 4, 150, 152, mapBox);
		GameWidget orbs = add(160 << 16, 0, 0, 210, 170, add(g | l[1][2], 0, 0, 210, 170, mapBox));
		for (int[] o : ORBS)
		{
			add(160 << 16 | o[0], o[1], o[2], o[0] == 49 || o[0] == 50 ? 30 : 57, o[0] == 49 || o[0] == 50 ? 30 : 34, orbs);
		}
		GameWidget worldMapOrb = widgets.get(160 << 16 | 49);
		worldMapOrb.actions = new String[]{"World Map"};
		worldMapOrb.onOpListener = new Object[]{(JavaScriptCallback) e -> openWorldMap(w, h)};
		GameWidget side = add(g | l[1][4], w - 241, h - 336, 241, 336, root);
		add(g | l[1][3], 25, 36, 190, 262, side);
		varcs.putIfAbsent(VARC_SIDE_PANEL, 3);
		// the stones sit in two rows above and below the side panel
		GameWidget[] rows = {add(g | l[1][6], w - 238, h - 336, 231, 36, root), add(g | l[1][7], w - 238, h - 36, 231, 36, root)};
		stones = new int[l[0].length];
		for (int i = 0; i < l[0].length; i++)
		{
			int tab = i;
			stones[i] = g | l[0][i];
			GameWidget s = widgets.get(stones[i]);
			if (s == null)
			{
				s = add(stones[i], i % 7 * 33, 0, 33, 36, rows[i / 7]);
			}
			s.type = GameWidget.TYPE_GRAPHIC;
			s.onOpListener = new Object[]{(JavaScriptCallback) e -> selectTab(tab)};
		}
		selectTab(varcs.get(VARC_SIDE_PANEL));
		GameWidget chat = add(g | l[1][5], 0, h - 165, 519, 165, root);
		chatLayer = add(162 << 16, 0, 0, 519, 165, chat);
		add(162 << 16 | 34, 0, 0, 519, 142, chatLayer);
		GameWidget row = add(162 << 16 | 1, 0, 142, 519, 23, chatLayer);
		varcs.putIfAbsent(VARC_CHAT_VIEW, 0);
		for (int i = 0; i < CHAT_TABS.length; i++)
		{
			int tab = i;
			int base = 162 << 16 | 4 + i * 4 - (i > 0 ? 1 : 0);
			GameWidget b = add(base, 5 + i * 64, 0, 56, 23, row);
			boolean filtered = i > 0 && i < CHAT_TABS.length - 1;
			// a filtered tab's other ops set what it shows: its filter text reads On, Friends or Off
			b.actions = filtered ? new String[]{"Switch tab", "Show all", "Show friends", "Show none"} : new String[]{"Switch tab"};
			b.onOpListener = new Object[]{(JavaScriptCallback) e ->
			{
				if (e.getOp() > 1 && filtered)
				{
					widgets.get(base + 3).text = CHAT_FILTERS[e.getOp() - 2];
				}
				else
				{
					selectChatTab(tab);
				}
			}};
			add(base + 1, 0, 0, 56, 23, b).type = GameWidget.TYPE_GRAPHIC;
			text(base + 2, 0, 0, 56, 12, b, CHAT_TABS[i], 0xffffff);
			if (filtered)
			{
				text(base + 3, 0, 11, 56, 12, b, "On", 0x00ff00);
			}
		}
		selectChatTab(varcs.get(VARC_CHAT_VIEW));
	}

	private void selectTab(int tab)
	{
		varcs.put(VARC_SIDE_PANEL, tab);
		for (int i = 0; i < stones.length; i++)
		{
			widgets.get(stones[i]).spriteId = i == tab ? STONE_ACTIVE : STONE;
		}
	}

	private void selectChatTab(int tab)
	{
		varcs.put(VARC_CHAT_VIEW, tab);
		for (int i = 0; i < CHAT_TABS.length; i++)
		{
			widgets.get((162 << 16 | 4 + i * 4 - (i > 0 ? 1 : 0)) + 1).spriteId = i == tab ? CHATBTN_SELECTED : CHATBTN;
		}
	}

	/** An inbox {@code @dialogue} line: opens that dialogue in the chatbox (closing any other), or closes it. */
	void dialogue(String line)
	{
		close();
		String[] kindRest = line.split(" ", 2);
		int[] d = DIALOGUES.get(kindRest[0]);
		if (d == null || chatLayer == null)
		{
			return;
		}
		String[] f = kindRest.length > 1 ? kindRest[1].split("\\|") : new String[]{""};
		int g = d[0] << 16;
		dialogue = add(g, 0, 0, 519, 142, chatLayer);
		if (d[0] == 219)
		{
			GameWidget options = add(g | 1, 0, 0, 519, 142, dialogue);
			for (int i = 0; i < f.length; i++)
			{
				GameWidget o = (GameWidget) options.createChild(i, GameWidget.TYPE_TEXT);
				o.x = 0;
				o.y = 8 + i * 22;
				o.width = 519;
				o.height = 20;
				o.text = f[i];
				o.textColor = i == 0 ? 0x800000 : 0;
			}
			return;
		}
		boolean named = d[1] >= 0 && !"levelup".equals(kindRest[0]);
		String name = "player".equals(kindRest[0]) ? player.name : f[0];
		if (d[3] >= 0)
		{
			add(g | d[3], 40, 30, 60, 60, dialogue).type = GameWidget.TYPE_GRAPHIC;
		}
		if (named)
		{
			text(g | d[1], 110, 10, 380, 17, dialogue, name, 0x800000);
		}
		int first = "npc".equals(kindRest[0]) ? 1 : 0;
		if ("levelup".equals(kindRest[0]))
		{
			text(g | d[1], 110, 20, 380, 20, dialogue, f[0], 0);
			text(g | d[2], 110, 45, 380, 20, dialogue, f.length > 1 ? f[1] : "", 0);
		}
		else
		{
			text(g | d[2], 110, 30, 380, 60, dialogue, f.length > first ? f[first] : "", 0);
		}
		if (d[4] >= 0)
		{
			text(g | d[4], 110, 100, 380, 17, dialogue, "Click here to continue", 0x0000ff);
		}
	}

	/** A continue (child -1) or an option pick on the open dialogue: the server hears it, the dialogue closes. */
	void resume(int child, int widgetId)
	{
		if (dialogue == null || widgetId >>> 16 != dialogue.id >>> 16)
		{
			return;
		}
		close();
		try
		{
			server.reply(GameServer.CONTINUE + widgetId + " " + child);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Unable to reach the server", e);
		}
	}

	private void close()
	{
		if (dialogue != null)
		{
			remove(dialogue);
			chatLayer.statics.remove(dialogue);
			dialogue = null;
		}
	}

	private void remove(GameWidget w)
	{
		widgets.remove(w.id, w);
		for (GameWidget c : w.all())
		{
			remove(c);
		}
	}

	private void openWorldMap(int w, int h)
	{
		if (widgets.containsKey(595 << 16))
		{
			return;
		}
		map[0] = player.location.getX();
		map[1] = player.location.getY();
		GameWidget window = add(595 << 16, 0, 0, w, h, null);
		add(595 << 16 | 7, 10, 30, w - 20, h - 40, window);
		GameWidget close = text(595 << 16 | 38, w - 36, 4, 26, 22, window, "X", 0xffffff);
		close.actions = new String[]{"Close"};
		close.onOpListener = new Object[]{(JavaScriptCallback) e ->
		{
			roots.remove(window);
			remove(window);
		}};
	}

	/** The world map's view: centred on a point, at a fixed 4 px per tile. */
	WorldMap worldMap()
	{
		return new WorldMap()
		{
			@Override
			public Point getWorldMapPosition()
			{
				return new Point(map[0], map[1]);
			}

			@Override
			public float getWorldMapZoom()
			{
				return 4f;
			}

			@Override
			public void setWorldMapPositionTarget(WorldPoint target)
			{
				map[0] = target.getX();
				map[1] = target.getY();
			}
		};
	}
}
