package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * The ::wiki window, drawn in the slop palette every other window uses.
 * Every clickable part is a hit region published after each paint, so the
 * clicks are exactly what was drawn.
 *
 * Layout, top to bottom: title bar (draggable), a navigation row (back,
 * forward, a search field and its Go button), the page header (icon, title,
 * subtitle), a version strip when the page has several versions, the section
 * tabs, then the body as one scrolling stream, and a footer with the page's
 * attribution line.
 */
public class WikiView
{
	static final int W = 460;
	static final int H = 440;
	static final int MIN_W = 320, MIN_H = 220;
	static final int NAV_H = SlopStyle.CONTROL_H + 6;
	static final int HEAD_H = 36;
	/** A list page has no icon header, so it gets only a slim caption band. */
	static final int LIST_HEAD_H = 18;
	static final int VERS_H = SlopStyle.PHONE ? 32 : 20;
	static final int TAB_H = SlopStyle.PHONE ? 34 : 22;
	static final int FOOT_H = 16;
	static final int LINE_H = 16;
	static final int ROW_H = DropViewerView.ROW_H;
	/** From this body width a banner may wrap to two lines; below it, one. */
	static final int BANNER_TWO_LINES_W = 600;
	/** Height of one link row. */
	static final int LINK_H = SlopStyle.row(18);
	static final int MAX_QUERY = 40;
	/** At most this many rows of version buttons; more fall back to a
	    compact prev/next stepper. */
	static final int VERSION_ROWS = 2;
	/** How many recently viewed pages the home page lists. */
	static final int HOME_RECENT = 8;
	private final WikiData data;
	private final Font font;
	private final Font small;
	private IntFunction<BufferedImage> icons = id -> null;

	/** Something that can draw a map around a game tile. */
	public interface MapSource
	{
		/** True once the map can be drawn. */
		boolean ready();

		/** Draw the map centred on a game tile, or return false when the tile
		    cannot be drawn. */
		boolean draw(Graphics2D g, Rectangle area, double x, double z, int plane, double zoom);
	}

	/** A hit region: a tab key, a version number, or a link's command. */
	static final class Hit
	{
		final Rectangle r;
		final String command;
		final String tab;
		final int version;

		Hit(Rectangle r, String command, String tab, int version)
		{
			this.r = r;
			this.command = command;
			this.tab = tab;
			this.version = version;
		}
	}

	private final WikiFacts facts;
	private final WikiDrops drops;
	private WikiGuideRows guides;
	private Function<String, BufferedImage> skillIcons = k -> null;

	private volatile boolean open;
	/**
	 * MIN_VALUE marks a position that has not been set yet.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	private int scroll;
	private int contentH, bodyH;
	private WikiData.Page shown;

	/**
	 * Each paint publishes new rectangle objects instead of mutating them. The volatile fields
	 * make the new references visible to the thread that tests clicks.
	 */
	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle title = new Rectangle();
	private volatile Rectangle close = new Rectangle();
	private volatile Rectangle field = new Rectangle();
	private volatile Rectangle go = new Rectangle();
	private volatile Rectangle backBtn = new Rectangle();
	private volatile Rectangle fwdBtn = new Rectangle();
	private volatile Rectangle body = new Rectangle();
	/** The resize handle at the window's bottom-right corner. */
	private volatile Rectangle gripRect = new Rectangle();
	private volatile List<Hit> chromeHits = new ArrayList<>();
	private volatile List<Hit> bodyHits = new ArrayList<>();
	private Point dragFrom;
	private int dragX, dragY;
	// A fixed size from the resize grip; 0 means the default metrics.
	private int width, height;
	// Drag clamp (canvas): set from the last rendered size so a corner resize
	// cannot push the window off the client.
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;
	private Point resizeFrom;
	private int resizeW, resizeH;
	/** The window has been placed by the user, so paint must stop re-running
	    its default placement on top of the user's position. */
	private boolean userPlaced;

	private final StringBuilder query = new StringBuilder();
	private volatile boolean editing;
	private final WikiPlaceRows places;

	public WikiView(WikiData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
		this.places = new WikiPlaceRows(small);
		this.facts = new WikiFacts(small);
		this.drops = new WikiDrops(small);
	}

	private WikiLinks links = new WikiLinks(null, null, null);
	static final int[] MAP_ZOOMS = {2, 4, 8};
	static final int MAP_ZOOM_HIT = -2; // map-plate hits carry this in place of a version
	static final int MAP_H = SlopStyle.PHONE ? 240 : 150;
	private MapSource map;
	private int mapZoom = 1;

	public void setMap(MapSource map)
	{
		this.map = map;
	}

	/** Item icons by id. */
	public void setIcons(IntFunction<BufferedImage> icons)
	{
		this.icons = icons;
		places.setIcons(icons);
		drops.setIcons(icons);
	}

	/** Skill icons by skill name. */
	public void setSkillIcons(Function<String, BufferedImage> skillIcons)
	{
		this.facts.setIcons(skillIcons);
		// A null lookup is replaced by one that answers null, so header and the guide rows can
		// call it unguarded.
		this.skillIcons = skillIcons == null ? k -> null : skillIcons;
		guides().setIcons(this.skillIcons);
	}

