/*
 * Exercises four server-driven plugins through the running host: server lines in, the windows they
 * register in SlopButtonBar.COVERS, clicks and keys on the canvas, and the ::commands they write
 * to the outbox. window() waits for a view of a class among the covers, and mouseMove calls the
 * canvas motion listeners directly. Two tests feed DropViewerData and QuestGuideData on their own,
 * without the client.
 */
package net.runelite.client.plugins.slopscape;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.await;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.awaitCommand;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.client;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.inChat;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.onClientThread;
import static net.runelite.client.plugins.slopscape.SlopScapeHost.serverSays;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;
import net.runelite.api.MenuEntry;
import net.runelite.client.RuneLite;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.worldmap.WorldMapPointManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin panel, house builder, quest guide and monster info plugins as the host starts them:
 * the server's ~xx| lines in, their windows, menu entries and map marker, and their ::commands out.
 * Each test leaves the game as it found it (windows closed, building mode off).
 */
public class OwnerAndGuidePluginsTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	/**
	 * Polls until some key of COVERS is an instance of type, then returns the first match in the
	 * map's iteration order.
	 */
	private static <T> T window(Class<T> type) throws Exception
	{
		await("the " + type.getSimpleName(), () -> SlopButtonBar.COVERS.keySet().stream().anyMatch(type::isInstance));
		return type.cast(SlopButtonBar.COVERS.keySet().stream().filter(type::isInstance).findFirst().get());
	}

	/**
	 * The listeners run on the calling thread, not through the event queue, so hover state is set
	 * when this returns.
	 */
	private static void mouseMove(int x, int y)
	{
		Canvas canvas = client.getCanvas();
		MouseEvent e = new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false);
		for (MouseMotionListener l : canvas.getMouseMotionListeners())
		{
			l.mouseMoved(e);
		}
	}

	@Test
	public void adminPanelOpensForAnOwnerAndSearches() throws Exception
	{
		// The owner line is sent only once the plugin's admin sync command has been seen.
		awaitCommand("admin sync");
		serverSays("~ad|O|0|600|99");
		await("the owner's button", () -> SlopButtonBar.collect().stream().anyMatch(b -> "adminpanel".equals(b.key)));
		// The server line is taken by the plugin and not shown in chat.
		assertFalse(inChat("~ad|O|0|600|99"));
		SlopButtonBar.Button button = SlopButtonBar.collect().stream().filter(b -> "adminpanel".equals(b.key)).findFirst().get();
		// The click handler runs on the client thread; the null return only fits onClientThread's
		// callable form.
		onClientThread(() ->
		{
			button.onClick.run();
			return null;
		});
		AdminPanelView view = window(AdminPanelView.class);
		try
		{
			// the Items tab's search field has the keyboard: the query goes out once typing stops
			for (char c : "rune".toCharArray())
			{
				// Each character goes in as a press of its extended key code with the character.
				SlopScapeHost.press(KeyEvent.getExtendedKeyCodeForChar(c), c);
			}
			awaitCommand("admin find obj rune");
			// The varc string is read on the client thread and must still be empty.
			assertEquals("typed into the panel, not the chat", "", onClientThread(() -> client.getVarcStrValue(335)));
		}
		finally
		{
			// Runs even when an assertion fails, so the panel is closed and its button config
			// switched off.
			view.setOpen(false);
			RuneLite.getInjector().getInstance(ConfigManager.class).setConfiguration("slopscapeadminpanel", "button", false);
		}
	}

	@Test
	public void monsterInfoShowsTheDropsAndSearchesFromThem() throws Exception
	{
		// Four server lines make one monster page; the end line is swallowed rather than shown in
		// chat.
		for (String line : Arrays.asList("~dv|H|?|m|0|Goblin|Level 2", "~dv|F|Hitpoints|5",
			"~dv|I|526|Bones|1|Always|A|Bones", "~dv|E"))
		{
			serverSays(line);
		}
		DropViewerView view = window(DropViewerView.class);
		try
		{
			assertTrue(view.isOpen());
			assertFalse(inChat("~dv|E"));
			// the first row of the table under the header, the facts and the section heading
			int bodyY = view.getY() + SlopStyle.TITLE_H + DropViewerView.NAV_H + DropViewerView.HEAD_H + 2;
			// Skips one text line plus 4 px and the drops section heading, then lands halfway down
			// the first row.
			int rowY = bodyY + DropViewerView.LINE_H + 4 + WikiDrops.HEAD_H + DropViewerView.ROW_H / 2;
			SlopScapeHost.mousePress(view.getX() + 60, rowY, MouseEvent.BUTTON1);
			awaitCommand("drops Bones");
			// the search field: typed text and Enter search for it
			SlopScapeHost.mousePress(view.getX() + 2 * SlopStyle.NAV_W + 30, view.getY() + SlopStyle.TITLE_H + 8, MouseEvent.BUTTON1);
			SlopScapeHost.typeLine("imp");
			awaitCommand("drops imp");
		}
		finally
		{
			view.setOpen(false);
		}
	}

	@Test
	public void monsterInfoHistoryForksOnNewContentAndReplacesTheSame()
	{
		// The data class is fed directly; each pair of accepted lines in this test completes one
		// lookup.
		DropViewerData data = new DropViewerData();
		data.accept("~dv|H|?|m|0|Goblin|Level 2");
		data.accept("~dv|E");
		data.accept("~dv|H|?|m|0|Imp|Level 7");
		data.accept("~dv|E");
		// back moves from Imp to Goblin and reports true.
		assertTrue(data.back());
		assertEquals("Goblin", data.panel().title);
		// a fresh lookup of the same monster replaces its entry and keeps the way forward
		data.accept("~dv|H|?|m|0|Goblin|Level 2");
		data.accept("~dv|E");
		assertTrue(data.canForward());
		// new content forks: the forward tail is dropped
		data.accept("~dv|H|?|i|0|Bones|Item");
		data.accept("~dv|E");
		// After the item page there is no forward entry, and back still reaches Goblin.
		assertFalse(data.canForward());
		assertTrue(data.back());
		assertEquals("Goblin", data.panel().title);
	}

	@Test
	public void questGuideShowsTheStepMarksTheMapAndOpensTheGuide() throws Exception
	{
		awaitCommand("questguide sync");
		// The marker is later looked for at 3223,3218, the coordinates in the third line.
		for (String line : Arrays.asList("~qg|H|1|cook|Cook's Assistant|1|s1", "~qg|S|Talk to the Man.",
			"~qg|T|npc|3106|3223|3218|0", "~qg|I|1351|1|1|0|0|r", "~qg|D"))
		{
			serverSays(line);
		}
		WorldMapPointManager points = RuneLite.getInjector().getInstance(WorldMapPointManager.class);
		await("the map marker", () -> points.getWorldMapPoints().stream()
			.anyMatch(p -> p.getWorldPoint().getX() == 3223 && p.getWorldPoint().getY() == 3218));
		assertFalse(inChat("~qg|D"));
		// The overlay is found by type among the registered overlays; get() fails the test if none
		// is there.
		QuestGuideBoxOverlay box = (QuestGuideBoxOverlay) RuneLite.getInjector().getInstance(OverlayManager.class)
			.getOverlays().stream().filter(o -> o instanceof QuestGuideBoxOverlay).findFirst().get();
		int[] at = new int[2];
		// Scans the canvas on an 8 px grid, row by row, for the first point inside the box; a box
		// narrower or shorter than 8 px can fall between grid points.
		await("the step box", () ->
		{
			for (int y = 0; y < client.getCanvasHeight(); y += 8)
			{
				for (int x = 0; x < client.getCanvasWidth(); x += 8)
				{
					if (box.contains(x, y))
					{
						at[0] = x;
						at[1] = y;
						return true;
					}
				}
			}
			return false;
		});
		// A press 4 px inside that point must be consumed by the overlay before the wiki command
		// goes out.
		assertTrue(SlopScapeHost.mousePress(at[0] + 4, at[1] + 4, MouseEvent.BUTTON1).isConsumed());
		awaitCommand("wiki Cook's Assistant guide");
		// This line clears the guide, and the marker must go.
		serverSays("~qg|X");
		await("the marker gone", () -> points.getWorldMapPoints().isEmpty());
	}

	@Test
	public void questGuideOutlinesWhatIsStillMissing()
	{
		QuestGuideData data = new QuestGuideData();
		// The three item lines differ in their later fields; items 1 and 2 are expected outlined,
		// and only item 1 in the bank list.
		for (String line : Arrays.asList("~qg|H|1|q|Q|1|s", "~qg|T|area|3200|3200|3210|3210|0", "~qg|T|tile|3300|3300|0",
			"~qg|I|1|1|0|0|2|r", "~qg|I|2|2|1|1|5|r", "~qg|I|3|1|0|0|1|", "~qg|D"))
		{
			data.accept(line);
		}
		QuestGuideData.State s = data.current();
		assertEquals("a point target wins over an area", "tile", s.placed().kind);
		assertEquals("only the required items are outlined", Arrays.asList(1, 2), s.inventoryIds().stream().sorted().collect(java.util.stream.Collectors.toList()));
		assertEquals("only what is not carried is marked in the bank", Arrays.asList(1), new java.util.ArrayList<>(s.bankIds()));
		assertEquals("below the surface folds onto it", 3, QuestGuideData.distance(100, 6500, 103, 98));
	}

	@Test
	public void houseBuilderOpensInBuildingModeAndBuildsInTheRoom() throws Exception
	{
		// Setting this varbit opens the builder window; finally sets it back to 0 and waits for
		// the window to close.
		serverSays("@varbit 2176 1");
		awaitCommand("fbui sync");
		HouseBuilderView view = window(HouseBuilderView.class);
		try
		{
			// the player (3222,3218) stands in a free-build parlour; the server has 2 pieces to list
			for (String line : Arrays.asList("~fb|H|room", "~fb|M|1|0|0|0|1|0|Parlour|3216|3216|0", "~fb|K|abc|2", "~fb|E|room"))
			{
				serverSays(line);
			}
			awaitCommand("fbui catalogue");
			// a room tile clear of the window (the player's tile is the viewport's centre, 32 px a tile)
			int x = -1, y = -1;
			// Tries tiles dx -6..1 and dz -2..5 around the player, 32 px a tile with screen y
			// falling as dz rises, and keeps the first the window does not cover: dx -6, dz -2 is
			// (cx - 192, cy + 64). If all are covered, x stays -1.
			for (int dx = -6; dx <= 1 && x < 0; dx++)
			{
				for (int dz = -2; dz <= 5 && x < 0; dz++)
				{
					int cx = client.getViewportWidth() / 2 + dx * 32, cy = client.getViewportHeight() / 2 - dz * 32;
					if (!view.contains(cx, cy))
					{
						x = cx;
						y = cy;
					}
				}
			}
			// The hover comes before the right-click; the sleep gives the client 300 ms to process
			// it.
			mouseMove(x, y);
			Thread.sleep(300);
			SlopScapeHost.mousePress(x, y, MouseEvent.BUTTON3);
			await("the menu", client::isMenuOpen);
			MenuEntry[] entries = onClientThread(client::getMenuEntries);
			// The entries were read first; a press at 1,1 then dismisses the menu.
			SlopScapeHost.mousePress(1, 1, MouseEvent.BUTTON1);
			assertTrue(Arrays.stream(entries).anyMatch(e -> "Build here".equals(e.getOption())));
			// building mode strips the object options the builder does not keep: the bookcase's Search
			await("the menu closed", () -> !client.isMenuOpen());
			// The bookcase's tile is 3217,3217, placed from the player's tile at 32 px a tile.
			int bx = client.getViewportWidth() / 2 + (3217 - client.getLocalPlayer().getWorldLocation().getX()) * 32;
			int by = client.getViewportHeight() / 2 - (3217 - client.getLocalPlayer().getWorldLocation().getY()) * 32;
			SlopScapeHost.mousePress(bx, by, MouseEvent.BUTTON3);
			await("the bookcase's menu", client::isMenuOpen);
			MenuEntry[] onBookcase = onClientThread(client::getMenuEntries);
			SlopScapeHost.mousePress(1, 1, MouseEvent.BUTTON1);
			assertFalse(Arrays.stream(onBookcase).anyMatch(e -> "Search".equals(e.getOption())));

			// the catalogue names its materials, even those the game's item list lacks (planks, nails)
			for (String line : Arrays.asList("~fb|H|1|cat", "~fb|C|0|Seating", "~fb|P|0|0|Wooden chair|1|6752|1|1|4|1|chair|8310|-1|960:2,4819:1",
				"~fb|P|1|0|Bench|1|6753|2|1|4|1|chair|8311|-1|960:4", "~fb|E|cat", "catalogue sent"))
			{
				serverSays(line);
			}
			// inChat throws a checked exception, so it is wrapped for the supplier; seeing the
			// line sent after the catalogue shows the lines before it were handled.
			await("the line after the catalogue", () ->
			{
				try
				{
					return inChat("catalogue sent");
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			});
			assertFalse(inChat("~fb|E|cat"));
			int[] row = new int[2];
			// Scans every 4 px for the first point the view reports as a ROW hit with row index 0,
			// taken as the chair's row.
			await("the chair's row", () ->
			{
				int[] out = new int[2];
				for (int ry = 0; ry < client.getCanvasHeight(); ry += 4)
				{
					for (int rx = 0; rx < client.getCanvasWidth(); rx += 4)
					{
						if (view.hit(rx, ry, out) == HouseBuilderView.Hit.ROW && out[0] == 0)
						{
							row[0] = rx;
							row[1] = ry;
							return true;
						}
					}
				}
				return false;
			});
			// the chair picked and pointed at a room tile, the server is asked whether it fits; a click builds it there
			SlopScapeHost.mousePress(row[0], row[1], MouseEvent.BUTTON1);
			mouseMove(x, y);
			// With the chair picked, moving onto the room tile makes the client send a check
			// command.
			await("a check in the outbox", () -> SlopScapeHost.outbox().stream().anyMatch(l -> l.startsWith("::fbui check ")));
			String check = SlopScapeHost.outbox().stream().filter(l -> l.startsWith("::fbui check ")).findFirst().get();
			SlopScapeHost.mousePress(x, y, MouseEvent.BUTTON1);
			await("a build in the outbox", () -> SlopScapeHost.outbox().stream().anyMatch(l -> l.startsWith("::fbui place ")));
			String place = SlopScapeHost.outbox().stream().filter(l -> l.startsWith("::fbui place ")).findFirst().get();
			// split with limit 4 puts everything after the third space in element 3, so the
			// arguments after the first must match between check and place.
			assertEquals("the piece's row, origin and facing", check.split(" ", 4)[3], place.split(" ", 4)[3]);
		}
		finally
		{
			// Runs even on failure and waits for the window to close, so the next test starts
			// outside building mode.
			serverSays("@varbit 2176 0");
			await("building mode left", () -> !view.isOpen());
		}
	}
}
