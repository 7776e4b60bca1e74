/*
 * Draws a modal first-login panel and handles its input. The player picks one of five game modes
 * and one stop index shared by two sliders: the XP rate, and a renown multiplier laid out in the
 * opposite direction. The owner calls open with the rate stops, then calls render each frame;
 * render centres the panel, records its bounds and, in phone mode, registers touch targets. press,
 * dragTo, endDrag and step turn input inside those bounds into changes of mode or of the one stop
 * field, so moving either slider moves both. press returns true once when Confirm is accepted, and
 * waiting then blocks further confirms until setError or a new open.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.runelite.client.game.ItemManager;
import net.runelite.client.util.AsyncBufferedImage;

/**
 * The first-login screen: the game mode as cards and the XP and renown
 * rates as notched sliders.
 */
public class FirstJoinView
{
	/**
	 * Panel size is W by H. DY shifts the rate section down and RDY shifts the lower section
	 * further down, both in panel coordinates.
	 */
	static final int W = 488, DY = 10, RDY = 72, SX = 12, H = 412;
	/**
	 * TRACK_Y and TRACK_Y2 are the tops of the XP and renown tracks before the DY shift; both
	 * tracks span TRACK_X to TRACK_X + TRACK_W.
	 */
	static final int TRACK_X = 32, TRACK_W = 424, TRACK_Y = 171, TRACK_Y2 = 243;
	/**
	 * The index into this array is the value of mode(), and it also indexes MODE_LINES, MODE_RULES
	 * and HELM_ITEMS.
	 */
	static final String[] MODES = {"Standard", "Ironman", "Ultimate Ironman", "Hardcore Ironman", "Combat Locked"};
	// Short description per mode card, one line per row.
	private static final String[][] MODE_LINES = {
		{"Trade, Grand", "Exchange and", "bank: the", "normal game."},
		{"No trading or", "Grand Exchange:", "gather and", "make it all."},
		{"Ironman with", "no bank or", "deposit boxes.", ""},
		{"One life: a", "death makes", "you a plain", "Ironman."},
		{"Only what you", "fought for: no", "gathering,", "shops, trading."},
	};
	// The rules of each mode, shown in the summary box for the selected mode.
	private static final String[] MODE_RULES = {
		"Trading, Grand Exchange and bank as normal;",
		"No trading, Grand Exchange or others' drops;",
		"Ironman rules, no bank or deposit boxes;",
		"Ironman rules with one life;",
		"Only what you fight for: no gathering, shops or trading;",
	};
	// Item icon per mode; -1 draws the painted helm instead.
	private static final int[] HELM_ITEMS = {-1, 12810, 12813, 20792, 4587};
	/**
	 * Side length in pixels that item icons are fitted to.
	 */
	private static final int ICON = 32;
	/**
	 * Only entries whose HELM_ITEMS value is negative are read, so with the current table only
	 * index 0 is used.
	 */
	private static final Color[] HELMS = {SlopStyle.MARK_BRONZE, SlopStyle.MARK_IRON, SlopStyle.MARK_WHITE, SlopStyle.MARK_RED};
	// Fill of the track behind the knob.
	private static final Color DIM_GOLD = SlopStyle.dim(SlopStyle.GOLD);
	// Rate values that get a printed label under their notch.
	private static final double[] LABELLED = {0.1, 1, 5, 10, 20, 50, 100, 200};
	private final Font font;
	private final Font bold;
	private final Font small;
	private final ItemManager items;
	/**
	 * Fitted icons keyed by item id, with the dimmed copies keyed by item id plus DIM_KEY; filled
	 * from image-load callbacks, hence the concurrent map.
	 */
	private final Map<Integer, BufferedImage> pictures = new ConcurrentHashMap<>();
	/**
	 * Item ids whose image has been requested, so each id is fetched once whether the plain or the
	 * dimmed copy is asked for first.
	 */
	private final Set<Integer> requested = ConcurrentHashMap.newKeySet();
	/**
	 * Offset for the dimmed-copy keys; the two kinds of key stay apart only while item ids are
	 * below this value.
	 */
	private static final int DIM_KEY = 1_000_000;

