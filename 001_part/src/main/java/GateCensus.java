/**
 * Runtime gate census. For each headless bridge class in {@code runelite-client}, resolves the
 * class, invokes its static {@code isEnabled()}, and (where one is listed) invokes a static
 * snapshot method. A bridge counts as active when it is enabled and live: the snapshot call
 * succeeded, or, for bridges without a snapshot method, the caller reports being logged in.
 *
 * <p>Prints one {@code GATE_CENSUS <name> enabled=<b> live=<b>\t# <detail>} line per bridge,
 * followed by {@code ANDROID_GATE_CENSUS verdict=<GREEN|RED> active=<n>/<total>}.
 */
public class GateCensus {

    /**
     * done is set before the loop, so a census is never repeated even if it fails partway;
     * synchronized keeps concurrent callers from both running it.
     */
    private static boolean done = false;

    /**
     * Each row holds name, class and snapshot method. A null method means live follows loggedIn.
     */
    private static final String[][] GATES = {
            // { name, className, snapshotMethodName (null = live follows loggedIn) }
            { "mobileui",     "net.runelite.client.headless.MobileUiBridge",     "listPlugins"  },
            { "menupeek",     "net.runelite.client.headless.MenuPeekBridge",     "getSnapshot"  },
            { "mobilechrome", "net.runelite.client.headless.MobileChromeBridge", "getSnapshot"  },
            { "huddata",      "net.runelite.client.headless.HudDataBridge",      "getSnapshot"  },
            { "hudveneer",    "net.runelite.client.headless.HudVeneerBridge",    "getChatSnapshot" },
            { "autologin",    "net.runelite.client.headless.HeadlessLogin",      null            }
    };

    /** Runs the census once; later calls are no-ops via {@link #done}. */
    public static synchronized void runOnce(boolean loggedIn) {
        if (done) return;
        done = true;
        System.out.println("==== GATE_CENSUS (A-1b runtime gate-flip) ====");
        int total = GATES.length;
        int active = 0;
        for (String[] g : GATES) {
            String name = g[0];
            String className = g[1];
            String method = g[2];
            boolean enabled = false;
            boolean live = false;
            String detail;
            try {
                Class<?> c = Class.forName(className);
                // A null or non-Boolean return throws here; the outer catch then leaves both
                // enabled and live false.
                enabled = (Boolean) c.getMethod("isEnabled").invoke(null);
                if (method == null) {
                    live = loggedIn;
                    detail = "loggedIn=" + loggedIn;
                } else {
                    try {
                        // Any return counts as live, including null.
                        Object snap = c.getMethod(method).invoke(null);
                        live = true;
                        detail = method + "=" + (snap == null ? "null" : (snap instanceof String ? "len" + ((String) snap).length() : "ok"));
                    } catch (Throwable t) {
                        // Snapshot accessor missing or threw: the bridge is not "live",
                        // but isEnabled is still reported.
                        live = false;
                        detail = method + " THREW " + t.getClass().getSimpleName();
                    }
                }
            } catch (Throwable t) {
                // When resolving fails, enabled and live both stay false.
                detail = "resolve THREW " + t.getClass().getSimpleName();
            }
            if (enabled && live) active++;
            System.out.println("GATE_CENSUS " + name + " enabled=" + enabled + " live=" + live + "\t# " + detail);
        }
        // GREEN requires every listed bridge, currently six, to be both enabled and live.
        String verdict = (active == total) ? "GREEN" : "RED";
        System.out.println("ANDROID_GATE_CENSUS verdict=" + verdict + " active=" + active + "/" + total);
    }
}
