/*
 * Recolours the collection log's "Potemon" list row and decorates the page that carries that
 * title. The row turns green when varbit 15458 is 1 and stays stock orange otherwise. On the
 * Potemon page, apply adds a text child at index 2 reading "Potemon naps: " plus the varp 2048
 * count, moves child 1 down and grows the header and items widgets. apply runs once at startup,
 * after every script and when either var changes, and returns early whenever a needed widget is
 * absent. shutDown only restores the row colour.
 */
package net.runelite.client.plugins.slopscape;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.util.Text;

/**
 * The collection-log Potemon page: the kill-count line under "Obtained" and the green completed
 * title.
 */
@PluginDescriptor(
	name = "Collection log (Potemon)",
	description = "SlopScape: the Potemon collection log page's kill-count line and green completed title",
	tags = {"slopscape", "collection", "log", "potemon"},
	enabledByDefault = true
)
public class CollectionLogPlugin extends Plugin
{
	static final String PAGE = "Potemon";
	static final String LABEL = "Potemon naps: ";
	static final int DONE_GREEN = 0x0DC10D;
	/** The title's stock orange. */
	static final int TITLE_ORANGE = 0xFF981F;
	static final int LINE_WHITE = 0xFFFFFF;
	static final int HEADER_HEIGHT = 46;
	static final int ITEMS_HEIGHT = 47;
	static final int LINE_CHILD = 2;

	@Inject private Client client;
	@Inject private ClientThread clientThread;

	// The count is wrapped in white markup after the label; apply compares this exact string
	// against the existing line to decide whether any work remains.
	static String line(int count)
	{
		return LABEL + "<col=ffffff>" + SlopStyle.number(count) + "</col>";
	}

	@Override
	protected void startUp()
	{
		// Widgets are only touched on the client thread, so the first pass is queued there rather
		// than run directly.
		clientThread.invokeLater(this::apply);
	}

	@Override
	protected void shutDown()
	{
		// back to stock colour; the grown layout stays
		clientThread.invokeLater(() ->
		{
			Widget row = potemonRow();
			if (row != null)
			{
				row.setTextColor(TITLE_ORANGE);
			}
		});
	}

	@Subscribe
	public void onScriptPostFired(ScriptPostFired event)
	{
		// This fires after every script, so apply relies on its cheap early returns to do nothing
		// most of the time.
		apply();
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		// the kill-count varp or the completion varbit
		if (event.getVarpId() == 2048 || event.getVarbitId() == 15458)
		{
			apply();
		}
	}

	private void apply()
	{
		// When the header text widget is absent the log is not open, and neither the row colour
		// nor the line is touched.
		Widget headerText = client.getWidget(40697876);
		if (headerText == null)
		{
			return;
		}

		Widget row = potemonRow();
		if (row != null)
		{
			// Only a varbit value of 1 picks green; 0 or any other value picks orange, and the
			// colour is set and revalidated only when it differs.
			int want = client.getVarbitValue(15458) == 1 ? DONE_GREEN : TITLE_ORANGE;
			if (row.getTextColor() != want)
			{
				row.setTextColor(want);
				row.revalidate();
			}
		}

		Widget title = headerText.getChild(0);
		// Tags are stripped first so a title shown with colour markup still matches "Potemon".
		if (title == null || !PAGE.equals(Text.removeTags(title.getText())))
		{
			return;
		}
		Widget header = client.getWidget(40697875);
		Widget items = client.getWidget(40697896);
		if (header == null || items == null)
		{
			return;
		}

		String text = line(client.getVarpValue(2048));
		Widget line = headerText.getChild(LINE_CHILD);
		// Both checks must hold: a changed count or a header height reset back from 46 redoes the
		// whole layout pass.
		if (line != null && text.equals(line.getText()) && header.getOriginalHeight() == HEADER_HEIGHT)
		{
			return; // already applied this open
		}
		if (line == null)
		{
			// type 4 is a text widget
			line = headerText.createChild(LINE_CHILD, 4);
		}
		line.setText(text);
		line.setFontId(494);
		line.setTextColor(TITLE_ORANGE);
		line.setTextShadowed(true);
		line.setXTextAlignment(0);
		line.setYTextAlignment(1);
		line.setOriginalX(0);
		line.setOriginalY(5);
		line.setXPositionMode(0);
		line.setYPositionMode(2);
		// The width is clamped to at least 1 so a header text reporting width 0 still gives the
		// line a usable size.
		line.setOriginalWidth(Math.max(1, headerText.getWidth()));
		line.setOriginalHeight(10);
		line.setWidthMode(0);
		line.setHeightMode(0);

		// move the "Obtained" label down to 14px from the top to make room for the line
		Widget obtained = headerText.getChild(1);
		if (obtained != null)
		{
			obtained.setOriginalY(14);
			obtained.setYPositionMode(0);
			obtained.revalidate();
		}
		header.setOriginalHeight(HEADER_HEIGHT);
		items.setOriginalHeight(ITEMS_HEIGHT);
		header.revalidate();
		items.revalidate();
		headerText.revalidate();
		line.revalidate();
	}

	private Widget potemonRow()
	{
		Widget list = client.getWidget(40697891);
		Widget[] rows = list == null ? null : list.getDynamicChildren();
		if (rows == null)
		{
			return null;
		}
		// The search runs from the end, so if several rows read "Potemon" the last one is
		// returned.
		for (int i = rows.length - 1; i >= 0; i--)
		{
			if (rows[i] != null && PAGE.equals(Text.removeTags(rows[i].getText())))
			{
				return rows[i];
			}
		}
		return null;
	}
}
