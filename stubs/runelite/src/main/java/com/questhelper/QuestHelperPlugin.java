// Stand-in for the Plugin Hub's Quest Helper plugin: the selected quest's helper, started and stopped by quest name.
package com.questhelper;

import com.questhelper.questhelpers.QuestHelper;
import com.questhelper.questinfo.QuestHelperQuest;
import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Quest Helper")
public class QuestHelperPlugin extends Plugin
{
	@Inject
	private Client client;

	private volatile QuestHelper selectedQuest;

	public QuestHelper getSelectedQuest()
	{
		return selectedQuest;
	}

	public void startUpQuest(String questName)
	{
		for (QuestHelperQuest q : QuestHelperQuest.values())
		{
			if (q.getName().equals(questName))
			{
				selectedQuest = new QuestHelper(q, client);
			}
		}
	}

	public void shutDownQuest(boolean bankInteracted)
	{
		selectedQuest = null;
	}
}
