/*
 * Lets a phone front end drive the client and read its output. Input calls such as onClick,
 * onTouch, onText and the modifier setters turn phone gestures into AWT mouse and key events aimed
 * at the client canvas. An in-game left tap goes through a client-thread state machine: it moves
 * the pointer, waits until the engine's left-click menu entry settles, clicks, and then reads the
 * outcome from MenuOptionClicked or MenuOpened. tapTick runs each client frame and also feeds
 * camera drags, the idle keepalive and bounds snapshots that the phone polls through getters.
 * Frames reach the phone through two alternating buffers, filled by snapshot or by the GPU path
 * (gpuFrameBackBuffer, then gpuPublish).
 */
package net.runelite.client.headless;

import com.google.inject.Injector;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.runelite.api.Actor;
import net.runelite.api.Client;
import net.runelite.api.DecorativeObject;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.GroundObject;
import net.runelite.api.MainBufferProvider;
import net.runelite.api.Menu;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.Scene;
import net.runelite.api.SpritePixels;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.WallObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.BeforeMenuRender;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.headless.audio.PhoneAudio;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.outline.ModelOutlineRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry points through which the phone bridge drives the client: synthetic AWT
 * input posted to the client canvas, and the published backbuffer frames.
 */
public final class JavaBridge {
    private static final Logger log = LoggerFactory.getLogger(JavaBridge.class);
    /**
     * Read once from the runelite.bridge system property. When it is false, liveCanvas returns
     * null, so the input entry points do nothing, and snapshot, tapTick and drawSelection return
     * at once.
     */
    private static final boolean ENABLED = Boolean.getBoolean("runelite.bridge");

    /**
     * Event types accepted by onTouch; any other value is only logged as unknown.
     */
    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_MOVE = 1;
    public static final int TOUCH_UP = 2;

    /**
     * Set by register and setClientThread. Methods copy each one into a local once, so a single
     * call works with one consistent value. Until register runs, the canvas getters report 0 and
     * input calls do nothing.
     */
    private static volatile Client client;
    private static volatile ClientThread clientThread;

    // Diagnostic logging of tap geometry and settle timing.
    private static final boolean TOUCH_DIAG = Boolean.parseBoolean(System.getProperty("runelite.touch.diag", "false"));

    // Replaces the vanilla click cross sprites with a blank sprite.
    private static final boolean HIDE_CLICK_CROSS =
            Boolean.parseBoolean(System.getProperty("runelite.touch.hideClickCross", "true"));

    /**
     * Set only after every sprite slot has been replaced. A failed or early attempt therefore
     * leaves it false, and the next in-game tap tries again.
     */
    private static volatile boolean clickCrossHidden;

    /**
     * Called at the start of each in-game left or right tap. It changes the client's cross sprite
     * array in place, so the effect lasts until the client rebuilds that array.
     */
    private static void hideClickCross(Client c) {
        if (!HIDE_CLICK_CROSS || clickCrossHidden) {
            return;
        }
        try {
            SpritePixels[] cross = c.getCrossSprites();
            if (cross == null) {
                return; // sprite list not built yet; retried on the next tap
            }
            // The array itself is kept; every slot is overwritten with a transparent 1x1 sprite.
            SpritePixels blank = c.createSpritePixels(new int[] {0}, 1, 1);
            for (int i = 0; i < cross.length; i++) {
                cross[i] = blank;
            }
            clickCrossHidden = true;
            log.info("[touch] vanilla click cross hidden ({} sprites)", cross.length);
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.hideClickCross", ex);
        }
    }

    /**
     * Logs only when runelite.touch.diag is true. A failure while reading viewport geometry still
     * logs the tap coordinates along with the exception text.
     */
    private static void diagGeometry(Client c, String tag, int x, int y) {
        if (!TOUCH_DIAG) {
            return;
        }
        try {
            log.info("[touchdiag] {} tap={},{} canvas={}x{} resized={} viewport=({},{} {}x{}) inVp={}",
                    tag, x, y, c.getCanvasWidth(), c.getCanvasHeight(), c.isResized(), c.getViewportXOffset(), c.getViewportYOffset(),
                    c.getViewportWidth(), c.getViewportHeight(), inWorldViewport(c, x, y));
        } catch (RuntimeException ex) {
            log.info("[touchdiag] {} tap={},{} (geometry read failed: {})", tag, x, y, ex.toString());
        }
    }

    // Click-selection feedback: outline of the tapped actor/object for a short time.
    private static final long SEL_FLASH_MS = Long.getLong("runelite.touch.selFlashMs", 1500L);

    /**
     * Selection outline target and its expiry in epoch milliseconds. They are written by
     * armEntityOutline and cleared by the walk branch of onMenuOptionClicked. drawSelection reads
     * them and clears the targets once selUntil has passed.
     */
    private static Actor selActor;
    private static TileObject selObject;
    private static long selUntil;
    /**
     * Filled lazily by outliner() from the injector; it stays null until the injector can supply
     * one.
     */
    private static ModelOutlineRenderer outliner;
    // Bumped whenever a tap resolves to a scene or widget interaction.
    private static volatile int interactTapSeq;

    // Tap classification published to the phone.
    public static final int TAP_KIND_NONE = 0;
    /**
     * Values published through lastTapKind. A widget tap whose bounds cannot be measured is
     * reported as TAP_KIND_NONE instead.
     */
    public static final int TAP_KIND_WALK = 1;
    public static final int TAP_KIND_SCENE = 2;
    public static final int TAP_KIND_WIDGET = 3;
    // Last tap's classification (bumped via tapKindSeq) and, for widget taps, the widget bounds.
    private static volatile int tapKindSeq;
    /**
     * Last published tap kind, read by the phone together with tapKindSeq.
     */
    private static volatile int lastTapKind;
    /**
     * Widget bounds in canvas pixels. They are updated only for widget taps that have positive
     * bounds, so after other taps they keep the previous widget's values.
     */
    private static volatile int wbX;
    private static volatile int wbY;
    private static volatile int wbW;
    private static volatile int wbH;

    // Single-tap commit machine: move the pointer, wait until the engine's menu tail is
    // stable at the tap position, then click and wait for the menu event that consumed it.
    private enum TapState {
        /**
         * IDLE means no tap is in flight. AWAIT_ENGINE means the pointer has been moved and the
         * machine is waiting for the menu tail to settle. CLICKED means the press has been posted
         * and the machine is waiting for a menu event. finishTap leaves CLICKED for IDLE, or for
         * AWAIT_ENGINE when a tap is queued; onMenuOpened goes straight to IDLE.
         */
        IDLE, AWAIT_ENGINE, CLICKED
    }

    /**
     * Tap machine state. It is changed by startLeftTap, tapTickImpl, the menu event handlers and
     * finishTap, and reset to IDLE whenever a tick throws.
     */
    private static TapState tapState = TapState.IDLE;
    private static int tapX;
    private static int tapY;
    /**
     * settleFrames counts ticks spent in AWAIT_ENGINE. stableFrames counts consecutive ticks at
     * the tap position with an unchanged tail fingerprint, and lastTailFp holds the fingerprint
     * from the previous tick.
     */
    private static int settleFrames;
    private static int stableFrames;
    private static String lastTailFp;
    /**
     * Value of settleFrames on the first tick the engine reported the pointer at the tap point, or
     * -1 until then; used only in diagnostics.
     */
    private static int posMatchFrame;
    /**
     * Fingerprint of the predicted left-click entry at the moment of the click. Diagnostics
     * compare it with the entry that was actually consumed.
     */
    private static String clickFp;
    private static int clickedFrames;
    /**
     * Holds one pending tap that arrived while a click was in flight. A newer tap overwrites the
     * pending coordinates, so only the latest one runs.
     */
    private static boolean queuedTap;
    private static int queuedX;
    private static int queuedY;
    /**
     * Countdown of ticks after parkPointer in diagnostic mode; when it reaches zero the engine's
     * pointer position and menu tail are logged.
     */
    private static volatile int parkVerifyFrames;

    // Recovery limits, in client frames.
    private static final int MAX_SETTLE = Integer.getInteger("runelite.touch.settleMax", 12);
    /**
     * Number of repeat readings required. With 2, the fastest path is: first tick at the tap point
     * stores the fingerprint, the second match gives 1, the third gives 2, and the click is posted
     * on that third tick.
     */
    private static final int STABLE_NEEDED = Integer.getInteger("runelite.touch.settleStable", 2);
    /**
     * Ticks to wait in CLICKED for a menu event before finishTap runs regardless.
     */
    private static final int CLICKED_TIMEOUT = Integer.getInteger("runelite.touch.clickTimeout", 10);

    /**
     * Set once the three menu event handlers are registered; until then every tick and tap retries
     * the registration.
     */
    private static boolean truthSubscribed;

    /**
     * Last published frame and its size. snapshot and gpuPublish set the width and height before
     * swapping the array reference, then bump frameSeq so the phone can spot a new frame.
     */
    private static volatile int[] frame;
    private static volatile int frameW;
    private static volatile int frameH;
    private static volatile int frameSeq;

    // Counts every GPU present, including those not published as a frame.
    private static volatile int gpuFrameSeq;

    // Two reusable backbuffers, published by swapping the reference.
    private static int[] bufA;
    private static int[] bufB;
    private static boolean useA = true;
    /**
     * Scene draws since the last armSceneHold. gpuPublish withholds frames until this reaches
     * SCENE_WARMUP.
     */
    private static volatile int sceneDrawCount;
    /** Number of scene draws required before a GPU frame may be published. */
    private static final int SCENE_WARMUP = 6;

    /**
     * Counts one scene draw toward the warmup gate checked by gpuPublish and presentReady.
     */
    public static void noteSceneDraw() {
        sceneDrawCount++;
    }

    /** Re-arms the scene warmup. */
    public static void armSceneHold() {
        // After this reset, gpuPublish keeps counting presents but withholds frames until
        // SCENE_WARMUP more scene draws are noted.
        sceneDrawCount = 0;
    }

