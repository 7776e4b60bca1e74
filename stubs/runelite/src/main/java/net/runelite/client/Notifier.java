// Stand-in for the host client's Notifier, as the modified client has it: each notification goes to the phone (MobileUiBridge.publishNotification).
package net.runelite.client;

import java.lang.reflect.Method;
import javax.inject.Singleton;
import net.runelite.client.config.Notification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class Notifier
{
	private static final Logger log = LoggerFactory.getLogger(Notifier.class);
	private static final String TITLE = "RuneLite";

	public void notify(Notification notification, String message)
	{
		if (!notification.isEnabled())
		{
			return;
		}
		try
		{
			// looked up by name, since the headless client is built on top of this host
			Method publish = Class.forName("net.runelite.client.headless.MobileUiBridge")
				.getMethod("publishNotification", String.class, String.class);
			publish.invoke(null, TITLE, message);
		}
		catch (ReflectiveOperationException e)
		{
			log.warn("Unable to send notification {}", message, e);
		}
	}
}
