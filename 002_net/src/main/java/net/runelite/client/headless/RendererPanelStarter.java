package net.runelite.client.headless;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads both renderer plugins (GPU and 117HD) without starting them, once the client reaches
 * the login screen or is logged in, so the renderer choice is available from the plugin panel.
 * Self-disarming, no-op without -Drunelite.rendererpanel=true.
 */
public final class RendererPanelStarter
{
	private static final Logger log = LoggerFactory.getLogger(RendererPanelStarter.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.rendererpanel");

	private static final String GPU_PLUGIN = "net.runelite.client.plugins.gpu.GpuPlugin";
	private static final String HD_PLUGIN = "rs117.hd.HdPlugin";

	private static boolean done;

	private RendererPanelStarter() {}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** Cheap no-op unless armed. */
	public static void tick(Client client)
	{
		if (!ENABLED || done || client == null)
		{
			return;
		}
		GameState gs = client.getGameState();
		if (gs != GameState.LOGGED_IN && gs != GameState.LOGIN_SCREEN)
		{
			return;
		}
		// Set before loading, so a load that throws or fails is never retried.
		done = true;
		// Load only (no start): GPU first, then 117HD. The results are only logged.
		String g = MobileUiBridge.loadPluginNoStart(GPU_PLUGIN);
		String h = MobileUiBridge.loadPluginNoStart(HD_PLUGIN);
		log.info("[rendererpanel] loaded for the panel: GPU -> {} | 117HD -> {}", g, h);
	}
}
