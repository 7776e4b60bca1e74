// The sample Plugin Hub's one plugin (a third party's hub plugin, packed into the sample hub by the
// build): a side panel that keeps a to-do list.
package com.todolist;

import javax.inject.Inject;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;

@PluginDescriptor(name = "Todo List", description = "A side panel for a to-do list", tags = {"panel"})
public class TodoListPlugin extends Plugin
{
	@Inject
	private ClientToolbar clientToolbar;

	private NavigationButton button;

	@Override
	protected void startUp()
	{
		button = new NavigationButton("Todo List", null, 700, new TodoListPanel());
		clientToolbar.addNavigation(button);
	}

	@Override
	protected void shutDown()
	{
		clientToolbar.removeNavigation(button);
	}
}
