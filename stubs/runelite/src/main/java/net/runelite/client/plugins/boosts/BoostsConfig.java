// Stand-in for the host's boosts config: the boosted text colour, and the notification when a boost runs out.
package net.runelite.client.plugins.boosts;

import java.awt.Color;
import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Notification;

@ConfigGroup("boosts")
public interface BoostsConfig extends Config
{
	@ConfigItem(keyName = "boostColor", name = "Boosted colour", description = "Colour of a boosted level", position = 1)
	default Color boostColor()
	{
		return Color.GREEN;
	}

	@ConfigItem(keyName = "boostThreshold", name = "Boost threshold", description = "Boost levels left at which the boost counts as run out", position = 2)
	default double boostThreshold()
	{
		return 0;
	}

	@ConfigItem(keyName = "notifyOnBoostEnd", name = "Boost ends", description = "Notifies when a boost runs out", position = 3)
	default Notification notifyOnBoostEnd()
	{
		return Notification.ON;
	}
}
