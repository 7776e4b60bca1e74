package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * A page's fact box: a run of F entries painted as label and value lines. A fact whose value is a
 * flat bonus list ("Stab +6, Slash +3") becomes a row of the card's shared {@link WikiGrid}, and
 * an Immunities fact a row of known immunities; neighbouring grid rows line up.
 */
final class WikiFacts
{
	static final int LINE_H = 16;
	static final int HEADING_H = 20;
	/** The label column never takes more than this share of the body. */
	static final int MAX_LABEL_SHARE = 2;
	static final int VALUE_LINES = 3;

	/** One block of a fact run: label and value lines, or a grid. */
	static final class Block
	{
		final List<String[]> lines = new ArrayList<>();
		final WikiGrid grid;

		Block(WikiGrid grid)
		{
			this.grid = grid;
		}
	}

	private final Font small;
	private Function<String, BufferedImage> icons = k -> null;

	WikiFacts(Font small)
	{
		this.small = small;
	}

	/** Skill icons by name, for grid heads that name a skill. */
	void setIcons(Function<String, BufferedImage> icons)
	{
		this.icons = icons == null ? k -> null : icons;
	}

	/** The facts of a run shown at the page's version, grouped into blocks in their order. */
	static List<Block> blocks(WikiData.Page p, List<WikiData.Entry> factRun)
	{
		List<Block> out = new ArrayList<>();
		Block lines = null;
		Block grid = null;
		for (WikiData.Entry e : factRun)
		{
			if (!e.showsVersion(p.version))
			{
				continue;
			}
			Map<String, Double> pairs = WikiFormat.pairs(WikiFormat.clean(e.b));
			Map<String, String> immune = "Immunities".equalsIgnoreCase(e.a.trim()) ? WikiFormat.immunities(e.b) : null;
			if (pairs != null && pairs.size() > 1 || immune != null)
			{
				if (grid == null)
				{
					grid = new Block(new WikiGrid());
					out.add(grid);
				}
				lines = null;
				WikiGrid.Part part = grid.grid.part();
				List<WikiGrid.Cell> cells = new ArrayList<>();
				if (immune != null)
				{
					for (Map.Entry<String, String> i : immune.entrySet())
					{
						part.head(capital(i.getKey()), null, null);
						cells.add(new WikiGrid.Cell(i.getValue(), "No".equals(i.getValue()) ? SlopStyle.GREY
							: "Immune".equals(i.getValue()) ? SlopStyle.GOOD : SlopStyle.WARN));
					}
				}
				else
				{
					for (Map.Entry<String, Double> b : pairs.entrySet())
					{
						part.head(capital(b.getKey()), capital(b.getKey()).substring(0, Math.min(3, b.getKey().length())), b.getKey());
						double v = b.getValue();
						cells.add(new WikiGrid.Cell(WikiFormat.signed(v), v > 0 ? SlopStyle.GOOD : v < 0 ? SlopStyle.BAD : SlopStyle.GREY));
					}
				}
				part.row(e.a, cells.toArray(new WikiGrid.Cell[0]));
				continue;
			}
			if (lines == null)
			{
				lines = new Block(null);
				out.add(lines);
			}
			grid = null;
			lines.lines.add(new String[]{e.a, WikiFormat.value(e.a, e.b)});
		}
		return out;
	}

	private static String capital(String s)
	{
		return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
	}

	/** Paint (or, with draw false, measure) the blocks from ty; returns the next y. */
	int paint(Graphics2D g, List<Block> blocks, int left, int right, int ty, boolean draw)
	{
		int labelW = 0;
		for (Block b : blocks)
		{
			for (String[] l : b.lines)
			{
				labelW = Math.max(labelW, WikiText.width(g, small, l[0]) + 10);
			}
		}
		labelW = Math.min(labelW, (right - left) / MAX_LABEL_SHARE);
		for (Block b : blocks)
		{
			if (b.grid != null)
			{
				ty = b.grid.paint(g, small, icons, left, right, ty + 2, labelW, draw) + 4;
				continue;
			}
			int stripe = 0;
			for (String[] l : b.lines)
			{
				List<String> value = WikiText.wrap(g, small, l[1], right - left - labelW, VALUE_LINES);
				int h = Math.max(1, value.size()) * LINE_H;
				if (draw)
				{
					g.setColor(stripe++ % 2 == 0 ? SlopStyle.ROW_ALT : SlopStyle.BODY);
					g.fillRect(left - 2, ty, right - left + 4, h);
					WikiText.draw(g, small, l[0], left, ty + 12, SlopStyle.GREY, labelW - 6);
					Color c = WikiFormat.dim(l[1]) ? SlopStyle.GREY : SlopStyle.WHITE;
					int ly = ty;
					for (String v : value)
					{
						WikiText.draw(g, small, v, left + labelW, ly + 12, c);
						ly += LINE_H;
					}
				}
				ty += h;
			}
			ty += 4;
		}
		return ty;
	}

	/** A section heading with an optional icon and a rule under it; returns the next y. */
	static int heading(Graphics2D g, Font f, BufferedImage icon, String text, int left, int right, int ty, boolean draw)
	{
		if (draw)
		{
			int x = left;
			if (icon != null)
			{
				g.drawImage(icon, x, ty + (HEADING_H - icon.getHeight()) / 2, null);
				x += icon.getWidth() + 4;
			}
			WikiText.draw(g, f, text, x, ty + 14, SlopStyle.ORANGE, right - x);
			g.setColor(SlopStyle.FRAME_LIGHT);
			g.drawLine(left, ty + HEADING_H - 2, right, ty + HEADING_H - 2);
		}
		return ty + HEADING_H + 2;
	}

	/** A fact's raw value by tab and label at the page's version, or null when the page has none. */
	static String raw(WikiData.Page p, String tab, String label)
	{
		for (WikiData.Entry e : p.entries)
		{
			if (e.kind == WikiData.FACT && e.tab.equals(tab) && e.a.equals(label) && e.showsVersion(p.version))
			{
				return e.b;
			}
		}
		return null;
	}
}
