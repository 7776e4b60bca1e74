package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the drop and source tables of a wiki page.
 */
final class WikiDrops
{
	static final int ROW_H = DropViewerView.ROW_H;
	static final int HEAD_H = 20;

	/** Gap between the figure columns. */
	static final int GAP = 12;

	/** The suffix on the names of rare drop table rows, stripped by {@link #name}. */
	static final String RDT_SUFFIX = " (RDT)";

	/** Widest the table is drawn. */
	static final int MAX_W = 620;

	/** One titled table section and its rows. */
	static final class Section
	{
		final String title;
		final List<DropViewerData.Row> rows = new ArrayList<>();

		Section(String title)
		{
			this.title = title;
		}
	}

	/**
	 * The sections of a drops table, by row kind, in display order. {@code S}
	 * marks where the shared tables go, each with the {@code R} rows that
	 * follow it. Empty sections are left out, and each section is sorted by
	 * chance, best first.
	 */
	private static final String[][] KINDS = {
		{"A", "Always"}, {"P", "Pre-roll"}, {"M", "Main table"},
		{"S", ""},
		{"X", "Extra rolls"}, {"T", "Tertiary"},
		{"W", "Drops (from the wiki)"},
	};

	static List<Section> sections(List<DropViewerData.Row> rows, boolean sources)
	{
		List<Section> out = new ArrayList<>();
		if (sources)
		{
			// Sources are one untitled section.
			Section s = new Section("");
			s.rows.addAll(rows);
			out.add(s);
			return out;
		}
		Map<String, Section> byKind = new LinkedHashMap<>();
		for (String[] k : KINDS)
		{
			if (!k[0].equals("S"))
			{
				byKind.put(k[0], new Section(k[1]));
			}
		}
		List<Section> shared = new ArrayList<>();
		Section other = new Section("Other drops");
		Section lastShared = null;
		for (DropViewerData.Row r : rows)
		{
			if (r.kind == 'S')
			{
				// The header row itself is not added to the section, so a shared table with no R
				// rows after it ends up empty and is removed.
				lastShared = new Section(r.label.isEmpty() ? "Shared table"
					: r.label + (r.rarity.isEmpty() ? "" : ", " + WikiFormat.rarity(r.rarity)));
				shared.add(lastShared);
			}
			else if (r.kind == 'R')
			{
				if (lastShared == null)
				{
					// An R row before any shared table header gets a section of its own.
					lastShared = new Section("Rare drop table");
					shared.add(lastShared);
				}
				lastShared.rows.add(r);
			}
			else
			{
				// Kinds missing from KINDS fall into "Other drops", which always goes last.
				Section s = byKind.get(String.valueOf(r.kind));
				(s != null ? s : other).rows.add(r);
			}
		}
		// Shared tables go where S stands in KINDS, in the order they arrived.
		for (String[] k : KINDS)
		{
			if (k[0].equals("S"))
			{
				out.addAll(shared);
			}
			else
			{
				out.add(byKind.get(k[0]));
			}
		}
		out.add(other);
		out.removeIf(s -> s.rows.isEmpty());
		for (Section s : out)
		{
			// Negating the chance sorts best first. List.sort is stable, so rows of equal chance
			// keep the order they arrived in.
			s.rows.sort(Comparator.comparingDouble((DropViewerData.Row r) -> -WikiFormat.chance(r.rarity)));
		}
		return out;
	}

	// A monster name followed by its combat level, e.g. "Goblin (level 2)".
	private static final Pattern LEVEL = Pattern.compile("^(.+) \\(level (\\d[\\d, ]*)\\)$");

	/**
	 * Name and level, split apart so the level can have its own column. Level
	 * {@code ""} when the name carries none.
	 */
	static String[] nameLevel(DropViewerData.Row r)
	{
		Matcher m = LEVEL.matcher(r.label);
		return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{r.label, ""};
	}

	/** Column positions, worked out once per section so every row lines up. */
	private static final class Columns
	{
		int nameX, levelRight, levelW, qtyRight, qtyW, notedX, rarityRight, yoursRight;
		boolean yours;
	}

