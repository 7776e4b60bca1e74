package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.PostMenuSort;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetUtil;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.input.MouseWheelListener;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.AsyncBufferedImage;
import net.runelite.client.util.HotkeyListener;

/**
 * SlopScape Tool Belt: a floating panel with one slot per tool kind.
 *
 * <p>Sync protocol: {@code ::belt all} makes the server reply with
 * {@code ~tb|}-prefixed game messages, which the plugin feeds to its data model
 * and hides from the chat box via a chatFilterCheck patch. Mutations are
 * ::belt verbs only: add (menu entry, Use cursor or drag onto the panel),
 * take (slot click) and equip.
 */
@Slf4j
@PluginDescriptor(
	name = "Tool belt",
	description = "SlopScape tool belt: a floating panel with one slot per tool kind (Ctrl+T or ::belt); add tools by right-click, use or drag, click a slot to take one back",
	tags = {"slopscape", "tool", "belt", "perk"},
	enabledByDefault = true
)
public class ToolBeltPlugin extends Plugin
{
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private OverlayManager overlayManager;
	@Inject private ToolBeltOverlay overlay;
	@Inject private MouseManager mouseManager;
	@Inject private KeyManager keyManager;
	@Inject private ItemManager itemManager;
	@Inject private SpriteManager spriteManager;

	@Inject
	private ToolBeltConfig config;

	private final ToolBeltData data = new ToolBeltData();
	private ToolBeltView view;
	// Written by the image-load callback and read by the button supplier, which may run on a
	// different thread.
	private volatile BufferedImage barIcon;
	private boolean refreshChat;

	// Inventory slot of the last Use-click, so a following click on the panel
	// with the Use cursor active can add that item to the belt.
	private volatile int usedSlot = -1;

	private final HotkeyListener hotkey = new HotkeyListener(() -> config.hotkey())
	{
		@Override
		public void hotkeyPressed()
		{
			if (!SlopHotkeys.allowed(client, config.hotkey())) return;
			toggle();
		}
	};