	/**
	 * waiting is set when Confirm is accepted and cleared by setError, open or close; while it is
	 * set, Confirm is drawn locked and ignores presses.
	 */
	private volatile boolean open, modeLocked, waiting;
	private volatile int mode;
	/**
	 * Index into stops for the XP slider; the renown slider shows index stops.length - 1 - stop.
	 */
	private volatile int stop;
	/**
	 * Empty until open is called, which leaves the view closed and makes step and nearestStop do
	 * nothing useful.
	 */
	private volatile double[] stops = new double[0];
	private volatile double[] renownStops = new double[0];
	private volatile String error;
	private boolean dragging, dragRenown;
	/**
	 * Panel rectangle from the last render, in canvas coordinates; it is empty before the first
	 * render and after close, so contains() is false then.
	 */
	private volatile Rectangle bounds = new Rectangle();

	public FirstJoinView(Font font, Font bold, Font small, ItemManager items)
	{
		this.items = items;
		this.font = font;
		this.bold = bold;
		this.small = small;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void open(int mode, int stop, boolean modeLocked, double[] stops)
	{
		open(mode, stop, modeLocked, stops, null);
	}

	public void open(int mode, int stop, boolean modeLocked, double[] stops, double[] renown)
	{
		this.stops = stops;
		// Renown values are used only when they line up one-to-one with the XP stops; otherwise
		// they are derived from the stops in reverse order.
		this.renownStops = renown != null && renown.length == stops.length
			? renown : mirror(stops);
		// Out-of-range mode and stop values are clamped. With empty stops the stop clamp gives 0,
		// and open stays false.
		this.mode = Math.max(0, Math.min(MODES.length - 1, mode));
		this.stop = Math.max(0, Math.min(stops.length - 1, stop));
		this.modeLocked = modeLocked;
		this.error = null;
		this.waiting = false;
		this.open = stops.length > 0;
	}

	/**
	 * Drops any drag and the pending Confirm, and empties bounds so that later hit tests miss.
	 */
	public void close()
	{
		open = false;
		dragging = false;
		waiting = false;
		bounds = new Rectangle();
		// Reports this view as hidden to ModalArea, matching the shown call in render.
		ModalArea.hidden(this);
	}

	/**
	 * Clearing waiting re-enables Confirm, and render shows the text in place of the lower hint
	 * line.
	 */
	public void setError(String text)
	{
		this.error = text;
		this.waiting = false;
	}

	public int mode()
	{
		return mode;
	}

	public int stop()
	{
		return stop;
	}

	/**
	 * Mirrored index: with 5 stops and stop 1, the renown notch is 3.
	 */
	public int renownStop()
	{
		return stops.length - 1 - stop;
	}

	/** Renown multipliers for the XP stops, in reverse order. */
	static double[] mirror(double[] stops)
	{
		// Entry i comes from stop n - 1 - i. For stops {0.5, 1, 200} the output is {0.5, 10, 20},
		// so rates rise along the XP track and fall along the renown one.
		double[] out = new double[stops.length];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = renownMultiplier(stops[out.length - 1 - i]);
		}
		return out;
	}

