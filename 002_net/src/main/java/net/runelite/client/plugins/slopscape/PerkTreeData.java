package net.runelite.client.plugins.slopscape;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Perk tree state parsed from `~pt|` messages; the panel reads the result here.
 */
class PerkTreeData
{
static final String PREFIX = "~pt|";
private volatile int renown;
// System the open tree belongs to, as named by the last `V` line.
private volatile String system = "shop";

/** One tree, as listed by an `L` line. */
static final class TreeInfo
{
final String key;
final String title;
final int owned;
final int nodes;
final boolean large;

TreeInfo(String key, String title, int owned, int nodes, boolean large)
{
this.key = key;
this.title = title;
this.owned = owned;
this.nodes = nodes;
this.large = large;
}
}

/** One tree node, as sent by an `N` line; x and y are grid units. */
static final class Node
{
final String id;
final String kind;
final int x;
final int y;
final int owned;
final int ranks;
final int price;
final boolean gateMet;
final String state;
final String name;
final StringBuilder gate = new StringBuilder();
final StringBuilder text = new StringBuilder();
final List<String> parents = new ArrayList<>();
final List<String> children = new ArrayList<>();

Node(String id, String kind, int x, int y, int owned, int ranks,
	 int price, boolean gateMet, String state, String name)
{
this.id = id;
this.kind = kind;
this.x = x;
this.y = y;
this.owned = owned;
this.ranks = ranks;
this.price = price;
this.gateMet = gateMet;
this.state = state;
this.name = name;
}

boolean isOwned()
{
return owned > 0;
}
}

/** A whole tree, built from the lines between `B` and `D`. */
static final class Tree
{
final String key;
int minX;
int minY;
int width = 1;
int height = 1;
final Map<String, Node> nodes = new LinkedHashMap<>();
final List<String[]> edges = new ArrayList<>();

Tree(String key)
{
this.key = key;
}

/**
 * The first node of kind "root", in arrival order.
 */
String root()
{
for (Node n : nodes.values())
{
if ("root".equals(n.kind))
{
return n.id;
}
}
return null;
}

/**
 * The path from the root to the target, found by breadth-first search over
 * both child and parent links. Empty when there is no root or the target is
 * unreachable.
 */
List<String> route(String target)
{
String root = root();
if (root == null || target == null || !nodes.containsKey(target))
{
return Collections.emptyList();
}
// prev doubles as the visited set. The root maps to null, which ends the walk back below.
Map<String, String> prev = new LinkedHashMap<>();
prev.put(root, null);
ArrayDeque<String> queue = new ArrayDeque<>();
queue.add(root);
while (!queue.isEmpty())
{
String cur = queue.poll();
if (cur.equals(target))
{
break;
}
Node n = nodes.get(cur);
List<String> next = new ArrayList<>(n.children);
// Parents are searched too, so the path may go up as well as down. It is shortest in number of
// links. A target equal to the root gives just the root.
next.addAll(n.parents);
for (String nx : next)
{
if (!prev.containsKey(nx) && nodes.containsKey(nx))
{
prev.put(nx, cur);
queue.add(nx);
}
}
}
if (!prev.containsKey(target))
{
return Collections.emptyList();
}
List<String> path = new ArrayList<>();
for (String c = target; c != null; c = prev.get(c))
{
path.add(0, c);
}
return path;
}
}

private volatile String openRequest;

private volatile List<TreeInfo> list = Collections.emptyList();
// Every received tree, by key. Each `D` line publishes the tree being built.
private final Map<String, Tree> trees = new ConcurrentHashMap<>();
private Tree building;             // the tree currently being streamed
private volatile String reply;     // text of the last `R` line
private volatile boolean replyOk;
private volatile long replyAt;     // when it arrived

private List<TreeInfo> pendingList;

int renown()
{
return renown;
}

String system()
{
return system;
}

List<TreeInfo> list()
{
return list;
}

/** The received tree for a key, or null if it has not streamed yet. */
Tree tree(String key)
{
return key == null ? null : trees.get(key);
}

String reply()
{
return reply;
}

boolean replyOk()
{
return replyOk;
}

long replyAt()
{
return replyAt;
}

/**
 * Returns the pending request once, then clears it.
 */
String takeOpenRequest()
{
String r = openRequest;
openRequest = null;
return r;
}

/** Drops the received trees, the tree list and the last reply. */
void clear()
{
trees.clear();
list = Collections.emptyList();
building = null;
pendingList = null;
reply = null;
}

private static int num(String s)
{
try
{
return Integer.parseInt(s.trim());
}
catch (NumberFormatException e)
{
// Unparsable numbers count as 0.
return 0;
}
}

/** @return true when the message was a tree line and has been consumed. */
boolean accept(String message)
{
if (message == null || !message.startsWith(PREFIX))
{
return false;
}
String[] f = message.substring(PREFIX.length()).split("\\|", -1);
switch (f[0])
{
case "V":
if (f.length >= 3)
{
renown = num(f[1]);
system = f[2];
}
// The next L line starts a fresh list. The published list stays as it was until then.
pendingList = null;
break;

case "L":
if (f.length >= 6)
{
if (pendingList == null)
{
pendingList = new ArrayList<>();
}
pendingList.add(new TreeInfo(f[1], f[2],
num(f[3]), num(f[4]), "1".equals(f[5])));
// Publish incrementally, one row at a time.
list = Collections.unmodifiableList(new ArrayList<>(pendingList));
}
break;

case "B":
// Starts a new tree and drops any unfinished one.
building = new Tree(f.length > 1 ? f[1] : "");
if (f.length > 2)
{
String[] ext = f[2].split(",");
// The extent must be exactly four comma-separated numbers. Otherwise the defaults of 0, 0, 1, 1
// stay.
if (ext.length == 4)
{
building.minX = num(ext[0]);
building.minY = num(ext[1]);
building.width = Math.max(1, num(ext[2]));
building.height = Math.max(1, num(ext[3]));
}
}
break;

case "N":
// Lines for a key other than the tree being built are dropped.
if (building != null && f.length >= 12 && building.key.equals(f[1]))
{
building.nodes.put(f[2], new Node(f[2], f[3],
num(f[4]), num(f[5]), num(f[6]), num(f[7]), num(f[8]),
"1".equals(f[9]), f[10], f[11]));
}
break;

case "G":
case "T":
if (building != null && f.length >= 4 && building.key.equals(f[1]))
{
Node n = building.nodes.get(f[2]);
if (n != null)
{
(f[0].equals("G") ? n.gate : n.text).append(f[3]);
}
}
break;

case "E":
if (building != null && f.length >= 3 && building.key.equals(f[1]))
{
for (String edge : f[2].split(","))
{
int arrow = edge.indexOf('>');
// Skips entries with no '>' or with an empty source.
if (arrow <= 0)
{
continue;
}
String a = edge.substring(0, arrow);
String b = edge.substring(arrow + 1);
building.edges.add(new String[] { a, b });
Node na = building.nodes.get(a);
Node nb = building.nodes.get(b);
// The edge is always kept, but links are made only between nodes already received. Edges sent
// before their N lines never link.
if (na != null && nb != null)
{
na.children.add(b);
nb.parents.add(a);
}
}
}
break;

case "D":
if (building != null)
{
// One entry per tree key.
trees.put(building.key, building);
building = null;
}
break;

case "R":
if (f.length >= 5)
{
replyOk = "1".equals(f[1]);
reply = f[4];
// Stamped with its arrival time.
replyAt = System.currentTimeMillis();
}
break;

case "O":
// Key of the tree the server asks to open.
openRequest = f.length > 1 ? f[1] : "";
break;

default:
break;
}
return true;
}

}
