package net.runelite.client.plugins.slopscape;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.runelite.client.game.ItemManager;
import net.runelite.client.game.SpriteManager;
import net.runelite.client.util.AsyncBufferedImage;

/**
 * Loads and draws perk glyphs.
 *
 * <p>Art is loaded asynchronously; {@link #ready(PerkGlyphData.Glyph)} stays
 * false until the glyph's picture has arrived.
 */
public class PerkGlyphs
{
	public static final int SIZE = 16;
	// Overlay marks are half the glyph's width and height.
	private static final int MARK = SIZE / 2;

	// One precomposed layer is drawn behind each glyph, chosen by its brightness:
	// - a dark glyph gets a light rim one pixel wider all round,
	// - a light glyph gets a dark drop shadow offset down-right.
	private static final int SHADOW_ARGB = SlopStyle.alpha(SlopStyle.SHADOW, 150).getRGB();
	private static final int LIGHT_ARGB = SlopStyle.alpha(SlopStyle.PARCHMENT, 120).getRGB();
	static final int DARK_LUMA = 64;

	private final SpriteManager sprites;
	private final ItemManager items;
	private final Map<String, BufferedImage> cache = new ConcurrentHashMap<>();
	private final Map<String, Boolean> requested = new ConcurrentHashMap<>();

	public PerkGlyphs(SpriteManager sprites, ItemManager items)
	{
		this.sprites = sprites;
		this.items = items;
	}

	public boolean ready(PerkGlyphData.Glyph glyph)
	{
		return glyph != null && picture(glyph.kind, glyph.ref, SIZE) != null;
	}

	/** Draws a glyph, plus its small overlay mark when it has one. */
	public void draw(Graphics2D g, PerkGlyphData.Glyph glyph, int x, int y)
	{
		draw(g, glyph, x, y, SIZE);
	}

	/** Draws the glyph at an explicit size. */
	public void draw(Graphics2D g, PerkGlyphData.Glyph glyph, int x, int y, int size)
	{
		if (glyph == null)
		{
			return;
		}
		BufferedImage main = picture(glyph.kind, glyph.ref, size);
		if (main == null && size != SIZE)
		{
			// Until the requested size has loaded, the 16px art is drawn
			// centred in its place.
			main = picture(glyph.kind, glyph.ref, SIZE);
			if (main != null)
			{
				// For example, 32px requested with only 16px loaded draws at x+8, y+8. The overlay
				// then uses MARK, 8px.
				x += (size - SIZE) / 2;
				y += (size - SIZE) / 2;
				size = SIZE;
			}
		}
		plate(g, main, x, y);
		if (glyph.overlayKind != null)
		{
			// The mark sits in the bottom-right corner, half the drawn size.
			int mark = size == SIZE ? MARK : size / 2;
			plate(g, picture(glyph.overlayKind, glyph.overlayRef, mark),
				x + size - mark, y + size - mark);
		}
	}

	private static void plate(Graphics2D g, BufferedImage img, int x, int y)
	{
		if (img == null)
		{
			return;
		}
		Plate p = plateOf(img);
		if (p.dark) // light rim one pixel larger, centred behind it
		{
			g.drawImage(p.image, x - 1, y - 1, null);
		}
		else // drop shadow offset a pixel down-right, behind it
		{
			g.drawImage(p.image, x + 1, y + 1, null);
		}
		g.drawImage(img, x, y, null);
	}

	/** The precomposed rim or shadow layer for one image. */
	private static final class Plate
	{
		final BufferedImage image;
		final boolean dark;

		Plate(BufferedImage image, boolean dark)
		{
			this.image = image;
			this.dark = dark;
		}
	}

	private static final java.util.Map<BufferedImage, Plate> PLATES = new WeakHashMap<>();

