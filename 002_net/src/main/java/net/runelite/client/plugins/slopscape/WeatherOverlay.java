package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/** Draws the weather over the scene's 3D world, beneath the UI. */
class WeatherOverlay extends Overlay
{
	private final Client client;
	private WeatherData data;
	private WeatherConfig config;
	/** The live particle field, advanced once per rendered frame off real nanoTime deltas. */
	private final WeatherFx fx = new WeatherFx(System.nanoTime(), SlopStyle.PHONE);
	private long last;

	@Inject
	WeatherOverlay(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		// Above the scene, below the widgets.
		setLayer(OverlayLayer.ABOVE_SCENE);
		setPriority(0);
	}

	void setup(WeatherData data, WeatherConfig config)
	{
		this.data = data;
		this.config = config;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		WeatherData d = data;
		if (d == null || config == null || !config.show() || client.getGameState() != GameState.LOGGED_IN)
		{
			// Resetting the clock makes the first frame after a hidden stretch advance the field
			// by dt 0 instead of by the whole time it was hidden.
			last = 0;
			return null;
		}

		long now = System.nanoTime();
		// Example: frames 16,666,667 ns apart give dt of about 0.0167 s. The first frame after a
		// reset gives exactly 0.
		double dt = last == 0 ? 0 : (now - last) / 1e9;
		last = now;

		int w = client.getViewportWidth();
		int h = client.getViewportHeight();
		fx.update(d.kind(), sheltered(), dt, w, h, config.density().factor, config.lightning());
		fx.render(g, client.getViewportXOffset(), client.getViewportYOffset(), w, h);
		return null;
	}

	/** Current flash count, read by the plugin to detect lightning for the thunder cues. */
	int flashCount()
	{
		return fx.flashCount();
	}

	/**
	 * Whether the local player's tile carries the sheltered flag (bit 4) in the scene's tile settings.
	 */
	boolean sheltered()
	{
		Player me = client.getLocalPlayer();
		if (me == null)
		{
			return false;
		}
		WorldView wv = me.getWorldView();
		if (wv == null)
		{
			wv = client.getTopLevelWorldView();
		}
		LocalPoint lp = me.getLocalLocation();
		if (wv == null || lp == null)
		{
			return false;
		}
		byte[][][] settings = wv.getTileSettings();
		int plane = wv.getPlane();
		int x = lp.getSceneX();
		int y = lp.getSceneY();
		// An out-of-range plane or scene coordinate counts as open sky rather than throwing.
		if (settings == null || plane < 0 || plane >= settings.length
			|| x < 0 || y < 0 || x >= settings[plane].length || y >= settings[plane][x].length)
		{
			return false;
		}
		// Only bit 4 is tested; the tile's other setting bits are ignored.
		return (settings[plane][x][y] & 4) != 0;
	}
}
