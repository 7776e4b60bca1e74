// Stand-in for the host's world list entry.
package net.runelite.http.api.worlds;

import java.util.EnumSet;

public class World
{
	private final int id;
	private final EnumSet<WorldType> types;
	private final String address;
	private final String activity;
	private final int location;
	private final int players;

	public World(int id, EnumSet<WorldType> types, String address, String activity, int location, int players)
	{
		this.id = id;
		this.types = types;
		this.address = address;
		this.activity = activity;
		this.location = location;
		this.players = players;
	}

	public int getId()
	{
		return id;
	}

	public EnumSet<WorldType> getTypes()
	{
		return types;
	}

	public String getAddress()
	{
		return address;
	}

	public String getActivity()
	{
		return activity;
	}

	public int getLocation()
	{
		return location;
	}

	public int getPlayers()
	{
		return players;
	}
}
