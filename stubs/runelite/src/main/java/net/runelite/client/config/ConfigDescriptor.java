// Stand-in for the host client's ConfigDescriptor: a Config interface's group and items.
package net.runelite.client.config;

import java.util.List;

public class ConfigDescriptor
{
	private final ConfigGroup group;
	private final List<ConfigItemDescriptor> items;

	public ConfigDescriptor(ConfigGroup group, List<ConfigItemDescriptor> items)
	{
		this.group = group;
		this.items = items;
	}

	public ConfigGroup getGroup()
	{
		return group;
	}

	public List<ConfigItemDescriptor> getItems()
	{
		return items;
	}
}
