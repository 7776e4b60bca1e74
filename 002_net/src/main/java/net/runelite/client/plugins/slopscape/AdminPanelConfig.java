/*
 * Declares the admin panel's settings: a visible toggle for its button and four hidden keys
 * holding the panel's position and size. Each hidden key has a default getter and a setter on the
 * same key name, so a stored value is what the getter later returns.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

/**
 * The group name prefixes every key below in stored configuration, so changing it leaves values
 * saved earlier unread.
 */
@ConfigGroup("slopscapeadminpanel")
public interface AdminPanelConfig extends Config
{
	@ConfigItem(
		keyName = "button",
		name = "Admin panel button",
		description = "Show the Admin panel button in the SlopScape button bar (owner accounts only)",
		position = 1
	)
	default boolean button()
	{
		return true;
	}

	/** Saved panel bounds, hidden keys with no widget; MIN_VALUE and 0 mean not yet saved. */
	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	default int panelX()
	{
		// MIN_VALUE rather than 0 marks unsaved, so a panel saved at coordinate 0 still counts as
		// placed.
		return Integer.MIN_VALUE;
	}

	@ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
	void setPanelX(int value);

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	default int panelY()
	{
		return Integer.MIN_VALUE;
	}

	@ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
	void setPanelY(int value);

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	default int panelW()
	{
		// Width and height can use 0 as unsaved, unlike the coordinates, since a saved panel size
		// is not zero.
		return 0;
	}

	@ConfigItem(keyName = "panelW", name = "", description = "", hidden = true)
	void setPanelW(int value);

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	default int panelH()
	{
		return 0;
	}

	@ConfigItem(keyName = "panelH", name = "", description = "", hidden = true)
	void setPanelH(int value);
}
