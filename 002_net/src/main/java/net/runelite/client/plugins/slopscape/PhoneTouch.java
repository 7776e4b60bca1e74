package net.runelite.client.plugins.slopscape;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * Routes presses on a phone layout to the controls of whichever window was drawn last under the
 * finger. All state is static and guarded by LOCK, so drawing code and input code may run on
 * different threads.
 */
public final class PhoneTouch
{
	/** How far past the window's edge a press is still routed to the window. */
	static final int CLOSE_OUT = 8;
	/** How long a frame's report stays valid before the window stops being there. */
	static final long STALE_MS = 300L;
	/** Slowest release that still flings, in pixels a millisecond. */
	static final double FLING_MIN = 0.3;
	static final double FLING_MAX = 6.0;
	/** Exponential decay of a fling's speed, in milliseconds. */
	static final double TAU = 325.0;
	/** Where a fling stops being worth moving for. */
	static final double FLING_STOP = 0.02;
	/** How far back the release is read before deciding where the drag was going. */
	static final long VELOCITY_MS = 100L;
	/** Speed above which a press on a coasting list only stops it. */
	static final double FLING_VISIBLE = 0.05;
	public static final int EXACT = 0;
	public static final int GROWS = 1;
	/** The time source; replaceable so expiry can be driven by hand. */
	static LongSupplier clock = System::currentTimeMillis;
	private static final Object LOCK = new Object();

	/**
	 * One declared control. The first flag is set only for close buttons, and pick prefers flagged
	 * rows over any unflagged one.
	 */
	private static final class Target
	{
		final Rectangle drawn;
		final Rectangle touch;
		final boolean first;

		Target(Rectangle drawn, Rectangle touch, boolean first)
		{
			this.drawn = drawn;
			this.touch = touch;
			this.first = first;
		}
	}

	/** A scrolling panel or a slider's bar left behind by this frame's code. */
	private static final class Region
	{
		final String id;
		final Rectangle view;
		/** The list's scroll bar, or a slider's track. */
		final Rectangle bar;
		final int max;
		final int scroll;
		final boolean slider;

		Region(String id, Rectangle view, Rectangle bar, int max, int scroll, boolean slider)
		{
			this.id = id;
			this.view = view;
			this.bar = bar;
			this.max = max;
			this.scroll = scroll;
			this.slider = slider;
		}

		/**
		 * The grip touch a drag begins on, grown to touch size so it does not
		 * need millimetre precision.
		 */
		Rectangle thumbTouch()
		{
			if (max <= 0 || slider)
			{
				return null;
			}
			return grow(SlopStyle.thumb(SlopStyle.track(bar), bar.height + max, scroll),
				SlopStyle.TOUCH);
		}

		/**
		 * Whether a press lands on a list's panel or bar. Sliders never match here.
		 */
		boolean contains(int x, int y)
		{
			return !slider && (view.contains(x, y) || bar.contains(x, y));
		}
	}

	/** A press on a slider's bar, tracking the x it currently points at. */
	private static final class Slide
	{
		final String id;
		final Rectangle track;
		final int max;
		int x;

		Slide(Region r, int x)
		{
			id = r.id;
			track = r.bar;
			max = r.max;
			this.x = x;
		}
	}

	/**
	 * Double-buffered per window: building fills during a frame and becomes targets when the next
	 * frame starts, so a press is matched against a complete frame.
	 */
	private static final class Frame
	{
		final Rectangle bounds;
		long at;
		List<Target> targets = new ArrayList<>();
		List<Target> building = new ArrayList<>();

		// Regions flip with the frame like the targets, but regions() also
		// includes those already reported in the frame being built.
		Map<String, Region> regions = new LinkedHashMap<>();
		Map<String, Region> buildingRegions = new LinkedHashMap<>();

		Frame(Rectangle bounds)
		{
			this.bounds = bounds;
		}

		/**
		 * Falls back to the frame being built while no finished frame has declared anything, such
		 * as the very first frame.
		 */
		List<Target> targets()
		{
			return targets.isEmpty() ? building : targets;
		}

