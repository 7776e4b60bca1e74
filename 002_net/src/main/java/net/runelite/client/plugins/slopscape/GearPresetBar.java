package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The preset strip: a vertical stack of gear loadouts with an Edit row that
 * opens per-row editing (Save + Name).
 *
 * <p>Each row is a flat button carrying the preset's item icon, its slot number
 * in the corner, and the preset name beside the icon.
 */
public class GearPresetBar
{
	public static final int DESKTOP_ROW_H = 34, DESKTOP_ROW_W = 112;
	public static final int PHONE_ROW_H = 48, PHONE_ROW_W = 136;
	public static final int INSET = 3, GAP = 3;

	static final long FLASH_MS = 450;

	public enum Kind { SWITCH, SAVE_NEW, EDIT, SAVE, RENAME, DIALOG_OK, DIALOG_CANCEL, DIALOG_CLEAR }

	public static final class Hit
	{
		public final Kind kind;
		public final int slot;
		public final Rectangle r;

		Hit(Kind kind, int slot, Rectangle r)
		{
			this.kind = kind;
			this.slot = slot;
			this.r = r;
		}

		/**
		 * Compares kind and slot only, so the same cell matches even when its rectangle was
		 * rebuilt.
		 */
		boolean same(Hit o)
		{
			return o != null && o.kind == kind && o.slot == slot;
		}
	}

	private final GearPresetData data;
	private final boolean phone;
	private final Actions actions;

	private volatile boolean editing;
	private volatile int renaming;
	private volatile String typed = "";
	private volatile int flashSlot;
	private volatile Kind flashKind;
	private volatile long flashAt;
	/**
	 * Set by drawDialog to the bounds last drawn and emptied when the dialog closes. dialogAt and
	 * onDialog hit-test against it, so a click only finds the dialog after it has been painted
	 * once. The fields are volatile so a write on one thread is visible to readers on another.
	 */
	private volatile Rectangle dialog = new Rectangle();

	/** What clicking a button tells the plate to do. */
	public interface Actions
	{
		/** Send a command. */
		void send(String command);

		/** A preset was named from the dialog. */
		void renamed(int slot, String name);
	}

	public GearPresetBar(GearPresetData data, boolean phone, Actions actions)
	{
		this.data = data;
		this.phone = phone;
		this.actions = actions;
	}

	public boolean phone()
	{
		return phone;
	}

	public int rowH()
	{
		return phone ? PHONE_ROW_H : DESKTOP_ROW_H;
	}

	public int rowW()
	{
		return phone ? PHONE_ROW_W : DESKTOP_ROW_W;
	}

	public boolean editing()
	{
		return editing;
	}

	/**
	 * Whether the preset in this slot is reported worn, or {@code false} when the
	 * slot is empty. Fed from the preset's {@code wearing} flag.
	 */
	public boolean worn(int slot)
	{
		GearPresetData.Preset p = data.preset(slot);
		return p != null && p.wearing;
	}

	/**
	 * The full-height bar down the left edge of a worn row, inset one pixel so it
	 * never covers the border.
	 */
	static Rectangle wornStripe(Rectangle row)
	{
		return new Rectangle(row.x + 1, row.y + 1, WORN_BAR_W, row.height - 2);
	}

	/**
	 * The check-mark badge's bounds, in the bottom-right corner of the row's
	 * square icon cell.
	 */
	static Rectangle wornCheck(Rectangle row)
	{
		// Sits inside the square icon cell, which is as wide as the row is tall. On a 34 px
		// desktop row the 11 by 9 badge spans x + 20 to x + 31 and y + 21 to y + 30.
		return new Rectangle(row.x + row.height - 14, row.y + row.height - 13, 11, 9);
	}

	/** Width of the worn-row bar, in pixels. */
	public static final int WORN_BAR_W = 3;

	public int renaming()
	{
		return renaming;
	}

	public String typedText()
	{
		return typed;
	}

	public boolean visible()
	{
		return data.owned();
	}

