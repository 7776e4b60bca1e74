package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared top-centre button bar: one strip of round orbs, each a glyph
 * with a gold border when active. Any plugin registers a {@link Source}
 * producing {@link Button}s; this class owns the layout (fixed 33px cells),
 * the drawing, hit-testing and tooltips, so callers only supply data and
 * handlers.
 *
 * <p>Order is the registration {@code order} int (lowest first), with the
 * owner key breaking ties.
 */
public final class SlopButtonBar
{
	public static final int SIZE = 33;
	public static final int ICON = 22;
	public static final int INSET = 3;
	public static final int SPACING = 4;

	private SlopButtonBar() {}

	/** One button. Built by the source each pass — it is a model, not a view. */
	public static final class Button
	{
		final String key, label;
		List<String> detail = Collections.emptyList();
		Painter icon;
		String text;
		boolean active, ready;
		double cooldown;
		/**
		 * Non-null defaults mean drawing and click handling never need null checks.
		 */
		Runnable onClick = () -> {};
		Map<String, Runnable> menu = Collections.emptyMap();

		public Button(String key, String label)
		{
			this.key = key;
			this.label = label;
		}

		public Button detail(List<String> lines) { detail = lines; return this; }
		/** Paints the glyph into the given square. */
		public Button icon(Painter p) { icon = p; return this; }
		/** A cached icon image, drawn centred. */
		public Button icon(BufferedImage img)
		{
			icon = img == null ? null : (g, r) -> g.drawImage(img,
				r.x + (r.width - img.getWidth()) / 2, r.y + (r.height - img.getHeight()) / 2, null);
			return this;
		}
		/** Short glyph text, drawn when there is no icon or during a cooldown. */
		public Button text(String t) { text = t; return this; }
		public Button active(boolean on) { active = on; return this; }
		public Button ready(boolean on) { ready = on; return this; }
		/** Cooldown 0..1 remaining, drawn as a dark depleting wedge. */
		public Button cooldown(double left) { cooldown = left; return this; }
		/** Left click. */
		public Button onClick(Runnable r) { onClick = r; return this; }
		/** Right-click menu entry; options appear in registration order. */
		public Button menu(String option, Runnable action)
		{
			// The shared empty map is immutable, so the first entry swaps in a LinkedHashMap to
			// keep registration order.
			if (menu.isEmpty()) menu = new LinkedHashMap<>();
			menu.put(option, action);
			return this;
		}

		public String key() { return key; }
		public String label() { return label; }
	}

	/** Produces the current buttons; called each time the bar is collected. */
	public interface Source
	{
		List<Button> buttons();
	}

	/** Paints a glyph into the given square. */
	public interface Painter
	{
		void paint(Graphics2D g, Rectangle r);
	}

	private static final class Entry
	{
		final int order;
		final Source source;

		Entry(int order, Source source)
		{
			this.order = order;
			this.source = source;
		}
	}

	/**
	 * Concurrent map, so register and unregister may run while collect() copies the entries.
	 */
	private static final Map<String, Entry> SOURCES = new ConcurrentHashMap<>();
	/** The plate's canvas rect this frame; empty while the bar is hidden. */
	static volatile Rectangle occupied = new Rectangle();

	// ----- window suppression ---------------------------------------------------
	// Windows drawn over the bar register a cover here; no tooltip is shown
	// for a point any cover holds.
	interface Cover
	{
		boolean covers(int x, int y);
	}

	static final Map<Object, Cover> COVERS = new ConcurrentHashMap<>();

	public static void register(String owner, int order, Source source)
	{
		// Registering again under the same owner replaces that owner's earlier source.
		SOURCES.put(owner, new Entry(order, source));
	}

	public static void unregister(String owner)
	{
		SOURCES.remove(owner);
	}

	/** Buttons from every source, in bar order; one failing source is skipped. */
	public static List<Button> collect()
	{
		// The entries are snapshotted before sorting, so later map changes do not affect this
		// pass.
		List<Map.Entry<String, Entry>> entries = new ArrayList<>(SOURCES.entrySet());
		entries.sort((a, b) -> a.getValue().order != b.getValue().order
			? Integer.compare(a.getValue().order, b.getValue().order)
			: a.getKey().compareTo(b.getKey()));
		List<Button> out = new ArrayList<>();
		for (Map.Entry<String, Entry> e : entries)
		{
			try
			{
				List<Button> list = e.getValue().source.buttons();
				if (list != null) out.addAll(list);
			}
			catch (RuntimeException ignored) {}
		}
		return out;
	}

