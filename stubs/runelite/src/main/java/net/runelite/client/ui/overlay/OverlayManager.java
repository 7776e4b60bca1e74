// Stand-in for the host client's OverlayManager: the overlays in draw order, with their saved positions.
package net.runelite.client.ui.overlay;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.client.config.ConfigManager;

@Singleton
public class OverlayManager
{
	private static final String GROUP = "runelite";

	private final ConfigManager configManager;
	private final Client client;
	/** Read by name (reflection) in the headless bridges. */
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	@Inject
	OverlayManager(ConfigManager configManager, Client client)
	{
		this.configManager = configManager;
		this.client = client;
	}

	public synchronized boolean add(Overlay overlay)
	{
		if (overlays.contains(overlay))
		{
			return false;
		}
		if (overlay instanceof WidgetItemOverlay)
		{
			((WidgetItemOverlay) overlay).client = client;
		}
		loadOverlay(overlay);
		List<Overlay> sorted = new ArrayList<>(overlays);
		sorted.add(overlay);
		sorted.sort(Comparator.comparingDouble(Overlay::getPriority));
		overlays.clear();
		overlays.addAll(sorted);
		return true;
	}

	public boolean remove(Overlay overlay)
	{
		return overlays.remove(overlay);
	}

	public List<Overlay> getOverlays()
	{
		return overlays;
	}

	public void saveOverlay(Overlay overlay)
	{
		// Only the location and position keys are written and read in this stub. The host client
		// also stores and restores the overlay's preferred size, which resetOverlay clears here
		// but saveOverlay does not save.
		save(overlay.getName() + "_preferredLocation", overlay.getPreferredLocation() == null ? null
			: overlay.getPreferredLocation().x + ":" + overlay.getPreferredLocation().y);
		save(overlay.getName() + "_preferredPosition", overlay.getPreferredPosition() == null ? null
			: overlay.getPreferredPosition().name());
	}

	public void resetOverlay(Overlay overlay)
	{
		overlay.setPreferredPosition(null);
		overlay.setPreferredLocation(null);
		overlay.setPreferredSize(null);
		saveOverlay(overlay);
	}

	private void save(String key, String value)
	{
		if (value == null)
		{
			configManager.unsetConfiguration(GROUP, key);
		}
		else
		{
			configManager.setConfiguration(GROUP, key, value);
		}
	}

	private void loadOverlay(Overlay overlay)
	{
		String loc = configManager.getConfiguration(GROUP, overlay.getName() + "_preferredLocation");
		if (loc != null && loc.contains(":"))
		{
			String[] xy = loc.split(":");
			overlay.setPreferredLocation(new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])));
		}
		String pos = configManager.getConfiguration(GROUP, overlay.getName() + "_preferredPosition");
		if (pos != null)
		{
			overlay.setPreferredPosition(OverlayPosition.valueOf(pos));
		}
	}
}
