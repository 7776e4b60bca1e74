package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.awaitCommand;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.onClientThread;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import net.runelite.api.MenuEntry;
import net.runelite.api.Skill;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.widgets.JavaScriptCallback;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.headless.MobileUiBridge;
import org.junit.BeforeClass;
import org.junit.Test;
import unnamed.GameClient;

/**
 * Each SlopScape plugin as the host starts it: what it asks the server for after login, the
 * server's own ~xx| line taken in (and kept out of the chat box), and what it changes.
 */
public class SlopScapePluginsTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	/** The server's control line is taken in by its plugin: a plain line sent after it shows, it does not. */
	private static void assertTakenIn(String line) throws Exception
	{
		String marker = "after " + line;
		serverSays(line);
		serverSays(marker);
		SlopScapeHost.await(marker + " in chat", () ->
		{
			try
			{
				return SlopScapeHost.inChat(marker);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		assertFalse(line + " left in chat", SlopScapeHost.inChat(line));
	}

	@Test
	public void productionOpsAsksForTheNoteOpsAndTakesThem() throws Exception
	{
		awaitCommand("prodop all");
		assertTakenIn("~po|H");
	}

	@Test
	public void npcStatusSyncsAndTakesMarks() throws Exception
	{
		awaitCommand("npcmarks sync");
		assertTakenIn("~ns|N|1=P.V2");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void npcStatusAsksForTheTargetsMaxHpAndGivesItToTheHpBar() throws Exception
	{
		// a click on the goblin attacks it (its left click): it becomes the player's target
		net.runelite.api.NPC goblin = null;
		for (net.runelite.api.NPC n : client.getTopLevelWorldView().npcs())
		{
			goblin = "Goblin".equals(n.getName()) ? n : goblin;
		}
		net.runelite.api.coords.WorldPoint me = client.getLocalPlayer().getWorldLocation();
		SlopScapeHost.mousePress(client.getViewportWidth() / 2 + (goblin.getWorldLocation().getX() - me.getX()) * 32,
			client.getViewportHeight() / 2 - (goblin.getWorldLocation().getY() - me.getY()) * 32, MouseEvent.BUTTON1);
		awaitCommand("npchp " + goblin.getIndex());
		assertTakenIn("~nh|" + goblin.getIndex() + "=9");
		// the opponent HP bar reads the max HP from the NPC manager's map
		java.lang.reflect.Field npcMap = net.runelite.client.game.NPCManager.class.getDeclaredField("npcMap");
		npcMap.setAccessible(true);
		Object npcs = RuneLite.getInjector().getInstance(net.runelite.client.game.NPCManager.class);
		int goblinId = goblin.getId();
		SlopScapeHost.await("the goblin's max HP", () ->
		{
			try
			{
				net.runelite.client.game.NpcInfo info = ((Map<Integer, net.runelite.client.game.NpcInfo>) npcMap.get(npcs)).get(goblinId);
				return info != null && Integer.valueOf(9).equals(info.getHitpoints());
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		});
		// turned off and on again while the goblin is still the target, it asks again
		String ask = "::npchp " + goblin.getIndex();
		long asked = SlopScapeHost.outbox().stream().filter(ask::equals).count();
		MobileUiBridge.setPluginEnabled(NpcStatusPlugin.class.getName(), false);
		MobileUiBridge.setPluginEnabled(NpcStatusPlugin.class.getName(), true);
		SlopScapeHost.await("the max HP asked again", () -> SlopScapeHost.outbox().stream().filter(ask::equals).count() > asked);
	}

	@Test
	public void playerStatusSyncsAndTakesItsStacks() throws Exception
	{
		awaitCommand("pstatus sync");
		assertTakenIn("~ps|P.V2");
	}

	@Test
	public void weatherSyncsAndTakesTheWeather() throws Exception
	{
		awaitCommand("weather sync");
		assertTakenIn("~wx|W|RAIN|lumbridge|Lumbridge");
		// the rain is heard: one of its sound effects is played
		SlopScapeHost.await("a rain sound", () -> ((GameClient) client).soundEffects().stream()
			.anyMatch(id -> id == WeatherSound.RAIN[0] || id == WeatherSound.RAIN[1]));
	}

	@Test
	public void firstJoinAsksForTheWelcomeAndTakesIt() throws Exception
	{
		awaitCommand("firstjoin");
		assertTakenIn("~fj|open|0|100|0|1,5,10|");
		// the server's done closes the welcome window again
		assertTakenIn("~fj|done");
	}

	@Test
	public void bankSortButtonsSendTheSort() throws Exception
	{
		Widget label = null;
		long end = System.currentTimeMillis() + SlopScapeHost.WAIT_MS;
		while (label == null && System.currentTimeMillis() < end)
		{
			label = onClientThread(() ->
			{
				for (Widget w : client.getWidget(786433).getDynamicChildren())
				{
					if (w != null && "Sort all".equals(w.getText()))
					{
						return w;
					}
				}
				return null;
			});
			Thread.sleep(20);
		}
		assertNotNull("Sort all button on the bank", label);
		Widget sortAll = label;
		// placed from the bank's right edge, whatever its width
		assertEquals(Integer.valueOf(0), onClientThread(() -> client.getWidget(786433).getBounds().x + client.getWidget(786433).getWidth()
			- BankSortLayout.allRight() - BankSortLayout.WIDTH_ALL - sortAll.getBounds().x));
		Object[] op = label.getOnOpListener();
		assertEquals(1, op.length);
		((JavaScriptCallback) op[0]).run(null);
		awaitCommand("banksort all");
		// turned off and on again while the bank stays open, the buttons show again
		MobileUiBridge.setPluginEnabled(BankSortPlugin.class.getName(), false);
		SlopScapeHost.await("the buttons hidden", sortAll::isHidden);
		MobileUiBridge.setPluginEnabled(BankSortPlugin.class.getName(), true);
		SlopScapeHost.await("the buttons shown again", () -> !sortAll.isHidden());
	}

	@Test
	public void bankSizeWidensTheBankWhenItIsLaidOut() throws Exception
	{
		// the plugin lays the bank out at start; its layout script's end widens the frame from 8 to 12 columns
		SlopScapeHost.await("a wider bank", () -> client.getWidget(786433).getWidth() == 488 + 4 * 48);
		// the item container in it widens as much, and the scroll bar keeps to its right edge
		assertEquals(Integer.valueOf(460 + 4 * 48), onClientThread(() -> client.getWidget(786444).getWidth()));
		assertEquals(Integer.valueOf(472 + 4 * 48), onClientThread(() -> client.getWidget(786445).getRelativeX()));
	}

	@Test
	public void chatFilterKeepsControlLinesOutOfTheChatbox() throws Exception
	{
		// the chatbox build offers each line to the chat filter; after the plugins, the int stack holds whether it shows
		Map<String, Integer> shown = new ConcurrentHashMap<>();
		Consumer<ScriptCallbackEvent> verdict = e -> shown.put((String) client.getObjectStack()[client.getObjectStackSize() - 1],
			client.getIntStack()[client.getIntStackSize() - 3]);
		EventBus bus = RuneLite.getInjector().getInstance(EventBus.class);
		bus.register(ScriptCallbackEvent.class, verdict, -1);
		// said in public chat, the tool belt's line is no server line to take in, but the chatbox still leaves it out
		SlopScapeHost.typeLine("~tb|said");
		SlopScapeHost.typeLine("plain words");
		SlopScapeHost.await("the chatbox built", () -> shown.containsKey("plain words"));
		bus.unregister(verdict);
		assertEquals(Integer.valueOf(0), shown.get("~tb|said"));
		assertEquals(Integer.valueOf(1), shown.get("plain words"));
	}

	@Test
	public void bankCasketsOpenFromTheBank() throws Exception
	{
		Rectangle casket = onClientThread(() -> client.getWidget(786444).getChild(0).getBounds());
		SlopScapeHost.mousePress(casket.x + 4, casket.y + 4, MouseEvent.BUTTON3);
		SlopScapeHost.await("the menu", client::isMenuOpen);
		List<String> options = onClientThread(() -> Arrays.stream(client.getMenuEntries()).map(MenuEntry::getOption).collect(Collectors.toList()));
		SlopScapeHost.mousePress(1, 1, MouseEvent.BUTTON1);
		assertEquals(Arrays.asList("Cancel", "Examine", "Open-all", "Open", "Withdraw-All", "Withdraw-X", "Withdraw-1"), options);
	}

	@Test
	public void bugReportsOpenOnTheBareCommandAndTakeTheTyping() throws Exception
	{
		SlopScapeHost.typeLine("::bug");
		awaitCommand("bugui open");
		SlopScapeHost.press(KeyEvent.VK_X, 'x');
		assertEquals("typed into the window, not the chat", "", onClientThread(() -> client.getVarcStrValue(335)));
		SlopScapeHost.press(KeyEvent.VK_ESCAPE, (char) 27);
	}

	@Test
	public void collectionLogShowsTheServersCountAndCompletion() throws Exception
	{
		serverSays("@varp 2048 7");
		serverSays("@varbit 15458 1");
		SlopScapeHost.await("the count line and the green title", () ->
			CollectionLogPlugin.line(7).equals(textOf(client.getWidget(40697876).getChild(2)))
			&& client.getWidget(40697891).getChild(0).getTextColor() == CollectionLogPlugin.DONE_GREEN);
	}

	private static String textOf(Widget w)
	{
		return w == null ? null : w.getText();
	}

	@Test
	public void levelsAbove99TakeTheServersLevel() throws Exception
	{
		serverSays("@varp 1601 " + (1 << 16 | Skill.DEFENCE.ordinal() << 8 | 120));
		SlopScapeHost.await("Defence 120", () -> client.getRealSkillLevel(Skill.DEFENCE) == 120);
	}

	@Test
	public void skillTooltipShowsTheNextLevelAbove99() throws Exception
	{
		// the skills tab's tooltip script for Attack at 99, as the game runs it on mouse-over
		Object[] args = {992, 320 << 16 | 1 + Skill.ATTACK.ordinal(), "Attack XP:", "13,034,431"};
		onClientThread(() ->
		{
			client.runScript(args);
			return null;
		});
		assertEquals("Attack XP:|Next level at:|Remaining XP:", args[2]);
		assertEquals("13,034,431|14,391,160|1,356,729", args[3]);
	}

	@Test
	public void buttonBarTakesThePressOverItsButtons() throws Exception
	{
		// the window plugins register their buttons (Tool belt, Renown tasks, Wiki): the bar across
		// the top centre takes the press, so the game does not walk there
		SlopScapeHost.await("the bar's buttons", () -> SlopScapeHost.mousePress(client.getCanvasWidth() / 2, 8, MouseEvent.BUTTON1).isConsumed());
		// released off the button, the press clicks nothing
		java.awt.Canvas canvas = client.getCanvas();
		MouseEvent off = new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 400, 1, false, MouseEvent.BUTTON1);
		for (java.awt.event.MouseListener l : canvas.getMouseListeners())
		{
			l.mouseReleased(off);
		}
	}
}
