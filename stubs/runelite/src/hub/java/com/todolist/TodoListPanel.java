// The sample hub plugin's panel: a text field and an Add button that puts the text on the list below.
package com.todolist;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import net.runelite.client.ui.PluginPanel;

class TodoListPanel extends PluginPanel
{
	private final JTextField item = new JTextField();
	private final JPanel items = new JPanel(new GridLayout(0, 1));

	TodoListPanel()
	{
		setLayout(new BorderLayout());
		JButton add = new JButton("Add");
		add.addActionListener(e ->
		{
			if (!item.getText().isBlank())
			{
				items.add(new JLabel("• " + item.getText().trim()));
				item.setText("");
				revalidate();
			}
		});
		JPanel entry = new JPanel(new BorderLayout());
		entry.add(item, BorderLayout.CENTER);
		entry.add(add, BorderLayout.EAST);
		add(entry, BorderLayout.NORTH);
		add(items, BorderLayout.CENTER);
	}
}
