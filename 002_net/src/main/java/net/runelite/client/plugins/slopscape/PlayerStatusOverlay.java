/*
 * Draws the same status marks in a dark translucent box at the top left of the screen, only while
 * the config's top-left box is on and the client is logged in. Nothing renders until setPlugin
 * supplies both the plugin and the config. The box is sized by measuring the row in the small
 * font, the row is drawn inside it, and the returned size lets the overlay system place the box.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

class PlayerStatusOverlay extends Overlay
{
    static final int PAD = 4;
    private static final Color BACK = SlopStyle.alpha(SlopStyle.SHADOW, 150);

    private final Client client;
    private PlayerStatusPlugin plugin;
    private PlayerStatusConfig config;

    @Inject
    PlayerStatusOverlay(Client client)
    {
        this.client = client;
        setPosition(OverlayPosition.TOP_LEFT);
        setLayer(OverlayLayer.ABOVE_WIDGETS);
    }

    void setPlugin(PlayerStatusPlugin plugin, PlayerStatusConfig config)
    {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public Dimension render(Graphics2D g)
    {
        // Drawn only when the top-left box is turned on in the config.
        if (plugin == null || config == null || !config.topLeftBox()
            || client.getGameState() != GameState.LOGGED_IN)
        {
            return null;
        }
        List<NpcStatusData.Mark> marks = plugin.marks();
        if (marks.isEmpty())
        {
            return null;
        }

        Font font = FontManager.getRunescapeSmallFont();
        Font before = g.getFont();
        g.setFont(font);
        // The font is set only for measuring and is restored right after. The width is the row
        // plus PAD on each side, so a 40 pixel row gives a 48 pixel box.
        int w = NpcStatusIcons.rowWidth(marks, g.getFontMetrics()) + PAD * 2;
        g.setFont(before);
        int h = 21;

        g.setColor(BACK);
        g.fillRect(0, 0, w, h);
        // The x passed is w / 2, the middle of the box, so the row sits centred within it.
        NpcStatusIcons.drawRow(g, marks, w / 2, 17, font);
        return new Dimension(w, h);
    }
}