	/* Escape ends a panel drag or closes the panel (shared SlopStyle handling). */
	private final KeyListener escape = new KeyListener()
	{
		@Override public void keyTyped(KeyEvent e) {}
		@Override public void keyReleased(KeyEvent e) {}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (view != null)
			{
				SlopStyle.escape(e, view.isOpen(), false, view.isDragging(),
					view::endDrag, () -> view.setOpen(false));
			}
		}
	};

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view == null) return e;
			int x = e.getX(), y = e.getY();
			if (!view.contains(x, y)) return e;
			if (SlopStyle.navClose(e, view.isOpen(), true, view.isDragging(),
					view::endDrag, () -> view.setOpen(false)))
			{
				e.consume();
				return e;
			}
			// Only left presses act, but a press inside the panel with any button is consumed, so
			// it never reaches the game.
			if (e.getButton() == java.awt.event.MouseEvent.BUTTON1) press(x, y);
			e.consume();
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
			return swallow(e);
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			if (view == null) return e;
			// Every drag end saves both position and size.
			if (view.isDragging())
			{
				view.endDrag();
				config.setPanelX(view.getX());
				config.setPanelY(view.getY());
				config.setPanelW(view.getWidth());
				config.setPanelH(view.getHeight());
				e.consume();
				return e;
			}
			/* Drag-to-add: releasing a dragged inventory item over the
			   panel adds it to the belt. */
			if (view.contains(e.getX(), e.getY()) && client.isDraggingWidget())
			{
				Widget w = client.getDraggedWidget();
				int slot = inventorySlot(w);
				if (slot >= 0) sendCommand("belt add " + slot);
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

	private final MouseWheelListener wheel = e ->
	{
		// The wheel event is consumed only when the view reports that it used the scroll.
		if (view != null
			&& view.wheel(e.getX(), e.getY(), e.getWheelRotation())) e.consume();
		return e;
	};

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY())) e.consume();
		return e;
	}

	private void press(int x, int y)
	{
		if (view.onClose(x, y)) { view.setOpen(false); return; }
		/* EQUIP: asks the server to equip all belt tools, only while unlocked. */
		if (view.onEquip(x, y))
		{
			if (data.unlocked()) sendCommand("belt equip");
			return;
		}
		// The grip is tested before the title bar, so a point that lies on both starts a resize.
		if (view.onGrip(x, y)) { view.startResize(x, y); return; }
		if (view.onTitle(x, y)) { view.startDrag(x, y); return; }

		/* Use-with-belt: an item Use cursor is active, so clicking the panel
		   adds the item the Use started on. */
		if (client.isWidgetSelected() && usedSlot >= 0)
		{
			sendCommand("belt add " + usedSlot);
			usedSlot = -1;
			/* Clear the Use cursor on the client thread. */
			clientThread.invokeLater(() -> client.setWidgetSelected(false));
			return;
		}

		/* Slot take, only while the belt is unlocked and the slot holds a tool. */
		int slot = view.cellAt(x, y);
		// A negative objAt marks an empty slot, so nothing is sent for it.
		if (slot >= 0 && data.unlocked() && data.objAt(slot) >= 0)
		{
			sendCommand("belt take " + slot);
		}
	}

	/** Inventory slot index of a widget, or -1 if it isn't an item in the
	 * inventory interface (group 149). */
	private static int inventorySlot(Widget w)
	{
		// A non-positive item id means the inventory slot is empty.
		if (w == null || WidgetUtil.componentToInterface(w.getId()) != 149
			|| w.getItemId() <= 0) return -1;
		return w.getIndex();
	}

	@Provides
	ToolBeltConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(ToolBeltConfig.class);
	}

	@Override
	protected void startUp()
	{
		view = new ToolBeltView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setIcons(id -> itemManager.getImage(id));
		// Item 1 supplies the launcher button icon
		AsyncBufferedImage kit = itemManager.getImage(ToolBeltView.ORB_GLYPH_ITEM);
		// barIcon stays null until the image loads, so the button shows its "TB" text until then.
		kit.onLoaded(() -> barIcon = PerkGlyphs.fit(kit, 22));
		/* Launcher button: the "TB" text stands in until the async item image
		   loads; right-click equips all belt tools. */
		SlopButtonBar.register("toolbelt", 30, () -> !config.button() ? Collections.emptyList()
			: Collections.singletonList(new SlopButtonBar.Button("toolbelt", "Tool belt (" + config.hotkey() + ")")
			.detail(Collections.singletonList("Right-click: Equip all"))
			.icon(barIcon).text("TB")
			.active(view != null && view.isOpen())
			.onClick(this::toggle)
			.menu("Equip all", () -> sendCommand("belt equip"))));
		view.setPosition(config.panelX(), config.panelY());
		view.setSize(config.panelW(), config.panelH());
		overlay.setView(view, config);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(hotkey);
		keyManager.registerKeyListener(escape);
		/* Already logged in (plugin started mid-session): request the belt now. */
		if (client.getGameState() == GameState.LOGGED_IN) sendCommand("belt all");
	}

	@Override
	protected void shutDown()
	{
		SlopButtonBar.unregister("toolbelt");
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(hotkey);
		keyManager.unregisterKeyListener(escape);
	}

	private void toggle()
	{
		if (view == null || client.getGameState() != GameState.LOGGED_IN) return;
		boolean open = !view.isOpen();
		view.setOpen(open);
		/* On open, fetch from the server if the catalog or the state is
		   still missing. */
		if (open && (!data.hasCatalog() || !data.hasState())) sendCommand("belt all");
	}

	/** Queues a ::command to run later on the client thread, sent only while
	 * logged in. */
	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
			// The game state is checked when the task runs, not when it was queued, because a
			// logout can happen in between.
			if (client.getGameState() != GameState.LOGGED_IN) return;
			log.debug("Tool belt sends ::{}", command);
			client.createScriptEventBuilder(49, command)
				.build().setCanSendPackets(true).run();
		});
	}

	/** A bare ::belt opens the panel. */
	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		// A bare ::belt only opens the panel and never closes it. Forms with arguments are left
		// alone.
		if ("belt".equalsIgnoreCase(e.getCommand()) && e.getArguments().length == 0
			&& view != null && !view.isOpen()) toggle();
	}

	/** Remember which inventory slot a Use-click started on. */
	@Subscribe
	public void onMenuOptionClicked(MenuOptionClicked e)
	{
		MenuEntry entry = e.getMenuEntry();
		if (entry.getType() == net.runelite.api.MenuAction.WIDGET_TARGET && "Use".equals(entry.getOption()))
		{
			// A Use that starts outside the inventory sets usedSlot to -1, so the next panel click
			// will not add a stale slot.
			usedSlot = inventorySlot(entry.getWidget());
		}
	}

	/** While the panel is open, the hover menu of a known tool in the
	 * inventory gets an "Add to belt" entry as its top option. */
	@Subscribe
	public void onPostMenuSort(PostMenuSort e)
	{
		// An already open right-click menu is left to onMenuOpened, so it is never rebuilt under
		// the cursor.
		if (view == null || !view.isOpen() || !data.unlocked() || !data.hasCatalog() || client.isMenuOpen()) return;
		net.runelite.api.MenuEntry[] entries = client.getMenu().getMenuEntries();
		for (net.runelite.api.MenuEntry m : entries)
		{
			// PostMenuSort fires again for the same menu, and this check stops a second "Add to
			// belt" entry from being stacked on.
			if ("Add to belt".equals(m.getOption())) return;
		}
		for (int i = entries.length - 1; i >= 0; i--)
		{
			net.runelite.api.MenuEntry src = entries[i];
			Widget w = src.getWidget();
			final int slot = inventorySlot(w);
			// inventorySlot returns -1 for a null widget, so getItemId is never called on null.
			if (slot < 0 || data.kindOf(w.getItemId()) == null) continue;
			// Index -1 appends the entry at the end of the array, where it becomes the top menu
			// option. The slot is captured now, so a later click adds the item that was hovered
			// when the entry was built.
			client.getMenu().createMenuEntry(-1)
				.setOption("Add to belt").setTarget(src.getTarget())
				.setType(net.runelite.api.MenuAction.RUNELITE)
				.onClick(m -> sendCommand("belt add " + slot));
			return;
		}
	}

	/** Inventory right-click on a known tool gets "Add to belt" at the
	 * position of its "Examine" entry; no drag or open panel needed. Only
	 * one such entry is added per menu. */
	@Subscribe
	public void onMenuOpened(MenuOpened e)
	{
		if (!data.unlocked() || !data.hasCatalog()) return;
		net.runelite.api.MenuEntry[] entries = e.getMenuEntries();
		for (net.runelite.api.MenuEntry m : entries)
		{
			if ("Add to belt".equals(m.getOption())) return;
		}
		/* Inject only next to the item's own "Examine" entry, so the add is
		   tied to the right inventory item. */
		for (int i = entries.length - 1; i >= 0; i--)
		{
			net.runelite.api.MenuEntry src = entries[i];
			Widget w = src.getWidget();
			final int slot = inventorySlot(w);
			if (slot < 0 || !"Examine".equals(src.getOption())
				|| data.kindOf(w.getItemId()) == null) continue;
			// The entry takes the position of the "Examine" entry. The scan runs from the end, so
			// the Examine nearest the top is used.
			client.getMenu().createMenuEntry(i)
				.setOption("Add to belt").setTarget(src.getTarget())
				.setType(net.runelite.api.MenuAction.RUNELITE)
				.onClick(m -> sendCommand("belt add " + slot));
			return;
		}
	}

	/** Sentinel game messages (~tb|) feed the belt data and are removed from the chat box. */
	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() == ChatMessageType.GAMEMESSAGE && e.getMessage() != null && e.getMessage().startsWith("~tb|"))
		{
			// The data model gets the full message with its prefix. The stripped copy below only
			// decides whether to log the catalog size.
			data.accept(e.getMessage());
			String m = e.getMessage().substring("~tb|".length());
			if (m.equals("E")) log.info("Tool belt: catalog of {} kinds", data.kinds().size());
			// A sentinel may already have been added to the game-message buffer before this event.
			// Its node is removed here, and the redraw is left to the next client tick, so a burst
			// of sentinels causes only one chat refresh.
			ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
			if (buffer != null && e.getMessageNode() != null)
			{
				buffer.removeMessageNode(e.getMessageNode());
				refreshChat = true;
			}
		}
	}

	/** Sentinels must never reach the chat box: the chat filter check is forced to hide them. */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName())) return;
		Object[] stack = client.getObjectStack();
		int i = client.getObjectStackSize();
		Object message = i > 0 ? stack[i - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~tb|"))
		{
			// Only the int three below the top of the int stack is overwritten, and only when the
			// top object-stack entry is a sentinel string. Other chat lines keep the filter result
			// the script computed.
			client.getIntStack()[client.getIntStackSize() - 3] = 0;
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
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			// usedSlot is also reset, because an inventory slot from the old session does not
			// apply after a logout or world hop.
			data.clearState();
			usedSlot = -1;
			if (view != null) view.setOpen(false);
		}
	}
}
