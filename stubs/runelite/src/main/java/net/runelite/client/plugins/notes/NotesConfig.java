// Stand-in for the host client's notes config: the notes' text.
package net.runelite.client.plugins.notes;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup(NotesConfig.GROUP)
public interface NotesConfig extends Config
{
	String GROUP = "notes";
	String NOTES = "notesData";

	@ConfigItem(keyName = NOTES, name = "Notes", description = "The notes' text", hidden = true)
	default String notesData()
	{
		return "";
	}
}
