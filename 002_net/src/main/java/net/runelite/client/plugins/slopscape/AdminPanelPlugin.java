package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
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

/**
 * The SlopScape admin panel. The client asks the server with the {@code admin sync} command; the
 * server answers with game messages starting with {@code ~ad|}, which feed the panel data and are
 * hidden from the chat. The panel's button appears in the button bar only once the server has
 * accepted this account as an owner.
 */
@PluginDescriptor(
	name = "Admin panel",
	description = "SlopScape owner admin panel: items, skills, teleports, god mode, tick speed, npcs, invites, the live server settings and players (owner accounts only; its button appears in the button bar)",
	tags = {"slopscape", "admin", "owner", "cheat"},
	enabledByDefault = true
)
public class AdminPanelPlugin extends Plugin
{
	// Debug and info output for the commands sent and for the first owner acceptance.
	private static final Logger log = LoggerFactory.getLogger(AdminPanelPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private AdminPanelOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ItemManager itemManager;

	@Inject
	private AdminPanelConfig config;

	// The panel state lives for the plugin's lifetime and is emptied on the login screen or when
	// hopping.
	private final AdminPanelData data = new AdminPanelData();
	private AdminPanelView view;

	/** set when a panel message was just hidden from the chat, so the chat is redrawn on the next client tick. */
	private boolean refreshChat;

	/** set on entering the game: asks the server for the panel state on the next game tick. */
	private boolean wantSync;

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (view != null && view.isEditing())
			{
				// Alt and Ctrl chords are not typed into the field, but they are still consumed,
				// so they never reach the game while editing.
				if (!e.isAltDown() && !e.isControlDown())
				{
					view.typed(e.getKeyChar());
				}
				e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// A lone modifier key is never handled here and always passes on.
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
			if (SlopStyle.modifierKey(e))
			{
				return;
			}
			// while a panel field is being edited, key releases don't reach the game
			if (view != null && view.isEditing())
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
			if (view == null || !view.isOpen())
			{
				return e;
			}
			// a click off the panel is reported to it but passes on to the client
			if (!view.contains(e.getX(), e.getY()))
			{
				view.clickOutside();
				return e;
			}
			// When SlopStyle.navClose reports the press handled, it is consumed and the panel gets
			// no click.
			if (SlopStyle.navClose(e, view.isOpen(), true, view.isDragging(),
				view::endDrag, () -> view.setOpen(false)))
			{
				e.consume();
				return e;
			}
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				view.click(e.getX(), e.getY());
			}
			else if (e.getButton() == MouseEvent.BUTTON3)
			{
				view.rightClick(e.getX(), e.getY());
			}
			e.consume(); // never click through the panel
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
				// The new bounds go to the config so the next startUp restores them.
				view.endDrag();
				// remember where the panel now sits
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
		if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		return e;
	};

