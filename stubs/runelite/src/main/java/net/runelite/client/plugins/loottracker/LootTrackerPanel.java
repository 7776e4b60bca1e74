// Stand-in for the host's loot tracker panel: the records merged per source (name and type), kills counted.
package net.runelite.client.plugins.loottracker;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

class LootTrackerPanel
{
	private final Map<String, LootTrackerRecord> aggregateRecords = new LinkedHashMap<>();

	void add(LootTrackerRecord r)
	{
		aggregateRecords.merge(r.type + ":" + r.title, r, (a, b) ->
		{
			LootTrackerItem[] items = Arrays.copyOf(a.items, a.items.length + b.items.length);
			System.arraycopy(b.items, 0, items, a.items.length, b.items.length);
			return new LootTrackerRecord(a.title, a.subTitle, a.type, items, a.kills + b.kills);
		});
	}

	void clearRecords()
	{
		aggregateRecords.clear();
	}
}