	// ----- geometry ---------------------------------------------------------------

	/** The plate size for {@code n} orbs (fixed cells, zero for none). */
	public static Dimension size(int n)
	{
		// For 3 orbs: 3*2 + 3*33 + 2*4 = 113 wide, and 33 + 6 = 39 high.
		return n <= 0 ? new Dimension(0, 0)
			: new Dimension(INSET * 2 + n * SIZE + (n - 1) * SPACING, SIZE + INSET * 2);
	}

	/** Cell rects at local coordinates — stable regardless of which orbs are active. */
	public static List<Rectangle> layout(int n)
	{
		List<Rectangle> out = new ArrayList<>(n);
		for (int i = 0; i < n; i++)
			out.add(new Rectangle(INSET + i * (SIZE + SPACING), INSET, SIZE, SIZE));
		return out;
	}

	/** The orb under a plate-local point (circular hit area), or -1. */
	public static int at(List<Rectangle> rects, int lx, int ly)
	{
		for (int i = 0; i < rects.size(); i++)
		{
			Rectangle r = rects.get(i);
			double dx = lx - (r.x + r.width / 2.0), dy = ly - (r.y + r.height / 2.0);
			// The hit area is a circle of radius 17.5 for a 33px cell, so clicks in the square's
			// corners miss.
			if (dx * dx + dy * dy <= (r.width / 2.0 + 1) * (r.width / 2.0 + 1)) return i;
		}
		return -1;
	}

	// ----- drawing ----------------------------------------------------------------

	/** Draws the whole plate at (0,0) of the graphics origin. */
	public static void draw(Graphics2D g, List<Button> buttons, List<Rectangle> rects, java.awt.Point mouse,
		BufferedImage orbFrame, Font small)
	{
		SlopStyle.hints(g);
		Dimension d = size(buttons.size());
		Rectangle plate = new Rectangle(0, 0, d.width, d.height);
		g.setColor(SlopStyle.alpha(SlopStyle.BODY, 230));
		g.fillRect(plate.x, plate.y, plate.width, plate.height);
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawRect(plate.x, plate.y, plate.width - 1, plate.height - 1);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(plate.x + 1, plate.y + 1, plate.width - 3, plate.height - 3);

		int hover = mouse == null ? -1 : at(rects, mouse.x, mouse.y);
		// The loop is bounded by both lists, so a length mismatch draws only the shorter count.
		for (int i = 0; i < buttons.size() && i < rects.size(); i++)
			drawButton(g, buttons.get(i), rects.get(i), i, i == hover, orbFrame, small);
	}

	private static void drawButton(Graphics2D g, Button b, Rectangle r, int index, boolean hot,
		BufferedImage orbFrame, Font small)
	{
		SlopStyle.orb(g, r, orbFrame, hot);
		Rectangle inner = new Rectangle(r.x + (r.width - ICON) / 2, r.y + (r.height - ICON) / 2, ICON, ICON);
		if (b.icon != null)
		{
			// Shift the glyph so its alpha-weighted centroid sits at the cell
			// centre. Exact .5 centroids round down on even cells and up on
			// odd ones.
			Point shift = iconShift(b.icon, r, index);
			g.translate(shift.x, shift.y);
			b.icon.paint(g, inner);
			// The translation is undone so later drawing is not offset.
			g.translate(-shift.x, -shift.y);
		}
		if (b.cooldown > 0)
		{
			// A 2% floor keeps a nearly finished cooldown visible. The wedge starts at 12 o'clock,
			// and its negative extent sweeps clockwise.
			double frac = Math.max(0.02, Math.min(1, b.cooldown));
			g.setColor(SlopStyle.alpha(SlopStyle.SHADOW, 150));
			g.fill(new Arc2D.Double(r.x + 3, r.y + 3, r.width - 6, r.height - 6,
				90, -360 * frac, Arc2D.PIE));
		}
		if (b.active || b.ready)
		{
			int a = 255;
			if (b.ready)
			{
				long t = System.currentTimeMillis();
				// The ready pulse runs alpha from 120 to 230 with a period of about 2π*260 ≈ 1634
				// ms.
				a = 120 + (int) (110 * (0.5 + 0.5 * Math.sin(t / 260.0)));
			}
			g.setColor(SlopStyle.alpha(SlopStyle.GOLD, a));
			g.setStroke(new BasicStroke(2f));
			g.draw(new Ellipse2D.Double(r.x, r.y, r.width - 1, r.height - 1));
			// The stroke is reset to 1px so later outlines are not drawn 2px wide.
			g.setStroke(new BasicStroke(1f));
		}
		// Text replaces the icon only when there is no icon. During a cooldown it overlays the
		// icon, always in white.
		if (b.text != null && (b.icon == null || b.cooldown > 0))
		{
			SlopStyle.centred(g, small, b.text, r,
				b.cooldown > 0 ? SlopStyle.WHITE : b.ready ? SlopStyle.GOLD : SlopStyle.WHITE);
		}
	}

