/*
 * Tests the perk book, the chaos log, the perk trees and the upgrade plugins on the shared host.
 * Each test feeds the server's protocol lines in through the inbox, acts on the plugin's window,
 * buttons or menus, and then waits for the matching ::command in the outbox. Windows are found
 * through SlopButtonBar.COVERS, and the book's state through its button in the bar. The last two
 * tests check the glyph table and the upgrade arithmetic directly, without the game.
 */
package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.await;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.awaitCommand;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.inChat;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.onClientThread;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import net.runelite.api.ChatMessageType;
import net.runelite.api.MenuEntry;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The perk book (with its chaos log), perk trees and upgrades plugins as the host starts them: the
 * server's ~pk|, ~cx|, ~pt| and ~up| lines in, their windows, buttons, menu targets and chat titles,
 * and their ::commands out. Each test closes the windows it opened.
 */
public class PerkAndUpgradePluginsTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	/**
	 * Waits until a window of the given type is registered in COVERS, then returns the first one
	 * found.
	 */
	private static <T> T window(Class<T> type) throws Exception
	{
		await("the " + type.getSimpleName(), () -> SlopButtonBar.COVERS.keySet().stream().anyMatch(type::isInstance));
		return type.cast(SlopButtonBar.COVERS.keySet().stream().filter(type::isInstance).findFirst().get());
	}

	/** Whether the book is open, as its own button in the bar shows it. */
	private static boolean bookOpen()
	{
		return SlopButtonBar.collect().stream().anyMatch(b -> "perks".equals(b.key) && b.active);
	}

	@Test
	public void perkBookOpensOnTheServersWordAndUsesAnOwnedPerk() throws Exception
	{
		// Typing ::perks only sends the request; the book opens after the server replies with
		// ~pk|OPEN|book.
		SlopScapeHost.typeLine("::perks");
		awaitCommand("perks open book");
		serverSays("~pk|OPEN|book");
		await("the book open", PerkAndUpgradePluginsTest::bookOpen);
		// the book opened without its catalog asks for it
		awaitCommand("perks all");
		// The catalog and ownership lines are sent in this order. Only once the owned Recall perk
		// arrives does the bar get its perk:general_recall button.
		for (String line : Arrays.asList("~pk|H|1|99|200|50", "~pk|K|general:General:core",
			"~pk|P|general_recall|general|1|1|100|0|u||0|Recall|Teleports you home.", "~pk|E",
			"~pk|S", "~pk|W|500|1200", "~pk|O|general_recall:1:1", "~pk|D"))
		{
			serverSays(line);
		}
		await("the Recall button", () -> SlopButtonBar.collect().stream().anyMatch(b -> "perk:general_recall".equals(b.key)));
		// Protocol lines are handled by the plugin and never shown as chat messages.
		assertFalse(inChat("~pk|E"));
		SlopButtonBar.Button recall = SlopButtonBar.collect().stream().filter(b -> "perk:general_recall".equals(b.key)).findFirst().get();
		// The click runs on the client thread, and onClientThread blocks until it is done; null is
		// returned only because a Supplier needs a value.
		onClientThread(() ->
		{
			recall.onClick.run();
			return null;
		});
		awaitCommand("perk use general_recall");
		SlopScapeHost.press(KeyEvent.VK_ESCAPE, (char) 27);
		await("the book closed", () -> !bookOpen());
	}

	@Test
	public void perkGlyphTableGivesThePerkAndItsPageAGlyph()
	{
		PerkGlyphData glyphs = PerkGlyphData.load();
		assertEquals(Collections.emptyList(), glyphs.problems());
		assertEquals("item:995", glyphs.forPerk("general_recall", "general").key());
		// A perk with no glyph of its own falls back to the glyph of its page.
		assertEquals("sprite:1180", glyphs.forPerk("general_unknown", "general").key());
	}

	@Test
	public void chaosLogIsAskedForAndTitlesTheChat() throws Exception
	{
		// The chaos plugin asks for its log on its own; no command is typed first.
		awaitCommand("chaos sync");
		serverSays("~cx|L|Slopper|Champion");
		serverSays("titles are in");
		// The inbox is read in order, so once the plain line after the title appears in chat, the
		// ~cx line before it has been handled. The check is wrapped because a BooleanSupplier
		// cannot throw checked exceptions.
		await("the line after the title", () ->
		{
			try
			{
				return inChat("titles are in");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		SlopScapeHost.typeLine("hello from the champion");
		await("the titled sender", () ->
		{
			try
			{
				// The title is put in front of the sender's name in colour, and the message text
				// itself is left unchanged.
				return onClientThread(() -> client.getChatLineMap().containsKey(ChatMessageType.PUBLICCHAT.getType())
					&& Arrays.stream(client.getChatLineMap().get(ChatMessageType.PUBLICCHAT.getType()).getLines()).anyMatch(n -> n != null && "hello from the champion".equals(n.getValue())
						&& "<col=d44a00>Champion</col> Slopper".equals(n.getName())));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		assertFalse(inChat("~cx|L|Slopper|Champion"));
	}

	@Test
	public void perkTreesOpenOnTreesAndTheServersOpenAndGiveWayToTheBook() throws Exception
	{
		SlopScapeHost.typeLine("::trees");
		awaitCommand("tree");
		window(PerkTreeView.class);
		serverSays("~pt|V|120|shop");
		serverSays("~pt|L|warrior|Warrior|1|12|0");
		serverSays("~pt|O|warrior");
		// the tree is not held yet: the window asks for it
		awaitCommand("tree open warrior");
		assertFalse(inChat("~pt|O|warrior"));
		// the book's hotkey closes the tree window instead of opening the book
		SlopScapeHost.pressWith(KeyEvent.VK_B, KeyEvent.CTRL_DOWN_MASK);
		await("the tree window closed", () -> !PerkTreePlugin.windowOpen());
	}

	@Test
	public void upgradesMarkTheItemAndUpgradeFromThePanel() throws Exception
	{
		awaitCommand("upgrade sync");
		for (String line : Arrays.asList("~up|S", "~up|L|inv|0:1351:2", "~up|C|0:1351:2", "~up|D",
			"~up|B|1351|5|1,1,2,2,3|4,3,2,0,0,0,1,1,0,0,5,0,0,0", "~up|O"))
		{
			serverSays(line);
		}
		UpgradePanel panel = window(UpgradePanel.class);
		// the axe's menu says its level
		Rectangle axe = onClientThread(() -> client.getWidget(149, 0).getChild(0).getBounds());
		SlopScapeHost.mousePress(axe.x + 4, axe.y + 4, MouseEvent.BUTTON3);
		await("the menu", client::isMenuOpen);
		String[] targets = onClientThread(() -> Arrays.stream(client.getMenuEntries()).map(MenuEntry::getTarget).toArray(String[]::new));
		// A left click away from the menu closes it before the assertion, so a failure does not
		// leave the menu open for later tests.
		SlopScapeHost.mousePress(1, 1, MouseEvent.BUTTON1);
		assertTrue(Arrays.toString(targets), Arrays.stream(targets).anyMatch(t -> t.endsWith("Bronze axe <col=ff981f>+2</col>")));
		// pick the axe in the panel's grid, then Upgrade
		int gx = panel.getX() + 6, gy = panel.getY() + SlopStyle.TITLE_H + 6;
		// The cursor is placed in the first grid cell, 10 px in, which selects the axe and sends a
		// view request.
		SlopScapeHost.mousePress(gx + 10, gy + 10, MouseEvent.BUTTON1);
		awaitCommand("upgrade view 1");
		serverSays("~up|P|0|1351|2|5|2|3|");
		await("the preview", () -> panel.currentPreview() != null);
		Thread.sleep(200);
		// The Upgrade button is to the right of the grid, 16 px past its last column and 12 px
		// above its bottom edge.
		SlopScapeHost.mousePress(gx + UpgradePanel.COLS * UpgradePanel.CELL_W + 16,
			gy + UpgradePanel.ROWS * UpgradePanel.CELL_H - 12, MouseEvent.BUTTON1);
		awaitCommand("upgrade do 1");
		// ~up|X closes the panel.
		serverSays("~up|X");
		await("the panel closed", () -> !panel.isOpen());
	}

	@Test
	public void upgradeBonusesGrowByLevelButNegativesStayAndTheLastLevelCostsNothing()
	{
		UpgradeData d = new UpgradeData();
		d.accept("~up|B|1351|3|4,6,9|10,0,0,0,-5,0,0,0,0,0,20,0,2,1");
		// At level 2 the multiplier is 120: 10 grows to 12 and 20 to 24, while -5 stays. The next
		// cost is the third entry of 4,6,9, which is 9.
		UpgradeData.Bonuses two = d.bonuses(1351, 2);
		assertEquals(120, two.mult);
		assertEquals("x1.2", UpgradeData.multText(two.mult));
		assertEquals(12, two.values[0]);
		assertEquals("a negative bonus does not grow", -5, two.values[4]);
		assertEquals(24, two.values[10]);
		assertEquals(9, two.nextCost);
		// With three costs, level 3 is the last level, so there is no next cost.
		assertEquals("fully upgraded", 0, d.bonuses(1351, 3).nextCost);
		// moved gives level-2 values minus base values: 12-10 = 2 and 24-20 = 4. The negative
		// bonus and the small bonuses 2 and 1 do not move.
		assertArrayEquals(new int[]{2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0}, d.moved(1351, 2));
		// a level only counts for the item it was sent for
		d.accept("~up|S");
		d.accept("~up|L|worn|3:1351:2");
		d.accept("~up|D");
		assertEquals(2, d.level("worn", 3, 1351));
		// Slot 3 was sent with item 1351, so asking for it with item 1265 gives level 0.
		assertEquals(0, d.level("worn", 3, 1265));
	}
}
