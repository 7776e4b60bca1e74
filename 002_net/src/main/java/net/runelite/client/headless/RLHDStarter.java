package net.runelite.client.headless;

import java.awt.Canvas;

import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Idempotent "turn RLHD on when the client is ready" helper. It follows the same
 * detect → load_and_start → verify flow as {@link GpuStarter}, but for the 117HD plugin
 * (rs117.hd.HdPlugin) instead of the in-tree GpuPlugin.
 *
 * <p>Once the client is on the login screen or logged in and isGpu() is still false, it first
 * forces/seeds the 117HD config, then issues a single load_and_start of HdPlugin, repairing the
 * canvas validity from the EDT while waiting, and exits when isGpu() goes true or the attempt
 * budget runs out. No-op without -Drunelite.routecrlhd=true.
 */
public final class RLHDStarter
{
	private static final Logger log = LoggerFactory.getLogger(RLHDStarter.class);

	/**
	 * Read once at class load; setting the property after this class is initialised has no effect.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("runelite.routecrlhd");
	// One-shot self-test of the 117HD overlay hooks, run once HdPlugin is active; its result is logged.
	private static final boolean OVERLAY_SELFTEST = Boolean.getBoolean("runelite.rlhdOverlaySelfTest");

	private static final String HD_PLUGIN = "rs117.hd.HdPlugin";

	// Checks are throttled to one per 1.5s; give up after this many.
	private static final int MAX_ATTEMPTS = 40;

	// One-shot guard keys stored in the "hd" config group.
	private static final String GFX_SEEDED_KEY = "iosGfxSeeded";
	private static final String GFX_SHADOWRES_KEY = "iosGfxShadowRes1k";

	/**
	 * Plain statics with no locking, so tick must only be called from one thread.
	 */
	private static boolean done;
	private static boolean configForced;
	private static boolean loadIssued;
	private static boolean selfTestDone;
	private static int attempts;
	private static long lastActionMs;

