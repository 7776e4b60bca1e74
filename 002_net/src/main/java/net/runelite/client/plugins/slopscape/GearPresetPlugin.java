/*
 * Keeps the gear preset bar in step with the server and routes input to it. Server lines starting
 * with GearPresetData.PREFIX arrive as game messages. onChatMessage feeds them to data and removes
 * them from the game-message buffer, and onScriptCallbackEvent hides them from the chatbox. The
 * mouse and key listeners forward presses and typing to bar, which sends commands back through
 * sendCommand on the client thread. A sync command goes out on the first game tick after login, or
 * after start-up while logged in, and data is cleared on the login screen or a hop.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.ItemComposition;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

/**
 * The gear preset bar's owner: the server sends the saved loadouts as {@code ~gp|} game messages
 * (taken out of the chat), the plate beside the inventory shows them, and its buttons send
 * {@code ::gear} commands to switch to, save over or rename a preset.
 */
@PluginDescriptor(
	name = "Gear presets",
	description = "SlopScape gear presets: up to five saved loadouts beside the inventory; click one to wear it, Edit to save over or rename",
	tags = {"slopscape", "gear", "preset", "loadout"},
	enabledByDefault = true
)
public class GearPresetPlugin extends Plugin
{
	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private GearPresetOverlay overlay;

	@Inject
	private MouseManager mouseManager;

	@Inject
	private KeyManager keyManager;

	@Inject
	private ItemManager itemManager;

	// The parsed presets, shared with bar; they outlive any single login and are emptied only by
	// data.clear().
	private final GearPresetData data = new GearPresetData();
	private GearPresetBar bar;
	// Set when a preset line was removed from the chat buffer; onClientTick then redraws the chat
	// once.
	private boolean refreshChat;
	/** Ask for the presets on the next game tick. */
	private boolean wantSync;
	/** A press on the plate: where it was, the cell under it, and the drag offset it started from. */
	private java.awt.Point pressedAt;
	// The cell under the press, found from plate-relative coordinates; a release without a drag
	// clicks this cell, wherever the pointer ends up.
	private GearPresetBar.Hit pressedHit;
	// The overlay offset when the press began; a drag adds the pointer's travel to it. For
	// example, a press at (100, 50) with dx 10, dragged to (130, 40), gives dx 40 and dy lowered
	// by 10.
	private int pressDx, pressDy;
	// Once set, this stays true until release, so moving back near the start point does not turn
	// the press into a click.
	private boolean dragging;

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (bar == null)
			{
				return e;
			}
			if (bar.typing())
			{
				// The dialog is modal: its buttons act, and no press reaches the game meanwhile.
				if (e.getButton() == MouseEvent.BUTTON1)
				{
					// The dialog is hit-tested in canvas coordinates, while bar.at below takes
					// coordinates relative to the plate.
					bar.click(bar.dialogAt(e.getX(), e.getY()));
				}
				e.consume();
				return e;
			}
			Rectangle p = overlay.plate();
			if (!p.contains(e.getX(), e.getY()))
			{
				return e;
			}
			// Other buttons pressed on the plate are consumed without being recorded, so they
			// neither click nor drag.
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				pressedAt = e.getPoint();
				pressedHit = bar.at(e.getX() - p.x, e.getY() - p.y);
				pressDx = overlay.dx;
				pressDy = overlay.dy;
				dragging = false;
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			if (pressedAt == null)
			{
				return e;
			}
			// dragStarts sets the travel needed for a drag, depending on bar.phone(); after that,
			// every move updates the offset.
			if (dragging || GearPresetBar.dragStarts(bar.phone(), pressedAt, e.getPoint()))
			{
				dragging = true;
				overlay.dx = pressDx + e.getX() - pressedAt.x;
				overlay.dy = pressDy + e.getY() - pressedAt.y;
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			if (pressedAt == null)
			{
				return e;
			}
			// A press that did not travel is a click on the cell it started on.
			if (!dragging)
			{
				bar.click(pressedHit);
			}
			pressedAt = null;
			pressedHit = null;
			dragging = false;
			e.consume();
			return e;
		}
	};

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			if (bar != null && bar.typing())
			{
				bar.typed(e.getKeyChar());
				e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// Lone modifier keys always pass to the game, even while typing.
			if (bar == null || GearPresetBar.modifierKey(e.getKeyCode()))
			{
				return;
			}
			if (bar.typing())
			{
				bar.pressed(e.getKeyCode());
				e.consume();
			}
			else if (e.getKeyCode() == KeyEvent.VK_ESCAPE && bar.escape())
			{
				e.consume();
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			if (bar != null && bar.typing())
			{
				// Releases are swallowed while typing, so the game sees neither half of the
				// keystroke.
				e.consume();
			}
		}
	};

	@Override
	protected void startUp()
	{
		bar = new GearPresetBar(data, SlopStyle.PHONE, new GearPresetBar.Actions()
		{
			@Override
			public void send(String command)
			{
				sendCommand(command);
			}

			// Renames need no local step; the new name shows once data reflects it.
			@Override
			public void renamed(int slot, String name)
			{
				// the name already shows from the data; the server keeps it
			}
		});
		overlay.setBar(bar, new GearPresetBar.Icons()
		{
			@Override
			public BufferedImage icon(int itemId)
			{
				// Item ids of 0 or below get no icon.
				return itemId <= 0 ? null : itemManager.getImage(itemId);
			}

			@Override
			public String itemName(int itemId)
			{
				ItemComposition item = itemManager.getItemComposition(itemId);
				return item == null ? null : item.getName();
			}
		});
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
		keyManager.registerKeyListener(keys);
		// When the plugin starts while already logged in, no LOGGED_IN change will arrive, so the
		// sync is requested here.
		if (client.getGameState() == GameState.LOGGED_IN)
		{
			wantSync = true;
		}
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		keyManager.unregisterKeyListener(keys);
		// With bar null, the listeners' null checks turn them into no-ops.
		bar = null;
	}

	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
			// Login state is checked when the queued task runs, since it may change after queuing;
			// commands issued while logged out are dropped.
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
	public void onGameTick(GameTick e)
	{
		if (wantSync)
		{
			// The flag is cleared before sending, so one login produces one sync request.
			wantSync = false;
			sendCommand(GearPresetData.syncCommand());
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() == GameState.LOGGED_IN)
		{
			wantSync = true;
		}
		else if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			// The next LOGGED_IN event requests the presets again.
			data.clear();
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE || e.getMessage() == null || !e.getMessage().startsWith(GearPresetData.PREFIX))
		{
			return;
		}
		data.accept(e.getMessage());
		// The message node is removed from the game-message buffer; the redraw waits for the next
		// client tick through refreshChat.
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
		int size = client.getObjectStackSize();
		// The message text is the top of the object stack; an empty stack yields null and nothing
		// is changed.
		Object message = size > 0 ? client.getObjectStack()[size - 1] : null;
		if (message instanceof String && ((String) message).startsWith(GearPresetData.PREFIX))
		{
			client.getIntStack()[client.getIntStackSize() - 3] = 0; // keep the line out of the chatbox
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
}
