// Stand-in for the Quest Helper's quest step: its text lines.
package com.questhelper.steps;

import java.util.List;

public class QuestStep
{
	private final List<String> text;

	public QuestStep(String... text)
	{
		this.text = List.of(text);
	}

	public List<String> getText()
	{
		return text;
	}
}
