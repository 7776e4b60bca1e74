package net.runelite.client.plugins.slopscape;

import java.awt.Rectangle;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

/**
 * The widget half of {@link ModalArea}, kept apart so that class stays free of client API.
 */
final class ModalAreaWidgets
{
	private ModalAreaWidgets()
	{
	}

	/**
	 * The bounds of the modal container's parent (or of the container when it has none) for the current
	 * top-level interface, or null when the interface is not one of the three known or the widget is
	 * missing.
	 */
	static Rectangle widgetArea(Client client)
	{
		int top = client.getTopLevelInterfaceId();
		int modal;
		// Each recognised top-level interface has its own modal container id. Any other interface
		// gives null, and area() then uses the canvas.
		if (top == 548) modal = 35913769;
		else if (top == 161) modal = 10551312;
		else if (top == 164) modal = 10747920;
		else return null;

		Widget w = client.getWidget(modal);
		if (w == null) return null;
		Widget p = w.getParent();
		// The parent's bounds are preferred over the container's own.
		return (p != null ? p : w).getBounds();
	}

	/**
	 * Whether any nested child of the modal container is showing.
	 */
	static boolean modalOpen(Client client)
	{
		int top = client.getTopLevelInterfaceId();
		int modal =
			top == 548 ? 35913769
				: top == 161 ? 10551312
				: top == 164 ? 10747920
				: -1;
		// -1 marks an unrecognised top-level interface, which counts as no modal open.
		Widget w = modal < 0 ? null : client.getWidget(modal);
		Widget[] subs = w == null ? null : w.getNestedChildren();
		if (subs != null)
		{
			for (Widget s : subs)
			{
				// Only each child's own hidden flag is checked.
				if (s != null && !s.isSelfHidden())
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The area this frame's panels lay themselves out in. */
	static Rectangle area(Client client)
	{
		return ModalArea.of(widgetArea(client), client.getCanvasWidth(), client.getCanvasHeight());
	}
}
