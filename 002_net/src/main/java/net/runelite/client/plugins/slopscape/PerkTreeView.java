package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopStyle.PHONE;
import static net.runelite.client.plugins.slopscape.SlopStyle.TOUCH;
import static net.runelite.client.plugins.slopscape.SlopStyle.number;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The perk tree viewer: a list of the server's trees, then one tree drawn with
 * pan, zoom and a node panel.
 *
 * Everything goes through the server's {@code tree} command: the viewer sends
 * open / buy / refund and draws whatever comes back in {@link PerkTreeData}; it
 * applies nothing itself.
 *
 * The view keeps the state that must survive a repaint (scale, pan, window position).
 */
class PerkTreeView
{
	// Target window size, and the floor the window may shrink to.
	static final int W = 820, H = 560;
	static final int MIN_W = 360, MIN_H = 300;
	static final int TITLE_H = PHONE ? TOUCH : 22;
	static final int PAD = 6;
	// Fixed width of the node panel on the right of the canvas.
	static final int PANEL_W = 230;
	static final int BTN_H = PHONE ? TOUCH : 20;
	// A list row is one finger-target tall on the phone.
	static final int LIST_ROW_H = PHONE ? TOUCH : 26;

	static final double MIN_SCALE = 0.15, MAX_SCALE = 3.0;

	// Fills follow the node state: owned = gold, open = buyable (blue),
	// design = dim, everything else = locked (grey).
	private static final Color GOLD_FILL = new Color(0xd9a531);
	private static final Color BLUE_FILL = new Color(0x4c8bd6);
	private static final Color GREY_FILL = new Color(0x6a6256);
	// A design tree: drawn, not yet built, not claimable.
	private static final Color DESIGN_FILL = new Color(0x4a4540);
	private static final Color EDGE = new Color(0x5c5242);
	private static final Color EDGE_OWNED = new Color(0xc89b3c);
	private static final Color ROUTE = new Color(0x9fd8ff);
	private static final Color CANVAS = new Color(0x15120d);

	private final PerkTreeData data;
	private final Consumer<String> command;
	private final Font font, bold, small;

	private volatile boolean open;
	/** The tree drawn, or null while the list does. */
	private volatile String treeKey;
	/** The node id selected for the side panel. */
	private volatile String selected;
	/**
	 * The action name awaiting its confirming press, or null.
	 */
	private volatile String armed;
	/** A plain refund was sent; if the server refuses it and offers the branch,
	 *  the next refund press becomes a branch refund. */
	private volatile boolean branchOffered;

	/**
	 * MIN_VALUE marks a window not yet placed; render replaces it with a centred position.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	private double scale = 1.0, offX, offY;
	/** The tree the current fit was computed for, so a new tree fits itself
	 *  without a click. */
	private String fitted;

	// Grabs on the canvas can be a node (a click) or the background (a pan); a press
	// that barely moved resolves to the former.
	private Point dragFrom, dragLast;
	private boolean dragMoved, movingWindow;

	/**
	 * Each render replaces these rectangles whole instead of changing them in place, and the press
	 * handlers read whatever was stored last.
	 */
	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle closeRect = new Rectangle();
	private volatile Rectangle titleRect = new Rectangle();
	private volatile Rectangle canvasRect = new Rectangle();
	private volatile Rectangle backRect = new Rectangle();
	private volatile Rectangle zoomInRect = new Rectangle(), zoomOutRect = new Rectangle(), fitRect = new Rectangle();
	private volatile Rectangle actionRect = new Rectangle(), refundRect = new Rectangle();
	private volatile Rectangle bookRect = new Rectangle();
	/** Opens the Perk Book from the list view. */
	private Runnable openBook;

	/**
	 * Parallel lists: the rectangle at an index is the row for the tree key at that index.
	 */
	private volatile java.util.List<Rectangle> listRects = Collections.emptyList();
	private volatile java.util.List<String> listKeys = Collections.emptyList();

	PerkTreeView(PerkTreeData data, Consumer<String> command, Font font, Font bold, Font small)
	{
		this.data = data;
		this.command = command;
		this.font = font;
		this.bold = bold;
		this.small = small;
	}

	boolean isOpen() { return open; }

	void setOpen(boolean open)
	{
		this.open = open;
		// Any open or close drops a pending confirm.
		armed = null;
		if (!open)
		{
			// The window is going away: release its registrations.
			SlopButtonBar.COVERS.remove(this);
			ModalArea.hidden(this);
			dragFrom = null;
		}
	}

