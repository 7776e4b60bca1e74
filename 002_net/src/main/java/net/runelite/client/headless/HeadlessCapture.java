/*
 * Writes diagnostic frames from a headless client, switched on only when the capture-directory
 * system property is non-empty, with interval and frame caps read once at class load. onDraw
 * counts draws and null Graphics, and observe records game-state and login-index changes. capture
 * writes the main buffer as a PNG when the draw count is a multiple of the interval. capture never
 * advances the counter itself: it reads the count onDraw keeps and the state observe last stored.
 */
package net.runelite.client.headless;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeadlessCapture
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessCapture.class);

	private static final String DIR_PROP = "runelite.headless.capture.dir";
	private static final String INTERVAL_PROP = "runelite.headless.capture.interval";
	private static final String MAX_PROP = "runelite.headless.capture.max";
	private static final String PRELOGIN_MAX_PROP = "runelite.headless.capture.preLoginMax";

	private static final File DIR;
	private static final boolean ENABLED;
	private static final int INTERVAL;
	private static final int MAX_FRAMES;
	private static final int PRELOGIN_MAX_FRAMES;

	static
	{
		String dir = System.getProperty(DIR_PROP);
		ENABLED = dir != null && !dir.isEmpty();
		DIR = ENABLED ? new File(dir) : null;
		// Integer.getInteger falls back to these defaults when a property is missing or not a
		// valid integer.
		INTERVAL = Integer.getInteger(INTERVAL_PROP, 50);
		MAX_FRAMES = Integer.getInteger(MAX_PROP, 20);
		PRELOGIN_MAX_FRAMES = Integer.getInteger(PRELOGIN_MAX_PROP, 6);
		if (ENABLED)
		{
			DIR.mkdirs();
			log.info("[headless-capture] ENABLED dir={} interval={} maxFrames={} preLoginMax={}", DIR, INTERVAL, MAX_FRAMES, PRELOGIN_MAX_FRAMES);
		}
	}

	private static final AtomicInteger drawCount = new AtomicInteger();
	private static final AtomicInteger nullGraphicsCount = new AtomicInteger();
	private static final AtomicInteger preLoginFrames = new AtomicInteger();
	private static final AtomicInteger loggedInFrames = new AtomicInteger();
	private static volatile GameState lastState;
	/**
	 * Starts at -2, so the first login-screen observation logs a transition unless the first index
	 * is itself -2.
	 */
	private static int lastLoginIndex = -2;

	private HeadlessCapture()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	public static void onDraw(Graphics graphics)
	{
		if (!ENABLED)
		{
			return;
		}
		int n = drawCount.incrementAndGet();
		if (graphics == null)
		{
			nullGraphicsCount.incrementAndGet();
		}
		// With the default interval of 50, draws 1, 50, 100 and so on are logged.
		if (n == 1 || n % INTERVAL == 0)
		{
			log.info("[headless-capture] draw#{} nullGraphics={} capturedFrames={} state={}",
				n, nullGraphicsCount.get(), preLoginFrames.get(), lastState);
		}
	}

	public static void observe(GameState state, int loginIndex, String launcherDisplayName)
	{
		GameState prev = lastState;
		// Recorded before the ENABLED check, so getLastState tracks the game state even with
		// capture off.
		lastState = state;
		if (!ENABLED)
		{
			return;
		}
		if (state != prev)
		{
			log.info("[headless-capture] gameState {} -> {} (draw#{} loginIndex={} launcher={})",
				prev, state, drawCount.get(), loginIndex, launcherDisplayName != null);
		}
		int prevLoginIndex = lastLoginIndex;
		// Updated on every call, but changes are logged only while on the login screen.
		lastLoginIndex = loginIndex;
		if (loginIndex != prevLoginIndex && state == GameState.LOGIN_SCREEN)
		{
			log.info("[headless-capture] loginIndex {} -> {} (draw#{} state={} launcher={})",
				prevLoginIndex, loginIndex, drawCount.get(), state, launcherDisplayName != null);
		}
	}

	public static void capture(MainBufferProvider mainBufferProvider)
	{
		if (!ENABLED || mainBufferProvider == null)
		{
			return;
		}
		int n = drawCount.get();
		// Only draws whose count is a multiple of INTERVAL qualify, e.g. 50 and 100 with the
		// default.
		if (n % INTERVAL != 0)
		{
			return;
		}

		GameState state = lastState;
		boolean loggedIn = state == GameState.LOGGED_IN;
		// There are separate budgets. Every state other than LOGGED_IN shares preLoginFrames
		// (default 6), and logged-in frames get their own (default 20).
		AtomicInteger budget = loggedIn ? loggedInFrames : preLoginFrames;
		int cap = loggedIn ? MAX_FRAMES : PRELOGIN_MAX_FRAMES;
		if (budget.get() >= cap)
		{
			return;
		}

		try
		{
			int[] pixels = mainBufferProvider.getPixels();
			int w = mainBufferProvider.getWidth();
			int h = mainBufferProvider.getHeight();
			// Requires at least w*h pixels, since setRGB reads a full w-by-h block from the array.
			if (pixels == null || w <= 0 || h <= 0 || pixels.length < (w * h))
			{
				log.warn("[headless-capture] skipped: pixels={} w={} h={}",
					pixels == null ? "null" : pixels.length, w, h);
				return;
			}
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			img.setRGB(0, 0, w, h, pixels, 0, w);

			// Incremented only after the image is built, so skipped buffers use no budget; e.g.
			// state LOGGED_IN, frame 3, draw 1500 gives frame-LOGGED_IN-003-draw01500.png.
			int frame = budget.incrementAndGet();
			String stateTag = state == null ? "NULL" : state.name();
			File out = new File(DIR, String.format("frame-%s-%03d-draw%05d.png", stateTag, frame, n));
			ImageIO.write(img, "png", out);
			log.info("[headless-capture] wrote {} ({}x{})", out.getName(), w, h);
		}
		catch (IOException | RuntimeException ex)
		{
			log.warn("[headless-capture] capture failed", ex);
		}
	}

	public static int getDrawCount()
	{
		return drawCount.get();
	}

	public static int getNullGraphicsCount()
	{
		return nullGraphicsCount.get();
	}

	public static int getPreLoginFrames()
	{
		return preLoginFrames.get();
	}

	public static int getLoggedInFrames()
	{
		return loggedInFrames.get();
	}

	public static GameState getLastState()
	{
		return lastState;
	}
}