		Map<String, Region> regions()
		{
			Map<String, Region> m = new LinkedHashMap<>(regions);
			m.putAll(buildingRegions);
			return m;
		}

		/**
		 * Grows the top and right edges by CLOSE_OUT, where the close button sits, while the left
		 * and bottom edges stay put.
		 */
		boolean reaches(int x, int y)
		{
			return new Rectangle(bounds.x, bounds.y - CLOSE_OUT,
				bounds.width + CLOSE_OUT, bounds.height + CLOSE_OUT).contains(x, y);
		}
	}

	/** A finger held down on a list. */
	private static final class Gesture
	{
		final String id;
		final boolean thumb;
		final int startY;
		final int startScroll;
		final int max;
		final int span;
		/**
		 * Ring buffers of the last 32 samples; older samples are overwritten, and velocity() only
		 * reads the newest 100 ms anyway.
		 */
		final long[] times = new long[32];
		final int[] ys = new int[32];
		int samples;
		int y;

		Gesture(Region r, boolean thumb, int y, long t)
		{
			id = r.id;
			this.thumb = thumb;
			startY = y;
			startScroll = r.scroll;
			max = r.max;

			Rectangle track = SlopStyle.track(r.bar);
			// Distance the thumb can travel along its track, at least 1 so target() never divides
			// by zero.
			span = Math.max(1, track.height - SlopStyle.thumb(track, r.bar.height + r.max, r.scroll).height);
			sample(y, t);
		}

		void sample(int y, long t)
		{
			this.y = y;
			times[samples % times.length] = t;
			ys[samples % ys.length] = y;
			samples++;
		}

		/** Where the drag holds the list, for the screen Y it is sitting on now. */
		int target()
		{
			int dy = y - startY;
			// For a thumb drag, finger pixels are scaled to scroll pixels: with max 300 and span
			// 100, moving down 10 px scrolls 30.
			return thumb
				? startScroll + (int) Math.round(dy * (double) max / span)
				// dragging the content up moves further down: finger and content move as one
				: startScroll - dy;
		}

		/**
		 * Pixels a millisecond the list is moving by when the finger leaves. Read
		 * over only the last stretch of the drag, or one stray frame at the start
		 * of the gesture drowns out where the release actually pointed.
		 */
		double velocity()
		{
			// samples is at least 1, because the constructor records the press.
			int last = (samples - 1) % times.length;
			long tLast = times[last];
			int n = Math.min(samples, times.length);

			int oldest = last;
			for (int k = 1; k < n; k++)
			{
				int i = (samples - 1 - k) % times.length;
				if (tLast - times[i] > VELOCITY_MS)
				{
					break;
				}
				oldest = i;
			}

			long dt = tLast - times[oldest];
			// a release this close to the last sample is all noise
			return dt < 8 ? 0 : (ys[last] - ys[oldest]) / (double) dt;
		}
	}

	/** A list still coasting after the finger has left it. */
	private static final class Fling
	{
		final String id;
		final int from;
		final double v;
		final long start;

		Fling(String id, int from, double v, long start)
		{
			this.id = id;
			this.from = from;
			this.v = v;
			this.start = start;
		}

		double speed(long now)
		{
			return Math.abs(v) * Math.exp(-(now - start) / TAU);
		}

		/** Where the list has coasted to by now. */
		int at(long now)
		{
			// The integral of the decaying speed, so the whole coast tends to v * TAU: a 2 px/ms
			// release travels about 650 px, and about 411 px of it by 325 ms.
			return from + (int) Math.round(v * TAU * (1 - Math.exp(-(now - start) / TAU)));
		}
	}

	/**
	 * Keys are copies of the caller's bounds, so later changes to the caller's Rectangle cannot
	 * move an entry within the map.
	 */
	private static final Map<Rectangle, Frame> FRAMES = new HashMap<>();
	private static Frame current;

	private static Gesture gesture;
	private static Fling fling;
	private static Slide slide;

	// A released slider's value, held until that slider is next reported.
	private static Object[] slideHold;

