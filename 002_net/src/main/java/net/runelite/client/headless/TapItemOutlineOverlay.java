/*
 * Outlines one armed item slot until a deadline. arm() stores a slot widget and an
 * epoch-millisecond expiry in static volatile fields, so every instance sees the latest values
 * from any thread. renderItemOverlay runs for each rendered item and draws only for the slot whose
 * widget is the same object as the armed one.
 */
package net.runelite.client.headless;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.inject.Inject;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

/**
 * Draws a cyan item outline on the one inventory/bank/equipment slot armed via
 * {@link #arm(Widget, long)}, until the given expiry time.
 */
class TapItemOutlineOverlay extends WidgetItemOverlay
{
    private static final Color OUTLINE = new Color(60, 224, 255, 235);

    private static volatile Widget selWidget;
    private static volatile long selUntil;

    private final ItemManager itemManager;

    @Inject
    TapItemOutlineOverlay(ItemManager itemManager)
    {
        this.itemManager = itemManager;
        // These calls have the overlay rendered for items in the inventory, bank and equipment
        // views.
        showOnInventory();
        showOnBank();
        showOnEquipment();
    }

    static void arm(Widget slotWidget, long until)
    {
        selWidget = slotWidget;
        selUntil = until;
    }

    @Override
    public void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem)
    {
        // Widgets are compared by identity, not equality. Once the current time reaches the
        // expiry, drawing stops without the fields being cleared.
        if (itemId < 0 || widgetItem.getWidget() != selWidget || System.currentTimeMillis() >= selUntil)
        {
            return;
        }

        Rectangle b = widgetItem.getCanvasBounds();
        if (b == null)
        {
            return;
        }
        // The outline is built for the item's quantity and drawn at the top-left of the slot's
        // canvas bounds.
        BufferedImage outline = itemManager.getItemOutline(itemId, widgetItem.getQuantity(), OUTLINE);
        if (outline != null)
        {
            graphics.drawImage(outline, b.x, b.y, null);
        }
    }
}