	private Columns columns(Graphics2D g, List<Section> sections, boolean sources, int left, int right)
	{
		// The heading widths are the minimum column widths.
		int qtyW = WikiText.width(g, small, "Qty");
		int rarW = WikiText.width(g, small, "Rarity");
		int yoursW = WikiText.width(g, small, "Yours");
		int levelW = 0;
		boolean noted = false, yours = false;
		for (Section s : sections)
		{
			for (DropViewerData.Row r : s.rows)
			{
				String[] q = WikiFormat.quantity(r.qty);
				qtyW = Math.max(qtyW, WikiText.width(g, small, q[0]));
				String level = sources ? nameLevel(r)[1] : "";
				if (!level.isEmpty())
				{
					levelW = Math.max(Math.max(levelW, WikiText.width(g, small, "Level")),
						WikiText.width(g, small, level));
				}
				noted |= !q[1].isEmpty();
				rarW = Math.max(rarW, WikiText.width(g, small, WikiFormat.rarity(r.rarity)));
				if (hasYours(r))
				{
					yours = true;
					String yr = r.yourRarity.isEmpty() ? r.rarity : r.yourRarity;
					yoursW = Math.max(yoursW, WikiText.width(g, small, WikiFormat.rarity(yr)));
				}
			}
		}
		Columns c = new Columns();
		c.yours = yours;
		c.yoursRight = right;
		// Columns are laid out right to left. With right 600, Yours 40 wide and GAP 12, rarity
		// ends at 548. With rarity 50 wide and nothing noted, qty ends at 490, leaving 8 px before
		// the rarity column starts at 498.
		c.rarityRight = yours ? right - yoursW - GAP : right;
		int notedW = noted ? WikiText.width(g, small, "noted") + 4 : 0;
		// With a noted mark 30 wide, notedW is 34, the mark starts at 456 and qty ends 4 px
		// earlier at 452.
		c.notedX = c.rarityRight - rarW - GAP - notedW + 4;
		c.qtyRight = c.notedX - (noted ? 4 : 0);
		c.qtyW = qtyW;
		// levelRight 0 doubles as the flag for no level column.
		c.levelRight = levelW > 0 ? c.qtyRight - qtyW - GAP : 0;
		c.levelW = levelW;
		// The 32 px leave room for the 27 px icon drawn at left.
		c.nameX = left + 32;
		return c;
	}

	private int nameEnd(Graphics2D g, Columns c, String qty)
	{
		// Without a level column the name may run up to this row's own quantity, so a short
		// quantity leaves the name more room.
		return c.levelRight > 0 ? c.levelRight - c.levelW - GAP
			: c.qtyRight - WikiText.width(g, small, qty) - GAP;
	}

	WikiDrops(Font small)
	{
		this.small = small;
	}

	private IntFunction<BufferedImage> icons = id -> null;
	/** Which items are members-only; null marks none. */
	private IntPredicate members;

	void setIcons(IntFunction<BufferedImage> icons)
	{
		this.icons = icons;
	}

	/** Which items need a members world; used to mark them on free-to-play. */
	void setMembers(IntPredicate members)
	{
		this.members = members;
	}

	private final Font small;

	/**
	 * Paints the sections of one table -- sources or drops, decided by {@code sources}.
	 *
	 * @param bd list body, clipped to it by the caller
	 * @return the y just below the last section
	 */
	int paint(Graphics2D g, List<Section> sections, boolean sources, boolean f2p, Rectangle bd,
			   int left, int right, int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut)
	{
		right = Math.min(right, left + MAX_W);
		int rowW = right - bd.x + 2;
		for (Section s : sections)
		{
			// Columns are worked out per section, so they line up within a section but may shift
			// between sections.
			Columns c = columns(g, Collections.singletonList(s), sources, left, right);
			// With draw false only heights are added up and no hits are recorded, so the returned
			// y can be used to size the list.
			if (draw)
			{
				g.setColor(SlopStyle.PANEL);
				g.fillRect(bd.x + 2, ty, rowW, HEAD_H - 2);
				String first = s.title.isEmpty() ? (sources ? "Monster" : "Item") : s.title;
				int headRight = (c.levelRight > 0 ? c.levelRight - c.levelW : c.qtyRight - WikiText.width(g, small, "Qty")) - GAP;
				// An untitled section's heading lines up with the names; a titled one starts at
				// left, over the icon column.
				WikiText.draw(g, small, first, s.title.isEmpty() ? c.nameX : left,
					ty + 13, SlopStyle.ORANGE, headRight - left);
				if (c.levelRight > 0)
				{
					WikiText.right(g, small, "Level", c.levelRight, ty + 13, SlopStyle.ORANGE);
				}
				WikiText.right(g, small, "Qty", c.qtyRight, ty + 13, SlopStyle.ORANGE);
				WikiText.right(g, small, "Rarity", c.rarityRight, ty + 13, SlopStyle.ORANGE);
				if (c.yours)
				{
					WikiText.right(g, small, "Yours", c.yoursRight, ty + 13, SlopStyle.ORANGE);
				}
			}
			ty += HEAD_H;
			int stripe = 0;
			for (DropViewerData.Row r : s.rows)
			{
				Rectangle rr = new Rectangle(bd.x + 2, ty, rowW, ROW_H - 1);
				boolean clickable = r.query != null && !r.query.isEmpty();
				if (draw)
				{
					// The row may lie outside the clipped body, so the mouse must be inside both
					// for the row to light up.
					boolean hot = clickable && rr.contains(mouse) && bd.contains(mouse);
					row(g, r, rr, left, c, hot, stripe % 2 == 0, sources, f2p);
					if (clickable)
					{
						// Opens the other table of the clicked row's page.
						hitsOut.add(new WikiView.Hit(rr, "wiki " + r.query
							+ (sources ? " drops" : " sources"), null, 0));
					}
				}
				stripe++;
				ty += ROW_H;
			}
			ty += 4;
		}
		return ty;
	}

