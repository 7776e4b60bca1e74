// Stand-in for the host client's MouseListener: each handler returns the event, consumed when it is taken.
package net.runelite.client.input;

import java.awt.event.MouseEvent;

public interface MouseListener
{
	MouseEvent mouseClicked(MouseEvent e);

	MouseEvent mousePressed(MouseEvent e);

	MouseEvent mouseReleased(MouseEvent e);

	MouseEvent mouseEntered(MouseEvent e);

	MouseEvent mouseExited(MouseEvent e);

	MouseEvent mouseDragged(MouseEvent e);

	MouseEvent mouseMoved(MouseEvent e);
}
