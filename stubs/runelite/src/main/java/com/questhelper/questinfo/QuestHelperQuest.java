// Stand-in for the Quest Helper's quest list: each quest's progress varp, its steps by progress, and its requirements.
package com.questhelper.questinfo;

import net.runelite.api.Client;

public enum QuestHelperQuest
{
	/**
	 * The real Quest Helper lists every quest; this stub has only these four, so startUpQuest
	 * matches no other name and leaves the selection unchanged.
	 */
	COOKS_ASSISTANT("Cook's Assistant", Difficulty.NOVICE, QuestType.F2P, 29, 2,
		new String[]{"Talk to the Cook in Lumbridge Castle's kitchen.", "Bring the Cook a bucket of milk, a pot of flour and an egg."},
		new String[]{"Bucket of milk", "Pot of flour", "Egg"}, new String[0]),
	SHEEP_SHEARER("Sheep Shearer", Difficulty.NOVICE, QuestType.F2P, 179, 21,
		new String[]{"Talk to Fred the Farmer north of Lumbridge.", "Bring Fred 20 balls of wool."},
		new String[]{"Shears"}, new String[0]),
	WATERFALL_QUEST("Waterfall Quest", Difficulty.INTERMEDIATE, QuestType.P2P, 65, 10,
		new String[]{"Talk to Almera by the Baxtorian Falls.", "Find Glarial's pebble and amulet.", "Put the runes on the pillars under the falls."},
		new String[]{"Rope", "Air rune x6", "Earth rune x6", "Water rune x6"}, new String[]{"Able to survive level 84 monsters"}),
	AGILITY("Agility", Difficulty.SKILL, QuestType.SKILL_P2P, -1, 1, new String[0], new String[0], new String[0]);

	public enum Difficulty
	{
		NOVICE, INTERMEDIATE, SKILL
	}

	public enum QuestType
	{
		F2P, P2P, SKILL_P2P
	}

	private final String name;
	private final Difficulty difficulty;
	private final QuestType questType;
	private final int varp;
	private final int completeValue;
	private final String[] steps;
	private final String[] items;
	private final String[] general;

	QuestHelperQuest(String name, Difficulty difficulty, QuestType questType, int varp, int completeValue, String[] steps,
		String[] items, String[] general)
	{
		this.name = name;
		this.difficulty = difficulty;
		this.questType = questType;
		this.varp = varp;
		this.completeValue = completeValue;
		this.steps = steps;
		this.items = items;
		this.general = general;
	}

	public String getName() { return name; }
	public Difficulty getDifficulty() { return difficulty; }
	public QuestType getQuestType() { return questType; }
	public boolean isDeveloperQuest() { return false; }
	public String[] getItems() { return items; }
	public String[] getGeneral() { return general; }

	/** The quest's progress: its varp, 0 before it is started. */
	public int getVar(Client client)
	{
		return varp < 0 ? 0 : client.getVarpValue(varp);
	}

	public QuestState getState(Client client)
	{
		int v = getVar(client);
		return v >= completeValue ? QuestState.FINISHED : v == 0 ? QuestState.NOT_STARTED : QuestState.IN_PROGRESS;
	}

	/** The step shown at a progress value. */
	public String getStep(int progress)
	{
		return steps.length == 0 ? null : steps[Math.min(progress, steps.length - 1)];
	}
}
