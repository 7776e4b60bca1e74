package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.NPC;
import net.runelite.api.ObjectComposition;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.game.ChatIconManager;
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

/**
 * SlopScape Renown: the server sends the task list as {@code ~rt|} game messages, which this plugin
 * takes out of the chat and shows in a draggable window. The hotkey or {@code ::renown} opens it,
 * and its tab, sort, filter, scroll and position persist. Progress arrives as toasts, and menu
 * entries for NPCs and objects a task is about can wear a star.
 */
@PluginDescriptor(
		name = "Renown tasks",
		description = "SlopScape Renown: every task that pays Renown in one searchable window (Ctrl+R "
				+ "or ::renown), progress tags while you play, and a star on menu entries a task is about",
		tags = {"slopscape", "renown", "tasks", "league", "progress"},
		enabledByDefault = true
)
public class RenownTasksPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(RenownTasksPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private RenownTaskOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ChatIconManager chatIconManager;

	@Inject
	private RenownTasksConfig config;

	/** Star icon for the button bar entry. */
	private static final BufferedImage TASKS_ICON = SlopStyle.starImage(22);

	private final RenownTasksData data = new RenownTasksData();
	private RenownTasksView view;

	/** Chat icon id of the star appended to menu targets. */
	private int glyphIcon = -1;
	/** {@code ~rt} lines have been erased from the log, which the chat must be told about. */
	private boolean refreshChat;
	/** Ask for a sync on the next game tick. */
	private boolean wantSync;
	/** When a sync was last requested; used to throttle requests. */
	private long syncAskedAt;
	/** The typed event of the hotkey that opened the window must not reach the fields. */
	private boolean skipTyped;

	@Provides
	RenownTasksConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(RenownTasksConfig.class);
	}

	@Override
	protected void startUp()
	{
		view = new RenownTasksView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.restore(
				config.tab(), config.sort(), config.hideDone(), config.scroll(),
				config.panelX(), config.panelY(), config.panelW(), config.panelH());
		view.setHotkeyText(config.hotkey().toString());
		view.setStore((tab, sort, hideDone, scroll, x, y, w, h) ->
		{
			config.setTab(tab);
			config.setSort(sort);
			config.setHideDone(hideDone);
			config.setScroll(scroll);
			config.setPanelX(x);
			config.setPanelY(y);
			config.setPanelW(w);
			config.setPanelH(h);
		});

		overlay.setView(view, config);
		overlayManager.add(overlay);

		// Position 0 places these listeners first in the list.
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);

		glyphIcon = chatIconManager.registerChatIcon(SlopStyle.starImage(11));
		// The supplier reads the config each time it is called, so turning off barButton removes
		// the button without registering again.
		SlopButtonBar.register("renowntasks", 10, () -> !config.barButton()
				? Collections.emptyList()
				: Collections.singletonList(new SlopButtonBar.Button("tasks", "Tasks (" + config.hotkey() + ")")
				.detail(Collections.singletonList("Every task that pays Renown"))
				.icon(TASKS_ICON)
				.active(view != null && view.isOpen())
				.onClick(this::toggle)));

		// Already logged in when enabled: ask for a sync on the next tick.
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			wantSync = true;
		}
	}

	@Override
	protected void shutDown()
	{
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
		SlopButtonBar.unregister("renowntasks");
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		// This group name must match the config group of RenownTasksConfig, or hotkey changes are
		// never seen.
		if (!"slopscaperenowntasks".equals(event.getGroup()))
		{
			return;
		}
		if ("hotkey".equals(event.getKey()) && view != null)
		{
			view.setHotkeyText(config.hotkey().toString());
		}
	}

	private void toggle()
	{
		// The window can only be toggled while logged in.
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		boolean open = !view.isOpen();
		view.setOpen(open);
		// Opening over a stale list asks for a fresh one.
		if (open && data.isStale())
		{
			askSync();
		}
	}

	/**
	 * Asks the server for the task list, at most once every five seconds.
	 */
	private void askSync()
	{
		long now = System.currentTimeMillis();
		// syncAskedAt starts at 0, so the first request always goes out. Asked at 10_000 ms, a
		// call at 13_000 is dropped and one at 15_000 is sent.
		if (now - syncAskedAt < 5_000L)
		{
			return;
		}
		syncAskedAt = now;
		sendCommand("renown sync");
	}

	/**
	 * Sends a chat command through client script 49 on the client thread, if still logged in.
	 */
	private void sendCommand(String command)
	{
		// The game state is checked again when the task runs, because it may have changed since
		// the request was queued.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			client.createScriptEventBuilder(
					49, command)
					.build()
					.setCanSendPackets(true)
					.run();
		});
	}

	/** Sends a pending sync request. */
	@Subscribe
	public void onGameTick(GameTick event)
	{
		if (wantSync)
		{
			wantSync = false;
			askSync();
		}
	}

	/**
	 * {@code ::renown} with no arguments opens the window.
	 */
	@Subscribe
	public void onCommandExecuted(CommandExecuted event)
	{
		// Only a bare command that finds the window closed is handled here. Arguments and an
		// already open window are left alone.
		if ("renown".equalsIgnoreCase(event.getCommand()) && event.getArguments().length == 0
				&& view != null && !view.isOpen())
		{
			view.setOpen(true);
			// Hold off an automatic sync request right after the command
			syncAskedAt = System.currentTimeMillis();
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage event)
	{
		if (event.getType() != ChatMessageType.GAMEMESSAGE || event.getMessage() == null
				|| !event.getMessage().startsWith("~rt|"))
		{
			return;
		}

		RenownTasksData.Push push = data.accept(event.getMessage());
		// Toasts are drained after every accepted line, whether or not it produced a push, so none
		// are left waiting for a later message.
		for (RenownTasksData.Toast toast : data.takeToasts())
		{
			overlay.toast(toast);
		}
		// The D and S checks only run when there is no push or the push is quiet. A line that
		// raises a visible push skips both.
		if (push != null && !push.quiet)
		{
			overlay.push(push);
		}
		else if (event.getMessage().equals("~rt|D"))
		{
			// A full list arrived: the next sync request may go out at once
			syncAskedAt = 0;
			log.info("Renown tasks: {} tasks", data.all().size());
		}
		else if (event.getMessage().equals("~rt|S")
				&& view != null && view.isOpen())
		{
			// The list is stale: ask again while the window is open
			askSync();
		}

		// Take the protocol line out of the chat.
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && event.getMessageNode() != null)
		{
			// Several lines can be removed in one tick, so the redraw is deferred to the next
			// client tick and done once.
			buffer.removeMessageNode(event.getMessageNode());
			refreshChat = true;
		}
	}

	/**
	 * Hides any {@code ~rt|} line that reaches the {@code chatFilterCheck} script by setting its
	 * verdict to false.
	 */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent event)
	{
		if (!"chatFilterCheck".equals(event.getEventName()))
		{
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// The message under test is the top object on the stack. An empty stack yields null, which
		// never matches.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~rt|"))
		{
			int[] intStack = client.getIntStack();
			// The filter verdict is the third int from the top of the stack, and 0 drops the line.
			// The two ints above it must stay as they are.
			intStack[client.getIntStackSize() - 3] = 0;
		}
	}

	/**
	 * Redraws the chat after lines were removed.
	 */
	@Subscribe
	public void onClientTick(ClientTick event)
	{
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}
	}

	/** Appends a star to the targets of NPC and object menu entries a task is about. */
	@Subscribe
	public void onMenuEntryAdded(MenuEntryAdded event)
	{
		// With no targets known, this returns before doing any work for the entry.
		if (!config.menuGlyph() || data.targetCount() == 0)
		{
			return;
		}
		MenuEntry entry = event.getMenuEntry();
		MenuAction type = entry.getType();
		String name = null;
		switch (type)
		{
			case NPC_FIRST_OPTION:
			case NPC_SECOND_OPTION:
			case NPC_THIRD_OPTION:
			case NPC_FOURTH_OPTION:
			case NPC_FIFTH_OPTION:
			{
				NPC npc = entry.getNpc();
				// Lookups use the name without tags and in lower case. The raw name only marks
				// that a match was found.
				if (npc != null && npc.getName() != null
						&& data.npcTarget(Text.removeTags(npc.getName()).toLowerCase()))
				{
					name = npc.getName();
				}
				break;
			}
			case GAME_OBJECT_FIRST_OPTION:
			case GAME_OBJECT_SECOND_OPTION:
			case GAME_OBJECT_THIRD_OPTION:
			case GAME_OBJECT_FOURTH_OPTION:
			case GAME_OBJECT_FIFTH_OPTION:
			{
				// Objects with impostors show the impostor's name, so that is the name looked up.
				// getImpostor can give null, which the next check covers.
				ObjectComposition def = client.getObjectDefinition(entry.getIdentifier());
				if (def != null && def.getImpostorIds() != null)
				{
					def = def.getImpostor();
				}
				if (def != null && def.getName() != null
						&& data.locTarget(Text.removeTags(def.getName()).toLowerCase()))
				{
					name = def.getName();
				}
				break;
			}
			default:
				break;
		}
		if (name == null)
		{
			return;
		}
		int idx = chatIconManager.chatIconIndex(glyphIcon);
		// A negative index means the star icon is not available, so a plain asterisk is used
		// instead.
		String suffix = idx >= 0 ? " <img=" + idx + ">" : " *";
		String target = entry.getTarget();
		// The endsWith check keeps a target from getting a second star if the same entry passes
		// through here again.
		if (target != null && !target.endsWith(suffix))
		{
			entry.setTarget(target + suffix);
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.HOPPING)
		{
			data.clear();
			overlay.clear();
			// Resetting the throttle lets the sync after the next login go out at once.
			syncAskedAt = 0;
			if (view != null)
			{
				view.setOpen(false);
			}
		}
		// Only ask if no list has arrived yet.
		else if (event.getGameState() == GameState.LOGGED_IN && !data.isSynced())
		{
			// No list has arrived yet, so a sync is asked for on the next game tick.
			wantSync = true;
		}
	}

	/** Consumes mouse events that land on the window. */
	private MouseEvent swallow(MouseEvent event)
	{
		if (view != null && view.contains(event.getX(), event.getY()))
		{
			event.consume();
		}
		return event;
	}

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent event)
		{
			if (view == null || !view.isOpen())
			{
				return event;
			}
			if (!view.contains(event.getX(), event.getY()))
			{
				// A click off the window is reported to the view and passed on to the game
				view.clickOutside();
				return event;
			}
			if (SlopStyle.navClose(event, view.isOpen(), true, view.isDragging(),
					view::endDrag, () -> view.setOpen(false)))
			{
				event.consume();
				return event;
			}
			if (event.getButton() == MouseEvent.BUTTON1)
			{
				view.click(event.getX(), event.getY());
			}
			else if (event.getButton() == MouseEvent.BUTTON3)
			{
				view.rightClick(event.getX(), event.getY());
			}
			// Any press inside the window is consumed, including buttons other than left and
			// right, so it never reaches the game.
			event.consume();
			return event;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent event)
		{
			// While dragging, moves and the release are taken even off the window, so the drag
			// ends where the pointer is.
			if (view != null && view.isDragging())
			{
				view.dragTo(event.getX(), event.getY());
				event.consume();
				return event;
			}
			return swallow(event);
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent event)
		{
			if (view != null && view.isDragging())
			{
				view.endDrag();
				event.consume();
				return event;
			}
			return swallow(event);
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent event)
		{
			return swallow(event);
		}
	};

	private final MouseWheelListener wheel = event ->
	{
		if (view != null && view.wheel(event.getX(), event.getY(), event.getWheelRotation()))
		{
			event.consume();
		}
		return event;
	};

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent event)
		{
			// The flag is cleared on the first typed event whether or not a field is being edited,
			// so it can swallow at most one character.
			boolean skip = skipTyped;
			skipTyped = false;
			if (view != null && view.isEditing())
			{
				if (!skip && !event.isAltDown() && !event.isControlDown())
				{
					view.typed(event.getKeyChar());
				}
				event.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent event)
		{
			// The hotkey toggles the window
			if (config.hotkey().matches(event) && SlopHotkeys.allowed(client, config.hotkey()))
			{
				// The flag is set before toggling so the typed event this same key produces is not
				// entered into a field the window opens with.
				skipTyped = true;
				toggle();
				event.consume();
				return;
			}
			// Modifier keys on their own are not passed to the view.
			if (SlopStyle.modifierKey(event))
			{
				return;
			}
			if (view != null && view.isOpen())
			{
				view.pressed(event);
			}
		}

		@Override
		public void keyReleased(KeyEvent event)
		{
			if (SlopStyle.modifierKey(event))
			{
				return;
			}
			if (view != null && view.isEditing())
			{
				// Key-ups while typing stay out of the game
				event.consume();
			}
		}
	};
}
