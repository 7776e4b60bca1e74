/*
 * Declares one boolean setting, stored under the slopscapeplayerstatus group, that adds a top-left
 * box of status stacks; it defaults to off, leaving only the head row.
 */
package net.runelite.client.plugins.slopscape;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;

@ConfigGroup("slopscapeplayerstatus")
public interface PlayerStatusConfig extends Config
{
    @ConfigItem(
        keyName = "topLeftBox",
        name = "Top left box",
        description = "Also show your status stacks in a small box at the top left of the screen (they are always drawn above your character's head)",
        position = 1
    )
    default boolean topLeftBox()
    {
        return false;
    }
}
