package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tooltip card for an upgradable item. It has a heading with the arrow, the name, a "+level" badge
 * and the multiplier text. Below that is a stat table with Base, Now and vs Worn columns, and an
 * optional footer.
 */
final class UpgradeTip
{
	static final int MAX_W = 175;
	/* Gap between the three stat columns, and the blank gap between the
	 * stat groups. */
	static final int COL_GAP = 5, GROUP_GAP = 3;

	static final String[] COLS = {"Base", "Now", "vs Worn"};
	/**
	 * The order of these labels fixes the slot index of every input vector. PRAYER, SPEED and MDMG
	 * and the group breaks at slots 5 and 10 depend on it, so reordering shifts all of them.
	 */
	private static final String[] LABELS = {"Prayer", "Speed", "Melee str", "Ranged str",
		"Magic dmg", "Stab att", "Slash att", "Crush att", "Magic att", "Range att",
		"Stab def", "Slash def", "Crush def", "Magic def", "Range def"};

	static final int ROW_COUNT = LABELS.length;
	static final int PRAYER = 0, SPEED = 1, MDMG = 4;

	static final class Row
	{
		final String label, base, now, diff;
		final Color nowColor, diffColor;
		/* Stat group of the row; a blank gap is drawn before a row whose
		 * group differs from the previous row's. */
		final int group;

		Row(String label, String base, String now, String diff, Color nowColor,
			Color diffColor, int group)
		{
			this.label = label;
			this.base = base;
			this.now = now;
			this.diff = diff;
			this.nowColor = nowColor;
			this.diffColor = diffColor;
			this.group = group;
		}
	}

	final String name, mult;
	final int level;
	final List<Row> rows;
	final String footer;
	final Color footerColor;

	UpgradeTip(String name, int level, String mult, List<Row> rows,
		String footer, Color footerColor)
	{
		this.name = name;
		this.level = level;
		this.mult = mult;
		this.rows = rows;
		this.footer = footer;
		this.footerColor = footerColor;
	}

