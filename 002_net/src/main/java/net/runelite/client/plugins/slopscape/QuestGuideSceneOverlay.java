/*
 * Walks the targets of the plugin's current snapshot on each frame and handles each by kind. Npcs
 * are matched by id and outlined with the model outline renderer. Locs are looked up on their
 * scene tile and outlined, falling back to a tile fill. Obj and tile targets get a filled tile
 * polygon. Area, inv and opt targets draw nothing here. setPlugin must run before anything is
 * shown.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Polygon;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameObject;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.ObjectComposition;
import net.runelite.api.Perspective;
import net.runelite.api.Scene;
import net.runelite.api.Tile;
import net.runelite.api.TileObject;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.OverlayUtil;
import net.runelite.client.ui.overlay.outline.ModelOutlineRenderer;

// Outlines the quest step's npc / object / tile in the 3D scene. Recomputed every frame
// from the live scene, nothing here is cached.
class QuestGuideSceneOverlay extends Overlay
{
    // outline width and feather passed to the model outline renderer
    private static final int OUTLINE_W = 2;
    private static final int FEATHER = 4;

    private final Client client;
    private final ModelOutlineRenderer outlines;

    private QuestGuidePlugin plugin;
    private QuestGuideConfig config;

    @Inject
    QuestGuideSceneOverlay(Client client, ModelOutlineRenderer outlines)
    {
        this.client = client;
        this.outlines = outlines;
        // With a dynamic position on the above-scene layer, render draws straight onto the canvas
        // and returns null, taking no box of its own.
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
    }

    void setPlugin(QuestGuidePlugin plugin, QuestGuideConfig config)
    {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public Dimension render(Graphics2D g)
    {
        QuestGuideData.State s = plugin == null ? null : plugin.data.current();
        // config is read only after the plugin check, so both fields must come from the same
        // setPlugin call.
        if (s == null || !config.highlightScene() || client.getGameState() != GameState.LOGGED_IN)
        {
            return null;
        }

        WorldView wv = client.getTopLevelWorldView();
        if (wv == null)
        {
            return null;
        }
        // plane is the player's current level; npc targets are not filtered by it, so a matching
        // npc on another level can still be outlined.
        int plane = wv.getPlane();

        for (QuestGuideData.Target t : s.targets)
        {
            switch (t.kind)
            {
                case "npc":
                    npc(g, wv, t);
                    break;
                case "loc":
                    // objects are only drawn on the player's plane
                    if (t.level == plane)
                    {
                        loc(g, wv, t);
                    }
                    break;
                case "obj":
                // An obj target only fills its tile; the object on it is not looked for.
                case "tile":
                    if (t.level == plane)
                    {
                        tile(g, wv, t.x, t.z);
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }

    private void npc(Graphics2D g, WorldView wv, QuestGuideData.Target t)
    {
        // nearest loaded npc of that id, the target's x/z only picks between two
        // spawns of the same npc
        NPC best = null;
        // Example: a target at x 3200, z 3200 with matching npcs at (3203, 3199) and (3190, 3200)
        // gives distances 3 and 10, so the first wins. On a tie the earlier npc stays, since only
        // a strictly smaller distance replaces it.
        int bestDist = Integer.MAX_VALUE;
        for (NPC n : wv.npcs())
        {
            if (n == null)
            {
                continue;
            }
            NPCComposition c = n.getTransformedComposition();
            // An npc matches by its own id or by its transformed composition's id, so a
            // transforming npc is found under either id.
            if (n.getId() != t.id && (c == null || c.getId() != t.id))
            {
                continue;
            }
            WorldPoint at = n.getWorldLocation();
            // The target's z is compared with the world point's y, the same axis under another
            // name.
            int d = Math.max(Math.abs(at.getX() - t.x), Math.abs(at.getY() - t.z));
            if (d < bestDist)
            {
                best = n;
                bestDist = d;
            }
        }
        if (best == null)
        {
            return;
        }

        outlines.drawOutline(best, OUTLINE_W, SlopStyle.INFO, FEATHER);

        // and fill the tile under the npc
        Polygon poly = best.getCanvasTilePoly();
        if (poly != null)
        {
            // This fill uses alpha 30 and a 1px stroke, against 40 and 2px in tile(), so an npc's
            // tile looks lighter than a plain tile target.
            OverlayUtil.renderPolygon(g, poly, SlopStyle.INFO, SlopStyle.alpha(SlopStyle.INFO, 30), new BasicStroke(1f));
        }
    }

    private void loc(Graphics2D g, WorldView wv, QuestGuideData.Target t)
    {
        // fromWorld gives null when the point lies outside the loaded scene, so a distant loc
        // draws nothing, not even the fallback tile.
        LocalPoint lp = LocalPoint.fromWorld(wv, t.x, t.z);
        Scene scene = wv.getScene();
        if (lp == null || scene == null)
        {
            return;
        }

        Tile[][][] tiles = scene.getTiles();
        int plane = wv.getPlane();
        // The tile is read on the player's plane, which render has already checked equals the
        // target's level.
        Tile tile = tiles[plane][lp.getSceneX()][lp.getSceneY()];

        // match the object's id directly or through its impostor
        TileObject found = null;
        if (tile != null)
        {
            // Only the first match counts, checked in order wall, decorative, ground, then game
            // objects; a null entry in the game-object array is rejected by matches().
            if (matches(tile.getWallObject(), t.id))
            {
                found = tile.getWallObject();
            }
            else if (matches(tile.getDecorativeObject(), t.id))
            {
                found = tile.getDecorativeObject();
            }
            else if (matches(tile.getGroundObject(), t.id))
            {
                found = tile.getGroundObject();
            }
            else if (tile.getGameObjects() != null)
            {
                for (GameObject o : tile.getGameObjects())
                {
                    if (matches(o, t.id))
                    {
                        found = o;
                        break;
                    }
                }
            }
        }

        if (found != null)
        {
            outlines.drawOutline(found, OUTLINE_W, SlopStyle.INFO, FEATHER);
        }
        else
        {
            // not findable: fall back to the tile the object sits on
            tile(g, wv, t.x, t.z);
        }
    }

    private boolean matches(TileObject o, int id)
    {
        if (o == null)
        {
            return false;
        }
        if (o.getId() == id)
        {
            return true;
        }
        // An impostor is only followed when the definition lists impostor ids; getImpostor gives
        // the variant shown now, so a loc also matches when its current transformed id equals the
        // target id.
        ObjectComposition def = client.getObjectDefinition(o.getId());
        if (def != null && def.getImpostorIds() != null)
        {
            ObjectComposition shown = def.getImpostor();
            return shown != null && shown.getId() == id;
        }
        return false;
    }

    private void tile(Graphics2D g, WorldView wv, int x, int z)
    {
        LocalPoint lp = LocalPoint.fromWorld(wv, x, z);
        if (lp == null)
        {
            return;
        }
        // When the tile cannot be projected onto the canvas, no polygon comes back and nothing is
        // drawn.
        Polygon poly = Perspective.getCanvasTilePoly(client, lp);
        if (poly != null)
        {
            OverlayUtil.renderPolygon(g, poly, SlopStyle.INFO, SlopStyle.alpha(SlopStyle.INFO, 40), new BasicStroke(2f));
        }
    }
}