    /** True once the scene warmup is met. */
    public static boolean presentReady() {
        return sceneDrawCount >= SCENE_WARMUP;
    }

    // Opt-in PNG dump of a few published GPU frames (-Drunelite.gpuframedump).
    private static final boolean FRAME_DUMP = Boolean.getBoolean("runelite.gpuframedump");

    /**
     * Number of PNGs written so far; maybeDumpFrame stops at 8.
     */
    private static int frameDumpCount;

    /**
     * frameSeq of the last dump attempt, or 0 before the first one; used to space dumps 50 frames
     * apart.
     */
    private static int lastFrameDumpSeq;

    // Synthetic interaction state.
    private static boolean focused;
    /**
     * Canvas that last received a synthetic focus-gained event. A different canvas instance causes
     * focus to be sent again.
     */
    private static Canvas focusedCanvas;
    /**
     * Whether MOUSE_ENTERED has been posted since the last park. parkPointer clears it, so the
     * next move posts MOUSE_ENTERED again.
     */
    private static volatile boolean entered;
    private static boolean pressed;
    /**
     * Button of the touch currently held, so drags and the release use the same button as the
     * press.
     */
    private static int pressButton = MouseEvent.BUTTON1;

    // Held modifier keys, toggled from the phone.
    private static boolean shiftHeld;

    /**
     * Held modifier states, changed only when postModifierHeld actually dispatched the matching
     * key event.
     */
    private static boolean ctrlHeld;
    private static boolean altHeld;

    // Camera drag: pixels -> engine camera units.
    private static final float YAW_UNITS_PER_PX = 12.0f;
    /**
     * Pixels of drag are multiplied by these factors to get engine camera units. Ten pixels of
     * horizontal drag is 120 yaw units, and ten pixels of vertical drag is 96 pitch units. Pitch
     * targets are clamped to PITCH_MIN..PITCH_MAX.
     */
    private static final float PITCH_UNITS_PER_PX = 9.6f;
    private static final int PITCH_MIN = 1024;
    private static final int PITCH_MAX = 3064;
    /**
     * Fractional camera units left over after truncation, carried into the next drag so slow drags
     * still add up.
     */
    private static float yawRemainder;
    private static float pitchRemainder;

    // Held camera rate in pixels per second, turned into drag deltas each tick.
    private static volatile int camHoldDxPerSec;
    /**
     * Held camera rate set by setCameraHold. feedCameraHold turns it into pixel deltas on each
     * tick, and 0,0 stops it.
     */
    private static volatile int camHoldDyPerSec;
    /**
     * Time of the previous hold tick, or 0 when no hold is active; the first tick of a new hold
     * only records the time.
     */
    private static long camHoldLastMs;
    private static float camHoldRemX, camHoldRemY; // sub-unit remainders carried across ticks
    // Pixel deltas from onCameraDrag, consumed on the client thread (getAndSet(0)) so deltas
    // arriving between ticks accumulate.
    private static final AtomicInteger camDragDx = new AtomicInteger();
    /**
     * Pending pixel deltas. Phone calls add to them, and applyCameraDrag drains them on the next
     * tick.
     */
    private static final AtomicInteger camDragDy = new AtomicInteger();

    // Snapshot of "a text input is open", read on the client thread each tick.
    private static volatile boolean textInputOpen;
    // Kind of text input: 0=none, 1=chat input, 2=login username, 3=login password, 4=login TOTP.
    private static volatile int textInputKind;

    // Idle keepalive: after phone UI activity, an off-canvas MOUSE_MOVED is posted (throttled).
    private static final boolean IDLE_KEEPALIVE = Boolean.parseBoolean(System.getProperty("runelite.idleKeepalive", "true"));
    /**
     * Minimum gap between two keepalive moves, in milliseconds.
     */
    private static final long IDLE_KEEPALIVE_THROTTLE_MS = 2000L;
    /**
     * lastNativeUiActivityMs is set by keepAlive and lastKeepalivePostMs by each posted keepalive.
     * A keepalive is due only while the activity time is later than the last post.
     */
    private static volatile long lastNativeUiActivityMs;
    private static volatile long lastKeepalivePostMs;

    // Key-delivery diagnostic: listener set dumped once, first deliveries logged.
    private static boolean keyDiagDone;
    /**
     * Count of logged key deliveries; logging stops after 12.
     */
    private static int keyDeliveries;

    /**
     * Set once TapItemOutlineOverlay is added to the OverlayManager, so it is added once.
     */
    private static volatile boolean tapItemOverlayAdded;

    /**
     * Same as tapItemOverlayAdded, for TapWidgetOutlineOverlay.
     */
    private static volatile boolean tapWidgetOverlayAdded;

    private JavaBridge() {
    }

    /**
     * Reports the runelite.bridge setting read at class load.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Stores the client used by every input, snapshot and getter call.
     */
    public static void register(Client c) {
        client = c;
    }

    /**
     * Stores the client thread used to sequence in-game taps and menu actions. Without it, clicks
     * fall back to immediate synthesis.
     */
    public static void setClientThread(ClientThread ct) {
        clientThread = ct;
    }

    /**
     * Copies the client's backbuffer into an owned array and publishes it.
     */
    public static void snapshot(MainBufferProvider b) {
        // Does nothing when the bridge is off, the provider is missing, or the surface is empty.
        if (!ENABLED || b == null) {
            return;
        }
        final int[] px = b.getPixels();
        final int w = b.getWidth();
        final int h = b.getHeight();
        if (px == null || w <= 0 || h <= 0) {
            return;
        }
        // Pixel count of the surface; for example, a 765x503 canvas gives 384,795 ints.
        final int n = w * h;
        if (px.length < n) {
            return; // never publish a buffer smaller than the advertised surface
        }
        // Writes into the buffer that is not currently published. A consumer holding the previous
        // frame's array is not overwritten by this copy.
        int[] dst = useA ? bufA : bufB;
        if (dst == null || dst.length != n) {
            // First publish (or a canvas resize): allocate this buffer.
            dst = new int[n];
            if (useA) {
                bufA = dst;
            } else {
                bufB = dst;
            }
        }
        // Only the first w*h pixels are copied; a larger source array is accepted and its tail is
        // ignored.
        System.arraycopy(px, 0, dst, 0, n);
        frameW = w;
        frameH = h;
        frame = dst; // publish the fully-copied buffer
        // Bumped after the reference swap, so a reader that sees the new sequence also sees the
        // new array.
        frameSeq++;
        useA = !useA; // flip so the next frame lands in the OTHER buffer
    }

    /**
     * Returns the buffer the GPU path should write the next frame into.
     */
    public static int[] gpuFrameBackBuffer(int w, int h) {
        // Returns the same buffer that the following gpuPublish will publish, because neither
        // method flips useA before the publish. A new size allocates a fresh zero-filled array in
        // that slot, and the other slot is resized on its own turn.
        final int n = w * h;
        int[] dst = useA ? bufA : bufB;
        if (dst == null || dst.length != n) {
            dst = new int[n];
            if (useA) {
                bufA = dst;
            } else {
                bufB = dst;
            }
        }
        return dst;
    }

    /**
     * Counts a GPU present and, once the scene warmup is met, publishes the back buffer.
     */
    public static void gpuPublish(int w, int h) {
        // Every present is counted, even one withheld by the warmup. The counter keeps moving
        // while frameSeq stands still.
        gpuFrameSeq++;
        // Returning before the flip keeps useA unchanged, so the next gpuFrameBackBuffer call
        // hands back the same buffer again.
        if (sceneDrawCount < SCENE_WARMUP) {
            return;
        }
        frameW = w;
        frameH = h;
        // Publishes whatever the caller rendered into the buffer gpuFrameBackBuffer returned, and
        // trusts it to hold w*h pixels.
        frame = useA ? bufA : bufB;
        frameSeq++;
        useA = !useA;
        if (FRAME_DUMP) {
            maybeDumpFrame(w, h);
        }
    }

