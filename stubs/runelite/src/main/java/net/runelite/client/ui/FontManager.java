// Stand-in for the host client's FontManager: the game's three fonts, taken from the machine's Dialog font.
package net.runelite.client.ui;

import java.awt.Font;

public class FontManager
{
	private static final Font RUNESCAPE = new Font(Font.DIALOG, Font.PLAIN, 16);
	private static final Font RUNESCAPE_BOLD = new Font(Font.DIALOG, Font.BOLD, 16);
	private static final Font RUNESCAPE_SMALL = new Font(Font.DIALOG, Font.PLAIN, 12);

	public static Font getRunescapeFont()
	{
		return RUNESCAPE;
	}

	public static Font getRunescapeBoldFont()
	{
		return RUNESCAPE_BOLD;
	}

	public static Font getRunescapeSmallFont()
	{
		return RUNESCAPE_SMALL;
	}
}
