package net.runelite.client.plugins.slopscape;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * The area a slopscape panel lays itself out in: the modal widget's bounds when they are large enough,
 * else the full canvas. Also tracks which windows are shown or docked this frame, and the panels' own
 * hit tests.
 */
public final class ModalArea
{
	/** The inset kept between the area's edge and a window. */
	static final int MARGIN = 4;

	/** The smallest width and height a modal's bounds may have to be used instead of the canvas. */
	static final int MIN = 160;

	private ModalArea()
	{
	}

	/** The widget's bounds clipped to the canvas if they are at least {@link #MIN} each way; else the full {@code canvasW} × {@code canvasH}. */
	static Rectangle of(Rectangle widget, int canvasW, int canvasH)
	{
		Rectangle canvas = new Rectangle(0, 0, canvasW, canvasH);
		if (widget == null)
		{
			return canvas;
		}

		Rectangle r = widget.intersection(canvas);
		// An empty intersection, or one under MIN either way, falls back to the canvas. A modal
		// 150 wide uses the whole canvas.
		return r.isEmpty() || r.width < MIN || r.height < MIN ? canvas : r;
	}

	/** The top-left of a {@code w} × {@code h} window centred in {@code area}, never above or left of it. */
	static Point centred(Rectangle area, int w, int h)
	{
		// A window larger than the area starts at the area's edge. For an area 300 wide and w =
		// 400, the x offset is 0, not -50.
		return new Point(area.x + Math.max(0, (area.width - w) / 2),
			area.y + Math.max(0, (area.height - h) / 2));
	}

	/** Room inside the margin, at least 1. */
	static int roomW(Rectangle area)
	{
		// An area 5 wide gives max(1, -3) = 1.
		return Math.max(1, area.width - 2 * MARGIN);
	}

	static int roomH(Rectangle area)
	{
		return Math.max(1, area.height - 2 * MARGIN);
	}

	/**
	 * A window filling the area inside the margin, at least {@code minW} × {@code minH}, never larger than
	 * the canvas, and moved back onto the canvas when it would run off it. A null area means the canvas.
	 */
	static Rectangle phoneWindow(Rectangle area, int canvasW, int canvasH, int minW, int minH)
	{
		Rectangle a = area != null ? area : new Rectangle(0, 0, canvasW, canvasH);
		// minW wins over the area, but the canvas cap wins over minW. With an area 100 wide, minW
		// 200 and canvas 150, w is 150.
		int w = Math.min(Math.max(minW, a.width - 2 * MARGIN), Math.max(1, canvasW));
		int h = Math.min(Math.max(minH, a.height - 2 * MARGIN), Math.max(1, canvasH));
		// Since w never exceeds the canvas, this pulls the window back on. The outer max keeps x
		// at 0 when the canvas width is 0.
		int x = Math.max(0, Math.min(a.x + MARGIN, canvasW - w));
		int y = Math.max(0, Math.min(a.y + MARGIN, canvasH - h));
		return new Rectangle(x, y, w, h);
	}

	/** A shown window's bounds, and when it was last reported. An entry older than {@link #SHOWN_MS}
	 *  counts as closed. */
	private static final class Shown
	{
		final Rectangle bounds;
		final boolean typing;
		final long at;

		Shown(Rectangle bounds, boolean typing, long at)
		{
			this.bounds = bounds;
			this.typing = typing;
			this.at = at;
		}
	}

	/** How long a reported window counts as open without being reported again. */
	static final long SHOWN_MS = 300;

	/**
	 * Keyed by owner, so a newer report from the same owner replaces its older one.
	 */
	private static final Map<Object, Shown> SHOWN = new ConcurrentHashMap<>();
	/** The docked windows' bounds, kept apart from {@link #SHOWN}. */
	private static final Map<Object, Shown> DOCKED = new ConcurrentHashMap<>();
	/** Each open panel's own hit test. */
	private static final Map<Object, BiPredicate<Integer, Integer>> OVER = new ConcurrentHashMap<>();

