package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Floating "+N" drops. Every award is pushed into a queue and flies up and fades, but a burst of
 * awards is paced out a stagger apart so the stream reads as individual drops instead of
 * overlapping into a wall of text.
 */
public class PerkBookDrops
{
	private final PerkBookData data;
	private final Font font;
	private final Font small;

	static final long LIFE_MS = 2800;
	static final long STAGGER_MS = 450;
	static final int RISE = 70;

	private static class Live
	{
		final PerkBookData.Drop drop;
		final long start;

		Live(PerkBookData.Drop drop, long start)
		{
			this.drop = drop;
			this.start = start;
		}
	}

	private final List<Live> live = new ArrayList<>();

	public PerkBookDrops(PerkBookData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	public void clear()
	{
		live.clear();
		data.drainDrops();
	}

	public void render(Graphics2D g, Rectangle anchor, int canvasW, int canvasH, int dx, int dy)
	{
		long now = System.currentTimeMillis();

		// Pace incoming drops out: each new drop starts after the previous one (or now, if the queue
		// has been idle). Stored as the next free start slot.
		long next = now;
		for (Live l : live)
			next = Math.max(next, l.start + STAGGER_MS);
		for (PerkBookData.Drop d : data.drainDrops())
		{
			live.add(new Live(d, next));
			next += STAGGER_MS;
		}
		if (live.isEmpty())
			return;

		// Anchor just under the minimap, nudged by the user's drop offset.
		int baseX = (anchor != null ? anchor.x - 100 : canvasW - 310) + dx;
		int baseY = (anchor != null ? anchor.y + 110 : 150) + dy;

		SlopStyle.hints(g);

		Iterator<Live> it = live.iterator();
		while (it.hasNext())
		{
			Live l = it.next();
			long age = now - l.start;
			if (age >= LIFE_MS)
			{
				it.remove();
				continue;
			}
			if (age < 0)
				continue; // still queued; waits its turn
			double f = age / (double) LIFE_MS;
			int rise = (int) (RISE * f);
			int alpha = f < 0.7 ? 255 : (int) (255 * (1 - (f - 0.7) / 0.3));
			draw(g, l.drop, baseX, baseY - rise, Math.max(0, Math.min(255, alpha)));
		}
	}

	private void draw(Graphics2D g, PerkBookData.Drop drop, int x, int y, int a)
	{
		String amount = "+" + PerkBookData.num(drop.amount);
		String label = drop.label.isEmpty() ? "" : Character.toUpperCase(drop.label.charAt(0)) + drop.label.substring(1);

		FontMetrics fm = g.getFontMetrics(font);
		FontMetrics sm = g.getFontMetrics(small);
		int labelW = label.isEmpty() ? 0 : sm.stringWidth(label) + 5;
		int total = fm.stringWidth(amount) + labelW;
		int sx = x - total;
		star(g, sx - 10, y - 5, 6, a);
		SlopStyle.shadowText(g, font, amount, sx, y, SlopStyle.alpha(SlopStyle.GOLD, a));
		if (!label.isEmpty())
			SlopStyle.shadowText(g, small, label, sx + fm.stringWidth(amount) + 5, y, SlopStyle.alpha(SlopStyle.GREY, a));
	}

	/** A five-pointed star drawn in front of each drop. */
	private static void star(Graphics2D g, int cx, int cy, int r, int a)
	{
		Polygon p = new Polygon();
		for (int i = 0; i < 10; i++)
		{
			double ang = -Math.PI / 2 + i * Math.PI / 5;
			double rr = (i % 2 == 0) ? r : r * 0.42;
			p.addPoint((int) Math.round(cx + Math.cos(ang) * rr), (int) Math.round(cy + Math.sin(ang) * rr));
		}
		g.setColor(SlopStyle.alpha(SlopStyle.GOLD, a));
		g.fillPolygon(p);
		g.setColor(SlopStyle.alpha(SlopStyle.FRAME_OUT, a));
		g.drawPolygon(p);
	}
}
