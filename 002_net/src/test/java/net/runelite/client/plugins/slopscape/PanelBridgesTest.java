/*
 * Tests each phone panel bridge by driving it as the app would and reading back the JSON it
 * returns. All tests share one running client: SlopScapeHost starts it, its world file seeds the
 * data, and lines appended to the server inbox change the game state. The bridges refresh on the
 * client tick, so the tests poll with await until the expected JSON appears instead of asserting
 * at once. Each panel is switched on with setUiOpen(true) before its JSON is read.
 */
package net.runelite.client.plugins.slopscape;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.runelite.api.GameState;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.headless.GrandExchangeBridge;
import net.runelite.client.headless.InfoBoxBridge;
import net.runelite.client.headless.LootTrackerBridge;
import net.runelite.client.headless.OverlayBridge;
import net.runelite.client.headless.QuestHelperBridge;
import net.runelite.client.headless.RuneLiteAccountBridge;
import net.runelite.client.headless.TimeTrackingBridge;
import net.runelite.client.headless.WorldSwitcherBridge;
import net.runelite.client.headless.XpTrackerBridge;
import org.junit.BeforeClass;
import org.junit.Test;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.await;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The phone's panel screens: each bridge as the app's native library calls it, on the client
 * that RuneLiteHeadless boots (HeadlessModule wires the bridges, the client tick refreshes them),
 * with the game's data coming from the world file and the server's inbox.
 */
public class PanelBridgesTest
{
	/**
	 * SlopScapeHost.start returns early once a client exists, so every test class run in the same
	 * JVM shares one logged-in client.
	 */
	@BeforeClass
	public static void boot() throws Exception
	{
		SlopScapeHost.start();
	}

	@Test
	public void questHelperListsQuestsAndFollowsTheStartedQuest() throws Exception
	{
		QuestHelperBridge.setUiOpen(true);
		// The quest-list JSON is filled in later, on a client tick, so it is polled.
		await("the quest list", () -> QuestHelperBridge.getQuestListJson().contains(
			"{\"name\":\"Cook's Assistant\",\"difficulty\":\"NOVICE\",\"type\":\"F2P\",\"state\":\"NOT_STARTED\"}"));
		// skill guides share the quest list but are not quests
		assertFalse(QuestHelperBridge.getQuestListJson().contains("Agility"));

		// The helper is started first and the server then sends the quest's variable; the listing
		// must follow that value to IN_PROGRESS.
		QuestHelperBridge.startQuest("Cook's Assistant");
		serverSays("@varp 29 1");
		await("the active quest", () -> QuestHelperBridge.getQuestActiveJson().equals("{\"available\":true,\"active\":true,"
			+ "\"name\":\"Cook's Assistant\",\"steps\":[\"Bring the Cook a bucket of milk, a pot of flour and an egg.\"],"
			+ "\"items\":[\"Bucket of milk\",\"Pot of flour\",\"Egg\"],\"general\":[]}"));
		await("the quest in progress", () -> QuestHelperBridge.getQuestListJson().contains("\"Cook's Assistant\",\"difficulty\":\"NOVICE\",\"type\":\"F2P\",\"state\":\"IN_PROGRESS\""));

		// After stopQuest the helper stays available but reports no active quest and no steps.
		QuestHelperBridge.stopQuest();
		await("no active quest", () -> QuestHelperBridge.getQuestActiveJson().equals("{\"available\":true,\"active\":false}"));
	}