	private PhoneTouch()
	{
	}

	/**
	 * Starts the frame a window's controls are about to declare. Keyed by the
	 * window's bounds, so two windows side by side do not share a layer.
	 */
	static void frame(Rectangle bounds)
	{
		if (!SlopStyle.PHONE || bounds == null || bounds.isEmpty())
		{
			return;
		}

		synchronized (LOCK)
		{
			long now = clock.getAsLong();
			// a window not drawn for a while has been closed
			FRAMES.values().removeIf(f -> now - f.at > STALE_MS);

			// one frame per window, reused while the window keeps its bounds
			Rectangle key = new Rectangle(bounds);
			// New bounds make a new Frame; the old one lingers until it is STALE_MS old.
			Frame f = FRAMES.computeIfAbsent(key, Frame::new);
			f.targets = f.building;
			f.building = new ArrayList<>();
			f.regions = f.buildingRegions;
			f.buildingRegions = new LinkedHashMap<>();
			f.at = now;
			current = f;
		}
	}

	/** Declares a control's drawn rectangle: inside the window, on the exact ink. */
	static void target(Rectangle r)
	{
		add(r, false);
	}

	/** Declares a window's close button, whose touch reaches into the window's corner. */
	static void close(Rectangle r)
	{
		add(r, true);
	}

	private static void add(Rectangle drawn, boolean whole)
	{
		if (!SlopStyle.PHONE || drawn == null || drawn.isEmpty())
		{
			return;
		}

		synchronized (LOCK)
		{
			Frame f = current;
			// A control outside the window being built is dropped, since the window could never
			// route a press to it.
			if (f == null || !f.bounds.intersects(drawn))
			{
				return;
			}

			Rectangle drawnClip = new Rectangle(drawn);
			Rectangle touch = whole
				? cornerTouch(f.bounds, drawnClip)
				: keepInside(grow(drawnClip, SlopStyle.TOUCH), f.bounds);
			// The touch is joined with the visible part of the drawn rect, so clamping the grown
			// touch can never leave part of the control unreachable.
			f.building.add(new Target(drawnClip,
				touch.union(drawnClip.intersection(f.bounds)), whole));
		}
	}

	/**
	 * Pulls a touch rect back inside its dialog. On each axis where the rect fits
	 * it is shifted inside; the result is then clipped to the dialog.
	 */
	static Rectangle keepInside(Rectangle touch, Rectangle dialog)
	{
		Rectangle m = new Rectangle(touch);
		if (m.width <= dialog.width)
		{
			// With a dialog at 0..100 and a touch at x -5 and 20 wide, the touch moves to x 0
			// instead of losing 5 px.
			m.x = Math.max(dialog.x, Math.min(m.x, dialog.x + dialog.width - m.width));
		}
		if (m.height <= dialog.height)
		{
			m.y = Math.max(dialog.y, Math.min(m.y, dialog.y + dialog.height - m.height));
		}
		return m.intersection(dialog);
	}

	/**
	 * Touch area for a close button: the dialog's top-right corner, reaching
	 * CLOSE_OUT past its edges, joined with the grown button and cut off no
	 * further than CLOSE_OUT right of the dialog.
	 */
	static Rectangle cornerTouch(Rectangle dialog, Rectangle corner)
	{
		int right = dialog.x + dialog.width + CLOSE_OUT;
		Rectangle t = new Rectangle(dialog.x + dialog.width - SlopStyle.TOUCH,
			dialog.y - CLOSE_OUT,
			SlopStyle.TOUCH + CLOSE_OUT,
			SlopStyle.TOUCH + CLOSE_OUT);
		t = t.union(grow(corner, SlopStyle.TOUCH));
		// Only the right edge is capped; a grown button may still widen the area leftward or
		// downward.
		t.width = Math.min(t.width, right - t.x);
		return t;
	}