	@Provides
	AdminPanelConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(AdminPanelConfig.class);
	}

	@Override
	protected void startUp()
	{
		// The view is built before any listener is registered, because every listener checks it.
		view = new AdminPanelView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setIcons(id -> itemManager.getImage(id));
		view.setSender(this::sendCommand);
		view.setCopier(this::copyLink);
		view.setPosition(config.panelX(), config.panelY());
		view.setSize(config.panelW(), config.panelH());
		overlay.setView(view);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
		// the button shows only while enabled in the config and the server has accepted this account as an owner
		SlopButtonBar.register("adminpanel", 50,
			() -> config.button() && data.owner()
				? Collections.singletonList(
					new SlopButtonBar.Button("adminpanel", "Admin panel")
						.detail(Collections.singletonList(
							"Owner tools: items, skills, teleports, god mode, invites, settings, players"))
						.icon(AdminPanelPlugin::paintIcon)
						.text("AD")
						.active(view != null && view.isOpen())
						.onClick(this::toggle))
				: Collections.emptyList());
		// started while already logged in: ask on the next game tick too
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			wantSync = true;
		}
	}

	@Override
	protected void shutDown()
	{
		SlopButtonBar.unregister("adminpanel");
		// startUp always sets the view before shutDown can run.
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
	}

	/** The bar icon for the Admin panel: a gold crown. */
	private static void paintIcon(Graphics2D g, Rectangle r)
	{
		// With a 24x24 box, w = 18 and h = 16, and the crown spans x + 3 to x + 21 and y + 4 to y
		// + 20.
		int w = r.width - 6;
		int h = r.height - 8;
		int x0 = r.x + 3;
		int y0 = r.y + 4;
		// Seven points: bottom left, left tip, a valley at a quarter width, the centre peak, a
		// valley, the right tip, bottom right.
		int[] xs = {x0, x0, x0 + w / 4, x0 + w / 2, x0 + 3 * w / 4, x0 + w, x0 + w};
		int[] ys = {y0 + h, y0 + 2, y0 + h / 2, y0, y0 + h / 2, y0 + 2, y0 + h};
		g.setColor(SlopStyle.GOLD);
		g.fillPolygon(xs, ys, xs.length);
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawPolygon(xs, ys, xs.length);
	}

	private void toggle()
	{
		// Opening is refused outside the game; closing then happens through onGameStateChanged.
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		view.setOpen(!view.isOpen());
	}

	/**
	 * Sends a panel command (the text after the {@code ::}) to the server through client script 49,
	 * on the client thread and only while logged in.
	 */
	private void sendCommand(String command)
	{
		// Scripts must run on the client thread, and the login state is checked there because it
		// may change before the task runs.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			log.debug("Admin panel sends ::{}", command);
			// setCanSendPackets(true) is what lets the script's command reach the server.
			client.createScriptEventBuilder(49, command)
				.build()
				.setCanSendPackets(true)
				.run();
		});
	}

	/**
	 * Puts the invite link on the system clipboard and reports the outcome on the panel's notice
	 * strip and in the chat.
	 */
	private void copyLink(String link)
	{
		boolean ok;
		try
		{
			// A missing or busy clipboard throws unchecked exceptions, which are turned into the
			// failure notice.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(link), null);
			ok = true;
		}
		catch (RuntimeException ex)
		{
			ok = false;
		}
		String text = ok ? "Invite link copied" : "The invite link could not be copied: copy it from the chat";
		data.notice(ok, text);
		// The panel notice is set at once; the chat line waits for the client thread and is
		// dropped when not logged in.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() == GameState.LOGGED_IN)
			{
				client.addChatMessage(ChatMessageType.GAMEMESSAGE, "", text, null);
			}
		});
	}

	@Subscribe
	public void onGameTick(GameTick e)
	{
		// ask the server once on the first tick after entering the game
		if (wantSync)
		{
			wantSync = false;
			sendCommand("admin sync");
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null)
		{
			return;
		}
		// only a message starting with the marker is a panel reply
		if (!e.getMessage().startsWith("~ad|"))
		{
			return;
		}
		// Comparing the state before and after logs the owner acceptance only once per session.
		boolean wasOwner = data.owner();
		data.accept(e.getMessage());
		if (!wasOwner && data.owner())
		{
			log.info("Admin panel: the server accepted this account as an owner");
		}
		// a reply may ask for an invite link on the clipboard
		String toCopy = data.takeCopy();
		// takeCopy returns null when the reply asked for no copy.
		if (toCopy != null)
		{
			copyLink(toCopy);
		}
		// panel replies never stay in the chat
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		// Either may be null, and then the line stays in the chat.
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
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// An empty object stack yields null, which fails the String test below.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		// the chat filter hides panel replies
		if (message instanceof String && ((String) message).startsWith("~ad|"))
		{
			int[] intStack = client.getIntStack();
			// The chatFilterCheck script reads this slot as whether to show the line, and 0 hides
			// it.
			intStack[client.getIntStackSize() - 3] = 0;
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
		if (view != null)
		{
			// Runs every client tick, open or not, so a notice times out even while the panel is
			// closed.
			view.poll(System.currentTimeMillis()); // the notice timer
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// a fresh session (maybe another character) re-classifies from scratch
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			// Clearing drops owner status, so the button hides until the next sync is answered.
			data.clear();
			if (view != null)
			{
				view.setOpen(false);
			}
		}
		else if (e.getGameState() == GameState.LOGGED_IN)
		{
			wantSync = true;
		}
	}
}
