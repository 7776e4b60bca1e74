/*
 * Declares the weather settings as a RuneLite config interface; each default method gives the
 * value used until the user changes it, and position orders the five items in the settings panel.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Range;
import net.runelite.client.config.Units;

/* Settings for the server's weather drawn over the game. */
@ConfigGroup(WeatherConfig.GROUP)
public interface WeatherConfig extends Config
{
	/**
	 * Saved values are stored under this group name, so renaming it leaves earlier settings behind
	 * and brings back the defaults.
	 */
	String GROUP = "slopscapeweather";

	/* Multiplier on the number of rain and snow particles. */
	enum Density
	{
		/**
		 * With NORMAL at 1.0 as the baseline, LOW halves and HIGH raises by half whatever particle
		 * count the factor multiplies.
		 */
		LOW(0.5), NORMAL(1.0), HIGH(1.5);

		final double factor;

		Density(double factor)
		{
			this.factor = factor;
		}
	}

	@ConfigItem(
		keyName = "show",
		name = "Show weather",
		description = "Draws the server's rain, snow, storms and clouds over the game. Off: the server sends this client no weather at all",
		position = 1
	)
	default boolean show()
	{
		return true;
	}

	@ConfigItem(
		keyName = "density",
		name = "Rain and snow",
		description = "How much rain and snow falls on the screen",
		position = 2
	)
	default Density density()
	{
		return Density.NORMAL;
	}

	@ConfigItem(
		keyName = "lightning",
		name = "Lightning flashes",
		description = "Thunderstorms flash the screen now and then (turn off if flashing light bothers you)",
		position = 3
	)
	default boolean lightning()
	{
		return true;
	}

	@ConfigItem(
		keyName = "sounds",
		name = "Weather sounds",
		description = "Rain, thunder in storms and wind in blizzards, played with the game's own sound effects at the Area sounds volume (turn off for a silent weather)",
		position = 4
	)
	default boolean sounds()
	{
		return true;
	}

	/**
	 * The settings panel keeps the value within 0 to 100 and labels it with a percent sign; the
	 * default of 100 plays at the full Area sounds level.
	 */
	@Range(min = 0, max = 100)
	@Units("%")
	@ConfigItem(
		keyName = "soundVolume",
		name = "Weather volume",
		description = "How loud the weather is, as a percentage of the game's Area sounds volume (0 mutes it; the in-game Area sounds setting still applies)",
		position = 5
	)
	default int soundVolume()
	{
		return 100;
	}
}
