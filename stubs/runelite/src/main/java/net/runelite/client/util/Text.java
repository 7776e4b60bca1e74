// Stand-in for the host client's Text utilities.
package net.runelite.client.util;

import java.util.regex.Pattern;

public class Text
{
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	/** Removes the game's <col=..>, <br> and other tags. */
	public static String removeTags(String str)
	{
		return str == null ? null : TAG.matcher(str).replaceAll("");
	}
}
