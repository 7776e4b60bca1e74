package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.World;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Headless autologin ({@code -Drunelite.headless.autologin=true}, set by the phone app).
 *
 * <p>On the login screen it clicks the play point ({@code .point}, "x,y") on the canvas, with the
 * credentials the app exported: a launcher session ({@code JX_SESSION_ID} + {@code JX_CHARACTER_ID},
 * which the game reads itself) or legacy credentials ({@code RL_LEGACY_USER}/{@code RL_LEGACY_PASS},
 * handed to the client). On the EULA screen ({@code .eula.loginIndex}) it clicks {@code .eula.point}
 * instead, when {@code .eula} is on. The first login goes to {@code .world}/{@code .worldAddress} if
 * set; a world hop armed by {@link #requestWorldHop} goes to its world. After a connection loss the
 * same clicks relog. Attempts are spaced {@link #ATTEMPT_INTERVAL_MS} apart; after
 * {@link #MAX_ATTEMPTS} without reaching LOGGED_IN it gives up (the phone shows the session as expired).
 *
 * <p>{@link #tick} runs on the client thread from the draw seam; the other entry points may be
 * called from any thread.
 */
public final class HeadlessLogin
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessLogin.class);

	private static final String PREFIX = "runelite.headless.autologin";
	private static final boolean ENABLED = Boolean.getBoolean(PREFIX);

	static final int MAX_ATTEMPTS = 5;
	/** The members bit of a world's type flags, as the world list serves it. */
	private static final int MEMBERS_FLAG = 1;
	static final long ATTEMPT_INTERVAL_MS = 4000;

	private static final int[] POINT = point(System.getProperty(PREFIX + ".point"), 382, 248);
	private static final boolean EULA = Boolean.getBoolean(PREFIX + ".eula");
	private static final int[] EULA_POINT = point(System.getProperty(PREFIX + ".eula.point"), 302, 312);
	private static final int EULA_LOGIN_INDEX = Integer.getInteger(PREFIX + ".eula.loginIndex", 12);

	// The world armed for the next login: the configured one at first, then a hop target.
	private static int targetWorld = Integer.getInteger(PREFIX + ".world", -1);
	private static String targetAddress = System.getProperty(PREFIX + ".worldAddress");
	private static boolean targetMembers;

	private static int attempts;
	private static long nextAttemptMs;
	private static boolean wasLoggedIn;
	private static boolean credentialsWarned;
	private static volatile boolean reconnecting;
	private static volatile boolean givenUp;
	private static volatile long simulatedUntilMs;

	private HeadlessLogin()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** True while relogging after a lost connection (or during a simulated reconnect). */
	public static boolean isReconnecting()
	{
		return reconnecting && !givenUp || System.currentTimeMillis() < simulatedUntilMs;
	}

	/** True once {@link #MAX_ATTEMPTS} logins in a row failed; cleared by the next login or hop. */
	public static boolean hasGivenUp()
	{
		return givenUp;
	}

	/** Debug: report reconnecting for {@code seconds}, so the phone's reconnect scrim can be checked. */
	public static void startSimulatedReconnect(int seconds)
	{
		simulatedUntilMs = System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
		log.info("[autologin] simulated reconnect for {}s", seconds);
	}

	/** Arms the next relogin onto {@code worldId}; the caller then logs the client out. */
	public static synchronized void requestWorldHop(int worldId, String address, boolean members)
	{
		targetWorld = worldId;
		targetAddress = address;
		targetMembers = members;
		attempts = 0;
		nextAttemptMs = 0;
		givenUp = false;
		log.info("[autologin] world hop armed: W{} ({})", worldId, address);
	}

	/** Disarms a hop that never logged out; the next relogin stays on the current world. */
	public static synchronized void cancelWorldHop()
	{
		targetWorld = -1;
		targetAddress = null;
		log.info("[autologin] world hop cancelled");
	}

	public static void tick(Client client, GameState state, int loginIndex)
	{
		tick(client, state, loginIndex, System.currentTimeMillis());
	}

	static synchronized void tick(Client client, GameState state, int loginIndex, long now)
	{
		if (!ENABLED || client == null || state == null)
		{
			return;
		}
		switch (state)
		{
			case LOGGED_IN:
				if (!wasLoggedIn || attempts > 0)
				{
					log.info("[autologin] logged in after {} attempt(s)", attempts);
				}
				wasLoggedIn = true;
				reconnecting = false;
				givenUp = false;
				attempts = 0;
				// A connection lost later is relogged at once.
				nextAttemptMs = 0;
				targetWorld = -1;
				targetAddress = null;
				return;
			case CONNECTION_LOST:
				reconnecting = wasLoggedIn;
				return;
			case LOGIN_SCREEN:
				loginScreen(client, loginIndex, now);
				return;
			default:
				// LOGGING_IN, LOADING, HOPPING, STARTING: the game is busy, wait.
		}
	}

	private static void loginScreen(Client client, int loginIndex, long now)
	{
		if (givenUp || now < nextAttemptMs)
		{
			return;
		}
		Canvas canvas = client.getCanvas();
		if (canvas == null)
		{
			return;
		}
		if (EULA && loginIndex == EULA_LOGIN_INDEX)
		{
			nextAttemptMs = now + ATTEMPT_INTERVAL_MS;
			log.info("[autologin] accepting the EULA at {},{}", EULA_POINT[0], EULA_POINT[1]);
			click(canvas, EULA_POINT[0], EULA_POINT[1]);
			return;
		}
		if (!offerCredentials(client))
		{
			return;
		}
		if (attempts >= MAX_ATTEMPTS)
		{
			givenUp = true;
			reconnecting = false;
			log.warn("[autologin] no login after {} attempts, giving up", attempts);
			return;
		}
		if (targetWorld > 0)
		{
			World w = client.createWorld();
			w.setId(targetWorld);
			w.setAddress(targetAddress);
			w.setTypes(targetMembers ? MEMBERS_FLAG : 0);
			client.changeWorld(w);
		}
		attempts++;
		nextAttemptMs = now + ATTEMPT_INTERVAL_MS;
		log.info("[autologin] attempt {}/{}: play at {},{} (world {}, loginIndex {})", attempts, MAX_ATTEMPTS,
			POINT[0], POINT[1], targetWorld, loginIndex);
		click(canvas, POINT[0], POINT[1]);
	}

	/** Hands legacy credentials to the client; a launcher session is read by the game itself. */
	private static boolean offerCredentials(Client client)
	{
		if (System.getenv("JX_SESSION_ID") != null && System.getenv("JX_CHARACTER_ID") != null)
		{
			return true;
		}
		String user = System.getenv("RL_LEGACY_USER");
		String pass = System.getenv("RL_LEGACY_PASS");
		if (user != null && pass != null)
		{
			client.setUsername(user);
			client.setPassword(pass);
			return true;
		}
		if (!credentialsWarned)
		{
			credentialsWarned = true;
			log.warn("[autologin] no JX_SESSION_ID/JX_CHARACTER_ID or RL_LEGACY_USER/PASS in the environment, not logging in");
		}
		return false;
	}

	private static void click(Canvas canvas, int x, int y)
	{
		final EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
		final long t = System.currentTimeMillis();
		q.postEvent(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t, 0, x, y, 0, false));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 1, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 2, 0, x, y, 1, false, MouseEvent.BUTTON1));
		q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, t + 3, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private static int[] point(String p, int x, int y)
	{
		if (p != null && p.contains(","))
		{
			try
			{
				String[] parts = p.split(",", 2);
				return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
			}
			catch (NumberFormatException ignored)
			{
				log.warn("[autologin] bad point '{}', using {},{}", p, x, y);
			}
		}
		return new int[]{x, y};
	}
}
