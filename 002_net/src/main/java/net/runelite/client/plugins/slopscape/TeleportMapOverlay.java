package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Paints map icons and names onto the teleport picker, at the picker's level,
// window and tile scale.
//
// Everything is decoded from a pack shipped as a class resource; without the pack
// there is simply no overlay.
public class TeleportMapOverlay
{
	private static final Logger log = LoggerFactory.getLogger(TeleportMapOverlay.class);

	static final String RESOURCE = "teleport-map-overlay.bin";
	private static final int MAGIC = 0x5353544F; // "SSTO"

	static final class Icon
	{
		final int sprite, x, z;

		Icon(int sprite, int x, int z)
		{
			this.sprite = sprite;
			this.x = x;
			this.z = z;
		}
	}

	static final class Label
	{
		final int x, z, size, rgb;
		final String[] lines;

		Label(int x, int z, int size, int rgb, String text)
		{
			this.x = x;
			this.z = z;
			this.size = size;
			this.rgb = rgb;
			// Lines are split once here, not on each frame.
			this.lines = text.split("<br>"); // pre-split: this runs every frame
		}
	}

	private final Map<Integer, BufferedImage> sprites = new HashMap<>();
	// spatial index: packed (level, rx, rz) of the 64-tile region
	private final Map<Integer, List<Icon>> icons = new HashMap<>();
	private final Map<Integer, List<Label>> labels = new HashMap<>();
	/**
	 * Indexed by label size, which is clamped to 0..2 when drawing.
	 */
	private Font[] fonts; // by label size 0..2
	private volatile boolean ready;

	void setFonts(Font small, Font large)
	{
		// sizes 0 and 1 both use the small font
		fonts = new Font[] {small, small, large};
	}

	void loadResource()
	{
		try (InputStream in = TeleportMapOverlay.class.getResourceAsStream(RESOURCE))
		{
			if (in == null)
			{
				log.info("Teleport picker: no {} in the client, the map has no icons or names", RESOURCE);
				return;
			}
			// A malformed pack throwing a RuntimeException only logs, like a read failure.
			loadFrom(in.readAllBytes());
		}
		catch (IOException | RuntimeException e)
		{
			log.warn("Teleport picker: can't read {}", RESOURCE, e);
		}
	}