	/**
	 * Reports a scrolling panel, and returns where it should be scrolled to this
	 * frame. Pass the value back into the column it offsets: the panel keeps its
	 * place there, and honours a drag's intention rather than the pointer's last
	 * pixel. With no panel under the finger this is the value unchanged.
	 *
	 * @param bar the panel's scroll bar; the panel itself is used when null
	 */
	static int list(String id, Rectangle view, Rectangle bar, int max, int scroll)
	{
		if (!SlopStyle.PHONE || view == null)
		{
			return scroll;
		}

		// a negative max means nothing to scroll
		max = Math.max(0, max);
		synchronized (LOCK)
		{
			long now = clock.getAsLong();
			int s = scroll;

			// A live drag wins over a coast on the same list, and either overrides the caller's
			// own scroll value.
			if (gesture != null && gesture.id.equals(id))
			{
				s = gesture.target();
			}
			else if (fling != null && fling.id.equals(id))
			{
				s = fling.at(now);
				// The coast ends at either end of the list or once it slows below FLING_STOP; a
				// zero-speed fling therefore holds for one report and then clears.
				if ((fling.v < 0 && s <= 0)
					|| (fling.v > 0 && s >= max)
					|| fling.speed(now) < FLING_STOP)
				{
					fling = null;
				}
			}
			s = Math.max(0, Math.min(s, max));

			if (current != null)
			{
				// Recorded with the clamped value, so later presses size the thumb from what is
				// actually drawn.
				current.buildingRegions.put(id,
					new Region(id, new Rectangle(view),
						new Rectangle(bar != null ? bar : view), max, s, false));
			}
			return s;
		}
	}

	/**
	 * Reports a slider's bar, and returns the value it should hold this frame.
	 *
	 * @param zone the slider's drawn area, which its touch is grown from
	 * @param max  the highest notch
	 */
	static int slider(String id, Rectangle zone, Rectangle track, int max, int value)
	{
		if (!SlopStyle.PHONE || zone == null || track == null)
		{
			return value;
		}

		max = Math.max(0, max);
		synchronized (LOCK)
		{
			int v = value;

			if (slide != null && slide.id.equals(id))
			{
				// While held, the value follows the finger instead of the caller.
				v = notch(slide.track, slide.max, slide.x);
			}
			else if (slideHold != null && slideHold[0].equals(id))
			{
				v = (Integer) slideHold[1];
				slideHold = null;
			}
			v = Math.max(0, Math.min(v, max));

			if (current != null)
			{
				current.buildingRegions.put(id,
					new Region(id, new Rectangle(zone), new Rectangle(track), max, v, true));
			}
			return v;
		}
	}

	/** Whether a finger is currently dragging this slider. */
	static boolean sliding(String id)
	{
		synchronized (LOCK)
		{
			return slide != null && slide.id.equals(id);
		}
	}

	/**
	 * The notch a point along a slider's track sets: the track is divided evenly
	 * across the notches.
	 */
	static int notch(Rectangle track, int max, int x)
	{
		if (max <= 0 || track.width <= 0)
		{
			return 0;
		}
		// With a track from x 100 to 300 and max 4, a press at 150 gives 50*4/200 = 1.
		return Math.max(0, Math.min(max, Math.round((float) ((x - track.x) * max) / track.width)));
	}

