package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The tool belt grid window: SlopStyle chrome (a centred window keeps clear of the quick button bar),
 * a locked notice, icon cells with tier labels, the current reply as a toast, and a tooltip per cell.
 * Pure state + rendering.
 */
public class ToolBeltView
{
    static final int COLS = 6;
    /**
     * On phone builds, cells grow to at least the touch size.
     */
    static final int CELL_W = SlopStyle.PHONE ? Math.max(42, SlopStyle.TOUCH) : 42, CELL_H = SlopStyle.PHONE ? Math.max(36, SlopStyle.TOUCH) : 36;
    static final int TOAST_H = 18;
    static final String EQUIP_LABEL = "Equip all";
    /** Smallest shape: 4 columns of cells, two rows, title, toast and padding. The grip can never
     *  shrink it past that. */
    static final int MIN_COLS = 4;
    static final int MIN_W = 12 + MIN_COLS * CELL_W + SlopStyle.SCROLLBAR_W + 2, MIN_H = SlopStyle.TITLE_H + 6 + 2 * CELL_H + 6 + TOAST_H;

    static final int ORB_GLYPH_ITEM = 1;
    static final int SILHOUETTE_RGB = 0xc0905, SILHOUETTE_ALPHA = 150;

    private final ToolBeltData data;
    private final java.awt.Font font, small;
    /**
     * Until icons are set, every lookup is null, so empty cells show their label text.
     */
    private java.util.function.IntFunction<BufferedImage> icons = id -> null;

    private volatile boolean open;
    /**
     * Integer.MIN_VALUE marks "no position yet".
     */
    private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
    private volatile Rectangle bounds = new Rectangle(), title = new Rectangle(), close = new Rectangle(),
        equip = new Rectangle();
    private volatile List<Rectangle> cells = new ArrayList<>();
    private volatile Rectangle gripRect = new Rectangle(), cellArea = new Rectangle();
    private java.awt.Point dragFrom;
    private int dragX, dragY;
    /** 0 = default size; otherwise the last dragged size. */
    private int width, height, canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;
    private java.awt.Point resizeFrom; private int resizeW, resizeH;
    private int scroll, contentH;
    /** A dragged position survives closing and reopening. */
    private boolean userPlaced;

    public ToolBeltView(ToolBeltData data, java.awt.Font font, java.awt.Font small)
    {
        this.data = data;
        this.font = font;
        this.small = small;
    }

    public void setIcons(java.util.function.IntFunction<BufferedImage> icons)
    {
        this.icons = icons;
    }

    public boolean isOpen()
    {
        return open;
    }

    public void setOpen(boolean open)
    {
        this.open = open;
        // Reopening an unplaced belt clears its position so it centres again in the current area.
        if (open && !userPlaced)
        {
            x = Integer.MIN_VALUE;
            y = Integer.MIN_VALUE;
        }
        if (!open)
        {
            // Empty bounds on close, so late events hit nothing.
            bounds = new Rectangle();
            cells = new ArrayList<>();
            equip = new Rectangle();
            gripRect = new Rectangle();
            cellArea = new Rectangle();
            // Drags are dropped so a release arriving after close changes nothing.
            dragFrom = null;
            resizeFrom = null;
            SlopButtonBar.COVERS.remove(this);
            ModalArea.hidden(this);
        }
    }

