// Stand-in for the host client's bank tags plugin: only whether a tag layout is shown (none in the stand-in).
package net.runelite.client.plugins.banktags;

import net.runelite.client.plugins.Plugin;

public class BankTagsPlugin extends Plugin
{
	private Object activeLayout;

	public Object getActiveLayout()
	{
		return activeLayout;
	}
}
