package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The quest guide perk: the next step of the active quest arrives as hidden chat control
 * lines carrying a '~qg|' payload. This class only splits on '|'.
 *
 * Snapshot grammar (header-first):
 *
 * <pre>
 * H|version|key|name|stage|step        start a snapshot
 * S|text                               step text
 * T|tgt|...                            a target, see below
 * I|item|need|inv|worn|bank|r          a quest item, 'r' when it is required
 * Q|text|met                           a quest requirement, met is '1' when met
 * D                                    done, the snapshot replaces the current one
 * X                                    none, clears the current snapshot
 * </pre>
 *
 * tgt:   npc/loc/obj carry the def id then x z level,
 *        tile carries x z level, area carries x1 z1 x2 z2 level, opt carries the dialogue
 *        choice, inv carries an inventory/bank item id.
 */
public class QuestGuideData
{
    /**
     * Shared with the chat filter in the plugin, so parsing and hiding always agree on which lines
     * are control lines.
     */
    static final String PREFIX = "~qg|";

    public static final class Target
    {
        final String kind;
        final int id;
        final int x;
        final int z;
        final int level;
        final int x2;
        final int z2;
        final String text;

        /**
         * x2 and z2 are only set for an area, id is -1 for tile, area and opt, and text is only
         * non-empty for opt.
         */
        Target(String kind, int id, int x, int z, int level, int x2, int z2, String text)
        {
            this.kind = kind;
            this.id = id;
            this.x = x;
            this.z = z;
            this.level = level;
            this.x2 = x2;
            this.z2 = z2;
            this.text = text;
        }

        /**
         * Only these kinds have a world position. inv and opt targets are never pointed at or put
         * on the map.
         */
        boolean placed()
        {
            return "npc".equals(kind) || "loc".equals(kind) || "obj".equals(kind)
                    || "tile".equals(kind) || "area".equals(kind);
        }

        // map marker and distance point: an area collapses to its centre
        int pointX()
        {
            // Integer division truncates, so x 3200 and x2 3205 give 3202.
            return "area".equals(kind) ? (x + x2) / 2 : x;
        }

        int pointZ()
        {
            return "area".equals(kind) ? (z + z2) / 2 : z;
        }

        @Override
        public String toString()
        {
            return kind + ":" + id + ":" + x + ":" + z + ":" + level;
        }
    }

    public static final class Item
    {
        final int id;
        final int need;
        final int inv;
        final int worn;
        final int bank;
        final boolean required;

        Item(int id, int need, int inv, int worn, int bank, boolean required)
        {
            this.id = id;
            this.need = need;
            this.inv = inv;
            this.worn = worn;
            this.bank = bank;
            this.required = required;
        }

        /**
         * Worn copies count the same as inventory ones, but bank copies never do. With need 2, inv
         * 1 and worn 1 the item is held.
         */
        int carried()
        {
            return inv + worn;
        }

        boolean have()
        {
            return carried() >= need;
        }
    }

    public static final class Req
    {
        final String text;
        final boolean met;

        Req(String text, boolean met)
        {
            this.text = text;
            this.met = met;
        }
    }

    /**
     * Filled line by line while building, then published whole on D. This class never changes a
     * snapshot after it becomes current, so readers see a complete step.
     */
    public static final class State
    {
        int version;
        String key = "";
        String name = "";
        int stage;
        String step = "";
        String text = "";
        final List<Target> targets = new ArrayList<>();
        final List<Item> items = new ArrayList<>();
        final List<Req> reqs = new ArrayList<>();

        // the target to point at: the first placed non-area one, else the first area
        Target placed()
        {
            // Two passes, so a point target wins over an area even when the area came first. The
            // result is null when the step has only inv and opt targets.
            for (Target t : targets)
            {
                if (t.placed() && !"area".equals(t.kind))
                {
                    return t;
                }
            }
            for (Target t : targets)
            {
                if (t.placed())
                {
                    return t;
                }
            }
            return null;
        }

        // the ids to outline in the inventory: every required quest item (the player may have
        // the quantity already) plus every inv target
        Set<Integer> inventoryIds()
        {
            // A set, so an id that is both a quest item and an inv target is outlined once.
            Set<Integer> out = new HashSet<>();
            for (Item i : items)
            {
                if (i.required)
                {
                    out.add(i.id);
                }
            }
            for (Target t : targets)
            {
                if ("inv".equals(t.kind))
                {
                    out.add(t.id);
                }
            }
            return out;
        }

        // the ids to outline in the bank: the item is wanted, unheld, and sitting in the bank
        Set<Integer> bankIds()
        {
            Set<Integer> out = new HashSet<>();
            for (Item i : items)
            {
                // An item already held in full is left out even if it is banked. need 1, inv 0,
                // worn 0, bank 3 is marked, but with inv 1 it is not.
                if (i.required && !i.have() && i.bank > 0)
                {
                    out.add(i.id);
                }
            }
            return out;
        }

