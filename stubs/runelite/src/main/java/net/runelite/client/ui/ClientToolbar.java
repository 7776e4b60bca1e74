// Stand-in for the host client's ClientToolbar: the sidebar that holds the plugins' nav buttons.
package net.runelite.client.ui;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.NavigationButtonAdded;
import net.runelite.client.events.NavigationButtonRemoved;

@Singleton
public class ClientToolbar
{
	private final EventBus eventBus;
	private final Set<NavigationButton> buttons = ConcurrentHashMap.newKeySet();

	@Inject
	ClientToolbar(EventBus eventBus)
	{
		this.eventBus = eventBus;
	}

	public void addNavigation(NavigationButton button)
	{
		if (buttons.add(button))
		{
			eventBus.post(new NavigationButtonAdded(button));
		}
	}

	public void removeNavigation(NavigationButton button)
	{
		if (buttons.remove(button))
		{
			eventBus.post(new NavigationButtonRemoved(button));
		}
	}
}