	/** Which item ids are members' items, for the drop table. */
	public void setMembers(IntPredicate members)
	{
		drops.setMembers(members);
	}

	public boolean isOpen()
	{
		return open;
	}

	/** A fresh lookup: start at the top, and on the home page start typing
	    in an empty search box. */
	public void show()
	{
		open = true;
		WikiData.Page p = data.page();
		if (p != null)
		{
			p.setScroll(p.tab, 0);
			if (p.isHome())
			{
				query.setLength(0);
				editing = true;
			}
		}
		// Clearing shown makes the next paint see a page change and re-read the page's scroll,
		// which was reset to 0 above.
		shown = null; // render re-derives the scroll for the fresh lookup
	}

	/** Reopen without touching the position or the page. */
	public void reopen()
	{
		open = true;
	}

	/** Reopen with an empty search box, ready to type. */
	public void openSearch()
	{
		open = true;
		query.setLength(0);
		editing = true;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
		if (!open)
		{
			// Cleared with the flag, not only by render, so a hidden window's
			// stale box cannot catch presses.
			bounds = new Rectangle();
			bodyHits = new ArrayList<>();
			chromeHits = new ArrayList<>();
			gripRect = new Rectangle();
			dragFrom = null;
			resizeFrom = null;
			editing = false;
			// And drop our cover so closing the wiki frees the whole button
			// bar again.
			SlopButtonBar.COVERS.remove(this);
			ModalArea.hidden(this);
		}
	}

	/** A position set by hand counts as placed by the user; the unset
	    position falls back to the default placement. */
	public void setPosition(int x, int y)
	{
		// Only a fully set position counts as placed. Either coordinate at MIN_VALUE hands
		// placement back to render.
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

	/** Whether the point is on the search field. */
	public boolean onField(int px, int py)
	{
		return open && field.contains(px, py);
	}

	/** Store a resize; 0 resets to the default size. */
	public void setSize(int w, int h)
	{
		// Zero or a negative size means the default size; any positive size is raised to at least
		// the minimum.
		this.width = w <= 0 ? 0 : Math.max(MIN_W, w);
		this.height = h <= 0 ? 0 : Math.max(MIN_H, h);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void startResize(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return; // one bounded window, not a draggable panel
		}
		userPlaced = true;
		resizeFrom = new Point(px, py);
		// Start from the drawn bounds, not from width and height, which stay 0 at the default
		// size.
		resizeW = bounds.width; // a window at its default size has none set
		resizeH = bounds.height;
		editing = false;
	}

	public boolean isEditing()
	{
		return open && editing;
	}

	public void startDrag(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return; // one bounded window, not a draggable panel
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
			// The new size may not exceed the room from the window's left or top edge to the
			// canvas edge. Clamping x at 0 keeps that room from growing past the canvas.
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

	/** The open page's selected tab key. */
	public String currentTab()
	{
		WikiData.Page p = data.page();
		return p == null ? "" : p.tab;
	}

	/**
	 * Map a link target to the command it runs. A bare page name hops in the
	 * viewer (`wiki ...`), a `drops:` target runs the drops command instead,
	 * and a `cmd:` target is a command of its own.
	 */
	static String command(String target)
	{
		if (target.startsWith("drops:"))
		{
			return "drops " + target.substring("drops:".length());
		}
		if (target.startsWith("cmd:"))
		{
			return target.substring("cmd:".length()); // a command, sent verbatim
		}
		// 5 is the length of "wiki:". For example, "wiki:Goblin" and "Goblin" both give "wiki
		// Goblin", and "drops:Goblin" gives "drops Goblin".
		return "wiki " + (target.startsWith("wiki:") ? target.substring(5) : target);
	}

	/** A click on the field edits the search; everywhere else leaves it. */
	public String click(int px, int py)
	{
		if (field.contains(px, py))
		{
			editing = true;
			return null;
		}
		editing = false;
		// The arrows step the page history.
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
		// Go searches, like Enter.
		if (go.contains(px, py))
		{
			return submit();
		}
		// Chrome first: the tabs sit over the body's hit list.
		for (Hit h : chromeHits)
		{
			if (h.r.contains(px, py))
			{
				return apply(h);
			}
		}
		// The body's hit list is only trusted inside the body it was drawn in.
		if (!body.contains(px, py))
		{
			return null;
		}
		for (Hit h : bodyHits)
		{
			if (h.r.contains(px, py))
			{
				return apply(h);
			}
		}
		return null;
	}

	private String apply(Hit h)
	{
		// A tab hit wins over a version, and a positive version wins over the map. The hit's
		// command is returned either way, and chrome hits carry none.
		if (h.tab != null)
		{
			selectTab(h.tab);
		}
		else if (h.version > 0)
		{
			selectVersion(h.version);
		}
		else if (h.version == -2)
		{
			// Clicking the map steps its zoom.
			mapZoom = (mapZoom + 1) % MAP_ZOOMS.length;
		}
		return h.command;
	}

	public void selectTab(String key)
	{
		WikiData.Page p = data.page();
		if (p == null || !p.hasTab(key) || key.equals(p.tab))
		{
			return;
		}
		// The scroll of the tab being left is saved before the switch, so coming back to it
		// restores the reader's place.
		p.setScroll(p.tab, scroll);
		p.tab = key;
		scroll = p.scrollOf(key);
	}

	public void selectVersion(int n)
	{
		WikiData.Page p = data.page();
		if (p != null && n >= 1 && n <= p.versions.size())
		{
			p.version = n;
		}
	}

	/** Mouse back/forward buttons over the window step the page history. */
	public boolean mouseNav(MouseEvent e)
	{
		int nav = SlopStyle.navButton(e);
		// A negative navButton result means back and a positive one means forward. Presses outside
		// the window are left to others.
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

	/** Back in the page history, restoring the scroll the reader left there. */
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
		WikiData.Page from = data.page();
		if (back ? !data.canBack() : !data.canForward())
		{
			return;
		}
		if (from != null)
		{
			// The scroll is saved on the page being left before history moves, otherwise it would
			// be lost.
			from.setScroll(from.tab, scroll);
		}
		if (back)
		{
			data.back();
		}
		else
		{
			data.forward();
		}
		WikiData.Page to = data.page();
		// Setting shown here, rather than clearing it, stops render from treating the history step
		// as a fresh page.
		shown = to; // render keeps the restored scroll rather than resetting it
		scroll = to != null ? to.scrollOf(to.tab) : 0;
	}

	public void typed(char c)
	{
		// Only printable ASCII other than '|' is accepted, up to MAX_QUERY characters; anything
		// past that is dropped silently.
		if (c >= 0x20 && c < 0x7f && c != '|' && query.length() < MAX_QUERY)
		{
			query.append(c);
		}
	}

	/** A key on the search field: Backspace edits it, Enter searches. */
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
			default:
				return null;
		}
	}

