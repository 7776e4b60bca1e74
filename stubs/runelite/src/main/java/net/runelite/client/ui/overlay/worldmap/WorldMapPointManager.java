// Stand-in for the host client's WorldMapPointManager: the markers shown on the world map.
package net.runelite.client.ui.overlay.worldmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class WorldMapPointManager
{
	private final List<WorldMapPoint> points = new CopyOnWriteArrayList<>();

	public void add(WorldMapPoint point)
	{
		points.add(point);
	}

	public void remove(WorldMapPoint point)
	{
		points.remove(point);
	}

	public List<WorldMapPoint> getWorldMapPoints()
	{
		return points;
	}
}
