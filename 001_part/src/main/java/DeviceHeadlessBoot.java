import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.GameState;
import net.runelite.client.headless.HeadlessCapture;
import net.runelite.client.headless.RuneLiteHeadless;

/**
 * Invokes {@code net.runelite.client.headless.RuneLiteHeadless.main} under the CTC AWT path
 * (activated first via {@link UnsafePokeActivation}). When a capture directory or the gate census
 * is requested, it then POLLS {@link HeadlessCapture} to report draw and frame counts until the
 * target frame count is reached or the run time is used up.
 *
 * <p>Forwarded launcher flags: {@code --safe-mode} (unless {@code runelite.hub},
 * {@code runelite.routecgpu} or {@code runelite.nosafemode} is set) and
 * {@code --disable-telemetry}.
 */
public class DeviceHeadlessBoot {

    public static void main(String[] args) throws Exception {
        System.out.println("==== DeviceHeadlessBoot (W1 P3 §6.2 — real RuneLite under UnsafePoke CTC) ====");

        // 1) Activate CTC FIRST — before RuneLiteHeadless touches AWT.
        UnsafePokeActivation.activate();
        System.out.println("[boot] toolkit      = " + Toolkit.getDefaultToolkit().getClass().getName());
        System.out.println("[boot] graphicsenv  = " + GraphicsEnvironment.getLocalGraphicsEnvironment().getClass().getName());
        System.out.println("[boot] headless     = " + GraphicsEnvironment.isHeadless());

        // 2) Build the forwarded argv: --safe-mode unless one of the opt-out properties is set,
        //    --disable-telemetry always.
        boolean hub = Boolean.getBoolean("runelite.hub");          // -Drunelite.hub=true
        boolean gpu = Boolean.getBoolean("runelite.routecgpu"); // -Drunelite.routecgpu=true
        boolean noSafeMode = Boolean.getBoolean("runelite.nosafemode"); // -Drunelite.nosafemode=true: OMIT --safe-mode
        // Any one of these properties drops --safe-mode. The log label below checks nosafemode
        // first, then routecgpu, then hub.
        boolean safeModeOff = hub || gpu || noSafeMode;
        List<String> base = new ArrayList<>();
        if (!safeModeOff) base.add("--safe-mode");
        base.add("--disable-telemetry");
        String[] forward = base.toArray(new String[0]);

        System.out.println("[boot] launching RuneLiteHeadless"
                + (safeModeOff ? " (safe-mode OFF: " + (noSafeMode ? "nosafemode" : (gpu ? "routecgpu" : "hub")) + ")" : " --safe-mode")
                + " --disable-telemetry");
        // Polling starts only after this call returns, so a blocking main would never reach the
        // loop below.
        RuneLiteHeadless.main(forward);
        // Poll the capture bridge for draws and frames.
        long runSeconds = Long.getLong("headless.runSeconds", 60L);
        int targetFrames = Integer.getInteger("headless.captureTargetFrames", 3);
        System.out.println("[boot] RuneLite.main returned; eager-capture poll (target=" + targetFrames
                + " frames, max " + runSeconds + "s)");
        // Polling only happens when a capture dir or the gate census is requested; otherwise the
        // loop just sleeps out the run time in 60 s steps.
        boolean captureEnabled = (System.getProperty("runelite.headless.capture.dir") != null)
                || Boolean.getBoolean("runelite.gatecensus");
        long pollMs = captureEnabled ? 250 : 60000;
        // There is always at least one poll. For example, 60 s at 250 ms gives 240 polls. With
        // capture off, any runSeconds below 60 still sleeps a full 60 s.
        long maxPolls = Math.max(1, (runSeconds * 1000) / pollMs);
        int lastDraws = -1, lastFrames = -1;
        for (long i = 1; i <= maxPolls; i++) {
            Thread.sleep(pollMs);
            if (!captureEnabled) continue;
            // The -1 values remain when the bridge throws, so fr stays -1 and never meets the
            // target.
            int dc = -1, fr = -1, ng = -1; String phase = "?";
            try {
                dc = HeadlessCapture.getDrawCount();
                fr = HeadlessCapture.getPreLoginFrames()
                        + HeadlessCapture.getLoggedInFrames();
                ng = HeadlessCapture.getNullGraphicsCount();
                GameState gs = HeadlessCapture.getLastState();
                phase = gs == null ? "null" : gs.toString();
            } catch (Throwable t) { /* bridge not available yet */ }
            // Run the census once the engine reaches LOGGED_IN; re-firing is a no-op via GateCensus.done.
            if (Boolean.getBoolean("runelite.gatecensus") && phase.contains("LOGGED_IN")) {
                GateCensus.runOnce(true);
            }
            // Print on any change, and every 4th poll otherwise.
            if (dc != lastDraws || fr != lastFrames || (i % 4 == 0)) {
                System.out.println("[boot] poll " + (i * pollMs) + "ms  draws=" + dc + " nullGraphics=" + ng
                        + " frames=" + fr + " state=" + phase);
                lastDraws = dc; lastFrames = fr;
            }
            // fr counts captured frames plus logged-in frames together.
            if (fr >= targetFrames) {
                System.out.println("[boot] DeviceHeadlessBoot done: captured " + fr + " frames at "
                        + (i * pollMs) + "ms (target " + targetFrames + " met)");
                return;
            }
        }
        // With capture off, lastFrames and lastDraws are never updated and are reported as -1.
        System.out.println("[boot] DeviceHeadlessBoot done: timeout after " + runSeconds + "s with "
                + lastFrames + " frames (engine drew " + lastDraws + ")");
    }
}
