// Stand-in for the host client's OverlayRenderer: draws the overlays of a layer at their positions.
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.Map;
import javax.inject.Inject;
import javax.inject.Singleton;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OverlayRenderer
{
	private static final Logger log = LoggerFactory.getLogger(OverlayRenderer.class);
	private static final int BORDER = 5;
	private static final int PADDING = 2;

	private final Client client;
	private final OverlayManager overlayManager;

	@Inject
	OverlayRenderer(Client client, OverlayManager overlayManager)
	{
		this.client = client;
		this.overlayManager = overlayManager;
	}

	public void renderLayer(Graphics2D graphics, OverlayLayer layer)
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		Rectangle view = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		// the next free point of each snap corner, moved on as overlays stack there
		Map<OverlayPosition, Point> next = new EnumMap<>(OverlayPosition.class);
		next.put(OverlayPosition.TOP_LEFT, new Point(view.x + BORDER, view.y + BORDER));
		next.put(OverlayPosition.TOP_CENTER, new Point(view.x + view.width / 2, view.y + BORDER));
		next.put(OverlayPosition.TOP_RIGHT, new Point(view.x + view.width - BORDER, view.y + BORDER));
		next.put(OverlayPosition.BOTTOM_LEFT, new Point(view.x + BORDER, view.y + view.height - BORDER));
		next.put(OverlayPosition.BOTTOM_RIGHT, new Point(view.x + view.width - BORDER, view.y + view.height - BORDER));
		for (Overlay overlay : overlayManager.getOverlays())
		{
			if (overlay.getLayer() != layer)
			{
				continue;
			}
			OverlayPosition pos = overlay.getPreferredPosition() != null ? overlay.getPreferredPosition() : overlay.getPosition();
			Point loc = overlay.getPreferredLocation();
			Graphics2D g = (Graphics2D) graphics.create();
			try
			{
				if (pos == OverlayPosition.DYNAMIC || pos == OverlayPosition.TOOLTIP)
				{
					Dimension d = overlay.render(g);
					overlay.getBounds().setBounds(0, 0, d == null ? 0 : d.width, d == null ? 0 : d.height);
					continue;
				}
				Point at;
				Dimension size = overlay.getBounds().getSize();
				if (loc != null || pos == OverlayPosition.DETACHED)
				{
					at = loc != null ? loc : new Point(view.x + BORDER, view.y + BORDER);
				}
				else
				{
					// ABOVE_CHATBOX_RIGHT and CANVAS_TOP_RIGHT have no corner entry, so they use
					// the TOP_LEFT point, right-aligned against it. The host client places each at
					// its own corner, above the chatbox or at the canvas edge.
					Point corner = next.getOrDefault(pos, next.get(OverlayPosition.TOP_LEFT));
					boolean right = pos == OverlayPosition.TOP_RIGHT || pos == OverlayPosition.BOTTOM_RIGHT
						|| pos == OverlayPosition.ABOVE_CHATBOX_RIGHT || pos == OverlayPosition.CANVAS_TOP_RIGHT;
					boolean bottom = pos == OverlayPosition.BOTTOM_LEFT || pos == OverlayPosition.BOTTOM_RIGHT
						|| pos == OverlayPosition.ABOVE_CHATBOX_RIGHT;
					int x = right ? corner.x - size.width : pos == OverlayPosition.TOP_CENTER ? corner.x - size.width / 2 : corner.x;
					int y = bottom ? corner.y - size.height : corner.y;
					at = new Point(x, y);
					corner.y += bottom ? -(size.height + PADDING) : size.height + PADDING;
				}
				g.translate(at.x, at.y);
				Dimension d = overlay.render(g);
				overlay.getBounds().setBounds(at.x, at.y, d == null ? 0 : d.width, d == null ? 0 : d.height);
			}
			catch (RuntimeException e)
			{
				log.warn("Error rendering overlay {}", overlay.getName(), e);
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