	/** The owner draws a window this frame; {@code typing} when it takes key input. */
	static void shown(Object owner, Rectangle bounds, boolean typing)
	{
		// Outside PHONE mode nothing is recorded, so windowOpen and openWindow find no shown
		// window.
		if (SlopStyle.PHONE && owner != null && bounds != null && !bounds.isEmpty())
		{
			// Stores a copy, so later changes to the caller's rectangle do not move the entry.
			SHOWN.put(owner, new Shown(new Rectangle(bounds), typing, System.currentTimeMillis()));
		}
	}

	/** The owner draws a docked window this frame. */
	static void docked(Object owner, Rectangle bounds)
	{
		if (SlopStyle.PHONE && owner != null && bounds != null && !bounds.isEmpty())
		{
			DOCKED.put(owner, new Shown(new Rectangle(bounds), false, System.currentTimeMillis()));
		}
	}

	/** The owner's window is no longer docked. */
	static void undocked(Object owner)
	{
		if (owner != null)
		{
			DOCKED.remove(owner);
		}
	}

	/** The owner posts its hit test, kept until {@link #notOver} removes it. */
	static void over(Object owner, BiPredicate<Integer, Integer> contains)
	{
		if (owner != null && contains != null)
		{
			OVER.put(owner, contains);
		}
	}

	/** The panel is not open: its hit test is dropped. */
	static void notOver(Object owner)
	{
		if (owner != null)
		{
			OVER.remove(owner);
		}
	}

	/** Whether any posted hit test contains the point. */
	static boolean overAt(int x, int y)
	{
		for (BiPredicate<Integer, Integer> c : OVER.values())
		{
			if (c.test(x, y))
			{
				return true;
			}
		}
		return false;
	}

	/** Whether any panel has posted a hit test. */
	static boolean anyOver()
	{
		return !OVER.isEmpty();
	}

	/** Whether any shown (not docked) window is open right now. */
	static boolean windowOpen()
	{
		// Also prunes expired entries, through union.
		return union(SHOWN) != null;
	}

	/** The owner closed its window, without waiting out {@link #SHOWN_MS}. */
	static void hidden(Object owner)
	{
		if (owner != null)
		{
			SHOWN.remove(owner);
		}
	}

	/** The union of every open window, shown and docked, as {@code {x, y, w, h}}, or null when none is
	 *  open. */
	public static int[] openWindow()
	{
		Rectangle u = union(SHOWN);
		Rectangle d = union(DOCKED);
		// Either union may be null, and the result is null only when both are.
		u = u == null ? d : d == null ? u : u.union(d);
		return u == null ? null : new int[]{u.x, u.y, u.width, u.height};
	}

	/** Every open shown window's bounds as packed {@code x,y,width,height} quadruples; empty when none
	 *  is open. */
	public static int[] windowRects()
	{
		long now = System.currentTimeMillis();
		List<Rectangle> rs = new ArrayList<>();
		for (Shown s : SHOWN.values())
		{
			// Expired entries are skipped here but not removed.
			if (now - s.at <= SHOWN_MS)
			{
				rs.add(s.bounds);
			}
		}
		int[] out = new int[rs.size() * 4];
		for (int i = 0; i < rs.size(); i++)
		{
			Rectangle r = rs.get(i);
			out[i * 4] = r.x;
			out[i * 4 + 1] = r.y;
			out[i * 4 + 2] = r.width;
			out[i * 4 + 3] = r.height;
		}
		return out;
	}

	/** The union of the map's fresh windows; expired entries are removed here. */
	private static Rectangle union(Map<Object, Shown> map)
	{
		Rectangle u = null;
		long now = System.currentTimeMillis();
		for (Map.Entry<Object, Shown> e : map.entrySet())
		{
			Shown s = e.getValue();
			if (now - s.at > SHOWN_MS)
			{
				// Two-argument remove drops the entry only if it is still this stale one. An
				// owner's fresh report made during the scan stays.
				map.remove(e.getKey(), s);
				continue;
			}
			// The first bounds are copied so the stored rectangle is never handed out.
			u = u == null ? new Rectangle(s.bounds) : u.union(s.bounds);
		}
		return u;
	}

	/** Whether an open window takes key input. */
	public static boolean isTyping()
	{
		long now = System.currentTimeMillis();
		for (Shown s : SHOWN.values())
		{
			// Expired entries are ignored here but not removed.
			if (s.typing && now - s.at <= SHOWN_MS)
			{
				return true;
			}
		}
		return false;
	}
}
