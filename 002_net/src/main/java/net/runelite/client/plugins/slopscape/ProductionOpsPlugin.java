package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetUtil;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds the production ops (Fletch, String, Mix, Cut, Grind, Clean...) next to {@code Use} on
 * banknotes in the inventory. After {@code prodop all} the server answers with game messages
 * carrying {@link #PREFIX}: H, then one {@code O|...|<option>|<item id>.<item id>...} per op, then E.
 * Picking an added option sends {@code prodop <slot> <option>} back. The lines are kept out of the chat.
 */
@PluginDescriptor(
	name = "Production ops",
	description = "SlopScape: the production ops (Fletch, String, Mix, Cut, Grind, Clean...) "
		+ "on banknotes while your noted-input perk is in effect",
	tags = { "slopscape", "noted", "banknote", "perk", "fletch", "craft" },
	enabledByDefault = true
)
public class ProductionOpsPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(ProductionOpsPlugin.class);

	static final String PREFIX = "~po|";

	@Inject
	private Client client;

	@Inject
	private ClientThread clientThread;

	/** Item id -> the ops that note performs, in server order. */
	private volatile Map<Integer, List<String>> ops = Collections.emptyMap();
	// The wire arrives in bursts; `ops` is swapped only at E, and an interrupted burst is dropped
	// whole by the next H.
	private Map<Integer, List<String>> pending;
	// Set when a line was removed from the chat buffer; the chat is redrawn on the next client tick.
	private boolean refreshChat;
	private boolean synced;

	@Override
	protected void startUp()
	{
		synced = false;
	}

	@Override
	protected void shutDown()
	{
		// With an empty map, onMenuOpened adds nothing; synced is reset in startUp instead.
		ops = Collections.emptyMap();
		pending = null;
	}

	@Subscribe
	public void onGameTick(GameTick e)
	{
		if (!synced && client.getGameState() == GameState.LOGGED_IN)
		{
			synced = true;
			// Ask the server for every note's ops once per login.
			sendCommand("prodop all");
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			ops = Collections.emptyMap();
			pending = null;
			synced = false;
		}
	}

	@Subscribe
	public void onMenuOpened(MenuOpened e)
	{
		// Read once, so the whole menu is built from one map even if a burst ends meanwhile.
		Map<Integer, List<String>> map = ops;
		if (map.isEmpty())
		{
			return;
		}
		MenuEntry[] entries = e.getMenuEntries();
		// From the top of the menu down: the first Use on a note with ops gets them.
		for (int idx = entries.length - 1; idx >= 0; idx--)
		{
			MenuEntry entry = entries[idx];
			if (!"Use".equals(entry.getOption()))
			{
				continue;
			}
			Widget w = entry.getWidget();
			// This is -1 for a missing widget, a widget outside the inventory, or an empty slot.
			int slot = inventorySlot(w); // inventory items only
			List<String> texts = slot < 0 ? null : map.get(w.getItemId());
			if (texts == null)
			{
				continue; // this use has no production ops
			}
			for (String text : texts)
			{
				// Checks option text across the whole menu, so an op is never listed twice, even
				// for another item.
				if (present(entries, text))
				{
					continue; // already in the menu
				}
				client.getMenu().createMenuEntry(idx)
					.setOption(text)
					.setTarget(entry.getTarget())
					.setType(MenuAction.RUNELITE)
					.onClick(m -> sendCommand("prodop " + slot + " " + text));
			}
			// Only the first matching Use gets ops.
			return;
		}
	}

	private static boolean present(MenuEntry[] entries, String option)
	{
		for (MenuEntry entry : entries)
		{
			if (option.equals(entry.getOption()))
			{
				return true;
			}
		}
		return false;
	}

	// In the inventory interface (149) the widget index is the slot.
	private static int inventorySlot(Widget w)
	{
		// An item id of 0 or less means the slot is empty.
		return w != null
			&& WidgetUtil.componentToInterface(w.getId()) == 149
			&& w.getItemId() > 0 ? w.getIndex() : -1;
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
		accept(e.getMessage().substring(PREFIX.length()));
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	/** One wire line, sans prefix. */
	private void accept(String body)
	{
		if (body.equals("H"))
		{
			// A new H throws away any burst left unfinished.
			pending = new HashMap<>();
			return;
		}
		if (body.equals("E"))
		{
			// An E with no open burst leaves the current ops as they are.
			if (pending != null)
			{
				ops = pending;
				log.debug("Production ops: {} banknotes", pending.size());
			}
			// Nulling pending means the map just published is never written again.
			pending = null;
			return;
		}
		// Splits into at most four fields, so any '|' stays in the id list. For example,
		// "O|x|Fletch|52.53" gives the option "Fletch" for items 52 and 53; field 1 is not read.
		String[] parts = body.split("\\|", 4);
		// Lines outside an H..E burst, short lines and lines not tagged O are ignored.
		if (pending == null || parts.length < 4 || !parts[0].equals("O"))
		{
			return; // not an op line inside an open burst
		}
		String text = parts[2];
		for (String id : parts[3].split("\\."))
		{
			try
			{
				// parseInt runs before computeIfAbsent, so a bad id never leaves an empty list
				// behind.
				List<String> list = pending.computeIfAbsent(Integer.parseInt(id), k -> new ArrayList<>());
				// Duplicates are skipped, and each item keeps the server's order of first
				// appearance.
				if (!list.contains(text))
				{
					list.add(text);
				}
			}
			catch (NumberFormatException ignored)
			{
			}
		}
	}

	// Keeps ~po| lines out of the chat box through the chatFilterCheck callback.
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
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
		});
	}
}