	void loadFrom(byte[] pack) throws IOException
	{
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(pack));
		// Layout: magic, version 1, sprites (id, length, PNG bytes), icons (sprite, x, z, plane
		// byte), labels (x, z, plane byte, size byte, rgb, UTF text).
		if (d.readInt() != MAGIC || d.readInt() != 1)
		{
			log.warn("Teleport picker: {} has an unknown format", RESOURCE);
			return;
		}
		Map<Integer, BufferedImage> spr = new HashMap<>();
		int n = d.readInt();
		for (int i = 0; i < n; i++)
		{
			int id = d.readInt();
			byte[] png = new byte[d.readInt()];
			d.readFully(png);
			// ImageIO gives null for unreadable image data; that sprite is dropped, and with it
			// every icon using it.
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
			if (img != null)
			{
				spr.put(id, img);
			}
		}
		Map<Integer, List<Icon>> ic = new HashMap<>();
		n = d.readInt();
		for (int i = 0; i < n; i++)
		{
			int sprite = d.readInt(), x = d.readInt(), z = d.readInt(), plane = d.readByte();
			// This keeps every stored icon's sprite present, which draw relies on when it looks
			// the sprite up.
			if (spr.containsKey(sprite)) // no icon without its sprite
			{
				ic.computeIfAbsent(key(plane, x, z), k -> new ArrayList<>()).add(new Icon(sprite, x, z));
			}
		}
		Map<Integer, List<Label>> lb = new HashMap<>();
		int ln = d.readInt();
		for (int i = 0; i < ln; i++)
		{
			int x = d.readInt(), z = d.readInt(), plane = d.readByte(), size = d.readByte(), rgb = d.readInt();
			String text = d.readUTF();
			lb.computeIfAbsent(key(plane, x, z), k -> new ArrayList<>()).add(new Label(x, z, size, rgb, text));
		}
		// Everything is decoded into local maps first. A truncated pack throws before this point,
		// so draw never sees a half-loaded pack.
		synchronized (this)
		{
			sprites.putAll(spr);
			icons.putAll(ic);
			labels.putAll(lb);
		}
		// Set only after the maps are filled, so draw paints nothing until then.
		ready = true;
		log.info("Teleport picker: map overlay of {} icons and {} names", n, ln);
	}

	public boolean isReady()
	{
		return ready;
	}

	private static int key(int plane, int x, int z)
	{
		// Plane goes above bit 16, the 64-tile region x in bits 8-15, region z in bits 0-7.
		// Example: key(0, 3200, 3200) = 50<<8 | 50 = 12850.
		return plane << 16 | (x >> 6) << 8 | (z >> 6);
	}

	// Icon and label counts of the region holding (x, z) on the given plane.
	synchronized int[] counts(int plane, int x, int z)
	{
		List<Icon> i = icons.get(key(plane, x, z));
		List<Label> l = labels.get(key(plane, x, z));
		return new int[] {i == null ? 0 : i.size(), l == null ? 0 : l.size()};
	}

	// Paints into `area` at level `level`, tiles of `tpx` pixels, centered on world
	// (cx, cz). Returns the numbers of icons and names drawn.
	synchronized int[] draw(Graphics2D g, Rectangle area, double cx, double cz, int level, double tpx)
	{
		if (!ready)
		{
			return new int[] {0, 0};
		}
		double midX = area.x + area.width / 2.0, midY = area.y + area.height / 2.0;
		// the window in tiles, with slack so edge content still draws
		int halfX = (int) Math.ceil(area.width / (2 * tpx)) + (int) Math.ceil(80 / tpx) + 2;
		int halfZ = (int) Math.ceil(area.height / (2 * tpx)) + (int) Math.ceil(40 / tpx) + 2;
		// Floored before the shift so negative coordinates fall into the lower region. Example: cx
		// 3200, halfX 86 gives regions 48 through 51.
		int rx0 = (int) Math.floor(cx - halfX) >> 6, rx1 = (int) Math.floor(cx + halfX) >> 6;
		int rz0 = (int) Math.floor(cz - halfZ) >> 6, rz1 = (int) Math.floor(cz + halfZ) >> 6;

		Shape clip = g.getClip();
		Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.clipRect(area.x, area.y, area.width, area.height);
		double iconScale = iconScale(tpx);
		// when zoomed out, overlapping icons are skipped
		boolean thin = tpx < 4;
		List<Rectangle> iconBoxes = new ArrayList<>();
		List<Label> names = new ArrayList<>();
		int nIcons = 0, nLabels = 0;

		for (int rx = rx0; rx <= rx1; rx++)
		{
			for (int rz = rz0; rz <= rz1; rz++)
			{
				// Built from region indexes directly, so it must stay in step with key().
				int k = level << 16 | rx << 8 | rz;
				List<Icon> ic = icons.get(k);
				if (ic != null)
				{
					for (Icon i : ic)
					{
						BufferedImage img = sprites.get(i.sprite);
						int w = Math.max(1, (int) Math.round(img.getWidth() * iconScale));
						int h = Math.max(1, (int) Math.round(img.getHeight() * iconScale));
						int sx = (int) Math.round(midX + (i.x - cx) * tpx) - w / 2;
						// Screen y grows downward, so world z is subtracted.
						int sy = (int) Math.round(midY - (i.z - cz) * tpx) - h / 2; // +z north
						Rectangle box = new Rectangle(sx, sy, w, h);
						if (!box.intersects(area) || (thin && overlapsAny(iconBoxes, box)))
						{
							continue;
						}
						g.drawImage(img, sx, sy, w, h, null);
						iconBoxes.add(box);
						nIcons++;
					}
				}
				List<Label> ls = labels.get(k);
				if (ls != null)
				{
					for (Label l : ls)
					{
						if (l.size >= minLabelSize(tpx))
						{
							names.add(l);
						}
					}
				}
			}
		}
		// bigger names claim their space first; greedy box placement
		names.sort(Comparator.comparingInt((Label l) -> -l.size)
			.thenComparingInt(l -> l.z).thenComparingInt(l -> l.x));
		List<Rectangle> nameBoxes = new ArrayList<>();
		for (Label l : names)
		{
			// Sizes outside 0..2 from the pack are clamped.
			Font f = fonts == null ? g.getFont() : fonts[Math.max(0, Math.min(2, l.size))];
			FontMetrics fm = g.getFontMetrics(f);
			int lineH = fm.getHeight() - 2;
			int wdt = 0;
			for (String s : l.lines)
			{
				wdt = Math.max(wdt, fm.stringWidth(s));
			}
			int hgt = lineH * l.lines.length;
			int sx = (int) Math.round(midX + (l.x - cx) * tpx) - wdt / 2;
			int sy = (int) Math.round(midY - (l.z - cz) * tpx) - hgt / 2;
			// The box gets 2 pixels of horizontal and 1 pixel of vertical margin, so names don't
			// touch.
			Rectangle box = new Rectangle(sx - 2, sy - 1, wdt + 4, hgt + 2);
			if (!box.intersects(area) || overlapsAny(nameBoxes, box))
			{
				continue;
			}
			nameBoxes.add(box);
			Color c = SlopStyle.rgb(l.rgb);
			int ly = sy + fm.getAscent() - 1;
			// each line centered on the widest
			for (String s : l.lines)
			{
				SlopStyle.shadowText(g, f, s, sx + (wdt - fm.stringWidth(s)) / 2, ly, c);
				ly += lineH;
			}
			nLabels++;
		}
		g.setClip(clip);
		if (hint != null)
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
		return new int[] {nIcons, nLabels};
	}

	// smaller icons as the tiles get smaller
	static double iconScale(double tpx)
	{
		return tpx >= 4 ? 1.0 : tpx >= 2 ? 0.75 : 0.5;
	}

	// only the bigger names as the tiles get smaller
	static int minLabelSize(double tpx)
	{
		return tpx >= 4 ? 0 : tpx >= 2 ? 1 : 2;
	}

	private static boolean overlapsAny(List<Rectangle> boxes, Rectangle box)
	{
		for (Rectangle b : boxes)
		{
			if (b.intersects(box))
			{
				return true;
			}
		}
		return false;
	}
}
