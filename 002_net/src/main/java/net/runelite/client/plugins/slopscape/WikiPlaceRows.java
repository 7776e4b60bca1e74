package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.IntFunction;

/**
	 * The wiki article's paragraphs, table headings and rows, plus the stripe
	 * counter they share. The live table's headings and measured columns are
	 * kept here between entries, reset by begin().
	 */
	final class WikiPlaceRows
	{
		static final int LINE_H = 16;
		static final int ROW_H = SlopStyle.row(19);
		static final int ICON_ROW_H = SlopStyle.row(DropViewerView.ROW_H);
		static final int ICON_W = 32;
		/** gap between a row's columns */
		static final int COL_GAP = 12;
		/** most lines a paragraph wraps to */
		static final int PARA_LINES = 40;

		private final Font small;
		private IntFunction<BufferedImage> icons = id -> null;

		private String[] headings = new String[0];
		private int[] colW = new int[0];
		private boolean iconColumn;
		private int stripe;

		WikiPlaceRows(Font small)
		{
			this.small = small;
		}

		void setIcons(IntFunction<BufferedImage> icons)
		{
			this.icons = icons;
		}

		/** the entry kinds this class draws */
		static boolean handles(int kind)
		{
			// 8 is a paragraph, 9 a table heading and 10 a table row. paint treats any other kind
			// as a row.
			return kind == 8 || kind == 9 || kind == 10;
		}

		/** fresh sheet, so a table never inherits columns from the one before it */
		void begin()
		{
			headings = new String[0];
			colW = new int[0];
			iconColumn = false;
			stripe = 0;
		}

		/**
		 * Dispatches one of the three kinds this class handles. Returns the new
		 * y.
		 */
		int paint(Graphics2D g, List<WikiData.Entry> list, int i, Rectangle bd,
			int left, int right, int ty, Point mouse, boolean draw, WikiLinks links,
			List<WikiView.Hit> hits)
		{
			WikiData.Entry e = list.get(i);
			// tables are capped at 620 px wide
			int tableRight = Math.min(right, left + 620);
			switch (e.kind)
			{
				case 8:
					return paragraph(g, e, left, right, ty, draw, links);
				case 9:
					return head(g, list, i, left, tableRight, ty, draw);
				default:
					return row(g, e, bd, left, tableRight, ty, mouse, draw, links, hits);
			}
		}

		private int paragraph(Graphics2D g, WikiData.Entry e, int left, int right, int ty,
			boolean draw, WikiLinks links)
		{
			// article prose carries raw wikitext [[links]]
			List<String> lines = WikiLinks.wrap(g, small,
				e.a, right - left, PARA_LINES);
			// Lines are 15 px apart, with each baseline 11 px below the line top.
			int ly = ty + 2;
			for (String line : lines)
			{
				if (draw)
				{
					links.draw(g, small, line, left, ly + 11, SlopStyle.PARCHMENT);
				}
				ly += LINE_H - 1;
			}
			return ly + 6;
		}

		private int head(Graphics2D g, List<WikiData.Entry> list, int i, int left, int right,
			int ty, boolean draw)
		{
			FontMetrics fm = g.getFontMetrics(small);
			// The limit of -1 keeps trailing empty headings. headings[0] is the name column, and
			// row cell c-1 sits under heading c.
			headings = list.get(i).a.split("\t", -1);
			colW = new int[headings.length];
			iconColumn = false;
			// size the columns to the widest thing in each, heading or cell, so
			// every row lines up underneath its own heading
			for (int c = 1; c < headings.length; c++)
			{
				colW[c] = fm.stringWidth(headings[c]);
			}
			// Only the run of rows directly after this heading is measured, up to the first entry
			// that is not a row.
			for (int k = i + 1; k < list.size() && list.get(k).kind == 10; k++)
			{
				WikiData.Entry r = list.get(k);
				// One row with an icon indents the whole table. plane is also the icon id passed
				// to icons.
				iconColumn |= r.plane >= 0;
				String[] cols = cols(r);
				// cells carry wikitext links too — measure by the text they show.
				for (int c = 1; c < headings.length && c - 1 < cols.length; c++)
				{
					colW[c] = Math.max(colW[c], WikiLinks.width(fm, cols[c - 1]));
				}
			}
			// cap the data columns, from the right, to half the width in total,
			// each at least 30; longer cells get an ellipsis
			int room = (right - left) / 2;
			int used = 0;
			// With right - left = 600, room = 300. Natural widths 200, 100, 80 become 96, 100, 80.
			// The 30 px floor and the gaps can push the total past room.
			for (int c = headings.length - 1; c >= 1; c--)
			{
				colW[c] = Math.min(colW[c], Math.max(30, room - used));
				used += colW[c] + COL_GAP;
			}
			// Restarts the striping, so the first row under each heading is drawn in ROW_ALT.
			stripe = 0;
			if (draw)
			{
				// the name column is the whole width not taken by the data
				// columns
				int nameX = left + (iconColumn ? ICON_W : 0);
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small,
					headings.length > 0 ? headings[0] : "",
					Math.max(20, right - used - nameX)), nameX, ty + 12, SlopStyle.ORANGE);
				int x = right;
				for (int c = headings.length - 1; c >= 1; c--)
				{
					String h = SlopStyle.fit(g, small, headings[c], colW[c]);
					SlopStyle.shadowText(g, small, h, x - fm.stringWidth(h), ty + 12,
						SlopStyle.ORANGE);
					x -= colW[c] + COL_GAP;
				}
				g.setColor(SlopStyle.FRAME_LIGHT);
				g.drawLine(left - 2, ty + 15, right, ty + 15);
			}
			return ty + LINE_H + 2;
		}

		private static String[] cols(WikiData.Entry r)
		{
			// "".split would give one empty cell, so an empty c means no cells.
			return r.c.isEmpty() ? new String[0] : r.c.split("\t", -1);
		}

		private int row(Graphics2D g, WikiData.Entry e, Rectangle bd, int left, int right, int ty,
			Point mouse, boolean draw, WikiLinks links, List<WikiView.Hit> hits)
		{
			// a row without its own icon still indents when the table has an icon
			// column, so the names line up
			boolean icon = iconColumn || e.plane >= 0;
			int h = icon ? ICON_ROW_H : ROW_H;
			if (!draw)
			{
				// The stripe counter also advances when not drawing, so it moves the same way in
				// both passes.
				stripe++;
				return ty + h;
			}
			FontMetrics fm = g.getFontMetrics(small);
			Rectangle r = new Rectangle(bd.x + 2, ty, Math.min(bd.width - 8, right - bd.x + 2), h - 1);
			boolean clickable = !e.b.isEmpty();
			// The pointer must also be inside bd, so a row scrolled under the frame edge does not
			// light up.
			boolean hot = clickable && r.contains(mouse) && bd.contains(mouse);
			boolean alt = stripe++ % 2 == 0;
			g.setColor(hot ? SlopStyle.ROW_HOT
				: (alt ? SlopStyle.ROW_ALT : SlopStyle.BODY));
			g.fillRect(r.x, r.y, r.width, r.height);

			// Centres the text. h = 19, ascent 12 and descent 3 give a baseline at ty + 14.
			int base = ty + (h + fm.getAscent() - fm.getDescent()) / 2;
			BufferedImage img = e.plane >= 0 ? icons.apply(e.plane) : null;
			if (img != null)
			{
				g.drawImage(img, left, ty + Math.max(1, (h - 24) / 2), 27, 24, null);
			}

			// cells right-aligned on the column grid the heading set
			String[] cols = cols(e);
			int x = right;
			int used = 0;
			// Bounded by both headings and cells: surplus cells are dropped, and with no headings
			// the loop never runs.
			for (int c = Math.min(headings.length, cols.length + 1) - 1; c >= 1; c--)
			{
				String cell = WikiLinks.fit(g, small, cols[c - 1], colW[c]);
				int w = WikiLinks.width(fm, cell);
				// cells starting with a digit draw white
				boolean number = !cell.isEmpty() && Character.isDigit(cell.charAt(0));
				links.draw(g, small, cell, x - w, base, number ? SlopStyle.WHITE : SlopStyle.GREY);
				x -= colW[c] + COL_GAP;
				used += colW[c] + COL_GAP;
			}
			// without headings there is no column grid, so draw the cells as one
			// right-aligned comma-joined string
			if (headings.length == 0)
			{
				String rest = String.join(", ", cols);
				if (!rest.isEmpty())
				{
					String cell = WikiLinks.fit(g, small, rest, (right - left) / 2);
					int w = WikiLinks.width(fm, cell);
					links.draw(g, small, cell, right - w, base, SlopStyle.GREY);
					used = w + COL_GAP;
				}
			}

			int nameX = left + (icon ? ICON_W : 0);
			// The name goes through plain fitting, so link tokens in a name are not parsed.
			String name = SlopStyle.fit(g, small, e.a, Math.max(20, right - used - nameX));
			SlopStyle.shadowText(g, small, name, nameX, base,
				clickable ? SlopStyle.INFO : SlopStyle.WHITE);
			if (hot)
			{
				g.setColor(SlopStyle.INFO);
				g.drawLine(nameX, base + 2, nameX + fm.stringWidth(name) - 1, base + 2);
			}
			if (clickable)
			{
				// hits must be non-null whenever a clickable row is drawn.
				hits.add(new WikiView.Hit(r, WikiView.command(e.b), null, 0));
			}
			return ty + h;
		}
	}
