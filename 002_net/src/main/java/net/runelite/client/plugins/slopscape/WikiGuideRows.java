package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The row renderers for a guide card's body. Each row is a block with its own
 * bounds so hover can be tested against it; clickable rows add a
 * {@link WikiView.Hit} to the caller's list instead of handling clicks here.
 */
final class WikiGuideRows
{
    static final int TEXT_H = 14;
    static final int CELL_H = 18;
    static final int CELL_MIN_W = 140;
    static final int MAX_COLUMNS = 6;
    static final int INDENT = 14;
    static final int XP_PAIR_W = 136;
    static final int XP_ROW_H = 15;
    static final int XP_MAX_PAIRS = 5;

    static final int ICON = 16;

    /** Per-row width caps: icon rows are held to ROW_MAX_W, prose to the
     *  looser TEXT_MAX_W. */
    static final int ROW_MAX_W = 620;
    static final int TEXT_MAX_W = 720;

    private final Font small;
    private Function<String, BufferedImage> icons = k -> null;

    WikiGuideRows(Font small)
    {
        this.small = small;
    }

    /** Resolves a row's {@code c}-carried skill key to an icon. */
    void setIcons(Function<String, BufferedImage> icons)
    {
        // Passing null restores the no-icon default instead of leaving a null function.
        this.icons = icons == null ? k -> null : icons;
    }

    /** XP needed for level {@code L}, indexed by level. */
    static final long[] XP = new long[152];

    static
    {
        long acc = 0;

        // Each step adds floor(l + 300 * 2^(l / 7)) to the running sum, and the sum is divided by
        // 4 only when it is stored. For example, XP[2] = floor(1 + 300 * 2^(1/7)) / 4 = 332 / 4 =
        // 83. XP[1] and XP[0] stay 0, and the last slot filled is XP[151].
        for (int l = 1; l < XP.length - 1; l++)
        {
            acc += (long) (l + 300.0 * Math.pow(2.0, l / 7.0));
            XP[l + 1] = acc / 4;
        }
    }

    /** A block's style code, carried in its plane. */
    static char style(WikiData.Entry e)
    {
        return (char) e.plane;
    }

    /** Keys of the form {@code skill:<name>} resolve to that skill's icon. */
    private BufferedImage icon(String key)
    {
        if (key != null && key.startsWith("skill:"))
        {
            // The 6 strips "skill:", and ROOT lowercasing keeps the lookup key the same in every
            // default locale. For example, "skill:Attack" looks up "attack".
            return icons.apply(key.substring(6).toLowerCase(Locale.ROOT));
        }

        return null;
    }

    /** Height of an icon row or grid cell, scaled to the row font. */
    static int cellH()
    {
        return SlopStyle.row(CELL_H);
    }

    static int columns(int width)
    {
        // There is always at least one column, even when the width is under CELL_MIN_W. For
        // example, a width of 600 gives 4 columns.
        return Math.max(1, Math.min(MAX_COLUMNS, width / CELL_MIN_W));
    }

