/*
 * Declares the RuneLite settings for the "slopscapeupgrade" group: three user-facing switches for
 * the upgrade tooltip and icon labels, all on by default, plus a hidden remembered panel position.
 * Each hidden getter and setter pair shares one key name, so a value written through the setter is
 * the value its getter returns afterwards.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("slopscapeupgrade")
public interface UpgradeConfig extends Config
{
    @ConfigItem(keyName = "showTooltip", name = "Hover tooltip",
        description = "Shows an upgraded item's level and real bonuses when hovering it (inventory, bank, equipment)",
        position = 1)
    default boolean showTooltip()
    {
        return true;
    }

    @ConfigItem(keyName = "showOverlay", name = "Level on icons",
        description = "Draws \"+L\" in the top-left corner of upgraded item icons",
        position = 2)
    default boolean showOverlay()
    {
        return true;
    }

    @ConfigItem(keyName = "itemStats", name = "Unified upgrade tooltip",
        description = "One tooltip for an upgraded item, in RuneLite Item Stats' place: the item, its " +
            "+level and multiplier, the base, upgraded and vs-worn bonuses and the next level's cost. " +
            "Needs the Item Stats plugin; off shows the separate tooltips",
        position = 3)
    default boolean itemStats()
    {
        return true;
    }

    // Remembered panel position, hidden from the config UI.
    @ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
    default int panelX()
    {
        // Integer.MIN_VALUE as the default marks a position that was never saved, which stays
        // distinct from a saved coordinate of 0.
        return Integer.MIN_VALUE;
    }

    /**
     * Same keyName as panelX(), so this writes the stored value that getter reads back.
     */
    @ConfigItem(keyName = "panelX", name = "", description = "", hidden = true)
    void setPanelX(int x);

    @ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
    default int panelY()
    {
        return Integer.MIN_VALUE;
    }

    /**
     * Shares the "panelY" key with its getter, like the X pair.
     */
    @ConfigItem(keyName = "panelY", name = "", description = "", hidden = true)
    void setPanelY(int y);
}
