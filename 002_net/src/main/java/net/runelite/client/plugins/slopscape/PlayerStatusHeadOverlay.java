/*
 * Draws the plugin's status marks as a row above the local player's head each frame, once
 * setPlugin has handed over the plugin and the client is logged in. The row's screen point comes
 * from the player's canvas text location at the height given by PlayerStatusLayout.rowHeight, and
 * NpcStatusIcons.drawRow draws the marks at that point.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

class PlayerStatusHeadOverlay extends Overlay
{
    private final Client client;
    private PlayerStatusPlugin plugin;

    @Inject
    PlayerStatusHeadOverlay(Client client)
    {
        this.client = client;
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_SCENE);
    }

    void setPlugin(PlayerStatusPlugin plugin)
    {
        this.plugin = plugin;
    }

    @Override
    public Dimension render(Graphics2D g)
    {
        if (plugin == null || client.getGameState() != GameState.LOGGED_IN)
        {
            return null;
        }
        List<NpcStatusData.Mark> marks = plugin.marks();
        Player me = client.getLocalPlayer();
        if (marks.isEmpty() || me == null)
        {
            return null;
        }

        // An empty string is passed, so only the height chooses the point; the point can be null,
        // and then nothing is drawn this frame.
        Point p = me.getCanvasTextLocation(g, "", PlayerStatusLayout.rowHeight(me.getLogicalHeight()));
        if (p == null)
        {
            return null;
        }

        NpcStatusIcons.drawRow(g, marks, p.getX(), p.getY(), FontManager.getRunescapeSmallFont());
        return null;
    }
}