	/** Empty the search box and stop editing; true if it held any text. */
	public boolean clearSearch()
	{
		boolean had = query.length() > 0;
		query.setLength(0);
		editing = false;
		return had;
	}

	/** The query as typed so far. */
	public String queryText()
	{
		return query.toString();
	}

	private String submit()
	{
		// A blank or all-space query yields no command at all.
		String q = query.toString().trim();
		return q.isEmpty() ? null : "wiki " + q;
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
		WikiData.Page p = data.page();
		if (p != shown) // first paint or a new page: take the page's saved scroll
		{
			shown = p;
			scroll = p == null ? 0 : p.scrollOf(p.tab);
		}
		// A user-sized window is capped by the canvas less 8 px. A default one is capped by the
		// room in the zone, and neither goes below MIN_W. For example, 400 px of room gives
		// min(460, max(320, 400)) = 400, and 200 px of room still gives 320.
		int w = Math.min(width > 0 ? width : W, Math.max(MIN_W,
			width > 0 ? canvasWidth - 8 : ModalArea.roomW(zone)));
		int h = Math.min(height > 0 ? height : H, Math.max(MIN_H,
			height > 0 ? canvasHeight - 8 : ModalArea.roomH(zone)));
		// One bounded window on a touch device: the user's dragged position is
		// a desktop courtesy.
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
			// Default-sized and overlapping the occupied button bar area:
			// stack below it rather than across it.
			Rectangle qb = SlopButtonBar.occupied;
			if (height <= 0 && !qb.isEmpty() && qb.intersects(new Rectangle(x, y, w, h)))
			{
				// Place the window 4 px under the occupied bar. If the zone's bottom is too close,
				// y would land above that line. It is then forced to the line and h shrinks to
				// fit, never below MIN_H. For example, a bar at y 10 with height 30 gives a line
				// at 44.
				int below = qb.y + qb.height + 4;
				y = Math.max(zone.y, Math.min(below, zone.y + zone.height - h));
				if (y < below)
				{
					// No room under it: start below it anyway and shrink.
					y = below;
					h = Math.max(MIN_H, Math.min(h, zone.y + zone.height - 4 - y));
				}
			}
		}
		// Clamp to the canvas last, so it also covers the phone and default placements. When the
		// canvas is narrower than w, the outer max leaves x at 0.
		x = Math.max(0, Math.min(x, canvasWidth - w));
		y = Math.max(0, Math.min(y, canvasHeight - h));
		scroll = Math.max(0, scroll);

