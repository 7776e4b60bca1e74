// Stand-in for the host's Grand Exchange plugin: keeps the trade history of the game's completed offers in the RS profile config.
package net.runelite.client.plugins.grandexchange;

import javax.inject.Inject;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

@PluginDescriptor(name = "Grand Exchange")
public class GrandExchangePlugin extends Plugin
{
	@Inject
	private Client client;

	@Inject
	private ConfigManager configManager;

	/** On login each completed offer not yet in the history is added to it: {b,i,q,p,t}. */
	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		String history = configManager.getRSProfileConfiguration("grandexchange", "tradeHistory");
		StringBuilder sb = new StringBuilder(history == null || history.length() < 2 ? "[]" : history);
		for (GrandExchangeOffer o : client.getGrandExchangeOffers())
		{
			if (o == null || o.getState() != GrandExchangeOfferState.BOUGHT && o.getState() != GrandExchangeOfferState.SOLD)
			{
				continue;
			}
			String trade = "{\"b\":" + (o.getState() == GrandExchangeOfferState.BOUGHT) + ",\"i\":" + o.getItemId()
				+ ",\"q\":" + o.getQuantitySold() + ",\"p\":" + o.getSpent() / Math.max(1, o.getQuantitySold());
			if (sb.indexOf(trade) < 0)
			{
				sb.insert(sb.length() - 1, (sb.length() > 2 ? "," : "") + trade + ",\"t\":" + System.currentTimeMillis() + "}");
			}
		}
		configManager.setRSProfileConfiguration("grandexchange", "tradeHistory", sb.toString());
	}
}