    /**
     * Paints a run of blocks, left aligned at {@code left}.
     *
     * @param left x of the blocks' first pixel
     * @param right the wrap width's right edge
     * @param ty top y
     * @param mouse hover, for link rows
     * @param draw when false only measures
     * @param hitsOut sink for clickable rects
     * @return the y below the run
     */
    int paint(Graphics2D g, WikiData.Page p, List<WikiData.Entry> run, Rectangle bd,
        int left, int right, int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut)
    {
        FontMetrics fm = g.getFontMetrics(small);
        // rowRight caps the icon rows; textRight is looser, for paragraphs and
        // list items.
        int rowRight = Math.min(right, left + ROW_MAX_W);
        int textRight = Math.min(right, left + TEXT_MAX_W);

        int i = 0;
        while (i < run.size())
        {
            WikiData.Entry e = run.get(i);
            char s = style(e);

            if (s == 'g')
            {
                // Consecutive grid cells are laid out together.
                int from = i;

                while (i < run.size() && style(run.get(i)) == 'g')
                {
                    i++;
                }

                ty = grid(g, run.subList(from, i), bd, left, right, ty, mouse, draw, hitsOut);
                // The inner loop has already moved i past the cells, so skipping the i++ below
                // keeps the next block from being dropped.
                continue;
            }

            switch (s)
            {
                case 'p':
                    ty = paragraph(g, e.a, left, textRight, ty, SlopStyle.WHITE, draw) + 6;
                    break;
                case '1': case '2': case '3': case '4':
                    ty = bullet(g, e, s - '0', bd, left, textRight, ty, mouse, draw, hitsOut);
                    break;
                case 's':
                    ty = iconRow(g, e, bd, left, rowRight, ty, mouse, draw, hitsOut, fm);
                    break;
                case 'k':
                    ty = perkRow(g, e, bd, left, rowRight, ty, mouse, draw, hitsOut, fm);
                    break;
                case 'q':
                    ty = questStep(g, e, left, textRight, ty, draw);
                    break;
                case 'd':
                {
                    // Indented grey description text.
                    List<String> lines = WikiText.wrap(g, small, e.a, rowRight - left - 22, 4);

                    if (draw)
                    {
                        int ly = ty;

                        for (String line : lines)
                        {
                            WikiText.draw(g, small, line, left + 22, ly + 11, SlopStyle.GREY);
                            ly += TEXT_H;
                        }
                    }

                    ty += lines.size() * TEXT_H + 5;
                    break;
                }
                case 'x':
                    // The width cap of 680 - 10 leaves (670 + 10) / 136 = 5 pairs, exactly
                    // XP_MAX_PAIRS.
                    ty = xpTable(g, p, e, left, Math.min(right, left + 680 - 10), ty, draw, fm);
                    break;
                default:
                    ty = paragraph(g, e.a, left, textRight, ty, SlopStyle.WHITE, draw) + 4;
                    break;
            }

            i++;
        }

        return ty;
    }

    // One quest step: "done" steps are grey and struck through, the "now" step
    // is gold on a highlighted row with an arrow marker, the rest are white.
    private int questStep(Graphics2D g, WikiData.Entry e, int left, int right, int ty, boolean draw)
    {
        boolean done = "done".equals(e.c);
        boolean now = "now".equals(e.c);
        int tx = left + 14;
        List<String> lines = WikiText.wrap(g, small, e.a, right - tx, 6);
        // An empty step still takes one line of height.
        int h = Math.max(1, lines.size()) * TEXT_H + 2;

        if (draw)
        {
            if (now)
            {
                g.setColor(SlopStyle.ROW_SEL);
                g.fillRect(left - 2, ty, right - left + 4, h);
                g.setColor(SlopStyle.GOLD);
                g.fillPolygon(new int[] {left + 2, left + 8, left + 2},
                    new int[] {ty + 4, ty + 8, ty + 12}, 3);
            }
            else
            {
                g.setColor(done ? SlopStyle.GREY : SlopStyle.WHITE);
                g.fillRect(left + 4, ty + 7, 3, 3);
            }

            int ly = ty + 1;
            for (String line : lines)
            {
                int w = WikiText.draw(g, small, line, tx, ly + 11,
                    now ? SlopStyle.GOLD : done ? SlopStyle.GREY : SlopStyle.WHITE);

                if (done)
                {
                    g.setColor(SlopStyle.GREY);
                    g.drawLine(tx, ly + 7, tx + w, ly + 7);
                }

                ly += TEXT_H;
            }
        }

        return ty + h + 1;
    }

    private int paragraph(Graphics2D g, String text, int left, int right, int ty,
        Color c, boolean draw)
    {
        // Paragraphs wrap to at most 40 lines.
        List<String> lines = WikiText.wrap(g, small, text, right - left, 40);

        if (draw)
        {
            int ly = ty;

            for (String line : lines)
            {
                WikiText.draw(g, small, line, left, ly + 11, c);
                ly += TEXT_H;
            }
        }

        return ty + lines.size() * TEXT_H;
    }

