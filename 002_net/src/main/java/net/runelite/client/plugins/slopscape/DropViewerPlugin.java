package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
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
	name = "Monster info",
	description = "SlopScape monster info: Examine on a monster (or ::drops <name>) shows its"
		+ " drops at base rates and its combat facts; search an item to see who drops it",
	enabledByDefault = true,
	tags = {"slopscape", "drops", "drop", "monster", "examine", "loot"}
)
public class DropViewerPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(DropViewerPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private DropViewerOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ItemManager itemManager;

	@Inject
	private DropViewerConfig config;

	private final DropViewerData data = new DropViewerData();
	private DropViewerView view;

	// our tagged line gets dropped from the chatbox after it prints
	private boolean refreshChat;

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (view != null && view.isEditing())
			{
				view.typed(e.getKeyChar());
				e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			if (view == null || !view.isOpen())
			{
				return;
			}
			// alt+arrows page through the back/forward history, reachable mid-type
			if (e.isAltDown() && (e.getKeyCode() == KeyEvent.VK_LEFT
				|| e.getKeyCode() == KeyEvent.VK_RIGHT))
			{
				if (e.getKeyCode() == KeyEvent.VK_LEFT)
				{
					view.goBack();
				}
				else
				{
					view.goForward();
				}
				e.consume();
				return;
			}
			if (view.isEditing())
			{
				String q = view.pressed(e.getKeyCode());
				if (q != null)
				{
					search(q);
				}
				e.consume();
			}
			else
			{
				SlopStyle.escape(e, true, false, view.isDragging(), view::endDrag,
					() -> view.setOpen(false));
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			if (view != null && view.isEditing())
			{
				e.consume();
			}
		}
	};

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume(); // nothing under the panel should click through
		}
		return e;
	}

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view != null && view.contains(e.getX(), e.getY()))
			{
				if (view.mouseNav(e)) // back/forward
				{
					e.consume();
				}
				else if (e.getButton() == MouseEvent.BUTTON1)
				{
					press(e.getX(), e.getY());
				}
				e.consume();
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
			return swallow(e);
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			if (view != null && view.isDragging())
			{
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
			// clicks over the panel don't reach the game
			return swallow(e);
		}
	};

	private final MouseWheelListener wheel = e ->
	{
		if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		return e;
	};

	private void press(int x, int y)
	{
		if (view.onClose(x, y))
		{
			view.setOpen(false);
		}
		else if (view.onGrip(x, y))
		{
			view.startResize(x, y);
		}
		else if (view.onTitle(x, y))
		{
			view.startDrag(x, y);
		}
		else
		{
			String q = view.click(x, y);
			if (q != null && q.startsWith("\u0001wiki "))
			{
				sendCommand("wiki " + q.substring("\u0001wiki ".length()));
			}
			else if (q != null)
			{
				search(q);
			}
		}
	}

	private void search(String text)
	{
		sendCommand("drops " + text);
	}

	@Provides
	DropViewerConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(DropViewerConfig.class);
	}

	@Override
	protected void startUp()
	{
		view = new DropViewerView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setIcons(id -> itemManager.getImage(id));
		view.setPosition(config.panelX(), config.panelY());
		view.setSize(config.panelW(), config.panelH());
		overlay.setView(view);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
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

	// runs the command through a locally run script event on the client thread
	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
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
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE
			|| e.getMessage() == null || !e.getMessage().startsWith(DropViewerData.PREFIX))
		{
			return;
		}
		DropViewerData.Panel done = data.accept(e.getMessage());
		if (done != null && view != null && (!done.examine || config.openOnExamine()))
		{
			view.show(); // a ::drops search always shows; Examine shows unless turned off
		}
		// pull the tagged line out of the chat box - only the panel shows it
		ChatLineBuffer buf = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buf != null && e.getMessageNode() != null)
		{
			buf.removeMessageNode(e.getMessageNode());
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
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith(DropViewerData.PREFIX))
		{
			int[] intStack = client.getIntStack();
			intStack[client.getIntStackSize() - 3] = 0; // keep the tagged line out of the chatbox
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
			data.clear();
			if (view != null)
			{
				view.setOpen(false);
			}
		}
	}
}
