package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The card-wide width-balanced grid: one column grid for every bonus
 * matrix line of the card, at the widest matrix's width — so neighbouring
 * matrixes line up and smaller ones gain empty (never stretched) columns.
 * A part whose columns won't fit folds into fewer column-groups stacked
 * vertically, never drawn narrower.
 */
final class WikiGrid
{
	static final int GROUP_H = 16;
	static final int HEAD_H = 17;
	static final int ICON_HEAD_H = 20;
	static final int ROW_H = 17;
	static final int CELL_PAD = 8;
	static final int LABEL_GAP = 10;
	static final int MAX_COL_W = 100;

	/** One line's worth — a full or column-folded slice of a part. */
	static final class Part
	{
		final List<Head> heads = new ArrayList<>();
		final List<String> groupLabels = new ArrayList<>();
		final List<Integer> groupSpans = new ArrayList<>();
		final List<String> rowLabels = new ArrayList<>();
		final List<Cell[]> rows = new ArrayList<>();

		Part head(String text, String shortText, String icon)
		{
			heads.add(new Head(text, shortText, icon));
			return this;
		}

		Part group(String label, int span)
		{
			groupLabels.add(label);
			groupSpans.add(span);
			return this;
		}

		Part row(String label, Cell... cells)
		{
			rowLabels.add(label);
			rows.add(cells);
			return this;
		}

		/** The columns [from, to) as their own part (for folding). */
		Part slice(int from, int to)
		{
			Part p = new Part();
			p.heads.addAll(heads.subList(from, to));
			int at = 0;
			for (int i = 0; i < groupLabels.size(); i++)
			{
				int span = groupSpans.get(i);
				// Only groups lying wholly inside [from, to) are kept. A group straddling the cut
				// is dropped.
				if (at >= from && at + span <= to)
				{
					p.group(groupLabels.get(i), span);
				}
				at += span;
			}
			for (int r = 0; r < rows.size(); r++)
			{
				Cell[] cells = new Cell[to - from];
				for (int c = from; c < to; c++)
				{
					// Rows shorter than the head count are padded with empty cells.
					cells[c - from] = c < rows.get(r).length ? rows.get(r)[c] : null;
				}
				p.row(rowLabels.get(r), cells);
			}
			return p;
		}
	}

	static final class Cell
	{
		final String text;
		final Color colour;

		Cell(String text, Color colour)
		{
			this.text = text;
			this.colour = colour;
		}
	}

	static final class Head
	{
		final String text;
		final String shortText;
		final String icon;

		Head(String text, String shortText, String icon)
		{
			this.text = text;
			this.shortText = shortText;
			this.icon = icon;
		}
	}

	final List<Part> parts = new ArrayList<>();

	Part part()
	{
		Part p = new Part();
		parts.add(p);
		return p;
	}

	/** Column count of the card's widest part. */
	int columns()
	{
		int n = 0;
		for (Part p : parts)
		{
			n = Math.max(n, p.heads.size());
		}
		return n;
	}

	/** The shared label-column width: the widest row label anywhere on the card. */
	int labelWidth(Graphics2D g, Font f)
	{
		int w = 0;
		for (Part p : parts)
		{
			for (String l : p.rowLabels)
			{
				w = Math.max(w, WikiText.width(g, f, l));
			}
		}
		// The gap is added only when some label exists, so label-less cards start their grid at
		// the left edge.
		return w == 0 ? 0 : w + LABEL_GAP;
	}

	/** The full grid's natural column width — header or widest cell, plus padding. */
	private static int need(Graphics2D g, Font f, Part p, int c)
	{
		Head h = p.heads.get(c);
		// An icon head is counted as 16px wide, whatever its text.
		int w = h.icon != null ? 16 : WikiText.width(g, f, h.shortText != null ? h.shortText : h.text);
		for (Cell[] row : p.rows)
		{
			if (c < row.length && row[c] != null)
			{
				w = Math.max(w, WikiText.width(g, f, row[c].text));
			}
		}
		return w + CELL_PAD;
	}

	/** The widest natural column width among a part's columns. */
	private static int widest(Graphics2D g, Font f, Part p)
	{
		int w = 0;
		for (int c = 0; c < p.heads.size(); c++)
		{
			w = Math.max(w, need(g, f, p, c));
		}
		return w;
	}

	/**
	 * Fold every part whose full grid overflows {@code avail}: split into
	 * column-slices that fit, keeping slice columns at the full grid width.
	 * Falls back to an even split (wide cells never truncate).
	 */
	List<Part> folded(Graphics2D g, Font f, int avail)
	{
		int cols = columns();
		int colW = cols == 0 ? avail : avail / cols;
		List<Part> out = new ArrayList<>();
		for (Part p : parts)
		{
			int n = p.heads.size();
			int need = 0;
			for (int c = 0; c < n; c++)
			{
				need = Math.max(need, need(g, f, p, c));
			}
			// A single column is never folded, even when it overflows.
			if (need <= colW || n <= 1)
			{
				out.add(p);
				continue;
			}
			// This is how many columns of the widest need fit side by side. It is at least 1, so
			// folding always ends.
			int fit = Math.max(1, avail / need);
			if (!p.groupSpans.isEmpty()) // grouped columns: fold at group boundaries
			{
				int from = 0;
				int at = 0;
				for (int i = 0; i < p.groupSpans.size(); i++)
				{
					int span = p.groupSpans.get(i);
					// A slice is cut before a group that would overflow it. A lone group wider
					// than fit stays whole, so groups are never split.
					if (at + span - from > fit && at > from)
					{
						out.add(p.slice(from, at));
						from = at;
					}
					at += span;
				}
				out.add(p.slice(from, n));
			}
			else
			{
				// Columns are spread evenly over as few slices as fit. For example, 7 columns with
				// fit 5 gives 2 chunks of 4 and 3, not 5 and 2.
				int chunks = (n + fit - 1) / fit;
				int per = (n + chunks - 1) / chunks;
				for (int from = 0; from < n; from += per)
				{
					out.add(p.slice(from, Math.min(n, from + per)));
				}
			}
		}
		return out;
	}

