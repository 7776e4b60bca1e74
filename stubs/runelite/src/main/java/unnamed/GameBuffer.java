// Stand-in game: the frame buffer the game composes each frame into (int RGB pixels).
package unnamed;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import net.runelite.api.MainBufferProvider;

class GameBuffer implements MainBufferProvider
{
	final BufferedImage image;
	private final int[] pixels;

	GameBuffer(int width, int height)
	{
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
	}

	@Override public int[] getPixels() { return pixels; }
	@Override public int getWidth() { return image.getWidth(); }
	@Override public int getHeight() { return image.getHeight(); }
	@Override public Image getImage() { return image; }
}
