/*
 * Connects the upgrade panel and its data to the client and the server. The server's chat lines
 * with the "~up|" prefix go into UpgradeData and are kept out of the chat box. Commands go back
 * through sendCommand: a sync on the first logged-in tick, a view when a cell is clicked, a do
 * when the Upgrade button is pressed. Each client tick applies open and close requests taken from
 * the data to the panel. Mouse and key listeners send presses over the panel to it, and logout or
 * a world hop clears state and sets up a fresh sync.
 */
package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Upgrades",
	description = "SlopScape equipment upgrades: hover an upgraded item for its level and real bonuses;"
		+ " the anvil's Upgrade op opens the upgrade panel",
	tags = {"slopscape", "upgrade", "anvil", "bonus"},
	enabledByDefault = true
)
public class UpgradePlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(UpgradePlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private UpgradeOverlay overlay;

	@Inject
	private UpgradeOverlay.Corners corners;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ItemManager itemManager;

	@Inject
	private UpgradeConfig config;

	private final UpgradeData data = new UpgradeData();
	// Created in startUp; the listeners check for null because they can fire before then.
	private UpgradePanel panel;

	/** Set when an upgrade chat line was removed; the chat is refreshed on the next client tick. */
	private boolean refreshChat;

	// False until the first logged-in game tick sends the sync; startUp and a return to the login
	// screen or a hop reset it.
	private boolean synced;

	private final KeyListener escape = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			if (panel != null)
			{
				// SlopStyle.escape gets the open and drag state plus callbacks to end a drag or
				// close the panel.
				SlopStyle.escape(e, panel.isOpen(), false, panel.isDragging(),
					panel::endDrag, () -> panel.setOpen(false));
			}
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
			// Presses outside the open panel pass through to the game untouched.
			if (panel == null || !panel.contains(e.getX(), e.getY()))
			{
				return e;
			}
			// If navClose handles the press by closing or ending a drag, the event is consumed and
			// nothing else runs.
			if (SlopStyle.navClose(e, panel.isOpen(), true,
				panel.isDragging(), panel::endDrag, () -> panel.setOpen(false)))
			{
				e.consume();
				return e;
			}
			// Only the left button acts, but presses with any other button over the panel are
			// consumed too.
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
			// Drag moves are checked before swallow, so a drag keeps following the pointer even
			// after it leaves the panel.
			if (panel != null && panel.isDragging())
			{
				panel.dragTo(e.getX(), e.getY());
				e.consume();
				return e;
			}
			return swallow(e);
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			if (panel != null && panel.isDragging())
			{
				panel.endDrag();
				// The position is saved only when a drag ends; startUp restores it through
				// setPosition.
				config.setPanelX(panel.getX());
				config.setPanelY(panel.getY());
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

	/** Consume mouse events that land on the panel so the game doesn't react to them. */
	private MouseEvent swallow(MouseEvent e)
	{
		if (panel != null && panel.contains(e.getX(), e.getY()))
		{
			e.consume();
		}
		return e;
	}

	private void press(int x, int y)
	{
		// The close box is tested before the title bar that contains it, then the Upgrade button,
		// then the grid cells.
		if (panel.onClose(x, y))
		{
			panel.setOpen(false);
			return;
		}
		if (panel.onTitle(x, y))
		{
			panel.startDrag(x, y);
			return;
		}
		if (panel.onButton(x, y))
		{
			UpgradeData.Preview p = panel.currentPreview();
			// Sends only if the preview belongs to the selected slot and is affordable; a disabled
			// button press does nothing.
			if (p != null && p.affordable())
			{
				// Example: slot 0 sends "upgrade do 1".
				sendCommand("upgrade do " + (p.slot + 1)); // slots are sent 1-based
			}
			return;
		}
		int slot = panel.cellAt(x, y);
		// Cells without a server candidate ignore clicks; a selection asks the server for a
		// preview, and render shows Loading until it arrives.
		if (slot >= 0 && data.candidate(slot) != null)
		{
			panel.select(slot);
			sendCommand("upgrade view " + (slot + 1));
		}
	}

	@Provides
	UpgradeConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(UpgradeConfig.class);
	}

	@Override
	protected void startUp()
	{
		panel = new UpgradePanel(data, FontManager.getRunescapeFont(), FontManager.getRunescapeSmallFont());
		panel.setIcons(id -> itemManager.getImage(id));
		panel.setNames(id -> itemManager.getItemComposition(id).getName());
		panel.setPosition(config.panelX(), config.panelY());
		overlay.setUp(data, panel, config);
		corners.setUp(data, config);
		// SlopItemStats gets the data, the config's item stats setting and a name lookup; shutDown
		// installs nulls to detach it.
		SlopItemStats.install(data, config::itemStats,
			id -> itemManager.getItemComposition(id).getName());
		overlayManager.add(overlay);
		overlayManager.add(corners);
		// Registered at index 0, ahead of the listeners already in the list, so it can consume
		// presses before they reach them.
		mouseManager.registerMouseListener(0, mouse);
		keyManager.registerKeyListener(escape);
		synced = false;
	}

	@Override
	protected void shutDown()
	{
		SlopItemStats.install(null, null, null);
		panel.setOpen(false);
		overlayManager.remove(overlay);
		overlayManager.remove(corners);
		mouseManager.unregisterMouseListener(mouse);
		keyManager.unregisterKeyListener(escape);
		// Closing the panel first drops its COVERS and ModalArea entries and the preview before
		// the remaining data is cleared.
		data.clearState();
	}

	/**
	 * Send ::{@code command} on the client thread with packets allowed, only while
	 * logged in.
	 */
	private void sendCommand(String command)
	{
		// The game state is checked when the task runs on the client thread, so commands queued
		// just before a logout are dropped.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			log.debug("Upgrades sends ::{}", command);
			// Runs the client script with the command as its argument and lets it send packets,
			// since a command must reach the server.
			client.createScriptEventBuilder(49, command).build()
				.setCanSendPackets(true).run();
		});
	}

	@Subscribe
	public void onGameTick(GameTick e)
	{
		// The sync is sent once per login; the flag is set before the send so later ticks don't
		// repeat it.
		if (!synced && client.getGameState() == GameState.LOGGED_IN)
		{
			synced = true;
			sendCommand("upgrade sync");
		}
	}

	/** Append a "+N" suffix to menu entries on upgraded items. */
	@Subscribe
	public void onMenuEntryAdded(MenuEntryAdded e)
	{
		MenuEntry entry = e.getMenuEntry();
		String target = entry.getTarget();
		if (target == null || target.isEmpty())
		{
			return;
		}
		UpgradeOverlay.Hit h = UpgradeOverlay.resolve(entry.getWidget());
		// resolve maps the entry's widget to an inventory, a slot and an item; entries on no item
		// are left alone.
		if (h == null || h.obj <= 0)
		{
			return;
		}
		int level = data.level(h.inv, h.slot, h.obj);
		String suffix = " <col=ff981f>+" + level + "</col>";
		// The endsWith check stops the suffix from being added twice when the same entry comes
		// through again.
		if (level > 0 && !target.endsWith(suffix))
		{
			entry.setTarget(target + suffix);
		}
	}

	/**
	 * Feed the server's upgrade chat lines to the data and remove them from the game
	 * message buffer; the chat is refreshed on the next client tick.
	 */
	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		// Only game messages with the upgrade prefix are handled; all other chat is left alone.
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null
			|| !e.getMessage().startsWith("~up|"))
		{
			return;
		}
		data.accept(e.getMessage());
		// The line is removed from the game message buffer, and the chat is redrawn on the next
		// client tick, not here.
		ChatLineBuffer buffer = (ChatLineBuffer) client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	/**
	 * Filter the server's upgrade chat lines out at the chatFilterCheck script.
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
		// The message being checked is the top entry of the script's object stack; an empty stack
		// gives null and nothing is changed.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~up|"))
		{
			int[] intStack = client.getIntStack();
			// clear the script's show flag so the line is not displayed
			intStack[client.getIntStackSize() - 3] = 0;
		}
	}

	@Subscribe
	public void onClientTick(ClientTick e)
	{
		// One redraw covers any number of lines removed since the last tick.
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}
		if (panel == null)
		{
			return;
		}
		// An open request starts with no selection and no preview; open is handled before close,
		// so both requests in one tick leave the panel closed.
		if (data.takeOpen())
		{
			panel.select(-1); // open with no item selected
			data.clearPreview();
			panel.setOpen(true);
		}
		if (data.takeClose())
		{
			panel.setOpen(false);
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// Logging out or hopping drops all upgrade state and closes the panel; the next logged-in
		// tick syncs again.
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			data.clearState();
			synced = false;
			if (panel != null)
			{
				panel.setOpen(false);
			}
		}
	}
}