    // A list item: the depth sets the indent and the marker (filled square at
    // depth 1, hollow deeper).
    private int bullet(Graphics2D g, WikiData.Entry e, int depth, Rectangle bd,
        int left, int right, int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut)
    {
        // Depth comes from the style digit 1..4, and each level past the first indents another
        // 14px.
        int bx = left + 2 + (depth - 1) * INDENT;
        int tx = bx + 9;
        List<String> lines = WikiText.wrap(g, small, e.a, right - tx, 6);
        int h = Math.max(1, lines.size()) * TEXT_H;
        boolean link = !e.b.isEmpty();
        // Link rows get a full row height; the text is padded to sit inside it.
        Rectangle r = new Rectangle(bd.x + 2, ty, Math.min(bd.width - 8, right - bd.x + 2),
            link ? SlopStyle.row(h) : h);
        int pad = SlopStyle.rowPad(h, r.height);

        if (draw)
        {
            // Hover counts only when the mouse is inside bd as well as the row, so a row lying
            // outside the body bounds never lights up.
            boolean hot = link && r.contains(mouse) && bd.contains(mouse);

            if (hot)
            {
                g.setColor(SlopStyle.ROW_HOT);
                g.fillRect(r.x, r.y, r.width, r.height);
            }

            g.setColor(SlopStyle.GREY);

            if (depth == 1)
            {
                g.fillRect(bx, ty + pad + 6, 3, 3);
            }
            else
            {
                g.drawRect(bx, ty + pad + 6, 2, 2);
            }

            int ly = ty + pad;

            for (String line : lines)
            {
                int w = WikiText.draw(g, small, line, tx, ly + 11,
                    link ? SlopStyle.INFO : SlopStyle.WHITE);

                if (hot)
                {
                    g.setColor(SlopStyle.INFO);
                    g.drawLine(tx, ly + TEXT_H - 1, tx + w, ly + TEXT_H - 1);
                }

                ly += TEXT_H;
            }

            if (link)
            {
                // Hits are only collected on drawing passes, so a measure-only pass (draw false)
                // adds nothing to hitsOut.
                hitsOut.add(new WikiView.Hit(r, WikiView.command(e.b), null, 0));
            }
        }

        return ty + r.height + 1;
    }

    private int iconRow(Graphics2D g, WikiData.Entry e, Rectangle bd, int left, int right,
        int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut, FontMetrics fm)
    {
        int tx = left + ICON + 6;
        // The right-hand text reserves its width plus 10px of gap out of the wrap width. When
        // there is no right-hand text, nothing is reserved.
        int rw = e.right.isEmpty() ? 0 : fm.stringWidth(e.right) + 10;
        List<String> lines = WikiText.wrap(g, small, e.a, right - tx - rw, 3);
        // The row is at least one cell high and grows for up to 3 wrapped lines.
        int h = Math.max(cellH(), lines.size() * TEXT_H + 3);
        boolean link = !e.b.isEmpty();
        Rectangle r = new Rectangle(bd.x + 2, ty, Math.min(bd.width - 8, right - bd.x + 2), h);

        if (draw)
        {
            boolean hot = link && r.contains(mouse) && bd.contains(mouse);

            if (hot)
            {
                g.setColor(SlopStyle.ROW_HOT);
                g.fillRect(r.x, r.y, r.width, r.height);
            }

            BufferedImage img = icon(e.c);
            // The icon centers within the first cell height, even on taller
            // wrapped rows.
            int top = ty + (Math.min(h, cellH()) - ICON) / 2;

            if (img != null)
            {
                drawIcon(g, img, left, top);
            }

            // Single-line rows center their text; wrapped rows top-align.
            int ly = ty + (lines.size() == 1 ? (h - TEXT_H) / 2 : 1);

            for (String line : lines)
            {
                WikiText.draw(g, small, line, tx, ly + 11,
                    link ? SlopStyle.INFO : SlopStyle.WHITE);
                ly += TEXT_H;
            }

            if (rw > 0)
            {
                WikiText.right(g, small, e.right, right, ty + (Math.min(h, cellH()) - TEXT_H) / 2 + 11, SlopStyle.GREY);
            }

            if (link)
            {
                hitsOut.add(new WikiView.Hit(r, WikiView.command(e.b), null, 0));
            }
        }

        return ty + h + 1;
    }

