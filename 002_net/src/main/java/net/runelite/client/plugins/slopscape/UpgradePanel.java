/*
 * Draws a draggable upgrade window on the game canvas and answers hit-tests for the input code.
 * render lays out a 4x7 item grid and a bonus column from UpgradeData. It then stores the
 * rectangles it drew in volatile fields, which contains, onTitle, onClose, onButton and cellAt
 * read later, so every hit-test reflects the last frame drawn. Closing empties those rectangles,
 * drops the selection, any drag and the data's preview, and unregisters from SlopButtonBar.COVERS
 * and ModalArea; render registers again on every open frame. Dragging runs startDrag, then dragTo,
 * then endDrag, with the panel's position captured at the start.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The upgrade panel: a 4x7 grid of the inventory, the selected item's per-level bonuses
 * (now vs next), cost, and the Upgrade button.
 */
public class UpgradePanel
{
	/**
	 * 4 columns by 7 rows gives 28 cells, one per inventory slot; each cell is drawn 2 px smaller
	 * than its pitch, leaving a gap.
	 */
	static final int COLS = 4;
	static final int ROWS = 7;
	static final int CELL_W = 42;
	static final int CELL_H = 36;
	static final int TOAST_H = 18;
	/** Width of the bonus breakdown column. */
	static final int RIGHT_W = 230;
	/**
	 * Vertical step between lines of the bonus table and between the cost and warning lines.
	 */
	static final int ROW_H = 13;

	private final UpgradeData data;
	private final Font font;
	private final Font small;
	/**
	 * Placeholder icon and name providers until setIcons and setNames replace them; a null icon
	 * just skips drawing the image.
	 */
	private IntFunction<BufferedImage> icons = id -> null;
	private IntFunction<String> names = id -> "Item " + id;

	private volatile boolean open;
	private volatile int selected = -1;
	/**
	 * Integer.MIN_VALUE in either coordinate means no position yet, so render picks a default spot
	 * beside the dock.
	 */
	private int x = Integer.MIN_VALUE;
	private int y = Integer.MIN_VALUE;

	/** Panel and button rectangles the click hit-tests read, updated every frame the panel draws. */
	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle title = new Rectangle();
	private volatile Rectangle close = new Rectangle();
	private volatile Rectangle button = new Rectangle();
	/** Grid cell rectangles in slot order; {@link #cellAt} reads them from input threads. */
	private volatile List<Rectangle> cells = new ArrayList<>();

	/**
	 * Press point of a drag, non-null only while dragging; dragX and dragY hold the panel position
	 * at that press.
	 */
	private Point dragFrom;
	private int dragX, dragY;

	public UpgradePanel(UpgradeData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	public void setIcons(IntFunction<BufferedImage> icons)
	{
		this.icons = icons;
	}

	public void setNames(IntFunction<String> names)
	{
		this.names = names;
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
			// Empty rectangles make every hit-test miss until render runs with the panel open
			// again.
			bounds = new Rectangle();
			SlopButtonBar.COVERS.remove(this);
			ModalArea.hidden(this);
			cells = new ArrayList<>();
			button = new Rectangle();
			dragFrom = null;
			selected = -1;
			// Clearing the preview keeps a reopened panel from showing the last item's bonuses.
			data.clearPreview();
		}
	}

	public void setPosition(int x, int y)
	{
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
		// The close box sits inside the title bar, so it is excluded here; a press on it closes
		// the panel instead of starting a drag.
		return open && title.contains(px, py) && !close.contains(px, py);
	}

	public boolean onClose(int px, int py)
	{
		return open && close.contains(px, py);
	}

	public boolean onButton(int px, int py)
	{
		return open && button.contains(px, py);
	}

	/** Grid cell under the point, or -1. */
	public int cellAt(int px, int py)
	{
		// A local copy is used because render may swap the list in meanwhile; the index equals the
		// slot because cells are built in slot order.
		List<Rectangle> c = cells;
		for (int i = 0; i < c.size(); i++)
		{
			if (c.get(i).contains(px, py))
			{
				return i;
			}
		}
		return -1;
	}

	public int selected()
	{
		return selected;
	}

	public void select(int slot)
	{
		selected = slot;
	}

	public void startDrag(int px, int py)
	{
		// In phone style no drag starts, so isDragging stays false and the panel stays where it
		// is.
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
		return dragFrom != null;
	}

	public void dragTo(int px, int py)
	{
		if (dragFrom != null)
		{
			// Example: a press at (100,50) with the panel at (300,200), then a pointer move to
			// (120,45), puts the panel at (320,195).
			x = dragX + px - dragFrom.x;
			y = dragY + py - dragFrom.y;
		}
	}

	public void endDrag()
	{
		dragFrom = null;
	}

	/** The preview to act on: only while it is the selected item's, else null. */
	public UpgradeData.Preview currentPreview()
	{
		UpgradeData.Preview p = data.preview();
		// After a new selection the stored preview can still belong to the old slot; returning
		// null then makes render show Loading and makes the Upgrade press do nothing.
		return p != null && p.slot == selected ? p : null;
	}

