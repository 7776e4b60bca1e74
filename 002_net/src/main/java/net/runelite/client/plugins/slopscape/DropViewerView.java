package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The Monster info window, drawn in the slop palette the wiki window uses: a title bar, a
 * navigation row (back, forward, a search field and Go), the panel's header with a Wiki button,
 * then one scrolling body with the facts, the choices of an ambiguous search, the drop table (or,
 * for an item, the monsters that drop it) and the notes. Every clickable part is a hit region
 * published after each paint.
 *
 * <p>{@link #click} answers a search query, or {@code "\u0001wiki <page>"} for the Wiki button.</p>
 */
public class DropViewerView
{
	/** A table row: a 27x24 item icon at ty + 1, text on the baseline ty + 17. */
	static final int ROW_H = 26;
	static final int W = 440;
	static final int H = 420;
	static final int MIN_W = 300, MIN_H = 200;
	static final int NAV_H = SlopStyle.CONTROL_H + 6;
	static final int HEAD_H = 36;
	static final int LINE_H = 16;
	static final int LINK_H = SlopStyle.row(18);
	static final int MAX_QUERY = 40;
	/** The panel mode of an item's page, whose table lists the monsters dropping it. */
	static final char ITEM = 'i';
	static final String WIKI = "\u0001wiki ";

	private final DropViewerData data;
	private final Font font;
	private final Font small;
	private final WikiDrops drops;

	private volatile boolean open;
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	private boolean userPlaced;
	private int width, height;
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;
	private int scroll, contentH, bodyH;
	private DropViewerData.Panel shown;

	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle title = new Rectangle();
	private volatile Rectangle close = new Rectangle();
	private volatile Rectangle field = new Rectangle();
	private volatile Rectangle go = new Rectangle();
	private volatile Rectangle backBtn = new Rectangle();
	private volatile Rectangle fwdBtn = new Rectangle();
	private volatile Rectangle wikiBtn = new Rectangle();
	private volatile Rectangle body = new Rectangle();
	private volatile Rectangle gripRect = new Rectangle();
	/** Body hits: the query each row or choice searches. */
	private volatile List<WikiView.Hit> bodyHits = new ArrayList<>();
	private Point dragFrom, resizeFrom;
	private int dragX, dragY, resizeW, resizeH;

	private final StringBuilder query = new StringBuilder();
	private volatile boolean editing;

	public DropViewerView(DropViewerData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
		this.drops = new WikiDrops(small);
	}

	public void setIcons(IntFunction<BufferedImage> icons)
	{
		drops.setIcons(icons);
	}

	public boolean isOpen()
	{
		return open;
	}

	/** A completed lookup: open at the top of the new panel. */
	public void show()
	{
		open = true;
		DropViewerData.Panel p = data.panel();
		if (p != null)
		{
			p.scroll = 0;
		}
		shown = null;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
		if (!open)
		{
			bounds = new Rectangle();
			bodyHits = new ArrayList<>();
			gripRect = new Rectangle();
			dragFrom = null;
			resizeFrom = null;
			editing = false;
			SlopButtonBar.COVERS.remove(this);
			ModalArea.hidden(this);
		}
	}

	/** MIN_VALUE in either hands the placement back to render. */
	public void setPosition(int x, int y)
	{
		userPlaced = x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
		this.x = x;
		this.y = y;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	/** 0 (or less) is the default size. */
	public void setSize(int w, int h)
	{
		width = w <= 0 ? 0 : Math.max(MIN_W, w);
		height = h <= 0 ? 0 : Math.max(MIN_H, h);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	public boolean onTitle(int px, int py)
	{
		return open && title.contains(px, py) && !close.contains(px, py);
	}

	public boolean onClose(int px, int py)
	{
		return open && close.contains(px, py);
	}

	public boolean onGrip(int px, int py)
	{
		return open && gripRect.contains(px, py);
	}

	public boolean isEditing()
	{
		return open && editing;
	}

	public void startResize(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return;
		}
		userPlaced = true;
		resizeFrom = new Point(px, py);
		resizeW = bounds.width;
		resizeH = bounds.height;
		editing = false;
	}

	public void startDrag(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return;
		}
		dragFrom = new Point(px, py);
		dragX = x;
		dragY = y;
	}

	public boolean isDragging()
	{
		return dragFrom != null || resizeFrom != null;
	}

	public void dragTo(int px, int py)
	{
		if (resizeFrom != null)
		{
			int[] s = SlopStyle.resized(resizeW, resizeH, px - resizeFrom.x, py - resizeFrom.y,
				false, MIN_W, MIN_H, canvasW - Math.max(0, x), canvasH - Math.max(0, y));
			width = s[0];
			height = s[1];
		}
		else if (dragFrom != null)
		{
			userPlaced = true;
			x = dragX + px - dragFrom.x;
			y = dragY + py - dragFrom.y;
		}
	}

	public void endDrag()
	{
		dragFrom = null;
		resizeFrom = null;
	}

	/** A click: the field starts editing, the arrows step the history, Go and the rows search. */
	public String click(int px, int py)
	{
		if (field.contains(px, py))
		{
			editing = true;
			return null;
		}
		editing = false;
		if (backBtn.contains(px, py))
		{
			goBack();
			return null;
		}
		if (fwdBtn.contains(px, py))
		{
			goForward();
			return null;
		}
		if (go.contains(px, py))
		{
			return submit();
		}
		DropViewerData.Panel p = data.panel();
		if (p != null && wikiBtn.contains(px, py))
		{
			return WIKI + p.title;
		}
		if (!body.contains(px, py))
		{
			return null;
		}
		for (WikiView.Hit h : bodyHits)
		{
			if (h.r.contains(px, py))
			{
				return h.command;
			}
		}
		return null;
	}

	/** Mouse back/forward buttons over the window step the history. */
	public boolean mouseNav(MouseEvent e)
	{
		int nav = SlopStyle.navButton(e);
		if (nav != 0 && contains(e.getX(), e.getY()))
		{
			if (nav < 0)
			{
				goBack();
			}
			else
			{
				goForward();
			}
			return true;
		}
		return false;
	}

	public void goBack()
	{
		step(true);
	}

	public void goForward()
	{
		step(false);
	}

	private void step(boolean back)
	{
		DropViewerData.Panel from = data.panel();
		if (back ? !data.back() : !data.forward())
		{
			return;
		}
		if (from != null)
		{
			from.scroll = scroll;
		}
		// The restored panel keeps the scroll the reader left it at.
		shown = data.panel();
		scroll = shown == null ? 0 : shown.scroll;
	}

	public void typed(char c)
	{
		if (c >= 0x20 && c < 0x7f && c != '|' && query.length() < MAX_QUERY)
		{
			query.append(c);
		}
	}

	/** A key on the search field: Backspace edits, Enter answers the query, Escape leaves the field. */
	public String pressed(int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.VK_BACK_SPACE:
				if (query.length() > 0)
				{
					query.setLength(query.length() - 1);
				}
				return null;
			case KeyEvent.VK_ENTER:
				editing = false;
				return submit();
			case KeyEvent.VK_ESCAPE:
				editing = false;
				return null;
			default:
				return null;
		}
	}

	private String submit()
	{
		String q = query.toString().trim();
		return q.isEmpty() ? null : q;
	}

	public boolean wheel(int px, int py, int rotation)
	{
		if (!contains(px, py))
		{
			return false;
		}
		scroll = SlopStyle.wheel(scroll, rotation, contentH, bodyH);
		return true;
	}

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle area, Point mouse)
	{
		if (!open)
		{
			return;
		}
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		canvasW = canvasWidth;
		canvasH = canvasHeight;
		Rectangle zone = area != null ? area : new Rectangle(0, 0, canvasWidth, canvasHeight);
		DropViewerData.Panel p = data.panel();
		if (p != shown)
		{
			shown = p;
			scroll = p == null ? 0 : p.scroll;
		}
		int w = Math.min(width > 0 ? width : W, Math.max(MIN_W, width > 0 ? canvasWidth - 8 : ModalArea.roomW(zone)));
		int h = Math.min(height > 0 ? height : H, Math.max(MIN_H, height > 0 ? canvasHeight - 8 : ModalArea.roomH(zone)));
		if (SlopStyle.PHONE)
		{
			Rectangle pw = ModalArea.phoneWindow(zone, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x = pw.x;
			y = pw.y;
			w = pw.width;
			h = pw.height;
		}
		else if (!userPlaced || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			Point c = ModalArea.centred(zone, w, h);
			x = c.x;
			y = c.y;
		}
		x = Math.max(0, Math.min(x, canvasWidth - w));
		y = Math.max(0, Math.min(y, canvasHeight - h));

		Rectangle b = new Rectangle(x, y, w, h);
		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		SlopStyle.title(g, font, "Monster info", b, SlopStyle.TITLE_H);
		Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x0, x0.contains(mouse));

		// Navigation: the history arrows, then the search field and Go.
		Rectangle bb = new Rectangle(b.x + 6, b.y + SlopStyle.TITLE_H + 3, SlopStyle.NAV_W, SlopStyle.CONTROL_H);
		Rectangle fb = new Rectangle(bb.x + bb.width + 3, bb.y, SlopStyle.NAV_W, SlopStyle.CONTROL_H);
		SlopStyle.button(g, small, bb, "<", data.canBack() && bb.contains(mouse), data.canBack());
		SlopStyle.button(g, small, fb, ">", data.canForward() && fb.contains(mouse), data.canForward());
		int goW = SlopStyle.PHONE ? 44 : 34;
		Rectangle f = new Rectangle(fb.x + fb.width + 4, bb.y, w - 12 - (goW + 4) - (2 * SlopStyle.NAV_W + 7), SlopStyle.CONTROL_H);
		Rectangle gb = new Rectangle(f.x + f.width + 4, f.y, goW, SlopStyle.CONTROL_H);
		SlopStyle.field(g, f, editing);
		String text = query.toString();
		int base = f.y + SlopStyle.rowPad(16, f.height) + 12;
		if (text.isEmpty() && !editing)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, "Search a monster or an item", f.width - 8),
				f.x + 4, base, SlopStyle.GREY);
		}
		else
		{
			boolean caret = editing && (System.currentTimeMillis() / 500) % 2 == 0;
			SlopStyle.shadowText(g, small, SlopStyle.fitLeft(g, small, text, f.width - 12) + (caret ? "|" : ""),
				f.x + 4, base, SlopStyle.WHITE);
		}
		SlopStyle.button(g, small, gb, "Go", gb.contains(mouse), true);

		int cy = b.y + SlopStyle.TITLE_H + NAV_H;
		Rectangle wb = new Rectangle();
		if (p != null)
		{
			// The header: the title and subtitle, and the Wiki button that opens the page.
			wb = new Rectangle(b.x + w - 6 - 44, cy + 6, 44, SlopStyle.CONTROL_H);
			SlopStyle.button(g, small, wb, "Wiki", wb.contains(mouse), true);
			SlopStyle.shadowText(g, font, SlopStyle.fit(g, font, p.title, wb.x - b.x - 12), b.x + 6, cy + 15, SlopStyle.YELLOW);
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, p.subtitle, wb.x - b.x - 12), b.x + 6, cy + 29, SlopStyle.GREY);
			cy += HEAD_H;
		}
		cy += 2;
		Rectangle bd = new Rectangle(b.x + 2, cy, w - 4, Math.max(32, b.y + b.height - 6 - cy));
		List<WikiView.Hit> hits = new ArrayList<>();
		// Measure first for the scrollbar, then paint for real, clipped to the body.
		contentH = paintBody(g, p, bd, mouse, false, hits);
		bodyH = bd.height;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - bodyH)));
		scroll = PhoneTouch.list("dropviewer.body", bd, new Rectangle(bd.x, bd.y, bd.width - 1, bd.height),
			contentH - bodyH, scroll);
		hits.clear();
		Shape oldClip = g.getClip();
		g.clipRect(bd.x, bd.y, bd.width, bd.height);
		paintBody(g, p, bd, mouse, true, hits);
		g.setClip(oldClip);
		for (WikiView.Hit hit : hits)
		{
			PhoneTouch.target(hit.r.intersection(bd));
		}
		SlopStyle.scrollbar(g, new Rectangle(bd.x, bd.y, bd.width - 1, bd.height), contentH, scroll, false);
		if (p != null)
		{
			p.scroll = scroll;
		}

		bodyHits = hits;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = x0;
		field = f;
		go = gb;
		backBtn = bb;
		fwdBtn = fb;
		wikiBtn = wb;
		body = bd;
		bounds = b;
		gripRect = SlopStyle.gripBounds(b);
		SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));
		SlopButtonBar.COVERS.put(this, (SlopButtonBar.Cover) this::contains);
		ModalArea.shown(this, b, editing);
	}

	/** Paints (or with draw false only measures) the body; returns its content height. */
	private int paintBody(Graphics2D g, DropViewerData.Panel p, Rectangle bd, Point mouse, boolean draw,
		List<WikiView.Hit> hitsOut)
	{
		int left = bd.x + 4, right = bd.x + bd.width - 10;
		int ty = bd.y - scroll;
		if (p == null)
		{
			if (draw)
			{
				SlopStyle.shadowText(g, small, "Examine a monster, or search a monster or an item above.",
					left, ty + 12, SlopStyle.GREY);
			}
			return 32;
		}
		// The facts: label on the left, value beside it.
		int labelW = 0;
		for (DropViewerData.Fact fact : p.facts)
		{
			labelW = Math.max(labelW, SlopStyle.textWidth(g, small, fact.label));
		}
		int stripe = 0;
		for (DropViewerData.Fact fact : p.facts)
		{
			if (draw)
			{
				g.setColor(stripe % 2 == 0 ? SlopStyle.ROW_ALT : SlopStyle.BODY);
				g.fillRect(bd.x + 2, ty, right - bd.x, LINE_H);
				SlopStyle.shadowText(g, small, fact.label, left, ty + 12, SlopStyle.ORANGE);
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, fact.value, right - left - labelW - 12),
					left + labelW + 12, ty + 12, SlopStyle.WHITE);
			}
			stripe++;
			ty += LINE_H;
		}
		if (!p.facts.isEmpty())
		{
			ty += 4;
		}
		// An ambiguous search: each choice searches its own query.
		for (DropViewerData.Choice c : p.choices)
		{
			Rectangle r = new Rectangle(bd.x + 2, ty, bd.width - 8, LINK_H - 1);
			if (draw)
			{
				boolean hot = r.contains(mouse) && bd.contains(mouse);
				if (hot)
				{
					g.setColor(SlopStyle.ROW_HOT);
					g.fillRect(r.x, r.y, r.width, r.height);
				}
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, c.label, right - left),
					left, ty + SlopStyle.rowPad(17, r.height) + 12, SlopStyle.ORANGE);
				hitsOut.add(new WikiView.Hit(r, c.query, null, 0));
			}
			ty += LINK_H;
		}
		if (!p.rows.isEmpty())
		{
			// The table painter publishes each clickable row as a wiki command for the row's
			// query; here a row searches its query instead.
			boolean sources = p.mode == ITEM;
			List<WikiView.Hit> rowHits = new ArrayList<>();
			ty = drops.paint(g, WikiDrops.sections(p.rows, sources), sources, false, bd, left, right, ty,
				mouse, draw, rowHits);
			String tail = sources ? " drops" : " sources";
			for (WikiView.Hit hit : rowHits)
			{
				String q = hit.command.substring("wiki ".length(), hit.command.length() - tail.length());
				hitsOut.add(new WikiView.Hit(hit.r, q, null, 0));
			}
		}
		for (String note : p.notes)
		{
			List<String> lines = SlopStyle.wrap(g, small, note, right - left, 4);
			if (draw)
			{
				int ly = ty;
				for (String line : lines)
				{
					SlopStyle.shadowText(g, small, line, left, ly + 11, SlopStyle.GREY);
					ly += 14;
				}
			}
			ty += lines.size() * 14 + 4;
		}
		if (p.facts.isEmpty() && p.choices.isEmpty() && p.rows.isEmpty() && p.notes.isEmpty())
		{
			if (draw)
			{
				SlopStyle.shadowText(g, small, "Nothing is known about it.", left, ty + 12, SlopStyle.GREY);
			}
			ty += LINE_H;
		}
		return ty + scroll - bd.y + 6;
	}
}