	/** The content-sized rows, at their plate-local origin. */
	public List<Hit> rows()
	{
		List<Hit> out = new ArrayList<>();
		if (!visible())
		{
			return out;
		}
		final int left = INSET;
		int y = INSET;
		final int h = rowH();
		final int w = rowW();
		// Row order is fixed: presets, then Save new, then Edit. size() relies on the last row
		// being the lowest.
		for (GearPresetData.Preset p : data.presets())
		{
			out.add(new Hit(Kind.SWITCH, p.slot, new Rectangle(left, y, w, h)));
			y += h + GAP;
		}
		// Save new appears only when firstFree() is positive, and it carries that slot. Edit
		// carries slot 0 and only shows once at least one preset exists.
		if (data.firstFree() > 0)
		{
			out.add(new Hit(Kind.SAVE_NEW, data.firstFree(), new Rectangle(left, y, w, h)));
			y += h + GAP;
		}
		if (!data.presets().isEmpty())
		{
			out.add(new Hit(Kind.EDIT, 0, new Rectangle(left, y, w, h)));
		}
		return out;
	}

	/** The plate size, hugging the rows. */
	public Dimension size()
	{
		List<Hit> rows = rows();
		if (rows.isEmpty())
		{
			return new Dimension(0, 0);
		}
		Rectangle last = rows.get(rows.size() - 1).r;
		// Height ends one INSET below the last row. Two presets plus Save new and Edit on desktop
		// put rows at y = 3, 40, 77 and 114, giving 114 + 34 + 3 = 151 high by 6 + 112 = 118 wide.
		return new Dimension(INSET * 2 + rowW(), last.y + last.height + INSET);
	}

	/**
	 * The inline edit buttons for a preset row in edit mode: the space beside the
	 * square icon cell is split into a Save cell and a Name cell.
	 */
	Rectangle saveButton(Rectangle row)
	{
		int strip = row.height;
		// The icon cell is a square as wide as the row is tall, and the rest is halved. Desktop
		// gives (112 - 34) / 2 = 39 px for Save. Name takes whatever is left, so an odd remainder
		// is not lost.
		int half = (row.width - strip) / 2;
		return new Rectangle(row.x + strip, row.y, half, row.height);
	}

	Rectangle nameButton(Rectangle row)
	{
		Rectangle s = saveButton(row);
		return new Rectangle(s.x + s.width, row.y, (row.x + row.width) - (s.x + s.width), row.height);
	}

	/** The clickable cell under a plate-local point (never the plate background). */
	public Hit at(int lx, int ly)
	{
		for (Hit h : rows())
		{
			if (!h.r.contains(lx, ly))
			{
				continue;
			}
			// In edit mode a press on the icon cell matches neither cell and returns null. This
			// way a preset row never switches while editing.
			if (h.kind == Kind.SWITCH && editing)
			{
				// In edit mode only the Save and Name cells beside the icon are clickable.
				if (saveButton(h.r).contains(lx, ly))
				{
					return new Hit(Kind.SAVE, h.slot, saveButton(h.r));
				}
				if (nameButton(h.r).contains(lx, ly))
				{
					return new Hit(Kind.RENAME, h.slot, nameButton(h.r));
				}
				return null;
			}
			return h;
		}
		return null;
	}

	public boolean onPlate(int lx, int ly)
	{
		Dimension d = size();
		// A hidden plate has zero width, so no point counts as on it.
		return d.width > 0 && new Rectangle(0, 0, d.width, d.height).contains(lx, ly);
	}

	/** Where the plate sits: beside the inventory when it is open, else a corner. */
	static final int DOCK_GAP = 4, PANEL_W = 190;
	public static final int DRAG_PX = 4;

	/**
	 * The plate's top-left for an offset dragged from an anchor, clamped into the
	 * window. When the inventory is open the anchor is the inventory rect.
	 */
	public static Point anchor(Rectangle inv, int canvasW, int canvasH,
							   int plateW, int plateH, int dx, int dy)
	{
		int x;
		int y;
		if (inv != null)
		{
			x = inv.x - DOCK_GAP - plateW;
			y = inv.y;
		}
		else
		{
			x = canvasW - PANEL_W - 8 - plateW;
			y = canvasH - plateH - 60;
		}
		// Lifts the default spot so at least 4 px stays below the plate before the drag offset is
		// added. The clamps that follow can still pull it anywhere inside the window.
		y = Math.min(y, canvasH - plateH - 4);
		x += dx;
		y += dy;
		// The inner Math.max(0, ...) keeps the upper bound from going negative, so a plate wider
		// than the canvas pins to x = 0. With no inventory on an 800-wide canvas, a 118-wide
		// desktop plate starts at x = 800 - 190 - 8 - 118 = 484.
		x = Math.max(0, Math.min(x, Math.max(0, canvasW - plateW)));
		y = Math.max(0, Math.min(y, Math.max(0, canvasH - plateH)));
		return new Point(x, y);
	}