	@Test
	public void worldSwitcherStarsAWorldAndHopsByRelog() throws Exception
	{
		WorldSwitcherBridge.setUiOpen(true);
		// The world file puts the player on world 1, so the list starts with it as the current
		// world.
		await("the world list", () -> WorldSwitcherBridge.getWorldListJson().startsWith("{\"available\":true,\"current\":1,\"worlds\":[{\"id\":1,"));
		WorldSwitcherBridge.setFavourite(1, true);
		await("the star", () -> WorldSwitcherBridge.getWorldListJson().contains("\"id\":1,\"players\":0,\"location\":0,\"favourite\":true"));

		// Hopping to the world the client is already on still goes through a full logout and
		// login.
		WorldSwitcherBridge.hop(1);
		// The test first waits for the state to leave LOGGED_IN; without this, the next await
		// could pass before the hop had begun.
		await("the logout", () -> client.getGameState() != GameState.LOGGED_IN);
		await("the relogin", () -> client.getGameState() == GameState.LOGGED_IN);
		assertEquals(1, client.getWorld());
	}

	/** A hop to the next world goes out once, by relog, and not also as the plugin's own hop. */
	@Test
	public void worldSwitcherHopsToTheNextWorldOnce() throws Exception
	{
		// Game state events arrive on the client's thread while the test thread reads the list, so
		// the list must tolerate concurrent reads and writes.
		List<GameState> states = new CopyOnWriteArrayList<>();
		Object watch = new Object()
		{
			@Subscribe
			public void onGameStateChanged(GameStateChanged e)
			{
				states.add(e.getGameState());
			}
		};
		EventBus bus = RuneLite.getInjector().getInstance(EventBus.class);
		// The listener is registered before the hop so that it sees every state change from the
		// logout onward.
		bus.register(watch);
		WorldSwitcherBridge.hopDirection(false);
		await("the relogin", () -> states.contains(GameState.LOGGED_IN));
		// Unregistering keeps state changes from later tests out of the list.
		bus.unregister(watch);
		// Exactly one logout-to-login cycle: if the plugin also hopped on its own, the list would
		// hold extra states.
		assertEquals("[LOGIN_SCREEN, LOGGING_IN, LOADING, LOGGED_IN]", states.toString());
	}

	@Test
	public void xpTrackerCountsTheXpOfTheStatChanges() throws Exception
	{
		XpTrackerBridge.setUiOpen(true);
		// Woodcutting is not in the world file and starts at 0 xp, so the two updates are gains of
		// 100 and then 150, totalling 250.
		serverSays("@stat WOODCUTTING 100");
		serverSays("@stat WOODCUTTING 250");
		// 250 xp is level 3; level 4 is at 276
		await("the woodcutting xp", () -> XpTrackerBridge.getXpJson().contains(
			"{\"skill\":\"WOODCUTTING\",\"xpGained\":250,") && XpTrackerBridge.getXpJson().contains(
			"\"xpLeft\":26,\"actions\":2,\"actionsLeft\":1,"));
	}

	@Test
	public void lootTrackerMergesDropsPerSourceAndResets() throws Exception
	{
		LootTrackerBridge.setUiOpen(true);
		// NPC 3106 is the Man from the world file; each @loot line counts as one kill with its
		// items.
		serverSays("@loot 3106 379:2,995:50");
		serverSays("@loot 3106 379:1");
		// The two kills merge into one source: 2 + 1 = 3 lobsters at 150 each gives 450, and 450
		// plus 50 coins gives a totalValue of 500.
		await("the man's loot", () -> LootTrackerBridge.getLootJson().equals("{\"available\":true,\"sources\":[{\"name\":\"Man\","
			+ "\"subTitle\":\"\",\"type\":\"NPC\",\"kills\":2,\"totalValue\":500,\"items\":[{\"id\":379,\"name\":\"Lobster\",\"qty\":3,"
			+ "\"ge\":450,\"ha\":270},{\"id\":995,\"name\":\"Coins\",\"qty\":50,\"ge\":50,\"ha\":0}]}]}"));

		// resetAll answers at once, but the emptied list only shows on a later refresh, so it is
		// awaited.
		assertEquals("{\"ok\":true}", LootTrackerBridge.resetAll());
		await("no loot", () -> LootTrackerBridge.getLootJson().equals("{\"available\":true,\"sources\":[]}"));
	}

