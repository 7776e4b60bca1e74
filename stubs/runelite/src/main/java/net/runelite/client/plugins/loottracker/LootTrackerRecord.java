// Stand-in for the host's loot tracker record: one source's loot.
package net.runelite.client.plugins.loottracker;

class LootTrackerRecord
{
	final String title;
	final String subTitle;
	final LootRecordType type;
	final LootTrackerItem[] items;
	final int kills;

	LootTrackerRecord(String title, String subTitle, LootRecordType type, LootTrackerItem[] items, int kills)
	{
		this.title = title;
		this.subTitle = subTitle;
		this.type = type;
		this.items = items;
		this.kills = kills;
	}
}