    public void setPosition(int x, int y)
    {
        // Integer.MIN_VALUE in either coordinate means unplaced, so the next render centres the
        // window.
        userPlaced = x != Integer.MIN_VALUE && y != Integer.MIN_VALUE;
        this.x = x;
        this.y = y;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public boolean contains(int px, int py)
    {
        return open && bounds.contains(px, py);
    }

    public boolean onTitle(int px, int py)
    {
        // The buttons sit inside the title bar, so a press on them must not count as a title
        // press.
        return open && title.contains(px, py) && !close.contains(px, py) && !equip.contains(px, py);
    }

    public boolean onGrip(int px, int py)
    {
        return open && gripRect.contains(px, py);
    }

    /** Restore the saved size (render re-fits it to the room at hand). */
    public void setSize(int w, int h)
    {
        // Zero or negative means "use the default"; any other value is raised to the minimum.
        width = w <= 0 ? 0 : Math.max(MIN_W, w);
        height = h <= 0 ? 0 : Math.max(MIN_H, h);
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean onEquip(int px, int py)
    {
        return open && equip.contains(px, py);
    }

    public boolean onClose(int px, int py)
    {
        return open && close.contains(px, py);
    }

    /** Slot under the point, or -1. */
    public int cellAt(int px, int py)
    {
        // Read the list once: render swaps in a new list, and mixing two versions within one
        // lookup could pair a rectangle with the wrong kind.
        List<Rectangle> c = cells;
        List<ToolBeltData.Kind> kinds = data.kinds();
        // Only cells visible in the scroll viewport are targets (the others are clipped away).
        if (!cellArea.contains(px, py)) return -1;
        // Bounded by both sizes because the kinds may have changed since the cells were last
        // built.
        for (int i = 0; i < c.size() && i < kinds.size(); i++)
            if (c.get(i).contains(px, py)) return kinds.get(i).slot;
        return -1;
    }

    public void startDrag(int px, int py)
    {
        if (SlopStyle.PHONE) return; // touch has no drag; the window is a fixed phone-sized sheet
        dragFrom = new java.awt.Point(px, py);
        dragX = x;
        dragY = y;
    }

    public void startResize(int px, int py)
    {
        if (SlopStyle.PHONE) return; // touch has no drag; the window is a fixed phone-sized sheet
        // Resizing settles a centred belt into a placed one first, so it keeps its position.
        userPlaced = true;
        resizeFrom = new java.awt.Point(px, py);
        // Start from the rendered bounds, because width and height may still be 0 (default size).
        resizeW = bounds.width;
        resizeH = bounds.height;
    }

    public boolean isDragging()
    {
        return dragFrom != null || resizeFrom != null;
    }

    /** A title drag moves the window; a grip drag resizes it, clamped to a usable minimum and
     *  to the canvas it was last rendered in. */
    public void dragTo(int px, int py)
    {
        if (resizeFrom != null)
        {
            int[] s = SlopStyle.resized(resizeW, resizeH, px - resizeFrom.x, py - resizeFrom.y,
                false, MIN_W, MIN_H, canvasW - Math.max(0, x), canvasH - Math.max(0, y));
            width = s[0];
            height = s[1];
        }
        else if (dragFrom != null)
        {
            userPlaced = true;
            x = dragX + px - dragFrom.x;
            y = dragY + py - dragFrom.y;
        }
    }

    public void endDrag()
    {
        dragFrom = null;
        resizeFrom = null;
    }

    public boolean wheel(int px, int py, int rotation)
    {
        if (!contains(px, py)) return false;
        scroll = SlopStyle.wheel(scroll, rotation, contentH, cellArea.height);
        return true;
    }

    static int columns(int availW, int kindCount)
    {
        // Fit as many columns as the room allows, never more than the cells there are, never fewer than one.
        return Math.max(1, Math.min(Math.max(1, kindCount), availW / CELL_W));
    }

    /** The intrinsic shape at six columns, used while no size is set. */
    private static int defaultWidth()
    {
        return 12 + COLS * CELL_W;
    }

    private static int defaultHeight(int kindCount)
    {
        // Ceiling division: 7 kinds at 6 columns make 2 rows.
        int rows = Math.max(1, (kindCount + COLS - 1) / COLS);
        return SlopStyle.TITLE_H + 6 + rows * CELL_H + 6 + TOAST_H;
    }

    public void render(Graphics2D g, int canvasWidth, int canvasHeight,
                       Rectangle gameArea, java.awt.Point mouse)
    {
        if (!open) return;
        // The window is clamped to x, y >= 0, so (-1, -1) hovers nothing.
        if (mouse == null) mouse = new java.awt.Point(-1, -1);
        List<ToolBeltData.Kind> kinds = data.kinds();

        // Kept for dragTo, which clamps a resize to the last rendered canvas.
        canvasW = canvasWidth;
        canvasH = canvasHeight;
        Rectangle zone = gameArea != null ? gameArea : new Rectangle(0, 0, canvasWidth, canvasHeight);
        // A dragged size is capped to the canvas less 8; the default size is capped to the modal
        // room. Neither cap goes below the minimum.
        int w = Math.min(width > 0 ? width : defaultWidth(),
            Math.max(MIN_W, width > 0 ? canvasWidth - 8 : ModalArea.roomW(zone))),
            h = Math.min(height > 0 ? height : defaultHeight(kinds.isEmpty() ? 1 : kinds.size()),
                Math.max(MIN_H, height > 0 ? canvasHeight - 8 : ModalArea.roomH(zone)));
        if (SlopStyle.PHONE)
        {
            Rectangle pw = ModalArea.phoneWindow(zone, canvasWidth, canvasHeight, MIN_W, MIN_H);
            x = pw.x;
            y = pw.y;
            w = pw.width;
            h = pw.height;
        }
        else if (!userPlaced || x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
        {
            Point c = ModalArea.centred(zone, w, h);
            x = c.x;
            y = c.y;

            // Keep a centred belt clear of the quick button bar.
            Rectangle qb = SlopButtonBar.occupied;
            if (!qb.isEmpty() && new Rectangle(x, y, w, h).intersects(qb))
                y = Math.max(zone.y, Math.min(qb.y + qb.height + 4, zone.y + zone.height - h));
        }
        // Keep the window on the canvas; if it is wider than the canvas, Math.max wins and x
        // becomes 0.
        x = Math.max(0, Math.min(x, canvasWidth - w));
        y = Math.max(0, Math.min(y, canvasHeight - h));
        Rectangle b = new Rectangle(x, y, w, h);

        SlopStyle.window(g, b, SlopStyle.TITLE_H);
        boolean unlocked = data.unlocked();
        String head = unlocked
            ? "Tool belt (" + data.filledCount() + "/" + kinds.size() + ")"
            : "Tool belt (locked)";
        SlopStyle.title(g, font, head, b, SlopStyle.TITLE_H);

        Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
        SlopStyle.closeBox(g, small, x0, x0.contains(mouse));
        // The equip button sits left of the close box in the title bar.
        int ew = SlopStyle.textWidth(g, small, EQUIP_LABEL) + 12;
        // The equip button takes its label width plus 12 and sits 4 px left of the close box.
        Rectangle e0 = new Rectangle(x0.x - ew - 4, x0.y, ew, x0.height);
        SlopStyle.button(g, small, e0, EQUIP_LABEL, e0.contains(mouse), unlocked);

        List<Rectangle> built = new ArrayList<>();
        int hover = -1;
        if (kinds.isEmpty())
        {
            SlopStyle.shadowText(g, small, "Waiting for the server...", b.x + 6, b.y + SlopStyle.TITLE_H + 20,
                SlopStyle.GREY);
        }

        // The grid lives in a scrollable viewport (rows clip against its rectangle). Fit the columns to
        // the width, and scroll when the rows still outgrow the height.
        Rectangle area = new Rectangle(b.x + 6, b.y + SlopStyle.TITLE_H + 6, b.width - 12,
            b.height - SlopStyle.TITLE_H - 12 - TOAST_H);
        int cols = columns(area.width, kinds.size()),
            rows = Math.max(1, (kinds.size() + cols - 1) / cols);
        // Two passes: if the rows overflow, refit the columns with the scrollbar's width taken
        // away.
        if (rows * CELL_H > area.height) // leave width for the scrollbar
            cols = columns(area.width - SlopStyle.SCROLLBAR_W - 2, kinds.size());
        // Rows are recounted because fewer columns can add a row.
        rows = Math.max(1, (kinds.size() + cols - 1) / cols);
        boolean scrolls = rows * CELL_H > area.height;
        contentH = rows * CELL_H;
        // Clamp scroll to 0..contentH - area.height, since a resize or fewer kinds can shrink the
        // content under an old offset.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - area.height)));
        scroll = PhoneTouch.list("belt.cells", area, null, contentH - area.height, scroll);
        // Centre the grid in the width left over after the scrollbar, if one is shown.
        int gridX = area.x + Math.max(0, (area.width - (scrolls ? SlopStyle.SCROLLBAR_W + 2 : 0) - cols * CELL_W) / 2);
        Shape oldClip = g.getClip();
        g.clipRect(area.x, area.y, area.width, area.height);
        for (int i = 0; i < kinds.size(); i++)
        {
            ToolBeltData.Kind k = kinds.get(i);
            Rectangle r = new Rectangle(gridX + (i % cols) * CELL_W,
                area.y + (i / cols) * CELL_H - scroll, CELL_W - 2, CELL_H - 2);
            // Every cell is recorded, even off-viewport ones, so index i in cells always matches
            // kinds.get(i); cellAt depends on that.
            built.add(r);
            if (r.y + r.height < area.y || r.y > area.y + area.height) continue;  // off-viewport: no draw, no hover
            int obj = data.objAt(k.slot);
            // A cell can be partly scrolled out of view, so the pointer must also be inside the
            // viewport to count.
            boolean hot = r.contains(mouse) && area.contains(mouse);
            if (hot) hover = i;
            drawCell(g, r, k, obj, unlocked, hot);
            PhoneTouch.target(r.intersection(area));
        }
        g.setClip(oldClip);

        SlopStyle.scrollbar(g, area, contentH, scroll, false);

        // Hit-test fields are published only after drawing, each as a fresh object rather than
        // mutated, so a reader on another thread sees either the old rectangle or the new one.
        cellArea = area;
        cells = built;
        this.title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
        close = x0;
        equip = e0;
        bounds = b;
        gripRect = SlopStyle.gripBounds(b);
        // Registered on every render and removed in setOpen(false); the two must stay paired.
        SlopButtonBar.COVERS.put(this, this::contains);
        ModalArea.shown(this, b, false);

        int toastY = b.y + b.height - 6;
        // The perk hint shows only once state is known to be locked; before that, replies or help
        // show instead.
        if (!unlocked && data.hasState())
        {
            SlopStyle.shadowText(g, small, SlopStyle.fit(g, small,
                    "Tool Belt perk: General, tier 2, 100 Renown", b.width - 12 - 14), b.x + 6,
                toastY, SlopStyle.GREY);
        }
        else
        {
            ToolBeltData.Reply reply = data.recentReply(4000L);
            if (reply != null)
                SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, reply.text, b.width - 12 - 14), b.x + 6,
                    toastY, reply.ok ? SlopStyle.GOOD : SlopStyle.BAD);
            else
                SlopStyle.shadowText(g, small, SlopStyle.fit(g, small,
                        "Click: take. Use or drag a tool here: add.", b.width - 12 - 14), b.x + 6, toastY,
                    SlopStyle.GREY);
        }

        SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));

