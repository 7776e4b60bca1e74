package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws the perk book, the drops and the streak plate — dynamic so it can sit over the game view.
 * The view, drops, streak and config are pushed in by the plugin.
 */
class PerkBookOverlay extends Overlay
{
	private final Client client;
	private PerkBookView view;
	private PerkBookDrops drops;
	private PerkBookStreak streak;
	private PerkBookConfig config;

	@Inject
	PerkBookOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setPriority(1.0f);
	}

	void setView(PerkBookView view)
	{
		this.view = view;
	}

	void setConfig(PerkBookConfig config)
	{
		this.config = config;
	}

	void setDrops(PerkBookDrops drops)
	{
		this.drops = drops;
	}

	void setStreak(PerkBookStreak streak)
	{
		this.streak = streak;
	}

	/** Drives the drop queue every frame and clears it while logged out or disabled. */
	private void drawDrops(Graphics2D g)
	{
		if (drops == null || config == null)
			return;
		if (!config.renownDrops() || client.getGameState() != GameState.LOGGED_IN)
		{
			drops.clear();
			return;
		}
		drops.render(g, minimapBounds(), client.getCanvasWidth(), client.getCanvasHeight(), config.dropX(), config.dropY());
	}

	/** Drives the streak plate every frame. */
	private void drawStreak(Graphics2D g)
	{
		if (streak == null || config == null || !config.streakPlate() || client.getGameState() != GameState.LOGGED_IN)
			return;
		streak.render(g, minimapBounds(), client.getCanvasWidth(), client.getCanvasHeight(), config.dropX(), config.dropY());
	}

	private Rectangle minimapBounds()
	{
		Widget mw = null;
		if (client.isResized())
		{
			mw = client.getVarbitValue(4607) == 1
				? client.getWidget(WidgetInfo.RESIZABLE_MINIMAP_DRAW_AREA)
				: client.getWidget(WidgetInfo.RESIZABLE_MINIMAP_STONES_DRAW_AREA);
		}
		else
		{
			mw = client.getWidget(WidgetInfo.FIXED_VIEWPORT_MINIMAP_DRAW_AREA);
		}
		return mw == null || mw.isHidden() ? null : mw.getBounds();
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		PerkBookView v = view;
		Point mp = client.getMouseCanvasPosition();
		// The perk book needs the mouse as a java.awt.Point.
		java.awt.Point fmp = mp == null ? null : new java.awt.Point(mp.getX(), mp.getY());
		drawDrops(g);
		drawStreak(g);
		if (v == null || !v.isOpen())
			return null;
		v.render(g, client.getCanvasWidth(), client.getCanvasHeight(), ModalAreaWidgets.area(client), fmp);
		return null;
	}
}
