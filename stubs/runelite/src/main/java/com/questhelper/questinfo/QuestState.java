// Stand-in for the Quest Helper's quest state.
package com.questhelper.questinfo;

public enum QuestState
{
	NOT_STARTED,
	IN_PROGRESS,
	FINISHED
}
