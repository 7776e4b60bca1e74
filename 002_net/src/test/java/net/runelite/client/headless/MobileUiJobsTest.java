package net.runelite.client.headless;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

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

	/** A17: what the phone publishes comes back once, in order; a level-up asks for a screenshot. */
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

	/** A20 and A31: the notes panel is drawn as pixels; a click on it and the phone's text edit the notes. */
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

	/** A21: a hub plugin is listed, installed and started, then removed. */
	@Test
	public void hubInstallsAndRemovesAPlugin() throws Exception
	{
		Path hub = Files.createTempDirectory("hub");
		Path src = Files.createDirectories(hub.resolve("src/hubdemo")).resolve("HubDemoPlugin.java");
		Files.writeString(src, "package hubdemo; @net.runelite.client.plugins.PluginDescriptor(name = \"Hub demo\")"
			+ " public class HubDemoPlugin extends net.runelite.client.plugins.Plugin {}");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
			"-d", hub.resolve("classes").toString(), src.toString());
		Files.createDirectories(hub.resolve("jar"));
		try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(hub.resolve("jar/hub-demo.jar"))))
		{
			jar.putNextEntry(new JarEntry("hubdemo/HubDemoPlugin.class"));
			jar.write(Files.readAllBytes(hub.resolve("classes/hubdemo/HubDemoPlugin.class")));
		}
		Files.writeString(hub.resolve("manifest.json"), "{\"jars\":[{\"internalName\":\"hub-demo\",\"jarSize\":"
			+ Files.size(hub.resolve("jar/hub-demo.jar")) + "}]}", StandardCharsets.UTF_8);
		System.setProperty("runelite.pluginhub.url", hub.toUri().toString());

		await("the manifest", () -> MobileUiBridge.hubManifest().contains("\"status\":\"ok\""));
		assertTrue(MobileUiBridge.hubManifest().contains("\"internalName\":\"hub-demo\",\"jarSize\":"));
		assertTrue(MobileUiBridge.hubManifest().contains("\"installed\":false"));
		MobileUiBridge.hubInstall("hub-demo");
		await("the install", () -> MobileUiBridge.hubState().equals("{\"refreshing\":false}")
			&& MobileUiBridge.hubManifest().contains("\"installed\":true"));
		assertTrue(MobileUiBridge.listPlugins().contains("\"className\":\"hubdemo.HubDemoPlugin\""));
		MobileUiBridge.hubUninstall("hub-demo");
		assertTrue(MobileUiBridge.hubManifest().contains("\"installed\":false"));
		assertTrue(!MobileUiBridge.listPlugins().contains("hubdemo"));
	}

	/** A29: a profile's settings take over on the client tick, and the default's come back. */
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
