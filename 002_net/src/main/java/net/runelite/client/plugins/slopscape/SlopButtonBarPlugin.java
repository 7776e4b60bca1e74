package net.runelite.client.plugins.slopscape;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.MenuAction;
import net.runelite.api.events.MenuOpened;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.overlay.OverlayManager;

@PluginDescriptor(
	name = "SlopScape buttons",
	description = "One bar of SlopScape buttons along the top of the screen: Renown tasks, perk book, tool belt and usable perks (drag to move)",
	tags = {"slopscape", "buttons", "bar", "orb", "quickbar"},
	enabledByDefault = true
)
public class SlopButtonBarPlugin extends Plugin
{
	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private OverlayManager overlayManager;
	@Inject private SlopButtonBarOverlay overlay;
	@Inject private MouseManager mouseManager;
	@Inject private SpriteManager spriteManager;

	// A press that moves no more than 4 pixels is still a click; only movement beyond that starts
	// a drag.
	private static final int DRAG_PX = 4;
	private Point pressAt;
	private Point barAt;
	// The button under the press. It fires on release only if no drag happened and the release
	// lands on a button with the same key.
	private SlopButtonBar.Button pressed;
	private boolean dragging;

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			// Events off the bar, with Alt held, or over something covering it pass through
			// untouched.
			if (!mine(e))
			{
				return e;
			}
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				// right-click is left for the menu entries added in onMenuOpened
				return e;
			}
			// Only the left button starts press state. Other non-right buttons are still consumed
			// below.
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				pressAt = e.getPoint();
				// remember where the bar was when the press began
				Rectangle b = overlay.getBounds();
				// With no bounds yet, the press point is used as the bar origin, so the drag
				// offset starts from there.
				barAt = b == null ? new Point(e.getX(), e.getY()) : b.getLocation();
				pressed = overlay.buttonAt(e.getX(), e.getY());
				dragging = false;
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			// Only a drag that began with a left press on the bar is handled. Once it has begun,
			// it is consumed even after the cursor leaves the bar.
			if (pressAt == null)
			{
				return e;
			}
			// start dragging once the cursor clearly moves; never on a phone, where a
			// tap must click the button, not move the bar
			if (!dragging && !SlopStyle.PHONE && pressAt.distance(e.getPoint()) > DRAG_PX)
			{
				dragging = true;
			}
			if (dragging)
			{
				// Bar origin at press plus cursor travel. Example: bar at (100,20), press at
				// (110,30), cursor at (150,35) gives (140,25).
				overlay.setPreferredLocation(new Point(
					barAt.x + e.getX() - pressAt.x,
					barAt.y + e.getY() - pressAt.y));
			}
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			// A release with no press of ours is consumed only if it falls on the bar and is not a
			// right-click.
			if (pressAt == null)
			{
				return swallow(e);
			}
			if (dragging)
			{
				// The new position is saved once, at the end of the drag, not on every move.
				overlayManager.saveOverlay(overlay);
			}
			else if (pressed != null && sameButton(pressed, overlay.buttonAt(e.getX(), e.getY())))
			{
				// Queued onto the client thread instead of running inside the mouse handler.
				clientThread.invokeLater(pressed.onClick);
			}
			// Cleared after every release so the next press starts fresh.
			pressAt = null;
			pressed = null;
			dragging = false;
			e.consume();
			return e;
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent e)
		{
			return swallow(e);
		}
	};

	private static boolean sameButton(SlopButtonBar.Button a, SlopButtonBar.Button b)
	{
		// compare by the button's key, not by identity
		return a != null && b != null && a.key().equals(b.key());
	}

	// Events on the bar belong to it, unless Alt is held or something covers that spot.
	private boolean mine(MouseEvent e)
	{
		return !e.isAltDown() && overlay.onBar(e.getX(), e.getY()) && !SlopButtonBar.covered(e.getX(), e.getY());
	}

	private MouseEvent swallow(MouseEvent e)
	{
		if (mine(e) && e.getButton() != MouseEvent.BUTTON3)
		{
			// right-clicks are left for the menu (our MenuOpened entries)
			e.consume();
		}
		return e;
	}

	@Override
	protected void startUp()
	{
		// orb frame sprite for the bar
		spriteManager.getSpriteAsync(1438, 0, overlay::setOrbFrame);
		overlayManager.add(overlay);
		mouseManager.registerMouseListener(0, mouse);
	}

	@Override
	protected void shutDown()
	{
		overlayManager.remove(overlay);
		mouseManager.unregisterMouseListener(mouse);
		// the shared "is the bar under the cursor" area must not outlive us
		SlopButtonBar.occupied = new java.awt.Rectangle();
	}

	// Right-click on a button adds a menu entry per button action. Nothing is added
	// on empty bar space or where something covers the bar.
	@Subscribe
	public void onMenuOpened(MenuOpened e)
	{
		net.runelite.api.Point mp = client.getMouseCanvasPosition();
		// Unlike mine(), Alt does not matter here, so holding Alt still gives the menu entries.
		if (mp == null || SlopButtonBar.covered(mp.getX(), mp.getY()))
		{
			return;
		}
		SlopButtonBar.Button b = overlay.buttonAt(mp.getX(), mp.getY());
		if (b == null)
		{
			return;
		}
		for (Map.Entry<String, Runnable> entry : b.menu.entrySet())
		{
			// Copied into a local so each entry's click runs its own action.
			Runnable action = entry.getValue();
			client.getMenu().createMenuEntry(-1)
				.setOption(entry.getKey())
				.setTarget("<col=ff981f>" + b.label + "</col>")
				.setType(MenuAction.RUNELITE)
				.onClick(m -> action.run());
		}
	}
}