	static double renownMultiplier(double rate)
	{
		// Non-positive rates count as 1, and the result is clamped to 0.01..1000. Below 1 the
		// multiplier is 10 / r, so 0.5 gives 20. At 1 and above it is 10 * r^(-ln 20 / ln 200),
		// which gives 10 at r = 1 and 0.5 at r = 200, since 200 to that power is 1/20.
		double r = Math.max(0.01, Math.min(1000.0, rate > 0 ? rate : 1.0));
		double raw = r < 1 ? 10.0 / r : 10.0 * Math.pow(r, -Math.log(20.0) / Math.log(200.0));
		// Rounds to six decimal places so that derived values print and compare stably.
		return Math.round(raw * 1_000_000) / 1_000_000.0;
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	public boolean isDragging()
	{
		return dragging;
	}

	public void endDrag()
	{
		dragging = false;
	}

	/**
	 * Clamps at both ends, so stepping past the first or last notch leaves stop unchanged.
	 */
	public void step(int delta)
	{
		if (stops.length > 0)
		{
			stop = Math.max(0, Math.min(stops.length - 1, stop + delta));
		}
	}

	/**
	 * px is in canvas coordinates and is made relative to the panel before snapping. Calls do
	 * nothing unless a press on a track started the drag.
	 */
	public void dragTo(int px)
	{
		if (dragging)
		{
			int i = nearestStop(px - bounds.x);
			// The renown slider is mirrored: its notch maps to the opposite XP stop.
			stop = dragRenown ? stops.length - 1 - i : i;
		}
	}

	boolean fixed()
	{
		// With one stop there is nothing to slide, so render shows text only and press ignores the
		// slider regions.
		return stops.length == 1; // a single stop: both rates are fixed
	}

	/** Returns true when Confirm was clicked. */
	public boolean press(int px, int py)
	{
		if (!open)
		{
			return false;
		}

		// Panel-relative coordinates. y is used for the unshifted mode cards, and ys for
		// everything drawn below the DY shift.
		int x = px - bounds.x, y = py - bounds.y;
		// The rate section and Confirm are drawn shifted down by DY.
		int ys = y - DY;
		if (fixed())
		{
			// No sliders to grab: a press elsewhere must not start a drag.
			for (int i = 0; i < MODES.length; i++)
			{
				if (cardRect(i).contains(x, y))
				{
					if (!modeLocked)
					{
						mode = i;
					}
					return false;
				}
			}
			if (confirmRect().contains(x, ys) && !waiting)
			{
				waiting = true;
				error = null;
				return true;
			}
			return false;
		}
		// Step buttons at both ends of each slider.
		if (new Rectangle(8, 166, 18, 16).contains(x, ys))
		{
			step(-1);
			return false;
		}
		if (new Rectangle(462, 166, 18, 16).contains(x, ys))
		{
			step(1);
			return false;
		}
		if (new Rectangle(8, 238, 18, 16).contains(x, ys))
		{
			step(1); // renown is mirrored: its < raises the XP stop
			return false;
		}
		if (new Rectangle(462, 238, 18, 16).contains(x, ys))
		{
			step(-1);
			return false;
		}
		// A press along a track, labels included, snaps to the nearest notch and starts a drag.
		if (x >= TRACK_X - 8 && x <= TRACK_X + TRACK_W + 8 && ys >= TRACK_Y - 9 && ys <= TRACK_Y + 31)
		{
			dragging = true;
			dragRenown = false;
			stop = nearestStop(x);
			return false;
		}
		if (x >= TRACK_X - 8 && x <= TRACK_X + TRACK_W + 8 && ys >= TRACK_Y2 - 9 && ys <= TRACK_Y2 + 31)
		{
			dragging = true;
			dragRenown = true;
			// The notch under the pointer is a renown index, so it is mirrored back to an XP stop.
			stop = stops.length - 1 - nearestStop(x);
			return false;
		}
		for (int i = 0; i < MODES.length; i++)
		{
			if (cardRect(i).contains(x, y))
			{
				if (!modeLocked)
				{
					mode = i;
				}
				return false;
			}
		}
		if (confirmRect().contains(x, ys) && !waiting)
		{
			waiting = true;
			error = null;
			return true;
		}
		return false;
	}

	private int nearestStop(int x)
	{
		int n = stops.length;
		if (n < 2)
		{
			return 0;
		}
		// Maps a panel x to the closest notch. With 5 stops, x = 192 gives 160 * 4 / 424 ≈ 1.51,
		// which rounds to 2. Points beyond the track ends clamp to the first or last notch.
		int i = Math.round((x - TRACK_X) * (n - 1) / (float) TRACK_W);
		return Math.max(0, Math.min(n - 1, i));
	}

	private static int notchX(int i, int n)
	{
		// Inverse of nearestStop: with n = 5 and i = 2, the notch is at 32 + round(848 / 4) = 244.
		return TRACK_X + (n < 2 ? 0 : Math.round(i * TRACK_W / (float) (n - 1)));
	}

	// Mode card i, left to right.
	private static Rectangle cardRect(int i)
	{
		// Cards sit 95.5 px apart and the start is rounded, so card 1 starts at 104 and card 4
		// spans 390 to 480.
		int x = Math.round(8 + i * 95.5f), w = 90;
		return new Rectangle(x, 44, w, 98);
	}

	private static Rectangle confirmRect()
	{
		// Unshifted rectangle; hit tests compare it with ys, so on screen it sits DY lower, at y
		// 387.
		return new Rectangle(382, 377, 98, 20);
	}

	// Each slider's whole zone in panel coords: the track, the knob and the
	// labels under the notches.
	static Rectangle xpZone()
	{
		return new Rectangle(24, 172, 441, 41);
	}

	static Rectangle renownZone()
	{
		return new Rectangle(24, 244, 441, 41);
	}

	// The clickable regions in panel coords, with the DY shift applied.
	static Rectangle[] controls()
	{
		// The order is fixed: four step buttons, the two slider zones, Confirm, then the mode
		// cards.
		Rectangle[] out = new Rectangle[7 + MODES.length];
		// These y values are the press() button rectangles plus DY.
		out[0] = new Rectangle(8, 176, 18, 16);     // xp <
		out[1] = new Rectangle(462, 176, 18, 16);   // xp >
		out[2] = new Rectangle(8, 248, 18, 16);     // renown <
		out[3] = new Rectangle(462, 248, 18, 16);   // renown >
		out[4] = xpZone();
		out[5] = renownZone();
		Rectangle cf = confirmRect();
		out[6] = new Rectangle(cf.x, cf.y + DY, cf.width, cf.height);
		for (int i = 0; i < MODES.length; i++)
		{
			out[7 + i] = cardRect(i);
		}
		return out;
	}

	/** In phone mode, registers the controls and both sliders as touch
	 * targets and keeps the two sliders mirrored. */
	private void phoneTouch(int bx, int by)
	{
		if (!net.runelite.client.plugins.slopscape.SlopStyle.PHONE)
		{
			return;
		}
		// Touch rectangles are in canvas coordinates, so each panel rectangle is offset by the
		// panel origin.
		PhoneTouch.frame(bounds);
		for (Rectangle r : controls())
		{
			PhoneTouch.target(
				new Rectangle(bx + r.x, by + r.y, r.width, r.height));
		}
		int n = stops.length;
		if (n > 1)
		{
			Rectangle z = xpZone();
			Rectangle rz = renownZone();
			// The XP slider gets the current stop, and the renown slider gets the mirror of the XP
			// result. The renown result decides stop, so moving either slider keeps the two in
			// step.
			int s = PhoneTouch.slider(
				"fj.xp", new Rectangle(bx + z.x, by + z.y, z.width, z.height),
				new Rectangle(bx + TRACK_X, by + DY + TRACK_Y, TRACK_W, 6),
				n - 1, stop);
			int r = PhoneTouch.slider(
				"fj.renown", new Rectangle(bx + rz.x, by + rz.y, rz.width, rz.height),
				new Rectangle(bx + TRACK_X, by + DY + TRACK_Y2, TRACK_W, 6),
				n - 1, n - 1 - s);
			stop = n - 1 - r; // renown mirrors XP
		}
	}

	static String multText(double m)
	{
		// Values below 0.1 keep three decimals and the rest keep two. 0.0456 prints as x0.046, 0.5
		// as x0.5 and 10 as x10.
		double scale = m < 0.1 ? 1000 : 100;
		double r = Math.round(m * scale) / scale;
		// Whole numbers print without a decimal point; otherwise trailing zeros and a bare
		// trailing point are stripped.
		String s = r == Math.floor(r) ? Long.toString((long) r) : Double.toString(r).replaceAll("0+$", "").replaceAll("\\.$", "");
		return "x" + s;
	}

	static String rateText(double rate)
	{
		// Rounds to two decimals and puts the x after the number: 2.5 gives 2.5x and 1.0 gives 1x.
		double r = Math.round(rate * 100) / 100.0;
		String s = r == Math.floor(r) ? Long.toString((long) r) : Double.toString(r).replaceAll("0+$", "").replaceAll("\\.$", "");
		return s + "x";
	}

	public void render(Graphics2D g, Rectangle view, int canvasWidth, int canvasHeight, Point mouse)
	{
		if (!open)
		{
			return;
		}

		// Centres the panel in the view but keeps it within the canvas; if the canvas is narrower
		// or shorter than the panel, the origin is pinned at 0.
		int bx = Math.max(0, Math.min(view.x + (view.width - W) / 2, canvasWidth - W));
		int by = Math.max(0, Math.min(view.y + (view.height - H) / 2, canvasHeight - H));
		bounds = new Rectangle(bx, by, W, H);
		ModalArea.shown(this, bounds, false);
		phoneTouch(bx, by);
		// A knob lights while it is dragged by mouse or touch.
		boolean held = dragging
			|| PhoneTouch.sliding("fj.xp")
			|| PhoneTouch.sliding("fj.renown");
		boolean heldRenown = (dragging && dragRenown)
			|| PhoneTouch.sliding("fj.renown");
		// The mouse becomes panel-relative for hover tests; with no mouse, -1 misses every
		// control.
		int mx = mouse == null ? -1 : mouse.x - bx;
		int my = mouse == null ? -1 : mouse.y - by;
		// Volatile fields are read once into locals, so the whole frame is drawn from a single set
		// of values.
		double[] st = stops;
		int n = st.length;
		int sel = stop;
		boolean fixed = fixed();
		double[] rs = renownStops;
		int rsel = n - 1 - sel;
		int md = mode;
		// The drawing works on a copy so that translations and hints do not leak into the caller's
		// Graphics, and the copy is disposed in the finally block.
		Graphics2D w = (Graphics2D) g.create();
		try
		{
			w.translate(bx, by);
			w.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			w.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);

			w.setColor(SlopStyle.FRAME_OUT);
			w.fillRect(0, 0, W, H);
			w.setColor(SlopStyle.FRAME_LIGHT);
			w.fillRect(1, 1, W - 2, H - 2);
			w.setColor(SlopStyle.BODY);
			w.fillRect(2, 2, W - 4, H - 4);

			// Title band.
			w.setColor(SlopStyle.PANEL);
			w.fillRect(2, 2, W - 4, 20);
			text(w, font, "Welcome to SlopScape", 10, 17, SlopStyle.ORANGE);
			textRight(w, small, fixed ? "Pick a game mode" : "Pick a game mode and an XP rate", W - 9, 16, SlopStyle.GREY);

			// Game mode cards.
			text(w, bold, "Game mode", 8, 38, SlopStyle.ORANGE);
			if (modeLocked)
			{
				textRight(w, small, "Your game mode is already chosen.", W - 8, 38, SlopStyle.GREY);
			}
			for (int i = 0; i < MODES.length; i++)
			{
				Rectangle c = cardRect(i);
				boolean selected = i == md;
				boolean lockedOut = modeLocked && !selected;
				Color fill = lockedOut ? SlopStyle.LOCKED
					: selected ? SlopStyle.ROW_SEL : c.contains(mx, my) ? SlopStyle.ROW_HOT : SlopStyle.ROW;
				w.setColor(fill);
				w.fillRect(c.x, c.y, c.width, c.height);
				w.setColor(selected ? SlopStyle.GOLD : SlopStyle.FRAME_OUT);
				w.drawRect(c.x, c.y, c.width - 1, c.height - 1);
				w.setColor(SlopStyle.FRAME_LIGHT);
				w.drawLine(c.x + 1, c.y + 1, c.x + c.width - 2, c.y + 1);
				// Painted helm or item icon, darkened when the card is locked out.
				if (HELM_ITEMS[i] < 0)
				{
					helm(w, c.x + c.width / 2, c.y + 7, lockedOut ? HELMS[i].darker().darker() : HELMS[i]);
				}
				else
				{
					BufferedImage pic = picture(HELM_ITEMS[i], lockedOut);
					if (pic != null)
					{
						w.drawImage(pic, c.x + (c.width - ICON) / 2, c.y + 4, null);
					}
				}
				// Small font when the name is too wide for the card.
				Font nameFont = w.getFontMetrics(font).stringWidth(MODES[i]) <= c.width - 6 ? font : small;
				textCentre(w, nameFont, MODES[i], c.x + c.width / 2, c.y + 45,
					lockedOut ? SlopStyle.GREY : SlopStyle.YELLOW);
				for (int l = 0; l < 4; l++)
				{
					textCentre(w, small, MODE_LINES[i][l], c.x + c.width / 2, c.y + 58 + l * 11, SlopStyle.GREY);
				}
			}

			// Rate section, shifted down by DY. Fixed rates are shown as text only.
			w.translate(0, DY);
			// my is moved with each translate, so that hover tests on the shifted controls use the
			// same coordinates they are drawn in.
			my -= DY;
			if (fixed)
			{
				text(w, bold, "XP rate", 8, 154, SlopStyle.ORANGE);
				textRight(w, font, rateText(st[0]), W - 8, 155, SlopStyle.GOLD);
				textCentre(w, small, "Every skill and combat XP drop is multiplied by "
					+ rateText(st[0]).replace("x", "") + ".", W / 2, 174, SlopStyle.GREY);
				text(w, bold, "Renown rate", 8, 216, SlopStyle.ORANGE);
				// If the renown values did not line up with the stops, the multiplier is derived
				// from the single rate instead.
				textRight(w, font, multText(rs.length == n ? rs[0] : renownMultiplier(st[0])), W - 8, 217, SlopStyle.GOLD);
				textCentre(w, small, "Renown from every source is multiplied by "
					+ multText(rs.length == n ? rs[0] : renownMultiplier(st[0])).substring(1) + ".", W / 2, 236, SlopStyle.GREY);
			}
			else
			{
			text(w, bold, "XP rate", 8, 154, SlopStyle.ORANGE);
			if (n > 0)
			{
				textRight(w, font, rateText(st[sel]), W - 8, 155, SlopStyle.GOLD);
			}
			button(w, new Rectangle(8, 166, 18, 16), "<", mx, my);
			button(w, new Rectangle(462, 166, 18, 16), ">", mx, my);
			// Recessed track, filled dim gold up to the knob.
			w.setColor(SlopStyle.FIELD);
			w.fillRect(TRACK_X, TRACK_Y, TRACK_W, 6);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(TRACK_X, TRACK_Y, TRACK_W, 6);
			int kx = notchX(sel, n);
			w.setColor(DIM_GOLD);
			// The fill width is the knob offset, so at stop 0 nothing is filled.
			w.fillRect(TRACK_X + 1, TRACK_Y + 1, kx - TRACK_X, 5);
			// Notch ticks, with labels at the key rates.
			for (int i = 0; i < n; i++)
			{
				int x = notchX(i, n);
				boolean labelled = false;
				for (double v : LABELLED)
				{
					// Labels are matched within 1e-9, because stop values are doubles that may not
					// equal the table exactly.
					labelled |= Math.abs(st[i] - v) < 1e-9;
				}
				w.setColor(SlopStyle.FRAME_LIGHT);
				w.drawLine(x, TRACK_Y + 9, x, TRACK_Y + (labelled ? 17 : 13));
				if (labelled)
				{
					// The selected notch's label is gold, the 1x notch's label white, and the rest
					// grey.
					Color c = i == sel ? SlopStyle.GOLD : Math.abs(st[i] - 1) < 1e-9 ? SlopStyle.WHITE : SlopStyle.GREY;
					textCentre(w, small, rateText(st[i]), x, TRACK_Y + 28, c);
					if (Math.abs(st[i] - 1) < 1e-9)
					{
						textCentre(w, small, "normal OSRS", x, TRACK_Y + 39, SlopStyle.GREY);
					}
				}
			}
			// Knob handle.
			w.setColor(held ? SlopStyle.GOLD : SlopStyle.BTN_HOT);
			w.fillRect(kx - 6, TRACK_Y - 6, 12, 18);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(kx - 6, TRACK_Y - 6, 12, 18);
			w.setColor(SlopStyle.GOLD);
			w.drawLine(kx - 5, TRACK_Y - 5, kx + 5, TRACK_Y - 5);
			w.setColor(SlopStyle.FRAME_OUT);
			for (int d = -3; d <= 3; d += 3)
			{
				w.drawLine(kx + d, TRACK_Y - 1, kx + d, TRACK_Y + 7);
			}

			// Renown slider, mirrored against the XP stops.
			text(w, bold, "Renown rate", 8, 226, SlopStyle.ORANGE);
			if (n > 0 && rs.length == n)
			{
				textRight(w, font, multText(rs[rsel]), W - 8, 227, SlopStyle.GOLD);
			}
			button(w, new Rectangle(8, 238, 18, 16), "<", mx, my);
			button(w, new Rectangle(462, 238, 18, 16), ">", mx, my);
			w.setColor(SlopStyle.FIELD);
			w.fillRect(TRACK_X, TRACK_Y2, TRACK_W, 6);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(TRACK_X, TRACK_Y2, TRACK_W, 6);
			int rkx = notchX(rsel, n);
			w.setColor(DIM_GOLD);
			w.fillRect(TRACK_X + 1, TRACK_Y2 + 1, rkx - TRACK_X, 5);
			// Renown notch j sits over XP stop n - 1 - j, so labelling is decided by that mirrored
			// XP rate while the printed text is the renown value.
			for (int j = 0; j < n && rs.length == n; j++)
			{
				int x = notchX(j, n);
				boolean labelled = false;
				for (double v : LABELLED)
				{
					labelled |= Math.abs(st[n - 1 - j] - v) < 1e-9;
				}
				w.setColor(SlopStyle.FRAME_LIGHT);
				w.drawLine(x, TRACK_Y2 + 9, x, TRACK_Y2 + (labelled ? 17 : 13));
				if (labelled)
				{
					boolean one = Math.abs(st[n - 1 - j] - 1) < 1e-9;
					Color c = j == rsel ? SlopStyle.GOLD : one ? SlopStyle.WHITE : SlopStyle.GREY;
					textCentre(w, small, multText(rs[j]), x, TRACK_Y2 + 28, c);
					if (one)
					{
						textCentre(w, small, "normal OSRS", x, TRACK_Y2 + 39, SlopStyle.GREY);
					}
				}
			}
			w.setColor(heldRenown ? SlopStyle.GOLD : SlopStyle.BTN_HOT);
			w.fillRect(rkx - 6, TRACK_Y2 - 6, 12, 18);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(rkx - 6, TRACK_Y2 - 6, 12, 18);
			w.setColor(SlopStyle.GOLD);
			w.drawLine(rkx - 5, TRACK_Y2 - 5, rkx + 5, TRACK_Y2 - 5);
			w.setColor(SlopStyle.FRAME_OUT);
			for (int d = -3; d <= 3; d += 3)
			{
				w.drawLine(rkx + d, TRACK_Y2 - 1, rkx + d, TRACK_Y2 + 7);
			}
			}

			// Lower section, shifted down by a further RDY.
			w.translate(0, RDY);
			my -= RDY;

			// Hint lines, matching whether the rates can be changed.
			if (fixed)
			{
				textCentre(w, small, "These rates are the same for every new account.", W / 2, 226, SlopStyle.GREY);
				textCentre(w, small, "Only your game mode is your choice.", W / 2, 239, SlopStyle.WARN);
			}
			else
			{
			textCentre(w, small, "Drag a knob, click a notch, or use < > (arrow keys). The sliders are locked together.",
				W / 2, 226, SlopStyle.GREY);
			textCentre(w, small, "You can change your XP rate later with ::xp.", W / 2, 239, SlopStyle.WARN);
			}

			// Summary of the chosen mode and rates.
			w.setColor(SlopStyle.PARCHMENT);
			w.fillRect(8, 248, W - 16, 46);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(8, 248, W - 16, 46);
			if (n > 0)
			{
				// Mode and rate in bold, the mode's rules after them in the small font.
				String head = MODES[md] + " at " + rateText(st[sel]) + " XP. ";
				FontMetrics fb = w.getFontMetrics(bold);
				w.setFont(bold);
				w.setColor(SlopStyle.PARCHMENT_TEXT);
				w.drawString(head, 16, 263);
				w.setFont(small);
				w.drawString(MODE_RULES[md], 16 + fb.stringWidth(head), 263);
				w.drawString(multiplierLine(st[sel]), 16, 277);
				// The renown line uses the same fallback as the fixed-rate header when the renown
				// values do not line up with the stops.
				w.drawString(renownLine(rs.length == n ? rs[rsel] : renownMultiplier(st[sel]), fixed), 16, 289);
			}

			w.setColor(SlopStyle.FRAME_LIGHT);
			w.drawLine(2, 301, W - 3, 301);

			// Read once, because setError may change the field while the frame is being drawn.
			String err = error;
			if (err != null)
			{
				text(w, small, err, 8, 319, SlopStyle.BAD);
			}
			else
			{
				text(w, small, fixed ? "Later: the Ironman tutor in Lumbridge (armour, downgrade)."
					: "Later: the Ironman tutor in Lumbridge (downgrade, lower rate).", 8, 319, SlopStyle.GREY);
			}

			Rectangle cf = confirmRect();
			// Undo the RDY shift: the button sits at confirmRect() plus DY, as in controls().
			cf = new Rectangle(cf.x, cf.y - RDY, cf.width, cf.height);
			// The button is drawn locked while waiting for the Confirm response, and hover is
			// ignored then.
			w.setColor(waiting ? SlopStyle.LOCKED : cf.contains(mx, my) ? SlopStyle.BTN_HOT : SlopStyle.BTN);
			w.fillRect(cf.x, cf.y, cf.width, cf.height);
			w.setColor(SlopStyle.FRAME_OUT);
			w.drawRect(cf.x, cf.y, cf.width - 1, cf.height - 1);
			w.setColor(SlopStyle.FRAME_LIGHT);
			w.drawLine(cf.x + 1, cf.y + 1, cf.x + cf.width - 2, cf.y + 1);
			w.drawLine(cf.x + 1, cf.y + 1, cf.x + 1, cf.y + cf.height - 2);
			textCentre(w, font, "Confirm", cf.x + cf.width / 2, cf.y + 15, waiting ? SlopStyle.GREY : SlopStyle.ORANGE);
		}
		finally
		{
			w.dispose();
		}
	}

