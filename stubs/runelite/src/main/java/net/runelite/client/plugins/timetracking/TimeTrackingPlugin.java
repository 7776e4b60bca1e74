// Stand-in for the host's time tracking plugin: holds the farming, contract, bird house and clock trackers, and keeps
// the patches and bird houses from the varbits and varps the game sends (farming varbits 4771-4774: herb, tree,
// fruit tree and allotment patch, 0 empty and any other value a crop planted then; bird house varps 1626-1629).
package net.runelite.client.plugins.timetracking;

import java.time.Instant;
import net.runelite.api.events.VarbitChanged;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.timetracking.clocks.ClockManager;
import net.runelite.client.plugins.timetracking.farming.FarmingContractManager;
import net.runelite.client.plugins.timetracking.farming.FarmingTracker;
import net.runelite.client.plugins.timetracking.hunter.BirdHouseData;
import net.runelite.client.plugins.timetracking.hunter.BirdHouseSpace;
import net.runelite.client.plugins.timetracking.hunter.BirdHouseTracker;

@PluginDescriptor(name = "Time Tracking")
public class TimeTrackingPlugin extends Plugin
{
	private static final int FIRST_PATCH_VARBIT = 4771;
	/** Growing time of each tab's crop, in Tab.FARMING_TABS order. */
	private static final int[] GROW_MINUTES = {80, 200, 960, 40};

	private final FarmingTracker farmingTracker = new FarmingTracker();
	private final BirdHouseTracker birdHouseTracker = new BirdHouseTracker();
	private final FarmingContractManager farmingContractManager = new FarmingContractManager();
	private final ClockManager clockManager = new ClockManager();

	@Subscribe
	public void onVarbitChanged(VarbitChanged e)
	{
		long now = Instant.now().getEpochSecond();
		int patch = e.getVarbitId() - FIRST_PATCH_VARBIT;
		if (patch >= 0 && patch < Tab.FARMING_TABS.length)
		{
			farmingTracker.setCompletionTime(Tab.FARMING_TABS[patch], e.getValue() == 0 ? 0 : now + GROW_MINUTES[patch] * 60L);
		}
		for (BirdHouseSpace space : BirdHouseSpace.values())
		{
			if (space.getVarp() == e.getVarpId())
			{
				birdHouseTracker.getBirdHouseData().put(space, new BirdHouseData(e.getValue(), now));
			}
		}
	}
}
