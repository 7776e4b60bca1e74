/*
 * Turns server chat lines that start with a fixed prefix into snapshots of a building catalogue,
 * the room being built, a house plan, and replies to checks and actions. accept strips the prefix
 * and splits on '|', and read dispatches on the first field. An "H" line opens a block by
 * allocating pending n-fields, record lines fill them, and the matching "E" line copies them into
 * volatile fields, so readers only ever see a finished block. Query methods such as filter,
 * placedAt and localReason read those published fields. updateMode and clearState drop room state
 * when build mode ends.
 */
package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HouseBuilderData
{
    /**
     * Only messages starting with this marker are parsed; accept returns false for anything else.
     */
    static final String PREFIX = "~fb|";

    /**
     * One catalogue entry, built from a "P" line; lower caches the lowercased name so filter can
     * search without lowercasing again.
     */
    public static final class Piece
    {
        public final int row;
        public final int category;
        public final String name;
        public final int level;
        public final int loc;
        public final int width;
        public final int length;
        public final int turns;
        public final boolean blocks;
        public final String kind;
        public final int icon;
        public final int model;
        public final Map<Integer, Integer> materials;
        final String lower;

        Piece(int row, int category, String name, int level, int loc, int width, int length, int turns,
            boolean blocks, String kind, int icon, int model, Map<Integer, Integer> materials)
        {
            this.row = row;
            this.category = category;
            this.name = name;
            this.level = level;
            this.loc = loc;
            this.width = width;
            this.length = length;
            this.turns = turns;
            this.blocks = blocks;
            this.kind = kind;
            this.icon = icon;
            this.model = model;
            this.materials = materials;
            this.lower = name.toLowerCase(Locale.ROOT);
        }

        /**
         * Returns {width, length}, swapped when the facing turns the piece sideways; with turns 8
         * the swap happens for facings 2, 3, 6 and 7, e.g. width 1, length 2, facing 3 gives 3/2 =
         * 1, odd, so {2, 1}; any other turns value swaps on odd facings.
         */
        public int[] size(int facing)
        {
            boolean swap = turns == 2 ? facing % 2 == 1 : turns == 8 ? (facing / 2) % 2 == 1 : facing % 2 == 1;
            return swap ? new int[] {length, width} : new int[] {width, length};
        }
    }

    /**
     * An object already in the room, built from an "X" line; x and z are its lowest corner tile.
     */
    public static final class Placed
    {
        public final int id;
        public final int row;
        public final int x;
        public final int z;
        public final int angle;
        public final int shape;
        public final int width;
        public final int length;
        public final String name;

        Placed(int id, int row, int x, int z, int angle, int shape, int width, int length, String name)
        {
            this.id = id;
            this.row = row;
            this.x = x;
            this.z = z;
            this.angle = angle;
            this.shape = shape;
            this.width = width;
            this.length = length;
            this.name = name;
        }

        /**
         * Half-open rectangle test: x = 2, width 3 covers tiles 2, 3 and 4 but not 5.
         */
        public boolean covers(int tx, int tz)
        {
            return tx >= x && tx < x + width && tz >= z && tz < z + length;
        }
    }

    /**
     * State of the current room from an "M" line; the not-building form has all numbers zero and
     * an empty name.
     */
    public static final class Room
    {
        public final boolean building;
        public final int gx;
        public final int gz;
        public final int level;
        public final boolean free;
        public final boolean convertible;
        public final String name;
        public final int baseX;
        public final int baseZ;
        public final int plane;

        Room(boolean building, int gx, int gz, int level, boolean free, boolean convertible, String name,
            int baseX, int baseZ, int plane)
        {
            this.building = building;
            this.gx = gx;
            this.gz = gz;
            this.level = level;
            this.free = free;
            this.convertible = convertible;
            this.name = name;
            this.baseX = baseX;
            this.baseZ = baseZ;
            this.plane = plane;
        }

        /**
         * The room spans 8 tiles on each axis from baseX and baseZ, end exclusive.
         */
        public boolean inside(int x, int z)
        {
            return x >= baseX && x < baseX + 8 && z >= baseZ && z < baseZ + 8;
        }
    }

    /**
     * Reply to a "V" (check) or "A" (action) line, matched by seq; at is the local receive time in
     * milliseconds, not a server time.
     */
    public static final class Answer
    {
        public final String kind;
        public final int seq;
        public final boolean ok;
        public final boolean busy;
        public final String reason;
        public final List<String> extra;
        public final long at;

        Answer(String kind, int seq, boolean ok, boolean busy, String reason, List<String> extra, long at)
        {
            this.kind = kind;
            this.seq = seq;
            this.ok = ok;
            this.busy = busy;
            this.reason = reason;
            this.extra = extra;
            this.at = at;
        }
    }

    /**
     * One room of the plan, from an "L" line; doors come from sides, and removeReason is empty
     * when the server sent "1" or no field.
     */
    public static final class PlanRoom
    {
        public final int gx;
        public final int gz;
        public final int level;
        public final int row;
        public final String name;
        public final int rotation;
        public final boolean[] doors;
        public final boolean free;
        public final boolean convertible;
        public final int pieces;
        public final String removeReason;

        PlanRoom(int gx, int gz, int level, int row, String name, int rotation, boolean[] doors,
            boolean free, boolean convertible, int pieces, String removeReason)
        {
            this.gx = gx;
            this.gz = gz;
            this.level = level;
            this.row = row;
            this.name = name;
            this.rotation = rotation;
            this.doors = doors;
            this.free = free;
            this.convertible = convertible;
            this.pieces = pieces;
            this.removeReason = removeReason;
        }
    }

    /**
     * A room type the plan can use, from a "B" line; levels lists the levels it may go on, which
     * typesFor checks.
     */
    public static final class RoomType
    {
        public final int row;
        public final String name;
        public final int level;
        public final int cost;
        public final boolean[] doors;
        public final List<Integer> levels;
        public final boolean stairs;

        RoomType(int row, String name, int level, int cost, boolean[] doors, List<Integer> levels, boolean stairs)
        {
            this.row = row;
            this.name = name;
            this.level = level;
            this.cost = cost;
            this.doors = doors;
            this.levels = levels;
            this.stairs = stairs;
        }

        // door sides in the room's unrotated frame to where they fall when the room turns
        public boolean[] doorsAt(int rotation)
        {
            boolean[] out = new boolean[4];
            for (int s = 0; s < 4; s++)
            {
                if (doors[s])
                {
                    // E.g. a door on side 3 of a room turned by 1 ends up on side (3 + 1) % 4 = 0.
                    out[(s + rotation) % 4] = true;
                }
            }
            return out;
        }
    }

    /**
     * Whole plan published at the end of a plan block; grid, minLevel and maxLevel come from the
     * "G" line and the four counts from the "T" line.
     */
    public static final class Plan
    {
        public final int grid;
        public final int minLevel;
        public final int maxLevel;
        public final List<PlanRoom> rooms;
        public final List<RoomType> types;
        public final int roomCount;
        public final int pieceCount;
        public final int patches;
        public final int patchesMax;

        Plan(int grid, int minLevel, int maxLevel, List<PlanRoom> rooms, List<RoomType> types,
            int roomCount, int pieceCount, int patches, int patchesMax)
        {
            this.grid = grid;
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
            this.rooms = rooms;
            this.types = types;
            this.roomCount = roomCount;
            this.pieceCount = pieceCount;
            this.patches = patches;
            this.patchesMax = patchesMax;
        }

        /**
         * Linear scan; returns null when no room sits at that cell and level.
         */
        public PlanRoom at(int gx, int gz, int level)
        {
            for (PlanRoom r : rooms)
            {
                if (r.gx == gx && r.gz == gz && r.level == level)
                {
                    return r;
                }
            }
            return null;
        }

        /**
         * Builds a new list each call, keeping the order of types.
         */
        public List<RoomType> typesFor(int level)
        {
            List<RoomType> out = new ArrayList<>();
            for (RoomType t : types)
            {
                if (t.levels.contains(level))
                {
                    out.add(t);
                }
            }
            return out;
        }
    }

    // start and length of a rug strip between two tiles given in either order,
    // with the length kept between 2 and 8 tiles
    public static int[] rugSpan(int from, int to)
    {
        int len = Math.max(2, Math.min(8, Math.abs(to - from) + 1));
        // From 5 to 2: |2 - 5| + 1 = 4, start 5 - 4 + 1 = 2, giving {2, 4}; from 3 to 3 the length
        // is raised to 2, giving {3, 2}; when the clamp to 8 applies backwards, the strip starts
        // at from - 7 and stops short of to.
        return new int[] {to >= from ? from : from - len + 1, len};
    }

    // door sides from a comma-separated list; values outside 0-3 are ignored
    static boolean[] sides(String s)
    {
        boolean[] out = new boolean[4];
        if (s == null || s.isEmpty())
        {
            return out;
        }
        for (String t : s.split(","))
        {
            // A non-numeric token throws NumberFormatException; inside read this is caught by
            // accept and counted in badLines.
            int d = Integer.parseInt(t.trim());
            if (d >= 0 && d < 4)
            {
                out[d] = true;
            }
        }
        return out;
    }

    /**
     * Plan shown before any plan block arrives and after clearState; its grid of 8, levels -1 to 1
     * and patch limit 16 match the defaults read seeds at the start of a plan block.
     */
    static final Plan NO_PLAN = new Plan(8, -1, 1, Collections.emptyList(), Collections.emptyList(), 0, 0, 0, 16);

    /**
     * Published fields are volatile and replaced whole, so a reader gets either the old object or
     * the new one, never a half-filled one.
     */
    private volatile Plan plan = NO_PLAN;
    private volatile boolean planSeen;
    /**
     * Pending plan data, non-null only between a plan "H" and its "E"; "L", "B", "G" and "T" lines
     * are dropped while these are null.
     */
    private List<PlanRoom> nRooms;
    private List<RoomType> nTypes;
    private int[] nGrid;
    private int[] nTotals;

    /**
     * Keeps the 32 most recent answers in insertion order: adding a 33rd evicts the oldest, and
     * the synchronized wrapper guards puts from read against lookups through answer.
     */
    private final Map<Integer, Answer> answers =
        Collections.synchronizedMap(new LinkedHashMap<Integer, Answer>(32, 0.75f, false)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Answer> e)
            {
                return size() > 32;
            }
        });

    private volatile List<String> categories = Collections.emptyList();
    private volatile List<Piece> pieces = Collections.emptyList();
    private volatile String catalogueHash = "";

    private volatile Room room = new Room(false, 0, 0, 0, false, false, "", 0, 0, 0);
    private volatile List<Placed> placed = Collections.emptyList();
    private volatile List<int[]> doors = Collections.emptyList();
    private volatile String serverHash = "";
    private volatile int serverPieces;
    private volatile int undoCount;
    private volatile String undoLabel = "";
    private volatile int patchesUsed;
    private volatile int patchesMax = 16;

    private volatile Answer lastCheck;
    private volatile Answer lastAction;

    private volatile boolean roomSeen;

    /**
     * Count of prefixed lines whose parsing threw; it is never reset.
     */
    private int badLines;

    /**
     * Pending catalogue and room-block data; the lists are null outside their block, which is how
     * read tells whether a record line belongs to an open block.
     */
    private List<String> nCats;
    private List<Piece> nPieces;
    private Room nRoom;
    private List<Placed> nPlaced;
    private List<int[]> nDoors;
    private String nHash;
    private int nCount;
    private int nUndo;
    private String nUndoLabel;
    private int nPatches;
    private int nPatchMax;

    private volatile boolean catalogueSeen;

    /**
     * Set by updateMode when the server ended build mode while the flag was still on.
     */
    private boolean closedByServer;

    /**
     * Returns true for every prefixed line, even malformed ones, so the caller can tell these
     * lines apart from other chat; the -1 limit keeps trailing empty fields, so "~fb|U|3|" splits
     * to ["U", "3", ""] and positions stay fixed.
     */
    public boolean accept(String message)
    {
        if (message == null || !message.startsWith(PREFIX))
        {
            return false;
        }
        String[] p = message.substring(PREFIX.length()).split("\\|", -1);
        try
        {
            read(p);
        }
        catch (RuntimeException e)
        {
            // RuntimeException covers bad numbers and too-short lines; fields a record set before
            // the throw keep their new values.
            badLines++;
        }
        return true;
    }

    private void read(String[] p)
    {
        // p[0] always exists after split; record types not listed here are ignored.
        switch (p[0])
        {
            // p[2] names the block: "cat" starts a catalogue, "plan" starts a plan, and anything
            // else starts a room block. The room block seeds hash, count and patch numbers from
            // the last published values, so a block with no "K" or "Q" line keeps them, while undo
            // data resets.
            case "H":
                if ("cat".equals(at(p, 2)))
                {
                    nCats = new ArrayList<>();
                    nPieces = new ArrayList<>();
                }
                else if ("plan".equals(at(p, 2)))
                {
                    nRooms = new ArrayList<>();
                    nTypes = new ArrayList<>();
                    nGrid = new int[] {8, -1, 1};
                    nTotals = new int[] {0, 0, 0, 16};
                }
                else
                {
                    nRoom = new Room(false, 0, 0, 0, false, false, "", 0, 0, 0);
                    nPlaced = new ArrayList<>();
                    nDoors = new ArrayList<>();
                    nHash = serverHash;
                    nCount = serverPieces;
                    nUndo = 0;
                    nUndoLabel = "";
                    nPatches = patchesUsed;
                    nPatchMax = patchesMax;
                }
                break;
            case "C":
                if (nCats != null)
                {
                    int i = Integer.parseInt(p[1]);
                    // Pads with empty names so categories can arrive out of order; index 3 on an
                    // empty list adds four entries, then sets the last.
                    while (nCats.size() <= i)
                    {
                        nCats.add("");
                    }
                    nCats.set(i, p[2]);
                }
                break;
            case "P":
                if (nPieces != null)
                {
                    Map<Integer, Integer> mats = new LinkedHashMap<>();
                    // Field 13 holds comma-separated key:value pairs, e.g. "5:2,7:1" gives {5=2,
                    // 7=1}; a missing or empty field gives an empty map.
                    if (p.length > 13 && !p[13].isEmpty())
                    {
                        for (String m : p[13].split(","))
                        {
                            String[] q = m.split(":");
                            mats.put(Integer.parseInt(q[0]), Integer.parseInt(q[1]));
                        }
                    }
                    nPieces.add(new Piece(num(p[1]), num(p[2]), p[3], num(p[4]), num(p[5]), num(p[6]),
                        num(p[7]), num(p[8]), "1".equals(p[9]), p[10], num(p[11]), num(p[12]),
                        Collections.unmodifiableMap(mats)));
                }
                break;
            case "M":
                if (nRoom != null)
                {
                    // "1" in p[1] means a building room with the remaining fields; any other value
                    // resets to the empty room.
                    nRoom = "1".equals(p[1])
                        ? new Room(true, num(p[2]), num(p[3]), num(p[4]), "1".equals(p[5]),
                            "1".equals(p[6]), p[7], num(p[8]), num(p[9]), num(p[10]))
                        : new Room(false, 0, 0, 0, false, false, "", 0, 0, 0);
                }
                break;
            case "K":
                // Not tied to an open block: it overwrites the pending hash and count at any time,
                // and a missing count field gives 0.
                nHash = p[1];
                nCount = p.length > 2 ? num(p[2]) : 0;
                break;
            case "R":
                // Pairs come as "x,z;x,z", offsets from the room's base; localReason adds baseX
                // and baseZ to them.
                if (nDoors != null && p.length > 1 && !p[1].isEmpty())
                {
                    for (String t : p[1].split(";"))
                    {
                        String[] q = t.split(",");
                        nDoors.add(new int[] {num(q[0]), num(q[1])});
                    }
                }
                break;
            case "X":
                if (nPlaced != null)
                {
                    nPlaced.add(new Placed(num(p[1]), num(p[2]), num(p[3]), num(p[4]), num(p[5]),
                        num(p[6]), num(p[7]), num(p[8]), at(p, 9)));
                }
                break;
            case "U":
                // Like "K" and "Q", this writes pending values without checking for an open room
                // block; they take effect at the next room "E".
                nUndo = num(p[1]);
                nUndoLabel = at(p, 2);
                break;
            case "Q":
                nPatches = num(p[1]);
                nPatchMax = num(p[2]);
                break;
            case "G":
                if (nGrid != null)
                {
                    // Only applied inside a plan block; it replaces grid, minLevel and maxLevel
                    // together.
                    nGrid = new int[] {num(p[1]), num(p[2]), num(p[3])};
                }
                break;
            case "L":
                if (nRooms != null)
                {
                    String rr = at(p, 11);
                    nRooms.add(new PlanRoom(num(p[1]), num(p[2]), num(p[3]), num(p[4]), p[5],
                        num(p[6]), sides(p[7]), "1".equals(p[8]), "1".equals(p[9]), num(p[10]),
                        "1".equals(rr) ? "" : rr));
                }
                break;
            case "B":
                if (nTypes != null)
                {
                    List<Integer> lv = new ArrayList<>();
                    // Empty tokens are skipped, so an empty field 6 gives a type with no levels,
                    // which typesFor never returns.
                    for (String t : p[6].split(","))
                    {
                        if (!t.isEmpty())
                        {
                            lv.add(num(t));
                        }
                    }
                    nTypes.add(new RoomType(num(p[1]), p[2], num(p[3]), num(p[4]), sides(p[5]),
                        Collections.unmodifiableList(lv), "1".equals(at(p, 7))));
                }
                break;
            case "T":
                if (nTotals != null)
                {
                    // Room count, piece count, patches used and patch limit, in that order for the
                    // Plan constructor.
                    nTotals = new int[] {num(p[1]), num(p[2]), num(p[3]), num(p[4])};
                }
                break;
            case "E":
                // p[1] selects which block closes. A plan is published only if its lists exist,
                // but the pending lists are cleared either way; a "cat" end with no open catalogue
                // falls through both other branches and does nothing.
                if ("plan".equals(at(p, 1)))
                {
                    if (nRooms != null && nTypes != null)
                    {
                        plan = new Plan(nGrid[0], nGrid[1], nGrid[2],
                            Collections.unmodifiableList(nRooms), Collections.unmodifiableList(nTypes),
                            nTotals[0], nTotals[1], nTotals[2], nTotals[3]);
                        planSeen = true;
                    }
                    nRooms = null;
                    nTypes = null;
                }
                else if ("cat".equals(at(p, 1)) && nCats != null && nPieces != null)
                {
                    categories = Collections.unmodifiableList(nCats);
                    pieces = Collections.unmodifiableList(nPieces);
                    // The catalogue is tagged with the room hash most recently published, not with
                    // one sent inside the catalogue block.
                    catalogueHash = serverHash.isEmpty() ? "" : serverHash;
                    catalogueSeen = true;
                    nCats = null;
                    nPieces = null;
                }
                else if (!"cat".equals(at(p, 1)) && nRoom != null)
                {
                    // roomSeen is written after every other room field; since all are volatile, a
                    // reader that sees roomSeen true also sees this block's room, pieces and
                    // doors.
                    room = nRoom;
                    placed = Collections.unmodifiableList(nPlaced);
                    doors = Collections.unmodifiableList(nDoors);
                    serverHash = nHash == null ? "" : nHash;
                    serverPieces = nCount;
                    undoCount = nUndo;
                    undoLabel = nUndoLabel == null ? "" : nUndoLabel;
                    patchesUsed = nPatches;
                    patchesMax = nPatchMax;
                    roomSeen = true;
                    nRoom = null;
                    nPlaced = null;
                    nDoors = null;
                }
                break;
            case "V":
            case "A":
                // p[2] is the status: "ok" keeps fields 3 onward as extra, "busy" keeps nothing,
                // and any other value treats field 3 as the failure reason.
                boolean ok = "ok".equals(p[2]);
                boolean busy = "busy".equals(p[2]);
                List<String> extra = new ArrayList<>();
                for (int i = 3; ok && i < p.length; i++)
                {
                    extra.add(p[i]);
                }
                Answer a = new Answer(p[0], num(p[1]), ok, busy, ok || busy ? "" : at(p, 3),
                    extra, System.currentTimeMillis());
                // Stored by sequence number for answer(seq) and also as the latest check or
                // action, whichever letter arrived.
                answers.put(a.seq, a);
                if ("V".equals(p[0]))
                {
                    lastCheck = a;
                }
                else
                {
                    lastAction = a;
                }
                break;
        }
    }

    /**
     * Missing trailing fields read as "" instead of throwing.
     */
    private static String at(String[] p, int i)
    {
        return i < p.length ? p[i] : "";
    }

    /**
     * Trims before parsing; an empty or non-numeric field throws, which turns the whole line into
     * a bad line.
     */
    private static int num(String s)
    {
        return Integer.parseInt(s.trim());
    }

    public boolean catalogueStale()
    {
        // Stale while a building room is shown and either no catalogue exists or its size differs
        // from the count in the last "K" line, e.g. 118 pieces against a count of 120.
        return roomSeen && room.building && (!catalogueSeen || pieces.size() != serverPieces);
    }

    public boolean hasCatalogue()
    {
        return catalogueSeen;
    }

    public List<String> categories()
    {
        return categories;
    }

    public String category(int i)
    {
        List<String> c = categories;
        // Out-of-range indexes give "" instead of throwing.
        return i >= 0 && i < c.size() ? c.get(i) : "";
    }

    public List<Piece> pieces()
    {
        return pieces;
    }

    public Piece piece(int row)
    {
        // Returns the first piece with that row, or null.
        for (Piece p : pieces)
        {
            if (p.row == row)
            {
                return p;
            }
        }
        return null;
    }

    public List<Piece> filter(int cat, String search)
    {
        // A null search acts like no search; matching is a case-insensitive substring test on the
        // name.
        String s = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        List<Piece> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Piece p : pieces)
        {
            // && binds tighter than ||, so a piece is skipped if it is in the wrong category (cat
            // below 0 means any) or its name lacks the search text.
            if (cat >= 0 && p.category != cat || !s.isEmpty() && !p.lower.contains(s))
            {
                continue;
            }
            // When several pieces share a row, only the first in catalogue order is kept.
            if (!seen.add(p.row))
            {
                continue;
            }
            out.add(p);
        }
        // Sorted by level, then by name with case-sensitive String order.
        out.sort((a, b) -> a.level != b.level
            ? Integer.compare(a.level, b.level)
            : a.name.compareTo(b.name));
        return out;
    }

    public Room room()
    {
        return room;
    }

    public boolean roomSeen()
    {
        return roomSeen;
    }

    public List<Placed> placed()
    {
        return placed;
    }

    public Placed placedAt(int x, int z)
    {
        // Keeps the last covering piece, so when placements overlap the one later in the list
        // wins.
        Placed best = null;
        for (Placed p : placed)
        {
            if (p.covers(x, z))
            {
                best = p;
            }
        }
        return best;
    }

    public List<int[]> doors()
    {
        return doors;
    }

    /**
     * Local precheck before asking the server; null means no local objection, including when there
     * is no piece or the room is not in a free building state. Bounds come first: with base 3200,
     * x = 3206 and w = 3 gives 3209 > 3208, so it does not fit.
     */
    public String localReason(Piece p, int x, int z, int w, int l)
    {
        Room r = room;
        if (p == null || !r.building || !r.free)
        {
            return null;
        }
        if (x < r.baseX || z < r.baseZ || x + w > r.baseX + 8 || z + l > r.baseZ + 8)
        {
            return "That doesn't fit inside the room there.";
        }
        // Non-blocking pieces, wall decorations and rugs skip the overlap and doorway checks.
        if (!p.blocks || "walldeco".equals(p.kind) || "rug".equals(p.kind))
        {
            return null;
        }
        for (Placed pc : placed)
        {
            // Strict interval overlap on both axes, and only against shapes 10 and 11: a piece at
            // x = 4, width 2 covers 4 and 5, so a new one at x = 6 fails 6 < 6 and does not
            // collide.
            if ((pc.shape == 10 || pc.shape == 11)
                && pc.x < x + w && x < pc.x + pc.width && pc.z < z + l && z < pc.z + pc.length)
            {
                return "There is already something there.";
            }
        }
        for (int[] d : doors)
        {
            // Door entries are offsets, so the base is added before testing against the footprint.
            int dx = r.baseX + d[0];
            int dz = r.baseZ + d[1];
            if (dx >= x && dx < x + w && dz >= z && dz < z + l)
            {
                return "That would block the doorway.";
            }
        }
        return null;
    }

    public int undoCount()
    {
        return undoCount;
    }

    public String undoLabel()
    {
        return undoLabel;
    }

    public int patchesUsed()
    {
        return patchesUsed;
    }

    public int patchesMax()
    {
        return patchesMax;
    }

    public Answer lastCheck()
    {
        return lastCheck;
    }

    public Answer lastAction()
    {
        return lastAction;
    }

    public int badLines()
    {
        return badLines;
    }

    public Plan plan()
    {
        return plan;
    }

    public boolean planSeen()
    {
        return planSeen;
    }

    public Answer answer(int seq)
    {
        return answers.get(seq);
    }

    public Placed placed(int id)
    {
        for (Placed p : placed)
        {
            if (p.id == id)
            {
                return p;
            }
        }
        return null;
    }

    public void clearState()
    {
        // Catalogue, undo and patch values and badLines are kept; only room, plan and answer state
        // is reset.
        room = new Room(false, 0, 0, 0, false, false, "", 0, 0, 0);
        placed = Collections.emptyList();
        doors = Collections.emptyList();
        roomSeen = false;
        lastCheck = null;
        lastAction = null;
        plan = NO_PLAN;
        planSeen = false;
        answers.clear();
    }

    public boolean updateMode(boolean varbitOn)
    {
        // off is true only when a room block has been published and it says not building.
        boolean off = roomSeen && !room.building;
        if (!varbitOn)
        {
            closedByServer = false;
            if (off)
            {
                // With the flag off, build mode is reported inactive and closedByServer is reset.
                clearState();
            }
            return false;
        }
        if (roomSeen && room.building)
        {
            closedByServer = false;
        }
        else if (off)
        {
            // Because clearState sets roomSeen false, later calls with the flag still on skip both
            // branches and keep returning false until a building room is published or the flag
            // goes off.
            closedByServer = true;
            clearState();
        }
        return !closedByServer;
    }

    public static boolean buildModeKeeps(String option, String target, boolean itemOnObject)
    {
        // Lowercased with the default locale, unlike the Locale.ROOT used for piece names.
        String t = target == null ? "" : target.toLowerCase();
        if (itemOnObject)
        {
            // Using an item on an object is kept only for targets ending in " space" or containing
            // "hotspot".
            return t.endsWith(" space") || t.contains("hotspot");
        }
        if (option == null)
        {
            // A null option is kept.
            return true;
        }
        switch (option.toLowerCase())
        {
            case "build":
            case "remove":
            case "climb":
            case "climb-up":
            case "climb-down":
            case "go-down":
            case "examine":
                return true;
            // Enter is kept only for the exit portal, and open or close only for targets naming a
            // door or a cage; every other option returns false.
            case "enter":
                return t.equals("exit portal");
            case "open":
            case "close":
                return t.contains("door") || t.contains("cage");
            default:
                return false;
        }
    }
}