	private static String renownLine(double m, boolean fixed)
	{
		// Only an exact x1 gets the wording for the normal amount; e.g. 0.5 reads "multiplied by
		// 0.5 (lower XP rate = more)."
		if (Math.abs(m - 1) < 1e-9)
		{
			return "Renown from every source is the normal amount (x1).";
		}
		return "Renown from every source is multiplied by " + multText(m).substring(1)
			+ (fixed ? "." : " (lower XP rate = more).");
	}

	private static String multiplierLine(double rate)
	{
		// Rates below 1 are shown as a divisor: 0.5 prints as "divided by 2."
		if (Math.abs(rate - 1) < 1e-9)
		{
			return "every skill and combat XP drop is the normal OSRS amount.";
		}
		if (rate > 1)
		{
			return "every skill and combat XP drop is multiplied by " + rateText(rate).replace("x", "") + ".";
		}
		return "every skill and combat XP drop is divided by " + rateText(1 / rate).replace("x", "") + ".";
	}

	private void button(Graphics2D w, Rectangle r, String label, int mx, int my)
	{
		w.setColor(r.contains(mx, my) ? SlopStyle.BTN_HOT : SlopStyle.BTN);
		w.fillRect(r.x, r.y, r.width, r.height);
		w.setColor(SlopStyle.FRAME_OUT);
		w.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		w.setColor(SlopStyle.FRAME_LIGHT);
		w.drawLine(r.x + 1, r.y + 1, r.x + r.width - 2, r.y + 1);
		textCentre(w, small, label, r.x + r.width / 2, r.y + 12, SlopStyle.WHITE);
	}

