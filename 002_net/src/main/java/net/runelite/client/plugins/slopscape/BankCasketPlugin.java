package net.runelite.client.plugins.slopscape;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * "Open" and "Open-all" on the reward caskets and clue scroll boxes in the bank. The stock
 * "Placeholder" entry of such an item is removed and the two entries are added in its menu.
 */
@PluginDescriptor(
	name = "Bank caskets",
	description = "SlopScape: Open and Open-all on reward caskets and scroll boxes in the bank",
	tags = {"slopscape", "bank", "casket", "clue", "open"},
	enabledByDefault = true
)
public class BankCasketPlugin extends Plugin
{
	@Inject
	private Client client;

	@Subscribe
	public void onMenuOpened(MenuOpened e)
	{
		MenuEntry[] entries = e.getMenuEntries();
		// find the first bank item entry (786444 is the bank item container)
		int lowest = -1;
		int itemId = -1;
		int slot = 0;
		String target = "";
		for (int idx = 0; idx < entries.length; idx++)
		{
			MenuEntry entry = entries[idx];
			// Entries of other widgets and walk entries are skipped.
			if (entry.getParam1() != 786444 || entry.getType() == MenuAction.WALK)
			{
				continue;
			}
			Widget grid = client.getWidget(786444);
			// The entry's param0 is the slot, used as the child index in the bank item container.
			Widget item = grid == null ? null : grid.getChild(entry.getParam0());
			if (item == null || !BankCasketOps.openable(item.getItemId()))
			{
				return; // only a menu whose every bank item is openable gets the entries
			}
			if (lowest < 0)
			{
				// Only the first bank entry in array order is kept; its item, slot and target are
				// given to the new entries.
				lowest = idx;
				itemId = item.getItemId();
				slot = entry.getParam0();
				target = entry.getTarget();
			}
		}
		if (lowest < 0)
		{
			return; // no bank item in the menu
		}
		for (MenuEntry entry : entries)
		{
			// Placeholder is removed from every bank entry; other options stay.
			if (entry.getParam1() == 786444 && BankCasketOps.replaced(entry.getOption()))
			{
				client.getMenu().removeMenuEntry(entry);
			}
		}
		// The removals shift indices, so the anchor is found again in the live menu.
		MenuEntry[] live = client.getMenu().getMenuEntries();
		int anchor = -1;
		for (int idx = 0; idx < live.length; idx++)
		{
			if (live[idx].getParam1() == 786444 && live[idx].getType() != MenuAction.WALK)
			{
				anchor = idx;
				break;
			}
		}
		if (anchor < 0)
		{
			return;
		}
		int at = BankCasketOps.insertAt(anchor, live[anchor].getOption());
		for (String label : BankCasketOps.LABELS)
		{
			// Each entry carries the same slot, container and item as the stock bank ops, with the
			// label's op as its identifier.
			client.getMenu().createMenuEntry(at)
				.setOption(label)
				.setTarget(target)
				.setType(MenuAction.CC_OP_LOW_PRIORITY)
				.setIdentifier(BankCasketOps.opOf(label))
				.setParam0(slot)
				.setParam1(786444)
				.setItemId(itemId);
		}
	}
}