	String tree() { return treeKey; }

	/** Open the window on the list rather than a tree. */
	void showList()
	{
		setOpen(true);
		treeKey = null;
		selected = null;
	}

	void onBook(Runnable openBook) { this.openBook = openBook; }

	/** Open the window on a tree, asking the server for it; an empty key opens the list. */
	void show(String key)
	{
		setOpen(true);
		if (key == null || key.isEmpty())
		{
			treeKey = null;
			command.accept("tree");
			return;
		}
		// A different tree drops the selection and the fit. Reopening the same tree keeps both.
		if (!key.equals(treeKey))
		{
			selected = null;
			fitted = null;
		}
		treeKey = key;
		// Ask only when the tree is not held yet; the snapshot brings it.
		if (data.tree(key) == null) command.accept("tree open " + key);
	}

	boolean contains(int px, int py) { return open && bounds.contains(px, py); }

	boolean isDragging() { return dragFrom != null; }

	void endDrag()
	{
		// Only a press that neither moved nor grabbed the title bar selects a node.
		if (dragFrom != null && !dragMoved && !movingWindow) pick(dragFrom.x, dragFrom.y);
		dragFrom = null;
		dragLast = null;
		movingWindow = false;
	}

	void press(int px, int py)
	{
		if (!open) return;
		if (closeRect.contains(px, py)) { setOpen(false); return; }
		if (treeKey == null)
		{
			if (bookRect.contains(px, py) && openBook != null)
			{
				setOpen(false);
				openBook.run();
				return;
			}
			// Each list is read once, so a render that swaps them does not change the lists
			// mid-loop. The loop stops at the shorter of the two.
			var rs = listRects;
			var ks = listKeys;
			for (int i = 0; i < rs.size() && i < ks.size(); i++)
			{
				if (rs.get(i).contains(px, py))
				{
					show(ks.get(i));
					return;
				}
			}
		}
		else
		{
			if (backRect.contains(px, py))
			{
				treeKey = null;
				selected = null;
				command.accept("tree");
				return;
			}
			// The buttons zoom around the canvas centre. 1.25 and 0.8 cancel out.
			if (zoomInRect.contains(px, py)) { zoom(1.25, null); return; }
			if (zoomOutRect.contains(px, py)) { zoom(0.8, null); return; }
			if (fitRect.contains(px, py)) { fitted = null; return; }
			// The panel's action is a confirm arm: the same button, a second press.
			if (actionRect.contains(px, py)) { action(); return; }
			if (refundRect.contains(px, py))
			{
				// Refund beside Buy, for a node that is owned and still buyable.
				PerkTreeData.Node n = selectedNode();
				// Only an owned node can be refunded from this button.
				act(n, n != null && n.isOwned() ? refundAction() : null);
				return;
			}
			if (canvasRect.contains(px, py))
			{
				// On background or a node: decide on release, by how far the press
				// travelled.
				dragFrom = new Point(px, py);
				dragLast = dragFrom;
				dragMoved = false;
				movingWindow = false;
				return;
			}
		}
		// A fixed screen-height sheet has nothing to gain from a window drag; only
		// the desktop window moves this way.
		if (!PHONE && titleRect.contains(px, py))
		{
			dragFrom = new Point(px, py);
			dragLast = dragFrom;
			movingWindow = true;
		}
	}

	void dragTo(int px, int py)
	{
		if (dragFrom == null) return;
		// Deltas are taken from the previous move, so panning and window moves add up step by
		// step.
		int dx = px - dragLast.x, dy = py - dragLast.y;
		// Travel is measured from the press point in Manhattan distance. Past 4 px the gesture
		// counts as a drag for the rest of this press, even if it comes back.
		if (Math.abs(px - dragFrom.x) + Math.abs(py - dragFrom.y) > 4) dragMoved = true;
		dragLast = new Point(px, py);
		if (movingWindow)
		{
			x += dx;
			y += dy;
		}
		else
		{
			offX += dx;
			offY += dy;
		}
	}

	/** Wheel zooms the open tree around the cursor. Returns true if consumed. */
	boolean wheel(int px, int py, int rotation)
	{
		if (!open || !bounds.contains(px, py)) return false;
		if (treeKey != null && canvasRect.contains(px, py))
			zoom(rotation < 0 ? 1.15 : 1 / 1.15, new Point(px, py));
		return true;
	}

