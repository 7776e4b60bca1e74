package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.widgets.Widget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clicks the welcome screen's play button after login to enter the world.
 *
 * After a warmup of logged-in draws, while the welcome screen is up, a synthetic click is
 * posted on the play button's center (or a configurable fallback point), with a cooldown
 * between attempts and a cap on their number.
 */
public final class WelcomePlayProbe
{
	private static final Logger log = LoggerFactory.getLogger(WelcomePlayProbe.class);

	private static final boolean ENABLED =
		Boolean.getBoolean("runelite.headless.welcomeplay");

	/**
	 * Integer.getInteger falls back to the default when the property is unset or not a number.
	 */
	private static final int WARMUP_DRAWS     = Integer.getInteger("runelite.headless.welcomeplay.warmup", 15);
	private static final int COOLDOWN_DRAWS   = Integer.getInteger("runelite.headless.welcomeplay.cooldown", 40);
	private static final int MAX_ATTEMPTS     = Integer.getInteger("runelite.headless.welcomeplay.maxAttempts", 8);

	/** Click point used when the play widget has no usable bounds. */
	private static final int FALLBACK_X;
	private static final int FALLBACK_Y;

	private static int loggedInDraws;
	private static int attempts;
	private static int lastAttemptDraw;
	private static boolean done;

	static
	{
		int fx = 382, fy = 337;
		final String p = System.getProperty("runelite.headless.welcomeplay.point");
		if (p != null && p.contains(","))
		{
			try
			{
				final String[] parts = p.split(",", 2);
				// When only the first number parses, x takes it and y keeps its default. With
				// split limit 2, extra commas end up in the second part, which then fails to
				// parse.
				fx = Integer.parseInt(parts[0].trim());
				fy = Integer.parseInt(parts[1].trim());
			}
			catch (NumberFormatException ignored) {}
		}
		FALLBACK_X = fx;
		FALLBACK_Y = fy;
		if (ENABLED)
		{
			log.info("[welcomeplay] ENABLED fallbackPoint={},{} maxAttempts={}",
				FALLBACK_X, FALLBACK_Y, MAX_ATTEMPTS);
		}
	}

	private WelcomePlayProbe() {}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * @param client the client
	 * @param state  the current game state
	 */
	public static void tick(Client client, GameState state)
	{
		if (!ENABLED || done || client == null)
		{
			return;
		}
		if (state != GameState.LOGGED_IN)
		{
			return;
		}
		// Only ticks in LOGGED_IN count. The counter is never reset when the state changes.
		loggedInDraws++;
		if (loggedInDraws < WARMUP_DRAWS)
		{
			return;
		}

		// welcome screen root and its play button
		final Widget root = safeWidget(client, 24772608);
		final Widget play = safeWidget(client, 24772680);
		// Either the root or the play button being visible counts as the screen being up.
		final boolean welcomeUp = root != null && !root.isHidden() || play != null && !play.isHidden();
		if (!welcomeUp)
		{
			if (attempts > 0)
			{
				log.info("[welcomeplay] welcome screen dismissed after {} attempt(s) \u2014 should be in the world now",
					attempts);
			}
			// Also set when the welcome screen never showed, so the probe stops for good on the
			// first tick after warmup where it is not up.
			done = true;
			return;
		}
		if (attempts >= MAX_ATTEMPTS)
		{
			log.warn("[welcomeplay] welcome screen STILL up after {} click attempt(s) \u2014 giving up (wrong target?)",
				attempts);
			done = true;
			return;
		}
		// Example: an attempt at draw 15 allows the next one no sooner than draw 55.
		if (attempts > 0 && loggedInDraws - lastAttemptDraw < COOLDOWN_DRAWS)
		{
			return;
		}
		final Canvas canvas = client.getCanvas();
		if (canvas == null)
		{
			// No canvas means no attempt is counted.
			return;
		}

		int x = FALLBACK_X;
		int y = FALLBACK_Y;
		String via = "fallback-point";
		if (play != null)
		{
			final Rectangle b = play.getBounds();
			if (b != null && b.width > 0 && b.height > 0)
			{
				x = b.x + b.width / 2;
				y = b.y + b.height / 2;
				via = "widget-bounds " + b.x + "," + b.y + " " + b.width + "x" + b.height;
			}
		}
		attempts++;
		lastAttemptDraw = loggedInDraws;
		log.info("[welcomeplay] attempt {}/{}: click 'play' at {},{} ({}) canvas={}x{}",
			attempts, MAX_ATTEMPTS, x, y, via, canvas.getWidth(), canvas.getHeight());
		synthesizeClick(canvas, x, y);
	}

	private static Widget safeWidget(Client client, int componentId)
	{
		try
		{
			return client.getWidget(componentId);
		}
		catch (Throwable t)
		{
			// Any Throwable is treated as the widget being absent.
			return null;
		}
	}

	/** Posts focus, enter, move, press, release and click events for a left click at x,y. */
	private static void synthesizeClick(Canvas canvas, int x, int y)
	{
		final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		// Timestamps step by 1 ms so the events keep their order.
		final long t = System.currentTimeMillis();
		// Events are posted to the system queue and dispatched later on the event dispatch thread,
		// not during this call.
		q.postEvent(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_ENTERED, t, 0, x, y, 0, false));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t + 1, 0, x, y, 0, false));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 2, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 3, 0, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, t + 4, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