	/** Whether a press-drag has travelled far enough to be a drag, not a click. */
	public static boolean dragStarts(boolean phone, Point from, Point now)
	{
		// Phones never drag. On desktop the press must move more than 4 px, so exactly 4 px still
		// counts as a click.
		return !phone && from != null && now != null && from.distance(now) > DRAG_PX;
	}

	/**
	 * A click on a cell. Switching and saving are sent as commands; nothing is
	 * applied here.
	 */
	public boolean click(Hit hit)
	{
		if (hit == null)
		{
			return false;
		}
		long now = System.currentTimeMillis();
		switch (hit.kind)
		{
			case SWITCH:
				flash(hit, now);
				actions.send(GearPresetData.switchCommand(hit.slot));
				return true;

			case SAVE_NEW:
				flash(hit, now);
				actions.send(GearPresetData.saveCommand(hit.slot));
				return true;

			case EDIT:
				editing = !editing;
				return true;

			case SAVE:
				// Overwrite a saved preset with what is worn and carried right now.
				// Editing stays open.
				flash(hit, now);
				actions.send(GearPresetData.saveCommand(hit.slot));
				return true;

			case RENAME:
				beginRename(hit.slot);
				return true;

			case DIALOG_OK:
				commitRename();
				return true;

			case DIALOG_CANCEL:
				// Cancel keeps the typed text, but beginRename refills it on the next open.
				renaming = 0;
				return true;

			case DIALOG_CLEAR:
				typed = "";
				return true;

			default:
				return false;
		}
	}

	private void flash(Hit hit, long now)
	{
		flashSlot = hit.slot;
		flashKind = hit.kind;
		flashAt = now;
	}

	boolean lit(Kind kind, int slot, long now)
	{
		// Only one flash is held at a time, so a new click replaces the last. Before any click
		// flashKind is null and flashAt is 0, so nothing lights.
		return (now - flashAt) < FLASH_MS && flashKind == kind && flashSlot == slot;
	}

	/** Start editing a preset's name: open the dialog pre-filled. */
	public void beginRename(int slot)
	{
		// Only slots 1 to 5 open the dialog. An unnamed slot starts empty rather than with its
		// displayed default name.
		if (slot < 1 || slot > GearPresetData.SLOTS)
		{
			return;
		}
		renaming = slot;
		typed = data.named(slot) ? data.name(slot) : "";
	}

	/** Escape ladder: dialog, then edit mode. Returns whether it did anything. */
	public boolean escape()
	{
		// Escape closes the dialog first and leaves edit mode only on a later press. This keeps
		// the two from being dropped by one key.
		if (renaming > 0)
		{
			renaming = 0;
			return true;
		}
		if (editing)
		{
			editing = false;
			return true;
		}
		return false;
	}

	private void commitRename()
	{
		int slot = renaming;
		// Enter and the Save button both land here, so a closed dialog must do nothing.
		if (slot <= 0)
		{
			return;
		}
		String name = GearPresetData.cleanName(typed);
		data.setName(slot, name);
		// Store the name locally, report it, and send it as a command.
		actions.renamed(slot, name);
		actions.send(GearPresetData.nameCommand(slot, name));
		// The dialog closes only after the name has been stored, reported and sent.
		renaming = 0;
	}

	public boolean typing()
	{
		return renaming > 0;
	}

	public void typed(char c)
	{
		// Accepts printable ASCII 32 to 126, except the pipe, double quote and backslash. Other
		// characters, including control keys, never reach the name.
		if (renaming <= 0 || c < ' ' || c >= 127 || c == '|' || c == '"' || c == '\\')
		{
			return;
		}
		// Typed names are capped at 14 characters; further keys are dropped silently.
		if (typed.length() < GearPresetData.MAX_NAME)
		{
			typed += c;
		}
	}

	/**
	 * A modifier press on its own (Shift, Ctrl, Alt, AltGr, Meta).
	 */
	public static boolean modifierKey(int keyCode)
	{
		return keyCode == KeyEvent.VK_SHIFT
			|| keyCode == KeyEvent.VK_CONTROL
			|| keyCode == KeyEvent.VK_ALT
			|| keyCode == KeyEvent.VK_ALT_GRAPH
			|| keyCode == KeyEvent.VK_META;
	}

	public void pressed(int keyCode)
	{
		if (renaming <= 0)
		{
			return;
		}
		if (keyCode == KeyEvent.VK_ENTER)
		{
			commitRename();
		}
		else if (keyCode == KeyEvent.VK_ESCAPE)
		{
			renaming = 0;
		}
		else if (keyCode == KeyEvent.VK_BACK_SPACE && !typed.isEmpty())
		{
			typed = typed.substring(0, typed.length() - 1);
		}
	}

