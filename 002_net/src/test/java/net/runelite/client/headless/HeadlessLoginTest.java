/*
 * Drives the headless autologin through a proxied Client whose game state and login index the test
 * sets, while it records presses on the canvas in clicks and every other call's first argument in
 * calls. Each step either draws through HeadlessSeams or calls HeadlessLogin.tick with an explicit
 * time, then flushes the AWT queue so posted presses reach the listener before the assertions. The
 * tests cover the login presses and credentials, reconnecting after a lost connection, world hops
 * armed and cancelled, and the give-up bound that a new hop resets.
 */
package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.World;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Autologin as the client drives it (the draw seam), with the settings the phone app passes
 * (surefire sets runelite.headless.autologin*, RL_LEGACY_USER/PASS).
 */
public class HeadlessLoginTest
{
	/**
	 * Each press is kept as "x,y" in arrival order, so assertions compare whole sequences.
	 */
	private final List<String> clicks = new ArrayList<>();
	/**
	 * Keyed by method name, with null when there are no arguments; a repeated call overwrites, so
	 * only the last argument is kept. World calls are keyed "world." plus the name.
	 */
	private final Map<String, Object> calls = new HashMap<>();
	private final Canvas canvas = new Canvas();
	private GameState state = GameState.LOGGED_IN;
	private int loginIndex;
	private Client client;

	@Before
	public void setUp()
	{
		canvas.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				clicks.add(e.getX() + "," + e.getY());
			}
		});
		// The proxy answers the five methods the driver reads for its decisions; any other method
		// is recorded and returns 0 for int, false for boolean and null otherwise.
		client = (Client) Proxy.newProxyInstance(Client.class.getClassLoader(), new Class<?>[]{Client.class},
			(p, m, a) ->
			{
				switch (m.getName())
				{
					case "getGameState":
						return state;
					case "getLoginIndex":
						return loginIndex;
					case "getCanvas":
						return canvas;
					case "createWorld":
						// Each createWorld gives a new recording World, so the hop test can read
						// the id, address and types the driver set on it.
						return world();
					case "isGpu":
						return false;
					default:
						calls.put(m.getName(), a == null ? null : a[0]);
						return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
				}
			});
		// Logged in: the driver starts clean.
		HeadlessSeams.draw(client, null);
	}

	private World world()
	{
		return (World) Proxy.newProxyInstance(World.class.getClassLoader(), new Class<?>[]{World.class},
			(p, m, a) ->
			{
				calls.put("world." + m.getName(), a == null ? null : a[0]);
				return m.getReturnType() == int.class ? 0 : null;
			});
	}

	private void draw(GameState s) throws Exception
	{
		// The state is set before the draw so this draw already sees it.
		state = s;
		HeadlessSeams.draw(client, null);
		// The clicks are posted to the event queue; let it dispatch them.
		EventQueue.invokeAndWait(() -> { });
	}

	@Test
	public void logsInEulaThenPlayAndRelogsAfterConnectionLoss() throws Exception
	{
		// With login index 12 on the login screen, one draw gives exactly one press, at 302,312.
		loginIndex = 12;
		draw(GameState.LOGIN_SCREEN);
		assertEquals(List.of("302,312"), clicks);

		loginIndex = 0;
		// A time far past any attempt interval makes this tick act; with index 0 it presses
		// 382,248 and passes the username and password from the settings.
		HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, Long.MAX_VALUE / 2);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(List.of("302,312", "382,248"), clicks);
		assertEquals("phone-user", calls.get("setUsername"));
		assertEquals("phone-pass", calls.get("setPassword"));

		draw(GameState.LOGGED_IN);
		// Losing the connection after being logged in flags a reconnect; the next login-screen
		// draw presses once more, and logging in again clears the flag without giving up.
		draw(GameState.CONNECTION_LOST);
		assertTrue(HeadlessLogin.isReconnecting());
		draw(GameState.LOGIN_SCREEN);
		assertEquals(3, clicks.size());
		draw(GameState.LOGGED_IN);
		assertFalse(HeadlessLogin.isReconnecting());
		assertFalse(HeadlessLogin.hasGivenUp());
	}

	@Test
	public void worldHopRelogsOntoTheArmedWorld() throws Exception
	{
		// With the hop armed, the next login-screen draw sets id 302, the address and types 1 on
		// the created World and calls changeWorld, with no reconnect flagged.
		HeadlessLogin.requestWorldHop(302, "w302.example", true);
		draw(GameState.LOGIN_SCREEN);
		assertEquals(302, calls.get("world.setId"));
		assertEquals("w302.example", calls.get("world.setAddress"));
		assertEquals(1, calls.get("world.setTypes"));
		assertTrue(calls.containsKey("changeWorld"));
		assertFalse(HeadlessLogin.isReconnecting());
	}

	@Test
	public void cancelledHopStaysOnTheWorld() throws Exception
	{
		// Cancelling before the draw leaves only the ordinary single press and no changeWorld.
		HeadlessLogin.requestWorldHop(302, "w302.example", false);
		HeadlessLogin.cancelWorldHop();
		draw(GameState.LOGIN_SCREEN);
		assertEquals(1, clicks.size());
		assertFalse(calls.containsKey("changeWorld"));
	}

	@Test
	public void givesUpAfterTheBoundAndAHopRearms() throws Exception
	{
		// A fixed base time keeps the interval arithmetic exact: each pass presses once at now,
		// the tick at now + 1 adds nothing, and now moves on a full interval.
		long now = 1_000_000_000_000L;
		for (int i = 0; i < HeadlessLogin.MAX_ATTEMPTS; i++)
		{
			// Within the interval nothing more is tried.
			HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, now);
			HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, now + 1);
			now += HeadlessLogin.ATTEMPT_INTERVAL_MS;
		}
		EventQueue.invokeAndWait(() -> { });
		assertEquals(HeadlessLogin.MAX_ATTEMPTS, clicks.size());
		assertFalse(HeadlessLogin.hasGivenUp());

		// After MAX_ATTEMPTS presses the next due tick gives up instead of pressing, and a tick
		// one interval later still adds none.
		HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, now);
		assertTrue(HeadlessLogin.hasGivenUp());
		HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, now + HeadlessLogin.ATTEMPT_INTERVAL_MS);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(HeadlessLogin.MAX_ATTEMPTS, clicks.size());

		// A new hop request clears the give-up, so the tick two intervals on presses again, making
		// MAX_ATTEMPTS + 1.
		HeadlessLogin.requestWorldHop(303, "w303.example", false);
		assertFalse(HeadlessLogin.hasGivenUp());
		HeadlessLogin.tick(client, GameState.LOGIN_SCREEN, 0, now + 2 * HeadlessLogin.ATTEMPT_INTERVAL_MS);
		EventQueue.invokeAndWait(() -> { });
		assertEquals(HeadlessLogin.MAX_ATTEMPTS + 1, clicks.size());
	}
}
