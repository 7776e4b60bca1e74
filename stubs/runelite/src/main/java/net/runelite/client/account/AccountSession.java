// Stand-in for the host client's AccountSession: a signed-in account session.
package net.runelite.client.account;

import java.time.Instant;
import java.util.UUID;

public class AccountSession
{
	private final UUID uuid;
	private final Instant created;
	private final String username;

	public AccountSession(UUID uuid, Instant created, String username)
	{
		this.uuid = uuid;
		this.created = created;
		this.username = username;
	}

	public UUID getUuid()
	{
		return uuid;
	}

	public Instant getCreated()
	{
		return created;
	}

	public String getUsername()
	{
		return username;
	}
}
