package net.runelite.client.headless;

import java.awt.Canvas;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Idempotent "turn GPU on when the client is ready" helper.
 *
 * <p>Once the client is on the login screen or logged in and isGpu() is still false, it
 * re-issues load_and_start of GpuPlugin (throttled, with a bounded number of attempts), repairing
 * the canvas validity from the EDT while waiting, until client.isGpu() becomes true, then disarms
 * itself.
 *
 * <p>It never deactivates anything and exits the moment isGpu flips true. No-op without
 * -Drunelite.routecgpu=true.
 */
public final class GpuStarter
{
	private static final Logger log = LoggerFactory.getLogger(GpuStarter.class);

	private static final boolean ENABLED = Boolean.getBoolean("runelite.routecgpu");
	private static final String GPU_PLUGIN = "net.runelite.client.plugins.gpu.GpuPlugin";

	// Re-fire at most every 1.5s, bounded so a broken GPU path cannot spin forever.
	private static final int MAX_ATTEMPTS = 30;

	private static boolean done;
	private static int attempts;
	private static long lastActionMs;
	private static boolean uiModeForced; // once per session: scale-shader-free uiScalingMode

	private GpuStarter() {}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** Cheap no-op unless armed-and-not-done. */
	public static void tick(Client client)
	{
		if (!ENABLED || done || client == null)
		{
			return;
		}
		if (client.isGpu())
		{
			done = true;
			log.info("[routecgpu] GPU active (isGpu=true) — done after {} attempt(s)", attempts);
			return;
		}

		// One-time: force the scale-shader-free uiScalingMode before anything else; retried
		// every tick until the config write is accepted.
		if (!uiModeForced)
		{
			String cr = MobileUiBridge.setConfig("gpu", "uiScalingMode", "LINEAR");
			if (cr.contains("\"ok\":true"))
			{
				uiModeForced = true;
				log.info("[routecgpu] forced gpu.uiScalingMode=LINEAR (scale-shader-free) -> {}", cr);
			}
			return;
		}

		// Only activate on the login screen or in game.
		GameState gs = client.getGameState();
		if (gs != GameState.LOGGED_IN && gs != GameState.LOGIN_SCREEN)
		{
			return;
		}

		long now = System.currentTimeMillis();
		// Zero means no attempt yet, so the first attempt on the login screen is immediate.
		if (lastActionMs != 0 && now - lastActionMs < 1500)
		{
			return; // throttle
		}
		lastActionMs = now;

		Canvas canvas = client.getCanvas();
		boolean valid = canvas != null && canvas.isValid();
		attempts++;
		log.info("[routecgpu] {} GPU not yet active (attempt {}/{}): canvas={} valid={}",
			gs, attempts, MAX_ATTEMPTS, canvas == null ? "null" : "present", valid);

		// Workaround: the canvas may never get validated on its own, so drive validation from
		// the EDT whenever it is not yet valid.
		if (canvas != null && !valid)
		{
			SwingUtilities.invokeLater(() -> {
				try
				{
					synchronized (canvas.getTreeLock())
					{
						canvas.validate();
					}
					log.info("[routecgpu] canvas.validate() -> valid={}", canvas.isValid());
				}
				catch (Throwable t)
				{
					log.warn("[routecgpu] canvas.validate() failed", t);
				}
			});
		}

		// Unlike RLHDStarter, this load is re-issued on every throttled attempt until isGpu()
		// turns true.
		String r = MobileUiBridge.loadAndStartPlugin(GPU_PLUGIN);
		log.info("[routecgpu] loadAndStartPlugin({}) -> {}", GPU_PLUGIN, r);
		// Diagnostics are logged only for attempts 1 and 2.
		if (r.contains("no-such-plugin") && attempts <= 2)
		{
			// Log plugin diagnostics only during the first attempts.
			log.info("[routecgpu] plugin diag: {}", MobileUiBridge.pluginDiag("gpu"));
		}
		// Thirty attempts at least 1.5 s apart means giving up no sooner than 29 × 1.5 = 43.5 s
		// after the first.
		if (attempts >= MAX_ATTEMPTS)
		{
			done = true;
			log.warn("[routecgpu] giving up after {} attempts — GPU plugin did not become active",
				attempts);
		}
	}
}
