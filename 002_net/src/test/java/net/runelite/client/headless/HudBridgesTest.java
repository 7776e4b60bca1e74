package net.runelite.client.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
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
