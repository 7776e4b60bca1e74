// Stand-in for the Quest Helper's requirement: its display text.
package com.questhelper.requirements;

public class Requirement
{
	private final String displayText;

	public Requirement(String displayText)
	{
		this.displayText = displayText;
	}

	public String getDisplayText()
	{
		return displayText;
	}
}
