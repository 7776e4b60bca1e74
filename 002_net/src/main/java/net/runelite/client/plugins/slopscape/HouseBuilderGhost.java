package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.IndexDataBase;
import net.runelite.api.Model;
import net.runelite.api.ModelData;
import net.runelite.api.Perspective;
import net.runelite.api.Point;
import net.runelite.api.RuneLiteObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.OverlayUtil;

/**
 * The house builder's ghost: the footprint's tiles outlined in the colour of its fit verdict, an optional
 * caption over the footprint's centre, and a translucent preview model placed as a RuneLiteObject. Each
 * frame it also records which room tile is under the cursor.
 */
class HouseBuilderGhost extends Overlay
{
	/** The footprint to outline: south-west tile, width, length, fit state (positive fits, zero does not,
	 *  negative is neutral) and an optional caption. */
	static final class Shown
	{
		final int x, z, w, l, state;
		final String caption;

		Shown(int x, int z, int w, int l, int state, String caption)
		{
			this.x = x;
			this.z = z;
			this.w = w;
			this.l = l;
			this.state = state;
			this.caption = caption;
		}
	}

	/** The lowest face transparency the preview model is drawn with. */
	static final int GHOST_ALPHA = 110;

	private final Client client;

	/** Read by render each frame, replaced wholesale by show(). */
	private volatile Shown shown;
	private RuneLiteObject object;
	private volatile int hoverX = Integer.MIN_VALUE;
	private volatile int hoverZ = Integer.MIN_VALUE;
	@Inject
	HouseBuilderGhost(Client client)
	{
		this.client = client;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_SCENE);
	}

	void show(Shown s)
	{
		shown = s;
	}

	/** Places the translucent preview of the part on the footprint: the model id when it is not negative,
	 *  else the models of the loc definition for the given shape. */
	void place(int model, int loc, int angle, int shape, int x, int z, int w, int l)
	{
		// Every input goes into the key, so the model is rebuilt only when one of them changes.
		String key = model + ":" + loc + ":" + angle + ":" + shape + ":" + x + ":" + z + ":" + w + ":" + l;
		// The key alone is not enough: the first call has no object to reuse yet.
		if (key.equals(objectKey) && object != null)
		{
			return; // unchanged since the last call
		}
		objectKey = key;

		WorldView wv = client.getTopLevelWorldView();
		// With no world view, or with neither a model nor a loc given, there is nothing to place.
		// A south-west tile outside the loaded scene also gives null and removes the ghost.
		LocalPoint sw = wv != null && (model >= 0 || loc >= 0) ? LocalPoint.fromWorld(wv, x, z) : null;
		if (sw == null)
		{
			remove();
			return;
		}
		ModelData md = modelOf(model, loc, shape);
		if (md == null)
		{
			remove();
			return;
		}
		// Rotation and the alpha floor below work on copies of the vertices and transparencies.
		md = md.cloneVertices().cloneTransparencies(true);
		// Only the low two bits count, so angle 5 turns once and angle 4 not at all.
		for (int i = 0; i < (angle & 3); i++)
		{
			md.rotateY90Ccw();
		}
		byte[] alpha = md.getFaceTransparencies();
		if (alpha != null)
		{
			for (int i = 0; i < alpha.length; i++)
			{
				// Each face's transparency is raised to at least GHOST_ALPHA, and higher values
				// are kept: 0 becomes 110, and 200 stays 200.
				alpha[i] = (byte) Math.max(alpha[i] & 0xFF, GHOST_ALPHA);
			}
		}

		// Lighting comes after the rotation and alpha edits, so the lit model carries both.
		Model m = md.light();
		// One RuneLiteObject is created and reused; remove() only deactivates it.
		if (object == null)
		{
			object = client.createRuneLiteObject();
		}
		object.setModel(m);
		// Shape 11 is drawn with shape 10's models, turned by 256 units.
		object.setOrientation(shape == 11 ? 256 : 0);
		// Centre the model on the footprint.
		object.setLocation(sw.plus((w - 1) * 64, (l - 1) * 64), wv.getPlane());
		object.setActive(true);
	}

	private final Map<Integer, HouseBuilderLoc> locs = new HashMap<>();
	private String objectKey = "";

	/** The config index group holding loc definitions. */
	static final int LOC_GROUP = 6;

	/**
	 * The drawable: the model itself when a model id is given, else the loc definition's models for the
	 * shape, merged and then recoloured, retextured and scaled as the definition says. Loc definitions are
	 * decoded once and memoised.
	 */
	private ModelData modelOf(int model, int loc, int shape)
	{
		if (model >= 0)
		{
			return client.loadModelData(model);
		}
		// A missing config index or missing data parses as an empty loc, and that result is
		// memoised too, so the same loc id is not loaded again.
		HouseBuilderLoc def = locs.computeIfAbsent(loc, locId ->
		{
			IndexDataBase config = client.getIndexConfig();
			return HouseBuilderLoc.parse(config == null ? null : config.loadData(LOC_GROUP, locId));
		});
		int[] ids = def.modelsFor(shape);
		// A loc with no models for this shape draws nothing.
		if (ids.length == 0)
		{
			return null;
		}
		ModelData[] parts = new ModelData[ids.length];
		int n = 0;
		for (int id : ids)
		{
			ModelData part = client.loadModelData(id);
			if (part != null)
			{
				// Ids whose model fails to load are skipped, so n counts only the loaded parts.
				parts[n++] = part;
			}
		}
		if (n == 0)
		{
			return null;
		}
		ModelData md = n == 1 ? parts[0] : client.mergeModels(parts, n);
		// Recolour and retexture before the model is lit.
		if (def.recolFrom.length > 0)
		{
			md = md.cloneColors();
			for (int i = 0; i < def.recolFrom.length; i++)
			{
				md.recolor(def.recolFrom[i], def.recolTo[i]);
			}
		}
		if (def.retexFrom.length > 0)
		{
			md = md.cloneTextures();
			for (int i = 0; i < def.retexFrom.length; i++)
			{
				md.retexture(def.retexFrom[i], def.retexTo[i]);
			}
		}
		// 128 on every axis is unscaled, so the vertex copy is skipped.
		if (def.scaleX != 128 || def.scaleY != 128 || def.scaleZ != 128)
		{
			md = md.cloneVertices();
			md.scale(def.scaleX, def.scaleY, def.scaleZ);
		}
		return md;
	}

	void remove()
	{
		// Clearing the key makes the next place() rebuild even for the same arguments.
		objectKey = "";
		if (object != null)
		{
			object.setActive(false);
		}
	}

	/** The room tile under the cursor at the last frame, MIN_VALUE when it is off the room. */
	int[] hovered()
	{
		return new int[]{hoverX, hoverZ};
	}

	private volatile int[] roomBase;

	/** The room's south-west world tile. */
	void setRoom(int[] base)
	{
		roomBase = base;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		if (client.getGameState() != GameState.LOGGED_IN || client.getLocalPlayer() == null)
		{
			return null;
		}
		WorldView wv = client.getLocalPlayer().getWorldView();
		if (wv == null)
		{
			return null;
		}

		// Find the tile under the cursor among the room's 8x8 tiles; MIN_VALUE when there is none.
		int hx = Integer.MIN_VALUE, hz = Integer.MIN_VALUE;
		Point m = client.getMouseCanvasPosition();
		// Read once, so the whole scan uses a single room base even if setRoom runs mid-frame.
		int[] rb = roomBase;
		if (m != null && rb != null)
		{
			scan:
			for (int dx = 0; dx < 8; dx++)
			{
				for (int dz = 0; dz < 8; dz++)
				{
					// Tiles outside the loaded scene give null and are skipped.
					LocalPoint lp = LocalPoint.fromWorld(wv, rb[0] + dx, rb[1] + dz);
					Polygon poly = lp == null ? null : Perspective.getCanvasTilePoly(client, lp);
					if (poly != null && poly.contains(m.getX(), m.getY()))
					{
						hx = rb[0] + dx;
						hz = rb[1] + dz;
						break scan;
					}
				}
			}
		}
		// Written every frame, so a cursor that leaves the room clears the old hover to MIN_VALUE.
		hoverX = hx;
		hoverZ = hz;

		// Read once, so a show() during rendering cannot mix two footprints in one frame.
		Shown s = shown;
		if (s == null)
		{
			return null;
		}
		Color edge = s.state > 0 ? SlopStyle.GOOD : s.state == 0 ? SlopStyle.BAD : SlopStyle.GREY;

		for (int dx = 0; dx < s.w; dx++)
		{
			for (int dz = 0; dz < s.l; dz++)
			{
				LocalPoint lp = LocalPoint.fromWorld(wv, s.x + dx, s.z + dz);
				Polygon poly = lp == null ? null : Perspective.getCanvasTilePoly(client, lp);
				if (poly != null)
				{
					OverlayUtil.renderPolygon(g, poly, edge, SlopStyle.alpha(edge, 50), new BasicStroke(1.5f));
				}
			}
		}

		// One label for the footprint, over its centre.
		if (s.caption != null && !s.caption.isEmpty())
		{
			LocalPoint mid = LocalPoint.fromWorld(wv, s.x, s.z);
			if (mid != null)
			{
				// This moves from the south-west tile's centre to the footprint's centre, at 128
				// local units per tile. A 3 by 1 footprint shifts 128 east and 0 north, onto its
				// middle tile.
				mid = mid.plus((s.w - 1) * 64, (s.l - 1) * 64);
				Font f = FontManager.getRunescapeSmallFont();
				g.setFont(f);
				Point p = Perspective.getCanvasTextLocation(client, g, mid, s.caption, 0);
				if (p != null)
				{
					// The caption is drawn 20 pixels below the projected point.
					SlopStyle.shadowText(g, f, s.caption, p.getX(), p.getY() + 20, edge);
				}
			}
		}
		return null;
	}
}
