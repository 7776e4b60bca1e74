package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Range;

/**
 * The bank-size plugin's settings: the number of item columns and the height of the bank, either
 * vanilla, a number of item rows, or the whole game window minus a margin.
 */
@ConfigGroup("slopscapebanksize")
public interface BankSizeConfig extends Config
{
	/**
	 * Fewer than 8 would be narrower than vanilla.
	 */
	@Range(min = 8, max = 16)
	@ConfigItem(
		keyName = "columns",
		name = "Columns",
		description = "Item columns in the bank (vanilla is 8); fewer when the game window is too narrow for them",
		position = 1
	)
	default int columns()
	{
		return 12;
	}

	@ConfigItem(
		keyName = "height",
		name = "Height",
		description = "How tall the bank is: the vanilla height, a number of item rows, or the whole game window minus a margin",
		position = 2
	)
	default Height height()
	{
		return Height.FILL;
	}

	enum Height
	{
		VANILLA("Vanilla", 0),
		ROWS_8("8 rows", 8),
		ROWS_12("12 rows", 12),
		ROWS_16("16 rows", 16),
		ROWS_20("20 rows", 20),
		FILL("Fill the window", Integer.MAX_VALUE); // more rows than any window holds

		private final String label;
		/**
		 * VANILLA carries 0 and FILL Integer.MAX_VALUE, so neither is a real row count.
		 */
		final int rows;

		Height(String label, int rows)
		{
			this.label = label;
			this.rows = rows;
		}

		@Override
		public String toString()
		{
			// The label is what the config dropdown shows.
			return label;
		}
	}
}