	/** A finger or mouse was pressed (0), moved or released (2) on the canvas. */
	public static boolean touch(int type, int x, int y)
	{
		synchronized (LOCK)
		{
			long now = clock.getAsLong();

			// A press resets any drag, slide or coast, even when it lands outside every window.
			if (type == 0)
			{
				// starting anything new stops what was coasting
				fling = null;
				gesture = null;
				slide = null;

				Frame f = frameAt(x, y);
				if (f == null)
				{
					// nothing we made is asking for this press
					return false;
				}

				// Sliders are checked before lists, so a slider inside a scrolling panel takes the
				// press.
				Region slider = sliderAt(f, x, y);
				if (slider != null)
				{
					slide = new Slide(slider, x);
					return true;
				}

				// the thumb wins over the scrollpane under it -- it is what is on top
				Region thumb = null, under = null;
				// Regions are visited in report order, so the last match of each kind wins.
				for (Region r : f.regions().values())
				{
					Rectangle tt = r.thumbTouch();
					if (tt != null && tt.contains(x, y))
					{
						thumb = r;
					}
					if (r.contains(x, y))
					{
						under = r;
					}
				}

				Region r = thumb != null ? thumb : under;
				if (r != null)
				{
					gesture = new Gesture(r, thumb != null, y, now);
				}
				// our window but not a list: the press is consumed all the same, so
				// it does not drill through to whatever is behind the window
				return true;
			}

			if (slide != null)
			{
				slide.x = x;
				if (type == 2)
				{
					// hold the notch the finger actually lifted from
					slideHold = new Object[]{slide.id, notch(slide.track, slide.max, x)};
					slide = null;
				}
				return true;
			}

			if (gesture == null)
			{
				return frameAt(x, y) != null;
			}

			gesture.sample(y, now);

			if (type == 2)
			{
				Gesture g = gesture;
				gesture = null;

				// off the other end from where the finger went
				double v = -g.velocity();
				// where the drag agreed to hold -- not a pixel further
				int from = Math.max(0, Math.min(g.target(), g.max));

				// Even a zero-speed fling is created so the next list() report returns from, the
				// position the drag settled on.
				if (g.thumb || Math.abs(v) < FLING_MIN || g.max <= 0)
				{
					// a thumb goes where you put it, not where you were throwing it,
					// and a held still finger stops dead whatever it had been doing
					fling = new Fling(g.id, from, 0, now);
				}
				else
				{
					fling = new Fling(g.id, from, Math.signum(v) * Math.min(FLING_MAX, Math.abs(v)), now);
				}
			}
			return true;
		}
	}

	/**
	 * Returns where the pointer should actually land, inside the window it is on.
	 * <p>
	 * Null is returned while a fling is still moving the list under a real press.
	 */
	public static int[] snap(int x, int y)
	{
		synchronized (LOCK)
		{
			Frame f = frameAt(x, y);
			if (f == null)
			{
				return new int[]{x, y};
			}

			long now = clock.getAsLong();
			// Only a coast still visibly moving, on a list in this window, swallows the press.
			if (fling != null && fling.speed(now) >= FLING_VISIBLE
				&& f.regions().containsKey(fling.id))
			{
				// a press on a list that is still coasting only stops it
				fling = null;
				return null;
			}

			List<Target> ts = f.targets();
			// Nine ints per target, in the layout pick reads.
			int[] packed = new int[ts.size() * 9];
			int i = 0;
			for (Target t : ts)
			{
				packed[i++] = t.drawn.x;
				packed[i++] = t.drawn.y;
				packed[i++] = t.drawn.width;
				packed[i++] = t.drawn.height;
				packed[i++] = t.touch.x;
				packed[i++] = t.touch.y;
				packed[i++] = t.touch.width;
				packed[i++] = t.touch.height;
				packed[i++] = t.first ? 1 : 0;
			}
			return pick(packed, x, y);
		}
	}

	/** Whether a window will take a press at this point. */
	public static boolean onWindow(int x, int y)
	{
		synchronized (LOCK)
		{
			return frameAt(x, y) != null;
		}
	}

	/**
	 * The same answer for callers who have no Rectangle to give. Packed as x, y,
	 * width, height and a grow flag (1 grows the touch to touch size), five to a target.
	 */
	public static int[] snapAmong(int[] targets, int x, int y)
	{
		// Trailing ints short of a full group of five are ignored, and these rows are never
		// flagged as preferred.
		int n = targets == null ? 0 : targets.length / 5;
		int[] packed = new int[n * 9];
		for (int i = 0; i < n; i++)
		{
			Rectangle d = new Rectangle(targets[i * 5], targets[i * 5 + 1],
				targets[i * 5 + 2], targets[i * 5 + 3]);
			Rectangle t = targets[i * 5 + 4] == GROWS ? grow(d, SlopStyle.TOUCH) : d;
			System.arraycopy(new int[]{d.x, d.y, d.width, d.height, t.x, t.y, t.width, t.height, 0}, 0, packed, i * 9, 9);
		}
		return pick(packed, x, y);
	}

