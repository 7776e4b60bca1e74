/*
 * Declares the quest guide's settings, kept under the slopscapequestguide group, each a toggle or
 * a corner choice with its default. The next-step box overlay reads showBox, boxCorner,
 * minimapArrow and highlightOptions as it renders, so a change shows on the next frame.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("slopscapequestguide")
public interface QuestGuideConfig extends Config
{
	@ConfigItem(
		keyName = "showBox",
		name = "Next-step box",
		description = "A small box with the quest, the next step and the items to bring; click it for the quest's Guide tab in the wiki",
		position = 1
	)
	default boolean showBox()
	{
		return true;
	}

	@ConfigItem(
		keyName = "boxCorner",
		name = "Box corner",
		description = "Which corner of the game view the next-step box sits in (the phone keeps it top left)",
		position = 2
	)
	default RenownTasksConfig.Corner boxCorner()
	{
		// The overlay ignores this on the phone and uses the top left. TOP_RIGHT in the resized
		// client sits 220 pixels from the edge instead of 8.
		return RenownTasksConfig.Corner.TOP_LEFT;
	}

	@ConfigItem(
		keyName = "highlightScene",
		name = "Highlight targets",
		description = "Outline the npc or object the next step is about, and mark its tile",
		position = 3
	)
	default boolean highlightScene()
	{
		return true;
	}

	@ConfigItem(
		keyName = "highlightItems",
		name = "Highlight items",
		description = "Outline the items the quest needs in your inventory, and in the bank the ones you still have to take out",
		position = 4
	)
	default boolean highlightItems()
	{
		return true;
	}

	@ConfigItem(
		keyName = "worldMap",
		name = "World map marker",
		description = "Mark the next step on the world map (it sticks to the map's edge when off screen)",
		position = 5
	)
	default boolean worldMap()
	{
		return true;
	}

	@ConfigItem(
		keyName = "minimapArrow",
		name = "Minimap arrow",
		description = "An arrow at the minimap's edge points to a step too far away for the hint arrow",
		position = 6
	)
	default boolean minimapArrow()
	{
		// The arrow shows only past 32 tiles, on another plane, or across y 6400.
		return true;
	}

	@ConfigItem(
		keyName = "highlightOptions",
		name = "Highlight dialogue options",
		description = "Mark the dialogue option the next step says to pick",
		position = 7
	)
	default boolean highlightOptions()
	{
		return true;
	}
}
