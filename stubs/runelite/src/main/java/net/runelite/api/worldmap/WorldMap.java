// Stand-in for the game API's WorldMap.
package net.runelite.api.worldmap;

import net.runelite.api.Point;
import net.runelite.api.coords.WorldPoint;

public interface WorldMap
{
	Point getWorldMapPosition();

	float getWorldMapZoom();

	void setWorldMapPositionTarget(WorldPoint target);
}