	/**
	 * {@link #snapAmong}, with the dialog rectangle each grown touch rect is clamped
	 * to, so the grow does not spill past a dialog's border.
	 * <p>
	 * Nine ints per target: drawn x y w h, the grow flag, then the dialog x y w h. A
	 * target whose dialog rect has no width or height is not clamped.
	 */
	public static int[] snapAmongIn(int[] targets, int x, int y)
	{
		int n = targets == null ? 0 : targets.length / 9;
		int[] packed = new int[n * 9];
		for (int i = 0; i < n; i++)
		{
			int o = i * 9;
			Rectangle d = new Rectangle(targets[o], targets[o + 1], targets[o + 2], targets[o + 3]);
			Rectangle t = d;
			if (targets[o + 4] == GROWS)
			{
				t = grow(d, SlopStyle.TOUCH);
				if (targets[o + 7] > 0 && targets[o + 8] > 0)
				{
					t = keepInside(t, new Rectangle(targets[o + 5], targets[o + 6],
						targets[o + 7], targets[o + 8])).union(d);
				}
			}
			System.arraycopy(new int[]{d.x, d.y, d.width, d.height, t.x, t.y, t.width, t.height, 0}, 0, packed, o, 9);
		}
		return pick(packed, x, y);
	}

	/** Widens a rectangle to at least the given size on each axis, about its centre. */
	static Rectangle grow(Rectangle r, int pad)
	{
		// symmetric about the centre, so a clamp to a dialog shaves the same
		// from both sides instead of shifting the whole pad to one end
		int w = Math.max(r.width, pad);
		int h = Math.max(r.height, pad);
		// Never shrinks: a 10 px side grown to 24 gains 7 px on each side, and with an odd
		// difference the extra pixel goes right or below.
		return new Rectangle(r.x - (w - r.width) / 2, r.y - (h - r.height) / 2, w, h);
	}

	/**
	 * Where the press should actually land, against the packed rows it was given
	 * (drawn x y w h, touch x y w h, preferred flag). A press on a drawn rect stays
	 * where it is; otherwise it moves into the nearest target whose touch holds it,
	 * preferred targets first.
	 */
	static int[] pick(int[] packed, int x, int y)
	{
		int stride = 9;
		int n = packed.length / stride;
		for (int i = 0; i < n; i++)
		{
			int o = i * stride;
			if (new Rectangle(packed[o], packed[o + 1], packed[o + 2], packed[o + 3]).contains(x, y))
			{
				return new int[]{x, y};
			}
		}

		// nearest drawn rect among the touches holding the press; unflagged ones
		// carry a large penalty so a flagged one always wins
		long best = Long.MAX_VALUE;
		Rectangle win = null;
		for (int i = 0; i < n; i++)
		{
			int o = i * stride;
			Rectangle touch = new Rectangle(packed[o + 4], packed[o + 5], packed[o + 6], packed[o + 7]);
			if (!touch.contains(x, y))
			{
				continue;
			}
			Rectangle d = new Rectangle(packed[o], packed[o + 1], packed[o + 2], packed[o + 3]);
			// Distance to the nearest pixel of the drawn rect, zero on an axis the press already
			// lies within.
			long dx = x < d.x ? d.x - x : x >= d.x + d.width ? x - (d.x + d.width - 1) : 0;
			long dy = y < d.y ? d.y - y : y >= d.y + d.height ? y - (d.y + d.height - 1) : 0;
			long d2 = (packed[o + 8] != 0 ? 0 : 1L << 40) + dx * dx + dy * dy;
			// Strict less-than keeps the earliest row on a tie.
			if (d2 < best)
			{
				best = d2;
				win = d;
			}
		}
		if (win == null)
		{
			// nothing for us comes near here: let the press go where it was going
			return new int[]{x, y};
		}
		return new int[]{inside(x, win.x, win.width), inside(y, win.y, win.height)};
	}

