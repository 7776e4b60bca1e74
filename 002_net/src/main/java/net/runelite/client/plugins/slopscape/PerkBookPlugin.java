package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.CommandExecuted;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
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
import net.runelite.client.util.AsyncBufferedImage;
import net.runelite.client.util.HotkeyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Perk book: browse, buy and toggle prestige perks in a game-styled window,
// opened with the hotkey or ::perks. Every action goes out as a command through
// the doCheat script and is answered by a "~pk|" reply line over chat, which is
// hidden from the chatbox. Perk state is cleared on logout and hop.
@PluginDescriptor(
	name = "Perk book",
	description = "SlopScape prestige perks: browse, buy and toggle perks in a game-styled window (Ctrl+B or ::perks)",
	tags = {"slopscape", "perk", "prestige", "book"},
	enabledByDefault = true
)
public class PerkBookPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(PerkBookPlugin.class);

	// Client script that runs a ::command as if it had been typed; the perk
	// commands are sent through it.
	static final int DOCHEAT_SCRIPT = 49;

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private PerkBookOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private PerkBookConfig config;

	@Inject
	private SpriteManager spriteManager;

	@Inject
	private ItemManager itemManager;

	private final PerkBookData data = new PerkBookData();

	// Chaos log state, learnt from "~cx|" lines; asked for with ::chaos sync
	// shortly after login.
	private final ChaosLogData chaos = new ChaosLogData();

	// Game ticks to wait after login before asking for the chaos log.
	private static final int CHAOS_SYNC_TICKS = 2;
	private int chaosSyncIn;
	private boolean chaosAsked;

	// Public and mod chat lines whose sender may get a chaos title; they are
	// retitled on the next client tick.
	private final Queue<MessageNode> titled = new ConcurrentLinkedQueue<>();

	private PerkBookView view;
	private PerkBookQuickbar quickbar;
	private PerkBookDrops drops;

	// Set when a chat line was hidden or renamed; the chat is refreshed on the
	// next client tick.
	private boolean refreshChat;

	// Toggles the book.
	private final HotkeyListener hotkey = new HotkeyListener(() -> config.hotkey())
	{
		@Override
		public void hotkeyPressed()
		{
			if (!SlopHotkeys.allowed(client, config.hotkey()))
			{
				return;
			}
			toggle("book");
		}
	};

	// True while a text box on the open book takes the keyboard.
	private boolean typing()
	{
		return view != null && view.isOpen() && view.isEditing();
	}

	// True while the book's find box is holding the keyboard.
	private boolean searching()
	{
		return view != null && view.isSearching();
	}

	// Keys for the book's text boxes, and Escape to clear the search or close
	// the book. Modifier keys pass through.
	private final KeyListener escape = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (typing())
			{
				view.typed(e.getKeyChar());
				e.consume();
				return;
			}
			// Typed keys go to the search box unless Alt or Ctrl is held; all of
			// them are consumed.
			if (searching())
			{
				if (!e.isAltDown() && !e.isControlDown())
				{
					view.searchTyped(e.getKeyChar());
				}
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
			// The book's own hotkey is left to the hotkey listener.
			if (view != null && view.isOpen() && config.hotkey().matches(e))
			{
				return;
			}
			// While editing, every key goes to the text box and is consumed.
			if (typing())
			{
				view.pressed(e.getKeyCode());
				e.consume();
				return;
			}
			// Search keys are consumed too; Escape and the function keys are not.
			if (searching() && e.getKeyCode() != KeyEvent.VK_ESCAPE)
			{
				int code = e.getKeyCode();
				// F1 to F12 pass through to the game while searching.
				if (code < KeyEvent.VK_F1 || code > KeyEvent.VK_F12)
				{
					view.searchPressed(code, e.isControlDown());
					e.consume();
				}
				return;
			}
			// Escape first clears a non-empty search before it closes the book.
			if (view != null && view.isOpen() && e.getKeyCode() == KeyEvent.VK_ESCAPE
				&& !view.search().isEmpty())
			{
				view.clearSearch();
				e.consume();
				return;
			}
			if (view != null)
			{
				SlopStyle.escape(e, view.isOpen(), false, view.isResizing(),
					view::endResize, () -> view.setOpen(false));
			}
		}

		// Releases are swallowed while a text box or the search takes the
		// keyboard.
		@Override
		public void keyReleased(KeyEvent e)
		{
			if (SlopStyle.swallowKey(e, typing() || searching()))
			{
				e.consume();
			}
		}
	};

	// Clicks on the book are handled and consumed; a click elsewhere is passed
	// on to the open book as a click outside it.
	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view != null && view.contains(e.getX(), e.getY()))
			{
				// Navigation clicks win over normal clicks.
				if (view.mouseNav(e))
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
				e.consume();
				return e;
			}
			// A click outside the open book is not consumed.
			if (view != null && view.isOpen())
			{
				view.clickOutside();
			}
			return e;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			// A release anywhere ends a resize, even off the book.
			if (view != null && view.isResizing())
			{
				view.endResize();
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
			if (view != null && view.isResizing())
			{
				view.dragTo(e.getX(), e.getY());
				e.consume();
				return e;
			}
			return swallow(e);
		}
	};

	// Consumes mouse events that land on the book.
	private MouseEvent swallow(MouseEvent e)
	{
		if (view != null && view.contains(e.getX(), e.getY()))
		{
			e.consume();
		}
		return e;
	}

	// The wheel is consumed when the book scrolls with it.
	private final MouseWheelListener wheel = e ->
	{
		if (view != null && view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		return e;
	};

	// The running plugin, for openPage and openBook. Cleared on shutdown.
	private static volatile PerkBookPlugin active;

	@Provides
	PerkBookConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(PerkBookConfig.class);
	}

	// Publishing this plugin in active is done last, after the view and listeners exist, so
	// openPage and openBook never reach a half-built book.
	@Override
	protected void startUp()
	{
		// Item stat text uses the owned perk ranks.
		SlopItemStats.perkRanks(data::rank);
		view = new PerkBookView(data, this::sendCommand,
			FontManager.getRunescapeFont(),
			FontManager.getRunescapeBoldFont(),
			FontManager.getRunescapeSmallFont());
		PerkGlyphData glyphData = PerkGlyphData.load();
		if (!glyphData.problems().isEmpty())
		{
			log.warn("perk glyphs: {}", glyphData.problems());
		}
		// One glyph drawer is shared by the book and the quickbar.
		PerkGlyphs glyphs = new PerkGlyphs(spriteManager, itemManager);
		view.setGlyphs(glyphData, glyphs);
		view.setChaos(chaos);
		// Already logged in when the plugin starts: ask for the chaos log a
		// couple of ticks in.
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			// Setting chaosAsked here stops a later LOGGED_IN event from restarting the countdown.
			chaosAsked = true;
			chaosSyncIn = CHAOS_SYNC_TICKS;
		}
		// The book keeps its loadouts, size and wished perks in the config.
		view.setStore(new PerkBookView.Store()
		{
			@Override
			public String get(String key)
			{
				// Any key other than "loadouts" and "size" maps to the wished perks.
				return "loadouts".equals(key) ? config.loadouts()
					: "size".equals(key) ? config.bookSize() : config.wished();
			}

			@Override
			public void set(String key, String value)
			{
				if ("loadouts".equals(key))
				{
					config.setLoadouts(value);
				}
				else if ("size".equals(key))
				{
					config.setBookSize(value);
				}
				else
				{
					config.setWished(value);
				}
			}
		});
		view.restoreSize(config.bookSize());

		// The quickbar: a button that toggles the book, then one per usable
		// owned perk.
		quickbar = new PerkBookQuickbar(data, this::sendCommand,
			() -> clientThread.invokeLater(() -> toggle("orb")));
		quickbar.setGlyphs(glyphData, glyphs);
		// These suppliers are read each time buttons are built, so config changes show without a
		// restart.
		quickbar.setState(() -> config.hotkey().toString(), config::quickbar,
			() -> (view != null && view.isOpen())
				|| PerkTreePlugin.windowOpen());
		// The book's button shows the book item once its image has loaded.
		PerkBookQuickbar bar = quickbar;
		AsyncBufferedImage book = itemManager.getImage(PerkBookQuickbar.BOOK_ITEM);
		// The local bar is captured because the image may finish loading at any later time.
		book.onLoaded(() -> bar.setBookIcon(PerkGlyphs.fit(book, 22)));
		SlopButtonBar.register("perkbook", 20, quickbar);

		// Overlay parts: the book, the drops and the streak note.
		drops = new PerkBookDrops(data,
			FontManager.getRunescapeBoldFont(),
			FontManager.getRunescapeSmallFont());
		overlay.setView(view);
		overlay.setDrops(drops);
		overlay.setStreak(new PerkBookStreak(data,
			FontManager.getRunescapeSmallFont()));
		overlay.setConfig(config);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(hotkey);
		keyManager.registerKeyListener(escape);
		active = this;
	}

	@Override
	protected void shutDown()
	{
		SlopItemStats.perkRanks(null);
		// This is cleared before teardown so static callers stop reaching this instance.
		active = null;
		view.setOpen(false);
		SlopButtonBar.unregister("perkbook");
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(hotkey);
		keyManager.unregisterKeyListener(escape);
	}

	// Opens the book at one page. False when no book is running, the player is
	// not logged in, or the book has no such page.
	static boolean openPage(String key)
	{
		// active is read once so a concurrent shutdown cannot null it between the checks.
		PerkBookPlugin p = active;
		if (p != null && p.view != null
			&& p.client.getGameState() == GameState.LOGGED_IN
			&& !p.data.pages().stream().noneMatch(pg -> pg.key.equals(key)))
		{
			p.view.setOpen(true);
			p.view.showPage(key);
			return true;
		}
		return false;
	}

	// Opens the book on the client thread, for other plugins.
	static void openBook()
	{
		PerkBookPlugin p = active;
		if (p != null)
		{
			// The open is deferred to the client thread because callers may be on other threads.
			p.clientThread.invokeLater(p::openLocal);
		}
	}

	// Opens the book, asking for the catalog while it is not known yet.
	private void openLocal()
	{
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		view.setOpen(true);
		if (!data.hasCatalog())
		{
			// The catalog is asked for only once; a known catalog is not requested again.
			sendCommand("perks all");
		}
	}

	// Closes the book or the perk tree when one is open, otherwise asks the
	// server to open the book.
	private void toggle(String from)
	{
		if (view == null || client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		if (view.isOpen())
		{
			view.setOpen(false);
		}
		else if (PerkTreePlugin.windowOpen())
		{
			PerkTreePlugin.closeWindow();
		}
		else
		{
			sendCommand("perks open " + from);
		}
	}

	// Sends a command through the doCheat script, as if typed, while logged in.
	private void sendCommand(String command)
	{
		// Game state is checked again on the client thread, since it can change between the call
		// and the run.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			log.debug("Perk book sends ::{}", command);
			// Packets are allowed so the command can reach the server.
			client.createScriptEventBuilder(DOCHEAT_SCRIPT, command)
				.build().setCanSendPackets(true).run();
		});
	}

	// ::perks toggles the book; ::perks tasks and ::perks chaos open those
	// pages, and any other argument opens the book at that page if it has one.
	@Subscribe
	public void onCommandExecuted(CommandExecuted e)
	{
		if (!"perks".equalsIgnoreCase(e.getCommand()))
		{
			return;
		}
		// With no argument the page is empty and the book is toggled.
		String page = e.getArguments().length > 0
			? e.getArguments()[0].toLowerCase() : "";
		String target = page.equals("tasks") ? "#tasks"
			: page.equals("chaos") ? "#chaos" : null;
		// When no page has that key, this falls through to the toggle below.
		if (target == null && !page.isEmpty() && openPage(page))
		{
			return;
		}
		if (target != null && view != null && view.isOpen())
		{
			view.showPage(target);
			return;
		}
		if (target == null)
		{
			toggle("book");
			return;
		}
		// openLocal does nothing when logged out, so the page is shown only if the book really
		// opened.
		openLocal();
		if (view != null && view.isOpen())
		{
			view.showPage(target);
		}
	}

	// Queues public and mod chat for retitling, and reads and hides the "~pk|"
	// and "~cx|" protocol lines.
	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() == ChatMessageType.PUBLICCHAT
			|| e.getType() == ChatMessageType.MODCHAT)
		{
			if (e.getMessageNode() != null)
			{
				// Retitling waits for the next client tick, where the queue is drained; the queue
				// takes nodes from any thread.
				titled.add(e.getMessageNode());
			}
			return;
		}
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null)
		{
			return;
		}

		// Chaos log lines.
		if (chaos.accept(e.getMessage()))
		{
			// The summary is logged only on the "~cx|D" line and only once a page is known.
			if (e.getMessage().equals("~cx|D")
				&& chaos.page() != null)
			{
				log.info("Chaos log: {} bosses, {} titles earned",
					chaos.page().bosses.size(), chaos.page().titles.size());
			}
			hideLine(e);
			return;
		}

		if (!e.getMessage().startsWith("~pk|"))
		{
			return;
		}

		// The count is taken before accept, so the catalog log shows both the old and the new
		// count.
		int before = data.perkCount();
		data.accept(e.getMessage());

		String body = e.getMessage().substring("~pk|".length());
		if (body.equals("E"))
		{
			log.info("Perk book: catalog of {} perks on {} pages (was {})",
				data.perkCount(), data.pages().size(), before);
		}
		else if (body.startsWith("R|"))
		{
			log.info("Perk book: server reply {}", body);
		}
		else if (body.startsWith("OPEN|"))
		{
			// The server asks for the book to be opened.
			openLocal();
		}

		hideLine(e);
	}

	// Removes a protocol line from the game message buffer.
	private void hideLine(ChatMessage e)
	{
		// Only the game message buffer is searched, since only GAMEMESSAGE lines get here.
		ChatLineBuffer buffer = client.getChatLineMap()
			.get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			// The refresh is deferred, so several hidden lines in one tick cause a single refresh.
			refreshChat = true;
		}
	}

	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if ("chatFilterCheck".equals(e.getEventName()))
		{
			Object[] objectStack = client.getObjectStack();
			int objectStackSize = client.getObjectStackSize();

			// The message text is the top object; an empty stack or a non-string leaves the line
			// alone.
			Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
			if (!(message instanceof String))
			{
				return;
			}

			String line = (String) message;
			// Perk and chaos protocol lines must not reach the chatbox.
			if (line.startsWith("~pk|")
				|| line.startsWith("~cx|"))
			{
				int[] intStack = client.getIntStack();
				// Zeroing this slot keeps the line out of the chatbox.
				intStack[client.getIntStackSize() - 3] = 0;
			}
			return;
		}
	}

	// Applies chaos titles to the queued chat senders, then refreshes the chat
	// if anything changed.
	@Subscribe
	public void onClientTick(ClientTick e)
	{
		MessageNode node;
		// A null from retitle means the sender has no title, and the node is left as it is.
		while ((node = titled.poll()) != null)
		{
			String name = chaos.retitle(node.getName());
			if (name != null)
			{
				node.setName(name);
				refreshChat = true;
			}
		}

		if (refreshChat)
		{
			// The flag is cleared first, so a line hidden during the refresh sets it again for the
			// next tick.
			refreshChat = false;
			client.refreshChat();
		}
	}

	// Counts down to the chaos log request.
	@Subscribe
	public void onGameTick(GameTick e)
	{
		// 0 means idle; from 2 it reads 1 after the first tick and sends on the second.
		if (chaosSyncIn > 0 && --chaosSyncIn == 0)
		{
			sendCommand("chaos sync");
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// The chaos log is asked for once per login; a logout or hop forgets it.
		if (e.getGameState() == GameState.LOGGED_IN && !chaosAsked)
		{
			chaosAsked = true;
			chaosSyncIn = CHAOS_SYNC_TICKS;
		}
		else if (e.getGameState() == GameState.LOGIN_SCREEN
			|| e.getGameState() == GameState.HOPPING)
		{
			// Clearing chaosAsked lets the next LOGGED_IN start a new countdown; a pending request
			// is dropped.
			chaosAsked = false;
			chaosSyncIn = 0;
			titled.clear();
			chaos.clear();
		}

		if (e.getGameState() == GameState.LOGIN_SCREEN
			|| e.getGameState() == GameState.HOPPING)
		{
			// Perk state and drops are per player and are learnt again after
			// login; the open book is closed.
			data.clearState();
			if (drops != null)
			{
				drops.clear();
			}
			if (view != null)
			{
				view.setOpen(false);
			}
		}
	}

}