	/** The icon's alpha-weighted centroid offset from the cell centre, as a
	 * whole-pixel translation — see {@link #drawButton}. */
	static Point iconShift(Painter icon, Rectangle r, int index)
	{
		int w = r.width, h = r.height;
		// The icon is repainted into a scratch image of the cell's size on every call, so this
		// cost is paid per orb per frame.
		BufferedImage scratch = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D sg = scratch.createGraphics();
		try
		{
			SlopStyle.hints(sg);
			icon.paint(sg, new Rectangle((w - ICON) / 2, (h - ICON) / 2, ICON, ICON));
		}
		finally
		{
			sg.dispose();
		}
		double sum = 0, sx = 0, sy = 0;
		int minX = w, minY = h, maxX = -1, maxY = -1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int a = scratch.getRGB(x, y) >>> 24;
				if (a <= 0) continue;
				sum += a;
				// Pixels are weighted at their centres (+0.5), so a symmetric glyph that fills the
				// cell has its centroid exactly at the cell centre.
				sx += (x + 0.5) * a;
				sy += (y + 0.5) * a;
				minX = Math.min(minX, x);
				maxX = Math.max(maxX, x);
				minY = Math.min(minY, y);
				maxY = Math.max(maxY, y);
			}
		// A fully transparent icon is not shifted.
		if (sum <= 0) return new Point(0, 0);
		// The tie direction alternates by index, so neighbouring orbs split their half-pixel
		// shifts in opposite directions.
		boolean low = (index % 2 == 0);
		int dx = round(w / 2.0 - sx / sum, low), dy = round(h / 2.0 - sy / sum, low);
		// Never push the silhouette past the cell's padding ring.
		int margin = 3;
		// Clamped so the drawn pixels stay 3px inside the cell. For example, with w = 33 and maxX
		// = 28, dx is at most 33 - 3 - 1 - 28 = 1.
		dx = Math.max(margin - minX, Math.min(w - margin - 1 - maxX, dx));
		dy = Math.max(margin - minY, Math.min(h - margin - 1 - maxY, dy));
		return new Point(dx, dy);
	}

	private static int round(double v, boolean low)
	{
		double f = Math.floor(v);
		// The tolerance catches a .5 that floating point did not land on exactly.
		if (Math.abs(v - f - 0.5) < 1e-6) return (int) (low ? f : f + 1);
		return (int) Math.round(v);
	}

	/** Tooltip: label (+ optional grey detail lines), anchored under the orb. */
	public static void tooltip(Graphics2D g, Font small, Button b, Rectangle r, int canvasW, int canvasH)
	{
		List<String> lines = new ArrayList<>();
		lines.add(b.label);
		lines.addAll(b.detail);
		Rectangle size = SlopStyle.tooltipSize(g, small, lines);
		int x = r.x + r.width / 2 - size.width / 2;
		int y = r.y + r.height + 6;
		// The tooltip flips above the orb when it would overrun the canvas bottom.
		if (y + size.height > canvasH - 2) y = r.y - size.height - 6;
		// Grey is passed only when there are detail lines beneath the label.
		SlopStyle.tooltip(g, small, lines, lines.size() > 1 ? SlopStyle.GREY : null,
			x, y, canvasW, canvasH);
	}

	/** True if any registered window covers the point. */
	static boolean covered(int x, int y)
	{
		for (Cover c : COVERS.values())
			if (c.covers(x, y)) return true;
		return false;
	}
}
