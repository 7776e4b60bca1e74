// Stand-in for the host client's ConfigItemDescriptor: one item of a Config interface.
package net.runelite.client.config;

import java.lang.reflect.Type;

public class ConfigItemDescriptor
{
	private final ConfigItem item;
	private final Type type;
	private final Range range;
	private final Alpha alpha;

	/**
	 * No Units annotation is kept here, unlike RuneLite's descriptor, which holds one.
	 */
	public ConfigItemDescriptor(ConfigItem item, Type type, Range range, Alpha alpha)
	{
		this.item = item;
		this.type = type;
		this.range = range;
		this.alpha = alpha;
	}

	public String key()
	{
		return item.keyName();
	}

	public ConfigItem getItem()
	{
		return item;
	}

	public Type getType()
	{
		return type;
	}

	public Range getRange()
	{
		return range;
	}

	public Alpha getAlpha()
	{
		return alpha;
	}
}
