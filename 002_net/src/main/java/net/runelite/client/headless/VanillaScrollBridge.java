package net.runelite.client.headless;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drag and fling scrolling for the game's own scrollable widget layers.
 *
 * <p>Scrollable layers are collected from the widget tree by {@link #snapshot}. A touch on a
 * layer's content or its enlarged scrollbar area starts a gesture, which {@link #tick} applies
 * to the widget. A content drag released fast enough continues as an exponentially decaying
 * fling. All engine state is guarded by one lock.
 */
final class VanillaScrollBridge
{
	private static final Logger log = LoggerFactory.getLogger(VanillaScrollBridge.class);

	// Fling physics: velocities in px/ms, times in ms.
	static final double FLING_MIN = 0.3;
	/**
	 * Release speeds are capped here, so the longest glide is 6*325 = 1950 px.
	 */
	static final double FLING_MAX = 6.0;
	static final double TAU = 325.0;
	static final double FLING_STOP = 0.02;
	static final double FLING_VISIBLE = 0.05;
	static final long VELOCITY_MS = 100;
	static final int MAX_LAYERS = 16;
	private static final int BUDGET = 6000;

	// Scrollbar sprite ids: up arrow, down arrow, track.
	static final int UP = 773, DOWN = 788, TRACK = 792;
	// Horizontal window around the layer's right edge in which a scrollbar is accepted:
	// up to BAR_GAP px right of it, BAR_INSIDE px left of it.
	static final int BAR_GAP = 24;
	static final int BAR_INSIDE = 8;

	/** A scrollable layer: the widget that scrolls, its bar (if any), the content hit area,
	 *  the bar's touch area enlarged to the finger, the scroll offset at snapshot time, the
	 *  scroll travel {@link #max}, and the thumb's {@link #span} of track pixels. */
	static final class Layer
	{
		final Widget widget;
		final Widget bar;
		final Rectangle content, barTouch;
		final int scroll, max, span;

		Layer(Widget widget, Widget bar, Rectangle content, Rectangle barTouch, int scroll, int max, int span)
		{
			this.widget = widget;
			this.bar = bar;
			this.content = content;
			this.barTouch = barTouch;
			this.scroll = scroll;
			this.max = max;
			this.span = span;
		}

		boolean on(int x, int y)
		{
			// Used by stopsFling, so a touch on either the content or the bar area stops a fling.
			return content.contains(x, y) || (barTouch != null && barTouch.contains(x, y));
		}
	}

	/** A live one-finger gesture with a ring of recent samples for the release velocity.
	 *  A content drag moves the content 1:1 against the finger; a thumb drag maps the
	 *  finger's travel across the thumb's span onto the scroll travel. */
	static final class Gesture
	{
		final Layer layer;
		final boolean thumb;
		final int startY;
		int startScroll;
		final long[] times = new long[32];
		final int[] ys = new int[32];
		int samples, y;

		Gesture(Layer layer, boolean thumb, int y, long t)
		{
			this.layer = layer;
			this.thumb = thumb;
			this.startY = y;
			this.startScroll = layer.scroll;
			sample(y, t);
		}

		void sample(int y, long t)
		{
			this.y = y;
			times[samples % times.length] = t;
			ys[samples % ys.length] = y;
			samples++;
		}

		int target(int max)
		{
			int dy = y - startY;
			return thumb
				? startScroll + (int) Math.round((double) dy * max / Math.max(1, layer.span))
				: startScroll - dy;
		}

		/** Finger velocity in px/ms over the trailing {@link #VELOCITY_MS} window; 0 when
		 *  the samples span less than 8 ms. */
		double velocity()
		{
			int last = (samples - 1) % times.length;
			long tLast = times[last];
			int n = Math.min(samples, times.length);
			int oldest = last;
			for (int k = 1; k < n; k++) {
				// The ring keeps only the last 32 samples. k < n <= samples keeps the index
				// non-negative.
				int i = (samples - 1 - k) % times.length;
				// Walk back from the newest sample and stop at the first one older than
				// VELOCITY_MS, so oldest is the earliest sample still inside the window.
				if (tLast - times[i] > VELOCITY_MS)
					break;
				oldest = i;
			}
			long dt = tLast - times[oldest];
			// Windows under 8 ms give 0 so two near-simultaneous samples cannot yield a huge
			// speed. Example: y=300 at t=0 and y=200 at t=50 gives -2 px/ms.
			return dt < 8 ? 0.0 : (double) (ys[last] - ys[oldest]) / dt;
		}
	}

	/** A live fling in closed form: distance(t) = v*TAU*(1 - exp(-t/TAU)),
	 *  speed(t) = |v|*exp(-t/TAU). */
	static final class Fling
	{
		final Layer layer;
		final int from;
		final double v;
		final long start;

		Fling(Layer layer, int from, double v, long start)
		{
			this.layer = layer;
			this.from = from;
			this.v = v;
			this.start = start;
		}

		double speed(long now)
		{
			// With v=2 px/ms the speed falls below FLING_STOP after about 325*ln(100), roughly
			// 1500 ms.
			return Math.abs(v) * Math.exp(-(now - start) / TAU);
		}

		int at(long now)
		{
			// The total glide approaches v*TAU. With v=2 px/ms that is 650 px, and about 411 px of
			// it is covered after the first 325 ms.
			return from + (int) Math.round(v * TAU * (1 - Math.exp(-(now - start) / TAU)));
		}
	}

	// One lock for the whole engine.
	private static final Object LOCK = new Object();
	private static final Layer[] NONE = new Layer[0];
	private static volatile Layer[] layers = NONE;
	static LongSupplier clock = System::currentTimeMillis;
	/** Touch target size override; non-positive falls back to PhoneTouchBridge's size. */
	static int touchPx = -1;
	private static Gesture gesture;
	private static Fling fling;
	/** A released drag without a fling; its final target is applied on the next tick. */
	private static Gesture ending;

	private VanillaScrollBridge()
	{
	}

	/**
	 * Rebuild the layer list and return the touch rectangles (content, then bar if any,
	 * per layer) as flat x,y,w,h.
	 */
	static int[] snapshot(Client client)
	{
		List<Layer> found = new ArrayList<>();
		try {
			Widget[] roots = client.getWidgetRoots();
			if (roots != null) {
				// A one-element array, so every recursive call draws on the same node count.
				int[] budget = {BUDGET};
				Rectangle canvas = new Rectangle(0, 0, client.getCanvasWidth(), client.getCanvasHeight());
				for (Widget root : roots) {
					// An empty canvas passes null, which leaves bar touch areas unclipped.
					collect(root, canvas.isEmpty() ? null : canvas, 0, budget, found);
					if (found.size() >= MAX_LAYERS)
						break;
				}
			}
		} catch (RuntimeException e) {
			BridgeFaults.note("VanillaScrollBridge.snapshot", e);
			// A failure partway through the walk publishes no layers rather than a partial list.
			found.clear();
		}
		// The array is replaced whole and never changed after publishing. Because the field is
		// volatile, readers see the new array without taking the lock.
		layers = found.isEmpty() ? NONE : found.toArray(NONE);
		// At most two rectangles of four ints per layer. The array is trimmed when some layers
		// have no bar.
		int[] out = new int[found.size() * 8];
		int n = 0;
		for (Layer l : found) {
			n = put(out, n, l.content);
			if (l.barTouch != null)
				n = put(out, n, l.barTouch);
		}
		return n == out.length ? out : Arrays.copyOf(out, n);
	}

	private static int put(int[] out, int n, Rectangle r)
	{
		out[n++] = r.x;
		out[n++] = r.y;
		out[n++] = r.width;
		out[n++] = r.height;
		return n;
	}

	/** Depth-first walk collecting visible widgets whose scroll height exceeds their
	 *  height, limited by depth, a node budget and {@link #MAX_LAYERS}. */
	private static void collect(Widget w, Rectangle iface, int depth, int[] budget, List<Layer> found)
	{
		// Nodes past the depth limit consume no budget. Hidden nodes do consume it, and their
		// subtrees are skipped.
		if (w == null || depth > 24 || budget[0]-- <= 0 || found.size() >= MAX_LAYERS || w.isHidden())
			return;
		Rectangle b = w.getBounds();
		// Widgets with negative positions are not collected, but their children are still walked.
		if (b != null && b.width > 0 && b.height > 0 && b.x >= 0 && b.y >= 0
			&& w.getHeight() > 0 && w.getScrollHeight() > w.getHeight())
			found.add(layer(w, new Rectangle(b), iface));
		collectAll(w.getStaticChildren(), iface, false, depth, budget, found);
		collectAll(w.getDynamicChildren(), iface, false, depth, budget, found);
		collectAll(w.getNestedChildren(), iface, true, depth, budget, found);
	}

	private static void collectAll(Widget[] kids, Rectangle iface, boolean nested, int depth, int[] budget, List<Layer> found)
	{
		if (kids == null)
			return;
		for (Widget k : kids) {
			if (found.size() >= MAX_LAYERS || budget[0] <= 0)
				return;
			// A nested child with usable bounds starts a new interface rectangle;
			// static and dynamic children keep the enclosing one.
			Rectangle kb = nested && k != null ? k.getBounds() : null;
			collect(k, kb != null && kb.width > 0 && kb.height > 0 ? new Rectangle(kb) : iface, depth + 1, budget, found);
		}
	}

	/**
	 * @param b the layer's bounds
	 * @param iface the rectangle of the interface this layer lives under, or {@code null};
	 *              the bar's touch area is clipped to it
	 */
	static Layer layer(Widget w, Rectangle b, Rectangle iface)
	{
		// Example: scroll height 500 and height 200 give max 300.
		int max = Math.max(0, w.getScrollHeight() - w.getHeight());
		Widget bar = barOf(w, b);
		if (bar == null)
			return new Layer(w, null, b, null, w.getScrollY(), max, 1);
		Rectangle bb = bar.getBounds();
		// Widen the bar to at least the touch size, centered, clipped to the interface.
		int touch = touchPx();
		int tw = Math.max(bb.width, touch);
		// Example: a bar 16 px wide at x=400 with a touch size of 48 grows to x=384, width 48.
		Rectangle grown = new Rectangle(bb.x - (tw - bb.width) / 2, bb.y, tw, bb.height);
		if (iface != null)
			grown = grown.intersection(iface);
		// When clipping leaves nothing, the bar's own bounds are used.
		return new Layer(w, bar, b, grown.isEmpty() ? new Rectangle(bb) : grown, w.getScrollY(), max, span(bar, bb, w));
	}

	/** The layer's scrollbar: a static sibling of the layer, or else a static child of the
	 *  grandparent other than the parent, or one of that child's static children.
	 *  {@code null} when none is found. */
	static Widget barOf(Widget w, Rectangle b)
	{
		Widget parent = w.getParent();
		if (parent == null)
			return null;
		Widget best = closest(parent.getStaticChildren(), w, b, null);
		if (best == null && parent.getParent() != null) {
			Widget[] uncles = parent.getParent().getStaticChildren();
			if (uncles != null) {
				for (Widget u : uncles)
					if (u != null && u != parent && !u.isHidden()) {
						// The uncle and its static children are all candidates. best is carried
						// along so the nearest over all of them wins.
						best = closest(new Widget[]{u}, w, b, best);
						best = closest(u.getStaticChildren(), w, b, best);
					}
			}
		}
		return best;
	}

	private static Widget closest(Widget[] kids, Widget layer, Rectangle b, Widget best)
	{
		if (kids == null)
			return best;
		int edge = b.x + b.width;
		// Later candidates must be strictly nearer than the carried-in best.
		int bestGap = best == null ? Integer.MAX_VALUE : Math.abs(best.getBounds().x - edge);
		// The nearest bar-drawing widget near the layer's right edge that overlaps at
		// least half of the layer's height.
		for (Widget k : kids)
			if (k != null && k != layer && !k.isHidden() && drawsBar(k)) {
				Rectangle kb = k.getBounds();
				if (kb != null && kb.width > 0 && kb.height > 0
					&& kb.x >= edge - BAR_INSIDE && kb.x <= edge + BAR_GAP) {
					int overlap = Math.min(b.y + b.height, kb.y + kb.height) - Math.max(b.y, kb.y);
					int gap = Math.abs(kb.x - edge);
					// Doubling avoids a division. A layer 200 px high needs 100 px of overlap. On
					// equal gaps the first candidate found wins.
					if (overlap * 2 >= b.height && gap < bestGap) {
						best = k;
						bestGap = gap;
					}
				}
			}
		return best;
	}

	/**
	 * Whether one of the widget's dynamic children shows a scrollbar sprite.
	 */
	static boolean drawsBar(Widget w)
	{
		Widget[] d = w.getDynamicChildren();
		if (d != null)
			for (Widget k : d)
				if (k != null && PhoneTouchBridge.isScrollbarSprite(k.getSpriteId()))
					return true;
		return false;
	}

	/** The thumb's travel in track pixels. The track height comes from the track sprite,
	 *  else the bar minus its arrows; the thumb height from the thumb sprites (789-791),
	 *  else from the view-to-content proportion. */
	static int span(Widget bar, Rectangle bb, Widget layer)
	{
		int track = -1, arrows = 0;
		int thumbTop = Integer.MAX_VALUE, thumbBottom = Integer.MIN_VALUE;
		Widget[] d = bar.getDynamicChildren();
		if (d != null)
			for (Widget k : d) {
				if (k == null || k.isHidden())
					continue;
				int s = k.getSpriteId();
				Rectangle kb = k.getBounds();
				if (kb == null)
					continue;
				if (s == TRACK)
					track = kb.height;
				else if (s == UP || s == DOWN)
					arrows += kb.height;
				else if (s >= 789 && s <= 791) {
					thumbTop = Math.min(thumbTop, kb.y);
					thumbBottom = Math.max(thumbBottom, kb.y + kb.height);
				}
			}
		if (track <= 0)
			track = bb.height - (arrows > 0 ? arrows : 32);
		int thumb = thumbBottom > thumbTop ? thumbBottom - thumbTop
			: Math.max(10, track * layer.getHeight() / Math.max(1, layer.getScrollHeight()));
		return Math.max(1, track - thumb);
	}

	// ------------------------------------ engine tick -----------------------------------

	/** One step of the engine: the live drag, a released drag, or the fling. */
	static void tick(Client client)
	{
		long now = clock.getAsLong();
		// Decide under the lock, write the widget outside it.
		Layer l;
		int target;
		// touch() takes the same lock, so finger input waits only for this decision and not for
		// the widget write.
		synchronized (LOCK) {
			if (gesture != null) {
				l = gesture.layer;
				// The live travel is used rather than the snapshot's max because the content
				// height may have changed since the snapshot.
				int max = liveMax(l);
				int t = gesture.target(max);
				// A content drag past either end is clamped and rebased, so the
				// content follows again as soon as the finger turns back.
				if (!gesture.thumb && (t < 0 || t > max)) {
					int clamped = Math.max(0, Math.min(max, t));
					// Rebasing example: startScroll 0 and the finger 50 px down gives t=-50,
					// clamped to 0, and startScroll becomes 50. When the finger comes back up 10
					// px (dy=40), the target is 10 at once.
					gesture.startScroll += clamped - t;
					t = clamped;
				}
				target = t;
			} else if (ending != null) {
				l = ending.layer;
				target = ending.target(liveMax(l));
				// A released drag is applied exactly once.
				ending = null;
			} else if (fling != null) {
				l = fling.layer;
				int max = liveMax(l);
				target = fling.at(now);
				// Stop at the edge the fling is heading to, or once it has slowed down.
				if (fling.v < 0 && target <= 0 || fling.v > 0 && target >= max || fling.speed(now) < FLING_STOP) {
					fling = null;
				}
			} else {
				return;
			}
		}
		// A hidden widget or a failed write drops any drag or fling on that layer. ending was
		// already cleared above.
		if (!apply(client, l, target))
			synchronized (LOCK) {
				if (gesture != null && gesture.layer == l)
					gesture = null;
				if (fling != null && fling.layer == l)
					fling = null;
			}
	}

	/** Current scroll travel of the layer's widget. */
	private static int liveMax(Layer l)
	{
		return Math.max(0, l.widget.getScrollHeight() - l.widget.getHeight());
	}

	/** Move the layer to the clamped target; {@code false} when the widget is hidden or the
	 *  write failed. */
	static boolean apply(Client client, Layer l, int target)
	{
		Widget w = l.widget;
		if (w.isHidden())
			return false;
		int max = liveMax(l);
		int next = Math.max(0, Math.min(max, target));
		// An unchanged offset counts as success, so the motion carries on.
		if (next == w.getScrollY())
			return true;
		try {
			// Script 72 scrolls the layer through its scrollbar, so the thumb follows;
			// it is only used when neither widget is a dynamic child. Otherwise the
			// scroll offset is set directly.
			if (l.bar != null && !l.bar.isHidden()
				&& w.getIndex() == -1 && l.bar.getIndex() == -1)
				client.runScript(72, l.bar.getId(), w.getId(), next);
			else
				w.setScrollY(next);
			return true;
		} catch (RuntimeException e) {
			BridgeFaults.note("VanillaScrollBridge.apply", e);
			return false;
		}
	}

	// ------------------------------------- touch input -------------------------------------

	/**
	 * Drive the engine from one finger sample.
	 *
	 * @param type 0 for finger down, 2 for finger up, anything else for a move
	 * @param engine {x,y,w,h} rectangles in which a finger down is left to the caller;
	 *               {@code null} when none
	 * @return {@code true} when the touch belongs to the scroll engine
	 */
	static boolean touch(int type, int x, int y, int[] engine)
	{
		synchronized (LOCK) {
			long now = clock.getAsLong();
			if (type == JavaBridge.TOUCH_DOWN) {
				// A new finger down cancels all motion, including a released drag whose final
				// target has not been applied yet.
				gesture = null;
				fling = null;
				ending = null;
				// A finger down in an engine rectangle is not taken, and the motion cleared above
				// stays cleared.
				if (in(engine, x, y))
					return false;
				// A bar touch wins; otherwise the smallest layer under the finger.
				Layer thumb = null, under = null;
				for (Layer l : layers) {
					// When several bar areas contain the point, the last one in snapshot order is
					// taken.
					if (l.barTouch != null && l.barTouch.contains(x, y))
						thumb = l;
					// The smallest content area picks the innermost of overlapping layers. On
					// equal areas the earlier layer is kept.
					if (l.content.contains(x, y) && (under == null || area(l.content) < area(under.content)))
						under = l;
				}
				Layer l = thumb != null ? thumb : under;
				if (l == null)
					return false;
				gesture = new Gesture(l, thumb != null, y, now);
				log.debug("[slopscape-scroll] drag on {} ({}) at {},{}",
					l.widget.getId(), thumb != null ? "thumb" : "content", x, y);
				return true;
			}
			// Moves and ups with no gesture in progress are not consumed.
			if (gesture == null)
				return false;
			gesture.sample(y, now);
			if (type == JavaBridge.TOUCH_UP) {
				Gesture g = gesture;
				gesture = null;
				// Negated because a finger moving up (negative dy) raises the scroll offset,
				// matching target() for content drags.
				double v = -g.velocity();
				// The snapshot's travel is used here, not the live one.
				int max = g.layer.max;
				// where the content is at release; the fling continues from there
				int from = Math.max(0, Math.min(max, g.target(max)));
				// Thumb drags never fling. A layer with no travel never flings either.
				if (!g.thumb && Math.abs(v) >= FLING_MIN && max > 0)
					fling = new Fling(g.layer, from, Math.signum(v) * Math.min(FLING_MAX, Math.abs(v)), now);
				else
					ending = g;
			}
			return true;
		}
	}

	/** A touch on a visibly coasting layer stops the fling and is consumed. */
	static boolean stopsFling(int x, int y)
	{
		synchronized (LOCK) {
			// A fling slower than FLING_VISIBLE still runs until FLING_STOP, but it no longer
			// catches touches, which pass through.
			if (fling == null || fling.speed(clock.getAsLong()) < FLING_VISIBLE
				|| !fling.layer.on(x, y))
				return false;
			fling = null;
			return true;
		}
	}

	/** True while the engine holds any live motion. */
	static boolean moving()
	{
		synchronized (LOCK) {
			return gesture != null || fling != null || ending != null;
		}
	}

	/** Drop all motion and the layer list. */
	static void reset()
	{
		synchronized (LOCK) {
			gesture = null;
			fling = null;
			ending = null;
			layers = NONE;
		}
	}

	/** The layers of the last snapshot. */
	static Layer[] layers()
	{
		// Read without the lock; the volatile field gives the latest published array.
		return layers;
	}

	// ------------------------------------ helpers --------------------------------------

	private static boolean in(int[] r, int x, int y)
	{
		if (r != null)
			for (int i = 0; i + 3 < r.length; i += 4)
				if (r[i + 2] > 0 && x >= r[i] && y >= r[i + 1]
					&& x < r[i] + r[i + 2] && y < r[i + 1] + r[i + 3])
					return true;
		return false;
	}

	private static long area(Rectangle r)
	{
		// long, so that large rectangles cannot overflow int.
		return (long) r.width * r.height;
	}

	/** The touch size override, or PhoneTouchBridge's touch size. */
	private static int touchPx()
	{
		return touchPx > 0 ? touchPx : PhoneTouchBridge.touchPx();
	}
}
