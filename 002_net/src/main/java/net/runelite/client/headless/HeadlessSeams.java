package net.runelite.client.headless;

import java.awt.Graphics;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MainBufferProvider;

/**
 * Static seam helper that holds every headless seam invocation in one place.
 *
 * <p><b>Containment: a seam must never crash the client it instruments.</b> Every call here runs
 * under a {@link Throwable} catch, so neither a RuntimeException nor an {@link Error} raised by a
 * probe, hook or bridge step can take down the caller.
 */
public final class HeadlessSeams
{
	private HeadlessSeams()
	{
	}

	/** Swallow any throwable: a seam may fail, never crash the client.
	 *  The failure is recorded via {@link BridgeFaults} so the catch is never silent. */
	private static void guard(final String site, final Runnable body)
	{
		try
		{
			body.run();
		}
		catch (final Throwable t)
		{
			// If recording the fault also throws, that is dropped too, so guard itself can never
			// throw.
			try { BridgeFaults.note(site, t); } catch (final Throwable ignore) { /* the counter itself must never throw */ }
		}
	}

	/**
	 * Per-frame seam ticks that need the live {@link Client}.
	 */
	public static void draw(final Client client, final Graphics graphics)
	{
		// observe runs even with capture off, so the last state stays readable (the boot's gate
		// census waits for LOGGED_IN). Both share one guard, so if onDraw throws, observe is
		// skipped for that frame.
		guard("seam.HeadlessCapture.onDraw", () ->
		{
			HeadlessCapture.onDraw(graphics);
			HeadlessCapture.observe(client.getGameState(), client.getLoginIndex(), client.getLauncherDisplayName());
		});
		if (JavaBridge.isEnabled())
		{
			// register and armSceneHold share one guard, so a throwing register leaves the hold
			// unarmed on that frame.
			guard("seam.JavaBridge.register", () ->
			{
				JavaBridge.register(client);
				// Arm the scene hold whenever the client is not in a LOGGED_IN/LOADING session.
				final GameState gs = client.getGameState();
				// LOADING counts as in-session, so a load while logged in does not arm the hold.
				if (gs != GameState.LOGGED_IN && gs != GameState.LOADING)
				{
					JavaBridge.armSceneHold();
				}
			});
		}
		if (MobileUiBridge.isEnabled())
		{
			guard("seam.MobileUiBridge.tick", () -> MobileUiBridge.tick(client));
		}
		if (HeadlessLogin.isEnabled())
		{
			guard("seam.HeadlessLogin.tick", () -> HeadlessLogin.tick(client, client.getGameState(), client.getLoginIndex()));
		}
		if (WelcomePlayProbe.isEnabled())
		{
			guard("seam.WelcomePlayProbe.tick", () -> WelcomePlayProbe.tick(client, client.getGameState()));
		}
		// The resize itself is posted asynchronously to the EDT, so it is safe to tick here.
		if (HeadlessResize.isEnabled())
		{
			guard("seam.HeadlessResize.tick", () -> HeadlessResize.tick(client, client.getGameState()));
		}
		// This starter and RLHDStarter also tick in postComposite, under ".post" site names. When
		// both seams run, each starter ticks twice per frame.
		if (GpuStarter.isEnabled())
		{
			guard("seam.GpuStarter.tick", () -> GpuStarter.tick(client));
		}
		if (RLHDStarter.isEnabled())
		{
			guard("seam.RLHDStarter.tick", () -> RLHDStarter.tick(client));
		}
		if (MobileChromeBridge.isEnabled())
		{
			guard("seam.MobileChromeBridge.tick", () -> MobileChromeBridge.tick(client));
		}
		if (HudDataBridge.isEnabled())
		{
			guard("seam.HudDataBridge.tick", () -> HudDataBridge.tick(client));
		}
		if (HudVeneerBridge.isEnabled())
		{
			guard("seam.HudVeneerBridge.tick", () -> HudVeneerBridge.tick(client));
		}
		if (ChatRelocateProbe.isEnabled())
		{
			guard("seam.ChatRelocateProbe.tick", () -> ChatRelocateProbe.tick(client, client.getGameState()));
		}
		if (MenuPeekBridge.isEnabled())
		{
			guard("seam.MenuPeekBridge.tick", () -> MenuPeekBridge.tick(client));
		}
		// tapTick is deliberately last in draw, after every other seam has ticked.
		if (JavaBridge.isEnabled())
		{
			guard("seam.JavaBridge.tapTick", () -> JavaBridge.tapTick(client));
		}
	}

	/**
	 * Per-frame seams that run after the frame has been composited into the main buffer.
	 */
	public static void postComposite(final Client client, final MainBufferProvider mainBufferProvider)
	{
		if (GpuStarter.isEnabled())
		{
			// The ".post" suffix keeps these faults apart from the draw-time tick of the same
			// starter.
			guard("seam.GpuStarter.tick.post", () -> GpuStarter.tick(client));
		}
		if (RLHDStarter.isEnabled())
		{
			guard("seam.RLHDStarter.tick.post", () -> RLHDStarter.tick(client));
		}
		if (RendererPanelStarter.isEnabled())
		{
			guard("seam.RendererPanelStarter.tick", () -> RendererPanelStarter.tick(client));
		}
		if (JavaBridge.isEnabled())
		{
			guard("seam.JavaBridge.drawSelection", () -> JavaBridge.drawSelection(client));
		}
		// Capture the composited main buffer only when the client is not using the GPU path.
		if (!client.isGpu())
		{
			guard("seam.HeadlessCapture.capture", () -> HeadlessCapture.capture(mainBufferProvider));
		}
		// Share the scene snapshot from the composited main buffer (read-only), likewise only off the GPU path.
		if (JavaBridge.isEnabled() && !client.isGpu())
		{
			// Runs after capture, and only when the bridge is on and the GPU path is off.
			guard("seam.JavaBridge.snapshot", () -> JavaBridge.snapshot(mainBufferProvider));
		}
	}

	/**
	 * Per-frame scene-draw seams.
	 */
	public static void drawScene(final Client client)
	{
		if (JavaBridge.isEnabled())
		{
			// Reached only through drawScene; draw and postComposite never call it.
			guard("seam.JavaBridge.noteSceneDraw", JavaBridge::noteSceneDraw);
		}
	}
}
