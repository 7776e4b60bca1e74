package net.runelite.client.headless;

import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SlopScape's touch rule, looked up by reflection, so a client without
 * SlopScape behaves as before.
 */
final class PhoneTouchBridge {
    private static final Logger log = LoggerFactory.getLogger(PhoneTouchBridge.class);

    private PhoneTouchBridge() {}

    private static boolean lookedUp;
    /**
     * snapAmongIn is the only optional one; every other method is null only when the lookup failed
     * at or before it.
     */
    private static Method windowRects, touch, snap, onWindow, snapAmong, snapAmongIn;
    /**
     * True from a type 0 touch on a pane or window until the type 2 touch that ends that drag has
     * been handed over.
     */
    private static boolean slopDrag;

    private static void lookUp() {
        if (lookedUp) return;
        // Set before trying, so a failed or partial lookup is never retried: methods found before
        // the failure stay set and the rest stay null.
        lookedUp = true;
        try {
            Class<?> area = Class.forName("net.runelite.client.plugins.slopscape.ModalArea");
            windowRects = area.getMethod("windowRects");
            Class<?> pt = Class.forName("net.runelite.client.plugins.slopscape.PhoneTouch");
            touch = pt.getMethod("touch", int.class, int.class, int.class);
            snap = pt.getMethod("snap", int.class, int.class);
            onWindow = pt.getMethod("onWindow", int.class, int.class);
            snapAmong = pt.getMethod("snapAmong", int[].class, int.class, int.class);
            // snapAmongIn is optional; without it snapTap falls back to
            // snapAmong on the five-stride targets.
            try {
                snapAmongIn = pt.getMethod("snapAmongIn", int[].class, int.class, int.class);
            } catch (NoSuchMethodException e) {
                snapAmongIn = null;
            }
            log.info("[slopscape-touch] the phone's touch rule is on (drag scroll, grown hit areas)");
        } catch (ReflectiveOperationException | LinkageError e) {
            log.info("[slopscape-touch] no SlopScape touch rule in this jar ({})", e.toString());
        }
    }

    /**
     * A null method or any failure, including an exception thrown inside the invoked method, gives
     * null; callers read null as no answer.
     */
    private static Object call(Method m, Object... args) {
        lookUp();
        if (m == null) return null;
        try {
            return m.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            BridgeFaults.note("PhoneTouchBridge." + m.getName(), e);
            return null;
        }
    }

    /** The built-in modals' drawn panes, flat x,y,w,h groups. */
    static int[] windowPanes() {
        lookUp();
        Object r = call(windowRects);
        // Any result that is not an int[] means no panes.
        return r instanceof int[] ? (int[]) r : new int[0];
    }

    private static boolean inPanes(int[] panes, int x, int y) {
        // A trailing group of fewer than four values is skipped: with length 10, groups start at 0
        // and 4 and the last two values are ignored.
        for (int i = 0; i + 3 < panes.length; i += 4) {
            // Half-open: pane 10,20,30,40 holds x 10..39 and y 20..59.
            if (x >= panes[i] && y >= panes[i + 1]
                    && x < panes[i] + panes[i + 2] && y < panes[i + 3] + panes[i + 1]) return true;
        }
        return false;
    }

    /**
     * Hands a touch to SlopScape while a drag that began on one of its
     * panes or windows lasts. Returns whether SlopScape took it.
     */
    static boolean touch(int type, int x, int y) {
        // Only a touch down decides; every later touch of the drag follows that decision.
        if (type == JavaBridge.TOUCH_DOWN) {
            slopDrag = inPanes(windowPanes(), x, y)
                    || Boolean.TRUE.equals(call(onWindow, x, y));
        }
        // False lets the caller handle the touch itself.
        if (!slopDrag) return false;
        call(touch, type, x, y);
        // Cleared after the call, so the ending touch still reaches the plugin.
        if (type == JavaBridge.TOUCH_UP) slopDrag = false;
        return true;
    }

