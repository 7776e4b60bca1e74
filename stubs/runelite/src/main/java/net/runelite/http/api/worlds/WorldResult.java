// Stand-in for the host's world list.
package net.runelite.http.api.worlds;

import java.util.List;

public class WorldResult
{
	private final List<World> worlds;

	public WorldResult(List<World> worlds)
	{
		this.worlds = worlds;
	}

	public List<World> getWorlds()
	{
		return worlds;
	}

	public World findWorld(int worldNum)
	{
		for (World w : worlds)
		{
			if (w.getId() == worldNum)
			{
				return w;
			}
		}
		return null;
	}
}