	/** Item icon for a mode card, fitted to ICON size and loaded once; the
	 * dimmed copy is kept under item + DIM_KEY. Returns null until loaded. */
	private BufferedImage picture(int item, boolean dim)
	{
		BufferedImage done = pictures.get(dim ? item + DIM_KEY : item);
		// The request is made only once per item. Both copies are stored on load, dimmed first, so
		// any later frame that finds the plain copy also finds the dimmed one. Until then this
		// returns null and the card shows no icon; with no ItemManager it stays null.
		if (done == null && items != null && requested.add(item))
		{
			AsyncBufferedImage ai = items.getImage(item);
			ai.onLoaded(() ->
			{
				BufferedImage fit = PerkGlyphs.fit(ai, ICON);
				pictures.put(item + DIM_KEY, dimmed(fit));
				pictures.put(item, fit);
			});
		}
		return done;
	}

	// Copy with each colour channel scaled to 49%, alpha kept.
	private static BufferedImage dimmed(BufferedImage src)
	{
		BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++)
		{
			for (int x = 0; x < src.getWidth(); x++)
			{
				int argb = src.getRGB(x, y);
				// Each channel is scaled with integer arithmetic, so 200 becomes 98 and 1 becomes
				// 0; alpha is copied unchanged.
				int r = ((argb >> 16) & 0xFF) * 49 / 100;
				int g = ((argb >> 8) & 0xFF) * 49 / 100;
				int b = (argb & 0xFF) * 49 / 100;
				out.setRGB(x, y, (argb & 0xFF000000) | (r << 16) | (g << 8) | b);
			}
		}
		return out;
	}

	// Painted helm: a dome with a face cut-out, outlined.
	private static void helm(Graphics2D w, int cx, int top, Color c)
	{
		GeneralPath p = new GeneralPath();
		// The outline runs up the left curve to the top and down the right curve, then in and up
		// around a 10 px wide face opening.
		p.moveTo(cx - 11, top + 21);
		p.quadTo(cx - 11, top, cx, top);
		p.quadTo(cx + 11, top, cx + 11, top + 21);
		p.lineTo(cx + 5, top + 21);
		p.lineTo(cx + 5, top + 11);
		p.lineTo(cx - 5, top + 11);
		p.lineTo(cx - 5, top + 21);
		p.closePath();
		w.setColor(c);
		w.fill(p);
		w.setColor(SlopStyle.FRAME_OUT);
		w.draw(p);
	}

	private static void text(Graphics2D w, Font f, String s, int x, int y, Color c)
	{
		SlopStyle.shadowText(w, f, s, x, y, c);
	}

	private static void textRight(Graphics2D w, Font f, String s, int right, int y, Color c)
	{
		// Right-aligns the text by starting it its measured width left of the given edge.
		text(w, f, s, right - w.getFontMetrics(f).stringWidth(s), y, c);
	}

	private static void textCentre(Graphics2D w, Font f, String s, int cx, int y, Color c)
	{
		text(w, f, s, cx - w.getFontMetrics(f).stringWidth(s) / 2, y, c);
	}
}
