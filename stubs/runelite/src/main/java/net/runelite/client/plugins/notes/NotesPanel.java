// Stand-in for the host client's notes panel: a text area whose edits are saved as they are made.
package net.runelite.client.plugins.notes;

import java.awt.BorderLayout;
import java.util.function.Consumer;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import net.runelite.client.ui.PluginPanel;

class NotesPanel extends PluginPanel
{
	private final JTextArea notes = new JTextArea(20, 0);
	private boolean setting;

	NotesPanel(String text, Consumer<String> save)
	{
		setLayout(new BorderLayout());
		notes.setLineWrap(true);
		notes.setWrapStyleWord(true);
		notes.setText(text);
		notes.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				removeUpdate(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				if (!setting)
				{
					save.accept(notes.getText());
				}
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
			}
		});
		add(notes, BorderLayout.CENTER);
	}

	void setNotes(String text)
	{
		if (!notes.getText().equals(text))
		{
			setting = true;
			notes.setText(text);
			setting = false;
		}
	}
}
