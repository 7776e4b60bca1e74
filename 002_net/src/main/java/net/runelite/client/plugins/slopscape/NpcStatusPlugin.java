/*
 * Keeps npc status marks and the target's max hp in step with the server through chat lines. After
 * login, the first game tick sends npcmarks sync. Replies arrive as game messages with the feed
 * prefixes: onChatMessage passes them to data and deletes them from chat, and chatFilterCheck
 * hides any replay of them. On each client tick fixOpponentHealth asks for the current target's
 * max hp and writes it into a copy of NPCManager's npc map, swapped in by reflection. shutDown
 * sends npcmarks stop and puts the original map back on the client thread.
 */
package net.runelite.client.plugins.slopscape;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Actor;
import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.NPCManager;
import net.runelite.client.game.NpcInfo;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
	name = "Npc status",
	description = "SlopScape: icons above poisoned, venomed, frozen, burning and slowed npcs, with their stack counts",
	tags = {"slopscape", "poison", "venom", "freeze", "burn", "status", "npc"},
	enabledByDefault = true
)
public class NpcStatusPlugin extends Plugin {

	private static final Logger log = LoggerFactory.getLogger(NpcStatusPlugin.class);

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private NpcStatusOverlay overlay;

	@Inject
	private NPCManager npcManager;

	// These three are set together on the first swap: the reflected field, the copy now installed
	// in NPCManager, and the map that copy replaced.
	private Field npcMapField;
	private Map<Integer, NpcInfo> ownMap;
	private Map<Integer, NpcInfo> originalMap;
	// Index of the npc whose hp was last requested; -1 means there is no npc target.
	private int askedIndex = -1;

	final NpcStatusData data = new NpcStatusData();
	// Whether npcmarks sync has already been sent for this login.
	private boolean synced;
	private boolean refreshChat;

	@Override
	protected void startUp() {
		synced = false;
		askedIndex = -1;
		data.clear();
		overlay.setPlugin(this);
		overlayManager.add(overlay);
	}

	@Override
	protected void shutDown() {
		overlayManager.remove(overlay);
		data.clear();
		// sendCommand defers to the client thread and drops the command when not logged in.
		sendCommand("npcmarks stop");
		clientThread.invoke(this::restoreNpcMap);
	}

	private void restoreNpcMap() {
		if (npcMapField == null || ownMap == null) {
			return;
		}
		try {
			// The original is put back only if our copy is still installed, so a map set by
			// anything else is left alone.
			if (npcMapField.get(npcManager) == ownMap) {
				npcMapField.set(npcManager, originalMap);
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			log.warn("npc map restore failed", ex);
		}
		ownMap = null;
		originalMap = null;
	}

	@Subscribe
	public void onGameTick(GameTick event) {
		if (!synced && client.getGameState() == GameState.LOGGED_IN) {
			// Set before sending, so only one sync goes out per login; onGameStateChanged resets
			// it on the login screen or a hop.
			synced = true;
			sendCommand("npcmarks sync");
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event) {
		if (event.getGameState() == GameState.LOGIN_SCREEN
			|| event.getGameState() == GameState.HOPPING) {
			data.clear();
			synced = false;
		}
	}

	@Subscribe
	public void onChatMessage(ChatMessage event) {
		if (event.getType() != ChatMessageType.GAMEMESSAGE || event.getMessage() == null
			|| !NpcStatusData.isFeed(event.getMessage())) {
			return;
		}
		// Swallow the feed line: parse it, remove its chat node and
		// refresh the chat on the next client tick.
		data.accept(event.getMessage());
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && event.getMessageNode() != null) {
			// The chat is redrawn on the next client tick rather than here.
			buffer.removeMessageNode(event.getMessageNode());
			refreshChat = true;
		}
	}

	/** Suppress feed lines in chat replays (tab switches etc.). */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent event) {
		if (!"chatFilterCheck".equals(event.getEventName())) {
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// The message under test is the top entry of the object stack.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (!(message instanceof String) || !NpcStatusData.isFeed((String) message)) {
			return;
		}
		int[] intStack = client.getIntStack();
		int intStackSize = client.getIntStackSize();
		// Zeroes the third int from the top of the script's int stack, and does so only for feed
		// lines.
		intStack[intStackSize - 3] = 0;
	}

	@Subscribe
	public void onClientTick(ClientTick event) {
		fixOpponentHealth();
		if (refreshChat) {
			refreshChat = false;
			client.refreshChat();
		}
	}

	/**
	 * Fix the opponent hp bar's max hp: asks the server for the current
	 * target's max hp (npchp) and writes it into a private copy of
	 * NPCManager's npc map, swapped in by reflection. Without a known
	 * max hp the map is left alone.
	 */
	private void fixOpponentHealth() {
		if (client.getLocalPlayer() == null) {
			return;
		}
		Actor target = client.getLocalPlayer().getInteracting();
		if (!(target instanceof NPC)) {
			askedIndex = -1;
			return;
		}
		NPC npc = (NPC) target;
		// One request per new target: switching targets asks again, and staying on the same one
		// does not.
		if (npc.getIndex() != askedIndex) {
			askedIndex = npc.getIndex();
			// An empty value removes any stored hp for this index, so a stale number is not used
			// before the reply arrives.
			data.accept(NpcStatusData.HP_PREFIX + askedIndex + "=");
			sendCommand("npchp " + askedIndex);
		}
		int realMax = data.maxHp(npc.getIndex());
		if (realMax <= 0) {
			return;
		}
		try {
			if (npcMapField == null) {
				npcMapField = NPCManager.class.getDeclaredField("npcMap");
				npcMapField.setAccessible(true);
			}
			Map<Integer, NpcInfo> current = (Map<Integer, NpcInfo>) npcMapField.get(npcManager);
			// The copy is made once. If the field holds anything other than our copy, that map
			// becomes the one to restore and a new copy replaces it.
			if (current != ownMap) {
				originalMap = current;
				ownMap = new HashMap<>(current);
				npcMapField.set(npcManager, ownMap);
			}
			NpcInfo info = ownMap.get(npc.getId());
			// When the entry is missing or its hitpoints differ, it is replaced with a fresh
			// NpcInfo that carries only the hitpoints.
			if (info == null || info.getHitpoints() != realMax) {
				info = new NpcInfo();
				info.setHitpoints(realMax);
				ownMap.put(npc.getId(), info);
			}
		} catch (ReflectiveOperationException | RuntimeException ex) {
			log.warn("npc health fix failed", ex);
		}
	}

	private void sendCommand(String command) {
		clientThread.invokeLater(() -> {
			if (client.getGameState() != GameState.LOGGED_IN) {
				return;
			}
			client.createScriptEventBuilder(49, command)
				.build().setCanSendPackets(true).run();
		});
	}
}
