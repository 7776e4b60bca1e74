// Stand-in for the Quest Helper's helper of one quest: the step the game's quest progress is at, and the requirements.
package com.questhelper.questhelpers;

import com.questhelper.questinfo.QuestHelperQuest;
import com.questhelper.requirements.Requirement;
import com.questhelper.steps.QuestStep;
import java.util.ArrayList;
import java.util.List;
import net.runelite.api.Client;

public class QuestHelper
{
	private final QuestHelperQuest quest;
	private final Client client;

	public QuestHelper(QuestHelperQuest quest, Client client)
	{
		this.quest = quest;
		this.client = client;
	}

	public String getDisplayedQuestName()
	{
		return quest.getName();
	}

	public QuestStep getCurrentStep()
	{
		String step = quest.getStep(quest.getVar(client));
		return step == null ? null : new QuestStep(step);
	}

	public List<Requirement> getItemRequirements()
	{
		return requirements(quest.getItems());
	}

	public List<Requirement> getGeneralRequirements()
	{
		return requirements(quest.getGeneral());
	}

	private static List<Requirement> requirements(String[] texts)
	{
		List<Requirement> list = new ArrayList<>();
		for (String t : texts)
		{
			list.add(new Requirement(t));
		}
		return list;
	}
}