    /** Writes up to 8 published frames as PNGs, starting at frame 150. */
    private static void maybeDumpFrame(int w, int h) {
        // The first dump happens at the first GPU publish with frameSeq at least 150. With one
        // publish per frame, later dumps fall at 200, 250 and so on, up to 8 files.
        if (frameDumpCount >= 8 || frameSeq < 150) {
            return;
        }
        if (lastFrameDumpSeq != 0 && frameSeq - lastFrameDumpSeq < 50) {
            return; // space dumps ~50 frames apart
        }
        final int[] src = frame;
        if (src == null || src.length < w * h) {
            return;
        }
        // Recorded before writing, so a failed write still counts toward the 50-frame spacing but
        // not toward the 8-file limit.
        lastFrameDumpSeq = frameSeq;
        try {
            // The image is built from a copy of the published array rather than the array itself.
            // TYPE_INT_RGB ignores the top byte of each pixel.
            final int[] copy = Arrays.copyOf(src, w * h);
            final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, w, h, copy, 0, w);
            // Files go to the runelite.gpuframedump.dir property, else to the JVM temp dir, else
            // to the working directory, inside a routec-frames subfolder.
            final String base = System.getProperty("runelite.gpuframedump.dir",
                    System.getProperty("java.io.tmpdir", "."));
            final File dir = new File(base, "routec-frames");
            dir.mkdirs();
            final File out = new File(dir,
                    String.format("gpuframe-%02d-seq%d-%dx%d.png", frameDumpCount, frameSeq, w, h));
            ImageIO.write(img, "png", out);
            frameDumpCount++;
            log.info("[gpuframedump] wrote {} ({}x{})", out.getName(), w, h);
        } catch (final Throwable t) { // never let the diagnostic break the present
            log.warn("[gpuframedump] frame dump failed", t);
        }
    }

    public static int canvasWidth() {
        final Client c = client;
        // 0 before a client is registered.
        return c == null ? 0 : c.getCanvasWidth();
    }

    public static int canvasHeight() {
        final Client c = client;
        return c == null ? 0 : c.getCanvasHeight();
    }

    public static int getFrameWidth() {
        // Size of the last published frame, which can differ from the live canvas size until the
        // next publish.
        return frameW;
    }

    public static int getFrameHeight() {
        return frameH;
    }

    public static int getFrameSeq() {
        // Increases by one on each publish, from either snapshot or gpuPublish.
        return frameSeq;
    }

    public static int getGpuFrameSeq() {
        return gpuFrameSeq;
    }

    /**
     * JVM heap as {@code usedMB/maxMB}.
     */
    public static String heapStats() {
        // Used memory is total minus free, in whole megabytes truncated; for example, 512 MB used
        // of a 2048 MB max gives "512/2048".
        final Runtime r = Runtime.getRuntime();
        final long usedMb = (r.totalMemory() - r.freeMemory()) / (1024L * 1024L);
        final long maxMb = r.maxMemory() / (1024L * 1024L);
        return usedMb + "/" + maxMb;
    }

    public static void devSimulateReconnect(final int seconds) {
        // Delegates to HeadlessLogin with the given duration in seconds.
        HeadlessLogin.startSimulatedReconnect(seconds);
    }

    public static int[] getFramePixels() {
        // Returns the shared published array itself, not a copy, or null before the first publish.
        // Its size matches the frameW and frameH of that publish.
        return frame;
    }

    /** @return the client canvas when the bridge is on and a client is registered */
    private static Canvas liveCanvas() {
        // Every input entry point starts here, so a disabled bridge or a missing client turns
        // those calls into no-ops.
        if (!ENABLED) {
            return null;
        }
        final Client c = client;
        return c == null ? null : c.getCanvas();
    }

    // Focus is delivered once per canvas, straight to the canvas's focus listeners on the EDT.
    private static void ensureFocus(EventQueue q, Canvas canvas) {
        // Sends focus-gained once per canvas instance. The event goes straight to the canvas's
        // focus listeners inside invokeLater rather than through AWT focus handling, so the
        // canvas's client code sees focus even though no real focus change happens.
        if (focused && canvas == focusedCanvas) {
            return;
        }
        focused = true;
        focusedCanvas = canvas;
        final FocusEvent fe = new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null);
        EventQueue.invokeLater(() -> {
            for (final FocusListener l : canvas.getFocusListeners()) {
                l.focusGained(fe);
            }
        });
    }

    /**
     * Delivers a key event directly to the canvas's key listeners on the EDT.
     * The first call logs the canvas's listener set; the first deliveries are logged too.
     */
    static void dispatchKey(final Canvas canvas, final KeyEvent e) {
        // Logs the canvas's listener counts and class names and those of each parent once, on the
        // first key sent, to show which listeners will receive keys.
        if (!keyDiagDone) {
            keyDiagDone = true;
            final StringBuilder sb = new StringBuilder(256);
            sb.append("[keydiag] canvas=").append(canvas.getClass().getName())
                    .append(" key=").append(canvas.getKeyListeners().length)
                    .append(" focus=").append(canvas.getFocusListeners().length)
                    .append(" mouse=").append(canvas.getMouseListeners().length)
                    .append(" focusable=").append(canvas.isFocusable())
                    .append(" displayable=").append(canvas.isDisplayable());
            for (final KeyListener l : canvas.getKeyListeners()) {
                sb.append(" KL:").append(l.getClass().getName());
            }
            for (Container up = canvas.getParent(); up != null; up = up.getParent()) {
                sb.append(" | parent=").append(up.getClass().getName())
                        .append(" key=").append(up.getKeyListeners().length);
                for (final KeyListener l : up.getKeyListeners()) {
                    sb.append(" KL:").append(l.getClass().getName());
                }
            }
            System.out.println(sb);
        }
        // Listeners are called directly on the EDT instead of the event being posted, so delivery
        // does not go through the event queue's key dispatch. A single event object is shared by
        // every listener, so a consume by one is visible to later ones.
        EventQueue.invokeLater(() -> {
            int called = 0;
            for (final KeyListener l : canvas.getKeyListeners()) {
                called++;
                // Event ids other than the three key types are counted as deliveries but call no
                // listener method.
                switch (e.getID()) {
                    case KeyEvent.KEY_TYPED -> l.keyTyped(e);
                    case KeyEvent.KEY_PRESSED -> l.keyPressed(e);
                    case KeyEvent.KEY_RELEASED -> l.keyReleased(e);
                    default -> {
                    }
                }
            }
            // Only the first 12 deliveries are logged, including whether a listener consumed the
            // event.
            if (keyDeliveries < 12) {
                keyDeliveries++;
                System.out.println("[keydiag] delivered id=" + e.getID() + " vk=" + e.getKeyCode()
                        + " char=" + (int) e.getKeyChar() + " -> listeners=" + called
                        + " consumed=" + e.isConsumed());
            }
        });
    }

    /** Ensures focus and posts MOUSE_ENTERED once. */
    private static void primeFocus(EventQueue q, Canvas canvas, long t, int x, int y) {
        // MOUSE_ENTERED is posted only on the first move after start or after a park, so the
        // engine registers the pointer as inside the canvas before it moves.
        ensureFocus(q, canvas);
        if (!entered) {
            q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_ENTERED,
                    t, 0, x, y, 0, false));
            entered = true;
        }
    }

    /**
     * Clears hover by parking the pointer off-canvas.
     */
    public static void clearHover() {
        parkPointer();
    }

    /** Moves the synthetic pointer off-canvas and exits, clearing hover. */
    public static void parkPointer() {
        // Moving to -1,-1 and then exiting takes the engine's pointer off every widget and tile.
        // The exit is stamped one millisecond later to keep the two events in order. Clearing
        // entered makes the next move re-enter.
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t, 0, -1, -1, 0, false));
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_EXITED, t + 1, 0, -1, -1, 0, false));
        entered = false;
        if (TOUCH_DIAG) {
            // In diagnostic mode, the state after the park is logged three idle ticks later.
            parkVerifyFrames = 3;
        }
        log.debug("[touch] parkPointer -> MOVED(-1,-1) + EXITED");
    }

    /** Records phone UI activity for the idle keepalive. */
    public static void keepAlive() {
        // Records the time of the last phone UI activity; maybePostIdleKeepalive posts a move only
        // when this is newer than its last post.
        if (!ENABLED || !IDLE_KEEPALIVE) {
            return;
        }
        lastNativeUiActivityMs = System.currentTimeMillis();
    }

    /**
     * Routes clicks by button and game state. Logged-in left clicks go to the tap settle machine,
     * and logged-in right clicks go to startRightClick; both run on the client thread. Any other
     * case, such as the login screen, a missing client thread or the middle button, is sent at
     * once from the calling thread.
     */
    public static void onClick(final int x, final int y, final int button) {
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final ClientThread ct = clientThread;
        final Client c = client;
        final boolean inGame = ct != null && c != null && c.getGameState() == GameState.LOGGED_IN;
        if (button == MouseEvent.BUTTON1 && inGame) {
            ct.invoke(() -> startLeftTap(canvas, ct, c, x, y));
            return;
        }
        if (button == MouseEvent.BUTTON3 && inGame) {
            ct.invoke(() -> startRightClick(canvas, ct, c, x, y));
            return;
        }
        synthesizeClick(canvas, x, y, button);
    }

    /**
     * The move is posted in this client-thread pass and the press is posted in a later one queued
     * with invokeLater, so the engine has processed the pointer at x,y before the button goes
     * down.
     */
    private static void startRightClick(Canvas canvas, ClientThread ct, Client c, int x, int y) {
        diagGeometry(c, "R", x, y);
        hideClickCross(c);
        postMove(canvas, x, y);
        ct.invokeLater(() -> postClickButtons(canvas, x, y, MouseEvent.BUTTON3));
    }

    /**
     * Runs on the client thread. While the engine menu is open, the tap clicks into it directly
     * and then parks. Otherwise PhoneTouchBridge.snapTap may adjust the point, or return null to
     * drop the tap. A tap arriving while a click awaits its menu event is queued, and a tap during
     * AWAIT_ENGINE restarts the wait at the new point.
     */
    private static void startLeftTap(Canvas canvas, ClientThread ct, Client c, int x, int y) {
        diagGeometry(c, "L", x, y);
        hideClickCross(c);
        ensureTruthSubscribed();
        if (c.isMenuOpen()) {
            // A tap while the engine menu is open selects in it directly.
            postMove(canvas, x, y);
            ct.invokeLater(() -> {
                postClickButtons(canvas, x, y, MouseEvent.BUTTON1);
                ct.invokeLater(JavaBridge::parkPointer);
            });
            return;
        }
        // snapTap returns the possibly adjusted canvas point, or null when the tap should not
        // click; the null case is logged as stopping a fling.
        final int[] snapped = PhoneTouchBridge.snapTap(c, x, y);
        if (snapped == null) {
            log.debug("[slopscape-touch] tap ({},{}) stopped a fling", x, y);
            return;
        }
        final int tx = snapped[0];
        final int ty = snapped[1];
        if (tx != x || ty != y) {
            log.info("[slopscape-touch] tap ({},{}) -> ({},{})", x, y, tx, ty);
        }
        if (tapState == TapState.CLICKED) {
            queuedTap = true;
            queuedX = tx;
            queuedY = ty;
            return;
        }
        beginAwait(canvas, tx, ty);
    }

    /**
     * Resets every settle counter and moves the pointer. The next tapTick calls start counting
     * frames at the new target.
     */
    private static void beginAwait(Canvas canvas, int x, int y) {
        tapX = x;
        tapY = y;
        settleFrames = 0;
        stableFrames = 0;
        lastTailFp = null;
        posMatchFrame = -1;
        tapState = TapState.AWAIT_ENGINE;
        postMove(canvas, x, y);
    }

    /** Per-frame tick on the client thread. */
    public static void tapTick(Client c) {
        // Any throwable from a tick abandons the current tap and the queued one, so one failure
        // cannot leave the machine stuck outside IDLE.
        if (!ENABLED || c == null) {
            return;
        }
        try {
            tapTickImpl(c);
        } catch (Throwable t) {
            tapState = TapState.IDLE;
            queuedTap = false;
            BridgeFaults.note("JavaBridge.tapTick", t);
        }
    }

    /**
     * The camera hold is turned into drag deltas before applyCameraDrag drains them, so a held
     * rate moves the camera on the same tick. The inventory snapshot runs before
     * snapshotReorderPaneBounds, which copies the inventory bounds into its engine pane list.
     */
    private static void tapTickImpl(Client c) {
        feedCameraHold();
        applyCameraDrag(c);
        maybePostIdleKeepalive(c);
        snapshotTextInputOpen(c);
        snapshotInventoryBounds(c);
        VanillaScrollBridge.tick(c);
        snapshotReorderPaneBounds(c);
        snapshotScrollableRects(c);
        ensureTruthSubscribed();
        // While the park-verify countdown runs in IDLE, the tick stops here after the snapshots;
        // nothing below would act in IDLE anyway.
        if (parkVerifyFrames > 0 && tapState == TapState.IDLE) {
            if (--parkVerifyFrames == 0) {
                final Point mp = c.getMouseCanvasPosition();
                log.info("[touchdiag] park-verify: mouse={},{} tail={} (expect off-canvas + Cancel-only)",
                        mp == null ? "?" : mp.getX(), mp == null ? "?" : mp.getY(),
                        tailFingerprint(c));
            }
            return;
        }
        if (tapState == TapState.IDLE) {
            return;
        }
        final Canvas canvas = liveCanvas();
        // Leaving the logged-in state or losing the canvas abandons both the current tap and the
        // queued one.
        if (c.getGameState() != GameState.LOGGED_IN || canvas == null) {
            tapState = TapState.IDLE;
            queuedTap = false;
            return;
        }
        if (tapState == TapState.AWAIT_ENGINE) {
            // An engine menu that opens during the wait ends the tap without clicking, so the
            // press does not land inside that menu.
            if (c.isMenuOpen()) {
                tapState = TapState.IDLE;
                queuedTap = false;
                return;
            }
            settleFrames++;
            final Point mp = c.getMouseCanvasPosition();
            // The engine's own pointer position must equal the target before any reading counts
            // toward stability, since the earlier MOUSE_MOVED may not have been processed yet.
            final boolean posMatch = mp != null && mp.getX() == tapX && mp.getY() == tapY;
            if (posMatch && posMatchFrame < 0) {
                posMatchFrame = settleFrames;
            }
            // The menu tail must stay the same at the tap position for STABLE_NEEDED frames.
            final String fp = tailFingerprint(c);
            // A reading counts only if the pointer is on target and the fingerprint equals the
            // previous tick's. Any mismatch restarts the count with the new fingerprint as the
            // reference.
            if (posMatch && fp.equals(lastTailFp)) {
                stableFrames++;
            } else {
                stableFrames = 0;
                lastTailFp = fp;
            }
            // Clicks when the tail is stable, or once MAX_SETTLE ticks have passed without
            // stability. With the defaults, a target whose menu keeps changing is clicked on the
            // twelfth tick.
            if (stableFrames >= STABLE_NEEDED || settleFrames >= MAX_SETTLE) {
                if (TOUCH_DIAG) {
                    log.info("[touchdiag] L settle: {} frames (posMatch@{}) {} tail={}",
                            settleFrames, posMatchFrame,
                            stableFrames >= STABLE_NEEDED ? "stable" : "TIMEOUT-failopen", fp);
                }
                // The state switches to CLICKED before the press is posted, so the menu event the
                // press causes finds the machine ready for it.
                clickFp = fp;
                clickedFrames = 0;
                tapState = TapState.CLICKED;
                postClickButtons(canvas, tapX, tapY, MouseEvent.BUTTON1);
            }
        } else if (tapState == TapState.CLICKED) {
            clickedFrames++;
            // With no menu event after CLICKED_TIMEOUT ticks, finishTap runs anyway, either
            // starting the queued tap or parking the pointer.
            if (clickedFrames >= CLICKED_TIMEOUT) {
                log.info("[touchdiag] L CLICKED timeout after {} frames \u2014 no MenuOptionClicked/MenuOpened (unexpected)",
                        clickedFrames);
                finishTap();
            }
        }
    }

    /**
     * Registers the three menu handlers at priority 0 on the injected EventBus. If there is no
     * injector yet, or registration throws, the flag stays false and a later tick or tap tries
     * again.
     */
    private static void ensureTruthSubscribed() {
        if (truthSubscribed) {
            return;
        }
        try {
            final Injector inj = RuneLite.getInjector();
            if (inj == null) {
                return;
            }
            final EventBus eb = inj.getInstance(EventBus.class);
            eb.register(MenuOptionClicked.class, JavaBridge::onMenuOptionClicked, 0.0f);
            eb.register(MenuOpened.class, JavaBridge::onMenuOpened, 0.0f);
            eb.register(BeforeMenuRender.class, JavaBridge::onBeforeMenuRender, 0.0f);
            truthSubscribed = true;
            log.info("[touch] truth events subscribed (MenuOptionClicked/MenuOpened/BeforeMenuRender)");
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.ensureTruthSubscribed", ex);
        }
    }

    /**
     * Acts only in CLICKED, so any MenuOptionClicked arriving then is taken as the tap's result.
     * WALK clears the selection outline. Any other real action becomes a widget or scene tap and
     * bumps interactTapSeq. A null type or CANCEL publishes NONE. Every branch ends in finishTap.
     */
    private static void onMenuOptionClicked(MenuOptionClicked ev) {
        if (tapState != TapState.CLICKED) {
            return;
        }
        final Client c = client;
        final ClientThread ct = clientThread;
        final MenuEntry entry = ev.getMenuEntry();
        final MenuAction type = entry == null ? null : entry.getType();
        if (TOUCH_DIAG) {
            final String consumedFp = fingerprint(entry);
            log.info("[touchdiag] L consumed: type={} fp={} predicted={} ({})", type, consumedFp, clickFp,
                    consumedFp.equals(clickFp) ? "MATCH" : "MISMATCH");
        }
        if (type == MenuAction.WALK) {
            selActor = null;
            selObject = null;
            selUntil = 0L;
            publishTapKind(TAP_KIND_WALK, null);
            if (TOUCH_DIAG && c != null && ct != null) {
                final int cx = tapX;
                final int cy = tapY;
                // The walk destination is logged two client-thread passes later, after the engine
                // has acted on the click.
                ct.invokeLater(() -> ct.invokeLater(() -> diagWalkDest(c, cx, cy)));
            }
        } else if (type != null && type != MenuAction.CANCEL) {
            // An entry that carries a widget is a widget tap. Everything else non-walk, such as an
            // NPC, player or object option, is a scene tap.
            if (entry.getWidget() != null) {
                publishTapKind(TAP_KIND_WIDGET, entry);
                armWidgetOutline(entry);
            } else {
                armOutlineFromEntry(c, entry, type);
                publishTapKind(TAP_KIND_SCENE, null);
            }
            interactTapSeq++;
        } else {
            publishTapKind(TAP_KIND_NONE, null);
        }
        finishTap();
    }

    /**
     * tapKindSeq is bumped on every publish, so the phone can see a new result even when the kind
     * repeats.
     */
    private static void publishTapKind(int kind, MenuEntry entry) {
        if (kind == TAP_KIND_WIDGET) {
            final Rectangle b = tightWidgetBounds(entry);
            if (b != null && b.width > 0 && b.height > 0) {
                wbX = b.x;
                wbY = b.y;
                wbW = b.width;
                wbH = b.height;
            } else {
                kind = TAP_KIND_NONE;
            }
        }
        lastTapKind = kind;
        tapKindSeq++;
    }

    /** Bounds of the entry's widget, or of its slot child when that is smaller. */
    private static Rectangle tightWidgetBounds(MenuEntry entry) {
        final Widget w = entry == null ? null : entry.getWidget();
        if (w == null) {
            return null;
        }
        Rectangle best = null;
        try {
            best = w.getBounds();
            final int slot = entry.getParam0();
            if (slot >= 0) {
                final Widget child = w.getChild(slot);
                final Rectangle cb = child == null ? null : child.getBounds();
                if (cb != null && cb.width > 0 && cb.height > 0
                        && (best == null || (long) cb.width * cb.height < (long) best.width * best.height)) {
                    best = cb;
                }
            }
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.tightWidgetBounds", ex);
        }
        return best;
    }

    /**
     * Sprite outline images keyed by sprite id, filled on first use and reused for later taps on
     * the same sprite.
     */
    private static final Map<Integer, BufferedImage> spriteOutlines = new ConcurrentHashMap<>();

    /**
     * When the widget or its param0 child holds an item, the item overlay outlines that item.
     * Otherwise the outline comes from a sprite of the widget. Both are shown until SEL_FLASH_MS
     * from now.
     */
    private static void armWidgetOutline(MenuEntry entry) {
        try {
            final Widget w = entry == null ? null : entry.getWidget();
            if (w == null) {
                return;
            }
            final long until = System.currentTimeMillis() + SEL_FLASH_MS;
            Widget itemW = w;
            final int slot = entry.getParam0();
            if (w.getItemId() < 0 && slot >= 0) {
                final Widget child = w.getChild(slot);
                if (child != null) {
                    itemW = child;
                }
            }
            if (itemW != null && itemW.getItemId() >= 0) {
                ensureTapItemOverlay();
                TapItemOutlineOverlay.arm(itemW, until);
                return;
            }
            armSpriteOutline(w, until);
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.armWidgetOutline", ex);
        }
    }

    /**
     * Prefers the last child that has a sprite and falls back to the widget's own sprite. Nothing
     * is drawn when there is no sprite, no size or no outline image.
     */
    private static void armSpriteOutline(Widget w, long until) {
        final Client c = client;
        if (c == null) {
            return;
        }
        Widget sw = topSpriteChild(w);
        if (sw == null && w.getSpriteId() > 0) {
            sw = w;
        }
        final int spriteId = sw == null ? 0 : sw.getSpriteId();
        if (spriteId <= 0) {
            return;
        }
        final Rectangle b = sw.getBounds();
        if (b == null || b.width <= 0 || b.height <= 0) {
            return;
        }
        final BufferedImage outline = spriteOutline(c, spriteId);
        if (outline == null) {
            return;
        }
        ensureTapWidgetOverlay();
        // Centre the outline on the widget.
        final int x = b.x + (b.width - outline.getWidth()) / 2;
        final int y = b.y + (b.height - outline.getHeight()) / 2;
        TapWidgetOutlineOverlay.arm(outline, x, y, until);
    }

    /** Last child with a sprite, across all child lists. */
    private static Widget topSpriteChild(Widget w) {
        // Scans four child lists in the order children, dynamic, static, nested, and keeps the
        // last sprite child found. A match in a later list replaces one from an earlier list.
        Widget top = null;
        final Widget[][] groups = {w.getChildren(), w.getDynamicChildren(), w.getStaticChildren(), w.getNestedChildren()};
        for (final Widget[] kids : groups) {
            if (kids == null) {
                continue;
            }
            for (final Widget k : kids) {
                if (k != null && k.getSpriteId() > 0) {
                    top = k;
                }
            }
        }
        return top;
    }

    /**
     * Builds the outline from the first frame of the sprite archive entry in SEL_OUTLINE colour.
     * Only non-null results are cached, so a failed build is retried on the next tap.
     */
    private static BufferedImage spriteOutline(Client c, int spriteId) {
        final BufferedImage cached = spriteOutlines.get(spriteId);
        if (cached != null) {
            return cached;
        }
        try {
            final SpritePixels[] sp = c.getSprites(c.getIndexSprites(), spriteId, 0);
            if (sp == null || sp.length == 0 || sp[0] == null) {
                return null;
            }
            final BufferedImage out = sp[0].toBufferedOutline(SEL_OUTLINE);
            if (out != null) {
                spriteOutlines.put(spriteId, out);
            }
            return out;
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.spriteOutline", ex);
            return null;
        }
    }

    /**
     * Adds the overlay to the OverlayManager once; while the injector is missing or adding fails,
     * each call tries again.
     */
    private static void ensureTapItemOverlay() {
        if (tapItemOverlayAdded) {
            return;
        }
        try {
            final Injector inj = RuneLite.getInjector();
            if (inj == null) {
                return;
            }
            inj.getInstance(OverlayManager.class).add(inj.getInstance(TapItemOutlineOverlay.class));
            tapItemOverlayAdded = true;
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.ensureTapItemOverlay", ex);
        }
    }

    /**
     * Same one-time registration, for the widget sprite overlay.
     */
    private static void ensureTapWidgetOverlay() {
        if (tapWidgetOverlayAdded) {
            return;
        }
        try {
            final Injector inj = RuneLite.getInjector();
            if (inj == null) {
                return;
            }
            inj.getInstance(OverlayManager.class).add(inj.getInstance(TapWidgetOutlineOverlay.class));
            tapWidgetOverlayAdded = true;
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.ensureTapWidgetOverlay", ex);
        }
    }

    public static int getTapKindSeq() {
        // Increases on each published tap result; compare it with the last seen value to detect a
        // new tap.
        return tapKindSeq;
    }

    public static int getLastTapKind() {
        return lastTapKind;
    }

    /** Last widget bounds packed as 16-bit x, y, width, height (high to low). */
    public static long getLastWidgetBounds() {
        // Each field keeps its low 16 bits. For example, x=10, y=20, w=30, h=40 packs as
        // 0x000A0014001E0028. A negative value or one above 65535 does not survive the round trip.
        return (long) (wbX & 0xffff) << 48 | (long) (wbY & 0xffff) << 32 | (long) (wbW & 0xffff) << 16 | wbH & 0xffff;
    }

    /**
     * The tap opened the engine menu instead of acting. The machine goes straight to IDLE without
     * parking, so the pointer stays over the opened menu, and any queued tap is dropped.
     */
    private static void onMenuOpened(MenuOpened ev) {
        if (tapState != TapState.CLICKED) {
            return;
        }
        if (TOUCH_DIAG) {
            log.info("[touchdiag] L click force-opened the engine menu -> native menu flow");
        }
        queuedTap = false;
        tapState = TapState.IDLE;
    }

    /**
     * Starts true. While true, every BeforeMenuRender is consumed, which suppresses the engine's
     * own menu drawing.
     */
    private static volatile boolean menuRenderSuppressed = true;

    public static void setMenuRenderSuppressed(boolean suppressed) {
        menuRenderSuppressed = suppressed;
    }

    private static void onBeforeMenuRender(BeforeMenuRender ev) {
        if (menuRenderSuppressed) {
            ev.consume();
        }
    }

    /**
     * A queued tap goes straight into AWAIT_ENGINE without parking, since its own move replaces
     * the pointer position. Otherwise the machine returns to IDLE and the pointer is parked on a
     * later client-thread pass, or at once when there is no client thread.
     */
    private static void finishTap() {
        final Canvas canvas = liveCanvas();
        if (queuedTap && canvas != null) {
            queuedTap = false;
            beginAwait(canvas, queuedX, queuedY);
            return;
        }
        queuedTap = false;
        tapState = TapState.IDLE;
        final ClientThread ct = clientThread;
        if (ct != null) {
            ct.invokeLater(JavaBridge::parkPointer);
        } else {
            parkPointer();
        }
    }

    /**
     * An entry's actor takes precedence. Failing that, only the game-object option types,
     * including a widget used on a game object, search the tile for the object. Other scene
     * actions arm no outline.
     */
    private static void armOutlineFromEntry(Client c, MenuEntry entry, MenuAction type) {
        try {
            final Actor actor = entry.getActor();
            if (actor != null) {
                armEntityOutline(actor, null);
                return;
            }
            switch (type) {
                case GAME_OBJECT_FIRST_OPTION:
                case GAME_OBJECT_SECOND_OPTION:
                case GAME_OBJECT_THIRD_OPTION:
                case GAME_OBJECT_FOURTH_OPTION:
                case GAME_OBJECT_FIFTH_OPTION:
                case WIDGET_TARGET_ON_GAME_OBJECT: {
                    final TileObject o = findTileObject(c, entry.getWorldViewId(), entry.getParam0(), entry.getParam1(),
                            entry.getIdentifier());
                    if (o != null) {
                        armEntityOutline(null, o);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.armOutlineFromEntry", ex);
        }
    }

    /**
     * Treats param0 and param1 as scene tile coordinates and the identifier as the object id. Any
     * out-of-range plane or coordinate returns null.
     */
    private static TileObject findTileObject(Client c, int worldId, int x, int y, int id) {
        if (c == null) {
            return null;
        }
        final WorldView wv = c.getWorldView(worldId);
        if (wv == null) {
            return null;
        }
        // Extended tiles of the top-level world view (id -1) are offset by 40.
        final int offset = worldId == -1 ? 40 : 0;
        // For example, param0=50 and param1=60 in the top-level view read extended tile
        // [plane][90][100]; in any other world view they read [plane][50][60].
        final int sx = x + offset;
        final int sy = y + offset;
        final Scene scene = wv.getScene();
        final Tile[][][] tiles = scene == null ? null : scene.getExtendedTiles();
        final int plane = wv.getPlane();
        if (tiles == null || plane < 0 || plane >= tiles.length || sx < 0 || sx >= tiles[plane].length || sy < 0
                || sy >= tiles[plane][sx].length) {
            return null;
        }
        final Tile tile = tiles[plane][sx][sy];
        if (tile == null) {
            return null;
        }
        // Search order on the tile: game objects, then the wall, the decorative object and the
        // ground object. The first id match wins.
        for (final GameObject gameObject : tile.getGameObjects()) {
            if (gameObject != null && gameObject.getId() == id) {
                return gameObject;
            }
        }
        final WallObject wallObject = tile.getWallObject();
        if (wallObject != null && wallObject.getId() == id) {
            return wallObject;
        }
        final DecorativeObject decorativeObject = tile.getDecorativeObject();
        if (decorativeObject != null && decorativeObject.getId() == id) {
            return decorativeObject;
        }
        final GroundObject groundObject = tile.getGroundObject();
        if (groundObject != null && groundObject.getId() == id) {
            return groundObject;
        }
        return null;
    }

    /**
     * Seven entry fields joined with '|'. Two entries that agree on option, target, type,
     * identifier, params and item id produce equal strings.
     */
    private static String fingerprint(MenuEntry e) {
        if (e == null) {
            return "EMPTY";
        }
        return e.getOption() + "|" + e.getTarget() + "|" + e.getType() + "|" + e.getIdentifier() + "|" + e.getParam0()
                + "|" + e.getParam1() + "|" + e.getItemId();
    }

    /** Fingerprint of the last menu entry (the left-click action). */
    private static String tailFingerprint(Client c) {
        // Returns "EMPTY" for no entries and "ERR" when the read throws. Two ticks in a row
        // returning ERR compare equal, so a persistently failing read can still count as stable.
        try {
            final MenuEntry[] e = c.getMenu().getMenuEntries();
            return e != null && e.length != 0 ? fingerprint(e[e.length - 1]) : "EMPTY";
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.tailFingerprint", ex);
            return "ERR";
        }
    }

    /**
     * Exactly one of the two is expected to be non-null. drawSelection draws the actor when both
     * are set.
     */
    private static void armEntityOutline(Actor actor, TileObject object) {
        selActor = actor;
        selObject = object;
        selUntil = System.currentTimeMillis() + SEL_FLASH_MS;
    }

    /**
     * Diagnostic only: logs the engine's walk destination and the player's scene tile next to the
     * tap point.
     */
    private static void diagWalkDest(Client c, int clickX, int clickY) {
        try {
            final LocalPoint dst = c.getLocalDestinationLocation();
            final Player me = c.getLocalPlayer();
            final LocalPoint mine = me == null ? null : me.getLocalLocation();
            log.info("[touchdiag] walkDest click={},{} dest={} player={}", clickX, clickY,
                    dst == null ? "null" : dst.getSceneX() + "," + dst.getSceneY(),
                    mine == null ? "null" : mine.getSceneX() + "," + mine.getSceneY());
        } catch (RuntimeException e) {
        }
    }

    /**
     * Looked up lazily from the injector. While the injector is missing or lookup fails, it
     * returns null and the next call tries again.
     */
    private static ModelOutlineRenderer outliner() {
        if (outliner == null) {
            final Injector inj = RuneLite.getInjector();
            if (inj != null) {
                try {
                    outliner = inj.getInstance(ModelOutlineRenderer.class);
                } catch (RuntimeException ex) {
                    BridgeFaults.note("JavaBridge.outliner", ex);
                }
            }
        }
        return outliner;
    }

    /**
     * Shared outline colour for scene, item and sprite selections, slightly translucent (alpha
     * 235).
     */
    private static final Color SEL_OUTLINE = new Color(60, 224, 255, 235);

    /** Draws the selection outline while it is armed. */
    public static void drawSelection(Client c) {
        // Each frame before expiry draws a 2-pixel outline with feather 4 around the selected
        // actor or object. The first frame after expiry drops both references.
        if (!ENABLED || c == null) {
            return;
        }
        try {
            if (System.currentTimeMillis() < selUntil) {
                final ModelOutlineRenderer o = outliner();
                if (o != null) {
                    if (selActor != null) {
                        o.drawOutline(selActor, 2, SEL_OUTLINE, 4);
                    } else if (selObject != null) {
                        o.drawOutline(selObject, 2, SEL_OUTLINE, 4);
                    }
                }
            } else {
                selActor = null;
                selObject = null;
            }
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.drawSelection", ex);
        }
    }

    /** Click at the exact point, without the tap settle machine. */
    public static void onClickPrecise(final int x, final int y, final int button) {
        // Clicks exactly at x,y, with no snapping, settling, queueing or parking afterwards. The
        // move and the press are still split across two client-thread passes when logged in.
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final ClientThread ct = clientThread;
        final Client c = client;
        if (button == MouseEvent.BUTTON1 && ct != null && c != null && c.getGameState() == GameState.LOGGED_IN) {
            ct.invoke(() -> {
                postMove(canvas, x, y);
                ct.invokeLater(() -> postClickButtons(canvas, x, y, MouseEvent.BUTTON1));
            });
            return;
        }
        synthesizeClick(canvas, x, y, button);
    }

    /**
     * Works in any game state. Moves to the point, clicks in a later pass and parks after that;
     * typically used to pick a row in the open menu.
     */
    public static void selectMenuPoint(final int x, final int y) {
        final Canvas canvas = liveCanvas();
        final ClientThread ct = clientThread;
        if (canvas == null || ct == null) {
            return;
        }
        ct.invoke(() -> {
            postMove(canvas, x, y);
            ct.invokeLater(() -> {
                postClickButtons(canvas, x, y, MouseEvent.BUTTON1);
                ct.invokeLater(JavaBridge::parkPointer);
            });
        });
    }

    /**
     * Invokes an entry of the open menu. parentDisplayIndex counts from the top of the
     * displayed menu; childIndex selects a submenu entry, or is negative for the parent itself.
     */
    public static void invokeMenuEntry(final int parentDisplayIndex, final int childIndex) {
        // Acts only if the menu is still open when the queued task runs. Displayed rows are the
        // entry array in reverse: with 5 entries, parentDisplayIndex 0 is e[4] and 4 is e[0];
        // anything outside that range is ignored. A non-negative childIndex picks from the entry's
        // submenu.
        final ClientThread ct = clientThread;
        final Client c = client;
        if (ct == null || c == null) {
            return;
        }
        ct.invokeLater(() -> {
            try {
                if (!c.isMenuOpen()) {
                    return;
                }
                final MenuEntry[] e = c.getMenuEntries();
                final int count = e == null ? 0 : e.length;
                final int pIdx = count - 1 - parentDisplayIndex;
                if (pIdx < 0 || pIdx >= count) {
                    return;
                }
                final MenuEntry target;
                if (childIndex < 0) {
                    target = e[pIdx];
                } else {
                    final Menu sub = e[pIdx].getSubMenu();
                    if (sub == null) {
                        return;
                    }
                    final MenuEntry[] kids = sub.getMenuEntries();
                    if (kids == null || childIndex >= kids.length) {
                        return;
                    }
                    target = kids[childIndex];
                }
                // An entry with its own onClick consumer is run through it; otherwise the entry's
                // fields are replayed through client.menuAction.
                final Consumer<MenuEntry> cb = target.onClick();
                if (cb != null) {
                    cb.accept(target);
                } else {
                    c.menuAction(target.getParam0(), target.getParam1(), target.getType(), target.getIdentifier(),
                            target.getItemId(), target.getOption(), target.getTarget());
                }
            } catch (RuntimeException ex) {
                BridgeFaults.note("JavaBridge.invokeMenuEntry", ex);
            }
        });
    }

    /**
     * Posts the move and the full click back to back from the calling thread, with no wait for the
     * engine to see the move first.
     */
    private static void synthesizeClick(Canvas canvas, int x, int y, int awtButton) {
        postMove(canvas, x, y);
        postClickButtons(canvas, x, y, awtButton);
    }

    /**
     * MOUSE_MOVED is stamped one millisecond after a possible MOUSE_ENTERED from primeFocus,
     * keeping the two in order.
     */
    private static void postMove(Canvas canvas, int x, int y) {
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        primeFocus(q, canvas, t, x, y);
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t + 1, 0, x, y, 0, false));
    }

    /**
     * Press, release and click are stamped t, t+1 and t+2. Only the press carries the down mask;
     * buttons other than 2 and 3 use the BUTTON1 mask.
     */
    private static void postClickButtons(Canvas canvas, int x, int y, int awtButton) {
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        final int downMask = awtButton == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK
                : awtButton == MouseEvent.BUTTON2 ? InputEvent.BUTTON2_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, downMask, x, y, 1, false, awtButton));
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 1, 0, x, y, 1, false, awtButton));
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, t + 2, 0, x, y, 1, false, awtButton));
    }

    /**
     * Used only by diagnostics. A negative offset, an empty viewport or a failing read counts as
     * outside; the right and bottom edges are excluded.
     */
    private static boolean inWorldViewport(Client c, int x, int y) {
        final int vx;
        final int vy;
        final int vw;
        final int vh;
        try {
            vx = c.getViewportXOffset();
            vy = c.getViewportYOffset();
            vw = c.getViewportWidth();
            vh = c.getViewportHeight();
            if (vx < 0 || vy < 0 || vw <= 0 || vh <= 0) {
                return false;
            }
        } catch (RuntimeException ex) {
            return false;
        }
        return x >= vx && x < vx + vw && y >= vy && y < vy + vh;
    }

    public static int getInteractTapSeq() {
        // Increases each time a tap resolves to a scene or widget action, so the phone can react
        // to interactions but not to walks.
        return interactTapSeq;
    }

    /**
     * Posts a hover move, entering the canvas first if needed; no button state is involved.
     */
    public static void onMove(final int x, final int y) {
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        primeFocus(q, canvas, t, x, y);
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t + 1, 0, x, y, 0, false));
    }

    /**
     * A zero rotation is ignored. The event uses the rotation's magnitude as the scroll amount and
     * its sign as the direction.
     */
    public static void onWheel(final int x, final int y, final int rotation) {
        final Canvas canvas = liveCanvas();
        if (canvas == null || rotation == 0) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        primeFocus(q, canvas, t, x, y);
        q.postEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL, t + 1, 0, x, y, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, Math.abs(rotation), rotation));
    }

    /**
     * Only adds to the pending deltas; the camera moves on the next tapTick, and several calls
     * between ticks add together.
     */
    public static void onCameraDrag(final int dxPixels, final int dyPixels) {
        if (!ENABLED || client == null) {
            return;
        }
        camDragDx.addAndGet(dxPixels);
        camDragDy.addAndGet(dyPixels);
    }

    /**
     * Sets the continuous camera rate in pixels per second; 0,0 stops it and clears the leftovers
     * on the next tick.
     */
    public static void setCameraHold(final int dxPixelsPerSec, final int dyPixelsPerSec) {
        camHoldDxPerSec = dxPixelsPerSec;
        camHoldDyPerSec = dyPixelsPerSec;
    }

    /**
     * Turns the held rate into whole pixels per tick and keeps the fractions. At 30 px/s with 20
     * ms ticks, the first tick gives 0.6 and adds nothing; the next gives 1.2, adds 1 and keeps
     * 0.2. The gap is capped at 250 ms, so a stall adds at most a quarter second's worth.
     */
    private static void feedCameraHold() {
        final int rx = camHoldDxPerSec;
        final int ry = camHoldDyPerSec;
        final long now = System.currentTimeMillis();
        if (rx == 0 && ry == 0) {
            camHoldLastMs = 0L;
            camHoldRemX = 0.0f;
            camHoldRemY = 0.0f;
            return;
        }
        if (camHoldLastMs == 0L) {
            camHoldLastMs = now;
            return;
        }
        float dt = (now - camHoldLastMs) / 1000.0f;
        camHoldLastMs = now;
        if (dt > 0.25f) {
            dt = 0.25f; // cap a long gap between ticks
        }
        final float fx = rx * dt + camHoldRemX;
        // Casting truncates toward zero, so negative rates keep negative remainders and both
        // directions accumulate the same way.
        final int ix = (int) fx;
        camHoldRemX = fx - ix;
        final float fy = ry * dt + camHoldRemY;
        final int iy = (int) fy;
        camHoldRemY = fy - iy;
        if (ix != 0) {
            camDragDx.addAndGet(ix);
        }
        if (iy != 0) {
            camDragDy.addAndGet(iy);
        }
    }

    /**
     * Deltas are drained before the game-state check, so drags made while logged out are discarded
     * rather than applied later.
     */
    private static void applyCameraDrag(Client c) {
        final int dxPixels = camDragDx.getAndSet(0);
        final int dyPixels = camDragDy.getAndSet(0);
        if (dxPixels == 0 && dyPixels == 0 || c.getGameState() != GameState.LOGGED_IN) {
            return;
        }
        final float yawF = dxPixels * YAW_UNITS_PER_PX + yawRemainder;
        final int yawStep = (int) yawF;
        yawRemainder = yawF - yawStep;
        if (yawStep != 0) {
            // Adds before masking, which wraps yaw into 0..16383. For example, a target of 16380
            // plus 60 gives 56.
            c.setCameraYawTarget(c.getCameraYawTarget() + yawStep & 0x3fff);
        }
        final float pitchF = dyPixels * PITCH_UNITS_PER_PX + pitchRemainder;
        final int pitchStep = (int) pitchF;
        pitchRemainder = pitchF - pitchStep;
        if (pitchStep != 0) {
            // Dragging down (positive dy) lowers the pitch target; the result is clamped to
            // 1024..3064.
            int p = c.getCameraPitchTarget() - pitchStep;
            p = Math.max(PITCH_MIN, Math.min(PITCH_MAX, p));
            c.setCameraPitchTarget(p);
        }
    }

    /**
     * Posts an off-canvas move only when there has been phone UI activity since the last
     * keepalive. It also requires being logged in, no open menu, no tap in flight or queued, no
     * text input, and at least 2 seconds since the last post.
     */
    private static void maybePostIdleKeepalive(Client c) {
        if (!ENABLED || !IDLE_KEEPALIVE) {
            return;
        }
        final long activity = lastNativeUiActivityMs;
        if (activity <= lastKeepalivePostMs) {
            return;
        }
        if (c.getGameState() != GameState.LOGGED_IN || c.isMenuOpen() || tapState != TapState.IDLE || queuedTap
                || textInputOpen) {
            return;
        }
        final long now = System.currentTimeMillis();
        if (now - lastKeepalivePostMs < IDLE_KEEPALIVE_THROTTLE_MS) {
            return;
        }
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        // Unlike parkPointer, this sends no MOUSE_EXITED and leaves the entered flag alone.
        q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, now, 0, -1, -1, 0, false));
        lastKeepalivePostMs = now;
        log.debug("[touch] idle keepAlive -> MOUSE_MOVED(-1,-1)");
    }

    /**
     * Each character becomes press, typed and release, using the extended key code for that
     * character. Timestamps advance by 3 per character so events keep their order across the
     * string. Only the delivery is deferred to the EDT.
     */
    public static void onText(final String s) {
        final Canvas canvas = liveCanvas();
        if (canvas == null || s == null || s.isEmpty()) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long t = System.currentTimeMillis();
        ensureFocus(q, canvas);
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            final int vk = KeyEvent.getExtendedKeyCodeForChar(ch);
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, t, 0, vk, ch));
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_TYPED, t + 1, 0, KeyEvent.VK_UNDEFINED, ch));
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, t + 2, 0, vk, ch));
            t += 3;
        }
    }

    public static boolean isTextInputOpen() {
        // Every poll also notifies PhoneAudio, even when the bridge is off.
        PhoneAudio.shellPolled();
        return ENABLED && textInputOpen;
    }

    public static int getTextInputKind() {
        // 0 when the bridge is off; otherwise the kind from the last tick's snapshot.
        return ENABLED ? textInputKind : 0;
    }

    /**
     * Checks run in order, and the first match sets the kind: chat input type, then a focused
     * input field widget, then the login credential or authenticator screen, then HudVeneerBridge
     * typing. Each inner failure is noted and treated as no match.
     */
    private static void snapshotTextInputOpen(Client c) {
        try {
            // VarClientInt 5: chatbox input type
            boolean want = c.getVarcIntValue(5) != 0;
            int kind = want ? 1 : 0;
            if (!want) {
                try {
                    want = c.getFocusedInputFieldWidget() != null;
                    if (want) {
                        kind = 1;
                    }
                } catch (RuntimeException ex) {
                    BridgeFaults.note("JavaBridge.snapshotTextInputOpen", ex);
                }
            }
            if (!want) {
                try {
                    final GameState gs = c.getGameState();
                    if (gs == GameState.LOGIN_SCREEN || gs == GameState.LOGIN_SCREEN_AUTHENTICATOR) {
                        // Login index 2: credentials form, 4: authenticator code.
                        final int li = c.getLoginIndex();
                        want = li == 2 || li == 4;
                        if (li == 2) {
                            // On the credentials form, login field 1 maps to the password kind and
                            // any other field to the username kind.
                            kind = c.getCurrentLoginField() == 1 ? 3 : 2;
                        } else if (li == 4) {
                            kind = 4;
                        }
                    }
                } catch (RuntimeException ex) {
                    BridgeFaults.note("JavaBridge.snapshotTextInputOpen", ex);
                }
            }
            if (!want && HudVeneerBridge.isSlopTyping()) {
                want = true;
                kind = 1;
            }
            textInputOpen = want;
            textInputKind = want ? kind : 0;
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.snapshotTextInputOpen", ex);
        }
    }

    /**
     * Inventory bounds in canvas pixels. When the widget is not shown, only invX and invW are
     * reset, so invY and invH keep their last values.
     */
    private static volatile int invX = -1;
    private static volatile int invY = -1;
    private static volatile int invW = 0;
    private static volatile int invH = 0;

    /** Caches the inventory widget's bounds each tick; x=-1, width=0 when it is not shown. */
    private static void snapshotInventoryBounds(Client c) {
        try {
            // Inventory container widget (group 149, child 0).
            final Widget w = c.getWidget(9764864);
            if (w != null && !w.isHidden()) {
                final Rectangle b = w.getBounds();
                if (b != null && b.width > 0 && b.height > 0 && b.x >= 0 && b.y >= 0) {
                    invX = b.x;
                    invY = b.y;
                    invW = b.width;
                    invH = b.height;
                    return;
                }
            }
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.snapshotInventoryBounds", ex);
        }
        invX = -1;
        invW = 0;
    }

    /** [x, y, width, height] of the inventory (x=-1 when hidden). */
    public static int[] getInventoryBounds() {
        // Returns a fresh array on each call, read field by field, so the four values may come
        // from different ticks.
        return new int[]{invX, invY, invW, invH};
    }

    // Packed widget ids of the reorder panes.
    private static final int[] REORDER_PANE_WIDGETS = {35454979, 14286851, 786444};
    /**
     * Shared zero-length result for when nothing is visible or a snapshot failed.
     */
    private static final int[] EMPTY_BOUNDS = new int[0];
    /**
     * Engine reorder panes, then vanilla scroll panes, then phone window panes, as flat x,y,w,h
     * groups. The inventory is not included here.
     */
    private static volatile int[] reorderPaneBounds = EMPTY_BOUNDS;
    // Engine reorder panes followed by the inventory bounds, handed to VanillaScrollBridge.touch.
    private static volatile int[] enginePaneBounds = EMPTY_BOUNDS;

    /** Capacity of [scrollableRects], in rectangles. */
    private static final int MAX_SCROLLABLE_RECTS = 16;

    /** Snapshots [x,y,w,h,...] of the visible reorder panes, vanilla scroll panes and phone windows. */
    private static void snapshotReorderPaneBounds(Client c) {
        // Only panes with positive size and non-negative origin are kept. enginePaneBounds holds
        // the kept panes plus the current inventory bounds as the last four ints; with one visible
        // pane that is 8 ints. With none it is just the inventory, including the -1 x when the
        // inventory is hidden.
        try {
            int[] out = null;
            int n = 0;
            for (final int widgetId : REORDER_PANE_WIDGETS) {
                final Widget w = c.getWidget(widgetId);
                if (w == null || w.isHidden()) {
                    continue;
                }
                final Rectangle b = w.getBounds();
                if (b != null && b.width > 0 && b.height > 0 && b.x >= 0 && b.y >= 0) {
                    if (out == null) {
                        out = new int[REORDER_PANE_WIDGETS.length * 4];
                    }
                    out[n++] = b.x;
                    out[n++] = b.y;
                    out[n++] = b.width;
                    out[n++] = b.height;
                }
            }
            // copyOf trims unused pane slots and adds four trailing zeros, which the inventory
            // bounds then overwrite.
            int[] engine = out == null ? new int[4] : Arrays.copyOf(out, n + 4);
            System.arraycopy(new int[]{invX, invY, invW, invH}, 0, engine, engine.length - 4, 4);
            enginePaneBounds = engine;
            final int[] vanilla = VanillaScrollBridge.snapshot(c);
            final int[] slop = PhoneTouchBridge.windowPanes();
            if (vanilla.length + slop.length > 0) {
                int[] all = new int[n + vanilla.length + slop.length];
                if (out != null) {
                    System.arraycopy(out, 0, all, 0, n);
                }
                System.arraycopy(vanilla, 0, all, n, vanilla.length);
                System.arraycopy(slop, 0, all, n + vanilla.length, slop.length);
                out = all;
                n = all.length;
            }
            // Trimmed to the filled length, or the shared empty array when no pane of any kind was
            // found.
            reorderPaneBounds = out == null ? EMPTY_BOUNDS : (n == out.length ? out : Arrays.copyOf(out, n));
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.snapshotReorderPaneBounds", ex);
            reorderPaneBounds = EMPTY_BOUNDS;
            enginePaneBounds = EMPTY_BOUNDS;
        }
    }

    public static int[] getReorderPaneBounds() {
        return reorderPaneBounds;
    }

    // [x,y,w,h,...] of visible widgets whose scroll height exceeds their height.
    private static volatile int[] scrollableRects = EMPTY_BOUNDS;

    /**
     * Collects at most 16 rectangles (64 ints), with a shared budget of 6000 widget visits across
     * all roots and depth capped at 24. The counter lives in a one-element array so the recursion
     * can update it.
     */
    private static void snapshotScrollableRects(Client c) {
        try {
            final var roots = c.getWidgetRoots();
            int[] out = null;
            final int[] n = {0};
            if (roots != null) {
                out = new int[MAX_SCROLLABLE_RECTS * 4];
                final int[] budget = {6000}; // node visit cap for the widget tree walk
                for (final Widget root : roots) {
                    collectScrollable(root, out, n, 0, budget);
                    if (n[0] >= out.length) {
                        break;
                    }
                }
            }
            scrollableRects = (out == null || n[0] == 0) ? EMPTY_BOUNDS
                    : (n[0] == out.length ? out : Arrays.copyOf(out, n[0]));
        } catch (RuntimeException ex) {
            BridgeFaults.note("JavaBridge.snapshotScrollableRects", ex);
            scrollableRects = EMPTY_BOUNDS;
        }
    }

    /** Walks the widget tree, collecting the bounds of visible scrollable widgets. */
    private static void collectScrollable(final Widget w, final int[] out, final int[] n,
                                          final int depth, final int[] budget) {
        // The budget is decremented on every visit, including visits that then return. A hidden
        // widget prunes its whole subtree.
        if (w == null || depth > 24 || budget[0]-- <= 0 || n[0] >= out.length || w.isHidden()) {
            return;
        }
        final Rectangle b = w.getBounds();
        // Scrollable means its scroll height is greater than its visible height. Off-canvas or
        // empty bounds are skipped, but the children are still walked.
        if (b != null && b.width > 0 && b.height > 0 && b.x >= 0 && b.y >= 0
                && w.getHeight() > 0 && w.getScrollHeight() > w.getHeight()) {
            out[n[0]++] = b.x;
            out[n[0]++] = b.y;
            out[n[0]++] = b.width;
            out[n[0]++] = b.height;
        }
        // Walks static, dynamic and nested children; the plain child list is not visited here.
        collectScrollableChildren(w.getStaticChildren(), out, n, depth, budget);
        collectScrollableChildren(w.getDynamicChildren(), out, n, depth, budget);
        collectScrollableChildren(w.getNestedChildren(), out, n, depth, budget);
    }

    private static void collectScrollableChildren(final Widget[] kids, final int[] out, final int[] n,
                                                  final int depth, final int[] budget) {
        if (kids == null) {
            return;
        }
        for (final Widget k : kids) {
            // Stops at once when the output is full or the visit budget is used up.
            if (n[0] >= out.length || budget[0] <= 0) {
                return;
            }
            collectScrollable(k, out, n, depth + 1, budget);
        }
    }

    public static int[] getScrollableRects() {
        // Rectangles from the last tick's snapshot, shared as-is with the caller.
        return scrollableRects;
    }

    /** Whether a visible scrollable widget contains the given canvas point. */
    public static boolean isEngineScrollableAt(final int x, final int y) {
        // Walks the live widget tree on each call with a fresh 6000-visit budget, instead of using
        // the cached rectangles. Any throwable is noted and treated as no match.
        final Client c = client;
        if (c == null) {
            return false;
        }
        try {
            final var roots = c.getWidgetRoots();
            if (roots != null) {
                final int[] budget = {6000};
                for (final Widget root : roots) {
                    if (scrollableUnder(root, x, y, 0, budget)) {
                        return true;
                    }
                }
            }
        } catch (final Throwable t) {
            BridgeFaults.note("JavaBridge.isEngineScrollableAt", t);
        }
        return false;
    }

    /**
     * A subtree is searched even when its parent does not contain the point, since child bounds
     * are checked on their own. Unlike the collector, there is no check on the origin being
     * non-negative.
     */
    private static boolean scrollableUnder(final Widget w, final int x, final int y,
                                           final int depth, final int[] budget) {
        if (w == null || depth > 24 || budget[0]-- <= 0 || w.isHidden()) {
            return false;
        }
        final Rectangle b = w.getBounds();
        if (b != null && b.contains(x, y) && w.getHeight() > 0 && w.getScrollHeight() > w.getHeight()) {
            return true;
        }
        return scrollableChild(w.getStaticChildren(), x, y, depth, budget)
                || scrollableChild(w.getDynamicChildren(), x, y, depth, budget)
                || scrollableChild(w.getNestedChildren(), x, y, depth, budget);
    }

    private static boolean scrollableChild(final Widget[] kids, final int x, final int y,
                                           final int depth, final int[] budget) {
        if (kids == null) {
            return false;
        }
        for (final Widget k : kids) {
            if (scrollableUnder(k, x, y, depth + 1, budget)) {
                return true;
            }
        }
        return false;
    }

    /** Sends a key press, typed (for keys with a character) and release to the canvas. */
    public static void onKeyStroke(final int vk) {
        // Maps a few keys to characters. Backspace, enter, tab and space map to their control
        // characters; VK_0..VK_9 equal '0'..'9'; VK_A..VK_Z equal 'A'..'Z' and are lowercased, so
        // 65 gives 'a'. Any other key gets no character and sends no KEY_TYPED.
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        long t = System.currentTimeMillis();
        ensureFocus(q, canvas);
        char kc = KeyEvent.CHAR_UNDEFINED;
        if (vk == KeyEvent.VK_BACK_SPACE) {
            kc = '\b';
        } else if (vk == KeyEvent.VK_ENTER) {
            kc = '\n';
        } else if (vk == KeyEvent.VK_TAB) {
            kc = '\t';
        } else if (vk == KeyEvent.VK_SPACE) {
            kc = ' ';
        } else if (vk >= KeyEvent.VK_0 && vk <= KeyEvent.VK_9) {
            kc = (char) vk;
        } else if (vk >= KeyEvent.VK_A && vk <= KeyEvent.VK_Z) {
            kc = Character.toLowerCase((char) vk);
        }
        dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, t, 0, vk, kc));
        if (kc != KeyEvent.CHAR_UNDEFINED) {
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_TYPED, t + 1, 0,
                    KeyEvent.VK_UNDEFINED, kc));
        }
        dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, t + 2, 0, vk, kc));
    }

    /** Sends a key press and release with the given modifiers. */
    public static void onKeybind(final int keyCode, final int modifiers) {
        // Press and release both carry the given modifier mask, with no character and no
        // KEY_TYPED. The release is stamped t+2 to match the spacing used by onKeyStroke.
        final Canvas canvas = liveCanvas();
        if (canvas == null || keyCode == KeyEvent.VK_UNDEFINED) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        ensureFocus(q, canvas);
        dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, t,
                modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
        dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, t + 2, modifiers,
                keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Sets the held SHIFT modifier; edge-detected. */
    public static void setShiftHeld(final boolean held) {
        // The stored state changes only when an event was dispatched, so if there is no canvas
        // yet, a later call with the same value tries again.
        shiftHeld = postModifierHeld(held, shiftHeld, KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK);
    }

    /** Sets the held CTRL modifier; edge-detected. */
    public static void setCtrlHeld(final boolean held) {
        ctrlHeld = postModifierHeld(held, ctrlHeld, KeyEvent.VK_CONTROL, InputEvent.CTRL_DOWN_MASK);
    }

    /** Sets the held ALT modifier; edge-detected. */
    public static void setAltHeld(final boolean held) {
        altHeld = postModifierHeld(held, altHeld, KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
    }

    /** Sends KEY_PRESSED or KEY_RELEASED on a change; returns the new held state. */
    private static boolean postModifierHeld(final boolean held, final boolean current,
                                            final int vk, final int downMask) {
        // Only a change of state sends anything. A press ensures focus and carries the modifier's
        // down mask; a release carries no mask. Both report the left-hand key location.
        if (held == current) {
            return current;
        }
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return current;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        if (held) {
            ensureFocus(q, canvas);
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_PRESSED, t,
                    downMask, vk, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        } else {
            dispatchKey(canvas, new KeyEvent(canvas, KeyEvent.KEY_RELEASED, t,
                    0, vk, KeyEvent.CHAR_UNDEFINED, KeyEvent.KEY_LOCATION_LEFT));
        }
        return held;
    }

    /** A middle-button click in canvas space. */
    public static void onMiddleClick(final int x, final int y) {
        // Sent at once from the calling thread, bypassing the client-thread tap handling.
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        synthesizeClick(canvas, x, y, MouseEvent.BUTTON2);
    }

    /**
     * Low-level touch path. The press and release are sent as separate touch events, and no
     * MOUSE_CLICKED is posted. Any button other than 3 is treated as BUTTON1.
     */
    public static void onTouch(final int type, final int x, final int y, final int button) {
        // Left touches go to the phone gesture handlers first, then the vanilla scroll handler.
        if (button != MouseEvent.BUTTON3 && PhoneTouchBridge.touch(type, x, y)) {
            return;
        }
        if (button != MouseEvent.BUTTON3 && VanillaScrollBridge.touch(type, x, y, enginePaneBounds)) {
            return;
        }
        final Canvas canvas = liveCanvas();
        if (canvas == null) {
            return;
        }
        final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
        final long t = System.currentTimeMillis();
        final int awtButton = button == MouseEvent.BUTTON3
                ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1;
        final int downMask = awtButton == MouseEvent.BUTTON3
                ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK;

        switch (type) {
            case TOUCH_DOWN -> {
                // The press leaves the button held until TOUCH_UP, and records which button it was
                // so moves and the release match it.
                primeFocus(q, canvas, t, x, y);
                q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED,
                        t, 0, x, y, 0, false));
                q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
                        t + 1, downMask, x, y, 1, false, awtButton));
                pressed = true;
                pressButton = awtButton;
            }
            case TOUCH_MOVE -> {
                // While held, moves become drags carrying the held button's mask; otherwise they
                // are plain hover moves.
                if (pressed) {
                    q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED,
                            t, pressButton == MouseEvent.BUTTON3
                            ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK,
                            x, y, 0, false, MouseEvent.NOBUTTON));
                } else {
                    q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED,
                            t, 0, x, y, 0, false));
                }
            }
            case TOUCH_UP -> {
                // Releases the button recorded at press time. An UP without a DOWN releases the
                // button of this call instead.
                q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED,
                        t, 0, x, y, 1, false,
                        pressed ? pressButton : awtButton));
                pressed = false;
            }
            default -> log.warn("[bridge] onTouch unknown type {}", type);
        }
    }

}
