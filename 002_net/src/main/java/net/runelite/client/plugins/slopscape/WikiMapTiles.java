package net.runelite.client.plugins.slopscape;

import java.awt.Graphics2D;
import java.awt.Rectangle;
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
	 * Offline map tiles for the teleport picker, read from the bundled
	 * teleport-wiki-map.bin resource: one pack file holding an index and the
	 * encoded tile sheets.
	 */
	public class WikiMapTiles
	{
		private static final Logger log = LoggerFactory.getLogger(WikiMapTiles.class);

		static final String RESOURCE = "teleport-wiki-map.bin";
		static final String CREDIT = "Map tiles: OSRS Wiki (CC BY-NC-SA)";

		private static final int MAGIC = 0x53535457; // "SSTW"
		// decoded sheets kept in memory, least recently used dropped first
		private static final int CACHE = 48;

		private volatile boolean ready;
		private int tilePixels = 256;
		private byte[] blob;
		private final Map<Integer, int[]> index = new HashMap<>();    // key -> {offset,length}
		/**
		 * Access order, so a get also refreshes an entry. Past CACHE entries, the least recently
		 * used sheet is evicted.
		 */
		private final Map<Integer, BufferedImage> decoded = new LinkedHashMap<Integer, BufferedImage>(64, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, BufferedImage> eldest)
			{
				return size() > CACHE;
			}
		};

		/** read the bundled pack if there is one. a missing pack is an ordinary state, not an error */
		void loadResource()
		{
			try (InputStream in = WikiMapTiles.class.getResourceAsStream(RESOURCE))
			{
				if (in == null)
				{
					log.info("Teleport picker: no {} in the client, 8 and 16 px per tile enlarge the 4 px map", RESOURCE);
					return;
				}
				loadFrom(in.readAllBytes());
			}
			catch (IOException | RuntimeException e)
			{
				log.warn("Teleport picker: can't read {}", RESOURCE, e);
			}
		}

		/** feed a pack in directly, the same as the bundled file */
		void loadFrom(byte[] pack) throws IOException
		{
			DataInputStream d = new DataInputStream(new ByteArrayInputStream(pack));
			// Layout: magic, version 1, tile pixels, count, then count triples (key, offset,
			// length). The rest is the blob that the offsets index into.
			if (d.readInt() != MAGIC || d.readInt() != 1)
			{
				log.warn("Teleport picker: {} has an unknown format", RESOURCE);
				return;
			}
			int size = d.readInt();
			int count = d.readInt();
			Map<Integer, int[]> idx = new HashMap<>();
			for (int i = 0; i < count; i++)
			{
				idx.put(d.readInt(), new int[]{d.readInt(), d.readInt()});
			}
			byte[] rest = d.readAllBytes();
			// The index is merged, not cleared, and blob is replaced. decoded keeps any sheets it
			// already holds.
			synchronized (this)
			{
				tilePixels = size;
				index.putAll(idx);
				blob = rest;
			}
			// Set after the lock is released. Readers checking ready see the index and blob as
			// loaded.
			ready = true;
			log.info("Teleport picker: wiki map pack of {} tiles ({} KB)", count, rest.length / 1024);
		}

		public boolean isReady()
		{
			return ready;
		}

		public int tileCount()
		{
			return index.size();
		}

		/**
		 * Which sheet zoom to use for a view scale: 4 from 16 px per tile,
		 * 3 from 8 px, otherwise 0 for none.
		 */
		static int zoomFor(double tilePx)
		{
			if (tilePx >= 16)
			{
				return 4;
			}
			if (tilePx >= 8)
			{
				return 3;
			}
			return 0;
		}

		/** tiles per sheet side, by zoom: 32 at zoom 3 and 16 at zoom 4 */
		static int span(int zoom)
		{
			// zoom 3: 64 >> 1 = 32; zoom 4: 64 >> 2 = 16.
			return (64 >> (zoom - 2));
		}

		static int key(int zoom, int plane, int tx, int ty)
		{
			// Keys stay distinct only while plane is 0-3 and tx, ty are 0-4095.
			return (zoom << 26) | (plane << 24) | (tx << 12) | ty;
		}

		/** is there a real sheet for this map coordinate, at this zoom? */
		public boolean has(int zoom, int plane, int x, int z)
		{
			int s = span(zoom);
			// Converts a map coordinate to a sheet index. At zoom 3, x = 3200 gives sheet 100.
			return ready && index.containsKey(key(zoom, plane, Math.floorDiv(x, s), Math.floorDiv(z, s)));
		}

		// decoded under the same lock that loadFrom holds while it updates blob and index
		synchronized BufferedImage tile(int zoom, int plane, int tx, int ty)
		{
			final int k = key(zoom, plane, tx, ty);
			BufferedImage img = decoded.get(k);
			final int[] e = index.get(k);
			if (img == null && e != null)
			{
				try
				{
					// ImageIO.read can return null without throwing
					img = ImageIO.read(new ByteArrayInputStream(blob, e[0], e[1]));
				}
				catch (IOException ex)
				{
					img = null;
				}
				// A failed decode is not cached and is retried on each call.
				if (img != null)
				{
					decoded.put(k, img);
				}
			}
			return img;
		}

		/**
		 * Paint the tiles under the view. Returns how many were drawn.
		 */
		int draw(Graphics2D g, Rectangle area, double cx, double cz, int level, double tilePx)
		{
			final int zoom = zoomFor(tilePx);
			if (!ready || zoom == 0)
			{
				return 0;
			}
			final int s = span(zoom);

			final double midX = area.x + area.width / 2.0;
			final double midY = area.y + area.height / 2.0;
			// View half-size in map tiles plus 2 as a margin. A width of 400 at 8 px per tile
			// gives 25 + 2 = 27.
			final int halfW = (int) Math.ceil(area.width / (2 * tilePx)) + 2;
			final int halfH = (int) Math.ceil(area.height / (2 * tilePx)) + 2;
			final int tx0 = Math.floorDiv((int) Math.floor(cx - halfW), s);
			final int tx1 = Math.floorDiv((int) Math.floor(cx + halfW), s);
			final int ty0 = Math.floorDiv((int) Math.floor(cz - halfH), s);
			final int ty1 = Math.floorDiv((int) Math.floor(cz + halfH), s);

			final Shape clip = g.getClip();
			g.clipRect(area.x, area.y, area.width, area.height);
			int drawn = 0;
			for (int tx = tx0; tx <= tx1; tx++)
			{
				for (int ty = ty0; ty <= ty1; ty++)
				{
					// fall back to the ground plane where the level has no sheet
					BufferedImage img = level > 0 ? tile(zoom, level, tx, ty) : null;
					if (img == null)
					{
						img = tile(zoom, 0, tx, ty);
					}
					if (img == null)
					{
						continue;
					}
					// rounded at the ends rather than the size, so the sheets land
					// edge to edge without seams
					final double left = midX + (tx * s - cx) * tilePx - tilePx / 2;
					// Screen y runs opposite to map z, so a sheet's top edge is its highest row,
					// ty * s + s - 1.
					final double top = midY - (ty * s + s - 1 - cz) * tilePx - tilePx / 2;
					final int x0 = (int) Math.round(left);
					final int y0 = (int) Math.round(top);
					// With left = 10.4 and 32 tiles at 8.3 px, x1 = round(276.0) = 276, which is
					// exactly where the next sheet's x0 lands.
					final int x1 = (int) Math.round(left + s * tilePx);
					final int y1 = (int) Math.round(top + s * tilePx);
					g.drawImage(img, x0, y0, x1 - x0, y1 - y0, null);
					drawn++;
				}
			}
			// Restores the caller's clip that clipRect narrowed.
			g.setClip(clip);
			return drawn;
		}
	}