	/**
	 * Paint a card's parts on the shared grid from {@code ty}; returns the next y.
	 * {@code labelW} is the shared label column (max of caller and part labels).
	 */
	int paint(Graphics2D g, Font f, Function<String, BufferedImage> icons,
		int left, int right, int ty, int labelW, boolean draw)
	{
		// The columns are recomputed after folding, since slices may be narrower than the widest
		// unfolded part.
		int lw = Math.max(labelW, labelWidth(g, f));
		int avail = right - left - lw;
		List<Part> shown = folded(g, f, avail);
		int cols = 0;
		for (Part p : shown)
		{
			cols = Math.max(cols, p.heads.size());
		}
		if (cols == 0)
		{
			return ty;
		}
		// Capped at MAX_COL_W, so a few columns on a wide panel stay compact. gridRight then
		// bounds the row backgrounds. A part whose cells need more is widened below.
		int gridW = Math.min(MAX_COL_W, avail / cols);
		int x0 = left + lw;
		int gridR = Math.min(right, x0 + cols * gridW);
		for (int pi = 0; pi < shown.size(); pi++)
		{
			Part p = shown.get(pi);
			int colW = Math.max(gridW, widest(g, f, p));
			int gridRight = Math.max(gridR, Math.min(right, x0 + p.heads.size() * colW));
			if (pi > 0)
			{
				ty += 3;
			}
			if (!p.groupLabels.isEmpty())
			{
				int at = 0;
				for (int i = 0; i < p.groupLabels.size(); i++)
				{
					int span = p.groupSpans.get(i);
					int gl = x0 + at * colW;
					int gr = gl + span * colW;
					if (draw)
					{
						WikiText.centre(g, f, p.groupLabels.get(i), gl, gr, ty + 12, SlopStyle.GREY);
						g.setColor(SlopStyle.FRAME_LIGHT);
						g.drawLine(gl + 4, ty + GROUP_H - 1, gr - 4, ty + GROUP_H - 1);
					}
					at += span;
				}
				ty += GROUP_H;
			}
			boolean iconHeads = false;
			for (Head h : p.heads)
			{
				// The taller header is used only when an icon actually resolves. A missing image
				// falls back to text height.
				iconHeads |= h.icon != null && icons.apply(h.icon) != null;
			}
			int headH = iconHeads ? ICON_HEAD_H : HEAD_H;
			if (draw)
			{
				g.setColor(SlopStyle.PANEL);
				g.fillRect(left - 2, ty, gridRight - left + 4, headH);
				for (int c = 0; c < p.heads.size(); c++)
				{
					Head h = p.heads.get(c);
					int cl = x0 + c * colW;
					BufferedImage img = h.icon != null ? icons.apply(h.icon) : null;
					if (img != null)
					{
						g.drawImage(img, cl + (colW - img.getWidth()) / 2,
							ty + (headH - img.getHeight()) / 2, null);
					}
					else
					{
						// The short text is used only when the full text won't fit, with 4px of
						// margin.
						String t = h.shortText != null && WikiText.width(g, f, h.text) > colW - 4
							? h.shortText : h.text;
						// This centres the text vertically when the header is icon-height.
						WikiText.centre(g, f, t, cl, cl + colW, ty + 12 + (headH - HEAD_H) / 2, SlopStyle.ORANGE);
					}
				}
			}
			ty += headH;
			for (int r = 0; r < p.rows.size(); r++)
			{
				Cell[] row = p.rows.get(r);
				// With draw false, nothing is painted but ty still advances, so the same call
				// measures the height.
				if (draw)
				{
					g.setColor(r % 2 == 0 ? SlopStyle.ROW_ALT : SlopStyle.BODY);
					g.fillRect(left - 2, ty, gridRight - left + 4, ROW_H);
				}
				String label = p.rowLabels.get(r);
				if (label != null && !label.isEmpty() && draw)
				{
					WikiText.draw(g, f, label, left, ty + 12, SlopStyle.GREY, lw - 4);
				}
				for (int c = 0; c < row.length && c < p.heads.size(); c++)
				{
					if (row[c] == null || !draw)
					{
						continue;
					}
					int cl = x0 + c * colW;
					WikiText.centre(g, f, row[c].text, cl, cl + colW, ty + 12, row[c].colour);
				}
				ty += ROW_H;
			}
		}
		return ty;
	}
}
