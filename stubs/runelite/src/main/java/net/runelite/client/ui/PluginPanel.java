// Stand-in for the host client's PluginPanel: a plugin's side panel, wrapped in a scroll pane.
package net.runelite.client.ui;

import java.awt.BorderLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PluginPanel extends JPanel
{
	public static final int PANEL_WIDTH = 225;

	private final JPanel wrappedPanel;

	protected PluginPanel()
	{
		this(true);
	}

	protected PluginPanel(boolean wrap)
	{
		if (wrap)
		{
			wrappedPanel = new JPanel(new BorderLayout());
			wrappedPanel.add(new JScrollPane(this), BorderLayout.CENTER);
		}
		else
		{
			wrappedPanel = this;
		}
	}

	public JPanel getWrappedPanel()
	{
		return wrappedPanel;
	}

	public void onActivate()
	{
	}

	public void onDeactivate()
	{
	}
}
