// Stand-in for the host's loot record type.
package net.runelite.client.plugins.loottracker;

public enum LootRecordType
{
	NPC,
	PLAYER,
	EVENT,
	PICKPOCKET,
	UNKNOWN
}