		Rectangle b = new Rectangle(x, y, w, h);
		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		// Scaled images draw smooth rather than with visible source pixels.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		String head = p == null ? "Wiki" : p.title;
		SlopStyle.title(g, font, SlopStyle.fit(g, font, head, w - 40), b, SlopStyle.TITLE_H);
		Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x0, x0.contains(mouse));

		// Navigation: history arrows, then the search field with Go beside it.
		Rectangle bb = new Rectangle(b.x + 6, b.y + SlopStyle.TITLE_H + 3, SlopStyle.NAV_W,
			SlopStyle.CONTROL_H);
		Rectangle fb = new Rectangle(bb.x + bb.width + 3, bb.y, SlopStyle.NAV_W, SlopStyle.CONTROL_H);
		SlopStyle.button(g, small, bb, "<", data.canBack() && bb.contains(mouse),
			data.canBack());
		SlopStyle.button(g, small, fb, ">", data.canForward() && fb.contains(mouse),
			data.canForward());
		// A wider Go button on a touch screen.
		int goW = SlopStyle.PHONE ? 44 : 34;
		Rectangle f = new Rectangle(fb.x + fb.width + 4, bb.y, w - 12 - (goW + 4) - (2 * SlopStyle.NAV_W + 7),
			SlopStyle.CONTROL_H);
		Rectangle gb = new Rectangle(f.x + f.width + 4, f.y, goW, SlopStyle.CONTROL_H);
		SlopStyle.field(g, f, editing);
		String text = query.toString();
		if (text.isEmpty() && !editing)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small,
				"Search the wiki: a monster, item, place, npc, shop, quest or skill",
				f.width - 8), f.x + 4, f.y + SlopStyle.rowPad(16, f.height) + 12,
				SlopStyle.GREY);
		}
		else
		{
			// Keep the end of the text, and always leave room for the caret.
			boolean caret = editing && (System.currentTimeMillis() / 500) % 2 == 0;
			SlopStyle.shadowText(g, small, SlopStyle.fitLeft(g, small, text, f.width - 12)
				+ (caret ? "|" : ""), f.x + 4, f.y + SlopStyle.rowPad(16, f.height) + 12,
				SlopStyle.WHITE);
		}
		SlopStyle.button(g, small, gb, "Go", gb.contains(mouse), true);

		List<Hit> chrome = new ArrayList<>();
		int cy = b.y + SlopStyle.TITLE_H + NAV_H;
		if (p != null)
		{
			cy = header(g, p, b, cy, chrome, mouse);
			cy = versions(g, p, b, cy, chrome, mouse);
			cy = tabs(g, p, b, cy, chrome, mouse);
		}
		cy += 2;
		int footY = b.y + b.height - FOOT_H;
		// The body is never shorter than 32 px, even when the chrome leaves less room.
		Rectangle bd = new Rectangle(b.x + 2, cy, w - 4, Math.max(32, footY - cy - 3));
		// Measure once to learn the content height for the scrollbar, then
		// paint for real, clipped.
		List<Hit> hits = new ArrayList<>();
		// The measuring pass runs with draw false so nothing is painted, but it walks the same
		// layout, so the height it returns matches the real pass. Scroll is then clamped to
		// contentH - bodyH; for example, content of 900 and a body of 300 allow scroll from 0 to
		// 600.
		contentH = paintBody(g, p, bd, mouse, false, hits);
		bodyH = bd.height;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - bodyH)));
		// Touch scrolling of the body runs before the hits are drawn so they
		// map onto the rows under the finger.
		scroll = PhoneTouch.list("wiki.body", bd,
			new Rectangle(bd.x, bd.y, bd.width - 1, bd.height), contentH - bodyH, scroll);
		// The place, drop and guide painters receive this list in both passes, so it is emptied
		// before the real pass. No region may keep a position from the measuring pass.
		hits.clear();
		Shape oldClip = g.getClip();
		g.clipRect(bd.x, bd.y, bd.width, bd.height);
		paintBody(g, p, bd, mouse, true, hits);
		// The link registry lives only for this paint.
		WikiText.links = null;
		g.setClip(oldClip);
		// Register every visible link as a touch target.
		for (Hit link : hits)
		{
			// Only the part of a link inside the body becomes a touch target, so a row scrolled
			// half out is not hit outside the window.
			PhoneTouch.target(link.r.intersection(bd));
		}
		SlopStyle.scrollbar(g, new Rectangle(bd.x, bd.y, bd.width - 1, bd.height),
			contentH, scroll, false);
		if (p != null)
		{
			// Saved on every paint, after scroll has been clamped, so the stored value always fits
			// the content.
			p.setScroll(p.tab, scroll); // remember the reader's place on this tab
		}

		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawLine(b.x + 3, footY, b.x + w - 4, footY);
		// The first attribution line is the footer; on the SP tab the rest
		// are listed in the body.
		String foot = p != null && !p.attribution.isEmpty() ? p.attribution.get(0) : "";
		if (!foot.isEmpty())
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, foot, w - 12 - 14),
				b.x + 6, b.y + b.height - 5, SlopStyle.GREY);
		}

		chromeHits = chrome;
		bodyHits = hits;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = x0;
		field = f;
		go = gb;
		backBtn = bb;
		fwdBtn = fb;
		body = bd;
		bounds = b;
		// The corner grip, drawn and published as a drag handle.
		gripRect = SlopStyle.gripBounds(b);
		SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));
		// Tell the button bar which area this window covers.
		SlopButtonBar.COVERS.put(this, (SlopButtonBar.Cover)this::contains);
		ModalArea.shown(this, b, editing);
	}

	private int header(Graphics2D g, WikiData.Page p, Rectangle b, int cy,
		List<Hit> chrome, Point mouse)
	{
		int left = b.x + 6;
		// A list page has no single subject for an icon: just a caption.
		if (p.isList())
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, p.subtitle, b.width - 12),
				left, cy + 13, SlopStyle.GOLD);
			return cy + LIST_HEAD_H;
		}
		// The text starts at the left edge unless an icon is drawn, in which case it moves 42 px
		// right.
		int textX = left;
		// The subject's icon, when the page names one: an item icon, or for
		// a skill page the skill's icon.
		BufferedImage img = p.icon >= 0 ? icons.apply(p.icon) : null;
		if (img != null)
		{
			// Stretched to a fixed box so the text always starts at the same x.
			g.drawImage(img, left, cy + 2, 36, 32, null);
			textX = left + 42;
		}
		else if (p.type == 'k')
		{
			BufferedImage skill = skillIcons.apply(p.title.toLowerCase(Locale.ROOT));
			if (skill != null)
			{
				// A skill icon keeps its own size and is centred in the same 36×32 box as an item
				// icon.
				g.drawImage(skill, left + (36 - skill.getWidth()) / 2,
					cy + 2 + (32 - skill.getHeight()) / 2, null);
				textX = left + 42;
			}
		}
		SlopStyle.shadowText(g, font, SlopStyle.fit(g, font, p.title, b.x + b.width - 6 - textX),
			textX, cy + 15, SlopStyle.YELLOW);
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, p.subtitle,
			b.x + b.width - 6 - textX), textX, cy + 29, SlopStyle.GREY);
		return cy + HEAD_H;
	}

	private int versions(Graphics2D g, WikiData.Page p, Rectangle b, int cy,
		List<Hit> chrome, Point mouse)
	{
		int n = p.versions.size();
		if (n < 2)
		{
			return cy; // one version is the whole story, no version strip
		}
		int availW = b.width - 12;
		List<Rectangle> rects = new ArrayList<>();
		int rx = 0, row = 0;
		for (int i = 0; i < n; i++)
		{
			// Each version button is at least 44 px wide and otherwise its text width plus 14. A
			// button wraps to a new row only when it is not first in its row and would overflow.
			int bw = Math.max(44, SlopStyle.textWidth(g, small, p.versions.get(i)) + 14);
			if (rx > 0 && rx + bw > availW)
			{
				row++;
				rx = 0;
			}
			rects.add(new Rectangle(b.x + 6 + rx, cy + row * VERS_H, Math.min(bw, availW), VERS_H - 4));
			rx += bw + 4;
		}
		// row counts from 0, so row + 1 rows were needed. More than VERSION_ROWS switches to the
		// stepper.
		if (row + 1 > VERSION_ROWS)
		{
			// Too many labels to read as buttons: a prev/next stepper instead.
			Rectangle prev = new Rectangle(b.x + 6, cy, 20, VERS_H - 4);
			Rectangle next = new Rectangle(b.x + b.width - 6 - 20, cy, 20, VERS_H - 4);
			boolean canPrev = p.version > 1, canNext = p.version < n;
			SlopStyle.button(g, small, prev, "<", canPrev && prev.contains(mouse), canPrev);
			SlopStyle.button(g, small, next, ">", canNext && next.contains(mouse), canNext);
			Rectangle mid = new Rectangle(prev.x + prev.width + 4, cy,
				next.x - prev.x - prev.width - 8, VERS_H - 4);
			// Versions are numbered from 1, hence the - 1 when indexing the labels.
			String label = "Version " + p.version + " of " + n + ": "
				+ p.versions.get(p.version - 1);
			SlopStyle.centred(g, small, SlopStyle.fit(g, small, label, mid.width - 6), mid, SlopStyle.ORANGE);
			if (canPrev)
			{
				// Stepper hits carry the version to jump to, so apply sends them through
				// selectVersion like a button.
				chrome.add(new Hit(prev, null, null, p.version - 1));
			}
			if (canNext)
			{
				chrome.add(new Hit(next, null, null, p.version + 1));
			}
			return cy + VERS_H;
		}
		for (int i = 0; i < n; i++)
		{
			Rectangle r = rects.get(i);
			SlopStyle.tab(g, small, r, p.versions.get(i), p.version == i + 1, r.contains(mouse));
			chrome.add(new Hit(r, null, null, i + 1));
		}
		return cy + (row + 1) * VERS_H;
	}

	private int tabs(Graphics2D g, WikiData.Page p, Rectangle b, int cy,
		List<Hit> chrome, Point mouse)
	{
		if (p.tabs.isEmpty())
		{
			return cy;
		}
		int tx = b.x + 6;
		for (WikiData.Tab t : p.tabs)
		{
			int tw = Math.max(56, SlopStyle.textWidth(g, small, t.label) + 18);
			// A tab is cut to the space left in the row. Once less than 20 px remains, the
			// remaining tabs get no button and no hit.
			Rectangle r = new Rectangle(tx, cy + 2, Math.min(tw, b.x + b.width - 6 - tx), TAB_H - 2);
			if (r.width < 20)
			{
				break; // out of room: the rest are not drawn
			}
			SlopStyle.tab(g, small, r, t.label, t.key.equals(p.tab), r.contains(mouse));
			// Version 0 keeps apply from reading a tab hit as a version.
			chrome.add(new Hit(r, null, t.key, 0));
			tx += tw + 3;
		}
		return cy + TAB_H;
	}

	/** The body's entries in paint order: page-wide ones first, then the
	    banners, then the open tab's other entries. */
	static List<WikiData.Entry> visible(WikiData.Page p)
	{
		// On the SP tab every tab's banner shows.
		boolean sp = "sp".equals(p.tab);
		// Three lists keep the paint order fixed: unversioned tab-less entries, then banners, then
		// the open tab's entries.
		List<WikiData.Entry> top = new ArrayList<>(), banners = new ArrayList<>(), rest = new ArrayList<>();
		for (WikiData.Entry e : p.entries)
		{
			// Entries for other versions are dropped before any grouping.
			if (!e.showsVersion(p.version))
			{
				continue;
			}
			if (e.tab.isEmpty())
			{
				top.add(e);
			}
			else if (e.kind == 5)
			{
				// A banner shows on its own tab and on the SP tab.
				if (sp || e.tab.equals(p.tab))
				{
					banners.add(e);
				}
			}
			else if (e.tab.equals(p.tab))
			{
				rest.add(e);
			}
		}
		top.addAll(banners);
		top.addAll(rest);
		return top;
	}

	/**
	 * Paint (or just measure, when draw is false) the body and return its
	 * height. Hit regions are emitted in absolute coordinates.
	 */
	private int paintBody(Graphics2D g, WikiData.Page p, Rectangle bd, Point mouse,
		boolean draw, List<Hit> hitsOut)
	{
		int left = bd.x + 6 - 2, right = bd.x + bd.width - 6 - 4;
		// Everything in the body is laid out from this scrolled origin, so rows above the viewport
		// get negative offsets and are clipped away.
		int ty = bd.y - scroll;
		FontMetrics fm = g.getFontMetrics(small);

		if (p == null)
		{
			if (draw)
			{
				SlopStyle.shadowText(g, small,
					"Type a name above (a monster, item, place, npc, shop, quest or skill), or use ::wiki <name>.",
					left, ty + 12, SlopStyle.GREY);
			}
			return 32;
		}

		// The body shows this version's entries plus every unversioned one.
		List<WikiData.Entry> list = visible(p);

		// The home page leads with the recently viewed pages.
		if (p.isHome())
		{
			ty = recent(g, p, bd, mouse, draw, hitsOut, ty, left, right);
		}
		boolean sp = "sp".equals(p.tab);
		int i = 0, stripe = 0;
		// A fresh link registry per paint; hits are only collected when drawing.
		links = new WikiLinks(mouse, bd, draw ? hitsOut : null);
		WikiText.links = links; // the text painter reads it from here
		places.begin(); // fresh state per paint
		while (i < list.size())
		{
			WikiData.Entry e = list.get(i);
			if (WikiPlaceRows.handles(e.kind))
			{
				ty = places.paint(g, list, i, bd, left, right, ty, mouse, draw, links, hitsOut);
				i++;
				continue;
			}
			switch (e.kind)
			{
			case 0:
				// The whole run of facts paints as one block.
				List<WikiData.Entry> run = new ArrayList<>();
				// The run is consumed here and i already points past it, so the case ends with
				// continue to skip the shared i++.
				while (i < list.size() && list.get(i).kind == 0)
				{
					run.add(list.get(i++));
				}
				ty = facts.paint(g, WikiFacts.blocks(p, run), left, right, ty, draw);
				continue; // i advanced past the whole run
			case 1:
				ty = WikiFacts.heading(g, small, null, e.a, left, right, ty, draw);
				stripe = 0; // a fresh band restarts the shading
				break;
			case 2:
			{
				// A location row: a zebra-shaded band with the location flush
				// left and its level and members columns on the right.
				int locRight = Math.min(right, left + 620);
				Rectangle r = new Rectangle(bd.x + 2, ty, locRight - bd.x + 2, 16);
				// An empty level or a level of "0" leaves the column blank.
				String levels = e.b.isEmpty() || e.b.equals("0") ? "" : "level " + e.b;
				String members = "y".equals(e.c) ? "Members" : "n".equals(e.c) ? "Free" : "";
				if (draw)
				{
					// The row shading alternates per row. Headings and drop tables reset stripe so
					// each band starts on the same shade.
					g.setColor(stripe++ % 2 == 0 ? SlopStyle.ROW_ALT : SlopStyle.BODY);
					g.fillRect(r.x, r.y, r.width, r.height);
					// Reserve the members column so the levels line up.
					int mw = fm.stringWidth("Members");
					WikiText.draw(g, small, e.a, left, ty + 12, SlopStyle.WHITE,
						locRight - left - mw - 110);
					// The whole row opens its place's page.
					String place = WikiLinks.firstTarget(e.a);
					if (place != null)
					{
						hitsOut.add(new Hit(r, command(place), null, 0));
					}
					WikiText.right(g, small, levels, locRight - mw - 12, ty + 12, SlopStyle.GREY);
					WikiText.right(g, small, members, locRight, ty + 12,
						"y".equals(e.c) ? SlopStyle.GOLD : SlopStyle.GREY);
				}
				ty += 16;
				break;
			}
			case 3:
			{
				// The whole run of drop rows goes to the drop table painter.
				List<DropViewerData.Row> rows = new ArrayList<>();
				while (i < list.size() && list.get(i).kind == 3)
				{
					rows.add(list.get(i++).row);
				}
				boolean sources = "sr".equals(e.tab);
				// A page whose Members fact says No is free-to-play.
				boolean f2p = "No".equalsIgnoreCase(String.valueOf(WikiFacts.raw(p, "ov", "Members")).trim());
				ty = drops.paint(g, WikiDrops.sections(rows, sources), sources, f2p, bd,
					left, right, ty, mouse, draw, hitsOut);
				stripe = 0; // a fresh band restarts the shading
				continue; // i advanced past the whole run
			}
			case 4:
			{
				// A link row, underlined while hovered.
				Rectangle r = new Rectangle(bd.x + 2, ty, bd.width - 8, LINK_H - 1);
				if (draw)
				{
					// The row rectangle can lie partly outside the body when scrolled. Hover needs
					// the mouse inside both.
					boolean hot = r.contains(mouse) && bd.contains(mouse);
					if (hot)
					{
						g.setColor(SlopStyle.ROW_HOT);
						g.fillRect(r.x, r.y, r.width, r.height);
					}
					// Text sits on a baseline 12 px below the row's vertical padding, and the
					// underline is drawn 2 px under that baseline.
					int base = ty + SlopStyle.rowPad(17, r.height) + 12;
					int w = WikiText.draw(g, small, e.a, left, base,
						SlopStyle.INFO, right - left - 12);
					if (hot)
					{
						g.setColor(SlopStyle.INFO);
						g.drawLine(left, base + 2, left + w, base + 2);
					}
					hitsOut.add(new Hit(r, WikiView.command(e.b), null, 0));
				}
				ty += LINK_H;
				break;
			}
			case 5:
			{
				// A banner: a gold inset panel with the notice wrapped inside.
				int inner = right - left - 12;
				List<String> lines = WikiText.wrap(g, small, e.b,
					inner, sp ? 12 : bd.width >= BANNER_TWO_LINES_W ? 2 : 1);
				int bh = lines.size() * 14 + 8;
				Rectangle r = new Rectangle(bd.x + 2, ty, bd.width - 8, bh);
				if (draw)
				{
					// Off the SP tab, a page that has one makes the banner a link to it; otherwise
					// the banner is inert.
					boolean toSp = !sp && p.hasTab("sp");
					// Only highlighted when it leads to the SP tab.
					boolean hot = toSp && r.contains(mouse) && bd.contains(mouse);
					g.setColor(SlopStyle.alpha(SlopStyle.GOLD, hot ? 60 : 34));
					g.fillRect(r.x, r.y, r.width, r.height);
					g.setColor(SlopStyle.alpha(SlopStyle.GOLD, 150));
					g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
					g.setColor(SlopStyle.GOLD);
					g.fillRect(r.x, r.y, 3, r.height);
					int ly = ty + 4;
					for (String line : lines)
					{
						WikiText.draw(g, small, line, left + 6, ly + 10, SlopStyle.GOLD);
						ly += 14;
					}
					// Off the SP tab, a click on the banner opens the SP tab.
					if (toSp)
					{
						hitsOut.add(new Hit(r, null, "sp", 0));
					}
				}
				ty += bh + 3;
				break;
			}
			case 6:
			{
				// A link row in orange.
				Rectangle r = new Rectangle(bd.x + 2, ty, bd.width - 8, LINK_H - 1);
				if (draw)
				{
					boolean hot = r.contains(mouse) && bd.contains(mouse);
					if (hot)
					{
						g.setColor(SlopStyle.ROW_HOT);
						g.fillRect(r.x, r.y, r.width, r.height);
					}
					WikiText.draw(g, small, e.a, left, ty + SlopStyle.rowPad(17, r.height) + 12,
						SlopStyle.ORANGE, right - left);
					hitsOut.add(new Hit(r, WikiView.command(e.b), null, 0));
				}
				ty += LINK_H;
				break;
			}
			case 20:
			{
				// The whole run of guide entries goes to the guide rows painter.
				List<WikiData.Entry> mine = new ArrayList<>();
				while (i < list.size() && list.get(i).kind == 20)
				{
					mine.add(list.get(i++));
				}
				ty = guides().paint(g, p, mine, bd, left, right, ty, mouse, draw, hitsOut);
				continue;
			}
			case 21:
				ty = map(g, e, bd, left, right, ty, mouse, draw, hitsOut);
				break;
			default:
			{
				// A prose block wraps to the body width, at most four lines.
				List<String> lines = WikiText.wrap(g, small, e.a, right - left, 4);
				if (draw)
				{
					int ly = ty;
					for (String line : lines)
					{
						WikiText.draw(g, small, line, left, ly + 11, SlopStyle.GREY);
						ly += 14;
					}
				}
				// Each wrapped line takes 14 px plus 4 px below the block; for example, three
				// lines take 46 px.
				ty += lines.size() * 14 + 4;
				break;
			}
			}
			i++;
		}

		// A list page is never given the empty-tab notice.
		if (list.isEmpty() && !p.isList())
		{
			if (draw)
			{
				SlopStyle.shadowText(g, small, sp ? "Nothing on this page differs from the wiki."
					: "Nothing is listed on this tab.", left, ty + 12, SlopStyle.GREY);
			}
			ty += LINE_H;
		}

		if (sp)
		{
			// The SP tab lists the remaining attribution lines.
			ty += 6;
			for (int a = 1; a < p.attribution.size(); a++)
			{
				if (draw)
				{
					SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, p.attribution.get(a),
						right - left), left, ty + 11, SlopStyle.GREY);
				}
				ty += 14;
			}
		}
		else if (p.type != 'x' && "dr".equals(p.tab) && p.version != p.openVersion
			&& p.versions.size() > 1)
		{
			// Say which version the drops are for.
			String note = "Drops shown are for " + p.versions.get(
				Math.max(0, Math.min(p.openVersion, p.versions.size()) - 1)) + ".";
			if (draw)
			{
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, note, right - left),
					left, ty + 11, SlopStyle.GREY);
			}
			ty += LINE_H;
		}

		// ty started at bd.y - scroll, so ty + scroll - bd.y is the content height; 6 more is the
		// bottom margin.
		return ty + scroll - bd.y + 6;
	}

	/** A framed map centred on the entry's tile, with the tile named beneath.
	    Clicking it steps its zoom. */
	private int map(Graphics2D g, WikiData.Entry e, Rectangle bd, int left, int right,
		int ty, Point mouse, boolean draw, List<Hit> hitsOut)
	{
		int w = Math.min(right - left, 620);
		Rectangle r = new Rectangle(left, ty + 3, w, MAP_H);
		int ly = r.y + r.height + 13; // the caption, below the plate
		if (draw)
		{
			g.setColor(SlopStyle.FIELD);
			g.fillRect(r.x, r.y, r.width, r.height);
			// A negative x means the entry has no tile, so the map is not asked to draw. A
			// negative plane is drawn as 0.
			boolean drawn = map != null && map.ready() && e.x >= 0
				&& map.draw(g, r, e.x, e.z, Math.max(0, e.plane), MAP_ZOOMS[mapZoom]);
			if (drawn)
			{
				pin(g, r.x + r.width / 2, r.y + r.height / 2);
			}
			else
			{
				String why = map == null ? "No map in this client"
					: map.ready() ? "This tile is not on the map" : "Loading map...";
				SlopStyle.centred(g, small, why, r, SlopStyle.GREY);
			}
			boolean hot = r.contains(mouse) && bd.contains(mouse);
			g.setColor(hot ? SlopStyle.GOLD : SlopStyle.FRAME_LIGHT);
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			// A click steps the zoom (2 -> 4 -> 8 -> 2).
			hitsOut.add(new Hit(r, null, null, MAP_ZOOM_HIT));
			String tile = e.x + ", " + e.z + (e.plane > 0 ? ", level " + e.plane : "");
			String text = (e.a.isEmpty() ? "" : e.a + ": ") + tile
				+ "   (click the map to zoom)";
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, text, w),
				left, ly, SlopStyle.GREY);
		}
		// The entry takes 3 px of gap, the plate, the 13 px caption offset and 7 px more. With
		// MAP_H at 150 that is 173 px.
		return ly + 7;
	}

	/** A map marker: a gold blob with a point, its tip on the given spot. */
	private static void pin(Graphics2D g, int x, int y)
	{
		// Antialiasing is switched on only for the pin and then put back. A null previous hint is
		// left alone.
		Object antialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		int[] xs = {x - 5, x + 5, x};
		int[] ys = {y - 9, y - 9, y};
		g.setColor(SlopStyle.SHADOW);
		// The shadow shapes are one pixel larger than the gold ones, so they show as an outline.
		g.fillOval(x - 8, y - 23, 16, 16);
		g.fillPolygon(new int[]{x - 6, x + 6, x}, new int[]{y - 10, y - 10, y + 1}, 3);
		g.setColor(SlopStyle.GOLD);
		g.fillOval(x - 7, y - 22, 14, 14);
		g.fillPolygon(xs, ys, 3);
		g.setColor(SlopStyle.SHADOW);
		g.fillOval(x - 3, y - 18, 6, 6);
		if (antialias != null)
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias);
		}
	}

	/** The last visited pages as a grid of cells, linking back. Skipped
	    when there are none. */
	private int recent(Graphics2D g, WikiData.Page p, Rectangle bd, Point mouse,
		boolean draw, List<Hit> hitsOut, int ty, int left, int right)
	{
		List<WikiData.Page> seen = data.recent(p, HOME_RECENT);
		if (seen.isEmpty())
		{
			return ty;
		}
		ty = WikiFacts.heading(g, small, null, "Recently viewed", left, right, ty, draw);
		List<WikiData.Entry> cells = new ArrayList<>();
		for (WikiData.Page r : seen)
		{
			String icon = r.type == 'k' ? "skill:" + r.title.toLowerCase(Locale.ROOT) : "";
			// Recent pages are turned into guide entries so the guide grid draws them. A skill
			// page uses its skill icon key, and any other page has no icon.
			cells.add(new WikiData.Entry(20, "", "*", r.title, r.title,
				icon, 103, -1, -1, null));
		}
		return guides().grid(g, cells, bd, left, right, ty, mouse, draw, hitsOut) + 2;
	}

	private WikiGuideRows guides()
	{
		// The guide painter is created on first use, with whichever skill icons are set at that
		// moment.
		if (guides == null)
		{
			guides = new WikiGuideRows(small);
			guides.setIcons(skillIcons);
		}
		return guides;
	}
}
