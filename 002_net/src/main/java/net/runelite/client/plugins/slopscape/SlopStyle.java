package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The shared look of every SlopScape window and overlay: sizes, colours, and the helpers that
 * draw text, frames, buttons, fields, scroll bars and tooltips, plus the small input rules the
 * windows share (Esc and mouse back close, lone modifiers pass, hotkeys wait while typing).
 */
public final class SlopStyle
{
	/** The phone layout: on when the phone bridge drives the client. */
	public static final boolean PHONE = Boolean.getBoolean("runelite.bridge");
	/** The smallest comfortable touch target in canvas pixels (read by PhoneTouchBridge). */
	public static int TOUCH = 63;

	static final int TITLE_H = PHONE ? TOUCH : 22;
	static final int CONTROL_H = PHONE ? TOUCH - 8 : 20;
	static final int SCROLLBAR_W = PHONE ? 14 : 8;
	static final int NAV_W = PHONE ? TOUCH : 22;
	private static final int GRIP = PHONE ? TOUCH / 2 : 12;
	private static final int WHEEL_STEP = 24;
	private static final int TIP_PAD = 4;

	static final Color BAD = new Color(0xff4040);
	static final Color GOOD = new Color(0x3ee03e);
	static final Color WARN = new Color(0xffa030);
	static final Color INFO = new Color(0x6ec8ff);
	static final Color GOLD = new Color(0xffc83a);
	static final Color ORANGE = new Color(0xff981f);
	static final Color YELLOW = new Color(0xffff00);
	static final Color WHITE = new Color(0xffffff);
	static final Color GREY = new Color(0xa8a8a8);
	static final Color SHADOW = new Color(0x000000);
	static final Color BODY = new Color(0x2b2620);
	static final Color PANEL = new Color(0x3a3229);
	static final Color FIELD = new Color(0x16130f);
	static final Color PARCHMENT = new Color(0xd8c8a0);
	static final Color PARCHMENT_TEXT = new Color(0x3a2a14);
	static final Color FRAME_OUT = new Color(0x0e0c0a);
	static final Color FRAME_LIGHT = new Color(0x6b5d48);
	static final Color BTN = new Color(0x4a3f33);
	static final Color BTN_HOT = new Color(0x66573f);
	static final Color LOCKED = new Color(0x262322);
	static final Color ROW = new Color(0x352e26);
	static final Color ROW_ALT = new Color(0x2f2922);
	static final Color ROW_HOT = new Color(0x4d4232);
	static final Color ROW_SEL = new Color(0x5e4a24);
	static final Color RARITY_UNCOMMON = new Color(0xffe14a);
	static final Color RARITY_RARE = new Color(0xff9a3a);
	static final Color MARK_BRONZE = new Color(0xb0793f);
	static final Color MARK_IRON = new Color(0x8d9298);
	static final Color MARK_WHITE = new Color(0xe8e8e8);
	static final Color MARK_RED = new Color(0xc8282c);
	static final Color STATUS_POISON = new Color(0x3c9a2e);
	static final Color STATUS_POISON_LIGHT = new Color(0x8ee070);
	static final Color STATUS_POISON_EDGE = new Color(0x173d11);
	static final Color STATUS_VENOM = new Color(0x2a7d6e);
	static final Color STATUS_VENOM_LIGHT = new Color(0x6fd6c2);
	static final Color STATUS_VENOM_EDGE = new Color(0x0f3630);
	static final Color STATUS_ICE = new Color(0x7fcfff);
	static final Color STATUS_ICE_LIGHT = new Color(0xdff4ff);
	static final Color STATUS_ICE_DARK = new Color(0x3b86c0);
	static final Color STATUS_ICE_EDGE = new Color(0x163a5a);
	static final Color STATUS_FLAME = new Color(0xff5a14);
	static final Color STATUS_FLAME_LIGHT = new Color(0xffd040);
	static final Color STATUS_FLAME_EDGE = new Color(0x5a1a04);
	static final Color STATUS_WEIGHT = new Color(0x6e6a78);
	static final Color STATUS_WEIGHT_LIGHT = new Color(0xb8b4c4);
	static final Color STATUS_WEIGHT_EDGE = new Color(0x24222a);
	static final Color WEATHER_RAIN = new Color(0xaec8e8);
	static final Color WEATHER_SNOW = new Color(0xf4f8ff);
	static final Color WEATHER_OVERCAST = new Color(0x3c4048);
	static final Color WEATHER_STORM = new Color(0x161a24);
	static final Color WEATHER_FLASH = new Color(0xeef2ff);

	private SlopStyle()
	{
	}

