/*
 * Declares config group "slopscapedropviewer" with one visible toggle, on by default, and four
 * hidden keys for the window's position and size. Each hidden key has a getter and setter that
 * share a key name, so a value the setter writes is what the getter later returns.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("slopscapedropviewer")
public interface DropViewerConfig extends Config
{
	@ConfigItem(
		keyName = "openOnExamine",
		name = "Open on Examine",
		description = "Examining a monster opens its drops and combat facts (::drops <name> always opens it)",
		position = 1
	)
	default boolean openOnExamine()
	{
		return true;
	}

	// window placement and size persistence (hidden)
	@ConfigItem(
		keyName = "panelX",
		name = "",
		description = "",
		hidden = true
	)
	default int panelX() { return Integer.MIN_VALUE; }

	/**
	 * Shares key "panelX" with the getter above, so stored values round-trip through panelX().
	 */
	@ConfigItem(
		keyName = "panelX",
		name = "",
		description = "",
		hidden = true
	)
	void setPanelX(int value);

	/**
	 * Integer.MIN_VALUE is returned until a value is stored, letting a reader tell an unsaved
	 * position from a real coordinate such as 0 or a negative one.
	 */
	@ConfigItem(
		keyName = "panelY",
		name = "",
		description = "",
		hidden = true
	)
	default int panelY() { return Integer.MIN_VALUE; }

	@ConfigItem(
		keyName = "panelY",
		name = "",
		description = "",
		hidden = true
	)
	void setPanelY(int value);

	/**
	 * Width and height read 0 until a size has been stored.
	 */
	@ConfigItem(
		keyName = "panelW",
		name = "",
		description = "",
		hidden = true
	)
	default int panelW() { return 0; }

	@ConfigItem(
		keyName = "panelW",
		name = "",
		description = "",
		hidden = true
	)
	void setPanelW(int value);

	@ConfigItem(
		keyName = "panelH",
		name = "",
		description = "",
		hidden = true
	)
	default int panelH() { return 0; }

	@ConfigItem(
		keyName = "panelH",
		name = "",
		description = "",
		hidden = true
	)
	void setPanelH(int value);
}
