// Stand-in for the host client's KeyManager: hands the canvas's key events to the registered listeners until one consumes them.
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Singleton;

@Singleton
public class KeyManager
{
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void unregisterKeyListener(KeyListener listener)
	{
		listeners.remove(listener);
	}

	/** Delivers a canvas key event; true when a listener consumed it, so the game does not see it. */
	public boolean processKeyEvent(KeyEvent e)
	{
		for (KeyListener l : listeners)
		{
			if (e.isConsumed())
			{
				break;
			}
			switch (e.getID())
			{
				case KeyEvent.KEY_PRESSED:
					l.keyPressed(e);
					break;
				case KeyEvent.KEY_RELEASED:
					l.keyReleased(e);
					break;
				case KeyEvent.KEY_TYPED:
					l.keyTyped(e);
					break;
			}
		}
		return e.isConsumed();
	}
}