	@Test
	public void grandExchangeShowsOffersAndHistoryAndSearches() throws Exception
	{
		GrandExchangeBridge.setUiOpen(true);
		// The offers come from ge.0 and ge.1 in the world file. Progress is traded over total, 1/4
		// = 0.25 for the pickaxe, and the history price is spent over quantity, 14800 / 100 = 148.
		await("the offers", () -> GrandExchangeBridge.getGeJson().startsWith("{\"available\":true,\"offers\":["
			+ "{\"slot\":0,\"state\":\"BOUGHT\",\"itemId\":379,\"name\":\"Lobster\",\"qty\":100,\"total\":100,\"price\":150,\"spent\":14800,\"progress\":1.0},"
			+ "{\"slot\":1,\"state\":\"SELLING\",\"itemId\":1265,\"name\":\"Bronze pickaxe\",\"qty\":1,\"total\":4,\"price\":10,\"spent\":10,\"progress\":0.25}],"
			+ "\"history\":[{\"buy\":true,\"itemId\":379,\"name\":\"Lobster\",\"qty\":100,\"price\":148,\"time\":"));

		// The search matches the start of the name and reports the item's price from the world
		// file.
		assertEquals("{\"results\":[{\"id\":379,\"name\":\"Lobster\",\"price\":150}]}", GrandExchangeBridge.search("lob"));
		// under two characters nothing is searched
		assertEquals("{\"results\":[]}", GrandExchangeBridge.search(" l "));
	}

	@Test
	public void timeTrackingFollowsThePatchAndBirdHouseVariables() throws Exception
	{
		TimeTrackingBridge.setUiOpen(true);
		// Before any bird house variable is sent, the list holds a single generic "Bird Houses"
		// entry in the EMPTY state.
		await("no bird house yet", () -> TimeTrackingBridge.getTimeTrackingJson().contains(
			"\"birdhouses\":[{\"name\":\"Bird Houses\",\"state\":\"EMPTY\",\"readyTime\":0,\"remainingSec\":0}]"));
		serverSays("@varbit 4771 5");
		serverSays("@varbit 4774 0");
		serverSays("@varp 1627 2");
		// herbs planted now grow for 80 minutes, a seeded bird house for 50; the trees were never sent
		String ready = "\"readyTime\":\\d+,\"remainingSec\":";
		// The pattern's .* skips the tabs between TREE and ALLOTMENT, whose entries this test does
		// not check.
		await("the herbs, the empty allotment and the bird house", () -> TimeTrackingBridge.getTimeTrackingJson().matches(
			"\\{\"available\":true,\"farming\":\\[\\{\"tab\":\"HERB\",\"name\":\"Herbs\",\"state\":\"IN_PROGRESS\"," + ready + "(4800|4799)\\},"
			+ "\\{\"tab\":\"TREE\",\"name\":\"Trees\",\"state\":\"UNKNOWN\",\"readyTime\":0,\"remainingSec\":0\\},.*"
			+ "\\{\"tab\":\"ALLOTMENT\",\"name\":\"Allotments\",\"state\":\"EMPTY\",\"readyTime\":0,\"remainingSec\":0\\}\\],"
			+ "\"contract\":\\{\"active\":false\\},\"birdhouses\":\\[\\{\"name\":\"Mushroom Meadow \\(South\\)\",\"state\":\"SEEDED\","
			+ ready + "(3000|2999)\\}\\],\"timers\":\\[\\],\"stopwatches\":\\[\\]\\}"));
	}

