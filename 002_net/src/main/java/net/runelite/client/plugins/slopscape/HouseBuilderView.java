/*
 * Draws and hit-tests a builder window, docked beside the inventory, with three tabs: a searchable
 * catalogue of pieces filtered by category, the pieces placed in the current room, and a per-level
 * grid plan of the house. render builds the whole layout each frame from HouseBuilderData and then
 * stores the rectangles and buttons it drew. hit, wheel and the key methods read those stored
 * shapes, so input resolves against the last frame drawn, and nothing can be clicked before the
 * first render. The caller acts on the returned Hit and the values written to out, then calls
 * setters such as select, setMoving, selectCell or setVerdict. On the house tab, picking an empty
 * cell chooses a room type and a rotation that joins a neighbour's door.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/**
 * House builder window with furniture, room and house tabs, docked beside
 * the inventory.
 */
public class HouseBuilderView
{
	/**
	 * Default size, used by render while width or height is 0, that is, before setOffset or a
	 * resize has set one.
	 */
	static final int W = SlopStyle.PHONE ? 330 : 250;
	static final int H = SlopStyle.PHONE ? 470 : 330;
	/**
	 * Lower limits applied by setOffset and by the resize in dragTo.
	 */
	static final int MIN_W = 200, MIN_H = 220;
	static final int ROW_H = SlopStyle.row(36);
	/**
	 * Height of one placed-piece row on the room tab.
	 */
	static final int PIECE_H = SlopStyle.PHONE ? (SlopStyle.TOUCH + 4) : 22;
	static final int CHIP_H = SlopStyle.PHONE ? SlopStyle.TOUCH : 16;
	static final int FIELD_H = SlopStyle.PHONE ? SlopStyle.TOUCH : 18;
	static final int LINE_H = SlopStyle.PHONE ? SlopStyle.TOUCH : 18;
	static final int DOCK_GAP = 4;
	/**
	 * Help lines for the foot of the window. render uses HOUSE_KEYS on the house tab, PHONE_KEYS
	 * on phones, RUG_KEYS while the selected piece is a rug, and KEYS otherwise; a recent status
	 * replaces all of them.
	 */
	static final String KEYS =
		"R/wheel: turn. Click: build. Shift-click: remove. Ctrl-drag: move. Ctrl+Z: undo.";
	static final String RUG_KEYS =
		"Drag from corner to corner: 2 to 8 tiles each way. Click: 3x3.";
	static final String PHONE_KEYS =
		"Tap a row, then a tile; then Build. Long-press a piece to edit it.";
	static final String HOUSE_KEYS = "Pick a cell: an empty one builds a room, a room changes it.";

	/**
	 * Tab numbers are indexes into TABS, and setTab clamps any value to that range.
	 */
	static final int TAB_FURNITURE = 0, TAB_ROOM = 1, TAB_HOUSE = 2;
	static final String[] TABS = {"Furniture", "This room", "House"};

	/**
	 * What a press landed on. TAB, LEVEL, CELL, CHIP, ROW, and the piece and room buttons also
	 * write values into hit's out array.
	 */
	enum Hit
	{
		NONE, CLOSE, TITLE, GRIP, SEARCH, CHIP, ROW, UNDO, CONVERT, VANILLA, TURN, BUILD, CANCEL, TAB,
		PIECE_TURN, PIECE_MOVE, PIECE_REMOVE, LEVEL, CELL, TYPE_PREV, TYPE_NEXT, ROOM_TURN, ROOM_BUY,
		ROOM_REMOVE, ROOM_CONVERT, ROOM_VANILLA
	}

	// A clickable area, what a press on it means and the two values it carries.
	private static final class Btn
	{
		final Rectangle r;
		final Hit hit;
		/**
		 * Their meaning depends on hit: a tab index, a level, a cell's x and z, or a piece id. hit
		 * copies them into out[0] and out[1].
		 */
		final int primary, secondary;
		Btn(Rectangle r, Hit hit, int primary, int secondary)
		{
			this.r = r;
			this.hit = hit;
			this.primary = primary;
			this.secondary = secondary;
		}
	}

	private final HouseBuilderData data;
	private final Font font, small;

	/**
	 * Until setSources is called, rows draw with no icon, a generic material name and nothing
	 * carried.
	 */
	private IntFunction<BufferedImage> icons = id -> null;
	private IntFunction<String> names = id -> "item " + id;
	private IntUnaryOperator carried = id -> 0;

	/**
	 * The volatile fields are written during render or by setters, and volatile makes each write
	 * visible to a thread calling the input methods.
	 */
	private volatile boolean open;
	/**
	 * The rectangle drawn last frame. It is reset to empty on close and replaced by each render.
	 */
	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle title = new Rectangle();
	private volatile Rectangle close = new Rectangle();
	private volatile Rectangle search = new Rectangle();
	private volatile Rectangle chipArea = new Rectangle();
	private volatile Rectangle listArea = new Rectangle();
	private volatile Rectangle gripRect = new Rectangle();
	/**
	 * chipRects and chipCats are matched by index, as are rowRects and rows; hit reads them as
	 * pairs.
	 */
	private volatile List<Rectangle> chipRects = new ArrayList<>();
	private volatile List<Integer> chipCats = new ArrayList<>();
	private volatile List<Rectangle> rowRects = new ArrayList<>();
	private volatile List<HouseBuilderData.Piece> rows = new ArrayList<>();

	/**
	 * Buttons from the last render. hit checks them before the tab-specific areas, in the order
	 * they were added.
	 */
	private volatile List<Btn> btns = new ArrayList<>();

	// The rows of the room tab and the piece ids they show.
	private volatile List<Rectangle> pieceRects = new ArrayList<>();
	private volatile List<Integer> pieceIds = new ArrayList<>();

	// The line the wheel cycles room types on; empty unless a type is being chosen.
	private volatile Rectangle typeLine = new Rectangle();

	/**
	 * Search text, at most 30 characters, changed by key and typed only while typing is set.
	 */
	private String query = "";
	private volatile boolean typing;
	/**
	 * -1 means all categories; any other value is an index into data.categories().
	 */
	private int category = -1;
	/**
	 * Pixel scroll offsets. Each render clamps them against the content sizes it measures.
	 */
	private int scroll, contentH;
	private int roomScroll, roomContentH;
	private int chipScroll, chipContentW;
	/**
	 * Catalogue row of the selected piece; -1 when nothing is selected.
	 */
	private volatile int selected = -1;

	private volatile int tab = TAB_FURNITURE;

	/**
	 * The player's level, compared with piece and room-type levels to grey out rows or turn a room
	 * name red.
	 */
	private int level = 1;

	/**
	 * Id of the placed piece under the mouse on the room tab, recomputed each frame; -1 for none.
	 */
	private volatile int hoverPiece = -1;
	private volatile int focusPiece = -1;

	/**
	 * Id of the piece being moved; -1 when no move is under way.
	 */
	private volatile int moving = -1;

