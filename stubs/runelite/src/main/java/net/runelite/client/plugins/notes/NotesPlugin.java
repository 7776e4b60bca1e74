// Stand-in for the host client's notes plugin: a side panel with one text area, kept in the config.
package net.runelite.client.plugins.notes;

import com.google.inject.Provides;
import javax.inject.Inject;
import javax.swing.SwingUtilities;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;

@PluginDescriptor(name = "Notes", description = "A panel for notes", tags = {"panel"})
public class NotesPlugin extends Plugin
{
	@Inject
	private ClientToolbar clientToolbar;

	@Inject
	private ConfigManager configManager;

	@Inject
	private NotesConfig config;

	private NotesPanel panel;
	private NavigationButton button;

	@Provides
	NotesConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(NotesConfig.class);
	}

	@Override
	protected void startUp()
	{
		panel = new NotesPanel(config.notesData(), text -> configManager.setConfiguration(NotesConfig.GROUP, NotesConfig.NOTES, text));
		// No icon is given here, unlike the host plugin's button.
		button = new NavigationButton("Notes", null, 600, panel);
		clientToolbar.addNavigation(button);
	}

	@Override
	protected void shutDown()
	{
		clientToolbar.removeNavigation(button);
	}

	/** Notes written elsewhere (another profile, the phone) show in the panel. */
	@Subscribe
	public void onConfigChanged(ConfigChanged e)
	{
		if (NotesConfig.GROUP.equals(e.getGroup()) && panel != null)
		{
			String text = config.notesData();
			SwingUtilities.invokeLater(() -> panel.setNotes(text));
		}
	}
}
