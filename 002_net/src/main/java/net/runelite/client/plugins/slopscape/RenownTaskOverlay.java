package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws the Renown task progress tags in a corner of the game view, the task
 * complete popup and the tasks window. A tag for a task that moves again
 * resets its timer; each shows for a few seconds and fades out.
 */
class RenownTaskOverlay extends Overlay
{
	/**
	 * Total lifetime of a tag, counting the fade. A tag fades over the last FADE_MS of it, so it
	 * is fully opaque for the first 4000 ms.
	 */
	static final long TAG_MS = 5000; // shown this long
	static final long FADE_MS = 1000; // fade-out length
	static final int TAG_H = 20;

	private final Client client;
	private RenownTasksConfig config;
	private RenownTasksView view;

	/**
	 * One shown tag. The start time is bumped on every update, while seq keeps the order in which
	 * the tag first arrived.
	 */
	private static final class Live
	{
		RenownTasksData.Push push;
		long start; // when the tag was shown (reset on every update)
		final long seq;

		Live(RenownTasksData.Push push, long start, long seq)
		{
			this.push = push;
			this.start = start;
			this.seq = seq;
		}

		double fraction()
		{
			// A finished task reads as full even when its progress is below target. The target is
			// floored at 1, so a zero target cannot divide by zero.
			return push.done ? 1.0 : Math.min(1.0, (double) push.progress / Math.max(1, push.target));
		}
	}

	private final List<Live> tags = new ArrayList<>();
	/** Queue of task complete popups. */
	private final RenownToast toasts = new RenownToast();
	/**
	 * Grows by one for each new tag and is never reset, so arrival order survives clear().
	 */
	private long seq;

