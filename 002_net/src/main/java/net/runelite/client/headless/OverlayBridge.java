/*
 * Exposes RuneLite overlays to an outside caller as JSON and applies move, snap and reset requests
 * to them. ensureResolved lazily fetches the OverlayManager from the Guice injector and opens its
 * private overlays field by reflection. currentOverlays copies that field's list under the
 * manager's monitor. While the UI is open, tick rebuilds overlaysJson at most once every 700 ms.
 * Each mutator queues its change on the ClientThread, returns an ack at once, and zeroes
 * lastRefresh so the next tick rebuilds. An ok:true ack therefore means the change was queued, not
 * that it was applied.
 */
package net.runelite.client.headless;

import com.google.inject.Injector;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OverlayBridge
{
	private static final Logger log = LoggerFactory.getLogger(OverlayBridge.class);

	/**
	 * Set only by init; until then all three mutators answer unavailable.
	 */
	private static volatile ClientThread clientThread;
	private static volatile OverlayManager overlayManager;
	/**
	 * ensureResolved assigns this before overlayManager, the field it tests, so once
	 * overlayManager is seen non-null this field is set too.
	 */
	private static volatile Field overlaysField;
	private static volatile String overlaysJson = "{\"available\":false}";
	private static volatile boolean uiOpen;
	/**
	 * Zero forces a rebuild on the next tick, because now - 0 exceeds 700.
	 */
	private static long lastRefresh;

	private OverlayBridge()
	{
	}

	public static void init(PluginManager pluginManager, ClientThread thread)
	{
		// Only the thread is kept; pluginManager is not used.
		clientThread = thread;
	}

	public static boolean isAvailable()
	{
		return ensureResolved();
	}

	public static void setUiOpen(boolean open)
	{
		uiOpen = open;
		// Opening zeroes lastRefresh so the first tick afterwards rebuilds at once; closing only
		// stops rebuilds, and the last JSON stays readable.
		if (open)
		{
			lastRefresh = 0;
		}
	}

	public static String getOverlaysJson()
	{
		return overlaysJson;
	}

	public static String setOverlayPreferredLocation(String name, int x, int y)
	{
		ClientThread t = clientThread;
		if (name == null || t == null || !ensureResolved())
		{
			return ack(name, false, "unavailable");
		}
		// If no overlay has that name or it is not movable, the task returns quietly, yet the
		// caller has already received ok:true.
		t.invokeLater(() -> {
			Overlay overlay = findOverlay(name);
			if (overlay == null || !overlay.isMovable())
			{
				return;
			}
			try
			{
				// The snap position is cleared before the explicit point is set;
				// setOverlayPreferredPosition does the reverse.
				overlay.setPreferredPosition(null);
				overlay.setPreferredLocation(new Point(x, y));
				overlayManager.saveOverlay(overlay);
				lastRefresh = 0;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("OverlayBridge.setOverlayPreferredLocation", ex);
				log.debug("[overlay] setPreferredLocation failed for {}", name, ex);
			}
		});
		return ack(name, true, null);
	}

	public static String setOverlayPreferredPosition(String name, String positionName)
	{
		ClientThread t = clientThread;
		if (name == null || positionName == null || t == null || !ensureResolved())
		{
			return ack(name, false, "unavailable");
		}
		// Trimmed and upper-cased, so " top_left " parses; an unknown name is rejected before
		// anything is queued.
		OverlayPosition position = parsePosition(positionName);
		if (position == null)
		{
			return ack(name, false, "bad-position");
		}
		t.invokeLater(() -> {
			Overlay overlay = findOverlay(name);
			if (overlay == null || !overlay.isSnappable())
			{
				return;
			}
			try
			{
				overlay.setPreferredLocation(null);
				overlay.setPreferredPosition(position);
				overlayManager.saveOverlay(overlay);
				lastRefresh = 0;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("OverlayBridge.setOverlayPreferredPosition", ex);
				log.debug("[overlay] setPreferredPosition failed for {}", name, ex);
			}
		});
		return ack(name, true, null);
	}

	public static String resetOverlay(String name)
	{
		ClientThread t = clientThread;
		if (name == null || t == null || !ensureResolved())
		{
			return ack(name, false, "unavailable");
		}
		t.invokeLater(() -> {
			// Unlike the other two mutators, this one does not check movable or snappable before
			// resetting.
			Overlay overlay = findOverlay(name);
			if (overlay == null)
			{
				return;
			}
			try
			{
				overlayManager.resetOverlay(overlay);
				lastRefresh = 0;
			}
			catch (Throwable ex)
			{
				BridgeFaults.note("OverlayBridge.resetOverlay", ex);
				log.debug("[overlay] resetOverlay failed for {}", name, ex);
			}
		});
		return ack(name, true, null);
	}

	public static String snapPositionForPoint(int x, int y, int canvasW, int canvasH)
	{
		if (canvasW <= 0 || canvasH <= 0)
		{
			return OverlayPosition.TOP_LEFT.name();
		}
		// Example: on a 900x600 canvas, point (700,100) is in the top half because 100 < 300, and
		// it is right because 700 >= 2 * 300, giving TOP_RIGHT. The lower half has no centre case,
		// so its middle third also gives BOTTOM_LEFT. A non-positive canvas size gives TOP_LEFT.
		boolean top = y < canvasH / 2;
		int third = canvasW / 3;
		boolean left = x < third;
		boolean right = x >= third * 2;
		if (top)
		{
			if (left)
			{
				return OverlayPosition.TOP_LEFT.name();
			}
			if (right)
			{
				return OverlayPosition.TOP_RIGHT.name();
			}
			return OverlayPosition.TOP_CENTER.name();
		}
		if (right)
		{
			return OverlayPosition.BOTTOM_RIGHT.name();
		}
		return OverlayPosition.BOTTOM_LEFT.name();
	}

	public static void tick(Client client)
	{
		if (!uiOpen || client == null || !ensureResolved())
		{
			return;
		}
		long now = System.currentTimeMillis();
		if (now - lastRefresh > 700)
		{
			lastRefresh = now;
			rebuild();
		}
	}

	private static void rebuild()
	{
		try
		{
			StringBuilder sb = new StringBuilder(4096);
			sb.append("{\"available\":true,\"overlays\":[");
			boolean first = true;
			for (Overlay overlay : currentOverlays())
			{
				try
				{
					// Overlays are skipped when null, not movable, unnamed, or when both width and
					// height are non-positive; a single zero dimension is still listed.
					if (overlay == null || !overlay.isMovable())
					{
						continue;
					}
					String name = overlay.getName();
					if (name == null || name.isEmpty())
					{
						continue;
					}
					Rectangle b = overlay.getBounds();
					if (b == null || (b.width <= 0 && b.height <= 0))
					{
						continue;
					}
					// The preferred position wins over the current one, and an empty string is
					// written when both are null.
					OverlayPosition pos = overlay.getPreferredPosition() != null
						? overlay.getPreferredPosition() : overlay.getPosition();
					if (!first)
					{
						sb.append(',');
					}
					first = false;
					sb.append('{')
						.append("\"name\":").append(BridgeJson.quoted(name)).append(',')
						.append("\"bounds\":[").append(b.x).append(',').append(b.y).append(',')
							.append(b.width).append(',').append(b.height).append("],")
						.append("\"position\":").append(BridgeJson.quoted(pos == null ? "" : pos.name()))
							.append(',')
						.append("\"movable\":").append(overlay.isMovable()).append(',')
						.append("\"snappable\":").append(overlay.isSnappable()).append(',')
						.append("\"resizable\":").append(overlay.isResizable()).append(',')
						.append("\"dynamic\":").append(pos == OverlayPosition.DYNAMIC
							|| pos == OverlayPosition.DETACHED)
						.append('}');
				}
				catch (Throwable ignore)
				{
				}
			}
			sb.append("]}");
			overlaysJson = sb.toString();
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("OverlayBridge.rebuild", ex);
			// A failure outside the per-overlay loop replaces the whole JSON with the unavailable
			// record.
			overlaysJson = "{\"available\":false}";
		}
	}

	private static Overlay findOverlay(String name)
	{
		if (name == null)
		{
			return null;
		}
		// Returns the first overlay in list order whose name matches exactly.
		for (Overlay overlay : currentOverlays())
		{
			try
			{
				if (overlay != null && name.equals(overlay.getName()))
				{
					return overlay;
				}
			}
			catch (Throwable ignore)
			{
			}
		}
		return null;
	}

	private static boolean ensureResolved()
	{
		// Success is cached through overlayManager; a failure caches nothing, so every call
		// retries the injector lookup.
		if (overlayManager != null)
		{
			return true;
		}
		try
		{
			Injector inj = RuneLite.getInjector();
			if (inj == null)
			{
				return false;
			}
			OverlayManager om = inj.getInstance(OverlayManager.class);
			if (om == null)
			{
				return false;
			}
			Field f = OverlayManager.class.getDeclaredField("overlays");
			f.setAccessible(true);
			overlaysField = f;
			overlayManager = om;
			log.info("[overlay] native bridge resolved");
			return true;
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("OverlayBridge.ensureResolved", ex);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Overlay> currentOverlays()
	{
		OverlayManager om = overlayManager;
		Field f = overlaysField;
		if (om == null || f == null)
		{
			return new ArrayList<>();
		}
		try
		{
			// Copying under the manager's monitor gives callers a snapshot to iterate instead of
			// the live list; a value that is not a List yields an empty copy.
			synchronized (om)
			{
				Object value = f.get(om);
				return value instanceof List ? new ArrayList<>((List<Overlay>) value) : new ArrayList<>();
			}
		}
		catch (Throwable ex)
		{
			BridgeFaults.note("OverlayBridge.currentOverlays", ex);
			return new ArrayList<>();
		}
	}

	private static OverlayPosition parsePosition(String name)
	{
		try
		{
			return OverlayPosition.valueOf(name.trim().toUpperCase());
		}
		catch (Throwable ignore)
		{
			return null;
		}
	}

	private static String ack(String name, boolean ok, String error)
	{
		StringBuilder sb = new StringBuilder(64);
		// name may be null here, as when a mutator is called without a name.
		sb.append("{\"ok\":").append(ok).append(",\"name\":").append(BridgeJson.quoted(name));
		if (error != null)
		{
			sb.append(",\"error\":").append(BridgeJson.quoted(error));
		}
		sb.append('}');
		return sb.toString();
	}
}