	/**
	 * The name dialog's box inside a stage rect (window coords): horizontally
	 * centred, a fixed distance below the area's top.
	 */
	public Rectangle dialogBounds(Rectangle area)
	{
		final int w = phone ? 340 : 300;
		final int h = phone ? 130 : 104;
		// Centres the box but never lets it start left of the area when the area is narrower than
		// the box.
		int x = area.x + Math.max(0, (area.width - w) / 2);
		int y = area.y + (phone ? 52 : 56);
		return new Rectangle(x, y, w, h);
	}

	private Rectangle fieldRect(Rectangle d)
	{
		final int fh = phone ? 34 : 24;
		return new Rectangle(d.x + 10, d.y + SlopStyle.TITLE_H + 10, d.width - 20, fh);
	}

	/** Three equal buttons along the dialog's bottom edge: Save, Clear, Cancel. */
	List<Hit> dialogButtons(Rectangle d)
	{
		final int bh = phone ? 38 : 22;
		final int gap = 8;
		// Three buttons share the width left after 10 px margins and two 8 px gaps. Desktop gives
		// (300 - 36) / 3 = 88 each, and phone gives 304 / 3 = 101 with one spare pixel at the
		// right.
		final int bw = (d.width - 20 - 2 * gap) / 3;
		final int y = d.y + d.height - bh - 8;
		List<Hit> out = new ArrayList<>();
		// Each button carries the slot being renamed at the moment the list is built.
		out.add(new Hit(Kind.DIALOG_OK, renaming, new Rectangle(d.x + 10, y, bw, bh)));
		out.add(new Hit(Kind.DIALOG_CLEAR, renaming, new Rectangle(d.x + 10 + bw + gap, y, bw, bh)));
		out.add(new Hit(Kind.DIALOG_CANCEL, renaming, new Rectangle(d.x + 10 + 2 * (bw + gap), y, bw, bh)));
		return out;
	}

	/** The dialog button under a window point, or null. */
	public Hit dialogAt(int x, int y)
	{
		if (renaming <= 0 || !dialog.contains(x, y))
		{
			return null;
		}
		for (Hit h : dialogButtons(dialog))
		{
			if (h.r.contains(x, y))
			{
				return h;
			}
		}
		return null;
	}

	public boolean onDialog(int x, int y)
	{
		return renaming > 0 && dialog.contains(x, y);
	}

	public Rectangle dialog()
	{
		return dialog;
	}

	/** Icon lookup, supplied by the caller so the bar stays free of client state. */
	public interface Icons
	{
		BufferedImage icon(int itemId);

		/** The item's game name, or null when it is not known. */
		String itemName(int itemId);
	}

	/**
	 * The plate: preset icons, names, slot numbers in the corner, the Save new
	 * row and the Edit row.
	 */
	public void draw(Graphics2D g, Point mouse, Icons icons, Font small, Font bold)
	{
		List<Hit> rows = rows();
		if (rows.isEmpty())
		{
			return;
		}
		SlopStyle.hints(g);

		Dimension d = size();
		g.setColor(SlopStyle.alpha(SlopStyle.BODY, 230));
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawRect(0, 0, d.width - 1, d.height - 1);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(1, 1, d.width - 3, d.height - 3);

		Font label = phone ? bold : small;
		long now = System.currentTimeMillis();
		Hit hover = mouse == null ? null : at(mouse.x, mouse.y);

		for (Hit h : rows)
		{
			// A preset row also counts as hovered when the pointer is on its own Save or Name
			// cell.
			boolean hot = hover != null && hover.slot == h.slot
				&& (hover.kind == h.kind
				|| (h.kind == Kind.SWITCH && (hover.kind == Kind.SAVE || hover.kind == Kind.RENAME)));
			switch (h.kind)
			{
				case SWITCH:
					drawPreset(g, h, hover, now, icons, label, small);
					break;

				case SAVE_NEW:
					SlopStyle.button(g, label, h.r, "", lit(h.kind, h.slot, now) || hot, true);
					drawPlus(g, label, h.r, "Save new");
					break;

				case EDIT:
				{
					// Lit while edit mode is on: a clear on/off state, not just a
					// hover nudge.
					boolean on = editing;
					SlopStyle.box(g, h.r, on ? SlopStyle.ROW_SEL : (hot ? SlopStyle.BTN_HOT : SlopStyle.BTN));
					SlopStyle.centred(g, label, SlopStyle.fit(g, label, on ? "Done" : "Edit", h.r.width - 8),
						h.r, on ? SlopStyle.ORANGE : SlopStyle.WHITE);
					if (on)
					{
						g.setColor(SlopStyle.GOLD);
						g.drawRect(h.r.x, h.r.y, h.r.width - 1, h.r.height - 1);
					}
					break;
				}
			}
		}

	}

