// Stand-in for the host's loot tracker plugin: records the loot the game's NPCs drop, per source, into its panel.
package net.runelite.client.plugins.loottracker;

import java.util.ArrayList;
import java.util.List;
import javax.inject.Inject;
import net.runelite.api.ItemComposition;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.NpcLootReceived;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.ItemStack;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Loot Tracker")
public class LootTrackerPlugin extends Plugin
{
	@Inject
	private ItemManager itemManager;

	private LootTrackerPanel panel;
	/** Every drop of the session, as received. */
	private final List<LootTrackerRecord> sessionRecords = new ArrayList<>();

	@Override
	protected void startUp()
	{
		panel = new LootTrackerPanel();
	}

	@Subscribe
	public void onNpcLootReceived(NpcLootReceived e)
	{
		List<LootTrackerItem> items = new ArrayList<>();
		for (ItemStack s : e.getItems())
		{
			ItemComposition c = itemManager.getItemComposition(s.getId());
			items.add(new LootTrackerItem(s.getId(), c == null ? "" : c.getName(), s.getQuantity(),
				c == null ? 0 : c.getPrice(), c == null ? 0 : c.getHaPrice()));
		}
		String name = e.getNpc() == null ? "Unknown" : e.getNpc().getName();
		// The subtitle stays empty here, where the host plugin puts the NPC's combat level.
		LootTrackerRecord record = new LootTrackerRecord(name, "", LootRecordType.NPC, items.toArray(new LootTrackerItem[0]), 1);
		sessionRecords.add(record);
		panel.add(record);
	}

	void removeAllLoot()
	{
		sessionRecords.clear();
	}
}
