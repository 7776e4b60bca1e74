// Stand-in game: sprite pixels (0 is transparent).
package unnamed;

import java.awt.Color;
import java.awt.image.BufferedImage;
import net.runelite.api.SpritePixels;

/**
 * Pixel 0 is transparent and any other becomes opaque; the outline paints each transparent pixel
 * that borders an opaque one sideways or vertically.
 */
class GameSprite implements SpritePixels
{
	private final int[] pixels;
	private final int width;
	private final int height;

	GameSprite(int[] pixels, int width, int height)
	{
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public int[] getPixels() { return pixels; }

	@Override
	public BufferedImage toBufferedImage()
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < width * height; i++)
		{
			img.setRGB(i % width, i / width, pixels[i] == 0 ? 0 : 0xff000000 | pixels[i]);
		}
		return img;
	}

	@Override
	public BufferedImage toBufferedOutline(Color color)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				if (pixels[y * width + x] == 0 && (set(x - 1, y) || set(x + 1, y) || set(x, y - 1) || set(x, y + 1)))
				{
					img.setRGB(x, y, color.getRGB());
				}
			}
		}
		return img;
	}

	private boolean set(int x, int y)
	{
		return x >= 0 && y >= 0 && x < width && y < height && pixels[y * width + x] != 0;
	}
}
