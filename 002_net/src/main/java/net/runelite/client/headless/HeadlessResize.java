package net.runelite.client.headless;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Insets;

import net.runelite.api.Client;
import net.runelite.api.GameState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in client resize, used only when {@code runelite.headless.resize} (e.g. "800x600") is set.
 * Waits for the first LOGGED_IN frame and then resizes the client component and its top-level
 * frame so the client's content area matches the requested size.
 */
public final class HeadlessResize
{
	private static final Logger log = LoggerFactory.getLogger(HeadlessResize.class);

	private static final String SIZE = System.getProperty("runelite.headless.resize");
	/**
	 * Any value containing "x" switches this on, even one that later fails to parse; tick then
	 * stays idle because the target sizes are not positive.
	 */
	private static final boolean ENABLED = SIZE != null && SIZE.contains("x");

	private static int targetW, targetH;
	private static boolean applied;
	private static int logFrames;

	static
	{
		if (ENABLED)
		{
			int w = 0, h = 0;
			try
			{
				// A limit of 2 keeps everything after the first "x" in the second part.
				// "800x600x1" yields "600x1", and "800x" yields "", and either one throws.
				String[] parts = SIZE.split("x", 2);
				w = Integer.parseInt(parts[0].trim());
				h = Integer.parseInt(parts[1].trim());
			}
			catch (RuntimeException ex)
			{
				log.warn("[headless-resize] bad runelite.headless.resize '{}' (want WxH)", SIZE);
			}
			// After a parse failure both sizes stay 0, or only the height does. The ENABLED line
			// below is still logged in that case.
			targetW = w; targetH = h;
			log.info("[headless-resize] ENABLED target={}x{}", targetW, targetH);
		}
	}

	private HeadlessResize() {}

	public static boolean isEnabled() { return ENABLED; }

	/** Call every frame; applies the resize once at LOGGED_IN, then logs the canvas size for a few frames. */
	public static void tick(Client client, GameState state)
	{
		if (!ENABLED || targetW <= 0 || targetH <= 0) return;

		if (!applied)
		{
			if (state != GameState.LOGGED_IN) return;
			// Set before posting, so exactly one resize is queued. A resize that fails on the EDT
			// is logged and never retried.
			applied = true;
			final Component comp = (Component) client;
			final Dimension d = new Dimension(targetW, targetH);
			// Resize asynchronously on the EDT. Grow the component first, then walk up to the
			// top-level Frame and add its insets so the content area is the target size.
			EventQueue.invokeLater(() -> {
				try
				{
					comp.setMinimumSize(d);
					comp.setPreferredSize(d);
					Container top = comp.getParent();
					while (top != null && top.getParent() != null) top = top.getParent();
					if (top instanceof Frame)
					{
						Insets ins = ((Frame) top).getInsets();
						// Insets are added so the content area hits the target. For 800x600 with
						// insets 30/8/8/8 (top/left/bottom/right), the frame becomes 816x638.
						top.setSize(targetW + ins.left + ins.right, targetH + ins.top + ins.bottom);
						top.validate();
						log.info("[headless-resize] requested {}x{}: frame insets {},{},{},{} -> component now {}x{}, canvas {}",
							targetW, targetH, ins.top, ins.left, ins.bottom, ins.right,
							comp.getWidth(), comp.getHeight(), client.getCanvas());
					}
					else
					{
						comp.setSize(d);
						log.info("[headless-resize] requested {}x{}: no Frame ancestor, comp set to {}x{}, canvas {}",
							targetW, targetH, comp.getWidth(), comp.getHeight(), client.getCanvas());
					}
				}
				catch (RuntimeException ex)
				{
					log.warn("[headless-resize] resize failed", ex);
				}
			});
		}
		else if (logFrames < 8)
		{
			logFrames++;
			log.info("[headless-resize] post-resize frame {}: canvas={}x{} viewport={}x{}",
				logFrames,
				client.getCanvas() != null ? client.getCanvas().getWidth() : -1,
				client.getCanvas() != null ? client.getCanvas().getHeight() : -1,
				client.getViewportWidth(), client.getViewportHeight());
		}
	}
}
