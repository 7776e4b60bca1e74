// Stand-in for the host client's Notification: a notification setting, stored as the JSON the phone's notification editor writes.
package net.runelite.client.config;

public class Notification
{
	public static final Notification ON = new Notification(true);

	private final boolean enabled;

	public Notification(boolean enabled)
	{
		this.enabled = enabled;
	}

	/** The stored setting: off when its "enabled" is false. */
	static Notification fromString(String json)
	{
		return new Notification(!json.matches("(?s).*\"enabled\"\\s*:\\s*false.*"));
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public String toString()
	{
		return "{\"enabled\":" + enabled + "}";
	}
}
