// Stand-in for the host client's BankSearch: lays the open bank out again by re-running its layout script.
package net.runelite.client.plugins.bank;

import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;

@Singleton
public class BankSearch
{
	/** The bank's item layout script. */
	private static final int BANK_LAYOUT = 505;

	private final Client client;

	@Inject
	BankSearch(Client client)
	{
		this.client = client;
	}

	public void layoutBank()
	{
		client.runScript(BANK_LAYOUT);
	}
}
