// Stand-in for the host's world hopper plugin: hops the client to the next or a given world of the world list.
package net.runelite.client.plugins.worldhopper;

import java.util.List;
import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.GameTick;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.WorldService;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.http.api.worlds.World;
import net.runelite.http.api.worlds.WorldResult;

@PluginDescriptor(name = "World Hopper")
public class WorldHopperPlugin extends Plugin
{
	@Inject
	private Client client;

	@Inject
	private WorldService worldService;

	private net.runelite.api.World quickHopTargetWorld;

	private void hop(boolean previous)
	{
		WorldResult result = worldService.getWorlds();
		if (result == null || result.getWorlds().isEmpty())
		{
			return;
		}
		// Neighbouring worlds come straight from the list, without the host plugin's world
		// filters.
		List<World> worlds = result.getWorlds();
		int idx = 0;
		for (int i = 0; i < worlds.size(); i++)
		{
			if (worlds.get(i).getId() == client.getWorld())
			{
				idx = i;
			}
		}
		idx = Math.floorMod(idx + (previous ? -1 : 1), worlds.size());
		hop(worlds.get(idx).getId());
	}

	private void hop(int worldId)
	{
		WorldResult result = worldService.getWorlds();
		World world = result == null ? null : result.findWorld(worldId);
		if (world == null)
		{
			return;
		}
		net.runelite.api.World rsWorld = client.createWorld();
		rsWorld.setId(world.getId());
		rsWorld.setAddress(world.getAddress());
		rsWorld.setActivity(world.getActivity());
		if (client.getGameState() == GameState.LOGIN_SCREEN)
		{
			client.changeWorld(rsWorld);
			return;
		}
		quickHopTargetWorld = rsWorld;
	}

	/** The hop picked by hop(int) goes out on the next game tick. */
	@Subscribe
	public void onGameTick(GameTick e)
	{
		// The host plugin opens the world switcher first; this stub hops at once.
		if (quickHopTargetWorld != null)
		{
			client.hopToWorld(quickHopTargetWorld);
			quickHopTargetWorld = null;
		}
	}
}
