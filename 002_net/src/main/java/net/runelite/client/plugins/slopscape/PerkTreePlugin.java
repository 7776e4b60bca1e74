package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.input.MouseWheelListener;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin shell for perk trees. Wires input and routes {@code ::trees} output
 * to the {@link PerkTreeView} modal.
 */
@PluginDescriptor(
	name = "Perk trees",
	description = "SlopScape perk trees: browse, buy and refund playstyle tree nodes in a pan and zoom window (::trees)",
	tags = {"slopscape", "perk", "tree", "prestige"},
	enabledByDefault = true
)
public class PerkTreePlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(PerkTreePlugin.class);

	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private OverlayManager overlayManager;
	@Inject private MouseManager mouseManager;
	@Inject private KeyManager keyManager;

	// Outlives startUp and shutDown; only a logout or world hop empties it.
	private final PerkTreeData data = new PerkTreeData();
	private PerkTreeView view; // created at startUp
	private boolean refreshChat;

	private final Overlay overlay = new Overlay()
	{
		{
			setPosition(OverlayPosition.DYNAMIC);
			setLayer(OverlayLayer.ALWAYS_ON_TOP);
			setPriority(1.0F);
		}

		@Override
		public Dimension render(Graphics2D graphics)
		{
			// Reads the field once, so a shutDown that nulls it between the check and the render
			// call cannot cause a null dereference.
			PerkTreeView v = view;
			if (v == null || !v.isOpen())
			{
				return null;
			}
			// The mouse may be off the canvas; the view then receives a null point.
			Point m = client.getMouseCanvasPosition();
			v.render(graphics, client.getCanvasWidth(), client.getCanvasHeight(), ModalAreaWidgets.area(client),
				m == null ? null : new java.awt.Point(m.getX(), m.getY()));
			return null;
		}
	};

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (view == null)
			{
				return;
			}
			SlopStyle.escape(e, view.isOpen(), false, view.isDragging(), view::endDrag, () -> view.setOpen(false));
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
		}
	};

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			// Any button pressed inside the window is consumed, but only the left button reaches
			// the view.
			if (view == null || !view.contains(e.getX(), e.getY()))
			{
				return e;
			}
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				view.press(e.getX(), e.getY());
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			// A drag ends on release even outside the window, so a drag that leaves the window
			// never stays stuck.
			if (view != null && view.isDragging())
			{
				view.endDrag();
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

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			// Drag updates are consumed wherever the pointer is, not only inside the window.
			if (view != null && view.isDragging())
			{
				view.dragTo(e.getX(), e.getY());
				e.consume();
				return e;
			}
			return swallow(e);
		}
	};

	private final net.runelite.client.input.MouseWheelListener wheel = new net.runelite.client.input.MouseWheelListener()
	{
		@Override
		public MouseWheelEvent mouseWheelMoved(MouseWheelEvent e)
		{
			// The wheel event is consumed only when the view reports it handled it; otherwise the
			// game still sees it.
			if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
			{
				e.consume();
			}
			return e;
		}
	};

	/** The running plugin instance, so other windows can ask whether this
	 * window is open or close it. */
	private static volatile PerkTreePlugin active;

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume();
		}
		return e;
	}

	@Override
	protected void startUp()
	{
		view = new PerkTreeView(data, this::sendCommand,
			FontManager.getRunescapeFont(), FontManager.getRunescapeBoldFont(),
			FontManager.getRunescapeSmallFont());
		/* Sibling-window handoff: the view's book action opens the Perk book. */
		view.onBook(PerkBookPlugin::openBook);
		// Set after the view exists, so windowOpen and closeWindow never see a half-built
		// instance.
		active = this;
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(mouse);
		mouseManager.registerMouseWheelListener(wheel);
		keyManager.registerKeyListener(keys);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
		if (view != null)
		{
			view.setOpen(false);
		}
		view = null;
		active = null;
	}

	/** Whether the perk-tree window is open (for the sibling-exclusion rule). */
	static boolean windowOpen()
	{
		// Copies the plugin and its view once so a concurrent shutDown cannot null either
		// between the checks.
		PerkTreePlugin p = active;
		PerkTreeView v = p == null ? null : p.view;
		return v != null && v.isOpen();
	}

	/** Close the perk-tree window programmatically (sibling-exclusion). */
	static void closeWindow()
	{
		PerkTreePlugin p = active;
		PerkTreeView v = p == null ? null : p.view;
		if (v != null)
		{
			v.setOpen(false);
		}
	}

	/** Routes view actions to the server as a command through client script 49,
	 * only while logged in. */
	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
			// Checked when the task runs, not when queued, so a command queued just before logout
			// is dropped.
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			client.createScriptEventBuilder(49, command)
				.build()
				.setCanSendPackets(true)
				.run();
		});
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		if (!"trees".equalsIgnoreCase(e.getCommand()) || view == null)
		{
			return;
		}
		/* The optional first argument picks the tree to show. */
		String key = e.getArguments().length > 0 ? e.getArguments()[0].toLowerCase() : null;
		view.show(key);
	}

	/** Consumes tree data lines: every line the data store accepts is removed
	 * from the chat buffer, and may open the window. */
	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null)
		{
			return;
		}
		// Lines the data store rejects stay in chat untouched.
		if (!data.accept(e.getMessage()))
		{
			return;
		}
		/* ::trees opens the window from the consumed line. */
		String open = data.takeOpenRequest();
		if (open != null && view != null)
		{
			// An empty open request shows the tree list; any other value names one tree.
			if (open.isEmpty())
			{
				view.showList();
			}
			else
			{
				view.show(open);
			}
		}
		/* Remove the consumed line from the game message buffer. */
		ChatLineBuffer buffer = client.getChatLineMap()
			.get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			// Removals within one tick are coalesced into a single chat refresh in onClientTick.
			refreshChat = true; // redraw chat on the next client tick
		}
	}

	/** Drop every {@code ~pt|} tag line from the chat widget as the chat
	 * filter check runs. */
	@Subscribe
	public void onScriptCallbackEvent(net.runelite.api.events.ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName()))
		{
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int size = client.getObjectStackSize();
		// An empty object stack yields null here instead of reading index -1.
		Object message = size > 0 ? objectStack[size - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~pt|"))
		{
			int[] intStack = client.getIntStack();
			// The message text is the top object-stack entry; writing 0 into this int slot makes
			// the chat filter hide the line.
			intStack[client.getIntStackSize() - 3] = 0; // false - drop the line
		}
	}

	@Subscribe
	public void onClientTick(ClientTick e)
	{
		// The flag is cleared before refreshing so a line removed during the refresh schedules
		// another one.
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}
	}

	/** Logging out or hopping worlds clears the tree data and closes the window. */
	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// Other state changes keep the data; only these two start a new session.
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			data.clear(); // a new session starts empty
			if (view != null)
			{
				view.setOpen(false);
			}
		}
	}
}