    /**
     * A tap snapped onto a nearby target. SlopScape windows are snapped by
     * SlopScape itself; otherwise the on-screen widgets are sent as
     * targets. Null when the fling stops here or SlopScape's snap gives
     * no point.
     */
    static int[] snapTap(Client c, int x, int y) {
        // Checked before anything else, so a tap that stops a fling is dropped even without the
        // touch plugin.
        if (VanillaScrollBridge.stopsFling(x, y)) return null;
        lookUp();
        // No snap method means no touch rule, and the tap passes through unmoved.
        if (snap == null) return new int[] {x, y};
        if (Boolean.TRUE.equals(call(onWindow, x, y))) {
            Object p = call(snap, x, y);
            // On a window, a result that is not an int[] drops the tap; the widget path below
            // falls back to the raw point instead.
            return p instanceof int[] ? (int[]) p : null;
        }
        int[] targets = vanillaTargets(c);
        if (targets.length == 0) return new int[] {x, y};
        // snapAmongIn takes the nine-stride form with interface boxes; snapAmong only the first
        // five of each record.
        Object p = snapAmongIn != null
                ? call(snapAmongIn, targets, x, y)
                : call(snapAmong, withoutInterfaces(targets), x, y);
        return p instanceof int[] ? (int[]) p : new int[] {x, y};
    }

    /** The packed nine-stride targets as the five-stride form snapAmong
     * wants, keeping x,y,w,h and the flag. */
    static int[] withoutInterfaces(int[] t) {
        // Integer division drops a trailing partial record: 18 values give two records and 10
        // output values.
        int[] out = new int[(t.length / STRIDE) * 5];
        for (int i = 0; i < t.length / STRIDE; i++) {
            System.arraycopy(t, i * STRIDE, out, i * 5, 5);
        }
        return out;
    }

    /**
     * Stride of the packed targets: x,y,w,h, the flag, then the owning
     * interface's x,y,w,h (zero when there is none).
     */
    static final int STRIDE = 9;

    /** Flag for a target that grows to touch size. */
    static final int GROWS = 1;
    /** Flag for a target kept at its own size. */
    static final int EXACT = 0;
    /** Largest close button, in pixels per side, that is grown. */
    static final int CLOSE_MAX = 40;
    /** Sprite ids of scroll bar parts. */
    static final int[] SCROLLBAR_SPRITES =
            {773, 788, 789, 790, 791, 792, 1185, 1186, 1187, 1188, 1189, 1190, 316, 801, 802};

    /** Most targets packed. */
    private static final int MAX_TARGETS = 256;

    static int[] vanillaTargets(Client c) {
        try {
            Widget[] roots = c.getWidgetRoots();
            if (roots == null) return new int[0];
            List<Rectangle[]> grows = new ArrayList<>();
            List<Rectangle> ops = new ArrayList<>();
            // One shared counter for all roots, so the whole walk visits at most 6000 widgets; the
            // one-element array lets each call decrement it.
            int[] budget = new int[] {6000};
            for (Widget root : roots) collect(root, null, 0, budget, grows, ops);
            // Ops are only sent next to grown targets, so with none there is nothing to snap.
            if (grows.isEmpty()) return new int[0];
            int touch = touchPx();
            List<int[]> out = new ArrayList<>();
            // Grown targets first, so the cap only ever cuts ops. Each
            // carries its interface's box.
            for (Rectangle[] g : grows) {
                // A target with no interface packs a zero box.
                Rectangle i = g[1] == null ? new Rectangle() : g[1];
                out.add(new int[] {g[0].x, g[0].y, g[0].width, g[0].height,
                        GROWS, i.x, i.y, i.width, i.height});
            }
            for (Rectangle o : ops) {
                // Only ops that some grown box could overlap are sent,
                // as exact targets.
                for (Rectangle[] g : grows) {
                    // Grown to touch size first, so an op is kept only when the enlarged area
                    // could reach it.
                    if (grown(g[0], touch).intersects(o)) {
                        out.add(new int[] {o.x, o.y, o.width, o.height, EXACT, 0, 0, 0, 0});
                        break;
                    }
                }
                // Tested only in this loop, so grown targets are all kept even past the cap.
                if (out.size() >= MAX_TARGETS) break;
            }
            int[] packed = new int[out.size() * STRIDE];
            for (int i = 0; i < out.size(); i++) {
                System.arraycopy(out.get(i), 0, packed, i * STRIDE, STRIDE);
            }
            return packed;
        } catch (RuntimeException e) {
            BridgeFaults.note("PhoneTouchBridge.vanillaTargets", e);
            return new int[0];
        }
    }