        // Drawn last so it sits above everything else.
        if (hover >= 0) tooltip(g, kinds.get(hover), built.get(hover), canvasWidth, canvasHeight, unlocked);
    }

    private void drawCell(Graphics2D g, Rectangle r, ToolBeltData.Kind k, int obj, boolean unlocked, boolean hot)
    {
        // Filled cells are actions (click = take), so they read as buttons.
        boolean filled = obj >= 0;
        // Empty cells and every cell of a locked belt use the locked look, and they never show
        // hover.
        SlopStyle.box(g, r, !filled || !unlocked ? SlopStyle.LOCKED
            : hot ? SlopStyle.BTN_HOT : SlopStyle.BTN);
        if (filled)
        {
            BufferedImage img = icons.apply(obj);
            if (img != null)
            {
                int ix = r.x + (r.width - img.getWidth()) / 2, iy = r.y + (r.height - img.getHeight()) / 2 - 1;
                g.drawImage(img, ix, iy, null);
            }
            if (k.objs.size() > 1) // tier label in the bottom-right corner
            {
                String tier = ToolBeltData.tierOf(k, obj) + "/" + k.objs.size();
                FontMetrics fm = g.getFontMetrics(small);
                SlopStyle.shadowText(g, small, tier,
                    r.x + r.width - fm.stringWidth(tier) - 2, r.y + r.height - 3, SlopStyle.GOLD);
            }
        }
        else
        {
            int shape = silhouetteObj(k); // empty cells: the kind's first tool drawn as a silhouette
            BufferedImage sil = shape < 0 ? null : silhouette(icons.apply(shape));
            if (sil != null)
            {
                g.drawImage(sil, r.x + (r.width - sil.getWidth()) / 2,
                    r.y + (r.height - sil.getHeight()) / 2 - 1, null);
            }
            else // no icon: the kind's label as text
            {
                List<String> lines = SlopStyle.wrap(g, small, k.label, r.width - 4, 3);
                // Lines are centred as a block: with a 34 px cell and two lines of ascent 10, the
                // first baseline is r.y + 16.
                int lh = g.getFontMetrics(small).getAscent(), ty = r.y + (r.height - lines.size() * lh) / 2
                    + lh - 1;
                for (String line : lines)
                {
                    FontMetrics fm = g.getFontMetrics(small);
                    SlopStyle.shadowText(g, small, line, r.x + (r.width - fm.stringWidth(line)) / 2, ty,
                        SlopStyle.GREY);
                    ty += lh;
                }
            }
        }
    }

    /** The kind's first object, whose icon shape stands in for an empty cell, or -1 if it has none. */
    static int silhouetteObj(ToolBeltData.Kind k)
    {
        return k.objs.isEmpty() ? -1 : k.objs.get(0);
    }

    /** The icon's own alpha mask, scaled down, drawn in a flat dim colour. */
    static BufferedImage silhouette(BufferedImage icon)
    {
        if (icon == null || icon.getWidth() <= 0 || icon.getHeight() <= 0) return null;
        int w = icon.getWidth(), h = icon.getHeight();
        int[] px = icon.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++)
            px[i] = ((px[i] >>> 24) * SILHOUETTE_ALPHA / 255 << 24) | SILHOUETTE_RGB;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    private void tooltip(Graphics2D g, ToolBeltData.Kind k, Rectangle r, int canvasWidth, int canvasHeight,
                         boolean unlocked)
    {
        int obj = data.objAt(k.slot);
        String line2 = !unlocked ? "Needs the Tool Belt perk"
            : obj >= 0 ? "Tier " + ToolBeltData.tierOf(k, obj) + " of " + k.objs.size() + ": click to take"
            : "Empty: use or drag a tool here";
        SlopStyle.tooltipAbove(g, small, Arrays.asList(k.label, line2),
            obj >= 0 && unlocked ? SlopStyle.GOLD : SlopStyle.GREY, r, canvasWidth, canvasHeight);
    }
}
