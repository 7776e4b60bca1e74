package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The teleport picker: category tabs, a sub-category group list and the
 * group's places, with a map panel showing the selected destination and a
 * Teleport button.
 *
 * <p>Hit areas are published from {@link #render} and read by the input
 * handlers.
 */
public class TeleportPickerView
{
	/** Default window size. */
	static final int W = 568;
	static final int H = 372;
	static final int MIN_W = 480;
	static final int MIN_H = 320;
	/** Percent of window growth the place list takes; the rest goes to the
	 * map panel. */
	static final int LIST_SHARE = 40;
	static final int TAB_H = SlopStyle.PHONE ? 32 : 20;
	static final int SIDE_W = 124;
	static final int LIST_W = 190;
	static final int ROW_H = SlopStyle.row(16);
	static final int SUB_H = SlopStyle.row(18);
	static final int SEARCH_BOX_H = SlopStyle.PHONE ? 30 : 18;
	static final int STAR_W = SlopStyle.PHONE ? 40 : 15;
	static final int TOAST_H = 18;
	/** Map zoom steps, each one a multiplier on the calibrated tile size. */
	static final double[] ZOOMS = {0.25, 0.5, 1.0, 2.0, 4.0};
	static final int DEFAULT_ZOOM = 2;
	/** Nearby names listed in the info pane before the rest collapse into a
	 * "+N more" count. */
	static final int NEAR_SHOWN = 12;
	/** Most wrapped lines of the nearby list, and their line height. */
	static final int NEAR_LINES = 4;
	static final int NEAR_LINE_H = 11;

	interface Listener
	{
		/** The user asked to walk there. */
		void teleport(TeleportPickerData.Dest dest);
		/** Open the world map centred on this destination. */
		void openWorldMap(TeleportPickerData.Dest dest);
		/** The user toggled a destination's favourite star. */
		void favourite(TeleportPickerData.Dest dest);
	}

	private final TeleportPickerData data;
	private final TeleportPickerMap map;
	private final Font font;
	private final Font small;

	private Listener listener;
	private volatile boolean open;
	/**
	 * MIN_VALUE means "not placed yet"; the first desktop render centres the window.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;

	/** Current category tab name ("Recent"/"Favourites"/"Special" or a
	 * category from the data). */
	private String tab;
	private String sub;
	private TeleportPickerData.Dest selected;
	private int scroll;
	/** The sub-category group list scrolls within one fixed-height area, same
	 * as the place list, so a teleport-rich tab never runs off the window. */
	private int subScroll;
	private String query = "";
	private boolean editing;

	private Point dragFrom;
	/** Map zoom: index into {@link #ZOOMS}, plus the free pan offset in tiles
	 * of the selected destination (wheel zooms, drag pans, double-click
	 * resets). Panning accumulates per destination and resets when the
	 * selection changes. */
	private int zoomStep = DEFAULT_ZOOM;
	private double panX, panZ;
	private Point mapDragLast;
	private int mapFor = Integer.MIN_VALUE;
	/** The window position when a title drag started. */
	private int dragX, dragY;
	/** The window size, independent of the position. */
	private int width = W, height = H;
	/** Latest canvas size, for the grip drag's bottom-right clamp. */
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;
	/** The size grip's drag origin. */
	private Point resizeFrom;
	private int resizeW, resizeH;

	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle title = new Rectangle();
	private volatile Rectangle gripRect = new Rectangle();
	private volatile Rectangle close = new Rectangle();
	private volatile Rectangle searchBox = new Rectangle();
	private volatile Rectangle listArea = new Rectangle();
	private volatile Rectangle mapArea = new Rectangle();
	private volatile Rectangle zoomIn = new Rectangle();
	private volatile Rectangle zoomOut = new Rectangle();
	private volatile Rectangle openMap = new Rectangle();
	private volatile Rectangle goButton = new Rectangle();
	private volatile List<Rectangle> tabRects = Collections.emptyList();
	private volatile List<String> tabKeys = Collections.emptyList();
	private volatile List<Rectangle> subRects = Collections.emptyList();
	private volatile List<String> subKeys = Collections.emptyList();
	private volatile List<Rectangle> rowRects = Collections.emptyList();
	private volatile List<TeleportPickerData.Dest> rowDests = Collections.emptyList();
	/** Per-row star (favourite toggle) hit areas, parallel to rowRects. */
	private volatile List<Rectangle> starRects = Collections.emptyList();
	private volatile int listTotal, listVisible = 1;

	public TeleportPickerView(TeleportPickerData data, TeleportPickerMap map, Font font, Font small)
	{
		this.data = data;
		this.map = map;
		this.font = font;
		this.small = small;
		map.setFonts(small, font);
	}

	public void setListener(Listener listener)
	{
		this.listener = listener;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
		if (!open)
		{
			// Clearing bounds also drops the window's hit area, ends any drag or resize, and stops
			// text capture.
			bounds = new Rectangle();
			SlopButtonBar.COVERS.remove(this);

			dragFrom = null;
			resizeFrom = null;
			editing = false;
			ModalArea.hidden(this);
		}
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Applies a window size; zero or negative falls back to the default, and
	 * the render clamps it to the canvas. */
	public void setSize(int w, int h)
	{
		width = Math.max(MIN_W, w > 0 ? w : W);
		height = Math.max(MIN_H, h > 0 ? h : H);
	}

	/** The current window size. */
	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** Width of the selectable place list for a window of the given width: the
	 * base width plus {@link #LIST_SHARE} percent of the window's width beyond
	 * the default. The map panel gets the rest. */
	static int listWidth(int w)
	{
		// Example: a 668-pixel window gives 190 + 100 * 40 / 100 = 230. At MIN_W = 480 it gives
		// 190 + (-88 * 40) / 100 = 190 - 35 = 155, because Java integer division truncates toward
		// zero.
		return LIST_W + (w - W) * LIST_SHARE / 100;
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

	/** True while a search field is focused: raw typing belongs here. */
	public boolean isEditing()
	{
		return open && editing;
	}

	public boolean isDragging()
	{
		return dragFrom != null || mapDragLast != null || resizeFrom != null;
	}

	/** Window/size/map-pan gesture moved to this mouse position. */
	public void dragTo(int px, int py)
	{
		if (resizeFrom != null)
		{
			// Grip drag on the shared clamp, floored at the minimum size and
			// capped at the canvas.
			int[] s = SlopStyle.resized(resizeW, resizeH, px - resizeFrom.x, py - resizeFrom.y,
				false, MIN_W, MIN_H,
				canvasW - Math.max(0, x), canvasH - Math.max(0, y));
			width = s[0];
			height = s[1];
		}
		else if (mapDragLast != null)
		{
			double tp = tilePx();
			// Dragging right moves the view left, so panX drops. Screen y grows down while z grows
			// up, so panZ rises as the mouse moves down. Dividing by the current tile size keeps
			// the map under the cursor at any zoom.
			panX -= (px - mapDragLast.x) / tp;
			panZ += (py - mapDragLast.y) / tp;
			mapDragLast = new Point(px, py);
		}
		else if (dragFrom != null)
		{
			x = dragX + (px - dragFrom.x);
			y = dragY + (py - dragFrom.y);
		}
	}

	/** End of a drag: release everything. */
	public void endDrag()
	{
		dragFrom = null;
		mapDragLast = null;
		resizeFrom = null;
	}

	/** Calibrated pixels per tile at the current zoom (the same factor
	 * {@link TeleportPickerMap#draw} renders with). */
	private double tilePx()
	{
		// max(1, ...) keeps the pixels-per-tile factor positive, so the pan divisions in dragTo
		// and zoom never divide by zero.
		return Math.max(1, map.pxPerTile()) * ZOOMS[zoomStep];
	}

	/** Zoom one step toward the cursor: the tile under the cursor stays put
	 * while everything else scales around it. */
	private void zoom(int dir, Point around)
	{
		// An empty mapArea means no map is shown (no selection or off-map), so zoom does nothing.
		TeleportPickerData.Dest d = selected;
		Rectangle ma = mapArea;
		if (d == null || ma.isEmpty())
		{
			return;
		}
		// Clamped to the ends of ZOOMS; a step past either end returns without changing the pan.
		int next = Math.max(0, Math.min(ZOOMS.length - 1, zoomStep + dir));
		if (next == zoomStep)
		{
			return;
		}
		double ax = around == null ? ma.x + ma.width / 2.0 : around.x;
		double ay = around == null ? ma.y + ma.height / 2.0 : around.y;
		double mx = ma.x + ma.width / 2.0, my = ma.y + ma.height / 2.0;
		double before = tilePx();
		// The tile under the anchor, in map tiles (screen y grows down while
		// z grows up).
		double tileX = d.x + panX + (ax - mx) / before;
		double tileZ = d.z + panZ - (ay - my) / before;
		zoomStep = next;
		double after = tilePx();
		panX = tileX - (ax - mx) / after - d.x;
		panZ = tileZ + (ay - my) / after - d.z;
	}

	/** Back to the default zoom, centred on the destination. */
	private void resetMap()
	{
		zoomStep = DEFAULT_ZOOM;
		panX = 0;
		panZ = 0;
	}

	/** Right-click. Only right-clicking the search field does anything. */
	public boolean rightClick(int px, int py)
	{
		if (searchBox.contains(px, py))
		{
			query = "";
			scroll = 0;
			editing = true;
			return true;
		}
		return false;
	}

	public void click(int px, int py, int clicks, boolean ctrl)
	{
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
			editing = false;
			return;
		}
		// Any click that gets this far focuses the search field if it lands inside it and
		// unfocuses it otherwise.
		editing = searchBox.contains(px, py);
		if (editing)
		{
			return;
		}
		// On phones the window is placed by ModalArea, so the title bar does not drag.
		if (title.contains(px, py) && !SlopStyle.PHONE)
		{
			dragFrom = new Point(px, py);
			dragX = x;
			dragY = y;
			return;
		}

		List<Rectangle> tr = tabRects;
		for (int i = 0; i < tr.size(); i++)
		{
			if (tr.get(i).contains(px, py))
			{
				// A new tab starts fresh: the first group, top of the list, no search.
				tab = tabKeys.get(i);
				sub = null;
				subScroll = 0;
				query = "";
				scroll = 0;
				return;
			}
		}
		List<Rectangle> sr = subRects;
		for (int i = 0; i < sr.size(); i++)
		{
			if (sr.get(i).contains(px, py))
			{
				sub = subKeys.get(i);
				query = "";
				scroll = 0;
				return;
			}
		}
		List<Rectangle> rr = rowRects;
		List<Rectangle> stars = starRects;
		for (int i = 0; i < rr.size(); i++)
		{
			// The star sits inside its row's rectangle, so it is tested first and a star click
			// never also selects. Without a listener the star is skipped and the click selects the
			// row instead.
			if (i < stars.size() && stars.get(i).contains(px, py) && listener != null)
			{
				// Toggle this place's favourite first, then tell the listener.
				TeleportPickerData.Dest d = rowDests.get(i);
				data.toggleFavourite(d.id);
				listener.favourite(d);
				return;
			}
			if (rr.get(i).contains(px, py))
			{
				selected = rowDests.get(i);
				return;
			}
		}

		TeleportPickerData.Dest d = selected;
		// Teleport, map and zoom controls act only with a selection and a listener.
		if (d == null || listener == null)
		{
			return;
		}
		if (goButton.contains(px, py))
		{
			listener.teleport(d);
		}
		else if (openMap.contains(px, py))
		{
			listener.openWorldMap(d);
		}
		else if (zoomIn.contains(px, py))
		{
			zoom(1, null);
		}
		else if (zoomOut.contains(px, py))
		{
			zoom(-1, null);
		}
		else if (mapArea.contains(px, py))
		{
			if (clicks >= 2)
			{
				resetMap();
			}
			else if (ctrl)
			{
				// Direct shortcut to the world map: one ctrl+click, no
				// hunting for the button.
				listener.openWorldMap(d);
			}
			else
			{
				// Start a pan drag (no movement = plain click, nothing).
				mapDragLast = new Point(px, py);
			}
		}
	}

	/** @return true if the wheel was consumed (cursor over the picker). */
	public boolean wheel(int px, int py, int rotation)
	{
		if (!contains(px, py))
		{
			return false;
		}
		if (listArea.contains(px, py))
		{
			// Three rows per wheel notch, clamped to 0 .. listTotal - listVisible.
			scroll = Math.max(0, Math.min(scroll + rotation * 3, Math.max(0, listTotal - listVisible)));
		}
		else if (mapArea.contains(px, py))
		{
			// Negative rotation (wheel away from the user) zooms in, anchored at the cursor.
			zoom(rotation < 0 ? 1 : -1, new Point(px, py));
		}
		return true;
	}

	public void typed(char c)
	{
		// Only printable characters are accepted: control codes below 32 and DEL are dropped. The
		// query is capped at 30 characters.
		if (c >= 32 && c != 127 && query.length() < 30)
		{
			query += c;
			scroll = 0;
		}
	}

	public void pressed(int keyCode)
	{
		if (keyCode == KeyEvent.VK_BACK_SPACE)
		{
			if (!query.isEmpty())
			{
				query = query.substring(0, query.length() - 1);
				scroll = 0;
			}
		}
		else if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER)
		{
			editing = false;
		}
	}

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
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		canvasW = canvasWidth;
		canvasH = canvasHeight;
		// The size never exceeds the canvas less an 8-pixel margin, but never drops below the
		// minimum, even on a tiny canvas.
		int winW = Math.min(width, Math.max(MIN_W, canvasWidth - 8));
		int winH = Math.min(height, Math.max(MIN_H, canvasHeight - 8));
		if (SlopStyle.PHONE)
		{
			// Phone layout: the shared phone window placement, min clamps
			// inside it.
			Rectangle pw = ModalArea.phoneWindow(area, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x = pw.x; y = pw.y; winW = pw.width; winH = pw.height;
		}
		else if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// First placement: centred horizontally and lifted 40 pixels above centre, but never
			// above the top.
			x = (canvasWidth - winW) / 2;
			y = Math.max(0, (canvasHeight - winH) / 2 - 40);
		}
		// Keep the window on the canvas every frame, so a live resize can never
		// strand it off-screen.
		x = Math.max(0, Math.min(x, canvasWidth - winW));
		y = Math.max(0, Math.min(y, canvasHeight - winH));

		Rectangle b = new Rectangle(x, y, winW, winH);
		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		// Bilinear interpolation for scaled images.
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		SlopStyle.title(g, font, "Wayfarer: where would you like to go?", b, SlopStyle.TITLE_H);
		Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x0, x0.contains(mouse));
		this.close = x0;
		// Title drag area: the title bar left of the close box.
		this.title = new Rectangle(b.x, b.y, b.width - 20, SlopStyle.TITLE_H);
		this.bounds = b;
		gripRect = SlopStyle.gripBounds(b);
		SlopButtonBar.COVERS.put(this, this::contains);
		ModalArea.shown(this, b, editing);

		if (!data.loaded())
		{
			SlopStyle.shadowText(g, small, "Waiting for the server's destination list...", b.x + 6,
				b.y + SlopStyle.TITLE_H + 24, SlopStyle.GREY);
			// Hit lists are emptied while waiting, so clicks cannot land on rows from an earlier
			// frame.
			this.tabRects = Collections.emptyList();
			this.subRects = Collections.emptyList();
			this.rowRects = Collections.emptyList();
			SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));
			return;
		}

		// Tab row: Recent, Favourites, [Special], then the categories.
		List<String> tabs = new ArrayList<>();
		tabs.add("Recent");
		tabs.add("Favourites");
		if (!data.live().isEmpty())
		{
			tabs.add("Special");
		}
		tabs.addAll(data.tabNames());
		// The remembered tab may no longer exist, such as Special once live() is empty. Fall back
		// to Recent, or to the first category when Recent is empty.
		if (tab == null || !tabs.contains(tab))
		{
			List<String> categories = data.tabNames();
			tab = data.recent().isEmpty() && !categories.isEmpty() ? categories.get(0) : "Recent";
		}
		int ty = b.y + SlopStyle.TITLE_H + 4;
		// Tabs size to their short label. When the row cannot all fit, the
		// widths squeeze uniformly.
		FontMetrics tfm = g.getFontMetrics(small);
		int[] want = new int[tabs.size()];
		int wantSum = 0;
		for (int i = 0; i < tabs.size(); i++)
		{
			want[i] = tfm.stringWidth(shortName(tabs.get(i))) + 14;
			wantSum += want[i];
		}
		// Example: if the tabs want 600 pixels and the window is 568 wide, squeeze is 556 / 600 ≈
		// 0.93. The max(1, ...) guards against division by zero; tabs are never stretched past
		// 1.0.
		double squeeze = Math.min(1.0, (b.width - 12) / (double) Math.max(1, wantSum));
		List<Rectangle> tr = new ArrayList<>();
		int tx = b.x + 6;
		for (int i = 0; i < tabs.size(); i++)
		{
			String t = tabs.get(i);
			int w = (int) (want[i] * squeeze);
			Rectangle r = new Rectangle(tx, ty, w - 2, TAB_H);
			tx += w;
			// While a search is typed no tab is lit, since the list shows search matches instead.
			boolean on = t.equals(tab) && query.isEmpty();
			SlopStyle.tab(g, small, r, shortName(t), on, r.contains(mouse));
			tr.add(r);
		}
		this.tabRects = tr;
		this.tabKeys = tabs;

		int top = ty + TAB_H + 6;
		int bottom = b.y + b.height - TOAST_H - 4;

		// Left column: search field + sub-category groups for the current tab.
		Rectangle sb = new Rectangle(b.x + 6, top, SIDE_W, SEARCH_BOX_H);
		SlopStyle.field(g, sb, editing);
		boolean hint = query.isEmpty() && !editing;
		// The caret blinks on a 500 ms cycle while editing.
		String caret = editing && (System.currentTimeMillis() / 500) % 2 == 0 ? "|" : "";
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, hint ? "Search..." : query + caret, sb.width - 8),
			sb.x + 4, sb.y + SlopStyle.rowPad(18, sb.height) + 13, hint ? SlopStyle.GREY : SlopStyle.WHITE);
		this.searchBox = sb;

		List<String> subs = data.subNames(tab);
		if (sub == null || !subs.contains(sub))
		{
			sub = subs.isEmpty() ? null : subs.get(0);
		}
		List<Rectangle> sr = new ArrayList<>();
		// The group list scrolls in a fixed area under the search field, so a
		// teleport-rich tab never runs off the bottom.
		int sy0 = sb.y + sb.height + 6;
		Rectangle subArea = new Rectangle(b.x + 6, sy0, SIDE_W, Math.max(0, bottom - sy0));
		// Example: 10 groups of 18 pixels in a 120-pixel area give subMax = 60. min(subScroll,
		// subMax) re-clamps the scroll when a tab has fewer groups than before.
		int subMax = Math.max(0, subs.size() * SUB_H - subArea.height);
		subScroll = PhoneTouch.list("tp.subs", subArea, null, subMax, Math.min(subScroll, subMax));
		Shape subClip = g.getClip();
		g.clipRect(subArea.x, subArea.y, subArea.width, subArea.height);
		int sy = sy0 - subScroll;
		for (String s : subs)
		{
			Rectangle r = new Rectangle(b.x + 6, sy, SIDE_W, SUB_H - 1);
			sy += SUB_H;
			// Out-of-view groups still add an empty rectangle, so subRects stays index-parallel
			// with subKeys; click() looks up subKeys.get(i) by the index of the rectangle hit.
			if (r.y + r.height <= subArea.y
				|| (SlopStyle.PHONE ? r.y >= subArea.y + subArea.height : r.y + SUB_H > bottom))
			{
				sr.add(new Rectangle());
				continue;
			}
			boolean on = s.equals(sub) && query.isEmpty();
			SlopStyle.box(g, r, on ? SlopStyle.ROW_SEL : r.contains(mouse) ? SlopStyle.BTN_HOT : SlopStyle.BTN);
			String label = SlopStyle.fit(g, small, s + " (" + data.dests(tab, s).size() + ")",
				r.width - 8 - (SlopStyle.PHONE && subMax > 0 ? SlopStyle.SCROLLBAR_W : 0));
			SlopStyle.shadowText(g, small, label, r.x + 4,
				SlopStyle.baseline(g.getFontMetrics(small), r),
				on ? SlopStyle.ORANGE : SlopStyle.WHITE);
			// Only the visible part is tappable: a sub row scrolled off the
			// group area must not steal taps meant for the map panel below.
			Rectangle hr = r.intersection(subArea);
			PhoneTouch.target(hr);
			sr.add(hr);
		}
		g.setClip(subClip);
		if (SlopStyle.PHONE && subMax > 0)
		{
			SlopStyle.scrollbar(g, subArea, subArea.height + subMax, subScroll, false);
		}
		this.subRects = sr;
		this.subKeys = new ArrayList<>(subs);

		// Place list: the current sub-category, or name-search matches.
		List<TeleportPickerData.Dest> list = query.isEmpty() ? tabList() : data.search(query);
		Rectangle la = new Rectangle(sb.x + SIDE_W + 6, top, listWidth(b.width), bottom - top);
		SlopStyle.box(g, la, SlopStyle.LOCKED);
		String head = query.isEmpty()
			? (sub == null ? tab + " (" + list.size() + ")" : sub)
			: list.size() + " found";
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, head, la.width - 8), la.x + 4, la.y + 12,
			SlopStyle.ORANGE);
		int visible = Math.max(1, (la.height - 18) / ROW_H);
		scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visible)));
		int px = PhoneTouch.list("tp.list", la,
			// The rows' viewport, below the header.
			new Rectangle(la.x + 1, la.y + 16, la.width - 3, visible * ROW_H),
			Math.max(0, list.size() - visible) * ROW_H, scroll * ROW_H);
		// PhoneTouch works in pixels; this rounds its offset to the nearest whole row. With
		// 16-pixel rows, an offset of 25 gives (25 + 8) / 16 = 2.
		scroll = (px + ROW_H / 2) / ROW_H; // settle onto snapped boundaries

		// rr, sts and rd are filled in step, one entry per drawn row, because click() uses a
		// single index across rowRects, starRects and rowDests. A starless row therefore adds an
		// empty star rectangle.
		List<Rectangle> rr = new ArrayList<>(), sts = new ArrayList<>();
		List<TeleportPickerData.Dest> rd = new ArrayList<>();
		if (list.isEmpty() && query.isEmpty())
		{
			String emptyHint = "Favourites".equals(tab)
				? "Click the star on a place to keep it here"
				: "Recent".equals(tab) ? "Places you teleport to show up here" : "";
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, emptyHint, la.width - 12),
				la.x + 6, la.y + 34, SlopStyle.GREY);
		}
		for (int i = 0; i < visible && scroll + i < list.size(); i++)
		{
			TeleportPickerData.Dest d = list.get(scroll + i);
			Rectangle r = new Rectangle(la.x + 2, la.y + 16 + i * ROW_H, la.width - 10, ROW_H);
			boolean on = selected != null && selected.id == d.id;
			if (on || r.contains(mouse))
			{
				SlopStyle.cell(g, r, on ? SlopStyle.ROW_SEL : SlopStyle.ROW_HOT, on);
			}
			// Live destinations get no star: their row spans the full width.
			boolean liveRow = d.id < 0;
			// Under a search, a grey tail after the name comes from the data's
			// near-match text.
			String tail = liveRow || query.isEmpty() ? null : data.nearTail(d, query);
			// The tail takes the width it needs down to a floor, the name gets
			// the rest.
			int nameMax = r.width - (liveRow ? 4 : STAR_W + 5);
			String shown;
			if (tail == null)
			{
				shown = SlopStyle.fit(g, small, d.name, nameMax);
			}
			else
			{
				FontMetrics fm = g.getFontMetrics(small);
				int avail = nameMax - 6, nameW = fm.stringWidth(d.name);
				// The name keeps its full width, up to a third of the space; the tail takes the
				// rest.
				int minName = Math.min(nameW, avail / 3);
				// Shrink the tail's name count until it fits beside the name's
				// share, then fit or squeeze both.
				for (int names = 3; names >= 1 && fm.stringWidth(tail) > avail - minName;
					tail = data.nearTail(d, query, names), names--)
				{
				}
				int tailW = Math.min(fm.stringWidth(tail), avail - minName);
				shown = SlopStyle.fit(g, small, d.name, Math.max(minName, avail - tailW));
				tail = SlopStyle.fit(g, small, tail, tailW);
			}
			SlopStyle.shadowText(g, small, shown, r.x + 3,
				r.y + SlopStyle.rowPad(16, ROW_H) + 12, SlopStyle.YELLOW);
			if (tail != null)
			{
				// The 6-pixel gap matches the 6 subtracted from avail above.
				int used = g.getFontMetrics(small).stringWidth(shown) + 6;
				SlopStyle.shadowText(g, small, tail, r.x + 3 + used,
					r.y + SlopStyle.rowPad(16, ROW_H) + 12, SlopStyle.GREY);
			}
			if (liveRow)
			{
				sts.add(new Rectangle());
			}
			else
			{
				// The star is drawn 8 pixels in from the right edge of its hit area.
				Rectangle star = new Rectangle(r.x + r.width - STAR_W, r.y, STAR_W, ROW_H);
				star(g, star.x + STAR_W - 8, star.y + ROW_H / 2, data.isFavourite(d.id), star.contains(mouse));
				// The star is its own tap target.
				PhoneTouch.target(star);
				sts.add(star);
			}
			// The whole row is a tap target (clicks check the star first, so a
			// star tap never also selects).
			PhoneTouch.target(r);
			rr.add(r);
			rd.add(d);
		}
		this.starRects = sts;
		SlopStyle.scrollbar(g, new Rectangle(la.x + 1, la.y + 16, la.width - 3, visible * ROW_H),
			list.size() * ROW_H, scroll * ROW_H, false);
		this.rowRects = rr;
		this.rowDests = rd;
		this.listArea = la;
		this.listTotal = list.size();
		this.listVisible = visible;

		// Right column: map panel + info + teleport button. The info text
		// width is everything right of the list, the map panel fills the rest
		// of the column, and both grow with the window.
		int rx = la.x + la.width + 6;
		int rw = b.x + b.width - 6 - rx;
		// What the info pane needs, top to bottom: title, group label, coords,
		// then (when the selection has nearby destinations) the wrapped
		// "Nearby" lines. Budgeted before the map, so the map panel shrinks
		// instead of the text running off the window.
		TeleportPickerData.Dest sel = selected;
		List<String> near = sel == null ? Collections.emptyList() : data.nearby(sel.id);
		int nearLines = near.isEmpty() ? 0 : NEAR_LINES;
		// Info height is 14 + 27 + 6 = 47 without nearby names. With them it is 14 + 41 + 4 * 11 +
		// 6 = 105. These offsets match the text drawn from iy below.
		int infoH = 14 + (nearLines == 0 ? 27 : 41 + nearLines * NEAR_LINE_H) + 6;
		// 20 + 2 is the Teleport button's height and gap above bottom, and 6 is the spacing. The
		// map takes what is left after the info pane, but never less than 60 pixels, so text may
		// overflow before the map disappears.
		Rectangle ma = new Rectangle(rx, top, rw, Math.max(60, bottom - 20 - 2 - 6 - infoH - top));
		g.setColor(SlopStyle.FIELD);
		g.fillRect(ma.x, ma.y, ma.width, ma.height);
		TeleportPickerData.Dest d = selected;
		if (d == null)
		{
			SlopStyle.centred(g, small, "Pick a destination", ma, SlopStyle.GREY);
		}
		else if (d.offmap)
		{
			SlopStyle.centred(g, small, "This place is not on the world map", ma, SlopStyle.GREY);
		}
		else if (map.isMissing())
		{
			SlopStyle.centred(g, small, "No map in this client build", ma, SlopStyle.GREY);
		}
		else if (!map.isReady())
		{
			SlopStyle.centred(g, small, "Loading map...", ma, SlopStyle.GREY);
		}
		else
		{
			// mapFor remembers which destination the pan and zoom belong to, so choosing another
			// place starts from the default view.
			if (mapFor != d.id)
			{
				mapFor = d.id;
				resetMap();
			}
			double tp = tilePx();
			double midX = ma.x + ma.width / 2.0;
			double midY = ma.y + ma.height / 2.0;
			if (!map.draw(g, ma, d.x + panX, d.z + panZ, d.level, tp))
			{
				SlopStyle.centred(g, small, "No map for this place", ma, SlopStyle.GREY);
			}
			else
			{
				// With pan offset the marker sits off-centre; when the
				// destination itself is out of view the clipped draw below
				// keeps the panel clean.
				int mx = (int) Math.round(midX + (-panX) * tp);
				int my = (int) Math.round(midY - (-panZ) * tp);
				Shape clip = g.getClip();
				g.clipRect(ma.x, ma.y, ma.width, ma.height);
				marker(g, mx, my);
				g.setClip(clip);
				if (ma.contains(mouse) && !openMap.contains(mouse))
				{
					// Hints only while the mouse is over the map.
					SlopStyle.shadowText(g, small, "Wheel: zoom   Drag: move   Double-click: reset",
						ma.x + 4, ma.y + 12, SlopStyle.WHITE);
				}
			}
		}
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawRect(ma.x, ma.y, ma.width - 1, ma.height - 1);

		if (d != null && !d.offmap)
		{
			mapArea = ma;
			// These buttons and the map hit area exist only while a map panel is shown; otherwise
			// they become empty rectangles.
			zoomIn = new Rectangle(ma.x + ma.width - 32, ma.y + ma.height - 18, 14, 14);
			zoomOut = new Rectangle(ma.x + ma.width - 17, ma.y + ma.height - 18, 14, 14);
			openMap = new Rectangle(ma.x + 3, ma.y + ma.height - 18, 62, 14);
			SlopStyle.button(g, small, zoomIn, "+", zoomIn.contains(mouse), true);
			SlopStyle.button(g, small, zoomOut, "-", zoomOut.contains(mouse), true);
			SlopStyle.button(g, small, openMap, "Open map", openMap.contains(mouse), true);
		}
		else
		{
			mapArea = new Rectangle();
			zoomIn = new Rectangle();
			zoomOut = new Rectangle();
			openMap = new Rectangle();
		}

		int iy = ma.y + ma.height + 14;
		Rectangle go = new Rectangle(rx, bottom - 20 - 2, rw, 20);
		if (d != null)
		{
			SlopStyle.shadowText(g, font, SlopStyle.fit(g, font, d.name, rw), rx, iy, SlopStyle.GOLD);
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, d.sub.isEmpty() ? d.tab : d.tab + " > " + d.sub, rw),
				rx, iy + 14, SlopStyle.GREY);
			String at = d.x + ", " + d.z + (d.level > 0 ? ", level " + d.level : "");
			SlopStyle.shadowText(g, small, at, rx, iy + 27, SlopStyle.GREY);
			if (nearLines > 0)
			{
				nearby(g, near, rx, iy + 41, rw);
			}
			SlopStyle.button(g, small, go, "Teleport", SlopStyle.ORANGE, go.contains(mouse), true);
			goButton = go;
		}
		else
		{
			goButton = new Rectangle();
		}

		// Toast = the server's teleport reply, else the how-to-use help line.
		int toastY = b.y + b.height - 7;
		TeleportPickerData.Reply reply = data.recentReply(4000);
		if (reply != null)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, reply.text, b.width - 12 - 14), b.x + 6, toastY,
				reply.ok ? SlopStyle.GOOD : SlopStyle.BAD);
		}
		else
		{
			SlopStyle.shadowText(g, small,
				SlopStyle.fit(g, small, "Pick a category, a region and a place, then Teleport. Click the map for the world map.", b.width - 12 - 14),
				b.x + 6, toastY, SlopStyle.GREY);
		}
		// The resize handle, lit while the cursor is within range so the grab
		// reads as targetable before the click lands.
		SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));
	}

	/** Draws the wrapped "Nearby" list under the coords: the first
	 * {@link #NEAR_SHOWN} names and a "+N more" count, at most
	 * {@link #NEAR_LINES} lines, the first one orange. */
	private void nearby(Graphics2D g, List<String> names, int x0, int y0, int width)
	{
		FontMetrics fm = g.getFontMetrics(small);
		int shown = Math.min(NEAR_SHOWN, names.size());
		StringBuilder sb = new StringBuilder("Nearby (" + names.size() + "): ");
		for (int i = 0; i < shown; i++)
		{
			sb.append(i == 0 ? "" : ", ").append(names.get(i));
		}
		if (names.size() > shown)
		{
			sb.append(", +").append(names.size() - shown).append(" more");
		}
		String[] ws = sb.toString().split(" ");
		StringBuilder line = new StringBuilder();
		int ly = y0, n = 0;
		for (String w : ws)
		{
			String tryLine = line.length() == 0 ? w : line + " " + w;
			// A word too wide for an empty line is still placed alone on it. Only the final line
			// is trimmed with fit, and text beyond NEAR_LINES lines is dropped.
			if (line.length() > 0 && fm.stringWidth(tryLine) > width)
			{
				SlopStyle.shadowText(g, small, line.toString(), x0, ly,
					n == 0 ? SlopStyle.ORANGE : SlopStyle.GREY);
				ly += NEAR_LINE_H;
				n++;
				line.setLength(0);
				if (n >= NEAR_LINES)
				{
					return;
				}
				tryLine = w;
			}
			line.setLength(0);
			line.append(tryLine);
		}
		if (line.length() > 0 && n < NEAR_LINES)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, line.toString(), width), x0, ly,
				n == 0 ? SlopStyle.ORANGE : SlopStyle.GREY);
		}
	}

	private List<TeleportPickerData.Dest> tabList()
	{
		if ("Recent".equals(tab))
		{
			return data.recent();
		}
		if ("Favourites".equals(tab))
		{
			return data.favourites();
		}
		if ("Special".equals(tab))
		{
			return data.live();
		}
		return data.dests(tab, sub);
	}

	/** A five-point star at (cx, cy): gold-filled (outlined in shadow) when a
	 * favourite, a grey outline otherwise, white under the cursor. */
	private static void star(Graphics2D g, int cx, int cy, boolean on, boolean hot)
	{
		int[] xs = new int[10], ys = new int[10];
		for (int i = 0; i < 10; i++)
		{
			// The ten points start at the top and step 36 degrees, alternating between a radius of
			// 6 (tips) and 2.6 (inner corners).
			double a = -Math.PI / 2 + i * Math.PI / 5;
			double r = i % 2 == 0 ? 6 : 2.6;
			xs[i] = cx + (int) Math.round(Math.cos(a) * r);
			ys[i] = cy + (int) Math.round(Math.sin(a) * r);
		}
		if (on)
		{
			g.setColor(SlopStyle.GOLD);
			g.fillPolygon(xs, ys, 10);
		}
		g.setColor(on ? SlopStyle.SHADOW : hot ? SlopStyle.WHITE : SlopStyle.GREY);
		g.drawPolygon(xs, ys, 10);
	}

	/** The tab label: the category's first word, so "Nailed Boots Teleports"
	 * reads "Nailed" and tabs fit the top row. */
	private static String shortName(String tab)
	{
		int sp = tab.indexOf(' ');
		// sp > 0 keeps a name with a leading space whole instead of returning an empty label.
		return sp > 0 ? tab.substring(0, sp) : tab;
	}

	private static void marker(Graphics2D g, int cx, int cy)
	{
		g.setStroke(new BasicStroke(2));
		g.setColor(SlopStyle.SHADOW);
		g.draw(new Ellipse2D.Double(cx - 7, cy - 7, 14, 14));
		g.setColor(SlopStyle.BAD);
		g.fill(new Ellipse2D.Double(cx - 4, cy - 4, 8, 8));
		g.setColor(SlopStyle.WHITE);
		g.draw(new Ellipse2D.Double(cx - 6, cy - 6, 12, 12));
		// The stroke is put back to 1 so later drawing keeps thin lines.
		g.setStroke(new BasicStroke(1));
	}
}
