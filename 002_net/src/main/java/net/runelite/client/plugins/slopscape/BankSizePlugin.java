package net.runelite.client.plugins.slopscape;

import com.google.inject.Provides;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.CanvasSizeChanged;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ResizeableChanged;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.api.events.WidgetClosed;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.bank.BankSearch;
import net.runelite.client.plugins.banktags.BankTagsPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PluginDescriptor(
        name = "Bank size",
        description = "SlopScape: a wider and taller bank (8 to 16 item columns, taller up to the whole game window)",
        tags = {"slopscape", "bank", "size", "columns", "resize"},
        enabledByDefault = true
)
public class BankSizePlugin extends Plugin {
    // Geometry is keyed by widget id, where id >>> 16 is the group; group 12 entries are the
    // bank's own widgets, and all others are ancestors outside it.
    private static final Logger log = LoggerFactory.getLogger(BankSizePlugin.class);
    /** Vanilla column count. */
    static final int VANILLA_COLUMNS = 8;

    // Extra width for each extra column and extra height for each extra row. For example, 12
    // columns add 4 * 48 = 192 px to the vanilla width.
    private static final int PITCH_X = 48;
    private static final int PITCH_Y = 36;
    /** Breathing room kept between the frame and the viewport / canvas edges. */
    private static final int MARGIN = 8;

    @Inject private Client client;
    @Inject private ClientThread clientThread;
    @Inject private BankSizeConfig config;
    @Inject private BankSearch bankSearch;
    @Inject private PluginManager pluginManager;

    /** Each touched widget's vanilla geometry, and the geometry we last set on it. */
    private final Map<Integer, Geo> vanilla = new LinkedHashMap<>();
    // Holds the geometry written by set(), recorded even when no write was needed, so base() can
    // tell our values from values set elsewhere.
    private final Map<Integer, Geo> mine = new HashMap<>();
    // Weak keys let widgets the client discards drop out without an explicit clear.
    private final Map<Widget, int[]> widenedDecor = new WeakHashMap<>();
    // Coalesces several apply() calls in one tick into a single deferred scrollbar script run.
    private boolean scrollbarPending;
    // The ancestor ids that savedRects and savedBank were computed for.
    private List<Integer> savedChain;
    private List<Rectangle> savedRects;
    private Rectangle savedBank;

    @Provides
    BankSizeConfig provideConfig(ConfigManager configManager) {
        return configManager.getConfig(BankSizeConfig.class);
    }

    @Override
    protected void startUp() {
        // Widget access happens on the client thread.
        clientThread.invokeLater(this::relayout);
    }

    @Override
    protected void shutDown() {
        // Restore first, so the bank then lays itself out again from vanilla geometry.
        clientThread.invokeLater(() -> {
            reset(true);
            relayout();
        });
    }

    @Subscribe
    public void onScriptPostFired(ScriptPostFired event) {
        int id = event.getScriptId();
        if (id == 505 || id == 840 || id == 9221) {
            apply();
        }
    }

    @Subscribe
    public void onBeforeRender(BeforeRender event) {
        // Re-applies when something has overwritten the geometry we set on a bank widget.
        for (Map.Entry<Integer, Geo> e : mine.entrySet()) {
            // Only bank-group widgets are checked; the first mismatch re-applies and ends the
            // scan.
            if (e.getKey() >>> 16 == 12) {
                Widget w = client.getWidget(e.getKey());
                if (w != null && !e.getValue().equals(Geo.of(w))) {
                    apply();
                    return;
                }
            }
        }
    }

    @Subscribe
    public void onWidgetClosed(WidgetClosed event) {
        if (event.getGroupId() == 12) {
            // the bank's own widgets are gone; only the ancestors outside it are put back
            reset(false);
        }
    }

    @Subscribe
    public void onConfigChanged(ConfigChanged event) {
        if ("slopscapebanksize".equals(event.getGroup())) {
            clientThread.invokeLater(this::relayout);
        }
    }

