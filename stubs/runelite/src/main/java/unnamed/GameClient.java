// Stand-in game: the client the framework injects; a Panel with the game canvas, its loop, login, world and chat.
package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import net.runelite.api.Experience;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.IndexDataBase;
import net.runelite.api.IndexedObjectSet;
import net.runelite.api.ItemComposition;
import net.runelite.api.IterableHashTable;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.hooks.DrawCallbacks;
import net.runelite.api.Menu;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Preferences;
import net.runelite.api.ScriptEvent;
import net.runelite.api.ScriptEventBuilder;
import net.runelite.api.Skill;
import net.runelite.api.SpritePixels;
import net.runelite.api.World;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.BeforeMenuRender;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.PostMenuSort;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.api.events.ScriptPreFired;
import net.runelite.api.events.StatChanged;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.events.WidgetClosed;
import net.runelite.api.hooks.Callbacks;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import net.runelite.api.worldmap.WorldMap;
import net.runelite.client.events.NpcLootReceived;
import net.runelite.client.game.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameClient extends Panel implements Client
{
	private static final Logger log = LoggerFactory.getLogger(GameClient.class);

	static final int FIXED_WIDTH = 765;
	static final int FIXED_HEIGHT = 503;
	static final int TICK_MS = 600;
	static final int FRAME_MS = 20;
	static final int TILE = net.runelite.api.Perspective.TILE_PIXELS;
	/** Login screen buttons: the EULA accept (login index 12) and Play Now (login index 2). */
	static final Rectangle ACCEPT_BUTTON = new Rectangle(242, 297, 120, 30);
	static final Rectangle PLAY_BUTTON = new Rectangle(307, 228, 150, 40);
	static final int CHAT_SCRIPT = 49;
	static final int LOGOUT_BUTTON = 182 << 16 | 8;
	static final int WELCOME_ROOT = 378 << 16;
	static final int WELCOME_PLAY = 378 << 16 | 72;
	static final int INVENTORY = 149 << 16;
	static final int INVENTORY_CONTAINER = 93;
	static final int SKILLS = 320 << 16;
	static final int SKILL_TOOLTIP_SCRIPT = 992;
	static final int BANK_ITEMS = 12 << 16 | 12;
	static final int BANK_LAYOUT_SCRIPT = 505;
	static final int VARC_CHAT_INPUT = 335;
	static final int MENU_WIDTH = 160;

	private final GameWorld world;
	private final GameServer server;
	private final Canvas canvas = new Canvas();
	private Callbacks callbacks;
	private Thread loopThread;
	private GameHud hud;
	/** The error the game stopped on, null while it runs. */
	private volatile String fatal;

	private volatile GameState gameState = GameState.STARTING;
	private volatile int loginIndex;
	private int loginField;
	private String username = "";
	private String password = "";
	private String response = "";
	private int stateTicks;
	/** Ticks left on the login screen while connecting; 0 when no login is under way. */
	private int connectTicks;
	private int worldId;
	private int pendingWorld = -1;
	private boolean eulaAccepted;

	private final Map<Integer, GameWidget> widgets = new ConcurrentHashMap<>();
	private final List<GameWidget> roots = new ArrayList<>();
	private final Map<Integer, ChatLineBuffer> chatLineMap = new ConcurrentHashMap<>();
	private final Map<Long, MessageNode> messages = Collections.synchronizedMap(new LinkedHashMap<>());
	/** The chatbox's lines as its last build left them, and whether it is to be built again. */
	private volatile List<MessageNode> chatLines = List.of();
	private volatile boolean chatStale;
	private int messageId;
	private final Map<Integer, Integer> varcs = new ConcurrentHashMap<>();
	private final Map<Integer, String> varcStrs = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varbits;
	private final Map<Integer, Integer> varps;

	private volatile Point mouse = new Point(-1, -1);
	private volatile boolean menuOpen;
	private volatile GameMenuEntry[] menuEntries = new GameMenuEntry[0];
	private int menuX, menuY;
	/** Camera targets in eighths of the camera's units (yaw 0..2047, pitch 128..383); the camera is where they point. */
	private int cameraYawTarget, cameraPitchTarget = 2048;
	private volatile LocalPoint destination;
	private volatile GameBuffer buffer;
	private volatile DrawCallbacks drawCallbacks;
	private final Object[] objectStack = new Object[1000];
	private int objectStackSize;
	private final int[] intStack = new int[1000];
	private int intStackSize;
	private final Preferences preferences = new Preferences();
	private final int[] realLevels = new int[Skill.values().length];
	private final int[] experience = new int[Skill.values().length];
	/** Boosted (or drained) levels the server set; the others are at their real level. */
	private final Map<Skill, Integer> boostedLevels = new ConcurrentHashMap<>();
	private final Map<Skill, GameWidget> skillWidgets = new LinkedHashMap<>();
	private GameWidget hovered;
	/** The item pressed on, the point of the press, and the item being dragged once the mouse moved off it. */
	private volatile GameWidget pressedItem;
	private volatile Point pressedAt;
	private volatile GameWidget dragged;
	/** A Use (target) cursor is active. */
	private volatile boolean widgetSelected;
	/** The menu is being built: the framework's menu events may read it but not rebuild it. */
	private boolean buildingMenu;
	static final int DRAG_THRESHOLD = 5;
	/** The skill tooltip script's rows (labels, values) and where it shows, null when none shows. */
	private volatile String[][] tooltip;
	private Rectangle tooltipAt;
	private final List<Integer> soundEffects = new CopyOnWriteArrayList<>();
	/** 16-bit signed little-endian mono PCM, as the game writes it. */
	private static final AudioFormat SOUND_FORMAT = new AudioFormat(22050, 16, 1, true, false);
	private final ExecutorService soundOut = Executors.newSingleThreadExecutor(r ->
	{
		Thread t = new Thread(r, "game-sound");
		t.setDaemon(true);
		return t;
	});
	private SourceDataLine soundLine;

	public GameClient(String codebase) throws IOException
	{
		super(null);
		world = GameWorld.load();
		// every actor is in the one scene the game has
		world.player.worldView = getTopLevelWorldView();
		world.npcs.forEach(n -> n.worldView = world.player.worldView);
		server = new GameServer();
		varbits = new ConcurrentHashMap<>(world.varbits);
		varps = new ConcurrentHashMap<>(world.varps);
		varcs.putAll(world.varcs);
		hud = new GameHud(widgets, roots, varcs, server, world.player);
		worldId = Integer.parseInt(world.get("world", "1"));
		eulaAccepted = world.flag("eula.accepted", true);
		for (Skill s : Skill.values())
		{
			int[] lx = world.skills.get(s);
			realLevels[s.ordinal()] = lx == null ? (s == Skill.HITPOINTS ? 10 : 1) : lx[0];
			experience[s.ordinal()] = lx == null ? 0 : lx[1];
		}
		buildWidgets();
		int w = isResized() ? Integer.getInteger("runelite.canvas.width", FIXED_WIDTH) : FIXED_WIDTH;
		int h = isResized() ? Integer.getInteger("runelite.canvas.height", FIXED_HEIGHT) : FIXED_HEIGHT;
		setSize(w, h);
		setPreferredSize(new java.awt.Dimension(w, h));
		canvas.setBounds(0, 0, w, h);
		canvas.setFocusTraversalKeysEnabled(false);
		add(canvas);
		// Each input event goes to the client framework first (its key and mouse managers); the game
		// sees only what no listener there consumed.
		MouseAdapter mouseInput = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				mouse = new Point(e.getX(), e.getY());
				callbacks.mouseEvent(e);
				runOnClientThread(() -> hover(e.getX(), e.getY()));
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				mouse = new Point(e.getX(), e.getY());
				Point from = pressedAt;
				if (pressedItem != null && from != null
					&& Math.abs(e.getX() - from.getX()) + Math.abs(e.getY() - from.getY()) > DRAG_THRESHOLD)
				{
					dragged = pressedItem;
				}
				callbacks.mouseEvent(e);
			}

			@Override
			public void mouseEntered(MouseEvent e)
			{
				callbacks.mouseEvent(e);
			}

			@Override
			public void mouseExited(MouseEvent e)
			{
				mouse = new Point(-1, -1);
				callbacks.mouseEvent(e);
			}

			@Override
			public void mousePressed(MouseEvent e)
			{
				mouse = new Point(e.getX(), e.getY());
				if (!callbacks.mouseEvent(e))
				{
					GameWidget item = gameState == GameState.LOGGED_IN && e.getButton() == MouseEvent.BUTTON1
						? widgetAt(e.getX(), e.getY(), c -> c.itemId > 0 && c.id == INVENTORY) : null;
					pressedItem = item;
					pressedAt = mouse;
					click(e.getX(), e.getY(), e.getButton());
				}
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				// The framework sees the drag still on, so a plugin can take the drop.
				callbacks.mouseEvent(e);
				pressedItem = null;
				pressedAt = null;
				dragged = null;
			}

			@Override
			public void mouseClicked(MouseEvent e)
			{
				callbacks.mouseEvent(e);
			}

			@Override
			public void mouseWheelMoved(java.awt.event.MouseWheelEvent e)
			{
				callbacks.mouseEvent(e);
			}
		};
		canvas.addMouseListener(mouseInput);
		canvas.addMouseMotionListener(mouseInput);
		canvas.addMouseWheelListener(mouseInput);
		canvas.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (!callbacks.keyEvent(e))
				{
					key(e.getKeyCode());
				}
			}

			@Override
			public void keyTyped(KeyEvent e)
			{
				if (!callbacks.keyEvent(e))
				{
					typed(e.getKeyChar());
				}
			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				callbacks.keyEvent(e);
			}
		});
		log.info("Game client: world {} from {}, server {}", worldId, codebase, server.isUp() ? "up" : "down");
	}

	public void setCallbacks(Callbacks callbacks)
	{
		this.callbacks = callbacks;
	}

	/** Shows the frame (when there is a display) and starts the game loop. */
	public void start()
	{
		String list = net.runelite.client.RuneLite.getJavConfigParam("17");
		if (list != null)
		{
			// the first world of the jav_config's world list
			try (java.io.InputStream in = new java.net.URL(list).openStream())
			{
				java.io.DataInputStream d = new java.io.DataInputStream(in);
				d.readInt();
				if (d.readUnsignedShort() > 0)
				{
					worldId = d.readUnsignedShort();
				}
			}
			catch (IOException e)
			{
				log.warn("Unable to read the world list {}", list, e);
			}
		}
		if (!GraphicsEnvironment.isHeadless())
		{
			Frame frame = new Frame("SlopScape");
			frame.add(this);
			frame.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					System.exit(0);
				}
			});
			frame.pack();
			frame.setSize(getWidth() + frame.getInsets().left + frame.getInsets().right,
				getHeight() + frame.getInsets().top + frame.getInsets().bottom);
			frame.setVisible(true);
		}
		loopThread = new Thread(this::loop, "Client");
		loopThread.start();
	}

	private void loop()
	{
		setGameStateInternal(GameState.LOGIN_SCREEN);
		loginIndex = eulaAccepted ? 2 : 12;
		long nextTick = System.currentTimeMillis() + TICK_MS;
		while (true)
		{
			long start = System.currentTimeMillis();
			try
			{
				if (fatal == null)
				{
					callbacks.clientMainLoop();
					if (start >= nextTick)
					{
						nextTick += TICK_MS;
						tick();
					}
				}
				frame();
			}
			catch (RuntimeException | IOException e)
			{
				log.warn("Error in the game loop", e);
			}
			catch (Error e)
			{
				// the game cannot go on: its loop runs no more, only its frames are drawn (so the client sees the error)
				if (fatal == null)
				{
					fatal = "game_" + e.getClass().getSimpleName();
					log.error("Fatal error in the game loop", e);
					callbacks.fatalError(fatal);
				}
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			if (left > 0)
			{
				try
				{
					Thread.sleep(left);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	// --- game logic ---------------------------------------------------------------------------

	private void tick() throws IOException
	{
		stateTicks++;
		switch (gameState)
		{
			case LOGIN_SCREEN:
				if (connectTicks > 0 && --connectTicks == 0)
				{
					setGameStateInternal(GameState.LOGGING_IN);
				}
				return;
			case LOGGING_IN:
				if (stateTicks < 2)
				{
					return;
				}
				if (!server.isUp())
				{
					failLogin("Error connecting to server.");
				}
				else if (!credentialsValid())
				{
					failLogin("Invalid username or password.");
				}
				else
				{
					setGameStateInternal(GameState.LOADING);
				}
				return;
			case HOPPING:
				if (stateTicks >= 2)
				{
					worldId = pendingWorld > 0 ? pendingWorld : worldId;
					setGameStateInternal(GameState.LOADING);
				}
				return;
			case LOADING:
				widgets.get(WELCOME_ROOT).hidden = !world.flag("welcome", false);
				setGameStateInternal(GameState.LOGGED_IN);
				callbacks.post(new net.runelite.api.events.ItemContainerChanged(INVENTORY_CONTAINER, getItemContainer(INVENTORY_CONTAINER)));
				addChatMessage(ChatMessageType.WELCOME, "", "Welcome to SlopScape.", null);
				return;
			case CONNECTION_LOST:
				if (stateTicks >= 5)
				{
					response = "Connection lost.";
					setGameStateInternal(GameState.LOGIN_SCREEN);
					loginIndex = 2;
				}
				return;
			case LOGGED_IN:
				if (!server.isUp())
				{
					setGameStateInternal(GameState.CONNECTION_LOST);
					return;
				}
				for (String line : server.poll())
				{
					if (line.startsWith(GameServer.VARP) || line.startsWith(GameServer.VARBIT))
					{
						String[] v = line.split(" ");
						int id = Integer.parseInt(v[1]);
						int value = Integer.parseInt(v[2]);
						boolean varp = line.startsWith(GameServer.VARP);
						(varp ? varps : varbits).put(id, value);
						callbacks.post(new VarbitChanged(varp ? id : -1, varp ? -1 : id, value));
					}
					else if (line.startsWith(GameServer.STAT))
					{
						String[] v = line.split(" ");
						Skill s = Skill.valueOf(v[1]);
						experience[s.ordinal()] = Integer.parseInt(v[2]);
						realLevels[s.ordinal()] = Experience.getLevelForXp(experience[s.ordinal()]);
						boostedLevels.put(s, v.length > 3 ? Integer.parseInt(v[3]) : realLevels[s.ordinal()]);
						skillChanged(s);
						callbacks.post(new StatChanged(s, experience[s.ordinal()], realLevels[s.ordinal()], getBoostedSkillLevel(s)));
					}
					else if (line.startsWith(GameServer.OPEN) || line.startsWith(GameServer.CLOSE))
					{
						serverInterface(Integer.parseInt(line.split(" ")[1]), line.startsWith(GameServer.OPEN));
					}
					else if (line.startsWith(GameHud.DIALOGUE))
					{
						hud.dialogue(line.substring(GameHud.DIALOGUE.length()));
					}
					else if (line.startsWith(GameServer.LOOT))
					{
						String[] v = line.split(" ");
						int npcId = Integer.parseInt(v[1]);
						List<ItemStack> drop = new ArrayList<>();
						for (int[] iq : GameWorld.stacks(v[2]))
						{
							drop.add(new ItemStack(iq[0], iq[1]));
						}
						callbacks.post(new NpcLootReceived(world.npcs.stream().filter(n -> n.getId() == npcId).findFirst().orElse(null), drop));
					}
					else
					{
						addChatMessage(ChatMessageType.GAMEMESSAGE, "", line, null);
					}
				}
				walk();
				callbacks.post(new GameTick());
				return;
			default:
		}
	}

	/**
	 * The server opens a world file interface: it shows as the file has it and its load script runs (the bank's: its
	 * item layout); or closes it.
	 */
	private void serverInterface(int group, boolean open)
	{
		GameWidget root = widgets.get(group << 16);
		if (root == null)
		{
			return;
		}
		root.hidden = !open;
		if (!open)
		{
			callbacks.post(new WidgetClosed(group, 0, true));
			return;
		}
		for (GameWidget w : widgets.values())
		{
			if (w.id >>> 16 == group && world.widgets.containsKey(w.id))
			{
				place(w);
			}
		}
		if (group == BANK_ITEMS >>> 16)
		{
			runScript(BANK_LAYOUT_SCRIPT);
		}
	}

	private boolean credentialsValid()
	{
		if (System.getenv("JX_SESSION_ID") != null && System.getenv("JX_CHARACTER_ID") != null)
		{
			return true;
		}
		String user = world.get("account.username", "");
		if (!user.isEmpty())
		{
			return user.equalsIgnoreCase(username) && world.get("account.password", "").equals(password);
		}
		return !username.isEmpty() && !password.isEmpty();
	}

	private void failLogin(String why)
	{
		response = why;
		setGameStateInternal(GameState.LOGIN_SCREEN);
		loginIndex = 2;
	}

	private void setGameStateInternal(GameState state)
	{
		if (state == gameState)
		{
			return;
		}
		log.debug("Game state {} -> {}", gameState, state);
		gameState = state;
		world.player.interacting = null;
		stateTicks = 0;
		menuOpen = false;
		callbacks.post(new GameStateChanged(state));
	}

	private void walk()
	{
		LocalPoint dst = destination;
		if (dst == null)
		{
			return;
		}
		WorldPoint p = world.player.location;
		WorldPoint base = GameWorld.sceneBase(p);
		int tx = base.getX() + dst.getSceneX();
		int ty = base.getY() + dst.getSceneY();
		world.player.location = new WorldPoint(p.getX() + Integer.signum(tx - p.getX()), p.getY() + Integer.signum(ty - p.getY()), p.getPlane());
		if (world.player.location.getX() == tx && world.player.location.getY() == ty)
		{
			destination = null;
		}
	}

	/** Mouse press on the canvas (event dispatch thread): handled on the client thread. */
	private void click(int x, int y, int button)
	{
		runOnClientThread(() ->
		{
			if (gameState == GameState.LOGIN_SCREEN)
			{
				if (loginIndex == 12 && ACCEPT_BUTTON.contains(x, y))
				{
					eulaAccepted = true;
					loginIndex = 2;
				}
				else if (loginIndex == 2 && PLAY_BUTTON.contains(x, y))
				{
					login();
				}
				else if (loginIndex == 2)
				{
					loginField = y < PLAY_BUTTON.y - 30 ? 0 : 1;
				}
				return;
			}
			if (gameState != GameState.LOGGED_IN)
			{
				return;
			}
			// A click with the Use cursor uses the item on what is under it (here: on nothing), and ends the cursor.
			if (widgetSelected && !menuOpen && button == MouseEvent.BUTTON1)
			{
				widgetSelected = false;
				return;
			}
			if (menuOpen)
			{
				int row = (y - menuY - 19) / 15;
				GameMenuEntry[] entries = menuEntries;
				menuOpen = false;
				if (button == MouseEvent.BUTTON1 && row >= 0 && row < entries.length && x >= menuX && x < menuX + MENU_WIDTH)
				{
					invoke(entries[entries.length - 1 - row]);
				}
				return;
			}
			GameMenuEntry[] entries = menu(x, y);
			if (button == MouseEvent.BUTTON3)
			{
				menuEntries = entries;
				menuX = x;
				menuY = y;
				menuOpen = true;
				callbacks.post(new MenuOpened(entries));
			}
			else if (entries.length > 0)
			{
				invoke(entries[entries.length - 1]);
			}
		});
	}

	private void runOnClientThread(Runnable r)
	{
		synchronized (pending)
		{
			pending.add(r);
		}
	}

	private final List<Runnable> pending = new ArrayList<>();

	private void login()
	{
		response = "Connecting to server...";
		if (pendingWorld > 0)
		{
			worldId = pendingWorld;
		}
		// the login screen shows "Connecting to server..." for two ticks before the login goes out
		connectTicks = 2;
	}

	private void invoke(GameMenuEntry e)
	{
		MenuOptionClicked clicked = new MenuOptionClicked(e);
		callbacks.post(clicked);
		if (clicked.isConsumed())
		{
			return;
		}
		if (e.onClick() != null)
		{
			e.onClick().accept(e);
		}
		if (e.type == MenuAction.CC_OP && e.widget instanceof GameWidget)
		{
			runListener(((GameWidget) e.widget).onOpListener, (GameWidget) e.widget, e.identifier);
		}
		act(e.param0, e.param1, e.type, e.identifier);
	}

	private void act(int p0, int p1, MenuAction action, int id)
	{
		if (action == MenuAction.WALK)
		{
			destination = new LocalPoint(p0 << 7, p1 << 7);
			world.player.interacting = null;
		}
		else if (Arrays.asList(NPC_OPTIONS).contains(action))
		{
			// the player takes the NPC (of that index) as its target until it walks off or leaves the world
			world.player.interacting = id >= 0 && id < world.npcs.size() ? world.npcs.get(id) : null;
		}
		else if (action == MenuAction.CC_OP && p1 == LOGOUT_BUTTON)
		{
			logout();
		}
		else if (action == MenuAction.WIDGET_CONTINUE)
		{
			hud.resume(p0, p1);
		}
		else if (action == MenuAction.WIDGET_TARGET)
		{
			widgetSelected = true;
		}
		else if (action == MenuAction.CC_OP && p1 == WELCOME_PLAY)
		{
			widgets.get(WELCOME_ROOT).hidden = true;
		}
	}

	private void logout()
	{
		response = "";
		setGameStateInternal(GameState.LOGIN_SCREEN);
		loginIndex = 2;
	}

	private static final MenuAction[] NPC_OPTIONS = {MenuAction.NPC_FIRST_OPTION, MenuAction.NPC_SECOND_OPTION,
		MenuAction.NPC_THIRD_OPTION, MenuAction.NPC_FOURTH_OPTION, MenuAction.NPC_FIFTH_OPTION};
	private static final MenuAction[] OBJECT_OPTIONS = {MenuAction.GAME_OBJECT_FIRST_OPTION, MenuAction.GAME_OBJECT_SECOND_OPTION,
		MenuAction.GAME_OBJECT_THIRD_OPTION, MenuAction.GAME_OBJECT_FOURTH_OPTION, MenuAction.GAME_OBJECT_FIFTH_OPTION};

	/**
	 * The menu under the point as the framework sees it: each entry is announced as it is added (a
	 * plugin may change it, remove it or add its own), then the built menu once more.
	 */
	private GameMenuEntry[] menu(int x, int y)
	{
		buildingMenu = true;
		try
		{
			menuEntries = buildMenu(x, y);
			for (GameMenuEntry e : menuEntries.clone())
			{
				callbacks.post(new MenuEntryAdded(e));
			}
			callbacks.post(new PostMenuSort());
			return menuEntries;
		}
		finally
		{
			buildingMenu = false;
		}
	}

	/** Menu entries under the point, the default (left-click) entry last. */
	private GameMenuEntry[] buildMenu(int x, int y)
	{
		List<GameMenuEntry> list = new ArrayList<>();
		list.add(new GameMenuEntry("Cancel", "", MenuAction.CANCEL, 0, 0, 0, null, null));
		GameWidget w = widgetAt(x, y, c -> c.actions != null);
		if (w != null)
		{
			GameItem item = world.items.get(w.itemId);
			for (int i = w.actions.length - 1; i >= 0; i--)
			{
				if (w.actions[i] != null)
				{
					boolean use = "Use".equals(w.actions[i]) && w.itemId > 0;
					GameMenuEntry e = new GameMenuEntry(w.actions[i], item == null ? "" : "<col=ff9040>" + item.getName(),
						use ? MenuAction.WIDGET_TARGET : MenuAction.CC_OP, i + 1, w.index, w.id, null, w);
					e.itemId = w.itemId;
					list.add(e);
				}
			}
			return list.toArray(new GameMenuEntry[0]);
		}
		if (x < getViewportWidth() && y < getViewportHeight())
		{
			WorldPoint tile = tileAt(x, y);
			WorldPoint base = GameWorld.sceneBase(world.player.location);
			list.add(new GameMenuEntry("Walk here", "", MenuAction.WALK, 0, tile.getX() - base.getX(), tile.getY() - base.getY(), null, null));
			// an object's options: its id, and its tile in the scene
			for (GameLoc loc : world.objects)
			{
				if (loc.location.getX() == tile.getX() && loc.location.getY() == tile.getY() && loc.location.getPlane() == tile.getPlane())
				{
					for (int i = Math.min(loc.actions.length, OBJECT_OPTIONS.length) - 1; i >= 0; i--)
					{
						list.add(new GameMenuEntry(loc.actions[i], "<col=00ffff>" + loc.name, OBJECT_OPTIONS[i], loc.id,
							tile.getX() - base.getX(), tile.getY() - base.getY(), null, null));
					}
				}
			}
			for (GameActor npc : world.npcs)
			{
				if (npc.location.getX() == tile.getX() && npc.location.getY() == tile.getY())
				{
					list.add(new GameMenuEntry("Examine", "<col=ffff00>" + npc.name, MenuAction.EXAMINE_NPC, npc.id, 0, 0, npc, null));
					for (int i = Math.min(npc.actions.length, NPC_OPTIONS.length) - 1; i >= 0; i--)
					{
						list.add(new GameMenuEntry(npc.actions[i], "<col=ffff00>" + npc.name, NPC_OPTIONS[i], npc.index, 0, 0, npc, null));
					}
				}
			}
		}
		return list.toArray(new GameMenuEntry[0]);
	}

	private WorldPoint tileAt(int x, int y)
	{
		WorldPoint p = world.player.location;
		int cx = getViewportWidth() / 2;
		int cy = getViewportHeight() / 2;
		return new WorldPoint(p.getX() + Math.floorDiv(x - cx + TILE / 2, TILE), p.getY() - Math.floorDiv(y - cy + TILE / 2, TILE), p.getPlane());
	}

	/** The last drawn (topmost) widget under the point that has what is asked for. */
	private GameWidget widgetAt(int x, int y, Predicate<GameWidget> has)
	{
		GameWidget hit = null;
		for (GameWidget root : roots)
		{
			GameWidget h = widgetAt(root, x, y, has);
			hit = h != null ? h : hit;
		}
		return hit;
	}

	private static GameWidget widgetAt(GameWidget w, int x, int y, Predicate<GameWidget> has)
	{
		if (w.hidden)
		{
			return null;
		}
		GameWidget hit = w.getWidth() > 0 && has.test(w) && w.getBounds().contains(x, y) ? w : null;
		for (GameWidget c : w.all())
		{
			GameWidget h = widgetAt(c, x, y, has);
			hit = h != null ? h : hit;
		}
		return hit;
	}

	/** The mouse over a widget runs its mouse-over listener, and leaving it its mouse-leave listener. */
	private void hover(int x, int y)
	{
		GameWidget w = gameState == GameState.LOGGED_IN
			? widgetAt(x, y, c -> c.onMouseOverListener != null || c.onMouseLeaveListener != null) : null;
		if (w == hovered)
		{
			return;
		}
		GameWidget left = hovered;
		hovered = w;
		tooltip = null;
		if (left != null)
		{
			runListener(left.onMouseLeaveListener, left, 0);
		}
		if (w != null)
		{
			runListener(w.onMouseOverListener, w, 0);
		}
	}

	/** A widget listener: a Java callback, or a client script id and its arguments. */
	private void runListener(Object[] listener, GameWidget source, int op)
	{
		if (listener == null || listener.length == 0)
		{
			return;
		}
		if (listener[0] instanceof JavaScriptCallback)
		{
			((JavaScriptCallback) listener[0]).run(new GameScriptEvent(listener, source, op));
		}
		else
		{
			runScript(listener);
		}
	}

	private void key(int code)
	{
		runOnClientThread(() ->
		{
			if (gameState == GameState.LOGIN_SCREEN && loginIndex == 2)
			{
				if (code == KeyEvent.VK_TAB)
				{
					loginField = 1 - loginField;
				}
				else if (code == KeyEvent.VK_ENTER)
				{
					if (loginField == 0)
					{
						loginField = 1;
					}
					else
					{
						login();
					}
				}
				else if (code == KeyEvent.VK_BACK_SPACE)
				{
					if (loginField == 0 && !username.isEmpty())
					{
						username = username.substring(0, username.length() - 1);
					}
					else if (loginField == 1 && !password.isEmpty())
					{
						password = password.substring(0, password.length() - 1);
					}
				}
			}
			else if (gameState == GameState.LOGGED_IN)
			{
				String input = getVarcStrValue(VARC_CHAT_INPUT);
				if (code == KeyEvent.VK_ENTER && !input.isEmpty())
				{
					varcStrs.put(VARC_CHAT_INPUT, "");
					if (input.startsWith("::"))
					{
						String[] words = input.substring(2).split(" ");
						callbacks.post(new CommandExecuted(words[0], Arrays.copyOfRange(words, 1, words.length)));
						runScript(CHAT_SCRIPT, input.substring(2));
					}
					else
					{
						addChatMessage(ChatMessageType.PUBLICCHAT, world.player.name, input, null);
					}
				}
				else if (code == KeyEvent.VK_BACK_SPACE && !input.isEmpty())
				{
					varcStrs.put(VARC_CHAT_INPUT, input.substring(0, input.length() - 1));
				}
			}
		});
	}

	private void typed(char c)
	{
		if (c < 32 || c == 127)
		{
			return;
		}
		runOnClientThread(() ->
		{
			if (gameState == GameState.LOGIN_SCREEN && loginIndex == 2)
			{
				if (loginField == 0)
				{
					username += c;
				}
				else
				{
					password += c;
				}
			}
			else if (gameState == GameState.LOGGED_IN)
			{
				varcStrs.put(VARC_CHAT_INPUT, getVarcStrValue(VARC_CHAT_INPUT) + c);
			}
		});
	}

	// --- widgets ------------------------------------------------------------------------------

	private GameWidget widget(int id, int x, int y, int w, int h, GameWidget parent)
	{
		return GameWidget.make(id, x, y, w, h, parent, widgets, roots);
	}

	private void buildWidgets()
	{
		// the resizable layout is laid out on the canvas the game starts with, as the client sizes it below
		int w = isResized() ? Integer.getInteger("runelite.canvas.width", FIXED_WIDTH) : FIXED_WIDTH;
		int h = isResized() ? Integer.getInteger("runelite.canvas.height", FIXED_HEIGHT) : FIXED_HEIGHT;
		GameWidget inv = widget(INVENTORY, w - 210, h - 300, 190, 260, null);
		int slot = 0;
		for (int[] item : world.inventory)
		{
			GameWidget s = new GameWidget(INVENTORY | 0);
			s.type = GameWidget.TYPE_GRAPHIC;
			s.x = 8 + slot % 4 * 44;
			s.y = 8 + slot / 4 * 36;
			s.width = 36;
			s.height = 32;
			s.itemId = item[0];
			s.itemQuantity = item[1];
			// op 10 is Examine, as on every item
			s.actions = new String[]{"Use", null, null, null, "Drop", null, null, null, null, "Examine"};
			inv.add(s);
			slot++;
		}
		GameWidget logoutPanel = widget(182 << 16, w - 210, h - 40, 190, 30, null);
		GameWidget logout = widget(LOGOUT_BUTTON, 45, 2, 100, 26, logoutPanel);
		logout.type = GameWidget.TYPE_TEXT;
		logout.text = "Logout";
		logout.actions = new String[]{"Logout"};
		if (isResized())
		{
			// the resizable layout's logout tab stone (161:46); the logout panel it stands for is always shown
			widget(161 << 16 | 46, w - 40, h - 36, 33, 36, null).actions = new String[]{"Logout"};
			hud.build(getTopLevelInterfaceId(), w, h);
		}
		GameWidget welcome = widget(WELCOME_ROOT, 0, 0, w, h, null);
		welcome.hidden = true;
		GameWidget play = widget(WELCOME_PLAY, w / 2 - 110, h / 2 + 20, 220, 60, welcome);
		play.type = GameWidget.TYPE_TEXT;
		play.text = "CLICK HERE TO PLAY";
		play.actions = new String[]{"Play"};
		GameWidget skills = widget(SKILLS, w - 210, 30, 190, (world.skills.size() + 2) / 3 * 22 + 4, null);
		for (Skill s : Skill.values())
		{
			if (world.skills.containsKey(s))
			{
				int i = skillWidgets.size();
				GameWidget sw = widget(SKILLS | 1 + s.ordinal(), 4 + i % 3 * 62, 4 + i / 3 * 22, 60, 20, skills);
				sw.type = GameWidget.TYPE_TEXT;
				skillWidgets.put(s, sw);
				skillChanged(s);
			}
		}
		Map<Integer, GameWidget> made = new java.util.HashMap<>();
		for (int id : world.widgets.keySet())
		{
			worldWidget(id, made);
		}
		for (Map.Entry<Integer, Map<Integer, String[]>> e : world.children.entrySet())
		{
			GameWidget parent = widgets.get(e.getKey());
			for (Map.Entry<Integer, String[]> c : e.getValue().entrySet())
			{
				place((GameWidget) parent.createChild(c.getKey(), GameWidget.TYPE_LAYER), c.getValue());
			}
		}
		GameWidget bank = widgets.get(BANK_ITEMS);
		for (int i = 0; bank != null && i < world.bank.size(); i++)
		{
			GameWidget s = bank.add(new GameWidget(BANK_ITEMS));
			s.type = GameWidget.TYPE_GRAPHIC;
			s.width = 36;
			s.height = 32;
			s.itemId = world.bank.get(i)[0];
			s.itemQuantity = world.bank.get(i)[1];
			s.actions = new String[]{"Withdraw-1", "Withdraw-X", "Withdraw-All", "Placeholder", "Examine"};
		}
		layoutBank();
	}

	/** The bank's item layout (script 505): its items in rows of 8, and the item container's scroll height. */
	private void layoutBank()
	{
		GameWidget bank = widgets.get(BANK_ITEMS);
		for (GameWidget s : bank == null ? List.<GameWidget>of() : bank.children)
		{
			s.x = s.index % 8 * 48;
			s.y = s.index / 8 * 36;
			bank.scrollHeight = s.y + 36;
		}
	}

	/** A world file widget, made after the component it is placed in. */
	private GameWidget worldWidget(int id, Map<Integer, GameWidget> made)
	{
		GameWidget wd = made.get(id);
		if (wd == null)
		{
			int in = id & ~0xffff | Integer.parseInt(world.get(worldKey(id) + ".parent", "0"));
			GameWidget parent = (id & 0xffff) == 0 ? null : world.widgets.containsKey(in) ? worldWidget(in, made) : widgets.get(in);
			wd = widget(id, 0, 0, 0, 0, parent);
			made.put(id, wd);
			place(wd);
			wd.hidden = Boolean.parseBoolean(world.get(worldKey(id) + ".hidden", "false"));
		}
		return wd;
	}

	private static String worldKey(int id)
	{
		return "widget." + (id >>> 16) + "." + (id & 0xffff);
	}

	/** A world file widget as the file has it: place, size and text, modes, scroll height and colour. */
	private void place(GameWidget wd)
	{
		place(wd, world.widgets.get(wd.id));
		String[] m = world.get(worldKey(wd.id) + ".modes", "0,0,0,0").split(",");
		wd.xMode = Integer.parseInt(m[0].trim());
		wd.yMode = Integer.parseInt(m[1].trim());
		wd.widthMode = Integer.parseInt(m[2].trim());
		wd.heightMode = Integer.parseInt(m[3].trim());
		wd.scrollHeight = Integer.parseInt(world.get(worldKey(wd.id) + ".scroll", "0"));
		String colour = world.get(worldKey(wd.id) + ".colour", "");
		if (!colour.isEmpty())
		{
			wd.type = wd.type == GameWidget.TYPE_TEXT ? wd.type : GameWidget.TYPE_RECTANGLE;
			wd.filled = true;
			wd.textColor = Integer.parseInt(colour, 16);
		}
	}

	/** A world file widget: x,y,w,h[,text]. */
	private static void place(GameWidget wd, String[] v)
	{
		wd.x = Integer.parseInt(v[0].trim());
		wd.y = Integer.parseInt(v[1].trim());
		wd.width = Integer.parseInt(v[2].trim());
		wd.height = Integer.parseInt(v[3].trim());
		if (v.length > 4)
		{
			wd.type = GameWidget.TYPE_TEXT;
			wd.text = v[4];
		}
	}

	/** The skills tab's entry for a skill: its level, and the tooltip script run on mouse-over. */
	private void skillChanged(Skill s)
	{
		GameWidget sw = skillWidgets.get(s);
		if (sw == null)
		{
			return;
		}
		int level = realLevels[s.ordinal()];
		int xp = experience[s.ordinal()];
		sw.text = s.getName().substring(0, 3) + " " + level;
		String labels = s.getName() + " XP:";
		String values = String.format("%,d", xp);
		if (level < 99)
		{
			int next = Experience.getXpForLevel(level + 1);
			labels += "|Next level at:|Remaining XP:";
			values += String.format("|%,d|%,d", next, next - xp);
		}
		sw.onMouseOverListener = new Object[]{SKILL_TOOLTIP_SCRIPT, sw.id, labels, values};
	}

	// --- drawing ------------------------------------------------------------------------------

	private void frame()
	{
		synchronized (pending)
		{
			for (Runnable r : pending)
			{
				r.run();
			}
			pending.clear();
		}
		if (chatStale)
		{
			buildChat();
		}
		if (isResized() && (canvas.getWidth() != getWidth() || canvas.getHeight() != getHeight()) && getWidth() > 0)
		{
			canvas.setBounds(0, 0, getWidth(), getHeight());
		}
		int w = Math.max(1, canvas.getWidth());
		int h = Math.max(1, canvas.getHeight());
		GameBuffer b = buffer;
		if (b == null || b.getWidth() != w || b.getHeight() != h)
		{
			b = new GameBuffer(w, h);
			buffer = b;
		}
		callbacks.post(BeforeRender.INSTANCE);
		Graphics2D g = b.image.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		if (gameState == GameState.LOGGED_IN)
		{
			drawScene(g);
			callbacks.drawScene(g);
			callbacks.drawWidgets(g, false);
			drawWidgets(g);
			callbacks.drawWidgets(g, true);
			drawMenu(g);
		}
		else
		{
			drawLoginScreen(g, w, h);
		}
		g.dispose();
		Graphics cg = canvas.getGraphics();
		try
		{
			callbacks.draw(b, cg);
			DrawCallbacks dc = drawCallbacks;
			if (dc != null)
			{
				dc.draw(b);
			}
		}
		finally
		{
			if (cg != null)
			{
				cg.dispose();
			}
		}
	}

	private void drawLoginScreen(Graphics2D g, int w, int h)
	{
		g.setColor(new Color(20, 16, 12));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(255, 200, 40));
		g.setFont(g.getFont().deriveFont(Font.BOLD, 28f));
		g.drawString("SlopScape", 310, 120);
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 12f));
		g.setColor(Color.WHITE);
		g.drawString("World " + worldId, 20, h - 20);
		switch (gameState)
		{
			case LOGIN_SCREEN:
				if (loginIndex == 12)
				{
					g.drawString("By playing you agree to the terms of use.", 265, 260);
					button(g, ACCEPT_BUTTON, "Accept", new Color(40, 120, 40));
				}
				else
				{
					g.drawString("Username: " + username + (loginField == 0 ? "|" : ""), 300, 170);
					g.drawString("Password: " + "*".repeat(password.length()) + (loginField == 1 ? "|" : ""), 300, 190);
					button(g, PLAY_BUTTON, "Play Now", new Color(40, 120, 40));
					g.setColor(Color.YELLOW);
					g.drawString(response, 300, 300);
				}
				break;
			case CONNECTION_LOST:
				g.drawString("Connection lost - attempting to reestablish", 260, 250);
				break;
			default:
				g.drawString(gameState == GameState.HOPPING ? "Switching world..." : gameState == GameState.LOGGING_IN ? response : "Loading...", 320, 250);
		}
	}

	private static void button(Graphics2D g, Rectangle r, String label, Color color)
	{
		g.setColor(color);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(Color.WHITE);
		g.drawRect(r.x, r.y, r.width, r.height);
		g.drawString(label, r.x + (r.width - g.getFontMetrics().stringWidth(label)) / 2, r.y + r.height / 2 + 5);
	}

	private void drawScene(Graphics2D g)
	{
		int vw = getViewportWidth();
		int vh = getViewportHeight();
		g.setColor(new Color(40, 90, 30));
		g.fillRect(0, 0, vw, vh);
		g.setColor(new Color(50, 105, 40));
		int cx = vw / 2;
		int cy = vh / 2;
		for (int x = cx - TILE / 2 - (vw / 2 / TILE + 1) * TILE; x < vw; x += TILE)
		{
			g.drawLine(x, 0, x, vh);
		}
		for (int y = cy - TILE / 2 - (vh / 2 / TILE + 1) * TILE; y < vh; y += TILE)
		{
			g.drawLine(0, y, vw, y);
		}
		WorldPoint p = world.player.location;
		for (GameLoc loc : world.objects)
		{
			int x = cx + (loc.location.getX() - p.getX()) * TILE;
			int y = cy - (loc.location.getY() - p.getY()) * TILE;
			loc.drawn = loc.location.getPlane() == p.getPlane() ? new Rectangle(x - 12, y - 12, 24, 24) : null;
			if (loc.drawn != null)
			{
				g.setColor(new Color(120, 90, 60));
				g.fill(loc.drawn);
				g.setColor(Color.CYAN);
				g.drawString(loc.name, x - g.getFontMetrics().stringWidth(loc.name) / 2, y + 26);
			}
		}
		for (GameActor npc : world.npcs)
		{
			int x = cx + (npc.location.getX() - p.getX()) * TILE;
			int y = cy - (npc.location.getY() - p.getY()) * TILE;
			npc.drawn = new Rectangle(x - 10, y - 10, 20, 20);
			g.setColor(Color.RED);
			g.fillOval(x - 8, y - 8, 16, 16);
			g.setColor(Color.YELLOW);
			g.drawString(npc.name, x - g.getFontMetrics().stringWidth(npc.name) / 2, y - 12);
		}
		world.player.drawn = new Rectangle(cx - 10, cy - 10, 20, 20);
		g.setColor(Color.WHITE);
		g.fillOval(cx - 8, cy - 8, 16, 16);
		g.drawString(world.player.name, cx - g.getFontMetrics().stringWidth(world.player.name) / 2, cy - 12);
		drawMinimap(g);
		drawChat(g, vh);
	}

	/** The minimap: a disc around the player with a dot for each NPC on it. */
	private void drawMinimap(Graphics2D g)
	{
		Point c = net.runelite.api.Perspective.minimapCentre(this);
		int r = net.runelite.api.Perspective.MINIMAP_RADIUS;
		g.setColor(new Color(30, 60, 20));
		g.fillOval(c.getX() - r, c.getY() - r, 2 * r, 2 * r);
		g.setColor(Color.BLACK);
		g.drawOval(c.getX() - r, c.getY() - r, 2 * r, 2 * r);
		g.setColor(Color.YELLOW);
		for (GameActor npc : world.npcs)
		{
			Point p = net.runelite.api.Perspective.localToMinimap(this, localOf(npc.location));
			if (p != null)
			{
				g.fillRect(p.getX() - 1, p.getY() - 1, 3, 3);
			}
		}
		g.setColor(Color.WHITE);
		g.fillRect(c.getX() - 1, c.getY() - 1, 3, 3);
	}

	/** A world tile's centre in the player's scene. */
	private LocalPoint localOf(WorldPoint p)
	{
		WorldPoint base = GameWorld.sceneBase(world.player.location);
		return new LocalPoint(((p.getX() - base.getX()) << 7) + 64, ((p.getY() - base.getY()) << 7) + 64);
	}

	private void drawChat(Graphics2D g, int vh)
	{
		g.setColor(new Color(0, 0, 0, 140));
		g.fillRect(0, vh - 140, 500, 140);
		int y = vh - 28;
		List<MessageNode> lines = chatLines;
		for (int i = lines.size() - 1; i >= 0 && y > vh - 140; i--, y -= 14)
		{
			MessageNode m = lines.get(i);
			g.setColor(m.getType() == ChatMessageType.PUBLICCHAT ? Color.CYAN : Color.WHITE);
			String text = (m.getName().isEmpty() ? "" : net.runelite.client.util.Text.removeTags(m.getName()) + ": ") + net.runelite.client.util.Text.removeTags(m.getValue());
			g.drawString(text, 6, y);
		}
		g.setColor(Color.YELLOW);
		g.drawString(world.player.name + ": " + getVarcStrValue(VARC_CHAT_INPUT) + "*", 6, vh - 8);
	}

	private void drawWidgets(Graphics2D g)
	{
		for (GameWidget root : roots)
		{
			drawWidget(g, root);
		}
		String[][] rows = tooltip;
		if (rows != null)
		{
			Rectangle r = new Rectangle(tooltipAt.x - 170, tooltipAt.y + tooltipAt.height, 220, 6 + rows[0].length * 15);
			g.setColor(new Color(255, 255, 160));
			g.fillRect(r.x, r.y, r.width, r.height);
			g.setColor(Color.BLACK);
			g.drawRect(r.x, r.y, r.width, r.height);
			for (int i = 0; i < rows[0].length; i++)
			{
				g.drawString(rows[0][i], r.x + 4, r.y + 16 + i * 15);
				String v = i < rows[1].length ? rows[1][i] : "";
				g.drawString(v, r.x + r.width - 4 - g.getFontMetrics().stringWidth(v), r.y + 16 + i * 15);
			}
		}
	}

	private void drawWidget(Graphics2D g, GameWidget w)
	{
		if (w.hidden)
		{
			return;
		}
		Rectangle b = w.getBounds();
		if (w.parent == null)
		{
			g.setColor(new Color(60, 50, 40, w.id == WELCOME_ROOT ? 255 : 200));
			g.fillRect(b.x, b.y, b.width, b.height);
		}
		if (w.itemId >= 0)
		{
			g.setColor(Color.getHSBColor((w.itemId * 0.137f) % 1f, 0.6f, 0.9f));
			g.fillRect(b.x + 4, b.y + 4, b.width - 8, b.height - 8);
			g.setColor(Color.YELLOW);
			g.drawString(String.valueOf(w.itemQuantity), b.x + 2, b.y + 12);
		}
		if (w.type == GameWidget.TYPE_TEXT)
		{
			if (w.actions != null)
			{
				g.setColor(new Color(90, 70, 50));
				g.fillRect(b.x, b.y, b.width, b.height);
			}
			String text = net.runelite.client.util.Text.removeTags(w.text);
			g.setColor(new Color(w.textColor));
			g.drawString(text, b.x + (b.width - g.getFontMetrics().stringWidth(text)) / 2, b.y + b.height / 2 + 5);
		}
		else if (w.type == GameWidget.TYPE_RECTANGLE)
		{
			g.setColor(new Color(w.textColor));
			if (w.filled)
			{
				g.fillRect(b.x, b.y, b.width, b.height);
			}
			else
			{
				g.drawRect(b.x, b.y, b.width - 1, b.height - 1);
			}
		}
		// what a scrolling layer holds shows only inside it
		Graphics2D in = (Graphics2D) g.create();
		if (w.scrollHeight > 0)
		{
			in.clip(b);
		}
		for (GameWidget c : w.all())
		{
			drawWidget(in, c);
		}
		in.dispose();
	}

	private void drawMenu(Graphics2D g)
	{
		if (!menuOpen)
		{
			return;
		}
		// the framework may draw the menu its own way (or not at all): then the game does not
		BeforeMenuRender before = new BeforeMenuRender();
		callbacks.post(before);
		if (before.isConsumed())
		{
			return;
		}
		GameMenuEntry[] entries = menuEntries;
		int mw = MENU_WIDTH;
		int mh = 19 + entries.length * 15;
		g.setColor(new Color(93, 84, 71));
		g.fillRect(menuX, menuY, mw, mh);
		g.setColor(Color.BLACK);
		g.drawString("Choose Option", menuX + 3, menuY + 14);
		g.setColor(Color.WHITE);
		for (int i = 0; i < entries.length; i++)
		{
			GameMenuEntry e = entries[entries.length - 1 - i];
			g.drawString(e.option + " " + net.runelite.client.util.Text.removeTags(e.target), menuX + 3, menuY + 31 + i * 15);
		}
	}

	// --- Client -------------------------------------------------------------------------------

	@Override public GameState getGameState() { return gameState; }

	@Override
	public void setGameState(GameState state)
	{
		if (state == GameState.LOGIN_SCREEN)
		{
			logout();
		}
		else
		{
			setGameStateInternal(state);
		}
	}

	@Override public int getLoginIndex() { return loginIndex; }
	@Override public void setLoginIndex(int index) { loginIndex = index; }
	@Override public int getCurrentLoginField() { return loginField; }
	@Override public String getUsername() { return username; }
	@Override public void setUsername(String name) { username = name == null ? "" : name; }
	@Override public void setPassword(String pw) { password = pw == null ? "" : pw; }
	@Override public String getLauncherDisplayName() { return System.getenv("JX_DISPLAY_NAME"); }
	@Override public int getWorld() { return worldId; }
	@Override public World createWorld() { return new GameWorldEntry(); }

	@Override
	public void changeWorld(World w)
	{
		pendingWorld = w.getId();
		if (gameState == GameState.LOGIN_SCREEN)
		{
			worldId = w.getId();
		}
	}

	@Override
	public void hopToWorld(World w)
	{
		pendingWorld = w.getId();
		setGameStateInternal(GameState.HOPPING);
	}

	/**
	 * In this stub, isGpu turns true as soon as any DrawCallbacks are set and false when they are
	 * set to null.
	 */
	@Override public boolean isGpu() { return drawCallbacks != null; }
	@Override public void setDrawCallbacks(DrawCallbacks dc) { drawCallbacks = dc; }
	@Override public boolean isClientThread() { return Thread.currentThread() == loopThread; }
	@Override public Canvas getCanvas() { return canvas; }
	@Override public int getCanvasWidth() { return canvas.getWidth(); }
	@Override public int getCanvasHeight() { return canvas.getHeight(); }
	@Override public boolean isResized() { return world.flag("resizable", true); }
	@Override public int getViewportXOffset() { return 0; }
	@Override public int getViewportYOffset() { return 0; }
	@Override public int getViewportWidth() { return isResized() ? canvas.getWidth() : 512; }
	@Override public int getViewportHeight() { return isResized() ? canvas.getHeight() : 334; }
	@Override public Point getMouseCanvasPosition() { return mouse; }
	@Override public Widget getWidget(int id) { return widgets.get(id); }
	@Override public Widget[] getWidgetRoots() { return roots.toArray(new Widget[0]); }
	@Override public int getTopLevelInterfaceId() { return isResized() ? getVarbitValue(4607) == 1 ? 164 : 161 : 548; }

	/**
	 * This stub only adds an empty layer as the interface's root, sized to the component it opens
	 * into, and does nothing if that root id already exists. The modal mode is ignored, and no
	 * components are loaded, unlike the real client, which builds the interface's components.
	 */
	@Override
	public void openInterface(int componentId, int interfaceId, int modalMode)
	{
		GameWidget parent = widgets.get(componentId);
		if (parent != null && !widgets.containsKey(interfaceId << 16))
		{
			widget(interfaceId << 16, 0, 0, parent.width, parent.height, parent);
		}
	}

	/**
	 * Always null in this stub, even while the chat input takes typed text. The real client
	 * returns the widget of the input field that has keyboard focus.
	 */
	@Override public Widget getFocusedInputFieldWidget() { return null; }
	@Override public boolean isMenuOpen() { return menuOpen; }
	/**
	 * Fixed at false in this stub. However many entries the menu has, it is drawn at full length
	 * and row clicks are counted from its top. The real client can scroll a long menu.
	 */
	@Override public boolean isMenuScrollable() { return false; }
	@Override public int getMenuX() { return menuX; }
	@Override public int getMenuY() { return menuY; }
	@Override public int getMenuWidth() { return MENU_WIDTH; }
	@Override public int getMenuHeight() { return 19 + menuEntries.length * 15; }

	@Override
	public Menu getMenu()
	{
		return new Menu()
		{
			@Override
			public MenuEntry[] getMenuEntries()
			{
				return GameClient.this.getMenuEntries();
			}

			@Override
			public void setMenuEntries(MenuEntry[] entries)
			{
				// Entries of any class other than the ones this client creates are dropped
				// silently, so a plugin that builds its own MenuEntry implementation sees it
				// vanish from the menu.
				List<GameMenuEntry> list = new ArrayList<>();
				for (MenuEntry e : entries)
				{
					if (e instanceof GameMenuEntry)
					{
						list.add((GameMenuEntry) e);
					}
				}
				menuEntries = list.toArray(new GameMenuEntry[0]);
			}

			@Override
			public MenuEntry createMenuEntry(int index)
			{
				List<GameMenuEntry> list = new ArrayList<>(List.of(menuEntries));
				GameMenuEntry e = new GameMenuEntry("", "", MenuAction.RUNELITE, 0, 0, 0, null, null);
				// A negative index counts from the end: with 3 entries, index -1 gives position 3
				// (appended last, the left-click entry) and -2 gives position 2. An index beyond
				// those bounds throws IndexOutOfBoundsException from the list.
				list.add(index < 0 ? list.size() + 1 + index : index, e);
				menuEntries = list.toArray(new GameMenuEntry[0]);
				return e;
			}

			@Override
			public void removeMenuEntry(MenuEntry entry)
			{
				List<GameMenuEntry> list = new ArrayList<>(List.of(menuEntries));
				list.remove(entry);
				// The entry is matched with equals against the current entries and only its first
				// match goes. An entry that is not on the menu leaves it unchanged.
				menuEntries = list.toArray(new GameMenuEntry[0]);
			}
		};
	}

	/**
	 * While no menu is open and none is being built, each call rebuilds the entries under the
	 * mouse through menu(x, y), which posts MenuEntryAdded for each entry and then PostMenuSort
	 * again. In the real client, reading the entries posts no events. Off the canvas (mouse x -1)
	 * or when not logged in, the result is empty.
	 */
	@Override
	public MenuEntry[] getMenuEntries()
	{
		if (!menuOpen && !buildingMenu)
		{
			Point m = mouse;
			menuEntries = gameState == GameState.LOGGED_IN && m.getX() >= 0 ? menu(m.getX(), m.getY()) : new GameMenuEntry[0];
		}
		return menuEntries.clone();
	}

	@Override
	public void menuAction(int p0, int p1, MenuAction action, int id, int itemId, String option, String target)
	{
		// choosing an entry closes the menu
		menuOpen = false;
		invoke(new GameMenuEntry(option, target, action, id, p0, p1, null, widgets.get(p1)));
	}

	/** Runs a client script, with the framework's ScriptPreFired before (it may edit the arguments) and ScriptPostFired after. */
	@Override
	public void runScript(Object... args)
	{
		int id = (Integer) args[0];
		callbacks.post(new ScriptPreFired(id, new GameScriptEvent(args, null, 0)));
		script(args);
		callbacks.post(new ScriptPostFired(id));
	}

	/**
	 * Only four script ids do anything here: the skill tooltip, the chat command, the bank layout
	 * and the pane scroll. Any other id is a no-op between the ScriptPreFired and ScriptPostFired
	 * that runScript posts. The real client runs any client script its cache holds.
	 */
	private void script(Object[] args)
	{
		if (args.length > 3 && Integer.valueOf(SKILL_TOOLTIP_SCRIPT).equals(args[0]))
		{
			// the skill tooltip: its component, then the pipe-joined row labels and values
			tooltipAt = widgets.get((Integer) args[1]).getBounds();
			tooltip = new String[][]{String.valueOf(args[2]).split("\\|"), String.valueOf(args[3]).split("\\|")};
		}
		else if (args.length > 1 && Integer.valueOf(CHAT_SCRIPT).equals(args[0]))
		{
			try
			{
				server.send(String.valueOf(args[1]));
			}
			catch (IOException e)
			{
				log.warn("Unable to send the command", e);
			}
		}
		else if (Integer.valueOf(BANK_LAYOUT_SCRIPT).equals(args[0]))
		{
			layoutBank();
		}
		else if (args.length > 3 && Integer.valueOf(72).equals(args[0]))
		{
			// scrollbar script: set the scroll of the pane
			GameWidget pane = widgets.get((Integer) args[2]);
			if (pane != null)
			{
				pane.scrollY = (Integer) args[3];
			}
		}
	}

	@Override
	public ScriptEventBuilder createScriptEventBuilder(Object... args)
	{
		return new ScriptEventBuilder()
		{
			private Widget source;
			private int op;

			@Override
			public ScriptEventBuilder setSource(Widget s)
			{
				source = s;
				return this;
			}

			@Override
			public ScriptEventBuilder setOp(int o)
			{
				op = o;
				return this;
			}

			@Override
			public ScriptEvent build()
			{
				return new GameScriptEvent(args, source, op);
			}
		};
	}

	/** A script run: its arguments (script id first), or a widget op when it has a source and an op. */
	private class GameScriptEvent implements ScriptEvent
	{
		private final Object[] args;
		private Widget source;
		private int op;

		GameScriptEvent(Object[] args, Widget source, int op)
		{
			this.args = args;
			this.source = source;
			this.op = op;
		}

		@Override
		public ScriptEvent setSource(Widget s)
		{
			source = s;
			return this;
		}

		@Override
		public ScriptEvent setOp(int o)
		{
			op = o;
			return this;
		}

		@Override
		public Object[] getArguments()
		{
			return args;
		}

		@Override
		public int getOp()
		{
			return op;
		}

		/**
		 * The flag is ignored in this stub and the event is returned unchanged. In the real client
		 * it decides whether running the event may send packets to the server.
		 */
		@Override
		public ScriptEvent setCanSendPackets(boolean canSend)
		{
			return this;
		}

		@Override
		public void run()
		{
			if (source != null && op > 0 && args.length > 0 && args[0] instanceof JavaScriptCallback)
			{
				// a widget's own Java listener, run for its op
				((JavaScriptCallback) args[0]).run(this);
			}
			else if (source != null && op > 0)
			{
				act(-1, source.getId(), MenuAction.CC_OP, op);
			}
			else
			{
				runScript(args);
			}
		}
	}

	@Override public int getVarbitValue(int varbit) { return varbits.getOrDefault(varbit, 0); }
	/**
	 * This stub stores the value under the varbit id alone and posts no VarbitChanged. The real
	 * client writes the varbit's bits into the varp that backs it, so getVarpValue here never
	 * reflects a setVarbit.
	 */
	@Override public void setVarbit(int varbit, int value) { varbits.put(varbit, value); }
	@Override public int getVarpValue(int varp) { return varps.getOrDefault(varp, 0); }
	@Override public int getVarcIntValue(int varc) { return varcs.getOrDefault(varc, 0); }
	@Override public void setVarcIntValue(int varc, int value) { varcs.put(varc, value); }
	@Override public String getVarcStrValue(int varc) { return varcStrs.getOrDefault(varc, ""); }
	@Override public void setVarcStrValue(int varc, String value) { varcStrs.put(varc, value); }
	@Override public Map<Integer, ChatLineBuffer> getChatLineMap() { return chatLineMap; }

	@Override
	public IterableHashTable<MessageNode> getMessages()
	{
		List<MessageNode> copy;
		synchronized (messages)
		{
			copy = new ArrayList<>(messages.values());
		}
		return new IterableHashTable<MessageNode>()
		{
			@Override
			public MessageNode get(long hash)
			{
				return messages.get(hash);
			}

			@Override
			public Iterator<MessageNode> iterator()
			{
				return copy.iterator();
			}
		};
	}

	@Override
	public MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender)
	{
		GameMessage node = new GameMessage(++messageId, type, name, message, sender);
		((GameChatBuffer) chatLineMap.computeIfAbsent(type.getType(), t -> new GameChatBuffer())).add(node);
		messages.put((long) node.getId(), node);
		callbacks.post(new ChatMessage(node));
		chatStale = true;
		return node;
	}

	/**
	 * The chatbox build (on the client thread): each line in the chat buffers, oldest first, goes through the chat
	 * filter, the chatFilterCheck callback with the line's text on the object stack and show (1), type and id on
	 * the int stack; a show left at 0 keeps the line out of the chatbox. Lines taken out of the buffers no longer show.
	 */
	private void buildChat()
	{
		chatStale = false;
		List<MessageNode> lines = new ArrayList<>();
		for (ChatLineBuffer buffer : chatLineMap.values())
		{
			for (MessageNode m : buffer.getLines())
			{
				if (m != null)
				{
					lines.add(m);
				}
			}
		}
		lines.sort(java.util.Comparator.comparingInt(MessageNode::getId));
		List<MessageNode> shown = new ArrayList<>();
		for (MessageNode m : lines)
		{
			objectStack[0] = m.getValue();
			objectStackSize = 1;
			intStack[0] = 1;
			intStack[1] = m.getType().getType();
			intStack[2] = m.getId();
			intStackSize = 3;
			callbacks.post(new ScriptCallbackEvent("chatFilterCheck", null));
			if (intStack[0] != 0)
			{
				shown.add(m);
			}
		}
		objectStackSize = 0;
		intStackSize = 0;
		chatLines = shown;
	}

	@Override public Player getLocalPlayer() { return gameState == GameState.LOGGED_IN ? world.player : null; }

	@Override
	public WorldView getTopLevelWorldView()
	{
		return new WorldView()
		{
			@Override public int getId() { return -1; }
			@Override public net.runelite.api.Scene getScene() { return scene; }
			@Override public int getPlane() { return world.player.location.getPlane(); }
			@Override public int getBaseX() { return GameWorld.sceneBase(world.player.location).getX(); }
			@Override public int getBaseY() { return GameWorld.sceneBase(world.player.location).getY(); }
			@Override public List<Player> players() { return List.of(world.player); }
			// This stub returns a new all-zero array on each call, so every tile reads as having
			// no settings and writes to it are lost. The real client returns its scene's own tile
			// flags.
			@Override public byte[][][] getTileSettings() { return new byte[4][104][104]; }

			@Override
			public IndexedObjectSet<NPC> npcs()
			{
				List<NPC> npcs = new ArrayList<>(world.npcs);
				return new IndexedObjectSet<NPC>()
				{
					@Override
					public NPC byIndex(int index)
					{
						return index >= 0 && index < npcs.size() ? npcs.get(index) : null;
					}

					@Override
					public Iterator<NPC> iterator()
					{
						return npcs.iterator();
					}
				};
			}
		};
	}

	/**
	 * Only the top-level view, id -1, exists in this stub, and each call builds a new WorldView
	 * object over the same player and NPCs. The real client can also hold further world views with
	 * other ids.
	 */
	@Override public WorldView getWorldView(int id) { return id == -1 ? getTopLevelWorldView() : null; }

	/** The scene around the player: its tiles hold the world file's objects (a tile with nothing on it is null). */
	private final net.runelite.api.Scene scene = new net.runelite.api.Scene()
	{
		@Override
		public net.runelite.api.Tile[][][] getTiles()
		{
			return tiles(false);
		}

		/** The scene and the 40 tiles beyond each of its edges. */
		@Override
		public net.runelite.api.Tile[][][] getExtendedTiles()
		{
			return tiles(true);
		}
	};
	/** The scene's tiles [plane][x][y] and its extended tiles, made again when the scene moves with the player. */
	private long tilesBase = Long.MIN_VALUE;
	private net.runelite.api.Tile[][][] tiles, extendedTiles;

	private synchronized net.runelite.api.Tile[][][] tiles(boolean extended)
	{
		WorldPoint base = GameWorld.sceneBase(world.player.location);
		long key = (long) base.getX() << 32 | base.getY();
		if (key != tilesBase)
		{
			tilesBase = key;
			tiles = tiles(base, 0, 104);
			extendedTiles = tiles(base, 40, 184);
		}
		return extended ? extendedTiles : tiles;
	}

	private net.runelite.api.Tile[][][] tiles(WorldPoint base, int border, int size)
	{
		GameTile[][][] t = new GameTile[4][size][size];
		for (GameLoc loc : world.objects)
		{
			int x = loc.location.getX() - base.getX() + border;
			int y = loc.location.getY() - base.getY() + border;
			int plane = loc.location.getPlane();
			if (x >= 0 && y >= 0 && x < size && y < size && plane >= 0 && plane < 4)
			{
				if (t[plane][x][y] == null)
				{
					t[plane][x][y] = new GameTile();
				}
				t[plane][x][y].objects.add(loc);
			}
		}
		return t;
	}

	/** A scene tile: the objects on it (the stand-in game has no walls, decorations or ground objects). */
	private static final class GameTile implements net.runelite.api.Tile
	{
		final List<net.runelite.api.GameObject> objects = new ArrayList<>();

		@Override public net.runelite.api.GameObject[] getGameObjects() { return objects.toArray(new net.runelite.api.GameObject[0]); }
		@Override public net.runelite.api.WallObject getWallObject() { return null; }
		@Override public net.runelite.api.DecorativeObject getDecorativeObject() { return null; }
		@Override public net.runelite.api.GroundObject getGroundObject() { return null; }
	}
	@Override public LocalPoint getLocalDestinationLocation() { return destination; }

	@Override public int getRealSkillLevel(Skill skill) { return realLevels[skill.ordinal()]; }

	@Override public int getBoostedSkillLevel(Skill skill) { return boostedLevels.getOrDefault(skill, getRealSkillLevel(skill)); }

	@Override public int getSkillExperience(Skill skill) { return experience[skill.ordinal()]; }

	/**
	 * The world file's value is read and parsed on each call and never changes with walking, so
	 * run energy stays fixed. The real client's energy drains and recovers.
	 */
	@Override public int getEnergy() { return Integer.parseInt(world.get("energy", "100")) * 100; }
	@Override public int getCameraYaw() { return cameraYawTarget >> 3; }
	@Override public int getCameraYawTarget() { return cameraYawTarget; }
	@Override public void setCameraYawTarget(int yaw) { cameraYawTarget = yaw & 16383; }
	@Override public int getCameraPitchTarget() { return cameraPitchTarget; }
	@Override public void setCameraPitchTarget(int pitch) { cameraPitchTarget = pitch; }

	/**
	 * Always empty in this stub, so a plugin indexing into the click-cross sprites finds none. The
	 * real client returns its loaded cross sprites.
	 */
	@Override
	public SpritePixels[] getCrossSprites()
	{
		return new SpritePixels[0];
	}

	@Override public SpritePixels createSpritePixels(int[] pixels, int width, int height) { return new GameSprite(pixels, width, height); }

	/**
	 * The file id is ignored, and an archive the world file lists gives an empty byte array
	 * instead of its sprite data. The real client returns the archive file's encoded bytes, so
	 * decoding these bytes here yields no image; getSprites builds the sprite from the world file
	 * instead.
	 */
	@Override
	public IndexDataBase getIndexSprites()
	{
		return (archive, file) -> world.sprites.containsKey(archive) ? new byte[0] : null;
	}

	/** A sprite of the world file: one solid colour. */
	@Override
	public SpritePixels[] getSprites(IndexDataBase source, int archiveId, int fileId)
	{
		int[] s = world.sprites.get(archiveId);
		if (s == null)
		{
			return null;
		}
		int[] px = new int[s[0] * s[1]];
		java.util.Arrays.fill(px, s[2]);
		return new SpritePixels[]{new GameSprite(px, s[0], s[1])};
	}

	/** Any id has a definition, as in the game's cache: one the world file does not list is named "null". */
	@Override public ItemComposition getItemDefinition(int id) { return world.items.getOrDefault(id, new GameItem(id, "null", 0, false)); }

	@Override
	public int[] getItemIds()
	{
		return world.items.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	@Override public MainBufferProvider getBufferProvider() { return buffer; }
	@Override public GrandExchangeOffer[] getGrandExchangeOffers() { return world.offers; }
	@Override public WorldMap getWorldMap() { return hud.worldMap(); }
	/** An object the world file places is its own definition; other ids have none. */
	@Override
	public ObjectComposition getObjectDefinition(int id)
	{
		return world.objects.stream().filter(o -> o.id == id).findFirst().orElse(null);
	}
	@Override public boolean isDraggingWidget() { return dragged != null; }
	@Override public Widget getDraggedWidget() { return dragged; }
	@Override public boolean isWidgetSelected() { return widgetSelected; }
	@Override public void setWidgetSelected(boolean selected) { widgetSelected = selected; }

	/** The chatbox is built again before the next frame is drawn. */
	@Override public void refreshChat() { chatStale = true; }

	@Override public Object[] getObjectStack() { return objectStack; }
	@Override public int getObjectStackSize() { return objectStackSize; }
	@Override public int[] getIntStack() { return intStack; }
	@Override public int getIntStackSize() { return intStackSize; }

	/** The live levels: what is written here is what the game shows. */
	@Override public int[] getRealSkillLevels() { return realLevels; }
	@Override public int[] getSkillExperiences() { return experience; }

	@Override
	public void queueChangedSkill(Skill skill)
	{
		log.debug("Skill {} changed", skill);
		skillChanged(skill);
	}

	/**
	 * Each effect played is logged, kept in {@link #soundEffects()} and sounded through Java Sound: a short tone
	 * (its pitch from the id, its loudness from the volume) on the game's one sound line, written from its own thread.
	 */
	@Override
	public void playSoundEffect(int id, int volume)
	{
		log.info("Sound effect {} at volume {}", id, volume);
		soundEffects.add(id);
		if (soundEffects.size() > 100)
		{
			soundEffects.remove(0);
		}
		soundOut.execute(() -> sound(id, volume));
	}

	private void sound(int id, int volume)
	{
		try
		{
			if (soundLine == null)
			{
				SourceDataLine line = AudioSystem.getSourceDataLine(SOUND_FORMAT);
				line.open(SOUND_FORMAT);
				line.start();
				soundLine = line;
			}
			int rate = (int) SOUND_FORMAT.getSampleRate();
			int n = rate / 8;
			double hz = 220 + (id % 48) * 20;
			double amp = 8000.0 * Math.max(0, Math.min(127, volume)) / 127;
			byte[] pcm = new byte[n * 2];
			for (int i = 0; i < n; i++)
			{
				int v = (int) (amp * Math.sin(2 * Math.PI * hz * i / rate) * (n - i) / n);
				pcm[2 * i] = (byte) v;
				pcm[2 * i + 1] = (byte) (v >> 8);
			}
			soundLine.write(pcm, 0, pcm.length);
		}
		catch (LineUnavailableException | IllegalArgumentException e)
		{
			log.info("No sound output: {}", e.toString());
		}
	}

	/** The ids of the last 100 sound effects played, oldest first. */
	public List<Integer> soundEffects()
	{
		return Collections.unmodifiableList(soundEffects);
	}

	@Override public Preferences getPreferences() { return preferences; }

	/** The inventory (93) holds the world file's inventory items; the game has no other container. */
	@Override
	public net.runelite.api.ItemContainer getItemContainer(int id)
	{
		if (id != INVENTORY_CONTAINER)
		{
			return null;
		}
		// A new Item array is built from the world file's inventory on each call, so changing the
		// returned container does not reach later calls or the drawn inventory widgets.
		net.runelite.api.Item[] items = world.inventory.stream().map(i -> new net.runelite.api.Item(i[0], i[1])).toArray(net.runelite.api.Item[]::new);
		return new net.runelite.api.ItemContainer()
		{
			@Override public int getId() { return id; }
			@Override public net.runelite.api.Item[] getItems() { return items; }
		};
	}

	/** The stand-in game's cache holds no models (its scene is drawn flat), so no model loads and none is merged. */
	@Override public net.runelite.api.ModelData loadModelData(int id) { return null; }
	/**
	 * Merging always gives null in this stub, whatever models are passed. The real client returns
	 * the combined model data.
	 */
	@Override public net.runelite.api.ModelData mergeModels(net.runelite.api.ModelData[] models, int length) { return null; }

	/** The cache's config index: it holds no definitions. */
	@Override public IndexDataBase getIndexConfig() { return (archive, file) -> null; }

	/** A placed model: kept with its place, drawn by nothing since the stand-in game draws no models. */
	@Override
	public net.runelite.api.RuneLiteObject createRuneLiteObject()
	{
		return new net.runelite.api.RuneLiteObject()
		{
			private net.runelite.api.Model model;
			private LocalPoint location;
			private int orientation, plane;
			private boolean active;

			@Override public void setModel(net.runelite.api.Model m) { model = m; }
			@Override public void setOrientation(int o) { orientation = o; }
			@Override public void setLocation(LocalPoint p, int pl) { location = p; plane = pl; }
			@Override public void setActive(boolean a) { active = a; }
		};
	}
}
