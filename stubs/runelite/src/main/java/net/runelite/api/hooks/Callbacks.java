// Stand-in for the game API's Callbacks: the hooks through which the game calls the client framework.
package net.runelite.api.hooks;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import net.runelite.api.MainBufferProvider;

public interface Callbacks
{
	void post(Object event);

	/** Once a loop pass on the client thread. */
	void clientMainLoop();

	/** After the scene is drawn into the frame. */
	void drawScene(Graphics2D graphics);

	/** Before (above=false) and after (above=true) the widgets are drawn into the frame. */
	void drawWidgets(Graphics2D graphics, boolean above);

	/** The frame is complete in the buffer; canvasGraphics is null when the canvas cannot be drawn on. */
	void draw(MainBufferProvider buffer, Graphics canvasGraphics);

	/** A key event on the canvas, before the game sees it; true when the client framework took it. */
	boolean keyEvent(KeyEvent e);

	/** A mouse event (or wheel event) on the canvas, before the game sees it; true when the client framework took it. */
	boolean mouseEvent(MouseEvent e);
	/** The game hit an error it cannot go on from (it stops its ticks); code names it. */
	void fatalError(String code);
}