        // dialogue choices to click through
        List<String> options()
        {
            List<String> out = new ArrayList<>();
            for (Target t : targets)
            {
                if ("opt".equals(t.kind) && t.text != null && !t.text.isEmpty())
                {
                    out.add(t.text);
                }
            }
            return out;
        }
    }

    // the guide currently shown
    private volatile State current;

    // bumped on every shown-state change so readers know to refresh
    private volatile int changes;

    /**
     * Only accept and clear touch this, so a half-built snapshot is never visible through
     * current().
     */
    private State building;
    /**
     * Counts malformed control lines and is never reset here.
     */
    private int rejected;

    public QuestGuideData()
    {
    }

    State current()
    {
        return current;
    }

    int changes()
    {
        return changes;
    }

    int rejected()
    {
        return rejected;
    }

    /**
     * Also drops any snapshot being built. changes only moves when something shown disappears, so
     * repeated clears don't make readers refresh.
     */
    void clear()
    {
        building = null;
        if (current != null)
        {
            current = null;
            changes++;
        }
    }

    /** Feed one chat line. Returns true when it was a quest guide control line. */
    boolean accept(String message)
    {
        // Anything without the prefix is ordinary chat and is left to the caller.
        if (message == null || !message.startsWith(PREFIX))
        {
            return false;
        }
        // The -1 limit keeps trailing empty fields, so "S|" splits to ["S", ""]. Without it, f[1]
        // would be missing and the line rejected.
        String[] f = message.substring(PREFIX.length()).split("\\|", -1);
        // A short field list or a non-numeric number throws. The failed line adds nothing, and any
        // snapshot being built stays open.
        try
        {
            switch (f[0])
            {
                // A new header always starts over and discards an unfinished snapshot. Records
                // before the first header are ignored.
                case "H":
                    State s = new State();
                    s.version = Integer.parseInt(f[1]);
                    s.key = f[2];
                    s.name = f[3];
                    s.stage = Integer.parseInt(f[4]);
                    s.step = f[5];
                    building = s;
                    break;
                case "S":
                    if (building != null)
                    {
                        building.text = f[1];
                    }
                    break;
                case "T":
                    if (building != null)
                    {
                        Target t = target(f);
                        if (t != null)
                        {
                            building.targets.add(t);
                        }
                    }
                    break;
                case "I":
                    if (building != null)
                    {
                        building.items.add(new Item(
                                Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                                Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                                Integer.parseInt(f[5]), "r".equals(f[6])));
                    }
                    break;
                case "Q":
                    if (building != null)
                    {
                        building.reqs.add(new Req(f[1], "1".equals(f[2])));
                    }
                    break;
                // Only a complete H...D run replaces what is shown. A D with no open header does
                // nothing.
                case "D":
                    if (building != null)
                    {
                        current = building;
                        building = null;
                        changes++;
                    }
                    break;
                case "X":
                    clear();
                    break;
                // Unknown record types are ignored but still count as control lines.
                default:
                    break;
            }
        }
        catch (RuntimeException e)
        {
            // malformed control line: count it and drop it
            rejected++;
        }
        // True even for malformed or unknown lines, so the caller still hides them from chat.
        return true;
    }

    /**
     * Returns null for an unknown kind, which accept drops silently. Too few fields throws into
     * accept's catch.
     */
    private static Target target(String[] f)
    {
        switch (f[1])
        {
            case "npc":
            case "loc":
            case "obj":
                return new Target(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), Integer.parseInt(f[5]), 0, 0, "");
            case "tile":
                return new Target(f[1], -1, Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[4]), 0, 0, "");
            // For an area the level comes after both corners. "area|10|20|14|26|0" is x 10..14, z
            // 20..26, level 0.
            case "area":
                return new Target(f[1], -1, Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        Integer.parseInt(f[6]), Integer.parseInt(f[4]), Integer.parseInt(f[5]), "");
            case "inv":
                return new Target(f[1], Integer.parseInt(f[2]), 0, 0, 0, 0, 0, "");
            case "opt":
                return new Target(f[1], -1, 0, 0, 0, 0, 0, f[2]);
            default:
                return null;
        }
    }

    // chebyshev distance; a z of 6400 or more is folded back onto the surface first
    static int distance(int px, int pz, int x, int z)
    {
        // Example: (100, 6500) to (103, 98) folds 6500 to 100, giving max(3, 2) = 3.
        return Math.max(Math.abs(px - x), Math.abs(surface(pz) - surface(z)));
    }

    static int surface(int z)
    {
        return z >= 6400 ? z - 6400 : z;
    }

    // every required quest item of the step
    static List<Item> required(State s)
    {
        // A null state gives an empty list that cannot be added to.
        if (s == null)
        {
            return Collections.emptyList();
        }
        List<Item> out = new ArrayList<>();
        for (Item i : s.items)
        {
            if (i.required)
            {
                out.add(i);
            }
        }
        return out;
    }
}
