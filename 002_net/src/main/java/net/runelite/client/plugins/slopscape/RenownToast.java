/*
 * Keeps a queue of renown toasts and shows them one at a time, with the fade driven only by the
 * `now` values the caller passes to `advance`. `add` queues an item. `advance` moves the current
 * toast's clock forward and promotes the next waiting item once that toast has run its full time.
 * `alpha` turns that clock into a fade level. The static helpers size the card from a percentage,
 * place it in the viewport and paint it with the current alpha.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.List;

/**
 * The renown-gain toast: a small card showing a completed item's label,
 * its text and the renown granted. Queueing, timing and the shared alpha
 * are a pure model driven by the caller's {@code now}; drawing and
 * placement are static helpers.
 */
final class RenownToast {
	// Base-at-100% geometry, scaled by a clamped percentage.
	static final int BASE_W = 178;
	static final int BASE_H = 100;
	static final int MIN_PCT = 40;
	static final int MAX_PCT = 100;
	static final int DEFAULT_PCT = 70;

	// Timing (ms): fade-in, hold, fade-out.
	static final long IN_MS = 220;
	static final long HOLD_MS = 3300;
	static final long OUT_MS = 520;
	/**
	 * This totals 220 + 3300 + 520 = 4040 ms per toast.
	 */
	static final long TOTAL_MS = IN_MS + HOLD_MS + OUT_MS;
	/**
	 * Only waiting items count toward this limit; the toast on screen is not included.
	 */
	static final int MAX_QUEUE = 8;
	private static final int LINE_H = 13;
	private static final int TITLE_H = 17;
	private static final int PAD = 4;

	/** One toast payload. */
	static final class Item {
		final String id;
		final int renown;
		final String label;
		final String text;

		Item(String id, int renown, String label, String text) {
			this.id = id;
			this.renown = renown;
			this.label = label;
			this.text = text;
		}
	}

	private final ArrayDeque<Item> waiting = new ArrayDeque<>();
	private Item current;
	private long visibleMs;
	private long lastNow;

	synchronized void add(Item item) {
		// The oldest waiting items are dropped first, so the newest eight survive.
		while (waiting.size() >= MAX_QUEUE)
			waiting.pollFirst();
		waiting.addLast(item);
	}

	synchronized void clear() {
		waiting.clear();
		current = null;
		visibleMs = 0;
		// Setting this to zero makes the next `advance` use a step of zero instead of the time
		// since an older call.
		lastNow = 0;
	}

	synchronized Item advance(long now, boolean hold) {
		// The step is clamped to 0..1000 ms. A clock that runs backwards adds nothing, and a 5 s
		// stall counts as only 1 s.
		long dt = lastNow == 0 ? 0 : Math.max(0, Math.min(now - lastNow, 1000));
		lastNow = now;
		// While `hold` is set, the visible time stays frozen and nothing is promoted, but
		// `lastNow` still updates, so releasing the hold causes no jump.
		if (current != null && !hold) {
			visibleMs += dt;
			if (visibleMs >= TOTAL_MS)
				current = null;
		}
		// Expiry and promotion can happen in the same call, and the new toast restarts at zero so
		// it fades in.
		if (current == null && !waiting.isEmpty() && !hold) {
			current = waiting.pollFirst();
			visibleMs = 0;
		}
		return current;
	}

	synchronized int alpha() {
		if (current == null)
			return 0;
		if (visibleMs < IN_MS)
			return (int) (255 * visibleMs / IN_MS);
		if (visibleMs < IN_MS + HOLD_MS)
			return 255;
		// Example: at 3780 ms, 255 * (4040 - 3780) / 520 = 127.
		return (int) Math.max(0, 255 * (TOTAL_MS - visibleMs) / OUT_MS);
	}

	synchronized int pending() {
		return waiting.size();
	}

	static int clampPct(int pct) {
		return Math.max(MIN_PCT, Math.min(MAX_PCT, pct));
	}

	static Dimension size(int pct) {
		int p = clampPct(pct);
		// The +50 rounds to the nearest pixel. At 70% this gives (12460 + 50) / 100 = 125 by 70.
		// At 40% the result is 71 by 40, which is raised to the floors of 96 by 55.
		int w = Math.max(96, (BASE_W * p + 50) / 100);
		int h = Math.max(55, (BASE_H * p + 50) / 100);
		return new Dimension(w, h);
	}

	/** How many body-wrap lines the toast's geometry allows for the text,
	 * leaving one line for the renown row below. */
	static int textLines(Dimension size) {
		// Example: a height of 70 gives (70 - 17 - 12) / 13 - 1 = 2 lines, and a height of 55
		// gives 1.
		return Math.max(1, (size.height - TITLE_H - 12) / LINE_H - 1);
	}

	static void draw(Graphics2D g, Font small, Item item, Rectangle r, int alpha) {
		if (alpha <= 0 || item == null)
			return;
		SlopStyle.hints(g);
		FontMetrics fm = g.getFontMetrics(small);

		// Panel body + two-line frame.
		g.setColor(SlopStyle.alpha(SlopStyle.PANEL, alpha * 238 / 255));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(SlopStyle.alpha(SlopStyle.FRAME_OUT, alpha));
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		g.setColor(SlopStyle.alpha(SlopStyle.FRAME_LIGHT, alpha));
		g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);

		Rectangle title = new Rectangle(r.x + 3, r.y + 3, r.width - 6, TITLE_H);
		g.setColor(SlopStyle.alpha(SlopStyle.FIELD, alpha));
		g.fillRect(title.x, title.y, title.width, title.height);
		g.setColor(SlopStyle.alpha(SlopStyle.FRAME_OUT, alpha));
		g.drawRect(title.x, title.y, title.width - 1, title.height - 1);
		SlopStyle.star(g, title.x + 10, title.y + title.height / 2, 5, alpha);
		String head = SlopStyle.fit(g, small, item.label + " complete", title.width - 24);
		SlopStyle.shadowText(g, small, head, title.x + 20, SlopStyle.baseline(fm, title),
				SlopStyle.alpha(SlopStyle.ORANGE, alpha));

		Rectangle body = new Rectangle(title.x, title.y + title.height + PAD - 1, title.width,
				r.y + r.height - 3 - (title.y + title.height + PAD - 1));
		// The wrap limit comes from the actual rectangle given, not from the percentage.
		Dimension size = new Dimension(r.width, r.height);
		List<String> lines = SlopStyle.wrap(g, small, item.text, body.width - 8, textLines(size));
		int ty = body.y + LINE_H - 2;
		for (String line : lines) {
			SlopStyle.shadowText(g, small, line, body.x + (body.width - fm.stringWidth(line)) / 2, ty,
					SlopStyle.alpha(SlopStyle.WHITE, alpha));
			ty += LINE_H;
		}

		// Renown row.
		String reward = SlopStyle.fit(g, small, "+" + SlopStyle.number(item.renown) + " Renown", body.width - 8);
		SlopStyle.shadowText(g, small, reward, body.x + (body.width - fm.stringWidth(reward)) / 2,
				body.y + body.height - 4, SlopStyle.alpha(SlopStyle.GOLD, alpha));
	}

	static Rectangle place(Rectangle vp, Dimension size, boolean right, boolean top, int rightInset) {
		// Only the right side takes the caller's inset; the left side and both vertical edges use
		// a fixed 8 px.
		int x = right ? vp.x + vp.width - size.width - rightInset : vp.x + 8;
		int y = top ? vp.y + 8 : vp.y + vp.height - size.height - 8;
		return new Rectangle(x, y, size.width, size.height);
	}
}
