// Stand-in for the game API's SpritePixels.
package net.runelite.api;

import java.awt.Color;
import java.awt.image.BufferedImage;

public interface SpritePixels
{
	int getWidth();

	int getHeight();

	int[] getPixels();

	BufferedImage toBufferedImage();

	BufferedImage toBufferedOutline(Color color);
}
