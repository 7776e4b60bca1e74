// Stand-in for the host client's AsyncBufferedImage: an image that may fill in later; the stand-in's images are drawn at once.
package net.runelite.client.util;

import java.awt.image.BufferedImage;

public class AsyncBufferedImage extends BufferedImage
{
	public AsyncBufferedImage(int width, int height, int imageType)
	{
		super(width, height, imageType);
	}

	/** Runs the callback once the image is loaded: here at once. */
	public void onLoaded(Runnable r)
	{
		r.run();
	}
}
