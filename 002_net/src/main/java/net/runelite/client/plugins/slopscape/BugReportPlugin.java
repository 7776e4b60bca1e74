package net.runelite.client.plugins.slopscape;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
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
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Bug reports",
	description = "SlopScape bug report window: ::bug opens a text box for a full report and your earlier reports to read and edit",
	tags = {"slopscape", "bug", "report", "feedback"},
	enabledByDefault = true
)
public class BugReportPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(BugReportPlugin.class);

	@Inject
	private Client client;
	@Inject
	private ClientThread clientThread;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private BugReportOverlay overlay;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private KeyManager keyManager;

	private final BugReportData data = new BugReportData();
	private BugReportView view;
	private boolean refreshChat;

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			// Every typed key is consumed while the box is editing. Ctrl and Alt combinations are
			// consumed too, but never typed into the box.
			if (view == null || !view.isEditing())
			{
				return;
			}
			if (!e.isAltDown() && !e.isControlDown())
			{
				view.typed(e.getKeyChar());
			}
			e.consume();
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// Modifier presses are never handed to the window.
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			if (view != null && view.isOpen())
			{
				view.pressed(e);
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			// modifier keys always reach the game
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			if (view != null && view.isEditing())
			{
				// typed keys never reach the game either while the box holds focus
				e.consume();
			}
		}
	};

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view == null || !view.isOpen())
			{
				return e;
			}
			// a press outside the window goes through to the game
			if (!view.contains(e.getX(), e.getY()))
			{
				view.clickOutside();
				return e;
			}
			// only left clicks act on the window, but no press inside it reaches the game
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				view.click(e.getX(), e.getY());
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			// drag only takes the mouse while a drag is underway, anything else passes through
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
			// the press already handled it, just do not pass it on
			return swallow(e);
		}
	};

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume();
		}
		return e;
	}

	private final MouseWheelListener wheel = e ->
	{
		// The view reports whether it used the scroll, and only then is the wheel event kept from
		// the game.
		if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		return e;
	};

	@Override
	protected void startUp()
	{
		view = new BugReportView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setSender(this::sendCommand);
		view.setClipboard(BugReportPlugin::clipboardText);
		overlay.setView(view);
		overlayManager.add(overlay);
		// Position 0 puts these listeners ahead of the others, so they can consume events first.
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
	}

	@Override
	protected void shutDown()
	{
		// The window is closed before the overlay and listeners go away.
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
	}

	/** the system clipboard text, or null */
	private static String clipboardText()
	{
		try
		{
			// An unavailable clipboard or non-text contents both come back as null.
			Object o = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			return o instanceof String ? (String) o : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void open()
	{
		// the window only opens while logged in
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		view.setOpen(true);
		// Opening always asks the server again.
		sendCommand("bugui open");
	}

	/** commands waiting for the client thread, sent in the order given */
	private final java.util.List<String> outbox = new java.util.ArrayList<>();

	/** Queue a command; the queue is sent on the client thread and dropped when not logged in */
	private void sendCommand(String command)
	{
		synchronized (outbox)
		{
			outbox.add(command);
		}
		// Each call schedules a drain, but the first drain takes the whole queue and later ones
		// find it empty. The lock is there because callers may be on a different thread from the
		// drain.
		clientThread.invokeLater(() ->
		{
			java.util.List<String> batch;
			synchronized (outbox)
			{
				batch = new java.util.ArrayList<>(outbox);
				outbox.clear();
			}
			// The batch is already taken off the queue, so commands from a logged-out moment are
			// lost, not retried.
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			for (String c : batch)
			{
				// run script 49 with the command, allowed to send packets
				client.createScriptEventBuilder(49, c)
						.build().setCanSendPackets(true).run();
			}
		});
	}

	/** {@code ::bug} with no arguments opens the window */
	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		// "::bug" with arguments is left alone and goes on as the server's own command.
		if ("bug".equalsIgnoreCase(e.getCommand()) && e.getArguments().length == 0)
		{
			open();
		}
	}

	/**
	 * Pick up the server's marker lines and remove them from chat, and hide the usage line while
	 * the window is open.
	 */
	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		String msg = e.getMessage();
		if (e.getType() != ChatMessageType.GAMEMESSAGE || msg == null)
		{
			return;
		}
		// Only game messages are looked at. Marker lines are always parsed and removed; the usage
		// line is removed only while the window is open.
		boolean ours = msg.startsWith(BugReportData.PREFIX);
		if (!ours)
		{
			// the usage line is hidden only while the window is up
			if (!msg.startsWith(BugReportData.USAGE) || view == null || !view.isOpen())
			{
				return;
			}
		}

		if (ours)
		{
			net.runelite.client.plugins.slopscape.BugReportData.Result r = data.accept(msg);
			if (r != null && view != null)
			{
				view.result(r);
			}
		}

		// take the line out of the chat buffer; the chat is refreshed once on the next tick
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		// Marker lines are removed only from the game message buffer. Removal is skipped if the
		// buffer or the message node is missing.
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	/**
	 * Keep marker lines out of the chat box by failing the chat filter check for them.
	 */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName()))
		{
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// The message is read from the top of the object stack. With an empty stack nothing is
		// changed.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith(BugReportData.PREFIX))
		{
			int[] intStack = client.getIntStack();
			intStack[client.getIntStackSize() - 3] = 0;
		}
	}

	/** once per tick rather than per line so a flurry of removals costs one rebuild */
	@Subscribe
	public void onClientTick(ClientTick e)
	{
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}
	}

	/** Forget everything tied to the account that just went away, and shut the window. */
	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// Clearing here makes the next login's data start unsynced with an empty list, and the
		// open window and editor are reset.
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			data.clear();
			if (view != null)
			{
				view.setOpen(false);
				view.newReport();
			}
		}
	}
}
