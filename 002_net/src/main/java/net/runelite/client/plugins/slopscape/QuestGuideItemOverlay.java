/*
 * Outlines the inventory and bank slots that the plugin's current quest guide snapshot marks. On
 * each render call it re-reads the snapshot, takes its bank or inventory id set depending on where
 * the slot lives, and draws the item manager's outline over the slot. Nothing is drawn until
 * setPlugin has supplied the plugin and config.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

// Draws the item outlines: the quest items in the inventory, and in the bank the required
// items the player does not carry yet. It only marks the items.
class QuestGuideItemOverlay extends WidgetItemOverlay
{
    private final ItemManager itemManager;

    private QuestGuidePlugin plugin;
    private QuestGuideConfig config;

    @Inject
    QuestGuideItemOverlay(ItemManager itemManager)
    {
        this.itemManager = itemManager;
        // Both containers are registered here so renderItemOverlay is called for inventory and
        // bank items alike.
        showOnInventory();
        showOnBank();
    }

    void setPlugin(QuestGuidePlugin plugin, QuestGuideConfig config)
    {
        this.plugin = plugin;
        this.config = config;
    }

    @Override
    public void renderItemOverlay(Graphics2D g, int itemId, WidgetItem item)
    {
        QuestGuideData.State s = plugin == null ? null : plugin.data.current();
        if (s == null || !config.highlightItems() || item.getQuantity() <= 0)
        {
            return;
        }

        Widget w = item.getWidget();
        // interface group 12 is the bank
        boolean bank = w != null && (w.getId() >>> 16) == 12;
        // The bank set holds only required items not yet carried that have a bank count above
        // zero; the inventory set holds every required item plus every inv target.
        Set<Integer> ids = bank ? s.bankIds() : s.inventoryIds();
        if (!ids.contains(itemId))
        {
            return;
        }

        BufferedImage outline = itemManager.getItemOutline(itemId, item.getQuantity(), SlopStyle.INFO);
        Rectangle r = item.getCanvasBounds();
        if (outline != null && r != null)
        {
            g.drawImage(outline, r.x, r.y, null);
        }
    }
}