	private void zoom(double f, Point around)
	{
		Rectangle c = canvasRect;
		Point a = around != null ? around : new Point(c.x + c.width / 2, c.y + c.height / 2);
		double next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * f));
		// Taken after the clamp, so at MIN_SCALE or MAX_SCALE k is 1 and the offsets stay put.
		double k = next / scale;
		// Keeps the world point under the anchor fixed on screen. At scale 1, offX 100 and anchor
		// 300, a 1.25 zoom gives k 1.25 and offX 300 - 200 * 1.25 = 50; world x 200 still lands on
		// 300.
		offX = a.x - (a.x - offX) * k;
		offY = a.y - (a.y - offY) * k;
		scale = next;
	}

	/** Select the node under a screen point (or none). */
	private void pick(int px, int py)
	{
		PerkTreeData.Tree t = data.tree(treeKey);
		if (t == null) return;
		String best = null;
		double bestD = Double.MAX_VALUE;
		for (PerkTreeData.Node n : t.nodes.values())
		{
			double sx = sx(t, n.x), sy = sy(t, n.y);
			double d = Math.hypot(px - sx, py - sy);
			// Hit radius follows the drawn size but never drops below a finger target on the phone
			// or 6 px on the desktop. The closest node inside its radius wins.
			double hit = Math.max(radius(n) * nodeScale(), PHONE ? TOUCH / 2.0 : 6);
			if (d <= hit && d < bestD)
			{
				best = n.id;
				bestD = d;
			}
		}
		// A new or empty selection drops the armed press and the branch offer, so a confirm never
		// carries over to another node.
		if (best == null || !best.equals(selected))
		{
			armed = null;
			branchOffered = false;
		}
		selected = best;
	}

	/** First press arms, the second sends. */
	private void action()
	{
		PerkTreeData.Node n = selectedNode();
		act(n, n == null ? null : actionFor(n));
	}

	private void act(PerkTreeData.Node n, String what)
	{
		if (n == null || what == null) return;
		// The arm is keyed by the action name. A press on a button whose action differs from the
		// armed one only re-arms, and the second matching press sends.
		if (!what.equals(armed))
		{
			armed = what;
			return;
		}
		armed = null;
		switch (what)
		{
			case "buy":
				command.accept("tree buy " + treeKey + " " + n.id);
				break;
			case "refund":
				// A refusal of this may offer the branch refund instead.
				branchOffered = true;
				command.accept("tree refund " + treeKey + " " + n.id);
				break;
			case "branch":
				branchOffered = false;
				command.accept("tree refund " + treeKey + " " + n.id + " branch");
				break;
		}
	}

	/** What the panel button does for this node in its current state. */
	private String actionFor(PerkTreeData.Node n)
	{
		if ("open".equals(n.state)) return "buy";
		return n.isOwned() ? refundAction() : null;
	}

	/** The refund the next press means: a branch once the server has refused the
	 * plain refund and offered the branch. */
	private String refundAction()
	{
		String r = data.reply();
		// The branch refund is offered only after this view sent a plain refund and the latest
		// server reply is a refusal that mentions "Refund branch".
		boolean refused = branchOffered && !data.replyOk() && r != null
			&& r.contains("Refund branch");
		return refused ? "branch" : "refund";
	}

	private PerkTreeData.Node selectedNode()
	{
		PerkTreeData.Tree t = data.tree(treeKey);
		return t != null && selected != null ? t.nodes.get(selected) : null;
	}

	private static int radius(PerkTreeData.Node n)
	{
		switch (n.kind)
		{
			case "major":
			case "root":
				return 18;
			case "capstone":
				return 20;
			case "minor":
				return 12;
			default:
				return 7;
		}
	}

	/** Node size follows the zoom, within limits. */
	private double nodeScale() { return Math.max(0.35, Math.min(1.5, scale)); }

	/**
	 * The tree's minimum corner maps to (offX, offY), so world coordinates need not start at zero.
	 */
	private double sx(PerkTreeData.Tree t, int wx) { return (wx - t.minX) * scale + offX; }

	private double sy(PerkTreeData.Tree t, int wy) { return (wy - t.minY) * scale + offY; }

	/** Fit a tree's bounding box into the canvas. */
	private void fitTree(PerkTreeData.Tree t, Rectangle c)
	{
		// Leaves 10 px of margin on each side. A 1000x500 tree in a 560x400 canvas gets min(0.54,
		// 0.76) = 0.54 and is then centred.
		double s = Math.min((c.width - 20.0) / t.width, (c.height - 20.0) / t.height);
		scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, s));
		offX = c.x + (c.width - t.width * scale) / 2.0;
		offY = c.y + (c.height - t.height * scale) / 2.0;
		fitted = t.key;
	}

	void render(Graphics2D g, int canvasW, int canvasH, Rectangle area, Point mouse)
	{
		if (!open) return;
		// An off-screen point, so nothing shows as hovered.
		if (mouse == null) mouse = new Point(-1, -1);
		SlopStyle.hints(g);

		// Capped at W x H and floored at MIN_W x MIN_H. A 300 px wide canvas still gets a 360 px
		// window, and the clamp below then pins it to x = 0.
		int winW = Math.min(W, Math.max(MIN_W, canvasW - 8));
		int winH = Math.min(H, Math.max(MIN_H, canvasH - 8));
		if (PHONE)
		{
			Rectangle pw = ModalArea.phoneWindow(area, canvasW, canvasH, MIN_W, MIN_H);
			x = pw.x;
			y = pw.y;
			winW = pw.width;
			winH = pw.height;
		}
		else if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// First placement: centred horizontally and 30 px above the vertical centre.
			x = (canvasW - winW) / 2;
			y = Math.max(0, (canvasH - winH) / 2 - 30);
		}
		// Applied every frame, so a dragged window or a shrunk canvas keeps the window on screen.
		// If the window is wider than the canvas, max(0, …) puts its left edge at 0.
		x = Math.max(0, Math.min(x, canvasW - winW));
		y = Math.max(0, Math.min(y, canvasH - winH));
		Rectangle b = new Rectangle(x, y, winW, winH);
		bounds = b;
		SlopStyle.window(g, b, TITLE_H);

		PerkTreeData.Tree t = data.tree(treeKey);
		String title = treeKey == null ? "Perk trees" : "Perk trees: " + titleOf(treeKey);
		SlopStyle.title(g, bold, title, b, TITLE_H);
		Rectangle cb = SlopStyle.closeBounds(b, TITLE_H);
		if (PHONE) cb = new Rectangle(b.x + b.width - TOUCH - 2, b.y + 2, TOUCH, TITLE_H - 4);
		SlopStyle.closeBox(g, small, cb, cb.contains(mouse));
		closeRect = cb;
		// The drag strip stops short of the close box.
		titleRect = new Rectangle(b.x, b.y, b.width - cb.width - 4, TITLE_H);
		// Tell the button bar this window covers it.
		SlopButtonBar.COVERS.put(this, (SlopButtonBar.Cover) this::contains);
		// Register the window as a modal area.
		ModalArea.shown(this, b, false);

		int hy = b.y + TITLE_H + 2;
		String wallet = "Renown: " + number(data.renown())
			+ ("trees".equals(data.system()) ? "" : "   (perk trees not active: the shop is the perk system)");
		// Shifted right while a tree is shown, to clear the back button.
		SlopStyle.shadowText(g, small, wallet, b.x + 6 + (treeKey == null ? 0 : PHONE ? TOUCH * 2 : 70),
			hy + 13, "trees".equals(data.system()) ? SlopStyle.GOLD : SlopStyle.WARN);

		Rectangle body = new Rectangle(b.x + 6, hy + 20, b.width - 12,
			b.y + b.height - (hy + 20) - 6);

		if (treeKey == null)
		{
			// No tree: clear the tree view's hit rects.
			backRect = new Rectangle();
			canvasRect = new Rectangle();
			actionRect = new Rectangle();
			refundRect = new Rectangle();
			zoomInRect = new Rectangle();
			zoomOutRect = new Rectangle();
			fitRect = new Rectangle();
			// The Perk Book button exists only when a handler is set.
			int bw = PHONE ? TOUCH * 2 + 20 : 84;
			bookRect = openBook == null ? new Rectangle()
				: new Rectangle(b.x + b.width - 6 - bw, hy, bw, PHONE ? TOUCH - 8 : 18);
			if (openBook != null) SlopStyle.button(g, small, bookRect, "Perk Book", bookRect.contains(mouse), true);
			renderList(g, body, mouse);
			return;
		}
		bookRect = new Rectangle();
		backRect = new Rectangle(b.x + 6, hy, PHONE ? TOUCH * 2 - 4 : 64, PHONE ? TOUCH - 8 : 18);
		SlopStyle.button(g, small, backRect, "< Trees", backRect.contains(mouse), true);
		// The list's hit rows are dropped once a tree is on screen.
		listRects = Collections.emptyList();

		if (t == null)
		{
			SlopStyle.shadowText(g, small, "Waiting for the server's tree...", body.x + 4, body.y + 16, SlopStyle.GREY);
			canvasRect = new Rectangle();
			actionRect = new Rectangle();
			refundRect = new Rectangle();
			return;
		}

		// On the phone the node panel is a bottom sheet, shown only once a node is
		// picked; with nothing selected the map keeps the whole body.
		Rectangle canvas, panel;
		if (PHONE)
		{
			// The phone gives the node panel the bottom portion of the body.
			int sheet = Math.max(TOUCH * 3, body.height * 2 / 5);
			canvas = new Rectangle(body.x, body.y, body.width, body.height);
			panel = new Rectangle(body.x, body.y + body.height - sheet, body.width, sheet);
		}
		else
		{
			canvas = new Rectangle(body.x, body.y, body.width - PANEL_W - PAD, body.height);
			panel = new Rectangle(canvas.x + canvas.width + PAD, body.y, PANEL_W, body.height);
		}
		// The zoom row sits at the canvas's bottom, and the sheet would cover it.
		canvasRect = PHONE && selected != null
			? new Rectangle(canvas.x, canvas.y, canvas.width, canvas.height - panel.height)
			: canvas;
		// Fits once per tree. The Fit button clears fitted, which makes the next render refit.
		if (!t.key.equals(fitted)) fitTree(t, canvasRect);

		renderCanvas(g, t, canvas, mouse);
		if (PHONE && selected == null)
		{
			actionRect = new Rectangle();
			refundRect = new Rectangle();
		}
		else renderPanel(g, t, panel, mouse);
	}

	private String titleOf(String key)
	{
		for (PerkTreeData.TreeInfo i : data.list()) if (i.key.equals(key)) return i.title;
		return key;
	}

	/** The tree browser: playstyle trees first, then the large design-only trees. */
	private void renderList(Graphics2D g, Rectangle body, Point mouse)
	{
		var list = data.list();
		if (list.isEmpty())
		{
			SlopStyle.shadowText(g, small, "Waiting for the server's tree list...", body.x + 4, body.y + 16, SlopStyle.GREY);
			listRects = Collections.emptyList();
			listKeys = Collections.emptyList();
			return;
		}
		// Two columns once the body is wide enough.
		int cols = body.width >= 520 ? 2 : 1;
		// Example: a 600 px body in two columns gives (600 - 6) / 2 = 297 px per column.
		int colW = (body.width - (cols - 1) * PAD) / cols;
		var rs = new java.util.ArrayList<Rectangle>();
		var ks = new java.util.ArrayList<String>();
		SlopStyle.shadowText(g, small, "Playstyle trees", body.x, body.y + 10, SlopStyle.ORANGE);
		int y0 = body.y + 16;
		int i = 0;
		boolean largeHeader = false;
		for (PerkTreeData.TreeInfo info : list)
		{
			if (info.large && !largeHeader)
			{
				// Skip past the rows the playstyle block used: count rows, not trees.
				largeHeader = true;
				// Counts the rows the playstyle block filled, rounding up. 5 trees in 2 columns
				// take 3 rows.
				y0 += ((i + cols - 1) / cols) * (LIST_ROW_H + 4) + 8;
				SlopStyle.shadowText(g, small, "Large trees (design only, not built yet)", body.x, y0 + 10, SlopStyle.ORANGE);
				y0 += 16;
				// Restarts the index so the large block begins in the first column of a fresh row.
				i = 0;
			}
			Rectangle r = new Rectangle(
				body.x + (i % cols) * (colW + PAD), y0 + (i / cols) * (LIST_ROW_H + 4), colW, LIST_ROW_H);
			// Rows that do not fit are neither drawn nor added to the hit lists, so they cannot be
			// clicked.
			if (r.y + r.height > body.y + body.height) break;
			boolean hot = r.contains(mouse);
			SlopStyle.cell(g, r, hot ? SlopStyle.ROW_HOT : info.large ? SlopStyle.LOCKED : SlopStyle.ROW, false);
			SlopStyle.shadowText(g, font, info.title, r.x + 8,
				SlopStyle.baseline(g.getFontMetrics(font), r), info.large ? SlopStyle.GREY : SlopStyle.WHITE);
			String count = info.owned + " / " + info.nodes;
			int cw = SlopStyle.textWidth(g, small, count);
			SlopStyle.shadowText(g, small, count, r.x + r.width - cw - 8,
				SlopStyle.baseline(g.getFontMetrics(small), r), info.owned > 0 ? SlopStyle.GOLD : SlopStyle.GREY);
			rs.add(r);
			ks.add(info.key);
			i++;
		}
		listRects = rs;
		listKeys = ks;
	}

	private void renderCanvas(Graphics2D g, PerkTreeData.Tree t, Rectangle c, Point mouse)
	{
		Shape clip = g.getClip();
		g.setColor(CANVAS);
		g.fillRect(c.x, c.y, c.width, c.height);
		g.clipRect(c.x, c.y, c.width, c.height);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		java.util.Set<String> route = new java.util.HashSet<>(t.route(selected));
		java.util.List<String> routeList = t.route(selected);

		// Edges first. An edge lights when its two endpoints are consecutive on the route.
		g.setStroke(new BasicStroke((float) Math.max(1, 2 * nodeScale())));
		for (String[] e : t.edges)
		{
			PerkTreeData.Node a = t.nodes.get(e[0]);
			PerkTreeData.Node b = t.nodes.get(e[1]);
			// Edges naming an unknown node are skipped.
			if (a == null || b == null) continue;
			// Both ends must be on the route and adjacent in its order. Two route nodes joined by
			// an edge but not consecutive on the route stay unlit.
			boolean onRoute = route.contains(a.id) && route.contains(b.id)
				&& Math.abs(routeList.indexOf(a.id) - routeList.indexOf(b.id)) == 1;
			g.setColor(onRoute ? ROUTE : a.isOwned() && b.isOwned() ? EDGE_OWNED : EDGE);
			g.draw(new Line2D.Double(sx(t, a.x), sy(t, a.y), sx(t, b.x), sy(t, b.y)));
		}
		g.setStroke(new BasicStroke(1.5F));

		String hover = null;
		for (PerkTreeData.Node n : t.nodes.values())
		{
			double r = radius(n) * nodeScale();
			double cx = sx(t, n.x), cy = sy(t, n.y);
			// Skips nodes wholly outside the canvas. pick still tests every node.
			if (cx + r < c.x || cy + r < c.y || cx - r > c.x + c.width || cy - r > c.y + c.height) continue;
			// Owned gold, open blue, design dim, otherwise grey.
			Color fill = n.isOwned() ? GOLD_FILL : "open".equals(n.state) ? BLUE_FILL
				: "design".equals(n.state) ? DESIGN_FILL : GREY_FILL;
			// A soft gold halo behind owned nodes.
			if (n.isOwned())
			{
				g.setColor(SlopStyle.alpha(SlopStyle.GOLD, 70));
				g.fill(new Ellipse2D.Double(cx - r - 4, cy - r - 4, (r + 4) * 2, (r + 4) * 2));
			}
			g.setColor(fill);
			g.fill(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
			boolean sel = n.id.equals(selected);
			g.setColor(sel ? SlopStyle.WHITE : route.contains(n.id) ? ROUTE : SlopStyle.FRAME_OUT);
			g.setStroke(new BasicStroke(sel ? 2.5F : 1.2F));
			g.draw(new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2));
			// Capstones and roots carry a second ring.
			if ("capstone".equals(n.kind) || "root".equals(n.kind))
				g.draw(new Ellipse2D.Double(cx - r + 3, cy - r + 3, r * 2 - 6, r * 2 - 6));
			// The rank count is drawn only when the node is at least 9 px in radius on screen.
			if (n.ranks > 1 && r >= 9)
			{
				String rk = n.owned + "/" + n.ranks;
				int w = SlopStyle.textWidth(g, small, rk);
				SlopStyle.shadowText(g, small, rk, (int) (cx - w / 2.0), (int) (cy + 4),
					n.isOwned() ? SlopStyle.PARCHMENT_TEXT : SlopStyle.WHITE);
			}
			// Names are hidden on aux nodes and below 0.55 zoom.
			if (!"aux".equals(n.kind) && scale >= 0.55)
			{
				int w = SlopStyle.textWidth(g, small, n.name);
				SlopStyle.shadowText(g, small, n.name, (int) (cx - w / 2.0), (int) (cy + r + 12),
					n.isOwned() ? SlopStyle.GOLD : SlopStyle.PARCHMENT);
			}
			// Hover uses the drawn radius, with a 6 px floor.
			if (Math.hypot(mouse.x - cx, mouse.y - cy) <= Math.max(r, 6)) hover = n.name;
		}
		g.setStroke(new BasicStroke(1));

		// Zoom / fit, at the canvas's bottom right.
		int bw = PHONE ? TOUCH : 22, bh = PHONE ? TOUCH : 18;
		// On the desktop the row starts 94 px from the right edge. The buttons take 22 + 3 + 22 +
		// 3 + 34 = 84 px, which leaves a 10 px margin.
		int bx = c.x + c.width - (bw * 2 + (PHONE ? TOUCH + 16 : 40) + 10), by = c.y + c.height - bh - 4;
		// The sheet covers the canvas's bottom while a node is picked.
		if (PHONE && selected != null) by = canvasRect.y + canvasRect.height - bh - 4;
		zoomInRect = new Rectangle(bx, by, bw, bh);
		zoomOutRect = new Rectangle(bx + bw + 3, by, bw, bh);
		fitRect = new Rectangle(bx + bw * 2 + 6, by, PHONE ? TOUCH + 16 : 34, bh);
		SlopStyle.button(g, small, zoomInRect, "+", zoomInRect.contains(mouse), true);
		SlopStyle.button(g, small, zoomOutRect, "-", zoomOutRect.contains(mouse), true);
		SlopStyle.button(g, small, fitRect, "Fit", fitRect.contains(mouse), true);
		// Hovered node name or the usage hint, desktop only.
		if (!PHONE)
			SlopStyle.shadowText(g, small, hover != null ? hover
				: "Drag: move   Wheel: zoom   Click a node", c.x + 4, c.y + 12,
				hover != null ? SlopStyle.WHITE : SlopStyle.GREY);
		// Restores the caller's clip, which clipRect above narrowed.
		g.setClip(clip);
	}

	private void renderPanel(Graphics2D g, PerkTreeData.Tree t, Rectangle p, Point mouse)
	{
		SlopStyle.box(g, p, SlopStyle.PANEL);
		PerkTreeData.Node n = selectedNode();
		int tx = p.x + 6, ty = p.y + 16, tw = p.width - 12;
		if (n == null)
		{
			int owned = 0;
			for (PerkTreeData.Node m : t.nodes.values()) owned += m.isOwned() ? 1 : 0;
			SlopStyle.shadowText(g, bold, titleOf(t.key), tx, ty, SlopStyle.ORANGE);
			SlopStyle.shadowText(g, small, owned + " of " + t.nodes.size() + " nodes owned", tx, ty + 16, SlopStyle.GREY);
			int ly = ty + 36;
			for (String s : SlopStyle.wrap(g, small, "Click a node to see what it does. "
				+ "Blue nodes can be bought now; gold ones are yours. A node opens from one owned "
				+ "neighbour closer to the root; a capstone needs all of them.", tw, 8))
			{
				SlopStyle.shadowText(g, small, s, tx, ly, SlopStyle.PARCHMENT);
				ly += 13;
			}
			legend(g, tx, ly + 8);
			actionRect = new Rectangle();
			refundRect = new Rectangle();
			return;
		}

		SlopStyle.shadowText(g, bold, SlopStyle.fit(g, bold, n.name, tw), tx, ty,
			n.isOwned() ? SlopStyle.GOLD : SlopStyle.WHITE);
		String kind = Character.toUpperCase(n.kind.charAt(0)) + n.kind.substring(1);
		String ranks = n.ranks > 1 ? kind + ", rank " + n.owned + " of " + n.ranks
			: kind + (n.isOwned() ? ", owned" : "");
		SlopStyle.shadowText(g, small, ranks, tx, ty + 15, SlopStyle.GREY);

		int ly = ty + 32;
		// Leaves room for the status line and the button at the panel's foot.
		int bottom = p.y + p.height - BTN_H - 30;
		for (String s : SlopStyle.wrap(g, small, n.text.toString(), tw, 7))
		{
			if (ly > bottom) break;
			SlopStyle.shadowText(g, small, s, tx, ly, SlopStyle.PARCHMENT);
			ly += 13;
		}
		// Parent names written out.
		if (!n.parents.isEmpty() && ly < bottom)
		{
			java.util.List<String> names = new java.util.ArrayList<>();
			for (String pid : n.parents)
			{
				PerkTreeData.Node pn = t.nodes.get(pid);
				// Parents sharing a name are listed once.
				if (pn != null && !names.contains(pn.name)) names.add(pn.name);
			}
			ly += 4;
			// A capstone needs all its parents, while any other node needs one.
			String join = "capstone".equals(n.kind) ? String.join(" and ", names)
				: String.join(" or ", names);
			for (String s : SlopStyle.wrap(g, small, "Opens from " + join, tw, 3))
			{
				SlopStyle.shadowText(g, small, s, tx, ly, SlopStyle.INFO);
				ly += 13;
			}
		}
		if (n.gate.length() > 0 && ly < bottom)
		{
			ly += 4;
			for (String s : SlopStyle.wrap(g, small, "Lights when " + n.gate, tw, 4))
			{
				SlopStyle.shadowText(g, small, s, tx, ly, n.gateMet ? SlopStyle.GOOD : SlopStyle.BAD);
				ly += 13;
			}
		}

		// Status line from the node's state.
		String status = statusLine(n);
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, status, tw), tx,
			p.y + p.height - BTN_H - 12, "open".equals(n.state) ? SlopStyle.GOOD : SlopStyle.GREY);

		String what = actionFor(n);
		if (what == null)
		{
			actionRect = new Rectangle();
			refundRect = new Rectangle();
		}
		else
		{
			String label = "buy".equals(what) ? "Buy (" + number(n.price) + ")"
				: "refund".equals(what) ? "Refund" : "Refund branch";
			if (what.equals(armed)) label = "Confirm " + label.toLowerCase();
			// A node that is owned but still buyable gets a refund button beside Buy.
			boolean second = "buy".equals(what) && n.isOwned();
			// Buy takes 3/5 of the width and refund the rest.
			int w1 = second ? tw * 3 / 5 : tw;
			Rectangle r = new Rectangle(tx, p.y + p.height - BTN_H - 4, w1, BTN_H);
			SlopStyle.button(g, small, r, label, r.contains(mouse), true);
			actionRect = r;
			if (second)
			{
				String rw = refundAction();
				String l2 = "refund".equals(rw) ? "Refund" : "Refund branch";
				Rectangle r2 = new Rectangle(tx + w1 + 4, r.y, tw - w1 - 4, BTN_H);
				SlopStyle.button(g, small, r2, rw.equals(armed) ? "Confirm" : l2, r2.contains(mouse), true);
				refundRect = r2;
			}
			else refundRect = new Rectangle();
		}

		// The server's last refusal, shown for eight seconds.
		String reply = data.reply();
		// A refusal is shown for 8000 ms after it arrived, on the desktop only, stacked just above
		// the status line.
		if (reply != null && !data.replyOk() && System.currentTimeMillis() - data.replyAt() < 8000 && !PHONE)
		{
			List<String> lines = SlopStyle.wrap(g, small, reply, tw, 3);
			int ry = p.y + p.height - BTN_H - 28 - lines.size() * 13;
			for (String s : lines)
			{
				SlopStyle.shadowText(g, small, s, tx, ry, SlopStyle.BAD);
				ry += 13;
			}
		}
	}

	private static String statusLine(PerkTreeData.Node n)
	{
		switch (n.state)
		{
			case "maxed":
				return n.ranks > 1 ? "All ranks owned." : "Owned.";
			case "open":
				return "Next rank: " + number(n.price) + " Renown.";
			case "poor":
				return "Costs " + number(n.price) + " Renown (not enough yet).";
			case "gate":
				return "Locked: its condition is not met yet.";
			case "parents":
				return "Locked: own a neighbour closer to the root first.";
			case "inactive":
				return "Not yet active (its perk is still being built).";
			case "design":
				return "Design only: this tree is not built yet.";
			default:
				return n.isOwned() ? "Owned (next rank " + number(n.price) + " Renown)."
					: "";
		}
	}

	private void legend(Graphics2D g, int x0, int y0)
	{
		Object[][] rows = {{GOLD_FILL, "Owned"}, {BLUE_FILL, "Can be bought"}, {GREY_FILL, "Locked"}};
		int yy = y0;
		for (Object[] r : rows)
		{
			g.setColor((Color) r[0]);
			g.fillOval(x0, yy - 9, 10, 10);
			SlopStyle.shadowText(g, small, (String) r[1], x0 + 16, yy, SlopStyle.PARCHMENT);
			yy += 15;
		}
	}

}
