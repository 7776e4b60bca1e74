/*
 * Draws each marked npc's icon row above its head on every frame, as a dynamic overlay above the
 * scene. render() reads the plugin's mark map snapshot once and looks each npc index up in the
 * top-level world view. It then hands the mark list and a screen anchor to NpcStatusIcons.drawRow.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.Point;
import net.runelite.api.WorldView;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws each marked npc's icon row above the npc.
 */
class NpcStatusOverlay extends Overlay {
	static final int HEIGHT_OFFSET = 60; // added to the npc's logical height

	private final Client client;
	private NpcStatusPlugin plugin;

	@Inject
	NpcStatusOverlay(Client client) {
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	/**
	 * Until the plugin sets itself here, render draws nothing.
	 */
	void setPlugin(NpcStatusPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public Dimension render(Graphics2D g) {
		if (plugin == null || client.getGameState() != GameState.LOGGED_IN) {
			return null;
		}
		Map<Integer, List<NpcStatusData.Mark>> marks = plugin.data.marks();
		if (marks.isEmpty()) {
			return null;
		}
		WorldView wv = client.getTopLevelWorldView();
		if (wv == null) {
			return null;
		}
		Font font = FontManager.getRunescapeSmallFont();
		for (Map.Entry<Integer, List<NpcStatusData.Mark>> e : marks.entrySet()) {
			NPC npc = wv.npcs().byIndex(e.getKey());
			if (npc == null || npc.isDead()) {
				continue;
			}
			// Empty text gives an anchor centred over the npc at the raised height, and the row's
			// bottom edge is placed at its y.
			Point loc = npc.getCanvasTextLocation(g, "", npc.getLogicalHeight() + HEIGHT_OFFSET);
			if (loc == null) {
				continue;
			}
			NpcStatusIcons.drawRow(g, e.getValue(), loc.getX(), loc.getY(), font);
		}
		// A dynamic overlay like this reports no bounds.
		return null;
	}

}
