package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.util.Collections;
import java.util.List;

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
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

/**
 * Status effects of your own character, with their counts. The server sends them as game messages
 * carrying {@link #PREFIX}, in the {@link NpcStatusData} format; the lines are kept out of the chat
 * and the overlays draw the latest marks.
 */
@PluginDescriptor(
	name = "Player status",
	description = "SlopScape: your own poison, venom, freeze, burn and slow stacks, with their counts",
	tags = { "slopscape", "poison", "venom", "freeze", "burn", "slow", "status", "stacks" },
	enabledByDefault = true
)
public class PlayerStatusPlugin extends Plugin
{
	// Status lines start with this exact text; the chat handler, the chat filter and parseLine all
	// match on it.
	static final String PREFIX = "~ps|";

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private PlayerStatusOverlay overlay;

	@Inject
	private PlayerStatusHeadOverlay headOverlay;

	@Inject
	private PlayerStatusConfig config;

	@Provides
	PlayerStatusConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(PlayerStatusConfig.class);
	}

	// Only ever replaced as a whole, never changed in place, so a reader that takes the reference
	// once gets one consistent list.
	private volatile List<NpcStatusData.Mark> marks = Collections.emptyList();
	// Cleared on start-up and at the login screen or a world hop, so the next logged-in game tick
	// sends a single sync.
	private boolean synced;
	// Set when a status line was removed from the chat buffer; the chat is redrawn on the next client tick.
	private boolean refreshChat;

	List<NpcStatusData.Mark> marks()
	{
		return marks;
	}

	/** A pstatus line, with or without its prefix -> marks. */
	static List<NpcStatusData.Mark> parseLine(String line)
	{
		// The prefix is optional, so this takes either the raw chat text or a body already
		// stripped of it.
		String body = line.startsWith(PREFIX) ? line.substring(PREFIX.length()) : line;
		return NpcStatusData.parse(body);
	}

	@Override
	protected void startUp()
	{
		synced = false;
		marks = Collections.emptyList();
		overlay.setPlugin(this, config);
		headOverlay.setPlugin(this);
		overlayManager.add(overlay);
		overlayManager.add(headOverlay);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		overlayManager.remove(headOverlay);
		marks = Collections.emptyList();
		// Tell the server to stop sending status lines.
		sendCommand("pstatus stop");
	}

	@Subscribe
	public void onGameTick(GameTick e)
	{
		// This is checked on game ticks, so the sync goes out on the first tick after login rather
		// than at the state change itself.
		if (!synced && client.getGameState() == GameState.LOGGED_IN)
		{
			synced = true;
			// Ask the server for the current status once per login.
			sendCommand("pstatus sync");
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		// Marks from the last session or world are dropped, and the next login asks for them
		// again.
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			marks = Collections.emptyList();
			synced = false;
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		if (e.getType() != ChatMessageType.GAMEMESSAGE
			|| e.getMessage() == null
			|| !e.getMessage().startsWith(PREFIX))
		{
			return;
		}
		// Each line replaces every mark at once; nothing is merged with the previous list.
		marks = parseLine(e.getMessage());
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			// This takes the already-stored line out of the game-message history; the
			// chatFilterCheck handler covers the chat box redraw.
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	// Keeps status lines out of the chat box through the chatFilterCheck callback.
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
		if (!(message instanceof String) || !((String) message).startsWith(PREFIX))
		{
			return;
		}
		int[] intStack = client.getIntStack();
		// Setting this int-stack slot to 0 is what drops the line from the chat box.
		intStack[client.getIntStackSize() - 3] = 0;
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

	private void sendCommand(String command)
	{
		clientThread.invokeLater(() ->
		{
			// The login state is checked again when the queued task runs. A command queued after
			// logout, such as the stop sent from shutDown, is then not sent.
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
		});
	}
}