	private static int inside(int v, int from, int len)
	{
		// clamp into the span, up to 2px clear of its edges, less on small spans
		int in = Math.min(2, (len - 1) / 2);
		// A 10 px span keeps results within from+2..from+7, a 3 px span within its middle pixel,
		// and a 1 px span at from.
		return Math.max(from + in, Math.min(v, from + len - 1 - in));
	}

	/**
	 * The slider whose touch holds this press, unless another target's drawn rect
	 * lies under it.
	 */
	private static Region sliderAt(Frame f, int x, int y)
	{
		for (Region r : f.regions().values())
		{
			if (!r.slider)
			{
				continue;
			}

			// the grown touch, kept inside the window, plus the slider itself
			if (!keepInside(grow(r.view, SlopStyle.TOUCH), f.bounds).union(r.view).contains(x, y))
			{
				continue;
			}
			boolean other = false;
			for (Target t : f.targets())
			{
				// The slider's own target is skipped by comparing rects, so a button drawn over
				// its grown touch keeps the press.
				other |= t.drawn.contains(x, y) && !t.drawn.equals(r.view);
			}
			if (!other)
			{
				return r;
			}
		}
		return null;
	}

	/**
	 * Everything the newest window can grab, as drawn-then-touch rect pairs. Empty
	 * until a frame has been reported.
	 */
	public static int[] areas()
	{
		synchronized (LOCK)
		{
			Frame best = newest();
			if (best == null)
			{
				return new int[0];
			}

			List<Rectangle[]> out = new ArrayList<>();
			for (Target t : best.targets())
			{
				out.add(new Rectangle[]{t.drawn, t.touch});
			}
			// sliders are regions rather than targets, so their touch is added here
			for (Region r : best.regions().values())
			{
				if (r.slider)
				{
					out.add(new Rectangle[]{r.view,
						keepInside(grow(r.view, SlopStyle.TOUCH), best.bounds).union(r.view)});
				}
			}

			// Eight ints per pair: drawn x y w h, then touch x y w h.
			int[] packed = new int[out.size() * 8];
			for (int i = 0; i < out.size(); i++)
			{
				Rectangle d = out.get(i)[0], t = out.get(i)[1];
				System.arraycopy(new int[]{d.x, d.y, d.width, d.height,
					t.x, t.y, t.width, t.height}, 0, packed, i * 8, 8);
			}
			return packed;
		}
	}

	private static Frame newest()
	{
		long now = clock.getAsLong();
		Frame best = null;
		for (Frame f : FRAMES.values())
		{
			if (now - f.at <= STALE_MS && (best == null || f.at > best.at))
			{
				best = f;
			}
		}
		return best;
	}

	private static Frame frameAt(int x, int y)
	{
		long now = clock.getAsLong();
		Frame best = null;
		for (Frame f : FRAMES.values())
		{
			// Among the windows that reach the point, the one drawn most recently wins, since it
			// is on top.
			if (now - f.at <= STALE_MS && f.reaches(x, y) && (best == null || f.at > best.at))
			{
				best = f;
			}
		}
		return best;
	}

	/**
	 * Every scrolling panel and slider of the newest window, as id=value/max, or
	 * "none".
	 */
	public static String lists()
	{
		synchronized (LOCK)
		{
			// only the newest window's regions: older ones belong to older
			// frames and no longer agree with what is on screen
			Frame best = newest();
			StringBuilder sb = new StringBuilder();
			for (Region r : best == null ? new ArrayList<Region>() : new ArrayList<>(best.regions().values()))
			{
				// One entry per region, such as "log=40/300", separated by spaces.
				sb.append(sb.length() == 0 ? "" : " ").append(r.id).append('=')
					.append(r.scroll).append('/').append(r.max);
			}
			return sb.length() == 0 ? "none" : sb.toString();
		}
	}

	/** Drops everything this class has been told. */
	static void reset()
	{
		synchronized (LOCK)
		{
			FRAMES.clear();
			current = null;
			gesture = null;
			fling = null;
			slide = null;
			slideHold = null;
		}
	}
}