	/**
	 * Synchronized because WeakHashMap is not thread-safe. Weak keys let a plate go once its image
	 * is no longer referenced.
	 */
	private static synchronized Plate plateOf(BufferedImage img)
	{
		Plate p = PLATES.get(img);
		if (p == null)
		{
			boolean dark = isDark(img);
			int w = img.getWidth();
			int h = img.getHeight();
			BufferedImage shaded;
			if (dark)
			{
				// Each visible pixel paints a 3x3 block shifted by +1, so the rim reaches one
				// pixel past every edge. A 16x16 glyph gives an 18x18 rim, drawn at x-1, y-1.
				shaded = new BufferedImage(w + 2, h + 2, BufferedImage.TYPE_INT_ARGB);
				for (int yy = 0; yy < h; yy++)
				{
					for (int xx = 0; xx < w; xx++)
					{
						if ((img.getRGB(xx, yy) >>> 24) <= 0)
						{
							continue;
						}
						for (int oy = 0; oy <= 2; oy++)
						{
							for (int ox = 0; ox <= 2; ox++)
							{
								shaded.setRGB(xx + ox, yy + oy, LIGHT_ARGB);
							}
						}
					}
				}
			}
			else
			{
				shaded = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				int shadowAlpha = SHADOW_ARGB >>> 24;
				for (int yy = 0; yy < h; yy++)
				{
					for (int xx = 0; xx < w; xx++)
					{
						int a = img.getRGB(xx, yy) >>> 24;
						if (a > 0)
						{
							// Only SHADOW_ARGB's alpha is used, so shadow pixels are black. For
							// example, a=255 and shadowAlpha=150 give alpha 150.
							shaded.setRGB(xx, yy, Math.min(255, a * shadowAlpha / 255) << 24);
						}
					}
				}
			}
			p = new Plate(shaded, dark);
			PLATES.put(img, p);
		}
		return p;
	}

	/** Average visible brightness: dark art needs the rim lighter. */
	static boolean isDark(BufferedImage img)
	{
		long sum = 0;
		int n = 0;
		for (int yy = 0; yy < img.getHeight(); yy++)
		{
			for (int xx = 0; xx < img.getWidth(); xx++)
			{
				int argb = img.getRGB(xx, yy);
				// Near-transparent pixels (alpha 32 or less) are left out. An image with no
				// counted pixel is treated as light.
				if ((argb >>> 24) > 32)
				{
					// Luma weights 0.299/0.587/0.114 in thousandths. Pure red 255 gives 76, which
					// is not dark.
					sum += (299 * ((argb >> 16) & 255)
						+ 587 * ((argb >> 8) & 255)
						+ 114 * (argb & 255)) / 1000;
					n++;
				}
			}
		}
		return n > 0 && (sum / n) < DARK_LUMA;
	}

	private BufferedImage picture(String kind, int ref, int size)
	{
		String key = kind + ":" + ref + ":" + size;
		BufferedImage done = cache.get(key);
		if (done != null)
		{
			// A 1x1 image from fit marks art with no size. It is reported as missing for good and
			// never requested again.
			return done.getWidth() <= 1 ? null : done;
		}
		// At most one load is started per kind, ref and size. Until its callback fills the cache,
		// this returns null.
		if (requested.putIfAbsent(key, Boolean.TRUE) == null)
		{
			if (PerkGlyphData.ITEM.equals(kind))
			{
				AsyncBufferedImage ai = items.getImage(ref);
				ai.onLoaded(() -> cache.put(key, fit(ai, size)));
			}
			else
			{
				sprites.getSpriteAsync(ref, 0, img -> cache.put(key, fit(img, size)));
			}
		}
		return null;
	}

	/** Scales to fit the square without distortion, centred. */
	static BufferedImage fit(BufferedImage src, int size)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		// A zero-size source yields the 1x1 marker that picture treats as missing.
		if (w <= 0 || h <= 0)
		{
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
		// For example, 32x20 into 16 gives sc=0.5 and a 16x10 result, centred 3px down.
		double sc = Math.min(size / (double) w, size / (double) h);
		int dw = Math.max(1, (int) Math.round(w * sc));
		int dh = Math.max(1, (int) Math.round(h * sc));
		Graphics2D g = out.createGraphics();
		try
		{
			// Copy the scaled pixels as they are, alpha included.
			g.setComposite(AlphaComposite.Src);
			Image scaled = src.getScaledInstance(dw, dh, Image.SCALE_AREA_AVERAGING);
			g.drawImage(scaled, (size - dw) / 2, (size - dh) / 2, null);
		}
		finally
		{
			g.dispose();
		}
		return out;
	}
}