	private volatile int planLevel = 0;

	/**
	 * The picked plan cell. Both are -1 together when no cell is picked, and cellX alone is tested
	 * for that.
	 */
	private volatile int cellX = -1, cellZ = -1;

	/**
	 * Index into the room types for planLevel. It can go stale when the list changes, so type()
	 * wraps it when reading.
	 */
	private volatile int typeIndex;
	/**
	 * Quarter turns, 0 to 3.
	 */
	private volatile int rotation;
	private volatile String verdict = "";
	/**
	 * -1 while unchecked. render treats 1 as a fit, and 0 as a refusal that also disables Build
	 * room.
	 */
	private volatile int verdictState = -1;

	/**
	 * dx and dy shift the window from its docked place. A width or height of 0 means the default
	 * size.
	 */
	private int dx, dy, width, height;

	/**
	 * Pointer and offset at the start of a move; dragFrom is non-null only while a move is under
	 * way.
	 */
	private Point dragFrom;
	private int dragDx, dragDy;
	private Point resizeFrom;
	private int resizeW, resizeH;

	/**
	 * While set and a row is selected, render shows the Turn/Build/Cancel bar on any platform.
	 */
	private volatile boolean pinned;

	private volatile String status = "";
	private volatile boolean statusOk = true;
	/**
	 * Time in milliseconds of the last setStatus; render shows the status for 4000 ms after it.
	 */
	private volatile long statusAt;