    @Subscribe
    public void onCanvasSizeChanged(CanvasSizeChanged event) {
        // Vanilla rectangles depend on the canvas size; reset drops savedBank so they are
        // recomputed.
        clientThread.invokeLater(() -> {
            reset(true);
            relayout();
        });
    }

    @Subscribe
    public void onResizeableChanged(ResizeableChanged event) {
        // Forget the cached geometry of ancestors outside the bank group before restoring and re-applying.
        vanilla.keySet().removeIf(id -> id >>> 16 != 12);
        // Removed right away, so the deferred reset cannot write geometry recorded under the other
        // mode back onto those ancestors.
        mine.keySet().removeIf(id -> id >>> 16 != 12);
        clientThread.invokeLater(() -> {
            reset(true);
            relayout();
        });
    }

    @Subscribe
    public void onGameStateChanged(GameStateChanged event) {
        // Widgets are rebuilt across logouts and world hops; forget what was cached about them.
        if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.HOPPING) {
            vanilla.clear();
            mine.clear();
            widenedDecor.clear();
            savedBank = null;
        }
    }

    /** Restores what we changed and forgets all cached geometry. */
    private void reset(boolean all) {
        restore(all);
        vanilla.clear();
        mine.clear();
        widenedDecor.clear();
        savedBank = null;
        savedRects = null;
        savedChain = null;
    }

    /** Lets the bank lay itself out again, if it is open. */
    private void relayout() {
        if (client.getWidget(786444) != null) {
            bankSearch.layoutBank();
        }
    }

    private void apply() {
        // Without both the frame and the item container, there is nothing to size.
        Widget universe = client.getWidget(786433);
        Widget items = client.getWidget(786444);
        if (universe == null || items == null) {
            return;
        }
        List<Widget> chain = new ArrayList<>();
        // Ancestors are ordered from the root down to the frame's direct parent.
        for (Widget w = universe.getParent(); w != null; w = w.getParent()) {
            chain.add(0, w);
        }
        // A frame with no parent has no room to measure, so it is left as it is.
        if (chain.isEmpty()) {
            return;
        }
        Rectangle canvas = new Rectangle(0, 0, client.getCanvasWidth(), client.getCanvasHeight());

        // Vanilla rectangles of each ancestor and of the bank itself, computed from vanilla geometry
        // and cached until the ancestor chain changes.
        List<Integer> ids = new ArrayList<>();
        for (Widget w : chain) {
            ids.add(w.getId());
        }
        // Recomputed on first use, after a reset, or when the ancestor chain differs.
        if (savedBank == null || !ids.equals(savedChain)) {
            savedRects = new ArrayList<>();
            Rectangle parent = canvas;
            for (Widget w : chain) {
                // Each rectangle is placed inside the previous one, starting from the canvas.
                parent = place(base(w), parent);
                savedRects.add(parent);
            }
            savedBank = place(base(universe), parent);
            savedChain = ids;
        }
        List<Rectangle> rects = savedRects;
        Rectangle bank0 = savedBank;

        // The room available: limited by every ancestor that may not grow, and by the nearest
        // ancestor outside the bank group (its parent in resizable mode).
        Rectangle limit = canvas;
        int mount = -1;
        // mount ends as the deepest ancestor outside the bank group, because later indices
        // overwrite it.
        for (int i = 0; i < chain.size(); i++) {
            Widget w = chain.get(i);
            if (!growable(w, i)) {
                limit = limit.intersection(rects.get(i));
            }
            if (w.getId() >>> 16 != 12) {
                mount = i;
            }
        }
        Rectangle area = (client.isResized() && mount >= 1 ? rects.get(mount - 1)
                : mount >= 0 ? rects.get(mount) : canvas).intersection(limit);
        // Keeps MARGIN on every side. For example, an 800 px wide area leaves 784 px starting 8 px
        // in.
        area = new Rectangle(area.x + MARGIN, area.y + MARGIN, area.width - 2 * MARGIN, area.height - 2 * MARGIN);

        // While a bank tags layout is active, the column count stays vanilla.
        int cols = layoutActive() ? VANILLA_COLUMNS : config.columns();
        // Clamped between 8 and what the area allows. For example, 200 px of spare width allows 8
        // + 200 / 48 = 12 columns.
        cols = Math.max(VANILLA_COLUMNS, Math.min(cols, (VANILLA_COLUMNS
                + Math.max(0, area.width - bank0.width) / PITCH_X)
                ));
        int width = bank0.width + (cols - VANILLA_COLUMNS) * PITCH_X;
        BankSizeConfig.Height preset = config.height();
        int height = bank0.height;
        if (preset == BankSizeConfig.Height.FILL) {
            // never below vanilla
            height = Math.max(bank0.height, area.height);
        } else if (preset != BankSizeConfig.Height.VANILLA) {
            // chrome is the frame height minus the item container. For example, with 100 px of
            // chrome, 12 rows ask for 100 + 12 * 36 = 532 px, capped by the area and never below
            // vanilla.
            int chrome = bank0.height - vanillaHeight(items, universe, bank0);
            height = Math.max(bank0.height, Math.min(area.height, chrome + preset.rows * PITCH_Y));
        }
        // Nothing to grow: put everything back instead of writing vanilla-sized values.
        if (cols == VANILLA_COLUMNS && height == bank0.height) {
            reset(true);
            return;
        }

        // Centered on the vanilla bank, clamped into the available area.
        int x = clamp(bank0.x + bank0.width / 2 - width / 2, area.x, area.x + area.width - width);
        int y = clamp(bank0.y + bank0.height / 2 - height / 2, area.y, area.y + area.height - height);
        Rectangle target = new Rectangle(x, y, width, height);

        // Grow the ancestors that can't hold the target; put back those we grew before but no longer need to.
        Rectangle parent = canvas;
        for (int i = 0; i < chain.size(); i++) {
            Widget w = chain.get(i);
            Rectangle r = rects.get(i);
            // The root and ancestors with a content type are never grown.
            if (growable(w, i) && !r.contains(target)) {
                // just enough to hold the bank, still inside the parent
                Rectangle grown = r.union(target).intersection(parent);
                set(w, Geo.absolute(grown, parent));
                // Children below are placed against the grown rectangle, not the vanilla one.
                r = grown;
            } else if (mine.containsKey(w.getId())) {
                set(w, vanilla.get(w.getId()));
            }
            // parent carries each ancestor's actual rectangle down to the frame.
            parent = r;
        }
        set(universe, Geo.absolute(target, parent));

        int dx = width - bank0.width;
        int dy = height - bank0.height;
        stretchChildren(universe, bank0.width, bank0.height, dx, dy);
        // Runs after all geometry is written, so each revalidate sees final parent sizes.
        revalidateAll(chain, universe);
        if (cols > VANILLA_COLUMNS) {
            // Item positions are rearranged only when there are extra columns.
            regrid(items, cols, dx);
        }
        updateScroll(items);
    }

    /** Vanilla height of the item container, placed from the bank's vanilla rectangle. */
    private int vanillaHeight(Widget items, Widget universe, Rectangle bank0) {
        List<Widget> path = new ArrayList<>();
        // The path runs from just below the frame down to the item container.
        for (Widget w = items; w != null && w.getId() != universe.getId(); w = w.getParent()) {
            path.add(0, w);
        }
        Rectangle r = bank0;
        for (Widget w : path) {
            r = place(base(w), r);
        }
        return r.height;
    }

    /**
     * Spreads the bank's growth over its static children: relative-size and near-full fixed-size
     * children stretch and pass the delta on to their own children, small children in the right
     * or bottom half move along with that edge.
     */
    private void stretchChildren(Widget parent, int pw, int ph, int dx, int dy) {
        // Each child is sized against pw and ph, which are the parent's vanilla size, not its
        // grown one.
        Widget[] kids = parent.getStaticChildren();
        if (kids == null) {
            return;
        }
        for (Widget c : kids) {
            if (c == null) {
                continue;
            }
            Geo g = base(c);
            int cw = size(g.wm, g.w, pw);
            int ch = size(g.hm, g.h, ph);
            Geo t = g.copy();
            // The delta passed down to a child's own children; it is zero when the child only
            // moves or stays put.
            int cdx = 0, cdy = 0;
            if (dx != 0) {
                if (g.wm == 1) {                       // relative width: grows by itself
                    cdx = dx;
                } else if (g.wm == 0 && cw >= pw - 60) { // nearly full width: widen
                    t.w = g.w + dx;
                    cdx = dx;
                } else if (g.xm == 0 && cw < pw / 2    // small, left-anchored, in the right half
                        && g.x + cw / 2 > pw / 2) {
                    t.x = g.x + dx;
                }
            }
            if (dy != 0) {
                if (g.hm == 1) {
                    cdy = dy;
                } else if (g.hm == 0 && ch >= ph - 100) { // nearly full height: lengthen
                    t.h = g.h + dy;
                    cdy = dy;
                } else if (g.ym == 0 && ch < ph / 2 // small, top-anchored, in the bottom half
                        && g.y + ch / 2 > ph / 2) {
                    t.y = g.y + dy;
                }
            }
            set(c, t);
            if (cdx != 0 || cdy != 0) {
                stretchChildren(c, cw, ch, cdx, cdy);
            }
        }
    }

    private void regrid(Widget items, int cols, int dx) {
        Widget[] kids = items.getDynamicChildren();
        // A hidden container is left alone, and so is its scroll height.
        if (kids == null || items.isHidden()) {
            return;
        }
        List<BankSizeGrid.Box> boxes = new ArrayList<>();
        int origBottom = 0;
        for (Widget c : kids) {
            // Self-hidden children take no part in the grid or the bottom edge.
            if (c == null || c.isSelfHidden()) {
                continue;
            }
            BankSizeGrid.Box b = new BankSizeGrid.Box(c,
                    c.getOriginalX(), c.getOriginalY(), c.getOriginalWidth(), c.getOriginalHeight());
            if (!b.slot) {
                widenDecor(c, dx);
            }
            boxes.add(b);
            origBottom = Math.max(origBottom, c.getOriginalY() + c.getOriginalHeight());
        }
        // Scroll height beyond the lowest original child is kept. For example, scroll height 1000
        // with a bottom of 940 keeps 60 px.
        int slack = Math.max(0, items.getScrollHeight() - origBottom);
        int h = BankSizeGrid.regrid(boxes, cols);
        // A negative height leaves every child where it was.
        if (h < 0) {
            return;
        }
        for (BankSizeGrid.Box b : boxes) {
            Widget c = (Widget) b.ref;
            // Only children that actually move are written and revalidated.
            if (c.getOriginalX() != b.x || c.getOriginalY() != b.y) {
                c.setOriginalX(b.x);
                c.setOriginalY(b.y);
                c.revalidate();
            }
        }
        // Keep the space the original layout had below its last child.
        items.setScrollHeight(h + slack);
    }

    /**
     * Clamps the scroll position to the new content height and, on a later client tick,
     * re-runs the scrollbar script for the item container.
     */
    private void updateScroll(Widget items) {
        // For example, a scroll height of 1000 in a 400 px container allows scrolling to 600 at
        // most.
        int max = Math.max(0, items.getScrollHeight() - items.getHeight());
        if (items.getScrollY() > max) {
            items.setScrollY(max);
            client.setVarcIntValue(51, max); // the bank scroll position is also kept in a varc
        }
        items.revalidateScroll();
        if (!scrollbarPending) {
            scrollbarPending = true;
            clientThread.invokeLater(() -> {
                scrollbarPending = false;
                Widget it = client.getWidget(786444);
                // Both widgets are fetched again, because the bank may have closed before the
                // tick.
                if (it != null && client.getWidget(786445) != null) {
                    client.runScript(72, 786445, 786444, it.getScrollY());
                }
            });
        }
    }

    /**
     * Widens wide fixed-width decor among the items by dx. The memo keeps each decor's original
     * and written width so repeated passes widen it only once.
     */
    private void widenDecor(Widget c, int dx) {
        int[] s = widenedDecor.get(c);
        // If the width still equals what we wrote, the recorded original stays the base; any other
        // width is taken as the new original.
        int base = s != null && s[1] == c.getOriginalWidth() ? s[0] : c.getOriginalWidth();
        // Only fixed-width decor at least 336 px wide is widened.
        if (c.getWidthMode() != 0 || base < 336) {
            return;
        }
        widenedDecor.put(c, new int[]{base, base + dx});
        if (c.getOriginalWidth() != base + dx) {
            c.setOriginalWidth(base + dx);
            c.revalidate();
        }
    }

    // Reports false when the bank tags plugin is absent or inactive.
    private boolean layoutActive() {
        for (Plugin p : pluginManager.getPlugins()) {
            if (p instanceof BankTagsPlugin && pluginManager.isPluginActive(p)) {
                return ((BankTagsPlugin) p).getActiveLayout() != null;
            }
        }
        return false;
    }

    /** Ancestors other than the root, with no content type, may be grown. */
    private static boolean growable(Widget w, int index) {
        // Index 0 is the root. A nonzero content type means the client sizes the widget itself.
        return index > 0 && w.getContentType() == 0;
    }

    /** Returns w's vanilla geometry, recording it whenever w no longer carries what we set. */
    private Geo base(Widget w) {
        Geo cur = Geo.of(w);
        Geo set = mine.get(w.getId());
        // All three checks must hold before the recorded vanilla geometry can be trusted.
        if (set != null && set.equals(cur) && vanilla.containsKey(w.getId())) {
            return vanilla.get(w.getId()); // still ours: the recorded vanilla geometry holds
        }
        mine.remove(w.getId());
        if (!vanilla.containsKey(w.getId()) || !vanilla.get(w.getId()).equals(cur)) {
            vanilla.remove(w.getId()); // rebuilt or changed elsewhere: take the current geometry as vanilla
            vanilla.put(w.getId(), cur);
        }
        return cur;
    }

    private void set(Widget w, Geo target) {
        if (!target.equals(Geo.of(w))) {
            target.applyTo(w); // unchanged geometry writes nothing
        }
        mine.put(w.getId(), target);
    }

    // The first touched ancestor and every ancestor below it are revalidated, because a change
    // moves everything beneath it.
    private void revalidateAll(List<Widget> chain, Widget universe) {
        boolean below = false;
        for (Widget w : chain) {
            below |= mine.containsKey(w.getId());
            if (below) {
                w.revalidate();
            }
        }
        revalidateTree(universe);
    }

    /** Revalidates w and everything below it, except the item container's dynamic children. */
    private static void revalidateTree(Widget w) {
        w.revalidate();
        for (Widget[] kids : new Widget[][]{w.getStaticChildren(),
                w.getId() == 786444 ? null : w.getDynamicChildren()}) {
            if (kids == null) {
                continue;
            }
            for (Widget c : kids) {
                if (c != null) {
                    revalidateTree(c);
                }
            }
        }
    }

    /**
     * Puts back the vanilla geometry of widgets that still carry what we set. With all false,
     * widgets of the bank group are skipped and stay cached. With all true, widened decor is
     * narrowed again as well.
     */
    private void restore(boolean all) {
        // The iteration follows insertion order, so ancestors recorded first are put back first.
        Iterator<Map.Entry<Integer, Geo>> it = vanilla.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Geo> e = it.next();
            int id = e.getKey();
            if (!all && id >>> 16 == 12) {
                continue;
            }
            Widget w = client.getWidget(id);
            Geo set = mine.remove(id);
            // The entry is dropped even when nothing is written back.
            it.remove();
            // A widget that no longer carries our geometry, or whose geometry never differed from
            // vanilla, is left untouched.
            if (w != null && set != null && set.equals(Geo.of(w)) && !set.equals(e.getValue())) {
                e.getValue().applyTo(w);
                w.revalidate();
            }
        }
        if (all) {
            for (Map.Entry<Widget, int[]> e : widenedDecor.entrySet()) {
                // Decor is only narrowed if it still has the width we wrote.
                if (e.getKey().getOriginalWidth() == e.getValue()[1]) {
                    e.getKey().setOriginalWidth(e.getValue()[0]);
                    e.getKey().revalidate();
                }
            }
            widenedDecor.clear();
            Widget universe = client.getWidget(786433);
            if (universe != null) {
                revalidateTree(universe);
            }
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // When hi < lo (nothing fits), lo wins.
        return hi < lo ? lo : Math.max(lo, Math.min(v, hi));
    }

    // Mode 1 means the parent size minus v. Mode 2 means a fraction in 1/16384 units, so v = 8192
    // of 400 gives 200.
    private static int size(int mode, int v, int parent) {
        switch (mode) {
            case 1:
                return parent - v;
            case 2:
                return (parent * v) >> 14;
            default:
                return v;
        }
    }

    private static Rectangle place(Geo g, Rectangle p) {
        int w = size(g.wm, g.w, p.width);
        int h = size(g.hm, g.h, p.height);
        return new Rectangle(p.x + pos(g.xm, g.x, p.width, w),
                p.y + pos(g.ym, g.y, p.height, h), w, h);
    }

    // Mode 1 centers and adds v, mode 2 offsets from the far edge, and modes 3 to 5 use the same
    // offsets in 1/16384 units. For example, mode 2 with parent 500, self 100 and v 10 gives 390.
    private static int pos(int mode, int v, int parent, int self) {
        switch (mode) {
            case 1:
                return (parent - self) / 2 + v;
            case 2:
                return parent - self - v;
            case 3:
                return (parent * v) >> 14;
            case 4:
                return (parent - self) / 2 + ((parent * v) >> 14);
            case 5:
                return parent - self - ((parent * v) >> 14);
            default:
                return v;
        }
    }

    /** A widget's position, size and their modes. x/y are relative to the parent. */
    static final class Geo {
        int x, y, w, h, xm, ym, wm, hm;

        static Geo of(Widget w) {
            Geo g = new Geo();
            g.x = w.getOriginalX();
            g.y = w.getOriginalY();
            g.w = w.getOriginalWidth();
            g.h = w.getOriginalHeight();
            g.xm = w.getXPositionMode();
            g.ym = w.getYPositionMode();
            g.wm = w.getWidthMode();
            g.hm = w.getHeightMode();
            return g;
        }

        /** Fixed pixel geometry placing r inside p. */
        static Geo absolute(Rectangle r, Rectangle p) {
            Geo g = new Geo();
            g.x = r.x - p.x;
            g.y = r.y - p.y;
            g.w = r.width;
            g.h = r.height;
            return g;
        }

        Geo copy() {
            Geo g = new Geo();
            g.x = x;
            g.y = y;
            g.w = w;
            g.h = h;
            g.xm = xm;
            g.ym = ym;
            g.wm = wm;
            g.hm = hm;
            return g;
        }

        void applyTo(Widget wd) {
            wd.setXPositionMode(xm);
            wd.setYPositionMode(ym);
            wd.setWidthMode(wm);
            wd.setHeightMode(hm);
            wd.setOriginalX(x);
            wd.setOriginalY(y);
            wd.setOriginalWidth(w);
            wd.setOriginalHeight(h);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Geo)) {
                return false;
            }
            Geo g = (Geo) o;
            return x == g.x && y == g.y && w == g.w && h == g.h
                    && xm == g.xm && ym == g.ym && wm == g.wm && hm == g.hm;
        }

        @Override
        public int hashCode() {
            // Modes are left out of the hash, which stays consistent with equals.
            return ((x * 31 + y) * 31 + w) * 31 + h;
        }
    }
}