    // Perk rows: icon, name left, status right; an owned status reads gold,
    // anything else grey.
    private int perkRow(Graphics2D g, WikiData.Entry e, Rectangle bd, int left, int right,
        int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut, FontMetrics fm)
    {
        int h = cellH();
        // A perk row is always one cell high, and its name never wraps.
        Rectangle r = new Rectangle(bd.x + 2, ty, Math.min(bd.width - 8, right - bd.x + 2), h);

        if (draw)
        {
            boolean link = !e.b.isEmpty();
            boolean hot = link && r.contains(mouse) && bd.contains(mouse);
            g.setColor(hot ? SlopStyle.ROW_HOT : SlopStyle.ROW_ALT);
            // The row is always filled; hover only changes the tint.
            g.fillRect(r.x, r.y, r.width, r.height);

            BufferedImage img = icon(e.c);

            if (img != null)
            {
                drawIcon(g, img, left, ty + (h - ICON) / 2);
            }

            int tx = left + ICON + 6;
            // Room is kept for the right-hand status so the name is cut short before it reaches
            // it.
            int rw = fm.stringWidth(e.right) + 10;
            int base = ty + (h + 8) / 2 + 1;
            int w = WikiText.draw(g, small, e.a, tx, base,
                link ? SlopStyle.INFO : SlopStyle.WHITE, right - tx - rw);

            if (hot)
            {
                g.setColor(SlopStyle.INFO);
                g.drawLine(tx, base + 2, tx + w, base + 2);
            }

            // The status counts as owned unless it is empty or starts with "not" or "0 ". For
            // example, "0 / 3" reads grey.
            boolean owned = !e.right.isEmpty() && !e.right.startsWith("not") && !e.right.startsWith("0 ");
            WikiText.right(g, small, e.right, right, base, owned ? SlopStyle.GOLD : SlopStyle.GREY);

            if (link)
            {
                hitsOut.add(new WikiView.Hit(r, WikiView.command(e.b), null, 0));
            }
        }

        return ty + h + 2;
    }

    /** Column flow: cells fill down each column, then move right. */
    int grid(Graphics2D g, List<WikiData.Entry> cells, Rectangle bd, int left, int right,
        int ty, Point mouse, boolean draw, List<WikiView.Hit> hitsOut)
    {
        int width = right - left + 4;
        int cols = columns(width);
        int cw = width / cols;
        int h = cellH();
        // Cells fill column-major, using as few rows as the column count allows. For example, 7
        // cells in 6 columns gives 2 rows, so only 4 columns are used and the rest stay empty.
        int rows = (cells.size() + cols - 1) / cols;

        for (int n = 0; n < cells.size(); n++)
        {
            WikiData.Entry e = cells.get(n);
            int col = n / rows;
            int row = n % rows;
            // The hit rect matches what is drawn.
            Rectangle r = new Rectangle(left - 2 + col * cw, ty + row * h, cw - 2, h - 1);

            if (draw)
            {
                boolean link = !e.b.isEmpty();
                boolean hot = link && r.contains(mouse) && bd.contains(mouse);

                if (hot)
                {
                    g.setColor(SlopStyle.ROW_HOT);
                    g.fillRect(r.x, r.y, r.width, r.height);
                }

                int tx = r.x + 3;
                BufferedImage img = icon(e.c);

                if (img != null)
                {
                    drawIcon(g, img, tx, r.y + (h - ICON) / 2);
                    tx += ICON + 4;
                }

                // Cell text never wraps; it is limited to the cell's width.
                int base = r.y + (h + 8) / 2;
                int w = WikiText.draw(g, small, e.a, tx, base,
                    link ? SlopStyle.INFO : SlopStyle.WHITE, r.x + r.width - tx - 2);

                if (hot)
                {
                    g.setColor(SlopStyle.INFO);
                    g.drawLine(tx, base + 2, tx + w, base + 2);
                }

                if (link)
                {
                    hitsOut.add(new WikiView.Hit(r, WikiView.command(e.b), null, 0));
                }
            }
        }

        return ty + rows * h + 4;
    }