	/* Builds the readout from the per-stat vectors (ROW_COUNT slots each).
	 * Stats that are 0 in all three vectors are left out. nextCost is the next
	 * level's material cost (0 = fully upgraded, negative = no footer). */
	static UpgradeTip of(String name, int level, int mult, double[] base,
		double[] now, double[] diff, Color better, Color worse,
		int nextCost, int nextMult)
	{
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < ROW_COUNT; i++)
		{
			// Exact zero test: a stat that is non-zero in any one of the three vectors keeps its
			// row.
			if (base[i] == 0 && now[i] == 0 && diff[i] == 0)
			{
				continue;
			}
			boolean percent = i == MDMG;
			/* Speed is shown unsigned and uncoloured. */
			boolean neutral = i == SPEED;
			/* A lower speed value is better, so its delta colouring is flipped. */
			boolean inverse = i == SPEED;
			String shownBase = neutral ? num(base[i], false, false) : num(base[i], true, percent);
			String shownNow = neutral ? num(now[i], false, false) : num(now[i], true, percent);
			Color nowColor = neutral ? SlopStyle.WHITE
				: sign(now[i], SlopStyle.GOOD, SlopStyle.BAD);
			Color diffColor = inverse ? sign(-diff[i], better, worse)
				: sign(diff[i], better, worse);
			rows.add(new Row(LABELS[i], shownBase, shownNow, num(diff[i], true, percent),
				nowColor, diffColor, i < 5 ? 0 : i < 10 ? 1 : 2));
		}
		String footer = null;
		Color footerColor = SlopStyle.GOLD;
		// When nextCost is negative the footer stays null, so layout reserves no footer space and
		// paint draws no footer lines.
		if (nextCost == 0)
		{
			footer = "Fully upgraded";
			footerColor = SlopStyle.GOOD;
		}
		else if (nextCost > 0)
		{
			footer = "Next: +" + (level + 1) + " costs " + nextCost + " x "
				+ UpgradeData.costName(name) + ", " + UpgradeData.multText(nextMult);
		}
		return new UpgradeTip(name, level, UpgradeData.multText(mult), rows, footer, footerColor);
	}

	/* Whole numbers unless they have a real fraction; optionally with a "+"
	 * on positive values and a "%" suffix. */
	static String num(double v, boolean signed, boolean percent)
	{
		// Examples: 3.0 gives "3", 1.5 signed gives "+1.5", -2.0 gives "-2". A value that rounds
		// to zero but is not whole, such as 0.04, prints as "0.0" (signed: "+0.0").
		String s = v == Math.rint(v)
			? String.valueOf((long) v)
			: String.format(Locale.ROOT, "%.1f", v);
		// Zero gets no sign; negatives already carry "-" from the formatting.
		if (signed && v > 0)
		{
			s = "+" + s;
		}
		return percent ? s + "%" : s;
	}

	private static Color sign(double v, Color pos, Color neg)
	{
		// Exactly zero is grey, neither better nor worse.
		return v > 0 ? pos : v < 0 ? neg : SlopStyle.GREY;
	}

	/* Every measurement the painter needs, computed from one font metrics. */
	static final class Layout
	{
		int width, height;
		int arrowX, arrowY;
		int nameX;
		String nameShown;
		Rectangle badge;
		int multRight;
		int headBase, titleBase, ruleY;
		int[] rowBase;
		int footerBase;
		List<String> footerLines = new ArrayList<>();
		int labelX;
		final int[] colRight = new int[3];
		/* Each column's widest text (Base/Now/vs Worn). */
		final int[] colW = new int[3];
		int lineH;
	}

	Layout layout(Graphics2D g, Font f)
	{
		FontMetrics fm = g.getFontMetrics(f);
		Layout l = new Layout();
		int lineH = fm.getAscent() + 2;
		l.lineH = lineH;

		int labelW = 0;
		for (int c = 0; c < 3; c++)
		{
			l.colW[c] = fm.stringWidth(COLS[c]);
		}
		for (Row r : rows)
		{
			labelW = Math.max(labelW, fm.stringWidth(r.label));
			l.colW[0] = Math.max(l.colW[0], fm.stringWidth(r.base));
			l.colW[1] = Math.max(l.colW[1], fm.stringWidth(r.now));
			l.colW[2] = Math.max(l.colW[2], fm.stringWidth(r.diff));
		}
		// The extra 15 px covers the two COL_GAPs between the stat columns (10 px) plus a 5 px gap
		// between the labels and the Base column.
		int tableW = labelW + 15 + l.colW[0] + l.colW[1] + l.colW[2];

		/* The inner width fits the table, and the heading up to MAX_W; the
		 * name is cut to the room left beside the badge and the multiplier,
		 * which is right-justified to the inner's right edge. */
		String badgeText = "+" + level;
		int badgeW = fm.stringWidth(badgeText) + 6;
		int multW = fm.stringWidth(mult);
		// 12 is the 6 px pad on both sides.
		int innerMax = MAX_W - 12;
		int fixedHead = 19 + badgeW + 4 + multW;
		int headNeed = fixedHead + fm.stringWidth(name);
		// The table is never narrowed. Only the heading is capped, and the name is cut instead.
		// Example: tableW 120 and headNeed 200 give inner 163 and width 175. With tableW 190,
		// width is 202, past MAX_W.
		int inner = Math.max(tableW, Math.min(headNeed, innerMax));
		l.width = inner + 12;

		int pad = 6;
		l.arrowX = pad;
		l.arrowY = pad + 1;
		l.nameX = pad + 9 + 4;
		l.nameShown = SlopStyle.fit(g, f, name, inner - fixedHead);

		l.multRight = pad + inner;
		int badgeRight = l.multRight - multW - 4;
		// The badge sits 4 px left of the multiplier and starts 1 px above the pad.
		l.badge = new Rectangle(badgeRight - badgeW, pad - 1, badgeW, lineH);

		l.headBase = pad + fm.getAscent() - 1;
		// Baselines are set top-down. Heading, then 3 px, then the column titles, then the rule,
		// then 3 px before the first row.
		int y = pad + lineH + 3;
		l.titleBase = y + fm.getAscent() - 1;
		y += lineH;
		l.ruleY = y;
		y += 3;
		l.labelX = pad;
		l.colRight[2] = pad + inner;
		l.colRight[1] = l.colRight[2] - l.colW[2] - COL_GAP;
		l.colRight[0] = l.colRight[1] - l.colW[1] - COL_GAP;

		l.rowBase = new int[rows.size()];
		// -1 means no row has been seen yet, so no gap goes above the first row.
		int group = -1;
		for (int i = 0; i < rows.size(); i++)
		{
			Row r = rows.get(i);
			/* Blank gap between stat groups. */
			if (group != -1 && r.group != group)
			{
				y += GROUP_GAP;
			}
			group = r.group;
			l.rowBase[i] = y + fm.getAscent() - 1;
			y += lineH;
		}
		if (footer != null)
		{
			y += 4;
			l.footerLines = SlopStyle.wrap(g, f, footer, inner, 3);
			// This is the first footer line's baseline; paint steps down lineH for each further
			// line.
			l.footerBase = y + fm.getAscent() - 1;
			y += lineH * l.footerLines.size();
		}
		l.height = y + pad - 2;
		return l;
	}

	/* Paints the card at (x,y); returns its size. */
	Dimension paint(Graphics2D g, Font f, int x, int y)
	{
		// Layout is recomputed on every paint from the current font metrics.
		Layout l = layout(g, f);
		Rectangle box = new Rectangle(x, y, l.width, l.height);
		SlopStyle.tooltipChrome(g, box);

		SlopStyle.upgradeArrow(g, x + l.arrowX, y + l.arrowY, SlopStyle.ORANGE);
		SlopStyle.shadowText(g, f, l.nameShown, x + l.nameX, y + l.headBase, SlopStyle.ORANGE);
		/* The level sits in a framed box. */
		SlopStyle.box(g, new Rectangle(x + l.badge.x, y + l.badge.y, l.badge.width, l.badge.height), SlopStyle.BTN);
		// The 3 px offset centres the text in the badge, whose width has 6 px added (3 px per
		// side).
		SlopStyle.shadowText(g, f, "+" + level, x + l.badge.x + 3, y + l.headBase, SlopStyle.GOLD);
		/* The multiplier text, right-justified. */
		FontMetrics fm = g.getFontMetrics(f);
		SlopStyle.shadowText(g, f, mult, x + l.multRight - fm.stringWidth(mult), y + l.headBase, SlopStyle.WHITE);

		for (int c = 0; c < 3; c++)
		{
			right(g, f, COLS[c], x + l.colRight[c], y + l.titleBase, SlopStyle.GREY);
		}
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.fillRect(x + l.labelX, y + l.ruleY, l.colRight[2] - l.labelX, 1);

		for (int i = 0; i < rows.size(); i++)
		{
			Row r = rows.get(i);
			int by = y + l.rowBase[i];
			SlopStyle.shadowText(g, f, r.label, x + l.labelX, by, SlopStyle.WHITE);
			right(g, f, r.base, x + l.colRight[0], by, SlopStyle.GREY);
			right(g, f, r.now, x + l.colRight[1], by, r.nowColor);
			right(g, f, r.diff, x + l.colRight[2], by, r.diffColor);
		}
		// With no footer, footerLines is empty, so this loop draws nothing and footerBase is
		// unused.
		int by = y + l.footerBase;
		for (String line : l.footerLines)
		{
			SlopStyle.shadowText(g, f, line, x + l.labelX, by, footerColor);
			by += l.lineH;
		}
		return new Dimension(l.width, l.height);
	}

	private static void right(Graphics2D g, Font f, String s, int rightEdge, int baseline, Color c)
	{
		SlopStyle.shadowText(g, f, s, rightEdge - g.getFontMetrics(f).stringWidth(s), baseline, c);
	}
}