	private void drawPreset(Graphics2D g, Hit h, Hit hover, long now,
							Icons icons, Font label, Font small)
	{
		GearPresetData.Preset p = data.preset(h.slot);
		Rectangle r = h.r;
		boolean hot = hover != null && hover.kind == Kind.SWITCH && hover.slot == h.slot;
		boolean lit = lit(Kind.SWITCH, h.slot, now);
		int strip = r.height;
		Rectangle iconCell = new Rectangle(r.x, r.y, strip, r.height);

		if (!editing)
		{
			// Flat button, highlighted on hover and briefly after a click.
			SlopStyle.button(g, label, r, "", lit || hot, true);
			if (lit)
			{
				g.setColor(SlopStyle.GOLD);
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			}
		}
		else
		{
			// In edit mode the row is a panel wash with the Save and Name cells
			// beside the icon, each highlighted on hover.
			SlopStyle.box(g, r, SlopStyle.PANEL);
			Hit save = new Hit(Kind.SAVE, h.slot, saveButton(r));
			Hit name = new Hit(Kind.RENAME, h.slot, nameButton(r));
			boolean hs = hover != null && hover.kind == Kind.SAVE && hover.slot == h.slot;
			boolean hn = hover != null && hover.kind == Kind.RENAME && hover.slot == h.slot;
			SlopStyle.button(g, label, save.r, "Save",
				lit(Kind.SAVE, h.slot, now) ? SlopStyle.GOOD : SlopStyle.ORANGE, hs, true);
			SlopStyle.button(g, label, name.r, "Name", SlopStyle.WHITE, hn, true);
		}

		// Icon centred in the icon cell at its own size.
		if (p != null && icons != null)
		{
			BufferedImage img = icons.icon(p.icon());
			if (img != null)
			{
				g.drawImage(img, iconCell.x + (iconCell.width - img.getWidth()) / 2,
					iconCell.y + (iconCell.height - img.getHeight()) / 2, null);
			}
		}

		// What is worn right now: a green bar down the left edge plus a
		// check-mark badge.
		if (p != null && p.wearing)
		{
			g.setColor(SlopStyle.GOOD);
			Rectangle bar = wornStripe(r);
			g.fillRect(bar.x, bar.y, bar.width, bar.height);
			drawCheck(g, wornCheck(r));
		}

		// Slot number, always, in the icon cell's top-left corner.
		SlopStyle.shadowText(g, small, String.valueOf(h.slot), iconCell.x + 4,
			iconCell.y + g.getFontMetrics(small).getAscent() + 1, SlopStyle.GOLD);

		// In edit mode the Save and Name cells take the space, so the name is not drawn. The slot
		// number above is drawn in both modes.
		if (!editing)
		{
			// Name beside the icon: white once named, parchment otherwise.
			int tx = r.x + strip + 2;
			String name = SlopStyle.fit(g, label, data.name(h.slot),
				(r.x + r.width) - tx - 4);
			SlopStyle.shadowText(g, label, name, tx,
				SlopStyle.baseline(g.getFontMetrics(label), r),
				data.named(h.slot) ? SlopStyle.WHITE : SlopStyle.PARCHMENT);
		}
	}

	/**
	 * The worn-row check mark, drawn as a round-capped polyline.
	 */
	private static void drawCheck(Graphics2D g, Rectangle m)
	{
		Stroke old = g.getStroke();
		// For the 11 by 9 badge the three points are (x+1, y+5), (x+4, y+8) and (x+10, y+1).
		int[] xs = { m.x + 1, m.x + m.width / 3 + 1, m.x + m.width - 1 };
		int[] ys = { m.y + m.height / 2 + 1, m.y + m.height - 1, m.y + 1 };

		// Dark outline first, then the green mark over it, so it reads on bright
		// and dark icons alike.
		g.setStroke(new BasicStroke(5f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND));
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawPolyline(xs, ys, 3);
		g.setStroke(new BasicStroke(2.5f, BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND));
		g.setColor(SlopStyle.GOOD);
		g.drawPolyline(xs, ys, 3);

		// Restores the caller's stroke so later outlines keep their normal width.
		g.setStroke(old);
	}

