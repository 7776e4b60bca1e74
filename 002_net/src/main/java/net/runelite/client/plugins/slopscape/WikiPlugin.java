package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.ItemComposition;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ScriptCallbackEvent;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The wiki window's owner: the server answers {@code ::wiki <page>} with {@code ~wk|} game
 * messages, which are taken out of the chat, decoded into pages and shown in the window. Links,
 * tabs, the search box and the Wiki button send further {@code wiki} commands; the wiki hooks
 * (SlopWikiHook) look a text up or open the search.
 */
@PluginDescriptor(
	name = "Wiki",
	description = "SlopScape wiki: ::wiki <page> (or the Wiki button) opens the page in a window, with"
		+ " its tabs, facts, drops, locations and links",
	tags = {"slopscape", "wiki", "lookup", "guide"},
	enabledByDefault = true
)
public class WikiPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(WikiPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private WikiOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ItemManager itemManager;

	@Inject
	private SpriteManager spriteManager;

	@Inject
	private WikiConfig config;

	private final WikiData data = new WikiData();
	private final TeleportPickerMap map = TeleportPickerMap.shared();
	/** The game's skill sprites (197 on, in this order; 218-219 are no skill's), by the name a page gives the skill. */
	private static final String[] SKILL_SPRITES = {"attack", "strength", "defence", "ranged", "prayer", "magic",
		"hitpoints", "agility", "herblore", "thieving", "crafting", "fletching", "mining", "smithing", "fishing", "cooking",
		"firemaking", "woodcutting", "runecraft", "slayer", "farming", null, null, "hunter", "construction"};
	private final Map<String, BufferedImage> skillIcons = new ConcurrentHashMap<>();
	private WikiView view;

	// the ~wk| lines get dropped from the chatbox after they print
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
			if (SlopStyle.modifierKey(e) || view == null || !view.isOpen())
			{
				return;
			}
			// alt+arrows page through the back/forward history, reachable mid-type
			if (e.isAltDown() && (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_RIGHT))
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
				String command = view.pressed(e.getKeyCode());
				if (command != null)
				{
					sendCommand(command);
				}
				e.consume();
			}
			else
			{
				SlopStyle.escape(e, true, false, view.isDragging(), view::endDrag, () -> view.setOpen(false));
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (!SlopStyle.modifierKey(e) && view != null && view.isEditing())
			{
				e.consume();
			}
		}
	};

	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume(); // nothing under the window should click through
		}
		return e;
	}

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view == null || !view.contains(e.getX(), e.getY()))
			{
				return e;
			}
			if (SlopStyle.navClose(e, view.isOpen(), true, view.isDragging(), view::endDrag, () -> view.setOpen(false))
				|| view.mouseNav(e))
			{
				e.consume();
				return e;
			}
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				press(e.getX(), e.getY());
			}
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
			// a link, tab, search or Go: what it runs goes to the server as typed
			String command = view.click(x, y);
			if (command != null)
			{
				sendCommand(command);
			}
		}
	}

	@Provides
	WikiConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(WikiConfig.class);
	}

	@Override
	protected void startUp()
	{
		view = new WikiView(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		view.setIcons(id -> itemManager.getImage(id));
		view.setSkillIcons(skillIcons::get);
		for (int i = 0; i < SKILL_SPRITES.length; i++)
		{
			String skill = SKILL_SPRITES[i];
			if (skill != null)
			{
				spriteManager.getSpriteAsync(197 + i, 0, img -> skillIcons.put(skill, img));
			}
		}
		view.setMembers(id ->
		{
			ItemComposition item = itemManager.getItemComposition(id);
			return item != null && item.isMembers();
		});
		// The teleport picker's map names its draw check isReady; the window asks ready.
		view.setMap(new WikiView.MapSource()
		{
			@Override
			public boolean ready()
			{
				return map.isReady();
			}

			@Override
			public boolean draw(Graphics2D g, Rectangle area, double x, double z, int plane, double zoom)
			{
				return map.draw(g, area, x, z, plane, zoom);
			}
		});
		view.setPosition(config.panelX(), config.panelY());
		view.setSize(config.panelW(), config.panelH());
		overlay.setView(view);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
		SlopWikiHook.set(text -> sendCommand("wiki " + text), this::openSearch);
		SlopButtonBar.register("wiki", 40, () -> !config.button() ? Collections.emptyList()
			: Collections.singletonList(new SlopButtonBar.Button("wiki", "Wiki")
			.detail(Collections.singletonList("Look up any page (::wiki <page>)"))
			.text("W")
			.active(view != null && view.isOpen())
			.onClick(this::toggle)));
		map.loadAsync();
	}

	@Override
	protected void shutDown()
	{
		SlopButtonBar.unregister("wiki");
		SlopWikiHook.set(null, null);
		view.setOpen(false);
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
	}

	/** The Wiki button: close an open window, else open it on the search. */
	private void toggle()
	{
		if (view.isOpen())
		{
			view.setOpen(false);
		}
		else
		{
			openSearch();
		}
	}

	/** Open the window ready to type a search: the last page when there is one, else the wiki's home page. */
	private void openSearch()
	{
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		if (data.page() == null)
		{
			sendCommand("wiki");
		}
		view.openSearch();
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
			log.debug("Wiki sends ::{}", command);
			client.createScriptEventBuilder(49, command)
				.build()
				.setCanSendPackets(true)
				.run();
		});
	}

	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		// A bare ::wiki goes to the server as typed, which answers with the home page; with a page
		// already here, the window opens on the search at once.
		if ("wiki".equalsIgnoreCase(e.getCommand()) && e.getArguments().length == 0 && view != null && data.page() != null)
		{
			view.openSearch();
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null || !e.getMessage().startsWith(WikiData.PREFIX))
		{
			return;
		}
		WikiData.Page done = data.accept(e.getMessage());
		if (done != null && view != null)
		{
			log.debug("Wiki page {}", done.title);
			view.show();
		}
		// pull the tagged line out of the chat box - only the window shows it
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
		if (message instanceof String && ((String) message).startsWith(WikiData.PREFIX))
		{
			client.getIntStack()[client.getIntStackSize() - 3] = 0; // keep the tagged line out of the chatbox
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
