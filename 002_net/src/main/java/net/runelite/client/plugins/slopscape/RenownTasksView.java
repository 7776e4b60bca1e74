/*
 * Draws a movable, resizable task-list window over a game canvas and handles its mouse and key
 * input. Each frame, render lays the window out from the current state, paints it, and then
 * publishes the rectangles it drew; click, rightClick, wheel and contains test against those
 * rectangles until the next paint. Tab, sort, hide-done, scroll, position and size go to the Store
 * when the window closes, when a drag or resize ends, and when the sort, the hide-done switch or
 * the tab changes. Scroll is clamped only in render, so key handlers may push it past the end and
 * the next frame pulls it back. The static count and tag helpers draw progress tags without
 * needing a window instance.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Renown Tasks panel: a movable, resizable window listing the tasks by
 * category tab, with a search box, a sort order and a switch to hide done tasks.
 */
public class RenownTasksView
{
	/**
	 * W and H_MAX are the size used when restore gets zero or a negative value; MIN_W and MIN_H
	 * are the floors for both restore and resizing.
	 */
	static final int W = 620, H_MAX = 440, MIN_W = 440, MIN_H = 220;
	/**
	 * The search row takes the control height plus an 8 pixel gap, and tabs are drawn taller on a
	 * phone.
	 */
	static final int SEARCH_H = SlopStyle.CONTROL_H + 8, TABS_H = SlopStyle.PHONE ? 34 : 20, ROW_H = 34;
	static final int BAR_W = 120;
	/** The right column: a star, the exact reward, and what it means, all inside it. */
	static final int REWARD_W = 64;
	/**
	 * typed stops appending once the query reaches this many characters.
	 */
	static final int MAX_QUERY = 40;

	private final RenownTasksData data;
	private final Font font, small;
	private Store store = (tab, sort, hideDone, scroll, x, y, w, h) -> { /* nothing saved until a store is set */ };
	private String hotkeyText = "Ctrl+R";

	private volatile boolean open;
	/**
	 * Integer.MIN_VALUE in x or y means the window has never been placed, and render then centres
	 * it.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE, width = W, height = H_MAX;

	/**
	 * A non-null press point means a move or a resize is under way; the start position and size
	 * are kept so dragTo works from the gesture's start rather than adding up steps.
	 */
	private Point dragFrom;
	private int dragX, dragY;
	private Point resizeFrom;
	private int resizeW, resizeH;
	/**
	 * render swaps in new rectangle objects instead of changing them in place, and volatile lets
	 * another thread read the latest ones.
	 */
	private volatile Rectangle gripRect = new Rectangle();
	/**
	 * Until the first paint these are huge, so a resize is bounded only by the minimum sizes.
	 */
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;

	private int tab, sort;
	private boolean hideDone;
	/**
	 * contentH and bodyH are written by render and read by the wheel and page keys.
	 */
	private int scroll, contentH, bodyH;

	/** Per-tab scroll memory. */
	private final int[] tabScroll = new int[RenownTasksData.CATEGORIES.length];

	private volatile Rectangle bounds = new Rectangle(), title = new Rectangle(),
		close = new Rectangle(), field = new Rectangle(), sortBtn = new Rectangle(),
		doneBtn = new Rectangle(), body = new Rectangle();
	private volatile List<Rectangle> tabRects = new ArrayList<>();

	private final StringBuilder query = new StringBuilder();
	private volatile boolean editing;
	private volatile boolean keyboardAsked;

	static final int TAG_H = 20, TAG_MAX_W = 260;

