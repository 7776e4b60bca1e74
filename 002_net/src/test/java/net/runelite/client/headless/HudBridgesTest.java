package net.runelite.client.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import net.runelite.api.widgets.Widget;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.slopscape.SlopScapeHost;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The phone HUD as the app drives it: the chat moved to the phone layout, chat and side tabs switched, a server
 * dialogue continued and answered; then a fatal game error as the phone's chrome snapshot reports it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HudBridgesTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		System.setProperty("runelite.hudveneer", "true");
		System.setProperty("runelite.mobilechrome", "true");
		System.setProperty("runelite.bridge", "true");
		SlopScapeHost.start();
	}

	@Test
	public void a_chatTabsSideTabsAndDialogue() throws Exception
	{
		HudVeneerBridge.relocateChat(93, 8, true);
		SlopScapeHost.await("the chat tabs", () -> selected(0) && json(HudVeneerBridge.getChatSnapshot()).get("chatX").getAsInt() == 93);
		HudVeneerBridge.switchChatTab(2);
		SlopScapeHost.await("Public selected", () -> selected(2) && !selected(0));
		HudVeneerBridge.openTab(0);
		SlopScapeHost.await("side tab 0", () -> json(MobileChromeBridge.getSnapshot()).get("activeTab").getAsInt() == 0);

		inbox("@dialogue npc Man|Hello there.");
		SlopScapeHost.await("the NPC dialogue", () -> HudVeneerBridge.getDialogueJson().contains("\"type\":\"npc\""));
		assertEquals("Man", json(HudVeneerBridge.getDialogueJson()).get("name").getAsString());
		HudVeneerBridge.continueDialogue();
		SlopScapeHost.await("the continue at the server", () -> outbox().contains("@continue 15138821 -1"));
		SlopScapeHost.await("the dialogue closed", () -> "{}".equals(HudVeneerBridge.getDialogueJson()));

		inbox("@dialogue options Select an Option|Yes|No");
		SlopScapeHost.await("the options", () -> HudVeneerBridge.getDialogueJson().contains("\"options\""));
		HudVeneerBridge.selectDialogueOption(2, HudVeneerBridge.getDialogueSeq());
		SlopScapeHost.await("the option at the server", () -> outbox().contains("@continue 14352385 2"));
	}

	@Test
	public void a_scrollLayerFollowsTheFingerAndFlings() throws Exception
	{
		// the bank over it first closes: its items are a reorder pane, whose touches the engine takes
		inbox("@close 12");
		SlopScapeHost.await("the bank closed", () -> SlopScapeHost.client.getWidget(786433).isHidden());
		Widget list = SlopScapeHost.client.getWidget(701 << 16 | 1);
		Rectangle b = list.getBounds();
		// the layer the phone's one scroll pane: the closed bank's item pane no longer takes the touch
		SlopScapeHost.await("the layer the phone's one scroll pane", () ->
			Arrays.equals(JavaBridge.getReorderPaneBounds(), new int[]{b.x, b.y, b.width, b.height}));
		int x = b.x + b.width / 2;
		int y = b.y + b.height - 10;
		// dragged up 40 px and held still before the release: the content follows the finger and stays
		JavaBridge.onTouch(0, x, y, 1);
		JavaBridge.onTouch(1, x, y - 40, 1);
		Thread.sleep(150);
		JavaBridge.onTouch(2, x, y - 40, 1);
		SlopScapeHost.await("dragged 40 px", () -> list.getScrollY() == 40);
		// flicked up: it glides on after the release, to the end of its 160 px of travel
		JavaBridge.onTouch(0, x, y, 1);
		for (int i = 1; i <= 5; i++)
		{
			Thread.sleep(10);
			JavaBridge.onTouch(1, x, y - i * 10, 1);
		}
		JavaBridge.onTouch(2, x, y - 50, 1);
		SlopScapeHost.await("flung to the end", () -> list.getScrollY() == 288 - 128);
	}

	@Test
	public void b_fatalErrorReachesTheChrome() throws Exception
	{
		RuneLite.getInjector().getInstance(ClientThread.class).invokeLater(() ->
		{
			throw new OutOfMemoryError("test");
		});
		SlopScapeHost.await("the fatal snapshot", () -> MobileChromeBridge.getSnapshot().contains("\"fatalError\":true"));
		assertTrue(MobileChromeBridge.getSnapshot().contains("\"fatalCode\":\"game_OutOfMemoryError\""));
	}

	private static JsonObject json(String s)
	{
		return JsonParser.parseString(s).getAsJsonObject();
	}

	private static boolean selected(int tab)
	{
		JsonObject o = json(HudVeneerBridge.getChatSnapshot());
		return o.has("tabs") && o.getAsJsonArray("tabs").get(tab).getAsJsonObject().get("selected").getAsBoolean();
	}

	private static void inbox(String line) throws Exception
	{
		Files.write(Paths.get(System.getProperty("slopscape.server.inbox")), (line + "\n").getBytes(StandardCharsets.UTF_8),
			StandardOpenOption.APPEND);
	}

	private static List<String> outbox()
	{
		Path p = Paths.get(System.getProperty("slopscape.server.outbox"));
		try
		{
			return Files.exists(p) ? Files.readAllLines(p) : List.of();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
