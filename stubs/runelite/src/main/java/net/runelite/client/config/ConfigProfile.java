// Stand-in for the host client's ConfigProfile: one named set of settings that ConfigManager can switch to.
package net.runelite.client.config;

public class ConfigProfile
{
	private final long id;
	private final String name;

	public ConfigProfile(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
