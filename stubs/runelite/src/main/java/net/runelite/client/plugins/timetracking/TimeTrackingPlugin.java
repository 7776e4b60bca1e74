// Stand-in for the host's time tracking plugin: holds the farming, contract, bird house and clock trackers.
package net.runelite.client.plugins.timetracking;

import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.timetracking.clocks.ClockManager;
import net.runelite.client.plugins.timetracking.farming.FarmingContractManager;
import net.runelite.client.plugins.timetracking.farming.FarmingTracker;
import net.runelite.client.plugins.timetracking.hunter.BirdHouseTracker;

@PluginDescriptor(name = "Time Tracking")
public class TimeTrackingPlugin extends Plugin
{
	private final FarmingTracker farmingTracker = new FarmingTracker();
	private final BirdHouseTracker birdHouseTracker = new BirdHouseTracker();
	private final FarmingContractManager farmingContractManager = new FarmingContractManager();
	private final ClockManager clockManager = new ClockManager();
}
