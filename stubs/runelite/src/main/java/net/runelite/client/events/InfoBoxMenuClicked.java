// Stand-in for the host client's InfoBoxMenuClicked event.
package net.runelite.client.events;

import net.runelite.client.ui.overlay.OverlayMenuEntry;
import net.runelite.client.ui.overlay.infobox.InfoBox;

public class InfoBoxMenuClicked
{
	private final OverlayMenuEntry entry;
	private final InfoBox infoBox;

	public InfoBoxMenuClicked(OverlayMenuEntry entry, InfoBox infoBox)
	{
		this.entry = entry;
		this.infoBox = infoBox;
	}

	public OverlayMenuEntry getEntry()
	{
		return entry;
	}

	public InfoBox getInfoBox()
	{
		return infoBox;
	}
}