    private static void collect(Widget w, Rectangle iface, int depth, int[] budget,
                               List<Rectangle[]> grows, List<Rectangle> ops) {
        // Null widgets cost nothing; every other visited widget, hidden ones included, uses one
        // unit of budget.
        if (w == null || depth > 24 || budget[0]-- <= 0) return;
        if (w.isHidden()) return; // a subtree the client does not show
        Rectangle b = w.getBounds();
        // Only boxes with positive size and a non-negative origin become targets; children are
        // still walked either way.
        if (b != null && b.width > 0 && b.height > 0 && b.x >= 0 && b.y >= 0) {
            // A close button larger than CLOSE_MAX on either side is not grown and falls through
            // to ops, since "close" is itself an action.
            boolean close = isClose(w.getActions())
                    && b.width <= CLOSE_MAX && b.height <= CLOSE_MAX;
            // Grown wins, so a widget lands in at most one list.
            if (close || isScrollbarSprite(w.getSpriteId())) {
                grows.add(new Rectangle[] {new Rectangle(b), iface});
            } else if (hasOp(w.getActions())) {
                ops.add(new Rectangle(b));
            }
        }
        // Static and dynamic children keep the parent's interface; only nested children can start
        // a new one.
        collectAll(w.getStaticChildren(), iface, false, depth, budget, grows, ops);
        collectAll(w.getDynamicChildren(), iface, false, depth, budget, grows, ops);
        collectAll(w.getNestedChildren(), iface, true, depth, budget, grows, ops);
    }

    private static void collectAll(Widget[] kids, Rectangle iface, boolean nested, int depth, int[] budget,
                                   List<Rectangle[]> grows, List<Rectangle> ops) {
        if (kids == null) return;
        for (Widget k : kids) {
            // A nested child with real bounds becomes the interface of
            // its subtree.
            Rectangle kb = nested && k != null ? k.getBounds() : null;
            collect(k, kb != null && kb.width > 0 && kb.height > 0
                    ? new Rectangle(kb) : iface, depth + 1, budget, grows, ops);
        }
    }

    /** {@code close} case-insensitive, whatever markup the action
     * string wears. */
    static boolean isClose(String[] actions) {
        if (actions != null) {
            for (String a : actions) {
                // Tags and surrounding spaces are removed first: "<col=ff0000>Close</col>" counts.
                if (a != null && "close".equalsIgnoreCase(a.replaceAll("<[^>]*>", "").trim())) return true;
            }
        }
        return false;
    }

    /** Whether the widget has any non-empty action. */
    static boolean hasOp(String[] actions) {
        if (actions != null) {
            // Null and empty entries do not count as actions.
            for (String a : actions) if (a != null && !a.isEmpty()) return true;
        }
        return false;
    }

    /** Whether the sprite is one of the scroll bar parts. */
    static boolean isScrollbarSprite(int sprite) {
        for (int s : SCROLLBAR_SPRITES) if (s == sprite) return true;
        return false;
    }

    /**
     * -1 means not read yet; the value is read once, found or defaulted.
     */
    private static int touchPxCache = -1;

    /** SlopScape's touch size, 63 when SlopStyle is not there. */
    static int touchPx() {
        if (touchPxCache < 0) {
            try {
                touchPxCache = Class.forName("net.runelite.client.plugins.slopscape.SlopStyle")
                        .getField("TOUCH").getInt(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                // A missing class or field gives the default.
                touchPxCache = 63;
            }
        }
        return touchPxCache;
    }

    /** r grown about its centre to at least min on each side. */
    private static Rectangle grown(Rectangle r, int min) {
        // Never shrinks a side. For a 20x20 box at 100,100 and min 63, the result is 79,79,63,63;
        // the odd extra pixel goes to the right and bottom.
        int w = Math.max(r.width, min);
        int h = Math.max(r.height, min);
        return new Rectangle(r.x - (w - r.width) / 2, r.y - (h - r.height) / 2, w, h);
    }

}