    // The levels table: levels 1..max (99 if unparsable) flow down each
    // level/XP column pair, as many pairs as fit the width. Your level is
    // gold, levels above your cap grey, both read from the page's xp facts.
    private int xpTable(Graphics2D g, WikiData.Page p, WikiData.Entry e, int left, int right,
        int ty, boolean draw, FontMetrics fm)
    {
        int max;

        try
        {
            // The level count is clamped to 2..150. Blank or non-numeric text falls back to 99.
            max = Math.max(2, Math.min(XP.length - 2, Integer.parseInt(e.a.trim())));
        }
        catch (NumberFormatException ex)
        {
            max = 99;
        }

        // level() returns -1 for a missing or unparsable fact. A -1 never matches a level, and the
        // cap > 0 test below means no level is greyed.
        int yours = level(WikiFacts.raw(p, "xp", "Your level"));
        int cap = level(WikiFacts.raw(p, "xp", "Level cap"));
        int pairs = Math.max(1, Math.min(XP_MAX_PAIRS, (right - left + 10) / XP_PAIR_W));
        int pw = (right - left + 10) / pairs;
        // Levels fill down each pair before moving right. For example, 99 levels over 5 pairs
        // gives 20 rows, so the pairs hold 20, 20, 20, 20 and 19 levels.
        int rows = (max + pairs - 1) / pairs;
        int levelW = fm.stringWidth("Level") + 6;

        if (draw)
        {
            for (int c = 0; c < pairs; c++)
            {
                int x = left + c * pw;
                WikiText.draw(g, small, "Level", x, ty + 11, SlopStyle.ORANGE);
                WikiText.right(g, small, "XP", x + pw - 14, ty + 11, SlopStyle.ORANGE);
            }

            // A rule under the headers.
            g.setColor(SlopStyle.FRAME_LIGHT);
            g.drawLine(left - 2, ty + 15, right, ty + 15);
        }

        int top = ty + 18;

        if (draw)
        {
            // Stripe the odd table rows.
            for (int r = 0; r < rows; r++)
            {
                if (r % 2 == 1)
                {
                    g.setColor(SlopStyle.ROW_ALT);
                    g.fillRect(left - 2, top + r * XP_ROW_H, right - left + 4, XP_ROW_H);
                }
            }

            for (int l = 1; l <= max; l++)
            {
                int c = (l - 1) / rows;
                int r = (l - 1) % rows;
                int x = left + c * pw;
                int y = top + r * XP_ROW_H + 11;
                Color col = l == yours ? SlopStyle.GOLD
                    : cap > 0 && l > cap ? SlopStyle.GREY : SlopStyle.WHITE;
                WikiText.right(g, small, String.valueOf(l), x + levelW - 8, y,
                    l == yours ? SlopStyle.GOLD : SlopStyle.GREY);
                WikiText.right(g, small, WikiFormat.numbers(String.valueOf(XP[l])), x + pw - 14, y, col);
            }
        }

        return top + rows * XP_ROW_H + 6;
    }

    private static int level(String v)
    {
        // A missing fact is reported as -1, the same as unparsable text.
        if (v == null)
        {
            return -1;
        }

        // The level is the first word of the fact.
        String t = v.trim();
        int sp = t.indexOf(' ');

        try
        {
            // A number with no following word is parsed whole.
            return Integer.parseInt(sp > 0 ? t.substring(0, sp) : t);
        }
        catch (NumberFormatException ex)
        {
            return -1;
        }
    }

    /** Images larger than 20px scale down to fit the 16px icon box; smaller
     *  ones draw at their own size, centered in it. */
    private static void drawIcon(Graphics2D g, BufferedImage img, int x, int y)
    {
        int w = img.getWidth();
        int h = img.getHeight();

        // Images up to 20px draw at their own size and may overhang the 16px box by up to 2px on
        // each side. Larger ones keep their aspect ratio. For example, a 32x24 image scales by 0.5
        // to 16x12 and draws 2px down.
        if (w > ICON + 4 || h > ICON + 4)
        {
            double s = Math.min((double) ICON / w, (double) ICON / h);
            w = (int) Math.round(w * s);
            h = (int) Math.round(h * s);
        }

        g.drawImage(img, x + (ICON - w) / 2, y + (ICON - h) / 2, w, h, null);
    }
}
