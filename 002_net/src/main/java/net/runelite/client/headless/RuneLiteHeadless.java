package net.runelite.client.headless;

import net.runelite.client.RuneLite;

/**
 * Headless launcher. Boots the normal RuneLite client but swaps in {@link HeadlessModule} as
 * the override module, and rewrites the launch arguments through {@link SlopScapeConfig}.
 */
public class RuneLiteHeadless
{
	public static void main(String[] args) throws Exception
	{
		if (System.getProperty("runelite.session.url") == null)
		{
			// Without an explicit session url, point the client at a dead local port so session
			// calls fail immediately instead of reaching a remote service.
			System.setProperty("runelite.session.url", "http://127.0.0.1:1");
		}
		// Set before RuneLite.main so the override module is in place when the client starts.
		RuneLite.setOverrideModule(new HeadlessModule());
		MobileUiSmokeRunner.arm();

		// apply may append --jav_config and start a loopback server before the client boots.
		RuneLite.main(SlopScapeConfig.apply(args));
	}

}
