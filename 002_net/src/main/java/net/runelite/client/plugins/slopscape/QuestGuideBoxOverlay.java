package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.util.Text;

/**
 * The quest guide's next-step box, the minimap arrow toward a far target and the highlight on the
 * dialogue option to pick.
 *
 * <p>{@link #contains} tells whether a point lies in the last drawn box, so clicks on it can be
 * caught.</p>
 */
class QuestGuideBoxOverlay extends Overlay
{
	static final int W = 220;
	static final int PHONE_W = 300; // the wider box on the phone

	static final int TITLE_H = 16;
	static final int LINE_H = 13;
	static final int PAD = 6;
	static final int MAX_TEXT_LINES = 5;
	static final int MAX_ITEMS = 5;

	// The arrow appears once the target is farther than this.
	static final int ARROW_RANGE = 32;

	private final Client client;
	private QuestGuidePlugin plugin;
	private QuestGuideConfig config;
	/**
	 * Replaced whole, never changed in place. An empty rectangle means no box is shown, so
	 * contains is false.
	 */
	private volatile Rectangle box = new Rectangle(); // last drawn box, canvas rect

	@Inject
	QuestGuideBoxOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(PRIORITY_LOW);
	}

	void setPlugin(QuestGuidePlugin plugin, QuestGuideConfig config)
	{
		this.plugin = plugin;
		this.config = config;
	}

	boolean contains(int x, int y)
	{
		Rectangle b = box;
		return b != null && !b.isEmpty() && b.contains(x, y);
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		// Until setPlugin is called, the overlay draws nothing.
		QuestGuideData.State s = plugin == null ? null : plugin.data.current();
		if (s == null || client.getGameState() != GameState.LOGGED_IN)
		{
			hide();
			return null;
		}
		SlopStyle.hints(g);

		// The arrow and option highlights are drawn before the box checks, so they still appear
		// when the box is off or stepping aside.
		if (config.minimapArrow())
		{
			minimapArrow(g, s);
		}
		if (config.highlightOptions())
		{
			options(g, s);
		}

		if (!config.showBox() || stepAside())
		{
			hide();
			return null;
		}
		drawBox(g, s);
		return null;
	}

	private void hide()
	{
		// The box is reset so clicks stop matching the area drawn last.
		box = new Rectangle();
		ModalArea.undocked(this);
	}

	// On the phone the box gives way to open windows and modal interfaces.
	private boolean stepAside()
	{
		return SlopStyle.PHONE && (ModalArea.windowOpen() || ModalAreaWidgets.modalOpen(client));
	}

	private void drawBox(Graphics2D g, QuestGuideData.State s)
	{
		Font small = FontManager.getRunescapeSmallFont();
		FontMetrics fm = g.getFontMetrics(small);
		int w = SlopStyle.PHONE ? PHONE_W : W;
		// Leaves PAD on each side: 220 wide gives 208 for text.
		int inner = w - 12;

		List<String> text = SlopStyle.wrap(g, small, s.text, inner, MAX_TEXT_LINES);
		List<QuestGuideData.Item> items = QuestGuideData.required(s);
		List<String> unmet = new ArrayList<>();
		for (QuestGuideData.Req r : s.reqs)
		{
			if (!r.met)
			{
				unmet.add(r.text);
			}
		}
		int shownItems = Math.min(MAX_ITEMS, items.size());
		// At most 5 wrapped text lines, 5 items, one "and N more" line and 2 unmet requirements,
		// so 13 lines in all.
		int lines = text.size() + shownItems
			+ (items.size() > MAX_ITEMS ? 1 : 0) + Math.min(2, unmet.size());
		// For example, 3 text lines, 2 items and 1 unmet requirement make 6 lines: 16 + 6 + 78 + 4
		// = 104 px.
		int h = TITLE_H + 6 + lines * LINE_H + PAD - 2;
		if (SlopStyle.PHONE)
		{
			h = Math.max(h, SlopStyle.TOUCH); // the touch-target floor
		}

		Rectangle b = place(w, h);
		// Stored before drawing, so contains matches the box of this frame.
		box = b;
		if (SlopStyle.PHONE)
		{
			ModalArea.docked(this, b);
		}

		// No hover highlight on the phone.
		Point m = client.getMouseCanvasPosition();
		boolean hot = !SlopStyle.PHONE && m != null && b.contains(m.getX(), m.getY())
			&& !SlopButtonBar.covered(m.getX(), m.getY()); // not under the button bar

		SlopStyle.box(g, b, SlopStyle.alpha(SlopStyle.BODY, 225));
		// The title bar.
		g.setColor(SlopStyle.alpha(SlopStyle.PANEL, 235));
		g.fillRect(b.x + 1, b.y + 1, b.width - 2, TITLE_H - 1);
		g.setColor(hot ? SlopStyle.GOLD : SlopStyle.FRAME_LIGHT);
		g.drawRect(b.x + 1, b.y + 1, b.width - 3, b.height - 3);

		int tx = b.x + PAD;
		int ty = b.y + TITLE_H - 4; // title baseline
		String title = SlopStyle.fit(g, small, s.name, inner);
		SlopStyle.shadowText(g, small, title, tx, ty, SlopStyle.ORANGE);
		// The first body baseline is 30 px below the box top: the 16 px title, the 6 px pad and 8
		// px.
		ty = b.y + TITLE_H + PAD + 8;
		for (String line : text)
		{
			SlopStyle.shadowText(g, small, line, tx, ty, SlopStyle.WHITE);
			ty += LINE_H;
		}
		for (int i = 0; i < shownItems; i++)
		{
			QuestGuideData.Item item = items.get(i);
			String name = plugin.itemNames.getOrDefault(item.id, "Item " + item.id);
			// carried/need, plus the bank stock while still short.
			String count = Math.min(item.carried(), item.need) + "/" + item.need;
			String bank = !item.have() && item.bank > 0 ? "  " + item.bank + " in bank" : "";
			int cw = fm.stringWidth(count);
			int bw = bank.isEmpty() ? 0 : fm.stringWidth(bank);
			// The name gets whatever width the count, the bank text and an 8 px gap leave.
			String shown = SlopStyle.fit(g, small, name, inner - cw - bw - 8);
			SlopStyle.shadowText(g, small, shown, tx, ty, item.have() ? SlopStyle.GOOD : SlopStyle.BAD);
			if (!bank.isEmpty())
			{
				// Right-aligned, ending 4 px left of the count.
				SlopStyle.shadowText(g, small, bank, b.x + w - PAD - cw - bw - 4, ty, SlopStyle.GREY);
			}
			SlopStyle.shadowText(g, small, count, b.x + w - PAD - cw, ty, item.have() ? SlopStyle.GOOD : SlopStyle.BAD);
			ty += LINE_H;
		}
		if (items.size() > MAX_ITEMS)
		{
			SlopStyle.shadowText(g, small, "and " + (items.size() - MAX_ITEMS) + " more: see the Guide tab",
				tx, ty, SlopStyle.GREY);
			ty += LINE_H;
		}
		// Capped at 2, the same limit used in the line count above.
		for (int i = 0; i < Math.min(2, unmet.size()); i++)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, unmet.get(i), inner),
				tx, ty, SlopStyle.WARN);
			ty += LINE_H;
		}

		// The hover tooltip opens beside the box.
		if (hot)
		{
			List<String> tip = new ArrayList<>();
			tip.add("Quest Guide: " + s.name);
			tip.add("Click: every step in the wiki's Guide tab");
			SlopStyle.tooltipBeside(g, small, tip, SlopStyle.GREY, b,
				client.getCanvasWidth(), client.getCanvasHeight());
		}
	}

	private Rectangle place(int w, int h)
	{
		Rectangle vp = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		// The phone always uses the top left corner.
		RenownTasksConfig.Corner corner = SlopStyle.PHONE
			? RenownTasksConfig.Corner.TOP_LEFT : config.boxCorner();
		boolean right = corner == RenownTasksConfig.Corner.TOP_RIGHT
			|| corner == RenownTasksConfig.Corner.BOTTOM_RIGHT;
		boolean top = corner == RenownTasksConfig.Corner.TOP_RIGHT
			|| corner == RenownTasksConfig.Corner.TOP_LEFT;
		// Resized top right keeps a wider margin from the edge.
		int x = right ? vp.x + vp.width - w - (client.isResized() && top ? 220 : 8) : vp.x + 8;
		int y = top ? vp.y + 8 : vp.y + vp.height - h - 8;
		Rectangle r = new Rectangle(x, y, w, h);
		// Move out of the button bar's way.
		Rectangle bar = SlopButtonBar.occupied;
		if (bar != null && !bar.isEmpty() && r.intersects(bar))
		{
			// Moves past the bar with a 4 px gap; whether the box still fits the viewport is not
			// checked.
			r.y = top ? bar.y + bar.height + 4 : bar.y - 4 - h;
		}
		return r;
	}

	// An arrow head on the minimap pointing toward a target out of the hint arrow's range.
	private void minimapArrow(Graphics2D g, QuestGuideData.State s)
	{
		QuestGuideData.Target t = s.placed();
		Player me = client.getLocalPlayer();
		if (t == null || me == null)
		{
			return;
		}
		WorldPoint wp = me.getWorldLocation();
		LocalPoint lp = me.getLocalLocation();
		if (wp == null || lp == null)
		{
			return;
		}
		int tx = t.pointX();
		int tz = t.pointZ();
		int far = QuestGuideData.distance(wp.getX(), wp.getY(), tx, tz);
		// Near, on the same plane and on the same side of y 6400: no arrow.
		if (far <= ARROW_RANGE && t.level == wp.getPlane()
			&& (wp.getY() >= 6400) == (tz >= 6400))
		{
			return;
		}

		// Direction measured in surface coordinates.
		double dx = tx - wp.getX();
		// Only the z values go through surface(); x is used as it stands.
		double dz = QuestGuideData.surface(tz) - QuestGuideData.surface(wp.getY());
		double len = Math.hypot(dx, dz);
		if (len < 2)
		{
			return; // target right beside us
		}
		int reach = 7 * 256; // seven tiles out
		LocalPoint dir = new LocalPoint(
			lp.getX() + (int) (dx / len * reach),
			lp.getY() + (int) (dz / len * reach),
			client.getTopLevelWorldView());
		// Only the direction from c to p is used; the head is drawn at p.
		Point c = Perspective.localToMinimap(client, lp);
		Point p = Perspective.localToMinimap(client, dir);
		if (c == null || p == null)
		{
			return;
		}
		double ax = p.getX() - c.getX();
		double ay = p.getY() - c.getY();
		double al = Math.hypot(ax, ay);
		if (al < 1)
		{
			return;
		}
		// After this, (ax, ay) is a unit vector and (-ay, ax) is perpendicular to it.
		ax /= al;
		ay /= al;
		int hx = p.getX();
		int hy = p.getY();
		Polygon head = new Polygon(); // arrow head, tip forward
		// The tip is 7 px forward; the two base corners are 3 px back and 5 px to either side.
		head.addPoint(hx + (int) Math.round(ax * 7), hy + (int) Math.round(ay * 7));
		head.addPoint(hx + (int) Math.round(-ay * 5 - ax * 3), hy + (int) Math.round(ax * 5 - ay * 3));
		head.addPoint(hx + (int) Math.round(ay * 5 - ax * 3), hy + (int) Math.round(-ax * 5 - ay * 3));
		g.setColor(SlopStyle.FRAME_OUT);
		// The 3 px outline is drawn first, and the fill covers its inner half. The stroke is reset
		// to 1 afterwards for later drawing.
		g.setStroke(new BasicStroke(3));
		g.drawPolygon(head);
		g.setColor(SlopStyle.INFO);
		g.fillPolygon(head);
		g.setStroke(new BasicStroke(1));
	}

	// Boxes the dialogue options whose text contains one the step asks for.
	private void options(Graphics2D g, QuestGuideData.State s)
	{
		List<String> want = s.options();
		if (want.isEmpty())
		{
			return;
		}
		Widget opts = client.getWidget(14352385); // the dialogue option list, 219.1
		if (opts == null || opts.isHidden())
		{
			return;
		}
		Widget[] children = opts.getDynamicChildren();
		if (children == null)
		{
			return;
		}
		for (Widget c : children)
		{
			if (c == null || c.isHidden() || c.getText() == null)
			{
				continue;
			}
			// Tags are removed and case is folded with ROOT, so colour markup and case do not
			// affect the match.
			String text = Text.removeTags(c.getText()).toLowerCase(Locale.ROOT);
			boolean match = false;
			for (String o : want)
			{
				// An empty wanted string matches every option that has text.
				if (!text.isEmpty() && text.contains(o.toLowerCase(Locale.ROOT)))
				{
					match = true;
					break;
				}
			}
			if (!match)
			{
				continue;
			}
			Rectangle r = c.getBounds();
			g.setColor(SlopStyle.alpha(SlopStyle.INFO, 60));
			// The fill reaches 2 px past each side; the outline is sized to sit on the fill's
			// edges.
			g.fillRect(r.x - 2, r.y, r.width + 4, r.height);
			g.setColor(SlopStyle.INFO);
			g.drawRect(r.x - 2, r.y, r.width + 3, r.height - 1);
		}
	}
}