	// ---- Colours and numbers -----------------------------------------------------------

	static Color alpha(Color c, int a)
	{
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, a)));
	}

	/** The colour at half brightness, same alpha. */
	static Color dim(Color c)
	{
		return new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2, c.getAlpha());
	}

	static Color rgb(int rgb)
	{
		return new Color(rgb & 0xFFFFFF);
	}

	/** 1234567 gives "1,234,567". */
	static String number(long n)
	{
		return String.format(Locale.US, "%,d", n);
	}

	// ---- Sizes -------------------------------------------------------------------------

	/** A list row of the given desktop height, grown to the touch size on a phone. */
	static int row(int h)
	{
		return PHONE ? Math.max(h, TOUCH) : h;
	}

	/** How far text laid out for a row of height base moves down to sit centred in one of height h. */
	static int rowPad(int base, int h)
	{
		return Math.max(0, (h - base) / 2);
	}

	/** The baseline that centres a line of the font vertically in r. */
	static int baseline(FontMetrics fm, Rectangle r)
	{
		return r.y + (r.height - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
	}

	// ---- Text --------------------------------------------------------------------------

	static void hints(Graphics2D g)
	{
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	static int textWidth(Graphics2D g, Font f, String s)
	{
		return s == null ? 0 : g.getFontMetrics(f).stringWidth(s);
	}

	/** Text with a one pixel shadow below and right, at the baseline y; the shadow keeps the text's alpha. */
	static void shadowText(Graphics2D g, Font f, String s, int x, int y, Color c)
	{
		if (s == null || s.isEmpty())
		{
			return;
		}
		g.setFont(f);
		g.setColor(alpha(SHADOW, c.getAlpha()));
		g.drawString(s, x + 1, y + 1);
		g.setColor(c);
		g.drawString(s, x, y);
	}

	/** Text centred in r, both ways. */
	static void centred(Graphics2D g, Font f, String s, Rectangle r, Color c)
	{
		FontMetrics fm = g.getFontMetrics(f);
		shadowText(g, f, s, r.x + (r.width - fm.stringWidth(s)) / 2, baseline(fm, r), c);
	}

	/** The text cut at the end to fit max pixels, with "..." where it was cut; just "..." when nothing fits. */
	static String fit(Graphics2D g, Font f, String s, int max)
	{
		FontMetrics fm = g.getFontMetrics(f);
		if (s == null || fm.stringWidth(s) <= max)
		{
			return s == null ? "" : s;
		}
		int n = s.length();
		while (n > 0 && fm.stringWidth(s.substring(0, n) + "...") > max)
		{
			n--;
		}
		return s.substring(0, n) + "...";
	}

	/** Like fit, but keeps the end of the text (a field shows what is being typed). */
	static String fitLeft(Graphics2D g, Font f, String s, int max)
	{
		FontMetrics fm = g.getFontMetrics(f);
		if (s == null || fm.stringWidth(s) <= max)
		{
			return s == null ? "" : s;
		}
		int from = 0;
		while (from < s.length() && fm.stringWidth("..." + s.substring(from)) > max)
		{
			from++;
		}
		return "..." + s.substring(from);
	}

	/**
	 * Word wraps the text to width. The first word of a line is always placed and cut by fit when
	 * it is wider; lines past maxLines are dropped.
	 */
	static List<String> wrap(Graphics2D g, Font f, String s, int width, int maxLines)
	{
		FontMetrics fm = g.getFontMetrics(f);
		List<String> out = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : (s == null ? "" : s).trim().split("\\s+"))
		{
			if (word.isEmpty())
			{
				continue;
			}
			if (line.length() > 0 && fm.stringWidth(line + " " + word) > width)
			{
				out.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		if (line.length() > 0)
		{
			out.add(line.toString());
		}
		while (out.size() > Math.max(0, maxLines))
		{
			out.remove(out.size() - 1);
		}
		out.replaceAll(l -> fit(g, f, l, width));
		return out;
	}

	// ---- Windows -----------------------------------------------------------------------

	/** A window: body, title strip of height titleH, and a two-tone frame. */
	static void window(Graphics2D g, Rectangle b, int titleH)
	{
		g.setColor(alpha(BODY, 240));
		g.fillRect(b.x, b.y, b.width, b.height);
		g.setColor(PANEL);
		g.fillRect(b.x, b.y, b.width, titleH);
		g.setColor(FRAME_LIGHT);
		g.drawLine(b.x + 1, b.y + titleH, b.x + b.width - 2, b.y + titleH);
		frame(g, b);
	}

	/** The title text in the title strip; returns the x just after it. */
	static int title(Graphics2D g, Font f, String s, Rectangle b, int titleH)
	{
		FontMetrics fm = g.getFontMetrics(f);
		int x = b.x + 8;
		shadowText(g, f, s, x, baseline(fm, new Rectangle(b.x, b.y, b.width, titleH)), ORANGE);
		return x + fm.stringWidth(s == null ? "" : s);
	}

	/** The close box at the right end of the title strip. */
	static Rectangle closeBounds(Rectangle b, int titleH)
	{
		int s = titleH - 6;
		return new Rectangle(b.x + b.width - s - 3, b.y + 3, s, s);
	}

	static void closeBox(Graphics2D g, Font f, Rectangle r, boolean hot)
	{
		box(g, r, hot ? BAD : BTN);
		centred(g, f, "X", r, hot ? WHITE : ORANGE);
	}

	/** The resize grip in the bottom right corner. */
	static Rectangle gripBounds(Rectangle b)
	{
		return new Rectangle(b.x + b.width - GRIP, b.y + b.height - GRIP, GRIP, GRIP);
	}

	static void grip(Graphics2D g, Rectangle b, boolean hot)
	{
		Rectangle r = gripBounds(b);
		g.setColor(hot ? GOLD : FRAME_LIGHT);
		int right = r.x + r.width - 3, bottom = r.y + r.height - 3;
		for (int d = 3; d < r.width - 2; d += 3)
		{
			g.drawLine(right - d, bottom, right, bottom - d);
		}
	}

	/**
	 * The size after a resize drag of dx, dy from w, h, kept within the bounds (the minimum wins).
	 * A centred window grows on both sides, so it takes twice the drag.
	 */
	static int[] resized(int w, int h, int dx, int dy, boolean centred, int minW, int minH, int maxW, int maxH)
	{
		int k = centred ? 2 : 1;
		return new int[]{
			Math.max(minW, Math.min(maxW, w + k * dx)),
			Math.max(minH, Math.min(maxH, h + k * dy))};
	}

	// ---- Controls ----------------------------------------------------------------------

	/** A filled rectangle with a dark edge. */
	static void box(Graphics2D g, Rectangle r, Color fill)
	{
		g.setColor(fill);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(FRAME_OUT);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	/** A grid cell; a selected one gets a gold edge. */
	static void cell(Graphics2D g, Rectangle r, Color fill, boolean selected)
	{
		box(g, r, fill);
		if (selected)
		{
			g.setColor(GOLD);
			g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		}
	}

	static void button(Graphics2D g, Font f, Rectangle r, String label, boolean hot, boolean enabled)
	{
		button(g, f, r, label, ORANGE, hot, enabled);
	}

	static void button(Graphics2D g, Font f, Rectangle r, String label, Color color, boolean hot, boolean enabled)
	{
		box(g, r, !enabled ? LOCKED : hot ? BTN_HOT : BTN);
		g.setColor(enabled ? FRAME_LIGHT : BTN);
		g.drawLine(r.x + 1, r.y + 1, r.x + r.width - 2, r.y + 1);
		g.drawLine(r.x + 1, r.y + 1, r.x + 1, r.y + r.height - 2);
		centred(g, f, fit(g, f, label, r.width - 4), r, enabled ? (hot ? WHITE : color) : GREY);
	}

	static void tab(Graphics2D g, Font f, Rectangle r, String label, boolean selected, boolean hot)
	{
		box(g, r, selected ? ROW_SEL : hot ? BTN_HOT : BTN);
		if (selected)
		{
			g.setColor(GOLD);
			g.drawLine(r.x + 1, r.y + r.height - 2, r.x + r.width - 2, r.y + r.height - 2);
		}
		centred(g, f, fit(g, f, label, r.width - 4), r, selected ? WHITE : ORANGE);
	}

	/** A text field; the focused one has an orange edge. */
	static void field(Graphics2D g, Rectangle r, boolean focused)
	{
		box(g, r, FIELD);
		g.setColor(focused ? ORANGE : FRAME_LIGHT);
		g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
	}

	// ---- Scrolling ---------------------------------------------------------------------

	/** The scroll bar's track: a strip SCROLLBAR_W wide down the right edge of bar. */
	static Rectangle track(Rectangle bar)
	{
		return new Rectangle(bar.x + bar.width - SCROLLBAR_W, bar.y, SCROLLBAR_W, bar.height);
	}

	/** The thumb in the track, for content total pixels high scrolled by scroll; the track is the view. */
	static Rectangle thumb(Rectangle track, int total, int scroll)
	{
		int view = track.height;
		if (total <= view)
		{
			return new Rectangle(track);
		}
		int h = Math.max(Math.min(view, 2 * SCROLLBAR_W), (int) ((long) view * view / total));
		int max = total - view;
		int y = track.y + (int) ((long) (view - h) * Math.max(0, Math.min(scroll, max)) / max);
		return new Rectangle(track.x, y, track.width, h);
	}

	/** The scroll bar over the right edge of area; nothing when the content fits. */
	static void scrollbar(Graphics2D g, Rectangle area, int contentH, int scroll, boolean hot)
	{
		if (contentH <= area.height)
		{
			return;
		}
		Rectangle t = track(area);
		box(g, t, FIELD);
		Rectangle th = thumb(t, contentH, scroll);
		box(g, th, hot ? BTN_HOT : BTN);
		g.setColor(FRAME_LIGHT);
		g.drawLine(th.x + 1, th.y + 1, th.x + th.width - 2, th.y + 1);
	}

	/** The scroll after a wheel turn, kept between 0 and contentH - viewH. */
	static int wheel(int scroll, int rotation, int contentH, int viewH)
	{
		return Math.max(0, Math.min(scroll + rotation * WHEEL_STEP, contentH - viewH));
	}

	// ---- Tooltips ----------------------------------------------------------------------

	static Rectangle tooltipSize(Graphics2D g, Font f, List<String> lines)
	{
		FontMetrics fm = g.getFontMetrics(f);
		int w = 0;
		for (String s : lines)
		{
			w = Math.max(w, fm.stringWidth(s));
		}
		return new Rectangle(0, 0, w + 2 * TIP_PAD, lines.size() * fm.getHeight() + 2 * TIP_PAD);
	}

	static void tooltipChrome(Graphics2D g, Rectangle r)
	{
		g.setColor(alpha(BODY, 235));
		g.fillRect(r.x, r.y, r.width, r.height);
		frame(g, r);
	}

	/**
	 * A tooltip at x, y, moved inside maxX, maxY: the first line white, the rest in second (white
	 * when null).
	 */
	static void tooltip(Graphics2D g, Font f, List<String> lines, Color second, int x, int y, int maxX, int maxY)
	{
		Rectangle r = tooltipSize(g, f, lines);
		r.x = Math.max(0, Math.min(x, maxX - r.width));
		r.y = Math.max(0, Math.min(y, maxY - r.height));
		tooltipChrome(g, r);
		FontMetrics fm = g.getFontMetrics(f);
		int ty = r.y + TIP_PAD + fm.getAscent();
		for (int i = 0; i < lines.size(); i++)
		{
			shadowText(g, f, lines.get(i), r.x + TIP_PAD, ty, i == 0 || second == null ? WHITE : second);
			ty += fm.getHeight();
		}
	}

	/** A tooltip centred above the anchor, or below it when there is no room above. */
	static void tooltipAbove(Graphics2D g, Font f, List<String> lines, Color second, Rectangle anchor, int canvasW, int canvasH)
	{
		Rectangle s = tooltipSize(g, f, lines);
		int y = anchor.y - s.height - 4;
		if (y < 0)
		{
			y = anchor.y + anchor.height + 4;
		}
		tooltip(g, f, lines, second, anchor.x + (anchor.width - s.width) / 2, y, canvasW, canvasH);
	}

	/** A tooltip right of the anchor, or left of it when there is no room on the right. */
	static void tooltipBeside(Graphics2D g, Font f, List<String> lines, Color second, Rectangle anchor, int canvasW, int canvasH)
	{
		Rectangle s = tooltipSize(g, f, lines);
		int x = anchor.x + anchor.width + 4;
		if (x + s.width > canvasW)
		{
			x = anchor.x - s.width - 4;
		}
		tooltip(g, f, lines, second, x, anchor.y, canvasW, canvasH);
	}

	// ---- Glyphs ------------------------------------------------------------------------

	/** An upward arrow 9 px wide and 10 px tall with its top left at x, y. */
	static void upgradeArrow(Graphics2D g, int x, int y, Color c)
	{
		Polygon p = new Polygon(
			new int[]{x + 4, x + 9, x + 6, x + 6, x + 3, x + 3, x},
			new int[]{y, y + 5, y + 5, y + 10, y + 10, y + 5, y + 5}, 7);
		g.setColor(SHADOW);
		p.translate(1, 1);
		g.fillPolygon(p);
		p.translate(-1, -1);
		g.setColor(c);
		g.fillPolygon(p);
	}

	/** A round button: dark disc, the frame image over it (a drawn ring without one). */
	static void orb(Graphics2D g, Rectangle r, BufferedImage frame, boolean hot)
	{
		g.setColor(hot ? BTN_HOT : BODY);
		g.fill(new Ellipse2D.Double(r.x + 2, r.y + 2, r.width - 4, r.height - 4));
		if (frame != null)
		{
			g.drawImage(frame, r.x, r.y, r.width, r.height, null);
		}
		else
		{
			Stroke old = g.getStroke();
			g.setStroke(new BasicStroke(2f));
			g.setColor(hot ? GOLD : FRAME_LIGHT);
			g.draw(new Ellipse2D.Double(r.x + 1, r.y + 1, r.width - 2, r.height - 2));
			g.setStroke(old);
		}
	}

	/** A five pointed gold star of outer radius r centred on cx, cy. */
	static void star(Graphics2D g, int cx, int cy, int r, int alpha)
	{
		Polygon p = new Polygon();
		for (int i = 0; i < 10; i++)
		{
			double a = Math.PI * i / 5 - Math.PI / 2;
			double rr = i % 2 == 0 ? r : r * 0.45;
			p.addPoint((int) Math.round(cx + rr * Math.cos(a)), (int) Math.round(cy + rr * Math.sin(a)));
		}
		Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(alpha(GOLD, alpha));
		g.fillPolygon(p);
		g.setColor(alpha(FRAME_OUT, alpha));
		g.drawPolygon(p);
		if (aa != null)
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
		}
	}

	/** The star on a transparent square image of the given size. */
	static BufferedImage starImage(int size)
	{
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		star(g, size / 2, size / 2, size / 2 - 1, 255);
		g.dispose();
		return img;
	}

	private static void frame(Graphics2D g, Rectangle r)
	{
		g.setColor(FRAME_OUT);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		g.setColor(FRAME_LIGHT);
		g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
	}

	// ---- Input -------------------------------------------------------------------------

	/** A modifier key pressed on its own (Shift, Ctrl, Alt, AltGr, Meta). */
	static boolean modifierKey(KeyEvent e)
	{
		int k = e.getKeyCode();
		return k == KeyEvent.VK_SHIFT || k == KeyEvent.VK_CONTROL || k == KeyEvent.VK_ALT
			|| k == KeyEvent.VK_ALT_GRAPH || k == KeyEvent.VK_META;
	}

	/** Whether a key goes no further while typing: all but lone modifiers and F1 to F12. */
	static boolean swallowKey(KeyEvent e, boolean typing)
	{
		int k = e.getKeyCode();
		return typing && !modifierKey(e) && (k < KeyEvent.VK_F1 || k > KeyEvent.VK_F12);
	}

	/** Ctrl, Alt or Meta held: a chord that never types text. */
	static boolean chordModifiers(int modifiers)
	{
		return (modifiers & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0;
	}

	/**
	 * A hotkey may fire unless text is being typed (chat text, or an input dialog of any type);
	 * a chord may always fire.
	 */
	static boolean hotkeyAllowed(String typed, int inputType, boolean chord)
	{
		return chord || ((typed == null || typed.isEmpty()) && inputType == 0);
	}

	/** The mouse's side buttons: -1 back, 1 forward, 0 any other button. */
	static int navButton(MouseEvent e)
	{
		return e.getButton() == 4 ? -1 : e.getButton() == 5 ? 1 : 0;
	}

	/**
	 * Esc on an open window: a drag in progress ends first; the window closes unless a drag was
	 * running and closeWhileDragging is off. The key is consumed; true when it was handled.
	 */
	static boolean escape(KeyEvent e, boolean open, boolean closeWhileDragging, boolean dragging,
		Runnable endDrag, Runnable close)
	{
		if (!open || e.getKeyCode() != KeyEvent.VK_ESCAPE)
		{
			return false;
		}
		closeOrEndDrag(closeWhileDragging, dragging, endDrag, close);
		e.consume();
		return true;
	}

	/** The mouse back button on an open window acts as Esc does; true when the press was handled. */
	static boolean navClose(MouseEvent e, boolean open, boolean closeWhileDragging, boolean dragging,
		Runnable endDrag, Runnable close)
	{
		if (!open || navButton(e) >= 0)
		{
			return false;
		}
		closeOrEndDrag(closeWhileDragging, dragging, endDrag, close);
		return true;
	}

	private static void closeOrEndDrag(boolean closeWhileDragging, boolean dragging, Runnable endDrag, Runnable close)
	{
		if (dragging)
		{
			endDrag.run();
		}
		if (!dragging || closeWhileDragging)
		{
			close.run();
		}
	}
}
