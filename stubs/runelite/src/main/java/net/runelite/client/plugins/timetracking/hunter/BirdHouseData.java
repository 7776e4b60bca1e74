// Stand-in for the host's time-tracking plugin BirdHouseData: a space's varp value and when it was set (epoch seconds).
package net.runelite.client.plugins.timetracking.hunter;

public class BirdHouseData
{
	private final int varp;
	private final long timestamp;

	public BirdHouseData(int varp, long timestamp)
	{
		this.varp = varp;
		this.timestamp = timestamp;
	}

	public int getVarp()
	{
		return varp;
	}

	public long getTimestamp()
	{
		return timestamp;
	}
}
