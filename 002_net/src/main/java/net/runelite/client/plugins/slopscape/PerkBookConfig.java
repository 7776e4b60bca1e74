/*
 * RuneLite config interface for the perk book, in group slopscapeperkbook. Visible items appear in
 * position order: hotkey, quick bar, Renown drops, the two nudges, then the streak counter. Each
 * hidden string key has a getter and a setter on the same keyName, so a setter overwrites what its
 * getter returns; their defaults are empty.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Keybind;
import net.runelite.client.config.Range;

@ConfigGroup("slopscapeperkbook")
public interface PerkBookConfig extends Config {

	@ConfigItem(keyName = "hotkey", name = "Open/close hotkey", description = "Opens and closes the perk book (::perks does the same)", position = 1)
	default Keybind hotkey() {
		// ctrl+b
		return new Keybind(66, java.awt.event.KeyEvent.CTRL_DOWN_MASK);
	}

	@ConfigItem(keyName = "quickbar", name = "Usable perks in the button bar", description = "A button for each usable perk you own in the SlopScape button bar (click = use, gold glow = ready; the clue compass has none)", position = 2)
	default boolean quickbar() {
		return true;
	}

	/**
	 * Position 5 places this after the quick bar and before the nudges; positions 3 and 4 are not
	 * used.
	 */
	@ConfigItem(keyName = "renownDrops", name = "Renown drops", description = "Draws +20 with a star beside the xp drops each time you earn Renown", position = 5)
	default boolean renownDrops() {
		return true;
	}

	@ConfigItem(keyName = "streakPlate", name = "Streak counter", description = "Shows a perk's running count (the Combo Counter's hits in a row) in small text under the Renown drops, instead of a chat line per hit", position = 8)
	default boolean streakPlate() {
		return true;
	}

	/**
	 * The config panel limits the nudge to −400 to 400 pixels, and the default of 0 leaves the
	 * drops where they are.
	 */
	@Range(min = -400, max = 400)
	@ConfigItem(keyName = "dropX", name = "Renown drop nudge X", description = "Moves the Renown drops sideways (pixels, negative = left) if they sit on top of the xp counter", position = 6)
	default int dropX() {
		return 0;
	}

	@Range(min = -400, max = 400)
	@ConfigItem(keyName = "dropY", name = "Renown drop nudge Y", description = "Moves the Renown drops up or down (pixels, negative = up)", position = 7)
	default int dropY() {
		return 0;
	}

	// persisted UI state, not user config

	@ConfigItem(keyName = "loadouts", name = "", description = "", hidden = true)
	default String loadouts() {
		return "";
	}

	/**
	 * Writes the same key that loadouts() reads.
	 */
	@ConfigItem(keyName = "loadouts", name = "", description = "", hidden = true)
	void setLoadouts(String value);

	@ConfigItem(keyName = "wished", name = "", description = "", hidden = true)
	default String wished() {
		return "";
	}

	/**
	 * Writes the same key that wished() reads.
	 */
	@ConfigItem(keyName = "wished", name = "", description = "", hidden = true)
	void setWished(String value);

	@ConfigItem(keyName = "bookSize", name = "", description = "", hidden = true)
	default String bookSize() {
		return "";
	}

	/**
	 * Writes the same key that bookSize() reads.
	 */
	@ConfigItem(keyName = "bookSize", name = "", description = "", hidden = true)
	void setBookSize(String value);
}