	private RLHDStarter() {}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/** Cheap no-op until armed-and-not-done. */
	public static void tick(Client client)
	{
		if (!ENABLED || done || client == null)
		{
			return;
		}

		// Already drawing with 117HD — the arm's job is done.
		if (client.isGpu())
		{
			// Set before the self-test, so later ticks return at the top even if the self-test
			// throws.
			done = true;
			if (OVERLAY_SELFTEST && !selfTestDone)
			{
				selfTestDone = true;
				try
				{
					log.info("[routecrlhd] overlay self-test -> {}", MobileUiBridge.rlhdOverlaySelfTest());
				}
				catch (Throwable t)
				{
					log.warn("[routecrlhd] overlay self-test threw", t);
				}
			}
			log.info("[routecrlhd] GPU renderer active (isGpu=true) — 117HD up after {} attempt(s)", attempts);
			return;
		}

		// Only act on the login screen or in game; before that, just wait.
		GameState gs = client.getGameState();
		if (gs != GameState.LOGGED_IN && gs != GameState.LOGIN_SCREEN)
		{
			return;
		}

		long now = System.currentTimeMillis();
		// A zero lastActionMs means nothing has run yet, so the first eligible tick acts at once.
		// After that, config steps and load attempts share one slot every 1500 ms.
		if (lastActionMs != 0 && now - lastActionMs < 1500)
		{
			return;
		}
		lastActionMs = now;

		// Every config pass returns, so the load is issued on a later tick, at least 1.5 s
		// afterwards. Ticks spent here do not count toward attempts.
		if (!configForced)
		{
			if (!Boolean.getBoolean("runelite.gfxIos"))
			{
				// Android path: always force the safety settings (uiScalingMode LINEAR, async model
				// processing off, tiled lighting off); seed the graphics tunables only on first launch
				// (guarded by GFX_SEEDED_KEY) so later changes from the plugin panel are kept.
				String probe = MobileUiBridge.setConfig("hd", "uiScalingMode", "LINEAR");
				// lastActionMs is already updated, so a rejected write is retried only after
				// another 1.5 s.
				if (!probe.contains("\"ok\":true"))
				{
					return; // config write not accepted yet — retry next tick
				}
				MobileUiBridge.setConfig("hd", "asyncModelProcessing", "false");
				MobileUiBridge.setConfig("hd", "tiledLighting", "false");
				// Any value other than "1", including null, counts as not yet seeded.
				boolean seed = !"1".equals(MobileUiBridge.getConfig("hd", GFX_SEEDED_KEY));
				if (seed)
				{
					MobileUiBridge.setConfig("hd", "antiAliasingMode", "MSAA_4");
					MobileUiBridge.setConfig("hd", "sceneResolutionScale", "85");
					MobileUiBridge.setConfig("hd", "anisotropicFilteringLevel", "16");
					MobileUiBridge.setConfig("hd", "drawDistance", "30");
					MobileUiBridge.setConfig("hd", "shadowResolution", "RES_1024");
					MobileUiBridge.setConfig("hd", "parallaxOcclusionMappingToggle", "false");
					MobileUiBridge.setConfig("hd", "windDisplacement", "false");
					MobileUiBridge.setConfig("hd", "characterDisplacement", "false");
					MobileUiBridge.setConfig("hd", "normalMapping", "true");
					MobileUiBridge.setConfig("hd", "dynamicLights", "SOME");
					MobileUiBridge.setConfig("hd", "shadowMode", "DETAILED");
					MobileUiBridge.setConfig("hd", "shadowFiltering", "SMOOTH");
					MobileUiBridge.setConfig("hd", "sceneScalingMode", "LINEAR");
					// The guard key is written after the tunables it covers, so a run stopped
					// part-way re-seeds on the next launch.
					MobileUiBridge.setConfig("hd", GFX_SEEDED_KEY, "1");
					MobileUiBridge.flushConfigQueued();
				}
				configForced = true;
				log.info("[routecrlhd] Android config applied — safety forced (uiScaling LINEAR, async OFF, tiledLighting OFF); tunables {}",
					seed ? "SEEDED (first launch: MSAA_4, scale 85, aniso 16, draw 30, shadows 1K, POM/wind/char OFF, normal/lights SOME/shadows kept)"
						: "from persisted 117HD plugin config");
				return;
			}
			// iOS path: force the safety settings every run, seed the tunables once, then leave
			// the user's panel changes alone.
			String probe = MobileUiBridge.setConfig("hd", "uiScalingMode", "LINEAR");
			if (!probe.contains("\"ok\":true"))
			{
				return; // config write not accepted yet — retry next tick
			}
			MobileUiBridge.setConfig("hd", "shadowFiltering", "SMOOTH");
			MobileUiBridge.setConfig("hd", "windDisplacement", "false");
			MobileUiBridge.setConfig("hd", "characterDisplacement", "false");
			MobileUiBridge.setConfig("hd", "asyncModelProcessing", "false");
			MobileUiBridge.setConfig("hd", "sceneScalingMode", "LINEAR");
			boolean seed = !"1".equals(MobileUiBridge.getConfig("hd", GFX_SEEDED_KEY));
			if (seed)
			{
				// First-launch tunables; the guard key is written after the settings it covers.
				MobileUiBridge.setConfig("hd", "tiledLighting", "true");
				MobileUiBridge.setConfig("hd", "dynamicLights", "SOME");
				MobileUiBridge.setConfig("hd", "normalMapping", "true");
				MobileUiBridge.setConfig("hd", "shadowMode", "DETAILED");
				MobileUiBridge.setConfig("hd", "enableShadowTransparency", "true");
				MobileUiBridge.setConfig("hd", "antiAliasingMode", "MSAA_4");
				MobileUiBridge.setConfig("hd", "sceneResolutionScale", "100");
				MobileUiBridge.setConfig("hd", "parallaxOcclusionMappingToggle", "false");
				MobileUiBridge.setConfig("hd", GFX_SEEDED_KEY, "1");
				MobileUiBridge.flushConfigQueued();
			}
			// This key is separate from GFX_SEEDED_KEY, so shadowResolution is set once even when
			// the seed guard is already "1".
			if (!"1".equals(MobileUiBridge.getConfig("hd", GFX_SHADOWRES_KEY)))
			{
				MobileUiBridge.setConfig("hd", "shadowResolution", "RES_1024"); // once, so a later panel change is kept
				MobileUiBridge.setConfig("hd", GFX_SHADOWRES_KEY, "1");
				MobileUiBridge.flushConfigQueued();
			}
			configForced = true;
			log.info("[routecrlhd] iOS config applied — safety forced (uiScaling/shadowFiltering/scaling LINEAR/SMOOTH; POM/wind/char-disp/async OFF); tunables {}",
				seed ? "SEEDED (first launch)" : "from persisted 117HD plugin config");
			return;
		}

		Canvas canvas = client.getCanvas();
		boolean valid = canvas != null && canvas.isValid();
		// Counts only ticks after the config has been forced and the throttle has passed.
		attempts++;
		log.info("[routecrlhd] {} 117HD not yet active (attempt {}/{}): canvas={} valid={} loadIssued={}",
			gs, attempts, MAX_ATTEMPTS, canvas == null ? "null" : "present", valid, loadIssued);

		// Workaround: the canvas may never get validated on its own, so drive validation from the EDT.
		if (canvas != null && !valid)
		{
			// Queues one validation per throttled tick for as long as the canvas stays invalid.
			// Each task validates the canvas captured on that tick.
			SwingUtilities.invokeLater(() ->
			{
				try
				{
					synchronized (canvas.getTreeLock())
					{
						canvas.validate();
					}
					log.info("[routecrlhd] canvas.validate() -> valid={}", canvas.isValid());
				}
				catch (Throwable t)
				{
					log.warn("[routecrlhd] canvas.validate() failed", t);
				}
			});
		}

		if (!loadIssued)
		{
			// Issued once; later ticks only wait for isGpu() to turn true.
			String r = MobileUiBridge.loadAndStartPlugin(HD_PLUGIN);
			// Set whatever r reports, so a failed load is never reissued. Later attempts only wait
			// for isGpu().
			loadIssued = true;
			log.info("[routecrlhd] loadAndStartPlugin({}) -> {}", HD_PLUGIN, r);
		}

		// With 40 attempts spaced at least 1.5 s apart, giving up comes no sooner than 39 × 1.5 =
		// 58.5 s after the first attempt.
		if (attempts >= MAX_ATTEMPTS)
		{
			done = true;
			log.warn("[routecrlhd] giving up after {} attempts — 117HD did not become active", attempts);
		}
	}
}
