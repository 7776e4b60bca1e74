/*
 * Drives the window plugins through the host's running client: it sends server lines with
 * serverSays, feeds mouse and key input to the client's canvas, and waits with awaitCommand for
 * the ::command each plugin sends back. The helpers build on one another: click presses and
 * releases, rightClick opens the menu and returns it top entry first, rightClickTile turns a world
 * tile into the screen point for it, and choose clicks a row of that list. serverSaid puts a
 * test's steps in order by waiting for a chat marker. The last two tests feed GearPresetData and
 * WikiData lines directly and need no client.
 */
package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.awaitCommand;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.onClientThread;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import net.runelite.api.MenuEntry;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.RuneLite;
import net.runelite.client.game.SpriteManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The window plugins (wiki, teleport picker, tool belt, renown tasks, gear presets) as the host
 * starts them: the server's ~xx| lines in, their menu entries, windows and ::commands out.
 */
public class WindowPluginsTest
{
	/** Where the Wayfarer and the goblin stand (SlopScapeHost's world). */
	private static final int WAYFARER_X = 3220, GOBLIN_X = 3219, NPC_Y = 3218;

	/**
	 * Runs once before the first test, so every test here works against the one client the host
	 * started, in whatever state earlier tests left it.
	 */
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	/**
	 * The press goes through SlopScapeHost.mousePress; the release at the same point is handed
	 * straight to every mouse listener on the canvas, so the client sees a whole click with no
	 * real mouse.
	 */
	private static void click(int x, int y, int button)
	{
		Canvas canvas = client.getCanvas();
		MouseEvent release = new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, button);
		SlopScapeHost.mousePress(x, y, button);
		for (MouseListener l : canvas.getMouseListeners())
		{
			l.mouseReleased(release);
		}
	}

	/** Right-clicks the tile (the game draws the player's tile at the viewport's centre, 32 px a tile). */
	private static List<MenuEntry> rightClickTile(int x, int y) throws Exception
	{
		WorldPoint p = client.getLocalPlayer().getWorldLocation();
		// Screen x grows east with the world, but screen y grows downward while world y grows
		// north, hence the minus. Example: with the player at x 3222, tile x 3220 is 64 px left of
		// the viewport centre.
		return rightClick(client.getViewportWidth() / 2 + (x - p.getX()) * 32, client.getViewportHeight() / 2 - (y - p.getY()) * 32);
	}

	/** Right-clicks the point and returns the menu the player sees, top entry first. */
	private static List<MenuEntry> rightClick(int x, int y) throws Exception
	{
		// The click only starts the menu opening, so the entries are read once isMenuOpen holds,
		// and they are read on the client thread.
		click(x, y, MouseEvent.BUTTON3);
		SlopScapeHost.await("the menu open", client::isMenuOpen);
		MenuEntry[] entries = onClientThread(client::getMenuEntries);
		// getMenuEntries lists the bottom row first; reversing makes index 0 the top row. Example:
		// Cancel, Talk-to, Teleport map comes back as Teleport map, Talk-to, Cancel.
		MenuEntry[] top = new MenuEntry[entries.length];
		for (int i = 0; i < entries.length; i++)
		{
			top[i] = entries[entries.length - 1 - i];
		}
		return Arrays.asList(top);
	}

	/** Picks an entry of the open menu by clicking its row. */
	private static void choose(List<MenuEntry> menu, String option)
	{
		// Rows are counted in the top-first order that rightClick returns, so the list must come
		// from the menu that is open now.
		for (int row = 0; row < menu.size(); row++)
		{
			if (option.equals(menu.get(row).getOption()))
			{
				// The click lands 10 px in from the menu's left edge, past a 19 px header, at 15
				// px a row and 7 px down into the row. Example: row 2 is clicked at menuY + 56.
				click(client.getMenuX() + 10, client.getMenuY() + 19 + row * 15 + 7, MouseEvent.BUTTON1);
				return;
			}
		}
		// Failing here stops the test at once, instead of letting it wait for a command that no
		// click sent.
		throw new AssertionError(option + " not in the menu");
	}

	/** Escape: closes the window on top. */
	private static void escape()
	{
		SlopScapeHost.press(KeyEvent.VK_ESCAPE, '\u001b');
	}

	/** Waits until the lines the server sent so far have reached the client. */
	private static void serverSaid() throws Exception
	{
		// nanoTime gives each call its own marker, so a marker left in chat by an earlier call
		// cannot end the wait. Seeing it shows the earlier lines arrived only as long as the
		// server's lines reach the client in the order they were sent.
		String marker = "marker " + System.nanoTime();
		serverSays(marker);
		SlopScapeHost.await(marker, () ->
		{
			try
			{
				return SlopScapeHost.inChat(marker);
			}
			catch (Exception e)
			{
				// The await condition cannot throw a checked exception, so it is wrapped.
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void wikiShowsTheServersPageAndSearchesWhatIsTyped() throws Exception
	{
		SlopScapeHost.typeLine("::wiki");
		awaitCommand("wiki");
		// These three lines are the page that the window, once opened, asked the server for.
		serverSays("~wk|H|0||OSRS Wiki||-1||1");
		serverSays("~wk|L||[[Goblin]]|Goblin");
		serverSays("~wk|E");
		// the home page opens on the search box, so what is typed next searches
		serverSaid();
		SlopScapeHost.typeLine("Cow");
		awaitCommand("wiki Cow");
		escape();
	}

	@Test
	public void wikiSkillPageShowsTheGamesSkillSprite() throws Exception
	{
		// A one-element array lets the sprite callback hand its result out: the first pixel of
		// sprite 197 whose alpha is 255.
		int[] ring = new int[1];
		RuneLite.getInjector().getInstance(SpriteManager.class).getSpriteAsync(197, 0, img ->
			ring[0] = Arrays.stream(img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()))
				.filter(p -> p >>> 24 == 255).findFirst().getAsInt());
		serverSays("~wk|H|0|k|Attack|Skill|-1||1");
		serverSays("~wk|E");
		// Passes once any pixel in the client's frame buffer has that pixel's RGB, with alpha
		// ignored.
		SlopScapeHost.await("the Attack sprite on the page", () -> Arrays.stream(client.getBufferProvider().getPixels())
			.anyMatch(p -> (p & 0xFFFFFF) == (ring[0] & 0xFFFFFF)));
		escape();
	}

	@Test
	public void teleportPickerOpensFromTheWayfarer() throws Exception
	{
		List<MenuEntry> menu = rightClickTile(WAYFARER_X, NPC_Y);
		// Index 0 is the top row, so Teleport map is expected above Talk-to.
		assertEquals("Teleport map", menu.get(0).getOption());
		assertEquals("Talk-to", menu.get(1).getOption());
		choose(menu, "Teleport map");
		// Choosing the entry makes the plugin send both commands.
		awaitCommand("wayfarer all");
		awaitCommand("wayfarer state");
		escape();
	}

	@Test
	public void teleportMapPacksDrawTheSampleWorld() throws Exception
	{
		TeleportPickerMap map = TeleportPickerMap.shared();
		// Loading is polled until all three packs report ready, and only then is one draw made
		// into an off-screen 300 by 200 image.
		SlopScapeHost.await("the map packs", () -> map.isReady() && map.overlay().isReady() && map.wiki().isReady());
		Graphics2D g = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB).createGraphics();
		Rectangle area = new Rectangle(0, 0, 300, 200);
		// at 8 px a tile: the map squares, the wiki sheets over them (with their credit), the icon and the name
		assertTrue(map.draw(g, area, 3222, 3218, 0, 8));
		// At 8 px a tile, the 300 by 200 area spans 37.5 by 25 tiles, given tile 3222, 3218 on
		// plane 0.
		assertTrue(map.creditShown());
		assertArrayEquals(new int[]{1, 1}, map.overlay().draw(g, area, 3222, 3218, 0, 8));
	}

	@Test
	public void toolBeltAddsAToolFromTheInventory() throws Exception
	{
		SlopScapeHost.typeLine("::belt");
		awaitCommand("belt all");
		escape();
		for (String line : new String[]{"~tb|H", "~tb|C|0|axe|Axe|1351", "~tb|E", "~tb|S|1|5", "~tb|D"})
		{
			serverSays(line);
		}
		Rectangle slot = client.getWidget(149, 0).getChild(0).getBounds();
		// The server's lines may not have reached the belt yet, so each poll right-clicks the slot
		// and, if Add to belt is missing, shuts the menu with a click at 1,1 and tries again.
		SlopScapeHost.await("the catalogue", () ->
		{
			try
			{
				List<MenuEntry> menu = rightClick((int) slot.getCenterX(), (int) slot.getCenterY());
				if (menu.stream().anyMatch(m -> "Add to belt".equals(m.getOption())))
				{
					choose(menu, "Add to belt");
					return true;
				}
				click(1, 1, MouseEvent.BUTTON1); // shut the menu and look again
				return false;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		awaitCommand("belt add 0");
	}

	@Test
	public void renownSyncsAndStarsTheMenuOfATaskTarget() throws Exception
	{
		// The plugin asks for its task targets by itself; waiting for that request makes sure the
		// lines that follow are answers to it.
		awaitCommand("renown sync");
		for (String line : new String[]{"~rt|G|H", "~rt|G|n|goblin", "~rt|G|l|bookcase", "~rt|G|D"})
		{
			serverSays(line);
		}
		// Each poll opens the goblin's menu and shuts it again with a click at 1,1. It passes when
		// the top entry's target ends in the star image, which shows that an NPC named by a task
		// line gets the star.
		SlopScapeHost.await("the star on the goblin", () ->
		{
			try
			{
				List<MenuEntry> menu = rightClickTile(GOBLIN_X, NPC_Y);
				click(1, 1, MouseEvent.BUTTON1);
				return menu.get(0).getTarget().endsWith("Goblin <img=64>");
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		// an object is looked up by its definition's name (SlopScapeHost's bookcase)
		SlopScapeHost.await("the goblin's menu closed", () -> !client.isMenuOpen());
		// The goblin's menu has to be closed first, because rightClick waits on isMenuOpen, and a
		// menu still open would satisfy that before the bookcase's menu exists.
		List<MenuEntry> menu = rightClickTile(3217, 3217);
		click(1, 1, MouseEvent.BUTTON1);
		assertTrue(menu.get(0).getTarget(), menu.get(0).getTarget().endsWith("Bookcase <img=64>"));
	}

	@Test
	public void gearPresetsShowBesideTheInventoryAndSwitch() throws Exception
	{
		awaitCommand("gear all");
		for (String line : new String[]{"~gp|H|1", "~gp|P|1|Melee|1|3|1351", "~gp|E"})
		{
			serverSays(line);
		}
		// The preset lines must have reached the client before the click, or there is no plate to
		// hit.
		serverSaid();
		// The plate's left edge is the inventory's x less the dock gap, the row width and one
		// inset on each side; the click lands 50 px into the plate and 10 px below its first row.
		Rectangle inv = client.getWidget(149, 0).getBounds();
		// the plate sits left of the inventory, its first row 3 px in
		click(inv.x - GearPresetBar.DOCK_GAP - GearPresetBar.DESKTOP_ROW_W - 2 * GearPresetBar.INSET + 50,
			inv.y + GearPresetBar.INSET + 10, MouseEvent.BUTTON1);
		awaitCommand("gear wear 1");
	}

	@Test
	public void gearPresetLinesAndCommands()
	{
		GearPresetData data = new GearPresetData();
		// Slot 9 is out of range and slot x is not a number, so only slot 2 is kept; its icon is
		// read from 1135.1099 as 1135.
		data.accept("~gp|H|1");
		data.accept("~gp|P|2|Ranged|0|5|1135.1099");
		data.accept("~gp|P|9|Out of range|0|0|");
		data.accept("~gp|P|x|Bad|0|0|");
		assertTrue("a list shows only once complete", data.presets().isEmpty());
		data.accept("~gp|E");
		assertEquals(1, data.presets().size());
		assertEquals(1135, data.preset(2).icon());
		assertEquals("Ranged", data.name(2));
		// Slot 1 is free and has no name, so it gets the default name Preset 1.
		assertEquals("the lowest empty slot", 1, data.firstFree());
		assertEquals("Preset 1", data.name(1));
		assertEquals("Bestgear ever", GearPresetData.cleanName(" Best|gear \"ever\" and more "));
		assertEquals("gear name 3 Tank", GearPresetData.nameCommand(3, "Tank"));
		// The empty list sent by these two lines replaces the old one, so slot 2 is gone.
		data.accept("~gp|H|0");
		data.accept("~gp|E");
		assertNull(data.preset(2));
		assertEquals(0, data.presets().size());
	}

	@Test
	public void wikiFactsGroupBonusesIntoAGridAtThePagesVersion()
	{
		WikiData data = new WikiData();
		// The page is at version 2, so Value takes 32 from version 2 over the 10 from version 1,
		// while starred facts hold for every version. The shown values gain kg and coins, the
		// attack bonus becomes a grid of two columns, and raw returns the bare value, or null for
		// a section the page lacks.
		for (String line : new String[]{"~wk|H|0|i|Bronze sword|Weapon|1277|ov|2", "~wk|V|1|Old", "~wk|V|2|New",
			"~wk|F|ov|*|Weight|1.8", "~wk|F|ov|1|Value|10", "~wk|F|ov|2|Value|32",
			"~wk|F|ov|*|Attack bonus|Stab +4, Slash +3", "~wk|F|ov|*|Members|No", "~wk|E"})
		{
			data.accept(line);
		}
		WikiData.Page p = data.page();
		List<WikiFacts.Block> blocks = WikiFacts.blocks(p, p.entries);
		assertEquals(3, blocks.size());
		assertEquals(Arrays.asList("1.8 kg", "32 coins"), Arrays.asList(blocks.get(0).lines.get(0)[1], blocks.get(0).lines.get(1)[1]));
		assertEquals(2, blocks.get(1).grid.columns());
		assertEquals("No", blocks.get(2).lines.get(0)[1]);
		assertEquals("32", WikiFacts.raw(p, "ov", "Value"));
		assertNull(WikiFacts.raw(p, "xp", "Value"));
	}
}
