/*
 * Persists the teleport picker panel's position and size as four hidden config entries in one
 * group. Each entry is read through a getter with a default and written through a setter that uses
 * the same key.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * The teleport picker's saved panel geometry.
 */
@ConfigGroup("slopscapeteleports")
public interface TeleportPickerConfig extends Config
{
	/**
	 * Defaults to Integer.MIN_VALUE, so a saved 0 stays distinct from a position that was never
	 * saved.
	 */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	default int panelX() { return Integer.MIN_VALUE; }

	/**
	 * Writes the same panelX key the getter reads.
	 */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	void setPanelX(int value);

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	default int panelY() { return Integer.MIN_VALUE; }

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	void setPanelY(int value);

	/**
	 * Width and height read as 0 until a setter stores them.
	 */
	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	default int panelW() { return 0; }

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	void setPanelW(int value);

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	default int panelH() { return 0; }

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	void setPanelH(int value);
}
