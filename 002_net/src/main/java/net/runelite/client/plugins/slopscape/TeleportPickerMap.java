package net.runelite.client.plugins.slopscape;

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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The world map for the teleport picker: 64x64-tile map squares stored as encoded images in
 * {@code teleport-map.bin}, decoded on demand and kept in a bounded LRU cache, then scaled to
 * screen size at draw time.
 */
public class TeleportPickerMap
{
	private static final Logger log = LoggerFactory.getLogger(TeleportPickerMap.class);
	static final String RESOURCE = "teleport-map.bin";

	private static final int MAGIC = 0x53535450; // "SSTP"
	private static final int CACHE = 96; // decoded squares kept

	private volatile boolean ready;
	private volatile boolean missing;
	private final WikiMapTiles wiki = new WikiMapTiles();
	private final TeleportMapOverlay overlay = new TeleportMapOverlay();
	private Font creditFont;
	private volatile boolean credited;
	private int tilePixels = 4;
	private byte[] blob;
	// (plane << 16) | (rx << 8) | ry -> {byte offset, byte length}
	private final Map<Integer, int[]> index = new HashMap<>();
	/**
	 * Access order makes get refresh an entry, so removeEldestEntry evicts the least recently used
	 * square beyond CACHE.
	 */
	private final Map<Integer, BufferedImage> decoded = new LinkedHashMap<Integer, BufferedImage>(
		128, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, BufferedImage> eldest)
		{
			return size() > CACHE;
		}
	};
	/**
	 * Guarded by the class lock in shared().
	 */
	private static TeleportPickerMap shared;
	private volatile boolean loading;

	public static synchronized TeleportPickerMap shared()
	{
		if (shared == null)
		{
			shared = new TeleportPickerMap();
		}
		return shared;
	}

	/** Loads the map pack on a background thread so the caller isn't stalled; does nothing if
	 * it is loaded, missing or already loading. */
	public synchronized void loadAsync()
	{
		if (ready || missing || loading)
		{
			return;
		}
		loading = true;
		// A daemon thread does not keep the JVM alive if loading is still running at exit.
		Thread t = new Thread(this::load, "teleport-map-load");
		t.setDaemon(true);
		t.start();
	}

	private void load()
	{
		try (InputStream in = TeleportPickerMap.class.getResourceAsStream(RESOURCE))
		{
			if (in == null)
			{
				log.warn("Teleport picker: no {} in the client (built without the map dump?)", RESOURCE);
				missing = true;
				return;
			}
			loadFrom(in.readAllBytes());
		}
		catch (IOException | RuntimeException e)
		{
			log.warn("Teleport picker: can't read {}", RESOURCE, e);
			missing = true;
			return;
		}
		// The overlay and wiki layers load their own resources once the pack is in.
		overlay.loadResource();
		wiki.loadResource();
	}

	public void setFonts(Font small, Font large)
	{
		creditFont = small;
		overlay.setFonts(small, large);
	}

	/** The destination overlay drawn over the map. */
	TeleportMapOverlay overlay()
	{
		return overlay;
	}

	/** The OSRS Wiki map tile layer. */
	WikiMapTiles wiki()
	{
		return wiki;
	}

	/** Whether the last draw showed the wiki credit. */
	public boolean creditShown()
	{
		return credited;
	}

	void loadFrom(byte[] pack) throws IOException
	{
		DataInputStream d = new DataInputStream(new ByteArrayInputStream(pack));
		// Layout: magic, version 1, px per tile, square count, then count triples of key, offset
		// and length, then the image bytes that offsets index into.
		if (d.readInt() != MAGIC || d.readInt() != 1)
		{
			log.warn("Teleport picker: {} has an unknown format", RESOURCE);
			missing = true;
			return;
		}
		int scale = d.readInt();
		int count = d.readInt();
		Map<Integer, int[]> idx = new HashMap<>();
		for (int i = 0; i < count; i++)
		{
			idx.put(d.readInt(), new int[]{d.readInt(), d.readInt()});
		}
		byte[] rest = d.readAllBytes();
		// Written under the lock square() reads them with; ready is set after, so a reader that
		// sees ready also sees the index.
		synchronized (this)
		{
			this.tilePixels = scale;
			this.index.putAll(idx);
			this.blob = rest;
		}
		ready = true;
		log.info("Teleport picker: map pack of {} squares ({} KB, {} px per tile)", count, rest.length / 1024, scale);
	}

	public boolean isReady()
	{
		return ready;
	}

	/** True once loading failed or found no usable resource. */
	public boolean isMissing()
	{
		return missing;
	}

	public int pxPerTile()
	{
		return tilePixels;
	}

	private static int key(int plane, int rx, int ry)
	{
		// rx and ry must be in 0..255 or they spill into neighbouring fields. Plane 1, rx 50, ry
		// 50 gives 0x13232.
		return (plane << 16) | (rx << 8) | ry;
	}

	/** True if either the requested plane or the ground plane has the square, since draw
	 * falls back to the ground plane. */
	public boolean covers(int x, int z, int level)
	{
		// x >> 6 turns a tile into its 64-tile square: x 3222 is square 50.
		return ready && (index.containsKey(key(level, x >> 6, z >> 6)) || index.containsKey(key(0, x >> 6, z >> 6)));
	}

	/** Decodes a square on demand and memoizes it in the bounded LRU. Shifts above 0 are
	 * halved copies of the next finer level ({@link #shiftFor}). The returned image is shared
	 * and must not be written to. */
	private synchronized BufferedImage square(int plane, int rx, int ry, int shift)
	{
		int k = key(plane, rx, ry);
		// The shift sits above the 20 bits of key, so shift 0 caches under the plain key.
		int ck = (shift << 20) | k;
		BufferedImage img = decoded.get(ck);
		if (img == null && index.containsKey(k))
		{
			if (shift == 0)
			{
				int[] e = index.get(k);
				try
				{
					// A decode failure is not cached, so the square is retried on the next call.
					img = ImageIO.read(new ByteArrayInputStream(blob, e[0], e[1]));
				}
				catch (IOException ex)
				{
					img = null;
				}
			}
			else
			{
				// The lock is reentrant, so a shift-2 request decodes and caches shift 1 and shift
				// 0 on the way.
				img = halve(square(plane, rx, ry, shift - 1)); // reuse the finer level's decode
			}
			if (img != null)
			{
				decoded.put(ck, img);
			}
		}
		return img;
	}

	/** 2x2 box downsample: each output pixel is the rounded average of four source pixels. */
	static BufferedImage halve(BufferedImage src)
	{
		if (src == null)
		{
			return null;
		}
		// An odd width or height drops the last column or row.
		int w = src.getWidth() / 2, h = src.getHeight() / 2;
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int a = src.getRGB(2 * x, 2 * y), b = src.getRGB(2 * x + 1, 2 * y);
				int c = src.getRGB(2 * x, 2 * y + 1), d = src.getRGB(2 * x + 1, 2 * y + 1);
				int rgb = 0;
				for (int sh = 0; sh <= 16; sh += 8)
				{
					int sum = ((a >> sh) & 255) + ((b >> sh) & 255) + ((c >> sh) & 255) + ((d >> sh) & 255);
					// Adding 2 before dividing rounds to nearest: 1+2+2+2 = 7 gives 2. Only the
					// three colour bytes are kept.
					rgb |= ((sum + 2) / 4) << sh;
				}
				dst.setRGB(x, y, rgb);
			}
		}
		return dst;
	}

	/** Downsample level for a draw at this scale: each step halves the pixels per tile, taken
	 * only while the halved resolution still covers the displayed tile size and stays at least
	 * one pixel per tile; at most two steps. */
	int shiftFor(double tilePx)
	{
		int shift = 0;
		// With 4 px per tile, tilePx 1.5 gives shift 1 (2 ≥ 1.5, but 1 < 1.5) and tilePx 0.5 gives
		// shift 2.
		while (shift < 2 && tilePixels >> (shift + 1) >= tilePx && tilePixels >> (shift + 1) >= 1)
		{
			shift++;
		}
		return shift;
	}

	/**
	 * Draws the map squares centred on (cx, cz) at {@code tilePx} display pixels per tile,
	 * clipped to {@code area}. Squares missing on the requested plane fall back to the ground
	 * plane. The wiki tiles and the destination overlay are drawn on top. Returns whether any
	 * square was drawn (false while loading).
	 */
	public boolean draw(Graphics2D g, Rectangle area, double cx, double cz, int level, double tilePx)
	{
		if (!ready)
		{
			return false;
		}
		double midX = area.x + area.width / 2.0, midY = area.y + area.height / 2.0;
		// Two spare tiles each side so squares partly outside the area are still drawn.
		int halfW = (int) Math.ceil(area.width / (2 * tilePx)) + 2;
		int halfH = (int) Math.ceil(area.height / (2 * tilePx)) + 2;
		// The floor before >> 6 keeps negative coordinates rounding down to the square below.
		int rx0 = (int) Math.floor(cx - halfW) >> 6, rx1 = (int) Math.floor(cx + halfW) >> 6;
		int ry0 = (int) Math.floor(cz - halfH) >> 6, ry1 = (int) Math.floor(cz + halfH) >> 6;

		int shift = shiftFor(tilePx);
		Shape clip = g.getClip();
		Object hint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.clipRect(area.x, area.y, area.width, area.height);
		boolean any = false;
		for (int rx = rx0; rx <= rx1; rx++)
		{
			for (int ry = ry0; ry <= ry1; ry++)
			{
				// Level 0 is only looked up once; higher levels try their own plane, then the
				// ground plane.
				BufferedImage img = level > 0 ? square(level, rx, ry, shift) : null;
				if (img == null)
				{
					img = square(0, rx, ry, shift);
				}
				if (img == null)
				{
					continue;
				}
				// Edges from the absolute world tile boundaries: abutting squares round to the
				// same pixel lines, so no seams appear at non-integer tilePx.
				double left = midX + (rx * 64 - cx) * tilePx - tilePx / 2;
				// Screen y grows downward while z grows upward, so a square's top edge is its
				// highest row, ry*64 + 63. The half tile centres each tile on its coordinate.
				double top = midY - (ry * 64 + 63 - cz) * tilePx - tilePx / 2;
				int x0 = (int) Math.round(left), y0 = (int) Math.round(top);
				int x1 = (int) Math.round(left + 64 * tilePx);
				int y1 = (int) Math.round(top + 64 * tilePx);
				g.drawImage(img, x0, y0, x1 - x0, y1 - y0, null);
				any = true;
			}
		}
		g.setClip(clip);
		// With no earlier hint, bilinear interpolation stays set.
		if (hint != null)
		{
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
		if (any)
		{
			// Layers above the map squares: the wiki tiles, then the destination overlay.
			int wikiTiles = wiki.draw(g, area, cx, cz, level, tilePx);
			overlay.draw(g, area, cx, cz, level, tilePx);
			// Only updated when squares were drawn, so creditShown keeps the previous draw's
			// answer otherwise.
			credited = wikiTiles > 0;
			if (credited)
			{
				credit(g, area);
			}
		}
		return any;
	}

	/** Bottom-right attribution for the wiki tiles, on a translucent shadow background. */
	private void credit(Graphics2D g, Rectangle area)
	{
		Font f = creditFont != null ? creditFont : g.getFont();
		FontMetrics fm = g.getFontMetrics(f);
		Shape clip = g.getClip();
		g.clipRect(area.x, area.y, area.width, area.height);
		String text = "Map tiles: OSRS Wiki (CC BY-NC-SA)";
		int pw = fm.stringWidth(text) + 6, ph = fm.getHeight();
		int px = area.x + area.width - pw, py = area.y + area.height - ph;
		g.setColor(SlopStyle.alpha(SlopStyle.SHADOW, 120));
		g.fillRect(px, py, pw, ph);
		SlopStyle.shadowText(g, f, text, px + 3, py + ph - fm.getDescent(), SlopStyle.WHITE);
		g.setClip(clip);
	}
}
