// Stand-in for the host client's MouseManager: hands the canvas's mouse events to the registered listeners, in position order, until one consumes them.
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class MouseManager
{
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> wheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener l)
	{
		listeners.add(l);
	}

	public void registerMouseListener(int position, MouseListener l)
	{
		listeners.add(Math.min(position, listeners.size()), l);
	}

	public void unregisterMouseListener(MouseListener l)
	{
		listeners.remove(l);
	}

	public void registerMouseWheelListener(MouseWheelListener l)
	{
		wheelListeners.add(l);
	}

	public void registerMouseWheelListener(int position, MouseWheelListener l)
	{
		wheelListeners.add(Math.min(position, wheelListeners.size()), l);
	}

	public void unregisterMouseWheelListener(MouseWheelListener l)
	{
		wheelListeners.remove(l);
	}

	/** Delivers a canvas mouse event; true when a listener consumed it, so the game does not see it. */
	public boolean processMouseEvent(MouseEvent e)
	{
		for (MouseListener l : listeners)
		{
			if (e.isConsumed())
			{
				break;
			}
			switch (e.getID())
			{
				case MouseEvent.MOUSE_CLICKED:
					e = l.mouseClicked(e);
					break;
				case MouseEvent.MOUSE_PRESSED:
					e = l.mousePressed(e);
					break;
				case MouseEvent.MOUSE_RELEASED:
					e = l.mouseReleased(e);
					break;
				case MouseEvent.MOUSE_ENTERED:
					e = l.mouseEntered(e);
					break;
				case MouseEvent.MOUSE_EXITED:
					e = l.mouseExited(e);
					break;
				case MouseEvent.MOUSE_DRAGGED:
					e = l.mouseDragged(e);
					break;
				case MouseEvent.MOUSE_MOVED:
					e = l.mouseMoved(e);
					break;
			}
		}
		return e.isConsumed();
	}

	public boolean processMouseWheelEvent(MouseWheelEvent e)
	{
		for (MouseWheelListener l : wheelListeners)
		{
			if (e.isConsumed())
			{
				break;
			}
			e = l.mouseWheelMoved(e);
		}
		return e.isConsumed();
	}
}