	public RenownTasksView(RenownTasksData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	public void setStore(Store store)
	{
		this.store = store;
	}

	public void setHotkeyText(String hotkeyText)
	{
		this.hotkeyText = hotkeyText;
	}

	public void restore(int tab, int sort, boolean hideDone, int scroll, int x, int y, int w, int h)
	{
		// Zero or negative counts as unset and falls back to the default size.
		width = Math.max(MIN_W, w <= 0 ? W : w);
		height = Math.max(MIN_H, h <= 0 ? H_MAX : h);
		// Saved indices are clamped into range, so a stored tab of 99 becomes the last category.
		this.tab = Math.max(0, Math.min(tab, RenownTasksData.CATEGORIES.length - 1));
		this.sort = Math.max(0, Math.min(sort, RenownTasksData.SORT_LABELS.length - 1));
		this.hideDone = hideDone;
		this.scroll = Math.max(0, scroll);
		// Seeds the per-tab memory so leaving this tab and coming back returns to the restored
		// scroll.
		tabScroll[this.tab] = this.scroll;
		// Position is not checked here; render clamps it onto the canvas.
		this.x = x;
		this.y = y;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		// Setting the same state again does nothing, so closing twice saves only once.
		if (open == this.open)
		{
			return;
		}
		this.open = open;
		// Opening starts in editing mode, so keys go to the search box at once.
		editing = open;
		dragFrom = null;
		resizeFrom = null;
		if (!open)
		{
			// An empty rectangle means stale hit areas from the last frame can match nothing.
			bounds = new Rectangle();
			keyboardAsked = false;
			// The window is gone, so it no longer claims a modal area.
			ModalArea.hidden(this);
			save();
		}
	}

	private void save()
	{
		store.save(tab, sort, hideDone, scroll, x, y, width, height);
	}

	public int width()
	{
		return width;
	}

	public int height()
	{
		return height;
	}

	// ---------- state ----------

	public boolean isEditing()
	{
		return open && editing;
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	public void clickOutside()
	{
		editing = false;
	}

	public boolean isDragging()
	{
		return dragFrom != null || resizeFrom != null;
	}

	public void dragTo(int px, int py)
	{
		if (dragFrom != null)
		{
			// The window moves by how far the mouse went since the press: pressed at x 100 with
			// the window at 200, the mouse at 130 gives x 230.
			x = dragX + px - dragFrom.x;
			y = dragY + py - dragFrom.y;
		}
		else if (resizeFrom != null)
		{
			// The size may grow only up to the canvas edge measured from the window's left and
			// top.
			int[] s = SlopStyle.resized(resizeW, resizeH, px - resizeFrom.x, py - resizeFrom.y, false,
				MIN_W, MIN_H, canvasW - Math.max(0, x), canvasH - Math.max(0, y));
			width = s[0];
			height = s[1];
		}
	}

	public void endDrag()
	{
		// Saves only if a move or resize was actually in progress.
		if (dragFrom != null || resizeFrom != null)
		{
			dragFrom = null;
			resizeFrom = null;
			save();
		}
	}

	/** Right-click the box to clear it. */
	public boolean rightClick(int px, int py)
	{
		if (field.contains(px, py))
		{
			query.setLength(0);
			scroll = 0;
			editing = true;
			return true;
		}
		return false;
	}

	public String query()
	{
		return query.toString();
	}

	public int tab()
	{
		return tab;
	}

	public int sort()
	{
		return sort;
	}

	// ---------- input ----------

	public void click(int px, int py)
	{
		// Any click in the window turns editing on, but only a click on the search box marks the
		// keyboard as asked for, which render passes to ModalArea.
		editing = true;
		keyboardAsked = field.contains(px, py);

		// Checks run in a fixed order and the first matching rectangle wins.
		if (close.contains(px, py))
		{
			setOpen(false);
			return;
		}
		if (gripRect.contains(px, py))
		{
			resizeFrom = new Point(px, py);
			resizeW = width;
			resizeH = height;
			return;
		}
		if (title.contains(px, py) && !SlopStyle.PHONE)
		{
			// On a phone the window is placed for you, so the title does not drag.
			dragFrom = new Point(px, py);
			dragX = x;
			dragY = y;
			return;
		}
		if (sortBtn.contains(px, py))
		{
			// Cycles through the sort labels and wraps back to the first, restarting at the top of
			// the list.
			sort = (sort + 1) % RenownTasksData.SORT_LABELS.length;
			scroll = 0;
			save();
			return;
		}
		if (doneBtn.contains(px, py))
		{
			hideDone = !hideDone;
			save();
			return;
		}
		// The volatile list is read once so the loop sees a single frame's tabs.
		List<Rectangle> t = tabRects;
		for (int i = 0; i < t.size(); ++i)
		{
			if (t.get(i).contains(px, py))
			{
				selectTab(i);
				return;
			}
		}
	}

	private void selectTab(int i)
	{
		// Reselecting the current tab keeps its scroll and skips the save.
		if (i == tab)
		{
			return;
		}
		// The current scroll is stored for the tab being left before the new tab's scroll is
		// loaded.
		tabScroll[tab] = scroll;
		tab = i;
		scroll = tabScroll[i];
		save();
	}

	public void typed(char c)
	{
		// Only printable ASCII other than '|' is accepted, and each change to the query returns to
		// the top of the list.
		if (c >= 32 && c < 127 && c != '|' && query.length() < MAX_QUERY)
		{
			query.append(c);
			scroll = 0;
		}
	}

	/** @return whether the key was used here. */
	public boolean pressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_ESCAPE)
		{
			// Two escapes: the first empties the box, the next closes the panel.
			if (editing && query.length() > 0)
			{
				// First Escape with text in the box: clear it and keep the panel open.
				query.setLength(0);
				scroll = 0;
				e.consume();
				return true;
			}
			return SlopStyle.escape(e, open, false, isDragging(), this::endDrag, () -> setOpen(false));
		}
		// While typing a search, keys are kept off the game; only function keys
		// get through. Navigation keys scroll the list or change tab.
		if (editing && (code < KeyEvent.VK_F1 || code > KeyEvent.VK_F12))
		{
			switch (code)
			{
				case KeyEvent.VK_LEFT:
					// Adding the category count before the modulo keeps the index non-negative:
					// from tab 0 with 8 categories, (0 + 8 - 1) % 8 gives 7.
					selectTab((tab + RenownTasksData.CATEGORIES.length - 1) % RenownTasksData.CATEGORIES.length);
					break;
				case KeyEvent.VK_RIGHT:
					selectTab((tab + 1) % RenownTasksData.CATEGORIES.length);
					break;
				case KeyEvent.VK_UP:
					scroll = Math.max(0, scroll - ROW_H);
					break;
				case KeyEvent.VK_DOWN:
					// This may run past the end of the list; render clamps it on the next frame.
					scroll += ROW_H;
					break;
				case KeyEvent.VK_PAGE_UP:
					// A page is the body height less one row, and never less than one row: with a
					// body 300 high it moves 266.
					scroll = Math.max(0, scroll - Math.max(ROW_H, bodyH - ROW_H));
					break;
				case KeyEvent.VK_PAGE_DOWN:
					scroll += Math.max(ROW_H, bodyH - ROW_H);
					break;
				case KeyEvent.VK_HOME:
					scroll = 0;
					break;
				case KeyEvent.VK_END:
					// A very large value that render clamps down to the last possible scroll.
					scroll = 1 << 30;
					break;
				case KeyEvent.VK_BACK_SPACE:
					if (e.isControlDown())
					{
						query.setLength(0);
					}
					else if (query.length() > 0)
					{
						query.setLength(query.length() - 1);
					}
					scroll = 0;
					break;
				// Keys not listed are still consumed below, so they do not reach the game while
				// editing.
				default:
					break;
			}
			e.consume();
			return true;
		}
		return false;
	}