	public HouseBuilderView(HouseBuilderData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	public void setSources(IntFunction<BufferedImage> icons, IntFunction<String> names,
		IntUnaryOperator carried)
	{
		this.icons = icons;
		this.names = names;
		this.carried = carried;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
		// Closing drops the transient input state and removes the window from the shared cover and
		// modal registries; render registers it again on each frame while open.
		if (!open)
		{
			typing = false;
			bounds = new Rectangle();
			dragFrom = null;
			resizeFrom = null;
			hoverPiece = -1;
			SlopButtonBar.COVERS.remove(this);
			ModalArea.undocked(this);
			ModalArea.hidden(this);
		}
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	public boolean isTyping()
	{
		return open && typing;
	}

	public void setTyping(boolean t)
	{
		typing = t;
	}

	public int selected()
	{
		return selected;
	}

	/**
	 * Selects a catalogue row and clears the pin.
	 */
	public void select(int row)
	{
		selected = row;
		pinned = false;
	}

	public void setPinned(boolean p)
	{
		pinned = p;
	}

	public boolean pinned()
	{
		return pinned;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setStatus(String s, boolean ok)
	{
		// A null status is stored as empty, so render shows the key help instead.
		status = s == null ? "" : s;
		statusOk = ok;
		statusAt = System.currentTimeMillis();
	}

	public int currentTab()
	{
		return tab;
	}

	public void setTab(int t)
	{
		// Clamps, e.g. 5 becomes 2 and -1 becomes 0. Typing ends so that keys stop going to the
		// search field.
		tab = Math.max(0, Math.min(TABS.length - 1, t));
		typing = false;
	}

	public int hoverPiece()
	{
		// Reports -1 unless the room tab is showing, so a hover left over from the room list is
		// not reported.
		return open && tab == TAB_ROOM ? hoverPiece : -1;
	}

	public int focusPiece()
	{
		return focusPiece;
	}

	public void focus(int id)
	{
		focusPiece = id;
		// Switching to the room tab shows the focused piece highlighted in its list.
		tab = TAB_ROOM;
	}

	public void setMoving(int id)
	{
		// Starting a move unpins the selection and focuses the moved piece; -1 ends the move and
		// keeps the focus.
		moving = id;
		pinned = false;
		if (id >= 0)
		{
			focusPiece = id;
		}
	}

	public int moving()
	{
		return moving;
	}

	public int planLevel()
	{
		return planLevel;
	}

	public void setPlanLevel(int l)
	{
		// Cell coordinates belong to one level, so a level change drops the picked cell and its
		// verdict.
		planLevel = l;
		cellX = -1;
		cellZ = -1;
		verdict = "";
	}

	// Null while no cell is picked; otherwise x, z and level.
	public int[] pickedCell()
	{
		// Returns a new array on each call.
		return cellX < 0 ? null : new int[] {cellX, cellZ, planLevel};
	}

	public int rotation()
	{
		return rotation;
	}

	public void selectCell(int gx, int gz)
	{
		if (gx == cellX && gz == cellZ)
		{
			// Picking the same cell again clears it.
			cellX = -1;
			cellZ = -1;
			return;
		}
		cellX = gx;
		cellZ = gz;
		// A newly picked cell starts at the first type, with the verdict unchecked and a rotation
		// that joins a neighbour when one can.
		typeIndex = 0;
		verdict = "";
		verdictState = -1;
		rotation = joiningRotation(type(), 0);
	}

	// Wraps the stored index, so a shorter list still gives a valid type.
	public HouseBuilderData.RoomType type()
	{
		List<HouseBuilderData.RoomType> t = data.plan().typesFor(planLevel);
		if (t.isEmpty())
		{
			return null;
		}
		// floorMod keeps the index in range for any stored value: with 3 types, typeIndex 5 gives
		// index 2 and -1 gives index 2.
		return t.get(Math.floorMod(typeIndex, t.size()));
	}

	public void cycleType(int step)
	{
		List<HouseBuilderData.RoomType> t = data.plan().typesFor(planLevel);
		if (t.isEmpty())
		{
			return;
		}
		// Wraps both ways: with 4 types, index 3 plus 1 gives 0. The rotation search then starts
		// again from 0.
		typeIndex = Math.floorMod(typeIndex + step, t.size());
		verdict = "";
		verdictState = -1;
		rotation = joiningRotation(type(), 0);
	}

	public void turnRoom()
	{
		// The search starts one quarter turn past the current rotation, so repeated turns step
		// through the joining rotations in order. When no rotation joins, it simply advances, e.g.
		// from 3 to 0.
		rotation = joiningRotation(type(), rotation + 1);
		verdict = "";
		verdictState = -1;
	}

	public void setVerdict(String v, int state)
	{
		verdict = v == null ? "" : v;
		verdictState = state;
	}

	/**
	 * The first quarter turn from {@code from} at which one of the room's doors
	 * meets a door of a neighbouring room; {@code from} itself when none does.
	 */
	int joiningRotation(HouseBuilderData.RoomType t, int from)
	{
		// With no type or no picked cell there is nothing to join, so only the wrap is applied.
		if (t == null || cellX < 0)
		{
			return Math.floorMod(from, 4);
		}
		// Tries from, from+1 and so on, up to four quarter turns. For example, with from 1 and the
		// first door that meets found at rotation 3, it tests 1, 2 and 3 and returns 3.
		for (int k = 0; k < 4; k++)
		{
			int r = Math.floorMod(from + k, 4);
			boolean[] d = t.doorsAt(r);
			for (int s = 0; s < 4; s++)
			{
				if (d[s] && meets(cellX, cellZ, planLevel, s))
				{
					return r;
				}
			}
		}
		return Math.floorMod(from, 4);
	}

	/**
	 * True only if a room exists next to the cell on that side and has a door on the side facing
	 * back. Sides are 0 north (z+1), 1 east (x+1), 2 south and 3 west; (side + 2) & 3 gives the
	 * opposite side, so east, 1, checks the neighbour's west door, 3.
	 */
	boolean meets(int gx, int gz, int lvl, int side)
	{
		final int[] ddx = {0, 1, 0, -1}, ddz = {1, 0, -1, 0};
		HouseBuilderData.PlanRoom n = data.plan().at(gx + ddx[side], gz + ddz[side], lvl);
		return n != null && n.doors[(side + 2) & 3];
	}

	public void setOffset(int dx, int dy, int w, int h)
	{
		this.dx = dx;
		this.dy = dy;
		// A size of 0 or less keeps the default; a positive size is raised to the minimum, e.g. w
		// 150 becomes 200.
		this.width = w <= 0 ? 0 : Math.max(MIN_W, w);
		this.height = h <= 0 ? 0 : Math.max(MIN_H, h);
	}

	public int[] offset()
	{
		return new int[] {dx, dy, width, height};
	}

	public Hit hit(int px, int py, int[] out)
	{
		// The checks use the shapes stored by the last render. The close box and grip come first
		// because they lie inside the window and title areas that would otherwise catch them. out
		// needs at least one element for any hit that carries a value; out[1] is written only when
		// out has room for it.
		if (!contains(px, py))
		{
			return Hit.NONE;
		}
		if (close.contains(px, py))
		{
			return Hit.CLOSE;
		}
		if (gripRect.contains(px, py))
		{
			return Hit.GRIP;
		}
		if (title.contains(px, py))
		{
			return Hit.TITLE;
		}
		for (Btn b : btns)
		{
			if (b.r.contains(px, py))
			{
				out[0] = b.primary;
				if (out.length > 1)
				{
					out[1] = b.secondary;
				}
				return b.hit;
			}
		}
		if (tab == TAB_FURNITURE)
		{
			if (search.contains(px, py))
			{
				return Hit.SEARCH;
			}
			if (chipArea.contains(px, py))
			{
				// The lists are read once into locals, so the loop uses one pair even if render
				// replaces the fields meanwhile.
				List<Rectangle> c = chipRects;
				List<Integer> k = chipCats;
				for (int i = 0; i < c.size() && i < k.size(); i++)
				{
					if (c.get(i).contains(px, py))
					{
						out[0] = k.get(i);
						return Hit.CHIP;
					}
				}
				// A press between chips in the chip strip does not fall through to the list.
				return Hit.NONE;
			}
			if (listArea.contains(px, py))
			{
				List<Rectangle> r = rowRects;
				for (int i = 0; i < r.size() && i < rows.size(); i++)
				{
					if (r.get(i).contains(px, py))
					{
						// Reports the piece's catalogue row, not its position in the filtered
						// list.
						out[0] = rows.get(i).row;
						return Hit.ROW;
					}
				}
			}
		}
		return Hit.NONE;
	}

	public void setCategory(int cat)
	{
		category = cat;
		// A new category changes the list, so the list scrolls back to the top.
		scroll = 0;
	}

	public int category()
	{
		return category;
	}

	public String query()
	{
		return query;
	}

	public boolean key(KeyEvent e)
	{
		// Returns whether the key was consumed. Printable text arrives through typed; this method
		// handles editing keys and swallows other keys while typing, except those
		// SlopStyle.modifierKey accepts.
		if (!typing)
		{
			return false;
		}
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_BACK_SPACE)
		{
			if (!query.isEmpty())
			{
				query = query.substring(0, query.length() - 1);
				scroll = 0;
			}
			return true;
		}
		if (code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER)
		{
			typing = false;
			return true;
		}
		return !SlopStyle.modifierKey(e);
	}

	public void typed(char c)
	{
		// Accepts characters from space upward, except DEL, until the query holds 30 characters.
		if (typing && c >= ' ' && c != '\u007f' && query.length() < 30)
		{
			query = query + c;
			scroll = 0;
		}
	}

	public boolean wheel(int px, int py, int rotation)
	{
		// Returns true for any point inside the window, even when nothing scrolls.
		if (!contains(px, py))
		{
			return false;
		}
		if (tab == TAB_FURNITURE && chipArea.contains(px, py))
		{
			// 40 pixels per wheel step, kept between 0 and the overflow. For example, with content
			// 400 wide in a 238-wide strip, a scroll of 160 plus 40 is clamped to 162.
			chipScroll = Math.max(0, Math.min(chipScroll + rotation * 40,
				Math.max(0, chipContentW - chipArea.width)));
		}
		else if (tab == TAB_FURNITURE)
		{
			scroll = SlopStyle.wheel(scroll, rotation, contentH, listArea.height);
		}
		else if (tab == TAB_ROOM)
		{
			roomScroll = SlopStyle.wheel(roomScroll, rotation, roomContentH, listArea.height);
		}
		else if (typeLine.contains(px, py))
		{
			cycleType(rotation > 0 ? 1 : -1);
		}
		return true;
	}

	public void startDrag(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return; // Phones keep the docked place.
		}
		// A move records the pointer and the offset, and dragTo adds the pointer's travel to that
		// offset.
		dragFrom = new Point(px, py);
		dragDx = dx;
		dragDy = dy;
	}

	public void startResize(int px, int py)
	{
		if (SlopStyle.PHONE)
		{
			return;
		}
		resizeFrom = new Point(px, py);
		// Starts from the size actually drawn, which can be smaller than width and height when the
		// canvas clamped it.
		resizeW = bounds.width;
		resizeH = bounds.height;
	}

	public boolean isDragging()
	{
		return dragFrom != null || resizeFrom != null;
	}

	public void dragTo(int px, int py)
	{
		// A resize takes precedence over a move, and SlopStyle.resized applies the minimum and a
		// 2000-pixel maximum.
		if (resizeFrom != null)
		{
			int[] s = SlopStyle.resized(resizeW, resizeH,
				px - resizeFrom.x, py - resizeFrom.y, false, MIN_W, MIN_H, 2000, 2000);
			width = s[0];
			height = s[1];
		}
		else if (dragFrom != null)
		{
			// Only the offset changes here; dock keeps the window on the canvas at the next
			// render.
			dx = dragDx + px - dragFrom.x;
			dy = dragDy + py - dragFrom.y;
		}
	}

	public void endDrag()
	{
		dragFrom = null;
		resizeFrom = null;
	}

	/**
	 * With an inventory, the window's right edge sits DOCK_GAP left of it and the bottoms line up.
	 * For example, an inventory at x 600, y 300, height 260 and a 250x330 window give x 346, y
	 * 230. Without one, a fixed place from the canvas's right and bottom is used. The offset is
	 * added and the result clamped to the canvas; the inner Math.max stops the upper bound going
	 * negative when the window is wider than the canvas.
	 */
	static Rectangle dock(Rectangle inv, int canvasW, int canvasH, int w, int h, int dx, int dy)
	{
		int x, y;
		if (inv == null || inv.isEmpty())
		{
			x = canvasW - 190 - 8 - w;
			y = canvasH - h - 60;
		}
		else
		{
			x = inv.x - DOCK_GAP - w;
			y = inv.y + inv.height - h;
		}
		x += dx;
		y += dy;
		x = Math.max(0, Math.min(x, Math.max(0, canvasW - w)));
		y = Math.max(0, Math.min(y, Math.max(0, canvasH - h)));
		return new Rectangle(x, y, w, h);
	}

	public void render(Graphics2D g, int canvasW, int canvasH, Rectangle inventory,
		Point mouse)
	{
		// Lays out the window from top to bottom, in this order: title, tabs, room line, tab
		// content, optional action bar and status line. The shapes are published only at the end.
		if (!open)
		{
			return;
		}
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		SlopStyle.hints(g);

		int w = width > 0 ? width : W;
		int h = height > 0 ? height : H;
		// Phones ignore the drag offset and keep the docked place.
		Rectangle b = dock(inventory, canvasW, canvasH, Math.min(w, canvasW), Math.min(h, canvasH),
			SlopStyle.PHONE ? 0 : dx, SlopStyle.PHONE ? 0 : dy);
		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		HouseBuilderData.Room room = data.room();
		SlopStyle.title(g, font, room.building && !room.name.isEmpty()
			? "House builder: " + room.name : "House builder", b, SlopStyle.TITLE_H);
		Rectangle x = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x, x.contains(mouse));

		// Buttons are gathered here and replace btns only after drawing, so hit never sees a
		// half-filled list.
		List<Btn> built = new ArrayList<>();
		int y = b.y + SlopStyle.TITLE_H + 3;
		int inner = b.width - 12;

		// Tabs.
		{
			// Three tabs share the inner width with 2-pixel gaps: an inner width of 238 gives tabs
			// 78 wide.
			int tx = b.x + 6, tw = (inner - 4) / TABS.length;
			for (int i = 0; i < TABS.length; i++)
			{
				Rectangle r = new Rectangle(tx + i * (tw + 2), y, tw, CHIP_H);
				SlopStyle.tab(g, small, r, TABS[i], i == tab, r.contains(mouse));
				built.add(new Btn(r, Hit.TAB, i, 0));
			}
			y += CHIP_H + 4;
		}

		// The Turn/Build/Cancel bar: on phones while a piece is selected or
		// moving, elsewhere while a selection is pinned; never on the house tab.
		boolean phoneBar = ((SlopStyle.PHONE && (selected >= 0 || moving >= 0))
			|| (pinned && selected >= 0)) && tab != TAB_HOUSE;
		// Leaves 18 pixels for the status line plus a 3-pixel gap, and the bar's height when the
		// bar is shown.
		int bottom = b.y + b.height - 18 - 3 - (phoneBar ? SlopStyle.TOUCH + 4 : 0);

		if (tab == TAB_HOUSE)
		{
			renderHouse(g, b, y, bottom, mouse, built);
		}
		else
		{
			y = roomLine(g, b, y, mouse, built);
			if (tab == TAB_FURNITURE)
			{
				renderFurniture(g, b, y, bottom, mouse);
			}
			else
			{
				renderRoom(g, b, y, bottom, mouse, built);
			}
		}

		if (phoneBar)
		{
			int by = b.y + b.height - 18 - SlopStyle.TOUCH - 4;
			// Three equal buttons. Build becomes Move here while a piece is moving and is enabled
			// only while the selection is pinned.
			int bw = (inner - 8) / 3;
			Rectangle t0 = new Rectangle(b.x + 6, by, bw, SlopStyle.TOUCH);
			Rectangle b0 = new Rectangle(t0.x + bw + 4, by, bw, SlopStyle.TOUCH);
			Rectangle k0 = new Rectangle(b0.x + bw + 4, by, bw, SlopStyle.TOUCH);
			SlopStyle.button(g, small, t0, "Turn", t0.contains(mouse), true);
			SlopStyle.button(g, small, b0, moving >= 0 ? "Move here" : "Build", b0.contains(mouse), pinned);
			SlopStyle.button(g, small, k0, "Cancel", k0.contains(mouse), true);
			built.add(new Btn(t0, Hit.TURN, 0, 0));
			built.add(new Btn(b0, Hit.BUILD, 0, 0));
			built.add(new Btn(k0, Hit.CANCEL, 0, 0));
		}

		// A recent status shows for four seconds; otherwise the key help for the tab.
		int sy = b.y + b.height - 6;
		boolean recent = !status.isEmpty() && System.currentTimeMillis() - statusAt < 4000;
		HouseBuilderData.Piece sel = data.piece(selected);
		String keys = tab == TAB_HOUSE
			? HOUSE_KEYS
			: (SlopStyle.PHONE
				? PHONE_KEYS
				: (sel != null && "rug".equals(sel.kind) ? RUG_KEYS : KEYS));
		String st = recent ? status : keys;
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, st, b.width - 12 - 14),
			b.x + 6, sy, recent ? (statusOk ? SlopStyle.GOOD : SlopStyle.BAD) : SlopStyle.GREY);
		SlopStyle.grip(g, b, resizeFrom != null || SlopStyle.gripBounds(b).contains(mouse));

		// Stored after drawing, so the next hit tests exactly what is on screen.
		bounds = b;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = x;
		btns = built;
		gripRect = SlopStyle.gripBounds(b);
		SlopButtonBar.COVERS.put(this, this::contains);
		// Phones dock the modal area to the window and show it only while the search field is
		// typing.
		if (SlopStyle.PHONE)
		{
			ModalArea.docked(this, b);
			if (typing)
			{
				ModalArea.shown(this, b, true);
			}
			else
			{
				ModalArea.hidden(this);
			}
		}
	}

	/** The room line of the furniture and room tabs, with the undo button. */
	private int roomLine(Graphics2D g, Rectangle b, int y, Point mouse, List<Btn> built)
	{
		// Draws the Undo button at the right end, a room-state message, and at most one conversion
		// button; returns the y below the line.
		HouseBuilderData.Room room = data.room();
		int inner = b.width - 12;
		Rectangle line = new Rectangle(b.x + 6, y, inner, LINE_H);
		// Shows the undo count when there is one, e.g. "Undo (3)"; the button is drawn disabled at
		// zero.
		String undoLabel = "Undo" + (data.undoCount() > 0 ? " (" + data.undoCount() + ")" : "");
		int uw = SlopStyle.textWidth(g, small, undoLabel) + 12;
		Rectangle u0 = new Rectangle(line.x + line.width - uw, line.y, uw, LINE_H);
		SlopStyle.button(g, small, u0, undoLabel, u0.contains(mouse), data.undoCount() > 0);
		built.add(new Btn(u0, Hit.UNDO, 0, 0));
		String roomText;
		// Stays empty unless a conversion button is drawn; textMax then measures up to the Undo
		// button.
		Rectangle c0 = new Rectangle();
		Color roomColor = SlopStyle.GREY;
		if (!room.building)
		{
			roomText = "Not in building mode.";
		}
		else if (room.name.isEmpty())
		{
			roomText = "Not in a room.";
		}
		else if (room.free)
		{
			roomText = "Free room. Patches " + data.patchesUsed() + "/" + data.patchesMax();
			roomColor = SlopStyle.GOOD;
			// Only a room with no pieces can go back to vanilla.
			if (data.placed().isEmpty())
			{
				String cl = "Back to vanilla";
				int cw = SlopStyle.textWidth(g, small, cl) + 12;
				c0 = new Rectangle(u0.x - 4 - cw, line.y, cw, LINE_H);
				SlopStyle.button(g, small, c0, cl, c0.contains(mouse), true);
				built.add(new Btn(c0, Hit.VANILLA, 0, 0));
				roomText = "Free room.";
			}
		}
		else if (room.convertible)
		{
			String cl = "Furnish freely";
			int cw = SlopStyle.textWidth(g, small, cl) + 12;
			c0 = new Rectangle(u0.x - 4 - cw, line.y, cw, LINE_H);
			SlopStyle.button(g, small, c0, cl, c0.contains(mouse), true);
			built.add(new Btn(c0, Hit.CONVERT, 0, 0));
			roomText = "Vanilla spaces.";
			roomColor = SlopStyle.WARN;
		}
		else
		{
			roomText = "This room keeps its vanilla spaces.";
			roomColor = SlopStyle.WARN;
		}
		// The message is cut to fit before the nearest button; for example, a line at x 106 with a
		// button at x 250 leaves 140 pixels.
		int textMax = (c0.isEmpty() ? u0.x : c0.x) - line.x - 4;
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, roomText, textMax),
			line.x, SlopStyle.baseline(g.getFontMetrics(small), line), roomColor);
		return y + LINE_H + 4;
	}

	private void renderFurniture(Graphics2D g, Rectangle b, int y, int bottom, Point mouse)
	{
		int inner = b.width - 12;
		// Search.
		Rectangle s0 = new Rectangle(b.x + 6, y, inner, FIELD_H);
		SlopStyle.field(g, s0, typing);
		// Shows a grey placeholder while empty and idle. While typing, a cursor blinks, on for 500
		// ms and off for 500 ms.
		String shown = query.isEmpty() && !typing ? "Search pieces (/)"
			: (query + ((typing && System.currentTimeMillis() / 500 % 2 == 0) ? "|" : ""));
		SlopStyle.shadowText(g, small, SlopStyle.fitLeft(g, small, shown, s0.width - 8), s0.x + 4,
			SlopStyle.baseline(g.getFontMetrics(small), s0),
			query.isEmpty() && !typing ? SlopStyle.GREY : SlopStyle.WHITE);
		y += FIELD_H + 4;

		// Category chips, scrolled horizontally.
		Rectangle ca = new Rectangle(b.x + 6, y, inner, CHIP_H);
		List<Rectangle> chips = new ArrayList<>();
		List<Integer> cats = new ArrayList<>();
		List<String> names0 = new ArrayList<>();
		// The All chip carries category -1; each other chip carries its index in
		// data.categories().
		names0.add("All");
		cats.add(-1);
		List<String> categories = data.categories();
		for (int i = 0; i < categories.size(); i++)
		{
			names0.add(categories.get(i));
			cats.add(i);
		}
		// The chips are clipped to their strip, so chips scrolled past either end are cut off.
		Shape clip = g.getClip();
		g.clipRect(ca.x, ca.y, ca.width, ca.height);
		int cx = ca.x - chipScroll;
		for (int i = 0; i < names0.size(); i++)
		{
			// On phones a chip is at least a touch target wide.
			int cw = Math.max(SlopStyle.PHONE ? SlopStyle.TOUCH : 0,
				SlopStyle.textWidth(g, small, names0.get(i)) + 10);
			Rectangle r = new Rectangle(cx, ca.y, cw, CHIP_H);
			SlopStyle.tab(g, small, r, names0.get(i), cats.get(i) == category, r.contains(mouse) && ca.contains(mouse));
			chips.add(r);
			cx += cw + 2;
		}
		g.setClip(clip);
		// Total chip width, including the gap after the last chip. chipScroll is clamped again in
		// case the chips or the window got narrower.
		chipContentW = cx + chipScroll - ca.x;
		chipScroll = Math.max(0, Math.min(chipScroll, Math.max(0, chipContentW - ca.width)));
		y += CHIP_H + 4;

		// Rows.
		Rectangle la = new Rectangle(b.x + 6, y, inner, bottom - y);
		// contentH covers the whole filtered list. The scroll is clamped, then passed with its
		// maximum to PhoneTouch.list, which returns the value to use.
		List<HouseBuilderData.Piece> list = data.filter(category, query);
		contentH = list.size() * ROW_H;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - la.height)));
		scroll = PhoneTouch.list("housebuilder.rows", la, null, contentH - la.height, scroll);
		List<Rectangle> built = new ArrayList<>();
		g.setClip(clip);
		g.clipRect(la.x, la.y, la.width, la.height);
		if (list.isEmpty())
		{
			SlopStyle.shadowText(g, small,
				data.hasCatalogue() ? "No piece matches." : "Waiting for the server...",
				la.x + 4, la.y + 16, SlopStyle.GREY);
		}
		// A rectangle is recorded for every row, visible or not, so index i in rowRects matches
		// row i in rows. Only rows that cross the list area are drawn and registered as touch
		// targets, and hit checks listArea before it checks rows.
		for (int i = 0; i < list.size(); i++)
		{
			Rectangle r = new Rectangle(la.x, la.y + i * ROW_H - scroll,
				la.width - SlopStyle.SCROLLBAR_W - 2, ROW_H - 2);
			built.add(r);
			if (r.y + r.height < la.y || r.y > la.y + la.height)
			{
				continue;
			}
			drawRow(g, r, list.get(i), r.contains(mouse) && la.contains(mouse));
			PhoneTouch.target(r.intersection(la));
		}
		g.setClip(clip);
		SlopStyle.scrollbar(g, la, contentH, scroll, false);

		search = s0;
		chipArea = ca;
		chipRects = chips;
		chipCats = cats;
		listArea = la;
		rowRects = built;
		rows = list;
	}

	/**
	 * Lists placed pieces only for a free room; otherwise the list is empty and a line explains
	 * why.
	 */
	private void renderRoom(Graphics2D g, Rectangle b, int y, int bottom, Point mouse,
		List<Btn> built)
	{
		int inner = b.width - 12;
		Rectangle la = new Rectangle(b.x + 6, y, inner, bottom - y);
		HouseBuilderData.Room room = data.room();
		List<HouseBuilderData.Placed> list =
			room.free ? data.placed() : new ArrayList<>();
		roomContentH = list.size() * PIECE_H;
		roomScroll = Math.max(0, Math.min(roomScroll, Math.max(0, roomContentH - la.height)));
		roomScroll = PhoneTouch.list("housebuilder.pieces", la, null, roomContentH - la.height, roomScroll);
		Shape clip = g.getClip();
		g.clipRect(la.x, la.y, la.width, la.height);
		// Stays -1 unless the mouse is over a visible row; it is published as hoverPiece at the
		// end.
		int hover = -1;
		if (list.isEmpty())
		{
			String why = !room.building || room.name.isEmpty() ? "Stand in a room of your house."
				: !room.free ? "Furnish this room freely to place pieces anywhere in it."
					: "No pieces in this room yet.";
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, why, la.width - 8),
				la.x + 4, la.y + 16, SlopStyle.GREY);
		}
		List<Rectangle> rects = new ArrayList<>();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < list.size(); i++)
		{
			HouseBuilderData.Placed pc = list.get(i);
			Rectangle r = new Rectangle(la.x, la.y + i * PIECE_H - roomScroll,
				la.width - SlopStyle.SCROLLBAR_W - 2, PIECE_H - 2);
			rects.add(r);
			ids.add(pc.id);
			if (r.y + r.height < la.y || r.y > la.y + la.height)
			{
				continue;
			}
			boolean hot = r.contains(mouse) && la.contains(mouse);
			if (hot)
			{
				hover = pc.id;
			}
			// Both the focused piece and the moving piece get the selected look.
			boolean focused = pc.id == focusPiece || pc.id == moving;
			SlopStyle.cell(g, r, focused ? SlopStyle.ROW_SEL
				: (hot ? SlopStyle.ROW_HOT : (i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT)),
				focused);

			// Row buttons, right to left; their width follows the label.
			int bh = r.height - 4;
			int bx = r.x + r.width - 2;
			String[] labels = {"Remove", moving == pc.id ? "Moving" : "Move", "Turn"};
			Hit[] hits = {Hit.PIECE_REMOVE, Hit.PIECE_MOVE, Hit.PIECE_TURN};
			for (int k = 0; k < labels.length; k++)
			{
				int bw = SlopStyle.textWidth(g, small, labels[k]) + 10;
				bx -= bw;
				Rectangle br = new Rectangle(bx, r.y + 2, bw, bh);
				SlopStyle.button(g, small, br, labels[k], br.contains(mouse) && la.contains(mouse), true);
				// Each button is clipped to the list area, so a row that is partly scrolled out
				// responds only where it shows. Each carries the piece id.
				built.add(new Btn(br.intersection(la), hits[k], pc.id, 0));
				PhoneTouch.target(br.intersection(la));
				bx -= 2;
			}
			// Room-local offset, not a world tile.
			int lx = pc.x - room.baseX, lz = pc.z - room.baseZ;
			// Shows the size only for pieces larger than 1x1, e.g. "Name  2,4  2x3" against "Name
			// 3,5".
			String text = pc.name + "  " + lx + "," + lz
				+ ((pc.width > 1 || pc.length > 1) ? "  " + pc.width + "x" + pc.length : "");
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, text, bx - r.x - 6),
				r.x + 4, SlopStyle.baseline(g.getFontMetrics(small), r),
				focused ? SlopStyle.ORANGE : SlopStyle.WHITE);
		}
		g.setClip(clip);
		SlopStyle.scrollbar(g, la, roomContentH, roomScroll, false);
		// Published for hoverPiece and for the stored piece rows.
		hoverPiece = hover;
		listArea = la;
		pieceRects = rects;
		pieceIds = ids;
	}

	private void renderHouse(Graphics2D g, Rectangle b, int y, int bottom, Point mouse,
		List<Btn> built)
	{
		HouseBuilderData.Plan plan = data.plan();
		int inner = b.width - 12;
		// No cells are drawn until the plan has been seen, so the house tab offers no CELL hits
		// before then.
		if (!data.planSeen())
		{
			SlopStyle.shadowText(g, small, "Waiting for the server...", b.x + 6 + 4, y + 16, SlopStyle.GREY);
			return;
		}
		// Level picker, from the lowest to the highest level of the plan.
		{
			final String[] floorNames = {"Dungeon", "Ground", "Upstairs"};
			// One tab per level from minLevel to maxLevel. Levels -1, 0 and 1 have names and any
			// other level shows its number. Math.max guards the division when the plan holds no
			// levels.
			int floors = plan.maxLevel - plan.minLevel + 1;
			int fw = (inner - 2 * (floors - 1)) / Math.max(1, floors);
			for (int i = 0; i < floors; i++)
			{
				int lvl = plan.minLevel + i;
				String name = lvl >= -1 && lvl <= 1 ? floorNames[lvl + 1] : "Level " + lvl;
				Rectangle r = new Rectangle(b.x + 6 + i * (fw + 2), y, fw, CHIP_H);
				SlopStyle.tab(g, small, r, name, lvl == planLevel, r.contains(mouse));
				built.add(new Btn(r, Hit.LEVEL, lvl, 0));
			}
			y += CHIP_H + 4;
		}

		// The grid square, scaled to the space left above the detail lines:
		// three lines of detail and the totals line under them.
		int lines = 3;
		// With LINE_H at 18, the detail area is 3 * 22 + 18 = 84 pixels.
		int detailH = lines * (LINE_H + 4) + LINE_H;
		int grid = Math.max(1, plan.grid);
		// Only a window of the grid around the built rooms is shown.
		int[] span = planSpan(plan, grid);
		int n = span[2];
		// At least 6 pixels per cell; otherwise the space left, up to the inner width. It is then
		// rounded down to whole cells: a window 5 cells wide in 238 pixels gives cells of 47 and a
		// side of 235, centred with a 1-pixel margin.
		int side = Math.max(n * 6, Math.min(inner, bottom - y - detailH - 4));
		int cs = side / n;
		side = cs * n;
		int gx0 = b.x + 6 + (inner - side) / 2;
		int gy0 = y;
		HouseBuilderData.Room here = data.room();
		// A type preview is drawn only when the picked cell is empty.
		HouseBuilderData.RoomType pick = cellX >= 0 && plan.at(cellX, cellZ, planLevel) == null
			? type() : null;
		SlopStyle.box(g, new Rectangle(gx0, gy0, side, side), SlopStyle.FIELD);
		for (int cx = span[0]; cx < span[0] + n; cx++)
		{
			for (int cz = span[1]; cz < span[1] + n; cz++)
			{
				// North up.
				Rectangle r = new Rectangle(gx0 + (cx - span[0]) * cs, gy0 + (span[1] + n - 1 - cz) * cs, cs, cs);
				HouseBuilderData.PlanRoom pr = plan.at(cx, cz, planLevel);
				boolean picked = cx == cellX && cz == cellZ;
				boolean hot = r.contains(mouse);
				if (pr != null)
				{
					SlopStyle.cell(g, new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2),
						pr.free ? SlopStyle.alpha(SlopStyle.GOOD, 90)
							: (hot ? SlopStyle.ROW_HOT : SlopStyle.ROW), false);
					// Names longer than 4 characters are cut to 6 in cells wider than 34 pixels
					// and to 3 otherwise, e.g. a 7-letter name in a 40-pixel cell keeps 6 letters.
					String label = pr.name.length() > 4
						? pr.name.substring(0, Math.min(pr.name.length(), cs > 34 ? 6 : 3)) : pr.name;
					SlopStyle.centred(g, small, SlopStyle.fit(g, small, label, cs - 2), r, SlopStyle.WHITE);
					doorTicks(g, r, pr.doors, SlopStyle.WHITE, null);
				}
				else if (hot)
				{
					SlopStyle.box(g, new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2), SlopStyle.ROW_ALT);
				}

				if (picked && pick != null)
				{
					// The preview shows the type's doors at the current rotation.
					boolean[] d = pick.doorsAt(rotation);
					// Doors that meet a neighbour's door are marked.
					boolean[] meet = new boolean[4];
					for (int s = 0; s < 4; s++)
					{
						meet[s] = d[s] && meets(cx, cz, planLevel, s);
					}
					// The cell takes the verdict's colour.
					SlopStyle.box(g, new Rectangle(r.x + 1, r.y + 1, r.width - 2, r.height - 2),
						SlopStyle.alpha(verdictState == 0 ? SlopStyle.BAD : verdictState == 1
							? SlopStyle.GOOD : SlopStyle.ORANGE, 70));
					SlopStyle.centred(g, small, SlopStyle.fit(g, small,
						pick.name.substring(0, Math.min(pick.name.length(), cs > 34 ? 6 : 3)), cs - 2), r, SlopStyle.ORANGE);
					doorTicks(g, r, d, SlopStyle.ORANGE, meet);
				}
				// Gold ring on the room the player stands in.
				if (here.building && here.level == planLevel && here.gx == cx && here.gz == cz && !here.name.isEmpty())
				{
					g.setColor(SlopStyle.GOLD);
					g.setStroke(new BasicStroke(2));
					g.drawRect(r.x + 2, r.y + 2, r.width - 5, r.height - 5);
				}
				if (picked)
				{
					g.setColor(SlopStyle.ORANGE);
					g.setStroke(new BasicStroke(1));
					g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
				}
				// Every cell in the window is a CELL button carrying its x and z, whether built or
				// empty.
				built.add(new Btn(r, Hit.CELL, cx, cz));
				PhoneTouch.target(r);
			}
		}
		y = gy0 + side + 4;

		// What the picked cell holds, and the buttons that act on it.
		Rectangle l1 = new Rectangle(b.x + 6, y, inner, LINE_H);
		Rectangle l2 = new Rectangle(b.x + 6, y + LINE_H + 4, inner, LINE_H);
		Rectangle l3 = new Rectangle(b.x + 6, y + 2 * (LINE_H + 4), inner, LINE_H);
		int base = SlopStyle.baseline(g.getFontMetrics(small), l1);
		HouseBuilderData.PlanRoom pr = cellX < 0 ? null : plan.at(cellX, cellZ, planLevel);
		// Cleared each frame and set only while the type chooser is shown, so the wheel cycles
		// types only then.
		typeLine = new Rectangle();
		if (cellX < 0)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, "Pick a cell of the plan.", inner),
				l1.x, base, SlopStyle.GREY);
		}
		else if (pr != null)
		{
			// Joins name, state and piece count, e.g. "Name, free, 2 pieces"; one piece drops the
			// plural.
			String what = pr.name + (pr.free ? ", free" : (pr.convertible ? ", vanilla spaces" : ""))
				+ (pr.pieces > 0 ? ", " + pr.pieces + " piece" + (pr.pieces == 1 ? "" : "s") : "");
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, what, inner),
				l1.x, base, SlopStyle.ORANGE);
			int bx = l2.x;
			// Remove room is enabled only when removeReason is empty; otherwise the reason is
			// shown on the third line.
			bx = addButton(g, built, mouse, "Remove room", bx, l2, Hit.ROOM_REMOVE, pr.removeReason.isEmpty());
			if (pr.convertible && !pr.free)
			{
				addButton(g, built, mouse, "Furnish freely", bx, l2, Hit.ROOM_CONVERT, true);
			}
			else if (pr.free)
			{
				// Back to vanilla is enabled only for a room with no pieces.
				addButton(g, built, mouse, "Back to vanilla", bx, l2, Hit.ROOM_VANILLA, pr.pieces == 0);
			}
			if (!pr.removeReason.isEmpty())
			{
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, pr.removeReason, inner),
					l3.x, SlopStyle.baseline(g.getFontMetrics(small), l3), SlopStyle.GREY);
			}
		}
		else if (pick == null)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, "No room can go on this floor.", inner),
				l1.x, base, SlopStyle.GREY);
		}
		else
		{
			// Arrow buttons are touch-target wide on phones. The type name turns red when the
			// player's level is below the type's level.
			int aw = SlopStyle.PHONE ? SlopStyle.TOUCH : 16;
			Rectangle prev = new Rectangle(l1.x, l1.y, aw, LINE_H);
			Rectangle next = new Rectangle(l1.x + inner - aw, l1.y, aw, LINE_H);
			SlopStyle.button(g, small, prev, "<", prev.contains(mouse), true);
			SlopStyle.button(g, small, next, ">", next.contains(mouse), true);
			built.add(new Btn(prev, Hit.TYPE_PREV, 0, 0));
			built.add(new Btn(next, Hit.TYPE_NEXT, 0, 0));
			// The wheel over this line cycles room types.
			typeLine = l1;
			String what = pick.name + "  Lv " + pick.level + "  " + SlopStyle.number(pick.cost) + " coins";
			SlopStyle.centred(g, small, SlopStyle.fit(g, small, what, inner - 2 * aw - 8),
				new Rectangle(prev.x + aw, l1.y, inner - 2 * aw, LINE_H),
				level >= pick.level ? SlopStyle.WHITE : SlopStyle.BAD);
			int bx = addButton(g, built, mouse, "Turn", l2.x, l2, Hit.ROOM_TURN, true);
			// Build room is disabled only by a refusal (state 0) and stays enabled while the check
			// is pending.
			addButton(g, built, mouse, "Build room", bx, l2, Hit.ROOM_BUY, verdictState != 0);
			String v = verdictState < 0 ? "Checking..." : (verdictState == 1 ? "It fits: doors meet." : verdict);
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, v, inner), l3.x,
				SlopStyle.baseline(g.getFontMetrics(small), l3),
				verdictState < 0 ? SlopStyle.GREY
					: verdictState == 1 ? SlopStyle.GOOD : SlopStyle.BAD);
		}

		// House totals.
		Rectangle tl = new Rectangle(b.x + 6, y + 3 * (LINE_H + 4), inner, LINE_H);
		String totals = "Rooms " + plan.roomCount + "   Pieces " + plan.pieceCount
			+ "   Patches " + plan.patches + "/" + plan.patchesMax;
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, totals, inner), tl.x,
			SlopStyle.baseline(g.getFontMetrics(small), tl), SlopStyle.GOLD);
	}

	// [x, z, size] of a square window of the grid around the built rooms, at
	// least 5 cells wide; the whole grid when there are no rooms.
	static int[] planSpan(HouseBuilderData.Plan plan, int grid)
	{
		// x0 and z0 start at grid and x1 and z1 at -1, so the first room sets all four; rooms of
		// every level count. For example, with grid 9 and rooms at x 2 to 4 and z 3: n = max(5, 2
		// + 3) = 5, sx = (2 + 4) / 2 - 2 = 1 and sz = 3 - 2 = 1, a window at x 1 to 5 around the
		// rooms.
		int x0 = grid, z0 = grid, x1 = -1, z1 = -1;
		for (HouseBuilderData.PlanRoom r : plan.rooms)
		{
			x0 = Math.min(x0, r.gx);
			z0 = Math.min(z0, r.gz);
			x1 = Math.max(x1, r.gx);
			z1 = Math.max(z1, r.gz);
		}
		if (x1 < 0)
		{
			return new int[] {0, 0, grid};
		}
		// One cell of margin on each side.
		int n = Math.min(grid, Math.max(5, Math.max(x1 - x0, z1 - z0) + 3));
		int sx = Math.max(0, Math.min(grid - n, (x0 + x1) / 2 - (n - 1) / 2));
		int sz = Math.max(0, Math.min(grid - n, (z0 + z1) / 2 - (n - 1) / 2));
		return new int[] {sx, sz, n};
	}

	// A labelled button on a detail line; returns the x for the next one.
	private int addButton(Graphics2D g, List<Btn> built, Point mouse, String label, int x,
		Rectangle line, Hit hit, boolean enabled)
	{
		// Disabled buttons are drawn and registered as touch targets but are not added to built,
		// so hit never returns them.
		int bw = Math.max(SlopStyle.PHONE ? SlopStyle.TOUCH : 0,
			SlopStyle.textWidth(g, small, label) + 12);
		Rectangle r = new Rectangle(x, line.y, bw, LINE_H);
		SlopStyle.button(g, small, r, label, r.contains(mouse), enabled);
		if (enabled)
		{
			// Carries the picked cell.
			built.add(new Btn(r, hit, cellX, cellZ));
		}
		PhoneTouch.target(r);
		return x + bw + 4;
	}

	private static void doorTicks(Graphics2D g, Rectangle r, boolean[] doors, Color c, boolean[] meet)
	{
		// Each door is a bar a third of the cell long and a tenth thick, at least 4 and 2 pixels;
		// a 47-pixel cell gives bars 15 by 4. Sides are 0 north to 3 west, and doors that meet a
		// neighbour are drawn green.
		int len = Math.max(4, r.width / 3), t = Math.max(2, r.width / 10);
		for (int s = 0; s < 4; s++)
		{
			if (doors[s])
			{
				g.setColor(meet != null && meet[s] ? SlopStyle.GOOD : c);
				int mx = r.x + r.width / 2, my = r.y + r.height / 2;
				switch (s)
				{
					case 0: // North, top of the drawn cell.
						g.fillRect(mx - len / 2, r.y, len, t);
						break;
					case 1: // East.
						g.fillRect(r.x + r.width - t, my - len / 2, t, len);
						break;
					case 2: // South.
						g.fillRect(mx - len / 2, r.y + r.height - t, len, t);
						break;
					default: // West.
						g.fillRect(r.x, my - len / 2, t, len);
						break;
				}
			}
		}
	}

	private void drawRow(Graphics2D g, Rectangle r, HouseBuilderData.Piece p, boolean hot)
	{
		boolean sel = p.row == selected;
		// A piece above the player's level is drawn locked, with a grey name and its level in red.
		boolean able = level >= p.level;
		SlopStyle.cell(g, r, sel ? SlopStyle.ROW_SEL
			: (hot ? SlopStyle.ROW_HOT
				: (able ? SlopStyle.ROW : SlopStyle.LOCKED)), sel);
		int top = r.y + SlopStyle.rowPad(36, r.height);
		BufferedImage img = p.icon >= 0 ? icons.apply(p.icon) : null;
		if (img != null)
		{
			// The icon is centred in a 32x32 box at the left of the row.
			g.drawImage(img, r.x + 2 + (32 - img.getWidth()) / 2,
				top + 2 + (32 - img.getHeight()) / 2, null);
		}
		int tx = r.x + 38;
		int maxW = r.x + r.width - tx - 4;
		String head = p.name;
		// Rugs show their 2 to 8 size range instead of a fixed size, e.g. "Lv 5  2-8" or "Lv 5
		// 2x3".
		String right = "Lv " + p.level + "  "
			+ ("rug".equals(p.kind) ? "2-8" : p.width + "x" + p.length);
		int rw = SlopStyle.textWidth(g, small, right);
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, head, maxW - rw - 6), tx, top + 13,
			able ? (sel ? SlopStyle.ORANGE : SlopStyle.WHITE) : SlopStyle.GREY);
		SlopStyle.shadowText(g, small, right, r.x + r.width - rw - 4, top + 13,
			able ? SlopStyle.GOLD : SlopStyle.BAD);

		// Materials, coloured by whether enough is carried.
		int mx = tx;
		if (p.materials.isEmpty())
		{
			SlopStyle.shadowText(g, small, "No materials", mx, top + 29, SlopStyle.GREY);
			return;
		}
		// Materials run left to right as "name have/need", each green when enough is carried. When
		// the next entry would pass the right edge, "..." is drawn and the rest are skipped.
		for (Map.Entry<Integer, Integer> m : p.materials.entrySet())
		{
			int have = carried.applyAsInt(m.getKey());
			String t = names.apply(m.getKey()) + " " + have + "/" + m.getValue();
			int tw = SlopStyle.textWidth(g, small, t);
			if (mx + tw > r.x + r.width - 4)
			{
				SlopStyle.shadowText(g, small, "...", mx, top + 29, SlopStyle.GREY);
				break;
			}
			SlopStyle.shadowText(g, small, t, mx, top + 29,
				have >= m.getValue() ? SlopStyle.GOOD : SlopStyle.BAD);
			mx += tw + 8;
		}
	}
}
