package net.runelite.client.plugins.slopscape;

import static org.junit.Assert.assertTrue;

import net.runelite.client.headless.MobileUiBridge;
import org.junit.BeforeClass;
import org.junit.Test;

/** The phone's Hotkeys screen lists the keybinds set in the plugins' configs (firing one: the app's HUD test). */
public class HotkeysTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		SlopScapeHost.start();
	}

	@Test
	public void thePluginsKeybindsAreListedForTheHotkeysScreen() throws Exception
	{
		String json = MobileUiBridge.boundKeybindsJson();
		assertTrue(json, json.contains("{\"group\":\"slopscapeperkbook\",\"key\":\"hotkey\",\"label\":\"Perk book: Open/close hotkey\",\"bind\":\"Ctrl+B\"}"));
		assertTrue(json, json.contains("{\"group\":\"slopscapetoolbelt\",\"key\":\"hotkey\","));
	}
}