	public boolean wheel(int px, int py, int rotation)
	{
		if (!contains(px, py))
		{
			return false;
		}
		// Uses the content and body heights from the last render.
		scroll = SlopStyle.wheel(scroll, rotation, contentH, bodyH);
		return true;
	}

	// ---------- paint ----------

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Point mouse)
	{
		render(g, canvasWidth, canvasHeight, null, mouse);
	}

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle area, Point mouse)
	{
		if (!open)
		{
			return;
		}
		// With no mouse, a point off the canvas makes every hover test fail.
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		// Kept for dragTo, which limits resizing to the canvas.
		canvasW = canvasWidth;
		canvasH = canvasHeight;
		// The window is kept 8 pixels smaller than the canvas in each direction.
		int w = Math.min(width, canvasWidth - 8), h = Math.min(height, canvasHeight - 8);
		if (SlopStyle.PHONE)
		{
			// On a phone, position and size come from ModalArea on every frame, overriding
			// anything saved or dragged.
			Rectangle pw = ModalArea.phoneWindow(area, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x = pw.x;
			y = pw.y;
			w = pw.width;
			h = pw.height;
		}
		else if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// First placement: centred across and a third of the way down, at least 8 from the
			// top; a 1000 by 800 canvas and a 620 by 440 window give x 190, y 120.
			x = (canvasWidth - w) / 2;
			y = Math.max(8, (canvasHeight - h) / 3);
		}
		// Clamping writes back to x and y, so the saved position is always the on-canvas one.
		x = Math.max(0, Math.min(x, canvasWidth - w));
		y = Math.max(0, Math.min(y, canvasHeight - h));
		Rectangle b = new Rectangle(x, y, w, h);

		SlopStyle.window(g, b, SlopStyle.TITLE_H);

		String key = RenownTasksData.CATEGORIES[tab][0];
		String q = query.toString();
		List<RenownTasksData.Task> rows = data.view(key, q, sort, hideDone);
		// counts holds matches per category index, and the empty-list message reads counts[0] as
		// the All tab's total.
		int[] counts = data.counts(q, hideDone);

		int after = SlopStyle.title(g, font, "Renown tasks", b, SlopStyle.TITLE_H);
		// These locals shadow the open field and count every task, whatever the query, tab or
		// hide-done switch.
		int open = 0, done = 0;
		for (RenownTasksData.Task t : data.all())
		{
			if (t.done)
			{
				++done;
			}
			else
			{
				++open;
			}
		}
		FontMetrics sm = g.getFontMetrics(small);
		SlopStyle.shadowText(g, small, SlopStyle.number(open) + " open, " + SlopStyle.number(done) + " done",
			after + 10, SlopStyle.baseline(sm, new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H)), SlopStyle.GOLD);
		Rectangle closeBtn = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, closeBtn, closeBtn.contains(mouse));

		// Search row: the box fills the width the two right-hand buttons leave.
		int rowY = b.y + SlopStyle.TITLE_H + 4;
		// With b.x 0 and width 620, db starts at 540, sb at 432, and the search box is 422 wide.
		Rectangle db = new Rectangle(b.x + b.width - 6 - 74, rowY, 74, SlopStyle.CONTROL_H);
		Rectangle sb = new Rectangle(db.x - 4 - 104, rowY, 104, SlopStyle.CONTROL_H);
		Rectangle f = new Rectangle(b.x + 6, rowY, sb.x - 4 - (b.x + 6), SlopStyle.CONTROL_H);
		// A grey prompt while the box is empty, the query otherwise; the caret
		// blinks while editing.
		SlopStyle.field(g, f, editing);
		if (q.isEmpty())
		{
			SlopStyle.shadowText(g, small,
				editing
					? "Type to search tasks, items, monsters, skills..."
					: "Click here to search",
				f.x + 4, f.y + SlopStyle.rowPad(16, f.height) + 12, SlopStyle.GREY);
		}
		else
		{
			SlopStyle.shadowText(g, small, SlopStyle.fitLeft(g, small, q, f.width - 12),
				f.x + 4, f.y + SlopStyle.rowPad(16, f.height) + 12, SlopStyle.WHITE);
		}
		// Dividing the time by 500 and taking the parity toggles the caret every half second.
		if (editing && System.currentTimeMillis() / 500 % 2 == 0)
		{
			// The caret sits after the text that was actually drawn, which may be cut to fit the
			// box.
			int cx = f.x + 4 + (q.isEmpty() ? 0 : sm.stringWidth(SlopStyle.fitLeft(g, small, q, f.width - 12)));
			g.setColor(SlopStyle.WHITE);
			g.drawLine(cx + 1, f.y + 3, cx + 1, f.y + f.height - 4);
		}
		SlopStyle.button(g, small, sb, "Sort: " + RenownTasksData.SORT_LABELS[sort], sb.contains(mouse), true);
		SlopStyle.button(g, small, db, hideDone ? "Show done" : "Hide done", db.contains(mouse), true);

		// Tabs, with match counts while searching; tabs without a match are greyed.
		int tabsY = b.y + SlopStyle.TITLE_H + SEARCH_H;
		List<Rectangle> builtTabs = layoutTabs(g, b.x + 6, tabsY, b.width - 12, q.isEmpty() ? null : counts);
		for (int i = 0; i < builtTabs.size(); ++i)
		{
			Rectangle r = builtTabs.get(i);
			String label = tabLabel(i, q.isEmpty() ? null : counts);
			// The selected tab is never greyed, even with no matches.
			if (!q.isEmpty() && counts[i] == 0 && i != tab)
			{
				SlopStyle.button(g, small, r, label, false, false);
			}
			else
			{
				SlopStyle.tab(g, small, r, label, i == tab, r.contains(mouse));
			}
		}

		// Body: the scrolling task list, clipped to its area.
		Rectangle bd = new Rectangle(b.x + 2, tabsY + TABS_H + 2, b.width - 4,
			b.height - (tabsY + TABS_H + 2 - b.y) - 18);
		// The body runs from just below the tabs to 18 pixels above the bottom, leaving room for
		// the footer.
		bodyH = bd.height;
		// Content height never drops below 1, even for an empty list.
		contentH = Math.max(rows.size() * ROW_H, 1);
		// Clamps scroll to between 0 and content minus body: 20 rows make 680, so a 300 high body
		// allows at most 380.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - bodyH)));
		scroll = PhoneTouch.list("renown.tasks", bd,
			new Rectangle(bd.x, bd.y, bd.width - 1, bd.height), contentH - bodyH, scroll);

		Shape oldClip = g.getClip();
		g.clipRect(bd.x, bd.y, bd.width, bd.height);
		if (rows.isEmpty())
		{
			String why = !data.isSynced()
				? "Loading your tasks..."
				: q.isEmpty()
					? "No tasks in this tab."
					: "No task matches \"" + q + "\"" + (tab != 0 && counts[0] > 0
						? " here; see All (" + counts[0] + ")." : ".");
			SlopStyle.shadowText(g, small, why, bd.x + 6, bd.y + 16, SlopStyle.GREY);
		}
		// Drawing starts at the first row the scroll reaches; scroll 100 starts at row 2, drawn 32
		// pixels above the body top and clipped.
		int first = scroll / ROW_H;
		for (int i = first; i < rows.size(); ++i)
		{
			int ry = bd.y + i * ROW_H - scroll;
			// Rows that start below the body are not drawn.
			if (ry > bd.y + bd.height)
			{
				break;
			}
			drawRow(g, rows.get(i), new Rectangle(bd.x + 2, ry, bd.width - 4 - SlopStyle.SCROLLBAR_W - 2, ROW_H - 2),
				i, mouse, bd);
		}
		g.setClip(oldClip);
		SlopStyle.scrollbar(g, new Rectangle(bd.x, bd.y, bd.width - 1, bd.height), contentH, scroll, false);

		// Footer: the row count and the keys.
		String foot = rows.size() + (rows.size() == 1 ? " task" : " tasks")
			+ ".  Type to search (right-click the box clears), Left/Right change tab, Esc clears then closes, "
			+ hotkeyText + " opens.";
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, foot, b.width - 12 - 14),
			b.x + 6, b.y + b.height - 5, SlopStyle.GREY);
		Rectangle gr = SlopStyle.gripBounds(b);
		SlopStyle.grip(g, b, resizeFrom != null || gr.contains(mouse));

		// Hit areas are published only after painting, so input between frames tests the layout
		// just drawn.
		gripRect = gr;
		tabRects = builtTabs;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = closeBtn;
		field = f;
		sortBtn = sb;
		doneBtn = db;
		body = bd;
		bounds = b;
		ModalArea.shown(this, b, editing && keyboardAsked);
	}

	private String tabLabel(int i, int[] counts)
	{
		String label = RenownTasksData.CATEGORIES[i][1];
		// With counts given, a tab with matches shows how many.
		return counts == null || counts[i] == 0 ? label : label + " " + counts[i];
	}

	private List<Rectangle> layoutTabs(Graphics2D g, int left, int top, int width, int[] counts)
	{
		int n = RenownTasksData.CATEGORIES.length;
		int[] want = new int[n];
		int total = 0;
		for (int i = 0; i < n; ++i)
		{
			want[i] = SlopStyle.textWidth(g, small, tabLabel(i, counts)) + 10;
			total += want[i];
		}
		// The space left once the 2 pixel gaps between tabs are taken out.
		int room = width - (n - 1) * 2;
		List<Rectangle> out = new ArrayList<>();
		int tx = left;
		for (int i = 0; i < n; ++i)
		{
			// Spare room is shared out when everything fits; otherwise widths
			// shrink proportionally down to a floor. The last tab takes what is
			// left, so the tabs fill the row.
			int tw = total <= room
				? want[i] + (room - total) / n
				: Math.max(24, want[i] * room / total);
			if (i == n - 1)
			{
				tw = left + width - tx;
			}
			out.add(new Rectangle(tx, top, tw, TABS_H - 2));
			tx += tw + 2;
		}
		return out;
	}

	/** A count in short form: exact below 100,000, then K, M or B. */
	static String count(long n)
	{
		// Exact up to 99,999; 123,456 gives "123K"; 1,250,000 gives "1.2M" because the tenths are
		// rounded down; 2,000,000 gives "2M" once ".0" is dropped.
		if (n < 100_000)
		{
			return SlopStyle.number(n);
		}
		if (n < 1_000_000)
		{
			return (n / 1000) + "K";
		}
		double v = n < 1_000_000_000 ? n / 1e6 : n / 1e9;
		String s = String.format(Locale.ROOT, "%.1f", Math.floor(v * 10) / 10);
		return (s.endsWith(".0") ? s.substring(0, s.length() - 2) : s) + (n < 1_000_000_000 ? "M" : "B");
	}

	/**
	 * One tracked task's tag: a star, the name, and how far you are, in a single
	 * line with a thin progress bar along the bottom. Returns the tag's width.
	 */
	static int tag(Graphics2D g, Font small, RenownTasksData.Push p, int edgeX, int ty, boolean right, int alpha)
	{
		FontMetrics fm = g.getFontMetrics(small);
		// Progress is capped at the target, so the text never shows more than the target.
		String count = p.done
			? "Done!"
			: count(Math.min(p.progress, p.target)) + "/" + count(p.target);
		int countW = fm.stringWidth(count);
		String name = SlopStyle.fit(g, small, p.name, TAG_MAX_W - countW - 30);
		// The name is cut so that name, count and 30 pixels of padding and star fit in TAG_MAX_W.
		int w = fm.stringWidth(name) + countW + 30;
		// When right is set, edgeX is the tag's right edge and the tag grows leftward.
		Rectangle r = new Rectangle(right ? edgeX - w : edgeX, ty, w, TAG_H);
		// The fill uses 220/255 of the given alpha, so the panel is a little more see-through than
		// its border.
		g.setColor(SlopStyle.alpha(SlopStyle.PANEL, alpha * 220 / 255));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(SlopStyle.alpha(SlopStyle.FRAME_OUT, alpha));
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		SlopStyle.star(g, r.x + 9, r.y + 9, 5, alpha);
		SlopStyle.shadowText(g, small, name, r.x + 18, r.y + 13, SlopStyle.alpha(SlopStyle.WHITE, alpha));
		SlopStyle.shadowText(g, small, count, r.x + r.width - 6 - countW, r.y + 13,
			SlopStyle.alpha(p.done ? SlopStyle.GOOD : SlopStyle.GOLD, alpha));

		int barW = (int) Math.round((r.width - 2) * p.fraction());
		g.setColor(SlopStyle.alpha(p.done ? SlopStyle.GOOD : SlopStyle.WARN, alpha));
		g.fillRect(r.x + 1, r.y + r.height - 3, barW, 2);
		return w;
	}

	private void drawRow(Graphics2D g, RenownTasksData.Task t, Rectangle r, int i, Point mouse, Rectangle bd)
	{
		// Hover also needs the mouse inside the body, so a row partly scrolled out of view does
		// not light up from outside the clipped area.
		boolean hot = r.contains(mouse) && bd.contains(mouse);
		// Done rows keep the locked colour even under the mouse; others alternate stripes by row
		// index.
		Color fill = t.done
			? SlopStyle.LOCKED
			: hot ? SlopStyle.ROW_HOT : (i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
		g.setColor(fill);
		g.fillRect(r.x, r.y, r.width, r.height);

		// Reward column, pinned right: star, then the number with "Renown" under it.
		int rewardX = r.x + r.width - REWARD_W;
		SlopStyle.star(g, rewardX + 8, r.y + 10, 6, t.done ? 120 : 255);
		SlopStyle.shadowText(g, font, "+" + SlopStyle.number(t.reward), rewardX + 17, r.y + 15,
			t.done ? SlopStyle.GREY : SlopStyle.GOLD);
		SlopStyle.shadowText(g, small, "Renown", rewardX + 17, r.y + 28, SlopStyle.GREY);

		// Progress column: a bar and the count against the target.
		Rectangle bar = new Rectangle(rewardX - 4 - BAR_W, r.y + 6, BAR_W, 9);
		g.setColor(SlopStyle.FIELD);
		g.fillRect(bar.x, bar.y, bar.width, bar.height);
		// A done task always shows a full bar, whatever its fraction.
		int fillW = (int) Math.round((bar.width - 2) * (t.done ? 1.0 : t.fraction()));
		g.setColor(t.done ? SlopStyle.GOOD : t.progress > 0 ? SlopStyle.WARN : SlopStyle.FRAME_LIGHT);
		if (fillW > 0)
		{
			g.fillRect(bar.x + 1, bar.y + 1, fillW, bar.height - 2);
		}
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawRect(bar.x, bar.y, bar.width - 1, bar.height - 1);
		String count = t.done ? "Done" : count(Math.min(t.progress, t.target)) + " / " + count(t.target);
		FontMetrics sm = g.getFontMetrics(small);
		SlopStyle.shadowText(g, small, count, bar.x + bar.width - sm.stringWidth(count), r.y + 28,
			t.done ? SlopStyle.GOOD : SlopStyle.WHITE);

		// Name + meta, bounded by the progress column so a long name cannot run
		// behind it. The meta is laid down in one line only.
		int textW = bar.x - 4 - (r.x + 6);
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, t.text, textW), r.x + 6, r.y + 13,
			t.done ? SlopStyle.GREY : SlopStyle.WHITE);
		String where = t.what + "  -  " + RenownTasksData.setLabel(t.set);
		String needs = t.needs.isEmpty() ? "" : "  -  Needs " + t.needs.replace(";", ", ");
		String head = SlopStyle.fit(g, small, where, textW);
		SlopStyle.shadowText(g, small, head, r.x + 6, r.y + 27, SlopStyle.GREY);
		int used = SlopStyle.textWidth(g, small, head);
		// Needs are drawn only if at least 20 pixels remain after the location text, in red unless
		// the task is done or its needs are met.
		if (!needs.isEmpty() && used < textW - 20)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, needs, textW - used), r.x + 6 + used, r.y + 27,
				t.done || t.met ? SlopStyle.GREY : SlopStyle.BAD);
		}
	}

	/**
	 * Receives the window's state to persist; restore takes the same values back in the same
	 * order.
	 */
	public interface Store
	{
		void save(int tab, int sort, boolean hideDone, int scroll, int x, int y, int w, int h);
	}
}
