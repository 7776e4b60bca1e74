package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.input.MouseWheelListener;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Plugin controller: catches the ~tp| data messages, adds the "Teleport map" option to
 *  the Wayfarer, the Portable waystone and the Portal Nexus, and drives the teleport panel. */
@PluginDescriptor(
	name = "Teleport picker",
	description = "SlopScape Wayfarer teleports: category and region tabs, search and a map of each destination (Wayfarer, Portable waystone or ::wayfarer)",
	tags = {"slopscape", "teleport", "wayfarer", "map"},
	enabledByDefault = true
)
public class TeleportPickerPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(TeleportPickerPlugin.class);

	static final String OPTION = "Teleport map";

	// The ways into the picker: the Wayfarer NPCs, the waystone item and the nexus.
	private static final Set<String> NPC_NAMES = Set.of("Wayfarer", "Wanderer");
	private static final String ITEM_NAME = "Portable waystone";
	// Its own "Teleport Menu" entry is removed and its Teleport swapped for the picker.
	private static final String LOC_NAME = "Portal Nexus";
	// Client ticks to wait after the world map opens before moving it.
	private static final int MAP_SETTLE_TICKS = 10;

	@Inject
	private Client client;
	@Inject
	private ClientThread clientThread;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private TeleportPickerOverlay overlay;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private KeyManager keyManager;
	@Inject
	private TeleportPickerConfig config;

	private final TeleportPickerData data = new TeleportPickerData();
	private final TeleportPickerMap map = TeleportPickerMap.shared();
	private TeleportPickerView view;
	// Set once the full catalogue has been asked for, so repeated opens don't ask again; cleared
	// on logout or hop.
	private boolean requested;
	// Set when a carrier line is cut from the chat buffer; the redraw waits for the next client
	// tick, so several lines cost one refresh.
	private boolean refreshChat;
	// A world-map position move queued by openWorldMapAt, committed a few client ticks
	// after the map is open (see MAP_SETTLE_TICKS).
	private WorldPoint mapTarget;
	// Counts down only while the world map is open.
	private int mapWait;
	// Counts down only while the world map is closed.
	private int mapGiveUp;

	// While the search box is being edited, it takes the keys.
	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (typing())
			{
				view.typed(e.getKeyChar());
				e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// Modifier keys return early and are never consumed, even while typing.
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			if (typing())
			{
				view.pressed(e.getKeyCode());
				e.consume();
			}
			else if (view != null)
			{
				SlopStyle.escape(e, view.isOpen(), false, view.isDragging(), view::endDrag, () -> view.setOpen(false));
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			// Releases are swallowed while typing, like the presses and typed keys above, so the
			// game never sees half of a keystroke.
			if (typing())
			{
				e.consume();
			}
		}
	};

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			// Any press inside the panel is consumed, whatever the button, so it never reaches the
			// scene behind.
			if (view != null && view.contains(e.getX(), e.getY()))
			{
				// When navClose handles the press, it is consumed and no click reaches the view.
				if (SlopStyle.navClose(e, view.isOpen(), true, view.isDragging(), view::endDrag, () -> view.setOpen(false)))
				{
					e.consume();
					return e;
				}
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					view.click(e.getX(), e.getY(), e.getClickCount(), e.isControlDown());
				}
				else if (e.getButton() == MouseEvent.BUTTON3)
				{
					view.rightClick(e.getX(), e.getY());
				}
				e.consume();
				return e;
			}
			return e;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			if (view != null && view.isDragging())
			{
				view.dragTo(e.getX(), e.getY());
				e.consume();
				return e;
			}
			// Outside a drag, events over the panel are still swallowed.
			return swallow(e);
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			if (view != null && view.isDragging())
			{
				// The dragged geometry is saved so startUp restores the same position and size.
				view.endDrag();
				config.setPanelX(view.getX());
				config.setPanelY(view.getY());
				config.setPanelW(view.getWidth());
				config.setPanelH(view.getHeight());
				e.consume();
				return e;
			}
			return swallow(e);
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent e)
		{
			return swallow(e);
		}
	};

	// Scroll updates the list under the cursor and swallows the event so the camera does
	// not zoom behind the panel.
	private final MouseWheelListener wheel = e ->
	{
		if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		return e;
	};

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume();
		}
		return e;
	}

	private boolean typing()
	{
		return view != null && view.isEditing();
	}

	@Provides
	TeleportPickerConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(TeleportPickerConfig.class);
	}

	@Override
	protected void startUp()
	{
		view = new TeleportPickerView(data, map, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setPosition(config.panelX(), config.panelY());
		view.setSize(config.panelW(), config.panelH());
		view.setListener(new TeleportPickerView.Listener()
		{
			@Override
			public void teleport(TeleportPickerData.Dest dest)
			{
				// The destination's key is preferred; its numeric id is the fallback when there is
				// no key.
				sendCommand("wayfarer go " + (dest.key != null ? dest.key : String.valueOf(dest.id)));
				TeleportPickerPlugin.this.view.setOpen(false);
			}

			@Override
			public void openWorldMap(TeleportPickerData.Dest dest)
			{
				openWorldMapAt(new WorldPoint(dest.x, dest.z, dest.level));
			}

			@Override
			public void favourite(TeleportPickerData.Dest dest)
			{
				sendCommand("wayfarer fav " + dest.id);
			}
		});
		overlay.setView(view);
		overlayManager.add(overlay);
		// Registered at index 0, ahead of the other listeners, so the panel can consume events
		// first.
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
		map.loadAsync();
	}

	@Override
	protected void shutDown()
	{
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
	}

	/** Open the panel, ask for the current state and pull the catalogue if we don't have
	 *  it yet. */
	private void open()
	{
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		view.setOpen(true);
		// The catalogue is requested at most once per session, the state on every open.
		if (!data.loaded() && !requested)
		{
			requested = true;
			sendCommand("wayfarer all");
		}
		sendCommand("wayfarer state");
	}

	/** Open the full world map and move it to a destination's coordinates. */
	private void openWorldMapAt(WorldPoint point)
	{
		clientThread.invokeLater(() ->
		{
			// Queue the move for a few ticks after the map opens (see onClientTick).
			mapTarget = point;
			// The move is queued even when the map is already open; it then lands MAP_SETTLE_TICKS
			// ticks later.
			mapWait = MAP_SETTLE_TICKS;
			// Safety net: if the map never opens, drop the pending move.
			mapGiveUp = 500;
			if (worldMapOpen())
			{
				return;
			}
			// Try each world map orb widget; the first visible one is clicked.
			for (int id : new int[]{10485815, 58654773})
			{
				Widget w = client.getWidget(id);
				if (w != null && !w.isHidden())
				{
					// Only the first visible orb is clicked, as if its first option had been
					// chosen.
					client.menuAction(-1, id, MenuAction.CC_OP, 1, -1, "World Map", "");
					return;
				}
			}
			// Still no orb: the queued move will just give up after a while.
			log.debug("Teleport picker: no world map orb on screen");
		});
	}

	private boolean worldMapOpen()
	{
		Widget w = client.getWidget(595, 0);
		return w != null && !w.isHidden();
	}

	/** Send a command through the client: the script event sends the packet. */
	private void sendCommand(String command)
	{
		// Deferred to the client thread; the game state is checked there because a logout can
		// happen after queueing.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			log.debug("Teleport picker sends ::{}", command);
			client.createScriptEventBuilder(49, command)
				.build()
				.setCanSendPackets(true)
				.run();
		});
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		// Only a bare ::wayfarer opens the panel; commands with arguments, like those sendCommand
		// builds, never do.
		if ("wayfarer".equalsIgnoreCase(e.getCommand()) && e.getArguments().length == 0)
		{
			open();
		}
	}

	@Subscribe
	public void onMenuEntryAdded(MenuEntryAdded e)
	{
		String option = e.getOption();
		// Tags are stripped for the name match only; the new entry keeps the original tagged
		// target.
		String target = Text.removeTags(e.getTarget());

		boolean npc = "Talk-to".equals(option) && NPC_NAMES.contains(target);
		boolean item = "Teleport".equals(option) && (ITEM_NAME.equals(target) || LOC_NAME.equals(target));
		// The portal nexus' own "Teleport Menu" is dropped without a replacement.
		if ("Teleport Menu".equals(option) && LOC_NAME.equals(target))
		{
			client.getMenu().removeMenuEntry(e.getMenuEntry());
			return;
		}
		if (!npc && !item)
		{
			return;
		}

		// On the waystone and the portal nexus the Teleport entry is replaced by the picker
		// entry; the NPCs keep Talk-to alongside it.
		if (item)
		{
			client.getMenu().removeMenuEntry(e.getMenuEntry());
		}
		// Index -1 appends the entry last, which the client shows at the top of the menu.
		client.getMenu().createMenuEntry(-1)
			.setOption(OPTION)
			.setTarget(e.getTarget())
			.setType(MenuAction.RUNELITE)
			.onClick(m -> open());
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		// Anything other than a game message starting with ~tp| passes through untouched.
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null || !e.getMessage().startsWith("~tp|"))
		{
			return;
		}
		// Every carrier line, the ~tp|E end marker included, goes to the data model before being
		// hidden.
		data.accept(e.getMessage());
		if (e.getMessage().equals("~tp|E"))
		{
			log.info("Teleport picker: catalogue received");
		}
		// Keep the carrier line out of the visible log.
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName()))
		{
			return;
		}
		final Object[] objectStack = client.getObjectStack();
		final int objectStackSize = client.getObjectStackSize();
		// The line's text is the top of the object stack; an empty stack leaves nothing to check.
		final Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~tp|"))
		{
			final int[] intStack = client.getIntStack();
			final int intStackSize = client.getIntStackSize();
			intStack[intStackSize - 3] = 0; // swallow the carrier line
		}
	}

	@Subscribe
	public void onClientTick(ClientTick e)
	{
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}
		if (mapTarget != null)
		{
			// Example: the map opens on the first tick, so the target is set ten open ticks later;
			// if the map never opens, the move is dropped after 500 ticks.
			if (worldMapOpen() ? --mapWait <= 0 : --mapGiveUp <= 0)
			{
				// Checked again because the give-up branch can fire while the map is closed,
				// dropping the target without moving.
				if (worldMapOpen())
				{
					client.getWorldMap().setWorldMapPositionTarget(mapTarget);
				}
				mapTarget = null;
			}
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// The catalogue and the request flag are reset so the next open asks the server again; a
		// pending map move is cancelled.
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			data.clear();
			requested = false;
			mapTarget = null;
			if (view != null)
			{
				view.setOpen(false);
			}
		}
	}
}
