// Stand-in for the game API's RuneLiteObject: a model a plugin places in the scene.
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

public interface RuneLiteObject
{
	void setModel(Model model);

	void setOrientation(int orientation);

	void setLocation(LocalPoint point, int plane);

	void setActive(boolean active);
}