	@Inject
	RenownTaskOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(0.75f);
	}

	void setView(RenownTasksView view, RenownTasksConfig config)
	{
		this.view = view;
		this.config = config;
	}

	/** Show or refresh the tag for a pushed task. */
	synchronized void push(RenownTasksData.Push p)
	{
		long now = System.currentTimeMillis();
		// Matching by id keeps one tag per task. An updated tag keeps its seq, so it keeps its
		// place in the column.
		for (Live l : tags)
		{
			if (l.push.id.equals(p.id))
			{
				l.push = p;
				l.start = now; // bump: reset the timer and the fade
				return;
			}
		}
		tags.add(new Live(p, now, seq++));
	}

	/** Drops all tags and queued popups. */
	synchronized void clear()
	{
		tags.clear();
		toasts.clear();
		ModalArea.undocked(toasts); // and the toast's docked bounds
	}

	/** Queue a task complete popup. */
	void toast(RenownTasksData.Toast t)
	{
		toasts.add(new RenownToast.Item(t.id, t.renown, t.label, t.text));
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			// Tags, popups and the window only draw while logged in.
			return null;
		}
		// Before setView() the config is null, so no tags are drawn.
		if (config != null && config.showTags())
		{
			drawTags(g);
		}
		drawToast(g);
		RenownTasksView v = view;
		if (v != null)
		{
			// The view is given null when the mouse is not over the canvas.
			java.awt.Point mp = null;
			Point m = client.getMouseCanvasPosition();
			if (m != null)
			{
				mp = new java.awt.Point(m.getX(), m.getY());
			}
			v.render(g, client.getCanvasWidth(), client.getCanvasHeight(),
				ModalAreaWidgets.area(client), mp);
		}
		return null;
	}

	/** Draws the current popup, or releases its docked bounds. */
	private void drawToast(Graphics2D g)
	{
		// With no config yet, the popup is on and uses its defaults.
		boolean on = config == null || config.showToast();
		if (!on)
		{
			toasts.clear(); // do not let a late push pop up after opt-out
			ModalArea.undocked(toasts);
			return;
		}
		// On phone, an open window or modal holds the popup. It is not drawn and its bounds are
		// released until the hold ends.
		boolean hold = SlopStyle.PHONE
			&& (ModalArea.windowOpen() || ModalAreaWidgets.modalOpen(client));
		RenownToast.Item item = toasts.advance(System.currentTimeMillis(), hold);
		int alpha = toasts.alpha();
		if (item == null || alpha <= 0 || hold)
		{
			ModalArea.undocked(toasts);
			return;
		}

		java.awt.Rectangle vp = new java.awt.Rectangle(
			client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		// Phone always uses the top-left corner; desktop uses the configured one.
		RenownTasksConfig.Corner corner = SlopStyle.PHONE
			? RenownTasksConfig.Corner.TOP_LEFT
			: (config == null ? RenownTasksConfig.Corner.TOP_LEFT : config.toastCorner());
		boolean right = corner == RenownTasksConfig.Corner.TOP_RIGHT
			|| corner == RenownTasksConfig.Corner.BOTTOM_RIGHT;
		boolean top = corner == RenownTasksConfig.Corner.TOP_RIGHT
			|| corner == RenownTasksConfig.Corner.TOP_LEFT;
		// Popup size as a percent of the game's league popup.
		int k = config == null ? RenownToast.DEFAULT_PCT : config.toastSize();
		java.awt.Dimension size = RenownToast.size(k);
		// Top corners in resized mode are inset 220 px from the edge; everything else is inset 8
		// px.
		Rectangle r = RenownToast.place(vp, size, right, top,
			client.isResized() && top ? 220 : 8);
		// Move off an open button-bar row instead of drawing under it.
		java.awt.Rectangle bar = SlopButtonBar.occupied;
		if (bar != null && !bar.isEmpty() && r.intersects(bar))
		{
			// Keeps a 4 px gap below the bar for top corners, or above it for bottom corners.
			r.y = top ? bar.y + bar.height + 4 : bar.y - 4 - r.height;
		}
		// Only phone registers the popup's bounds.
		if (SlopStyle.PHONE)
		{
			ModalArea.docked(toasts, r);
		}
		RenownToast.draw(g, FontManager.getRunescapeSmallFont(), item, r, alpha);
	}

	private synchronized List<Live> visible(long now)
	{
		// Expired tags are dropped here, not on a timer.
		tags.removeIf(l -> now - l.start > TAG_MS);
		// Cap, then show in arrival order.
		List<Live> pick = new ArrayList<>(tags);
		// Newest first but stable: ordering by the bumping timestamp alone
		// reshuffled every tag each time any one moved. Bucket by 600 ms so
		// recency still decides across buckets; within one, board tasks come
		// first, then the closest to done.
		pick.sort(Comparator.comparingLong((Live l) -> -l.start / 600)
			.thenComparing(l -> !l.push.board) // board tasks first
			.thenComparingDouble(l -> -l.fraction()));
		// Guards a stored value below the config's range.
		int max = config == null ? 4 : Math.max(1, config.maxTags());
		// The slice is copied so that re-sorting it leaves pick untouched.
		List<Live> out = new ArrayList<>(pick.subList(0, Math.min(max, pick.size())));
		// The kept tags are shown in arrival order, so a bump changes which tags are kept but
		// never their order.
		out.sort(Comparator.comparingLong(l -> l.seq));
		return out;
	}

	private void drawTags(Graphics2D g)
	{
		long now = System.currentTimeMillis();
		List<Live> list = visible(now);
		if (list.isEmpty())
		{
			return;
		}
		SlopStyle.hints(g);
		Font small = FontManager.getRunescapeSmallFont();

		Rectangle vp = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		// drawTags() is only reached when config is non-null.
		RenownTasksConfig.Corner corner = config.tagCorner();
		boolean right = corner == RenownTasksConfig.Corner.TOP_RIGHT || corner == RenownTasksConfig.Corner.BOTTOM_RIGHT;
		boolean top = corner == RenownTasksConfig.Corner.TOP_RIGHT || corner == RenownTasksConfig.Corner.TOP_LEFT;
		// Top corners in resized mode sit further in from the right edge.
		int rightEdge = vp.x + vp.width - (client.isResized() && top ? 220 : 8);
		int leftEdge = vp.x + 8;

		// Move the tag column off an open button-bar row.
		int ty = top ? vp.y + 34 : vp.y + vp.height - 8 - TAG_H;
		java.awt.Rectangle bar = SlopButtonBar.occupied;
		// Each tag takes TAG_H plus a 2 px gap: 4 tags take 4 * 22 = 88 px.
		int stackH = list.size() * (TAG_H + 2);
		Rectangle column = new Rectangle(right ? rightEdge - 260 : leftEdge,
			top ? ty : ty + TAG_H - stackH, 260, stackH);
		if (bar != null && !bar.isEmpty() && column.intersects(bar))
		{
			// The whole column moves past the bar, not just the tag that overlaps it.
			ty = top ? bar.y + bar.height + 4 : bar.y - 4 - TAG_H;
		}

		for (Live l : list)
		{
			long age = now - l.start;
			// Linear fade over the last second: at age 4500 ms, 255 * 500 / 1000 = 127.
			int alpha = age < TAG_MS - FADE_MS
				? 255 : (int) (255 * Math.max(0, TAG_MS - age) / FADE_MS);
			RenownTasksView.tag(g, small, l.push, right ? rightEdge : leftEdge,
				ty, right, alpha);
			ty += top ? TAG_H + 2 : -(TAG_H + 2);
		}
	}
}
