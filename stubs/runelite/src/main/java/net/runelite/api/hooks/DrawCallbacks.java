// Stand-in for the game API's DrawCallbacks: a GPU renderer plugin that presents each composited frame.
package net.runelite.api.hooks;

import net.runelite.api.MainBufferProvider;

public interface DrawCallbacks
{
	/** Called once a frame, after the client's own draw hooks, with the composited frame. */
	void draw(MainBufferProvider buffer);
}