	/** Colour for a rarity, banded by its 1-in-n odds. */
	static Color band(String rarity)
	{
		double c = WikiFormat.chance(rarity);
		if (c <= 0)
		{
			return SlopStyle.WHITE;
		}
		if (c >= 1)
		{
			return SlopStyle.INFO;
		}
		double n = 1 / c;
		// The 0.0001 margin keeps odds computed slightly above a band edge in the lower band:
		// 1/100 is uncommon, 1/101 rare and 1/1001 bad.
		return n <= 25.0001 ? SlopStyle.GOOD
			: n <= 100.0001 ? SlopStyle.RARITY_UNCOMMON
			: n <= 1000.0001 ? SlopStyle.RARITY_RARE
			: SlopStyle.BAD;
	}

	/** Whether a row gets a "Yours" figure: not shared table headers or wiki-only rows. */
	private static boolean hasYours(DropViewerData.Row r)
	{
		return r.kind != 'S' && r.kind != 'W';
	}

	private void row(Graphics2D g, DropViewerData.Row r, Rectangle rr, int left, Columns c,
					  boolean hot, boolean alt, boolean sources, boolean f2p)
	{
		int ty = rr.y;
		g.setColor(hot ? SlopStyle.ROW_HOT : alt ? SlopStyle.ROW_ALT : SlopStyle.BODY);
		g.fillRect(rr.x, rr.y, rr.width, rr.height);
		BufferedImage img = r.obj >= 0 ? icons.apply(r.obj) : null;
		if (img != null)
		{
			g.drawImage(img, left, ty + 1, 27, 24, null);
		}
		String[] q = WikiFormat.quantity(r.qty);
		int qtyW = WikiText.width(g, small, q[0]);
		// Source rows carry a kind mark; drop rows do not.
		String mark = sources ? kindMark(r) : "";
		// On free-to-play, members-only drops are marked "(m)".
		if (!sources && f2p && members != null && r.obj >= 0 && members.test(r.obj))
		{
			mark = "(m)";
		}
		// The name stops before the next column.
		int nameMax = nameEnd(g, c, q[0]) - c.nameX;
		Color nameColour = r.kind == 'W' || r.kind == 'S' ? SlopStyle.PARCHMENT : SlopStyle.WHITE;
		int markW = mark.isEmpty() ? 0 : WikiText.width(g, small, mark) + 4;
		// Source rows have the monster's level split off into its own column.
		String[] nl = sources ? nameLevel(r) : new String[] { name(r), "" };
		if (c.levelRight > 0 && !nl[1].isEmpty())
		{
			WikiText.right(g, small, nl[1], c.levelRight, ty + 17, SlopStyle.WHITE);
		}
		// The name always gets at least 20 px, even if that overlaps the next column.
		int nw = WikiText.draw(g, small, nl[0], c.nameX, ty + 17, nameColour, Math.max(20, nameMax - markW));
		// The mark is drawn only when it fits after the name.
		if (!mark.isEmpty() && nw + markW <= nameMax)
		{
			WikiText.draw(g, small, mark, c.nameX + nw + 4, ty + 17, SlopStyle.GREY);
		}
		WikiText.draw(g, small, q[0], c.qtyRight - qtyW, ty + 17, SlopStyle.WHITE);
		if (!q[1].isEmpty())
		{
			WikiText.draw(g, small, q[1], c.notedX, ty + 17, SlopStyle.GREY);
		}
		String rar = WikiFormat.rarity(r.rarity);
		WikiText.right(g, small, rar, c.rarityRight, ty + 17, band(rar));
		if (c.yours && hasYours(r))
		{
			// Yours falls back to the wiki rarity and is greyed when the player has no rarity or
			// quantity of their own.
			boolean changed = !r.yourRarity.isEmpty() || !r.yourQty.isEmpty();
			String yr = WikiFormat.rarity(r.yourRarity.isEmpty() ? r.rarity : r.yourRarity);
			WikiText.right(g, small, yr, c.yoursRight, ty + 17, changed ? band(yr) : SlopStyle.GREY);
			// The player's own quantity sits above their rarity.
			if (!r.yourQty.isEmpty())
			{
				WikiText.right(g, small, "x" + WikiFormat.quantity(r.yourQty)[0],
					c.yoursRight, ty + 8, SlopStyle.GOOD);
			}
		}
	}

	/** A drop's name, without the RDT suffix on rare drop table rows. */
	static String name(DropViewerData.Row r)
	{
		// Only R rows lose the suffix: "Nature rune (RDT)" becomes "Nature rune".
		return r.kind == 'R' && r.label.endsWith(RDT_SUFFIX)
			? r.label.substring(0, r.label.length() - RDT_SUFFIX.length()) : r.label;
	}

	/** Short label for a source row's kind, or "" for none. */
	static String kindMark(DropViewerData.Row r)
	{
		switch (r.kind)
		{
			case 'P':
				return "pre-roll";
			case 'X':
				return "extra roll";
			case 'T':
				return "tertiary";
			case 'R':
				return "rare drop table";
			default:
				return "";
		}
	}
}
