// Stand-in for the host client's InfoBoxManager: the infoboxes on show.
package net.runelite.client.ui.overlay.infobox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class InfoBoxManager
{
	private final List<InfoBox> infoBoxes = new CopyOnWriteArrayList<>();

	public void addInfoBox(InfoBox infoBox)
	{
		infoBoxes.add(infoBox);
	}

	public void removeInfoBox(InfoBox infoBox)
	{
		infoBoxes.remove(infoBox);
	}

	public List<InfoBox> getInfoBoxes()
	{
		List<InfoBox> boxes = new ArrayList<>();
		for (InfoBox b : infoBoxes)
		{
			if (!b.cull())
			{
				boxes.add(b);
			}
		}
		return boxes;
	}
}
