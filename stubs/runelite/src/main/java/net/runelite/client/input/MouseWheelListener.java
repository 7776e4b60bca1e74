// Stand-in for the host client's MouseWheelListener: returns the event, consumed when it is taken.
package net.runelite.client.input;

import java.awt.event.MouseWheelEvent;

public interface MouseWheelListener
{
	MouseWheelEvent mouseWheelMoved(MouseWheelEvent e);
}