	private void drawPlus(Graphics2D g, Font f, Rectangle r, String text)
	{
		int strip = r.height;
		Rectangle plus = new Rectangle(r.x, r.y, strip, r.height);
		// The plus sign is drawn 8 points larger than the label font.
		SlopStyle.centred(g, f.deriveFont(f.getSize2D() + 8f), "+", plus, SlopStyle.GOOD);
		String t = SlopStyle.fit(g, f, text, r.width - strip - 6);
		SlopStyle.shadowText(g, f, t, r.x + strip,
			SlopStyle.baseline(g.getFontMetrics(f), r), SlopStyle.WHITE);
	}

	/**
	 * Tooltip lines for a hovered cell, or null for none. Phones get no tooltips.
	 */
	public List<String> tooltip(Hit hover, Icons icons)
	{
		if (hover == null || phone)
		{
			return null;
		}
		List<String> lines = new ArrayList<>();
		switch (hover.kind)
		{
			case SWITCH:
			{
				GearPresetData.Preset p = data.preset(hover.slot);
				if (p == null)
				{
					return null;
				}
				lines.add(data.name(hover.slot));
				if (p.wearing)
				{
					lines.add("Worn now");
				}
				int shown = 0;
				for (int id : p.worn)
				{
					// At most seven worn items are listed. Ten worn items give seven names, then
					// "+3 more worn".
					if (shown == 7)
					{
						lines.add("+" + (p.worn.length - shown) + " more worn");
						break;
					}
					// Falls back to "Item <id>" when there is no icon source or the name is
					// unknown.
					lines.add(icons != null && icons.itemName(id) != null
						? icons.itemName(id) : "Item " + id);
					shown++;
				}
				if (p.pack > 0)
				{
					lines.add(p.pack + " pack item" + (p.pack == 1 ? "" : "s") + " kept");
				}
				lines.add("Click to switch");
				return lines;
			}

			case SAVE_NEW:
				lines.add("Save current as preset " + hover.slot);
				lines.add("What you wear and carry now");
				return lines;

			case EDIT:
				lines.add(editing ? "Done editing" : "Edit presets");
				lines.add("Save over a preset or rename it");
				return lines;

			case SAVE:
				lines.add("Save over preset " + hover.slot);
				lines.add("What you wear and carry now");
				return lines;

			case RENAME:
				lines.add("Rename preset " + hover.slot);
				return lines;

			default:
				return null;
		}
	}

	/**
	 * The rename dialog: a titled window in window coords holding a
	 * text-field-styled name box and Save / Clear / Cancel buttons. Typing
	 * appends to the name and Backspace takes one character.
	 */
	public void drawDialog(Graphics2D g, Rectangle area, Point mouse, Font small, Font bold)
	{
		if (renaming <= 0)
		{
			// Nothing to hit while the window is shut.
			dialog = new Rectangle();
			return;
		}
		Rectangle d = dialogBounds(area);
		dialog = d;
		SlopStyle.hints(g);
		SlopStyle.window(g, d, SlopStyle.TITLE_H);
		Font f = phone ? bold : small;
		SlopStyle.title(g, f, "Name preset " + renaming, d, SlopStyle.TITLE_H);

		// The name box: a recessed field, left-aligned like a text input, with a
		// blinking caret at the tail.
		final Rectangle field = fieldRect(d);
		SlopStyle.field(g, field, true);
		String text = typed;
		// The caret shows for 500 ms and hides for 500 ms, keyed to wall-clock time.
		boolean caret = (System.currentTimeMillis() / 500) % 2 == 0;
		String shown = SlopStyle.fitLeft(g, f, text + (caret ? "_" : ""), field.width - 10);
		SlopStyle.shadowText(g, f, shown, field.x + 5, SlopStyle.baseline(g.getFontMetrics(f), field), SlopStyle.WHITE);

		for (Hit b : dialogButtons(d))
		{
			boolean hot = mouse != null && b.r.contains(mouse);
			String label = b.kind == Kind.DIALOG_OK ? "Save" : b.kind == Kind.DIALOG_CLEAR ? "Clear" : "Cancel";
			SlopStyle.button(g, f, b.r, label,
				b.kind == Kind.DIALOG_OK ? SlopStyle.ORANGE : SlopStyle.WHITE, hot, true);
		}
	}

}