	/**
	 * Draw the panel in canvas coordinates. {@code inv} is the 28-slot inventory item
	 * list; {@code mouse} highlights the cell or button under the pointer.
	 */
	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle dock, int[] inv, Point mouse)
	{
		if (!open)
		{
			return;
		}
		// A null pointer becomes (-1,-1), which lies outside the clamped panel, so nothing is
		// highlighted.
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		int gridW = COLS * CELL_W;
		int gridH = ROWS * CELL_H;
		// Width example: the grid is 4*42=168, so 6+168+6+230+6=416 px; height adds the title bar,
		// 7*36=252, margins and the toast line.
		int w = 6 + gridW + 6 + RIGHT_W + 6;
		int h = SlopStyle.TITLE_H + 6 + gridH + 6 + TOAST_H;
		if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// Default spot: 8 px left of the dock with bottoms aligned; with no dock, 260 px from
			// the right edge and 40 px above the bottom.
			x = dock != null ? dock.x - w - 8 : canvasWidth - w - 260;
			y = dock != null ? dock.y + dock.height - h : canvasHeight - h - 40;
		}
		// The min runs first, so on a canvas narrower than the panel the max pins it to 0 and the
		// right side overflows.
		x = Math.max(0, Math.min(x, canvasWidth - w)); // keep the panel on the canvas
		y = Math.max(0, Math.min(y, canvasHeight - h));
		Rectangle b = new Rectangle(x, y, w, h);

		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		SlopStyle.title(g, font, "Upgrade", b, SlopStyle.TITLE_H);
		Rectangle closeRect = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, closeRect, closeRect.contains(mouse));

		List<Rectangle> built = new ArrayList<>();
		int gx = b.x + 6;
		int gy = b.y + SlopStyle.TITLE_H + 6;
		for (int slot = 0; slot < COLS * ROWS; slot++)
		{
			Rectangle r = new Rectangle(gx + (slot % COLS) * CELL_W, gy + (slot / COLS) * CELL_H,
				CELL_W - 2, CELL_H - 2);
			built.add(r);
			// A null inventory, or a slot past its end, counts as empty (-1).
			int obj = inv != null && slot < inv.length ? inv[slot] : -1;
			UpgradeData.Candidate c = data.candidate(slot);
			// A cell counts as usable only when the server's candidate for that slot holds the
			// item now in the slot; a stale candidate after items move is drawn locked.
			boolean usable = c != null && obj >= 0 && c.obj == obj;
			boolean hot = usable && r.contains(mouse);
			SlopStyle.cell(g, r, usable
				? (slot == selected ? SlopStyle.ROW_SEL : (hot ? SlopStyle.BTN_HOT : SlopStyle.BTN))
				: SlopStyle.LOCKED, slot == selected);

			// Items that are not usable are still drawn, at 35% alpha, when data.dimmed allows it;
			// the previous composite is restored after the image is drawn.
			if (obj >= 0 && (usable || data.dimmed(slot, obj)))
			{
				BufferedImage img = icons.apply(obj);
				if (img != null)
				{
					Composite old = g.getComposite();
					if (!usable)
					{
						g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.35f));
					}
					g.drawImage(img, r.x + (r.width - img.getWidth()) / 2,
						r.y + (r.height - img.getHeight()) / 2, null);
					g.setComposite(old);
				}
				int level = usable ? c.level : data.level("inv", slot, obj);
				if (level > 0)
				{
					SlopStyle.shadowText(g, small, "+" + level, r.x + 2, r.y + 10, SlopStyle.ORANGE);
				}
			}
		}
		// The list is published only when complete, so cellAt never sees a half-built grid.
		cells = built;

		int rx = gx + gridW + 6;
		int ry = gy + 12;
		Rectangle btn = new Rectangle();
		// The right column shows the first case that applies: nothing upgradable, no selection,
		// the preview still pending for this slot, or the preview itself.
		if (data.candidates().isEmpty())
		{
			SlopStyle.shadowText(g, small, "Nothing in your inventory can be upgraded.", rx, ry, SlopStyle.GREY);
		}
		else if (selected < 0)
		{
			SlopStyle.shadowText(g, small, "Pick an item on the left.", rx, ry, SlopStyle.GREY);
		}
		else
		{
			UpgradeData.Preview p = currentPreview();
			if (p == null)
			{
				SlopStyle.shadowText(g, small, "Loading...", rx, ry, SlopStyle.GREY);
			}
			else
			{
				btn = drawPreview(g, p, rx, ry, b.y + SlopStyle.TITLE_H + 6 + gridH, mouse);
			}
		}
		// When no preview is drawn, btn stays empty, so onButton misses.
		button = btn;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = closeRect;
		bounds = b;
		SlopButtonBar.COVERS.put(this, this::contains);
		ModalArea.shown(this, b, false);

		// A recent reply from data replaces the hint line, trimmed to the panel width and coloured
		// by its ok flag.
		UpgradeData.Reply reply = data.recentReply(4000);
		int toastY = b.y + b.height - 6;
		if (reply != null)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, reply.text, b.width - 12),
				b.x + 6, toastY, reply.ok ? SlopStyle.GOOD : SlopStyle.BAD);
		}
		else
		{
			SlopStyle.shadowText(g, small, "Click an item, then Upgrade. Duplicates come from your inventory.",
				b.x + 6, toastY, SlopStyle.GREY);
		}
	}

	/** Draw the selected item's preview panel; returns the Upgrade button rectangle. */
	private Rectangle drawPreview(Graphics2D g, UpgradeData.Preview p, int rx, int ry, int bottom, Point mouse)
	{
		String name = names.apply(p.obj);
		UpgradeData.Bonuses now = data.bonuses(p.obj, p.level);
		// Null at the maximum level, which leaves the Next column blank and makes each next value
		// equal the current one.
		UpgradeData.Bonuses next = p.maxed() ? null : data.bonuses(p.obj, p.level + 1);

		String lvl = p.level > 0 ? name + " +" + p.level : name;
		// Example: "Name +2 -> +3", or "Name -> +1" at level 0, or "Name +5 (fully upgraded)" at
		// the maximum.
		String head = p.maxed() ? lvl + " (fully upgraded)" : lvl + " -> +" + (p.level + 1);
		SlopStyle.shadowText(g, font, SlopStyle.fit(g, font, head, RIGHT_W), rx, ry, SlopStyle.WHITE);
		ry += 14;
		if (now != null)
		{
			String mult = UpgradeData.multText(now.mult)
				+ (next != null ? " -> " + UpgradeData.multText(next.mult) : "");
			SlopStyle.shadowText(g, small, mult, rx, ry, SlopStyle.GOLD);
		}
		ry += 16;

		int colNow = rx + 110;
		int colNext = rx + 165;
		SlopStyle.shadowText(g, small, "Bonus", rx, ry, SlopStyle.ORANGE);
		SlopStyle.shadowText(g, small, "Now", colNow, ry, SlopStyle.ORANGE);
		SlopStyle.shadowText(g, small, "Next", colNext, ry, SlopStyle.ORANGE);
		ry += ROW_H;
		if (now != null)
		{
			for (int i = 0; i < UpgradeData.BONUS_COUNT; i++)
			{
				int nowValue = now.values[i];
				int nextValue = next != null ? next.values[i] : nowValue;
				// Bonuses that are zero both now and next are skipped, so the table grows only by
				// the rows this item uses.
				if (nowValue == 0 && nextValue == 0)
				{
					continue; // only bonuses this item actually has
				}
				SlopStyle.shadowText(g, small, UpgradeData.LABELS[i], rx, ry, SlopStyle.WHITE);
				SlopStyle.shadowText(g, small, UpgradeData.signed(nowValue), colNow, ry, SlopStyle.WHITE);
				if (next != null)
				{
					// A changed value is drawn in the good colour, so the gain shows at a glance.
					SlopStyle.shadowText(g, small, UpgradeData.signed(nextValue), colNext, ry,
						nextValue != nowValue ? SlopStyle.GOOD : SlopStyle.WHITE);
				}
				ry += ROW_H;
			}
		}
		else
		{
			SlopStyle.shadowText(g, small, "Loading bonuses...", rx, ry, SlopStyle.GREY);
		}

		// Laid out upward from the grid's bottom edge: the button starts 22 px above it, the cost
		// line sits 8 px above the button and the warning one row higher.
		int by = bottom - 22;
		int cy = by - 8;
		if (!p.maxed())
		{
			// The cost is shown only below the maximum level, in the bad colour when it can't be
			// afforded.
			String cost = "Cost: " + p.cost + " x " + UpgradeData.costName(name) + " (you hold " + p.held + ")";
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, cost, RIGHT_W), rx, cy,
				p.affordable() ? SlopStyle.WHITE : SlopStyle.BAD);
		}
		// Warns which already upgraded copies the upgrade would also consume.
		if (p.affordable() && !p.upgradedUsed.isEmpty())
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, "Also uses " + usedText(name, p), RIGHT_W),
				rx, cy - ROW_H, SlopStyle.WARN);
		}
		boolean enabled = p.affordable();
		// "Fully upgraded" appears only when the item is maxed and the upgrade is not affordable;
		// a disabled button never highlights on hover.
		String label = enabled || !p.maxed() ? "Upgrade" : "Fully upgraded";
		Rectangle r = new Rectangle(rx, by, RIGHT_W, 20);
		SlopStyle.button(g, small, r, label, SlopStyle.ORANGE, enabled && r.contains(mouse), enabled);
		return r;
	}

	private static String usedText(String name, UpgradeData.Preview p)
	{
		// Example: levels [1, 2] with name N give "N +1, N +2".
		StringBuilder sb = new StringBuilder();
		for (int level : p.upgradedUsed)
		{
			if (sb.length() > 0)
			{
				sb.append(", ");
			}
			sb.append(name).append(" +").append(level);
		}
		return sb.toString();
	}
}
