// Stand-in for the game API's MainBufferProvider: the composited frame as ARGB pixels.
package net.runelite.api;

import java.awt.Image;

public interface MainBufferProvider
{
	int[] getPixels();

	int getWidth();

	int getHeight();

	Image getImage();
}
