package net.runelite.client.headless;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import net.runelite.client.plugins.slopscape.SlopScapeHost;

import org.junit.BeforeClass;
import org.junit.Test;

import static net.runelite.client.plugins.slopscape.SlopScapeHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The phone's jobs on the facade, with the headless client booted and logged in as the phone runs it. */
public class MobileUiJobsTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		SlopScapeHost.start();
	}

	/** What the phone publishes comes back once, in order; a level-up asks for a screenshot. */
	@Test
	public void notificationsLinksAndScreenshots() throws Exception
	{
		MobileUiBridge.publishNotification("Loot", "A rare drop");
		MobileUiBridge.publishLink("https://example.org/a");
		assertEquals("{\"title\":\"Loot\",\"body\":\"A rare drop\"}", MobileUiBridge.nextNotification());
		assertEquals("", MobileUiBridge.nextNotification());
		assertEquals("https://example.org/a", MobileUiBridge.nextLink());
		SlopScapeHost.serverSays("Congratulations, you've just advanced your Attack level.");
		String[] shot = {""};
		await("a screenshot request", () -> !(shot[0] = MobileUiBridge.nextScreenshot()).isEmpty());
		assertTrue(shot[0], shot[0].contains("\"reason\":\"level-up\""));
	}

	/** A boost running out is notified through the host's notifier to the phone, once. */
	@Test
	public void boostRunningOutIsNotified() throws Exception
	{
		SlopScapeHost.serverSays("@stat STRENGTH 0 6");
		SlopScapeHost.serverSays("@stat STRENGTH 0 1");
		String[] n = {""};
		await("the notification", () -> !(n[0] = MobileUiBridge.nextNotification()).isEmpty());
		assertEquals("{\"title\":\"RuneLite\",\"body\":\"Your Strength boost has run out.\"}", n[0]);
		Thread.sleep(600);
		assertEquals("", MobileUiBridge.nextNotification());
	}

	/** A plugin turned off and on from the phone comes back as plugin events. */
	@Test
	public void pluginToggleIsReportedAsEvents() throws Exception
	{
		String cls = "\"className\":\"net.runelite.client.plugins.worldhopper.WorldHopperPlugin\",\"loaded\":";
		long seq = MobileUiBridge.getMobileUiSeq();
		MobileUiBridge.setPluginEnabled("net.runelite.client.plugins.worldhopper.WorldHopperPlugin", false);
		await("the stop", () -> MobileUiBridge.pollMobileUiEvents(seq).contains(cls + "false"));
		MobileUiBridge.setPluginEnabled("net.runelite.client.plugins.worldhopper.WorldHopperPlugin", true);
		await("the start", () -> MobileUiBridge.pollMobileUiEvents(seq).contains(cls + "true"));
	}

	/** The notes panel is drawn as pixels; a click on it and the phone's text edit the notes. */
	@Test
	public void hostPanelTakesTextIntoTheNotes() throws Exception
	{
		assertTrue(MobileUiBridge.notesAvailable());
		String list = HostPanelBridge.listPanels();
		assertTrue(list, list.startsWith("[{\"index\":0,\"tooltip\":\"Notes\""));
		assertTrue(HostPanelBridge.openPanel(0).contains("\"ok\":true"));
		int w = HostPanelBridge.panelWidth();
		int seq = HostPanelBridge.panelFrameSeq();
		assertEquals(w * HostPanelBridge.panelHeight(), HostPanelBridge.panelPixels().length);
		assertTrue(HostPanelBridge.panelClick(20, 20).contains("JTextArea"));
		assertTrue(HostPanelBridge.isPanelTextActive());
		HostPanelBridge.panelText("buy runes");
		assertEquals("buy runes", MobileUiBridge.notesGet());
		assertTrue(HostPanelBridge.panelFrameSeq() > seq);

		MobileUiBridge.notesSet("sell logs");
		await("the panel shows the phone's notes", () -> "sell logs".equals(HostPanelBridge.getPanelText()));
		HostPanelBridge.closePanel();
		assertTrue(HostPanelBridge.panelClick(20, 20).contains("no-panel"));
	}

	/** The sample hub's plugin is listed, installed and started with its panel, then removed. */
	@Test
	public void hubInstallsAndRemovesAPlugin() throws Exception
	{
		await("the manifest", () -> MobileUiBridge.hubManifest().contains("\"status\":\"ok\""));
		assertTrue(MobileUiBridge.hubManifest().contains("{\"internalName\":\"todo-list\",\"jarSize\":"));
		assertTrue(MobileUiBridge.hubManifest().contains(",\"displayName\":\"Todo List\",\"author\":\"SlopScape samples\","));
		assertTrue(MobileUiBridge.hubManifest().contains("\"installed\":false"));
		MobileUiBridge.hubInstall("todo-list");
		await("the install", () -> MobileUiBridge.hubState().equals("{\"refreshing\":false}")
			&& MobileUiBridge.hubManifest().contains("\"installed\":true"));
		assertTrue(MobileUiBridge.listPlugins().contains("\"className\":\"com.todolist.TodoListPlugin\""));
		assertTrue(HostPanelBridge.listPanels().contains("\"tooltip\":\"Todo List\""));
		MobileUiBridge.hubUninstall("todo-list");
		assertTrue(MobileUiBridge.hubManifest().contains("\"installed\":false"));
		assertTrue(!MobileUiBridge.listPlugins().contains("todolist"));
	}

	/** A profile's settings take over on the client tick, and the default's come back. */
	@Test
	public void configProfileSwitches() throws Exception
	{
		Path profiles = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".runelite", "profiles"));
		Files.write(profiles.resolve("pvm-7.properties"), List.of("notes.notesData=from pvm"));
		MobileUiBridge.setConfig("notes", "notesData", "from default");
		String json = MobileUiBridge.profilesJson();
		assertTrue(json, json.contains("{\"id\":0,\"name\":\"default\",\"active\":true},{\"id\":7,\"name\":\"pvm\",\"active\":false}"));
		MobileUiBridge.switchProfile(7);
		await("the pvm profile", () -> MobileUiBridge.profilesJson().contains("\"name\":\"pvm\",\"active\":true"));
		assertEquals("from pvm", MobileUiBridge.notesGet());
		assertTrue(MobileUiBridge.switchProfile(99).contains("no-such-profile"));
		MobileUiBridge.switchProfile(0);
		await("the default profile", () -> "from default".equals(MobileUiBridge.notesGet()));
	}
}