	@Test
	public void overlaysSnapAndReset() throws Exception
	{
		// The config flag is set before the status line arrives and the panel opens, so the
		// overlay first appears at TOP_LEFT.
		RuneLite.getInjector().getInstance(ConfigManager.class).setConfiguration("slopscapeplayerstatus", "topLeftBox", "true");
		serverSays("~ps|P2.B");
		OverlayBridge.setUiOpen(true);
		await("the status box", () -> OverlayBridge.getOverlaysJson().contains("{\"name\":\"PlayerStatusOverlay\",\"bounds\":[")
			&& OverlayBridge.getOverlaysJson().contains("\"position\":\"TOP_LEFT\",\"movable\":true,\"snappable\":true"));

		// An unknown position name is refused with an error and leaves the overlay where it was.
		assertEquals("{\"ok\":false,\"name\":\"PlayerStatusOverlay\",\"error\":\"bad-position\"}",
			OverlayBridge.setOverlayPreferredPosition("PlayerStatusOverlay", "SIDEWAYS"));
		// Lower case is accepted, and the overlay list shows the name in upper case.
		assertEquals("{\"ok\":true,\"name\":\"PlayerStatusOverlay\"}", OverlayBridge.setOverlayPreferredPosition("PlayerStatusOverlay", "bottom_right"));
		await("the snap", () -> OverlayBridge.getOverlaysJson().contains("\"position\":\"BOTTOM_RIGHT\""));
		// After the reset, the overlay returns to TOP_LEFT, the position it first had.
		OverlayBridge.resetOverlay("PlayerStatusOverlay");
		await("the reset", () -> OverlayBridge.getOverlaysJson().contains("\"position\":\"TOP_LEFT\""));
	}

	@Test
	public void infoBoxMenuOptionReachesItsPlugin() throws Exception
	{
		// Attack is at 99 in the world file, so a boosted level of 105 creates a boost info box.
		serverSays("@stat ATTACK 13034431 105");
		InfoBoxBridge.setUiOpen(true);
		await("the boost", () -> InfoBoxBridge.getInfoBoxesJson().equals("{\"available\":true,\"infoboxes\":[{\"index\":0,"
			+ "\"name\":\"BoostsPlugin_BoostIndicator\",\"text\":\"105\",\"tooltip\":\"Attack: 105/99\",\"menu\":[\"Remove\"]}]}"));

		// A null option is rejected and leaves the box in place, so index 0 still refers to it in
		// the next call.
		assertEquals("{\"ok\":false,\"error\":\"no option\"}", InfoBoxBridge.invokeInfoBoxMenu(0, null));
		assertEquals("{\"ok\":true}", InfoBoxBridge.invokeInfoBoxMenu(0, "Remove"));
		await("the box removed", () -> InfoBoxBridge.getInfoBoxesJson().equals("{\"available\":true,\"infoboxes\":[]}"));
	}

	@Test
	public void accountSessionSignsInAndOut() throws Exception
	{
		// Port 0 lets the system pick a free loopback port, which is then read back for the
		// session URL.
		HttpServer sessions = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request under /session gets the same signed-in user, whatever the request holds.
		sessions.createContext("/session", x ->
		{
			byte[] body = "{\"uuid\":\"0b7f3c1e-2d4a-4c5b-9e6f-1a2b3c4d5e6f\",\"username\":\"slopper\"}".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		sessions.start();
		try
		{
			// The property must be set before startLogin, which is the call that contacts the
			// session service.
			System.setProperty("runelite.session.url", "http://127.0.0.1:" + sessions.getAddress().getPort());
			assertEquals("{\"available\":true,\"loggedIn\":false}", RuneLiteAccountBridge.getSessionJson());
			RuneLiteAccountBridge.startLogin();
			// The login completes in the background, so the session is polled, but logout shows in
			// the JSON straight away.
			await("the session", () -> RuneLiteAccountBridge.getSessionJson().equals("{\"available\":true,\"loggedIn\":true,\"username\":\"slopper\"}"));
			RuneLiteAccountBridge.logout();
			assertEquals("{\"available\":true,\"loggedIn\":false}", RuneLiteAccountBridge.getSessionJson());
		}
		finally
		{
			// Stopping the server in finally frees the port even when an assertion fails.
			sessions.stop(0);
		}
	}
}
