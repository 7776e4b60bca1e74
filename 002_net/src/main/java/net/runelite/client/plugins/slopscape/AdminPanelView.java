/*
 * Draws and drives an in-game admin window with eight tabs. Each frame, render lays out the title
 * bar, the tab row and the current tab's body, and collects every clickable rectangle into a new
 * Target list that replaces the live one once painting ends. The input handlers (click,
 * rightClick, typed, pressed, wheel and dragTo) act on that last published list and on the focused
 * Field. Every action ends as one text line handed to the sender consumer, while AdminPanelData
 * supplies everything shown, including the server's replies. poll must run regularly while the
 * window is open so the two search boxes send their queries once typing pauses.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * The admin panel window: a draggable, resizable, closeable window with eight tabs of admin
 * tools. Everything it shows comes from AdminPanelData; every action is sent to the server as
 * a text line.
 */
public class AdminPanelView
{
	/**
	 * The default size and the floor that both setSize and a resize drag enforce; render further
	 * caps the size to the canvas less 8 pixels, but never below these minimums.
	 */
	static final int DEF_W = 400, DEF_H = 360, MIN_W = 330, MIN_H = 260;
	/**
	 * Heights of the tab row, the edit boxes, the list rows and the grid cells; on a phone they
	 * grow to SlopStyle's touch sizes.
	 */
	static final int TABS_H = SlopStyle.PHONE ? 32 : 18, FIELD_H = SlopStyle.PHONE ? SlopStyle.CONTROL_H : 18,
		ROW_H = SlopStyle.row(22), CELL_H = SlopStyle.PHONE ? SlopStyle.TOUCH - 4 : 20;
	/**
	 * The pause after the last change to a search box before poll sends it: text changed at 1000
	 * ms and left alone is sent by the first poll at or after 1350 ms.
	 */
	static final int SEARCH_DELAY_MS = 350;

	/**
	 * A tab's index here is the number stored in tab and used by selectTab, fields() and render's
	 * switch: 0 Items, 1 Skills, 2 Teleport, 3 Utility, 4 NPC, then the three named constants
	 * below.
	 */
	static final String[] TABS = {"Items", "Skills", "Teleport", "Utility", "NPC", "Invites", "Settings", "Players"};
	// Each skill's id as sent to the server, and the name shown.
	static final String[][] SKILLS = {
		{"attack", "Attack"}, {"defence", "Defence"}, {"strength", "Strength"},
		{"hitpoints", "Hitpoints"}, {"ranged", "Ranged"}, {"prayer", "Prayer"},
		{"magic", "Magic"}, {"cooking", "Cooking"}, {"woodcutting", "Woodcutting"},
		{"fletching", "Fletching"}, {"fishing", "Fishing"}, {"firemaking", "Firemaking"},
		{"crafting", "Crafting"}, {"smithing", "Smithing"}, {"mining", "Mining"},
		{"herblore", "Herblore"}, {"agility", "Agility"}, {"thieving", "Thieving"},
		{"slayer", "Slayer"}, {"farming", "Farming"}, {"runecrafting", "Runecraft"},
		{"hunter", "Hunter"}, {"construction", "Construction"}, {"sailing", "Sailing"},
	};
	/**
	 * QTY_LABELS[i] is the button text for QTY_PRESETS[i], so the two arrays must keep the same
	 * length and order.
	 */
	static final int[] QTY_PRESETS = {1, 10, 100, 1000, 10000};
	static final String[] QTY_LABELS = {"1", "10", "100", "1k", "10k"};
	/**
	 * The NPC count buttons; spawn clamps any count to 1..25, so the largest preset sits exactly
	 * at that cap.
	 */
	static final int[] COUNT_PRESETS = {1, 5, 10, 25};
	/**
	 * The tick speeds offered on the Utility tab, in milliseconds; the button equal to
	 * data.tickMs() is drawn selected.
	 */
	static final int[] TICKS = {600, 300, 100};
	// The Invites tab: make, copy and revoke codes, and see who signed up with each.
	static final int INVITES_TAB = 5;
	// The Settings tab (see AdminPanelData.Setting).
	static final int SETTINGS_TAB = 6;
	// The Players tab: find anyone, act on them, give them Renown or items, view their containers.
	static final int PLAYERS_TAB = 7;
	/**
	 * PLAYER_MODES[i] is the label of the pane whose MODE_ constant is i; playerMode holds one of
	 * these indexes.
	 */
	static final String[] PLAYER_MODES = {"Online", "Actions", "Give", "Stats", "View"};
	static final int MODE_ONLINE = 0, MODE_ACTIONS = 1, MODE_GIVE = 2, MODE_STATS = 3, MODE_VIEW = 4;
	/**
	 * VIEW_KINDS[i] is the word sent with "pview" and compared with data.viewKind();
	 * VIEW_LABELS[i] is the matching tab text and Target label.
	 */
	static final String[] VIEW_KINDS = {"inv", "worn", "bank"};
	static final String[] VIEW_LABELS = {"Inventory", "Equipment", "Bank"};

	// One edit box. kind: 0 free text, 1 digits only, 2 digits and spaces (teleport), 3 a code,
	// 4 a decimal rate.
	private static final class Field
	{
		/**
		 * The box's text, edited in place by typing, backspace, Escape, right-click and the preset
		 * buttons.
		 */
		final StringBuilder sb = new StringBuilder();
		/**
		 * max is checked only in accepts, so it limits typing; the preset buttons append straight
		 * to sb with values short enough for their boxes.
		 */
		final int max, kind;
		final String hint;
		Field(int max, int kind, String hint, String initial)
		{
			this.max = max;
			this.kind = kind;
			this.hint = hint;
			sb.append(initial);
		}

		String text()
		{
			return sb.toString();
		}

		/**
		 * A full box rejects everything; otherwise the kind picks the character set. For example,
		 * kind 2 takes "3200 3200,0" but not "-", and kind 1 takes only digits.
		 */
		boolean accepts(char c)
		{
			if (sb.length() >= max)
			{
				return false;
			}
			switch (kind)
			{
				case 1:
					return c >= '0' && c <= '9';
				case 2:
					return (c >= '0' && c <= '9') || c == ' ' || c == ',';
				case 3:
					return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| c == '-' || c == '_';
				case 4:
					// a decimal rate: digits and dots ("1", "2.5")
					return (c >= '0' && c <= '9') || c == '.';
				default:
					// Free text takes printable ASCII from space to tilde, leaving out the
					// vertical bar.
					return c >= 32 && c < 127 && c != '|';
			}
		}
	}

	// One clickable area: an action for buttons and rows, or a field for boxes.
	// label names the control so clickLabel can find it.
	private static final class Target
	{
		/**
		 * The area in canvas pixels that click and rightClick test; list rows store only the part
		 * visible inside their list.
		 */
		final Rectangle r;
		/**
		 * Either action or field is set, never both, in every place this class builds a Target:
		 * textBox passes a field and no action, everything else passes an action and no field.
		 */
		final Runnable action;
		final Field field;
		/**
		 * The name clickLabel looks for; tabs and grid cells are built without one, so they can't
		 * be pressed by label.
		 */
		final String label;
		Target(Rectangle r, Runnable action, Field field)
		{
			this(r, action, field, null);
		}
		Target(Rectangle r, Runnable action, Field field, String label)
		{
			this.r = r;
			this.action = action;
			this.field = field;
			this.label = label;
		}
	}

	private final AdminPanelData data;
	private final Font font, small;

	/**
	 * Until setIcons is called, every lookup gives null and rows are drawn without icons.
	 */
	private IntFunction<BufferedImage> icons = id -> null;
	/** Sends a line to the server; set by the plugin. */
	private Consumer<String> sender = s -> {};
	/** Puts text on the player's clipboard; set by the plugin. */
	private Consumer<String> copier = s -> {};

	// Search and entry state.
	private final Field itemSearch = new Field(30, 0, "Search items by name...", "");
	/**
	 * Each box starts with the text shown as its last argument; an empty quantity, count or level
	 * still parses to a fallback when sent.
	 */
	private final Field itemQty = new Field(9, 1, "Qty", "1");
	private final Field skillLevel = new Field(3, 1, "Level", "99");
	private final Field teleField = new Field(24, 2, "x z [level]", "");
	private final Field npcSearch = new Field(30, 0, "Search npcs by name...", "");
	private final Field npcCount = new Field(2, 1, "Count", "1");
	private final Field inviteCode = new Field(32, 3, "Code (empty = random)", "");
	private final Field inviteUses = new Field(4, 1, "Uses", "1");
	private final Field settingValue = new Field(120, 0, "New value", "");
	// The Players tab's boxes.
	private final Field playerName = new Field(24, 0, "Player name...", "");
	private final Field playerXpRate = new Field(6, 4, "XP rate", "");
	private final Field playerRenownRate = new Field(6, 0, "Renown rate", "");
	private final Field playerRenown = new Field(8, 1, "Renown", "");
	private final Field playerLevel = new Field(3, 1, "Level", "99");
	private final Field playerXp = new Field(10, 1, "XP", "");
	/**
	 * The box that receives keys. It is null on the Utility tab, whose fields() entry is {null},
	 * so isEditing is false there and keys reach the game.
	 */
	private Field focus = itemSearch;
	/**
	 * volatile, so a value written by one thread is seen by another without locking.
	 */
	private volatile boolean open;
	private volatile boolean editing; // the keyboard is taken
	/**
	 * MIN_VALUE means no position yet; render then centres the window, and on a phone ModalArea
	 * sets it every frame.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	/**
	 * MAX_VALUE until the first render, so a resize drag made before any frame has no canvas
	 * limit.
	 */
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;

	private Point dragFrom;
	/**
	 * scroll is the pixel offset of whichever list the current tab shows, and contentH is that
	 * list's full height. selectedSkill indexes SKILLS and is shared by the Skills tab and the
	 * Players Stats pane.
	 */
	private int tab, scroll, contentH, selectedSkill;
	/**
	 * Shared by the Items tab and the Players Give pane, as are itemSearch and itemQty.
	 */
	private boolean noted;
	private long clearArmedUntil; // second click inside 3s sends
	private long revokeArmedUntil; // same, for revoking an invite code
	private String selectedInvite; // the code the Invites tab is showing signups for
	private String settingGroup; // which group the Settings tab is showing
	private String selectedSetting; // the setting being edited
	private int playerMode; // which of the Players tab's panes is showing
	private String selectedPlayer; // the name the pane below acts on
	private boolean lookingUp; // a lookup has been asked and its answer is not in yet
	private AdminPanelData.PlayerDetail askedOver; // the answer on screen when we asked
	private int viewKind = -1; // which of Inventory/Equipment/Bank the View pane shows
	private long kickArmedUntil; // second click inside 3s sends

	// The result list currently on screen, and where each search last stood.
	private List<?> lastList;
	/**
	 * Index 0 is the item search and 1 the npc search. seen is the text poll last saw, changedAt
	 * is when that text changed, and asked is the text last acted on; null means the current text
	 * will be asked again.
	 */
	private final String[] seen = {"", ""};
	private final long[] changedAt = {0, 0};
	private final String[] asked = {null, null};

	/**
	 * Set at the end of each render and read by the input handlers; closing resets bounds so no
	 * old frame stays hit-testable.
	 */
	private volatile Rectangle bounds = new Rectangle(), title = new Rectangle(),
		close = new Rectangle(), gripRect = new Rectangle(), listArea = new Rectangle();
	/**
	 * targets is the published list and building is the one being filled during render; they swap
	 * only after all drawing, so clicks never see a half-built frame.
	 */
	private volatile List<Target> targets = new ArrayList<>();
	private List<Target> building = new ArrayList<>();
	// Whether a box was clicked since the window opened; only then may it ask for the keyboard.
	private volatile boolean keyboardAsked;

	/**
	 * font is used for the title only; small is used for every other piece of text.
	 */
	public AdminPanelView(AdminPanelData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	public void setIcons(IntFunction<BufferedImage> icons)
	{
		this.icons = icons;
	}

	public void setSender(Consumer<String> sender)
	{
		this.sender = sender;
	}

	public void setCopier(Consumer<String> copier)
	{
		this.copier = copier;
	}

	/**
	 * render clamps this position to the canvas on the next frame, and a MIN_VALUE coordinate
	 * makes it centre the window again.
	 */
	public void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}

	private int width = DEF_W, height = DEF_H;

	/**
	 * A size of zero or less means the default, and anything smaller is raised to the minimum:
	 * setSize(200, 0) gives 330 by 360.
	 */
	public void setSize(int w, int h)
	{
		width = w <= 0 ? DEF_W : Math.max(MIN_W, w);
		height = h <= 0 ? DEF_H : Math.max(MIN_H, h);
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		// A no-op when nothing changes: the requests to the server below should follow a
		// change of state, not repeat on every call.
		if (open == this.open)
		{
			return;
		}
		this.open = open;
		// Opening takes the keyboard at once, and closing gives it back.
		editing = open;
		dragFrom = null;
		resizeFrom = null;
		if (open)
		{
			// The first box of the current tab gets focus; it is null on the Utility tab.
			focus = fields()[0];
			// Ask the server for what the tab we opened on shows.
			if (tab == INVITES_TAB)
			{
				sender.accept("invite panel");
			}
			else if (tab == SETTINGS_TAB)
			{
				sender.accept("admin settings");
			}
			else if (tab == PLAYERS_TAB)
			{
				sender.accept("admin players");
			}
		}
		else
		{
			// Closed: nothing of the last frame stays clickable.
			bounds = new Rectangle();
			targets = new ArrayList<>();
			// And the button bar no longer has to keep clear of it.
			SlopButtonBar.COVERS.remove(this);
			// The next opening waits for somebody to click a box again.
			keyboardAsked = false;
			ModalArea.hidden(this);
		}
	}

	/**
	 * All three conditions are needed: the window is open, the keyboard has not been given back by
	 * clickOutside, and there is a box to type into.
	 */
	public boolean isEditing()
	{
		return open && editing && focus != null;
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	/**
	 * Gives keys back to the game but leaves focus alone, so the next click on a box resumes
	 * typing there.
	 */
	public void clickOutside()
	{
		editing = false;
	}

	public boolean isDragging()
	{
		return dragFrom != null || resizeFrom != null;
	}

	private Point resizeFrom;
	private int resizeW, resizeH;

	/**
	 * Ends a move or a resize; the window keeps the position and size it reached.
	 */
	public void endDrag()
	{
		dragFrom = null;
		resizeFrom = null;
	}

	/**
	 * A move adds the mouse's distance from where the drag started to the window's starting
	 * corner: a start at x 100 with the mouse at 500, followed by the mouse at 520, gives x 120.
	 */
	public void dragTo(int px, int py)
	{
		if (dragFrom != null)
		{
			// No clamping is done here; render pulls the window back onto the canvas on the next
			// frame.
			x = dragX + px - dragFrom.x;
			y = dragY + py - dragFrom.y;
		}
		else if (resizeFrom != null)
		{
			// The starting size, the mouse delta, the minimums and the room left from the window's
			// corner to the canvas edge go to SlopStyle.resized, which returns the new width and
			// height.
			int[] s = SlopStyle.resized(resizeW, resizeH, px - resizeFrom.x, py - resizeFrom.y,
				false, MIN_W, MIN_H, canvasW - Math.max(0, x), canvasH - Math.max(0, y));
			width = s[0];
			height = s[1];
		}
	}

	private int dragX, dragY;

	/**
	 * The boxes of the visible tab or pane, in the order Tab cycles them; the first gets focus
	 * when a tab or mode is chosen. Items and Give return the same two objects, so text typed in
	 * one shows in the other.
	 */
	private Field[] fields()
	{
		switch (tab)
		{
			case 0:
				return new Field[]{itemSearch, itemQty};
			case 1:
				return new Field[]{skillLevel};
			case 2:
				return new Field[]{teleField};
			case 4:
				return new Field[]{npcSearch, npcCount};
			case INVITES_TAB:
				return new Field[]{inviteCode, inviteUses};
			case SETTINGS_TAB:
				return new Field[]{settingValue};
			case PLAYERS_TAB:
				switch (playerMode)
				{
					case MODE_ACTIONS:
						return new Field[]{playerName, playerXpRate, playerRenownRate, playerRenown};
					case MODE_GIVE:
						return new Field[]{itemSearch, itemQty};
					case MODE_STATS:
						return new Field[]{playerLevel, playerXp};
					default:
						// Online and View have only the name box.
						return new Field[]{playerName};
				}
			// Utility has no boxes; the single null makes focus null rather than leaving it on a
			// box that is no longer visible.
			default:
				return new Field[]{null};
		}
	}

	/**
	 * Choosing the current tab again does nothing, so its data request isn't repeated. The
	 * Invites, Settings and Players tabs send the same requests as setOpen, so their lists reload
	 * each time they are entered.
	 */
	void selectTab(int i)
	{
		if (i == tab)
		{
			return;
		}
		tab = i;
		scroll = 0;
		focus = fields()[0];
		// A tab without a box gives the keyboard back to the game.
		editing = focus != null;
		if (i == INVITES_TAB)
		{
			sender.accept("invite panel");
		}
		else if (i == SETTINGS_TAB)
		{
			sender.accept("admin settings");
		}
		else if (i == PLAYERS_TAB)
		{
			sender.accept("admin players");
		}
	}

	/** A click. Targets are tested in reverse paint order: the top row wins. */
	public void click(int px, int py)
	{
		// The order is close, resize grip, title drag, then controls; close is tested first so it
		// wins wherever it overlaps the title bar.
		if (close.contains(px, py))
		{
			setOpen(false);
			return;
		}
		if (gripRect.contains(px, py))
		{
			resizeFrom = new Point(px, py);
			resizeW = width;
			resizeH = height;
			return;
		}
		// On a phone the title bar doesn't drag, since ModalArea places the window each frame.
		if (title.contains(px, py) && !SlopStyle.PHONE)
		{
			dragFrom = new Point(px, py);
			dragX = x;
			dragY = y;
			return;
		}
		List<Target> t = targets;
		// Walking from last to first lets the target added latest win where areas overlap.
		for (int i = t.size() - 1; i >= 0; i--)
		{
			Target target = t.get(i);
			if (target.r.contains(px, py))
			{
				// Clicking a box is what lets the panel ask for the keyboard.
				keyboardAsked = target.field != null;
				if (target.field != null)
				{
					focus = target.field;
					editing = true;
				}
				else
				{
					target.action.run();
				}
				return;
			}
		}
	}

	/** Right-click a box to clear it; returns whether anything was hit. */
	public boolean rightClick(int px, int py)
	{
		// Walks the targets in paint order and handles only boxes; clearing also resets the list
		// scroll because the results change with the text.
		for (Target t : targets)
		{
			if (t.field != null && t.r.contains(px, py))
			{
				t.field.sb.setLength(0);
				focus = t.field;
				editing = true;
				scroll = 0;
				return true;
			}
		}
		return false;
	}

	/** Types one character into the focused box. */
	public void typed(char c)
	{
		// Characters the box refuses are dropped silently; the scroll goes back to the top since
		// the search text has changed.
		if (focus != null && focus.accepts(c))
		{
			focus.sb.append(c);
			scroll = 0;
		}
	}

	/** Returns true to consume the key; false leaves it to the game. */
	public boolean pressed(KeyEvent e)
	{
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_ESCAPE)
		{
			// Escape clears a non-empty box first; the second press closes.
			if (isEditing() && focus.sb.length() > 0)
			{
				focus.sb.setLength(0);
				e.consume();
				return true;
			}
			// With nothing to clear, SlopStyle.escape gets the open and dragging state plus the
			// ways to end a drag or to close, and its result decides whether the key is consumed.
			return SlopStyle.escape(e, open, false, isDragging(), this::endDrag, () -> setOpen(false));
		}
		// F1 to F12 always pass to the game; while editing, every other key is consumed, handled
		// or not, so typing never triggers game shortcuts.
		if (isEditing() && (code < KeyEvent.VK_F1 || code > KeyEvent.VK_F12))
		{
			switch (code)
			{
				case KeyEvent.VK_BACK_SPACE:
					// Ctrl+Backspace empties the box and a plain Backspace drops one character; an
					// empty box is left as it is.
					if (e.isControlDown())
					{
						focus.sb.setLength(0);
					}
					else if (focus.sb.length() > 0)
					{
						focus.sb.setLength(focus.sb.length() - 1);
					}
					break;
				case KeyEvent.VK_TAB:
					// The box after the focused one gets focus, wrapping to the first. On the
					// Actions pane this gives name, XP rate, Renown rate, Renown, then name again;
					// if focus isn't found, at stays 0 and the second box gets it.
					Field[] f = fields();
					int at = 0;
					for (int i = 0; i < f.length; i++)
					{
						if (f[i] == focus)
						{
							at = i;
						}
					}
					focus = f[(at + 1) % f.length];
					break;
				case KeyEvent.VK_ENTER:
					enter();
					break;
				case KeyEvent.VK_LEFT:
					// The arrows change tab only when the box is empty, wrapping around: Left from
					// tab 0 gives (0 + 8 - 1) % 8 = 7, Players.
					if (focus.sb.length() == 0)
					{
						selectTab((tab + TABS.length - 1) % TABS.length);
					}
					break;
				case KeyEvent.VK_RIGHT:
					if (focus.sb.length() == 0)
					{
						selectTab((tab + 1) % TABS.length);
					}
					break;
				case KeyEvent.VK_UP:
					// Up stops at zero, while Down isn't bounded here; the next frame's list
					// drawing clamps it to the list's length.
					scroll = Math.max(0, scroll - ROW_H);
					break;
				case KeyEvent.VK_DOWN:
					scroll += ROW_H;
					break;
				default:
					break;
			}
			e.consume();
			return true;
		}
		return false;
	}

	private void enter()
	{
		// Dispatches by the focused box; boxes not listed, such as the quantity, count and
		// Uses-free ones, ignore Enter. Both invite boxes make a code.
		if (focus == itemSearch)
		{
			// Forgetting the last asked text lets the same query go out again, and a zero
			// changedAt makes the delay test pass on the next poll.
			asked[0] = null;
			changedAt[0] = 0;
			// Mark the text as seen, so the next poll asks at once without waiting out the delay.
			seen[0] = itemSearch.text().trim();
		}
		else if (focus == npcSearch)
		{
			asked[1] = null;
			changedAt[1] = 0;
			seen[1] = npcSearch.text().trim();
		}
		else if (focus == skillLevel)
		{
			setLevel();
		}
		else if (focus == teleField)
		{
			teleportTo();
		}
		else if (focus == inviteUses || focus == inviteCode)
		{
			newInvite();
		}
		else if (focus == settingValue)
		{
			setSetting();
		}
		else if (focus == playerName)
		{
			findPlayer();
		}
		else if (focus == playerXpRate || focus == playerRenownRate)
		{
			setPlayerRates();
		}
		else if (focus == playerRenown)
		{
			givePlayerRenown();
		}
		else if (focus == playerLevel)
		{
			setPlayerLevel();
		}
		else if (focus == playerXp)
		{
			setPlayerXp();
		}
	}

	/** Wheel: over the list it scrolls the list, anywhere inside it keeps the wheel away. */
	public boolean wheel(int px, int py, int rotation)
	{
		if (!contains(px, py))
		{
			return false;
		}
		if (listArea.contains(px, py))
		{
			// SlopStyle.wheel gets the current offset, the wheel rotation, the full content height
			// and the visible list height, and returns the new offset.
			scroll = SlopStyle.wheel(scroll, rotation, contentH, listArea.height);
		}
		return true;
	}

	/** Asks for search results once typing has paused. */
	public void poll(long now)
	{
		// Both searches are polled on every call, whatever tab is showing, so the item results are
		// ready when switching to the Give pane.
		if (!open)
		{
			return;
		}
		search(0, itemSearch, "obj", now);
		search(1, npcSearch, "npc", now);
	}

	/**
	 * A change only records the text and the time. A later poll with the same text, not yet asked
	 * and at least SEARCH_DELAY_MS old, asks for it. For example, "ru" typed at 1000 does nothing
	 * at 1200 and sends "admin find obj ru" at 1400.
	 */
	private void search(int i, Field f, String kind, long now)
	{
		String q = f.text().trim();
		if (!q.equals(seen[i]))
		{
			seen[i] = q;
			changedAt[i] = now;
		}
		else if (!q.equals(asked[i]) && now - changedAt[i] >= SEARCH_DELAY_MS)
		{
			// Text shorter than two characters is marked as asked but not sent, so it isn't
			// checked again until the text changes.
			asked[i] = q;
			if (q.length() >= 2)
			{
				sender.accept("admin find " + kind + " " + q);
			}
		}
	}

	/**
	 * The text is parsed as a long, so a value beyond int range is clamped rather than failing:
	 * "99999999999" with a max of 25 gives 25. Empty or non-numeric text returns the fallback,
	 * which isn't clamped.
	 */
	private static int parse(Field f, int fallback, int min, int max)
	{
		try
		{
			long v = Long.parseLong(f.text().trim());
			return (int) Math.max(min, Math.min(max, v));
		}
		catch (NumberFormatException e)
		{
			return fallback;
		}
	}

	// The click actions, shared by the rows and the Enter key.

	private void give(AdminPanelData.Hit h)
	{
		// Sends "admin give <id> <quantity> <1 if noted, else 0>"; an empty quantity box sends 1.
		sender.accept("admin give " + h.id + " " + parse(itemQty, 1, 1, Integer.MAX_VALUE) + " " + (noted ? 1 : 0));
	}

	private void spawn(AdminPanelData.Hit h)
	{
		// The count is clamped to 1..25, so "0" spawns one.
		sender.accept("admin npc " + h.id + " " + parse(npcCount, 1, 1, 25));
	}

	private void setLevel()
	{
		// The level is clamped to 1..data.levelCap(), and an empty box sends 99.
		sender.accept("admin level " + SKILLS[selectedSkill][0] + " " + parse(skillLevel, 99, 1, data.levelCap()));
	}

	private void newInvite()
	{
		// The code is lowercased before sending. A code of one or two characters is refused with a
		// notice, while an empty one leaves the code out, as in "invite new 5", and "AB-c" sends
		// "invite new ab-c 1".
		String code = inviteCode.text().trim().toLowerCase();
		if (!code.isEmpty() && code.length() < 3)
		{
			data.notice(false, "A code is 3 to 32 characters of a-z, 0-9, - and _ (or leave it empty).");
			return;
		}
		sender.accept("invite new " + (code.isEmpty() ? "" : code + " ") + parse(inviteUses, 1, 1, 9999));
	}

	// The Settings tab's actions. The group is remembered across rebuilds of the list, falling
	// back to the first group if it is gone.

	private String shownGroup()
	{
		// Reads the group list fresh each call and, as a side effect, moves settingGroup to the
		// first group when it is unset or no longer present; with no groups it returns null.
		List<String> groups = data.settingGroups();
		if (groups.isEmpty())
		{
			return null;
		}
		if (settingGroup == null || !groups.contains(settingGroup))
		{
			settingGroup = groups.get(0);
		}
		return settingGroup;
	}

	private void stepGroup(int d)
	{
		List<String> groups = data.settingGroups();
		if (groups.isEmpty())
		{
			return;
		}
		// indexOf can't find a missing group, so the max keeps the start at 0.
		int at = Math.max(0, groups.indexOf(shownGroup()));
		// Steps by d with wrap-around: with three groups and the first shown, d of -1 gives (0 - 1
		// + 3) % 3 = 2, the last. The selected setting and the value box are cleared, since they
		// belong to the old group.
		settingGroup = groups.get((at + d + groups.size()) % groups.size());
		selectedSetting = null;
		settingValue.sb.setLength(0);
		scroll = 0;
	}

	private void pickSetting(AdminPanelData.Setting s)
	{
		selectedSetting = s.key;
		// Pre-fill the box with the live value so a tweak starts from what is there.
		settingValue.sb.setLength(0);
		// A live value longer than the box's 120-character limit is cut to fit.
		settingValue.sb.append(s.value.length() > settingValue.max ? s.value.substring(0, settingValue.max) : s.value);
		focus = settingValue;
		// A switch never needs typing; a number or list does.
		editing = !s.isBool();
	}

	private AdminPanelData.Setting chosenSetting()
	{
		// Looks the key up again each time, so the current value from data shows after the server
		// changes it; null once the key has gone.
		return selectedSetting == null ? null : data.setting(selectedSetting);
	}

	private void setSetting()
	{
		AdminPanelData.Setting s = chosenSetting();
		if (s == null)
		{
			data.notice(false, "Pick a setting first.");
			return;
		}
		// Only a setting of type "list" may be sent empty, as a bare "admin set <key>"; any other
		// empty value gets a notice naming what the setting accepts.
		String v = settingValue.text().trim();
		if (v.isEmpty() && !"list".equals(s.type)) // a list may be emptied
		{
			data.notice(false, "Type a value for " + s.key + " (" + s.accepts() + ").");
			return;
		}
		sender.accept("admin set " + s.key + (v.isEmpty() ? "" : " " + v));
	}

	private void setSwitch(boolean on)
	{
		AdminPanelData.Setting s = chosenSetting();
		if (s != null)
		{
			// Does nothing when no setting is chosen; otherwise it sends "admin set <key> on" or
			// "off".
			sender.accept("admin set " + s.key + (on ? " on" : " off"));
		}
	}

	private void resetSetting()
	{
		AdminPanelData.Setting s = chosenSetting();
		if (s != null)
		{
			// Does nothing when no setting is chosen.
			sender.accept("admin reset " + s.key);
		}
	}

	// ---- Test seams -------------------------------------------------------------------
	// Package-private, so a test asks the panel what it would show and do.

	/** Picks a setting row by its key. */
	boolean clickSetting(String key)
	{
		return clickLabel("set:" + key);
	}

	String settingValueText()
	{
		return settingValue.text();
	}

	String settingGroupShown()
	{
		return shownGroup();
	}

	/** Presses one of this panel's own controls by its label. */
	boolean clickLabel(String label)
	{
		// Searches only the targets of the last render, so it returns false before the first frame
		// or when the control isn't on screen. Presses go through click at the control's centre,
		// so they meet the same hit testing as the mouse; with duplicate labels, the first in
		// paint order is used.
		for (Target t : targets)
		{
			if (label.equals(t.label))
			{
				click(t.r.x + t.r.width / 2, t.r.y + t.r.height / 2);
				return true;
			}
		}
		return false;
	}

	/** Picks an invite row by its code ("row:" + code). */
	boolean clickRow(String code)
	{
		return clickLabel("row:" + code);
	}

	// ---- Drawing -----------------------------------------------------------------------

	private void btn(Graphics2D g, Rectangle r, String label, Color color, boolean hot, Runnable action)
	{
		// The label is the button's own text, so clickLabel("New code") finds it.
		SlopStyle.button(g, small, r, label, color, hot, true);
		building.add(new Target(r, action, null, label));
	}

	private void toggleTab(Graphics2D g, Rectangle r, String label, boolean selected, boolean hot, Runnable action)
	{
		SlopStyle.tab(g, small, r, label, selected, hot);
		// Tab-style buttons are registered without a label.
		building.add(new Target(r, action, null));
	}

	private void textBox(Graphics2D g, Rectangle r, Field f)
	{
		// A box draws as focused only while the keyboard is taken and it holds focus.
		SlopStyle.field(g, r, isEditing() && focus == f);
		FontMetrics sm = g.getFontMetrics(small);
		String s = f.text();
		int by = SlopStyle.baseline(sm, r);
		if (s.isEmpty())
		{
			SlopStyle.shadowText(g, small, f.hint, r.x + 4, by, SlopStyle.GREY);
		}
		else
		{
			SlopStyle.shadowText(g, small, SlopStyle.fitLeft(g, small, s, r.width - 10), r.x + 4, by, SlopStyle.WHITE);
		}
		// The caret blinks with a half-second period, on while (millis / 500) is even, and sits
		// after the shown part of the text.
		if (isEditing() && focus == f && (System.currentTimeMillis() / 500) % 2 == 0)
		{
			int cx = r.x + 4 + (s.isEmpty() ? 0
				: sm.stringWidth(SlopStyle.fitLeft(g, small, s, r.width - 10)));
			g.setColor(SlopStyle.WHITE);
			g.drawLine(cx + 1, r.y + 3, cx + 1, r.y + r.height - 4);
		}
		// Boxes are labelled by their hint, which typeInto also matches on.
		building.add(new Target(r, null, f, "field:" + f.hint));
	}

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Point mouse)
	{
		render(g, canvasWidth, canvasHeight, null, mouse);
	}

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle area, Point mouse)
	{
		if (!open)
		{
			return;
		}
		// Without a mouse position, a point off the canvas keeps everything from drawing as
		// hovered.
		if (mouse == null)
		{
			mouse = new Point(-1, -1);
		}
		// Kept for dragTo, which limits a resize to the canvas edge.
		canvasW = canvasWidth;
		canvasH = canvasHeight;
		// The size is capped to the canvas less 8 but not below the minimum: a 300-wide canvas and
		// a width of 400 give min(400, max(330, 292)) = 330.
		int w = Math.min(width, Math.max(MIN_W, canvasWidth - 8));
		int h = Math.min(height, Math.max(MIN_H, canvasHeight - 8));
		if (SlopStyle.PHONE)
		{
			// On a phone, ModalArea decides where the window goes.
			Rectangle pw = ModalArea.phoneWindow(area, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x = pw.x;
			y = pw.y;
			w = pw.width;
			h = pw.height;
		}
		else if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// The first position is centred across and a quarter of the way down, at least 8 from
			// the top: an 800 by 600 canvas and a 400 by 360 window give x 200 and y 60.
			x = (canvasWidth - w) / 2;
			y = Math.max(8, (canvasHeight - h) / 4);
			// First opening only: if it would cover the button bar, put it below the bar
			// so its close box stays reachable.
			Rectangle qb = SlopButtonBar.occupied;
			// The move below the bar happens only on this first placement; later positions come
			// from dragging.
			if (!qb.isEmpty() && new Rectangle(x, y, w, h).intersects(qb))
			{
				y = qb.y + qb.height + 4;
			}
		}
		// Clamps the window onto the canvas, applying min before max, so a window wider than the
		// canvas starts at 0.
		x = Math.max(0, Math.min(x, canvasWidth - w));
		y = Math.max(0, Math.min(y, canvasHeight - h));
		Rectangle b = new Rectangle(x, y, w, h);
		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		// A new list each frame; the published targets stay untouched until the swap below.
		building = new ArrayList<>();

		int after = SlopStyle.title(g, font, "Admin panel", b, SlopStyle.TITLE_H);
		Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x0, x0.contains(mouse));
		FontMetrics sm = g.getFontMetrics(small);
		SlopStyle.shadowText(g, small, (data.god() ? "God mode ON, " : "") + data.tickMs() + " ms tick",
			after + 10, SlopStyle.baseline(sm, new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H)),
			data.god() ? SlopStyle.GOOD : SlopStyle.GREY);

		int tabY = b.y + SlopStyle.TITLE_H + 4;
		// The tabs split the width less margins and 4-pixel gaps evenly: a 400-wide window gives
		// (400 - 12 - 28) / 8 = 45 per tab.
		int tabW = (b.width - 12 - 4 * (TABS.length - 1)) / TABS.length;
		for (int i = 0; i < TABS.length; i++)
		{
			Rectangle r = new Rectangle(b.x + 6 + i * (tabW + 4), tabY, tabW, TABS_H);
			int idx = i;
			toggleTab(g, r, TABS[i], i == tab, r.contains(mouse), () -> selectTab(idx));
		}

		int bodyY = tabY + TABS_H + 6;
		// The body stops 20 pixels above the window's bottom, leaving room for the status line
		// drawn at bottom minus 6.
		final Rectangle body = new Rectangle(b.x + 6, bodyY,
			b.width - 12, b.y + b.height - 18 - 2 - bodyY);
		// Each frame starts with no wheel area; drawHits, drawGrid and the list panes set it
		// again.
		listArea = new Rectangle(); // only tabs with a scrolling area claim the wheel
		String hint;
		switch (tab)
		{
			case 0:
				hint = drawItems(g, body, mouse);
				break;
			case 1:
				hint = drawSkills(g, body, mouse);
				break;
			case 2:
				hint = drawTeleport(g, body, mouse);
				break;
			case 3:
				hint = drawUtility(g, body, mouse);
				break;
			case 4:
				hint = drawNpcs(g, body, mouse);
				break;
			case INVITES_TAB:
				hint = drawInvites(g, body, mouse);
				break;
			case SETTINGS_TAB:
				hint = drawSettings(g, body, mouse);
				break;
			default:
				hint = drawPlayers(g, body, mouse);
				break;
		}

		// These are published only after the body has drawn, together with the targets, so hit
		// testing always matches one whole frame.
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = x0;
		bounds = b;
		gripRect = SlopStyle.gripBounds(b);
		// Every control is a touch target.
		for (Target t : building)
		{
			PhoneTouch.target(t.r);
		}
		// The swap: from here on, clicks see this frame's controls.
		targets = building;
		// The button bar keeps clear of the window.
		SlopButtonBar.COVERS.put(this, this::contains);
		// ModalArea is told the window's bounds and whether the keyboard may be asked for, which
		// needs a focused box that is being edited and has been clicked since opening.
		ModalArea.shown(this, b, editing && focus != null && keyboardAsked);

		// The status line: the newest server reply, else the tab's own hint.
		AdminPanelData.Reply reply = data.recentReply(4000);
		// When data.recentReply(4000) gives a reply, its text replaces the tab's hint, green if ok
		// and red if not; both are fitted to the width less the grip corner.
		int toastY = b.y + b.height - 6;
		if (reply != null)
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, reply.text, b.width - 12 - 14),
				b.x + 6, toastY, reply.ok ? SlopStyle.GOOD : SlopStyle.BAD);
		}
		else
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, hint, b.width - 12 - 14),
				b.x + 6, toastY, SlopStyle.GREY);
		}
		// The grip draws as active while a resize is under way or the mouse is over it.
		SlopStyle.grip(g, b, resizeFrom != null || gripRect.contains(mouse));
	}

	// ---- Tabs --------------------------------------------------------------------------

	// The Items tab and the Players tab's Give pane share the same search, quantity row and
	// list; only the picked row's action differs.
	private String drawItems(Graphics2D g, Rectangle body, Point mouse)
	{
		// Clicking a result sends a give to yourself; the Give pane passes givePlayer instead.
		drawItemSearch(g, body, mouse, this::give);
		return "Click a result to receive it (quantity and noted above).";
	}

	private void drawItemSearch(Graphics2D g, Rectangle body, Point mouse, Consumer<AdminPanelData.Hit> pick)
	{
		// The search box spans the body, and the next row holds the quantity box, the presets and
		// the Noted toggle.
		textBox(g, new Rectangle(body.x, body.y, body.width, FIELD_H), itemSearch);
		int y2 = body.y + FIELD_H + 4;
		int fx = body.x;
		// The quantity box is 64 wide, each preset 30, with 4-pixel gaps between them.
		textBox(g, new Rectangle(fx, y2, 64, FIELD_H), itemQty);
		fx += 64 + 4;
		for (int i = 0; i < QTY_PRESETS.length; i++)
		{
			Rectangle r = new Rectangle(fx, y2, 30, FIELD_H);
			int q = QTY_PRESETS[i];
			// Each preset replaces the quantity text with its number, captured in q when the
			// button is built.
			btn(g, r, QTY_LABELS[i], SlopStyle.WHITE, r.contains(mouse), () ->
			{
				itemQty.sb.setLength(0);
				itemQty.sb.append(q);
			});
			fx += 30 + 4;
		}
		// Noted takes what remains of the row, at least 48: with a body 388 wide, it starts 238 in
		// and is 150 wide.
		Rectangle nr = new Rectangle(fx, y2, Math.max(48, body.x + body.width - fx), FIELD_H);
		btn(g, nr, noted ? "Noted: on" : "Noted: off", noted ? SlopStyle.GOOD : SlopStyle.WHITE, nr.contains(mouse),
			() -> noted = !noted);

		int ly = y2 + FIELD_H + 4;
		// The result list fills the body below the quantity row.
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		String q = itemSearch.text().trim();
		// The empty-list message depends on the query: under two characters nothing is asked, so
		// it says to type more.
		drawHits(g, list, data.items(),
			q.length() < 2 ? "Type at least 2 letters to search items." : "No items match.",
			true, mouse, pick);
	}

	private String drawNpcs(Graphics2D g, Rectangle body, Point mouse)
	{
		textBox(g, new Rectangle(body.x, body.y, body.width, FIELD_H), npcSearch);
		int y2 = body.y + FIELD_H + 4;
		int fx = body.x;
		textBox(g, new Rectangle(fx, y2, 64, FIELD_H), npcCount);
		fx += 64 + 4;
		// Like the item presets, each button replaces the count text; there is no Noted toggle and
		// the rows have no icons.
		for (int c : COUNT_PRESETS)
		{
			Rectangle r = new Rectangle(fx, y2, 30, FIELD_H);
			btn(g, r, String.valueOf(c), SlopStyle.WHITE, r.contains(mouse), () ->
			{
				npcCount.sb.setLength(0);
				npcCount.sb.append(c);
			});
			fx += 30 + 4;
		}
		int ly = y2 + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		String q = npcSearch.text().trim();
		// Clicks spawn the npc via spawn, with the count clamped to 25.
		drawHits(g, list, data.npcs(),
			q.length() < 2 ? "Type at least 2 letters to search npcs." : "No npcs match.",
			false, mouse, this::spawn);
		return "Click a result to spawn it beside you (up to 25).";
	}

	// Invites: make a code (a chosen name, or empty for a random one), copy its link to the
	// clipboard, revoke one. Select a code in the list to see who signed up with it below.
	private String drawInvites(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		// The new-code row.
		int usesW = 40, newW = 74, fromLeft = body.width - usesW - newW - 8;
		// The code box takes the width left after the Uses box and the New code button: with a
		// body 388 wide, it is 388 - 40 - 74 - 8 = 266.
		textBox(g, new Rectangle(body.x, body.y, fromLeft, FIELD_H), inviteCode);
		textBox(g, new Rectangle(body.x + body.width - usesW - newW - 4, body.y, usesW, FIELD_H),
			inviteUses);
		Rectangle nr = new Rectangle(body.x + body.width - newW, body.y, newW, FIELD_H);
		btn(g, nr, "New code", SlopStyle.ORANGE, nr.contains(mouse), this::newInvite);

		// The second row: copy the selected code's link, or revoke the selected code.
		int row2 = body.y + FIELD_H + 4;
		int half = (body.width - 4) / 2;
		Rectangle cr = new Rectangle(body.x, row2, half, FIELD_H);
		btn(g, cr, "Copy link", SlopStyle.WHITE, cr.contains(mouse), this::copyInvite);
		// Armed means a first Revoke click was made within the last 3 seconds; the label and
		// colour change until it expires.
		boolean armed = System.currentTimeMillis() < revokeArmedUntil;
		Rectangle rr = new Rectangle(body.x + half + 4, row2, body.width - half - 4,
			FIELD_H);
		btn(g, rr, armed ? "Really?" : "Revoke", armed ? SlopStyle.BAD : SlopStyle.WHITE,
			rr.contains(mouse), this::revokeInvite);

		// The who-signed-up panel: a fixed block under the scrolling code list.
		int detailLines = 4, detailH = detailLines * sm.getHeight() + 6;
		// The list takes the space between the button rows and the fixed signup panel, but is
		// never shorter than one row.
		int ly = row2 + FIELD_H + 4;
		// The detail panel is four small lines tall plus 6, and the list's height is what remains
		// above it.
		Rectangle list = new Rectangle(body.x, ly, body.width,
			Math.max(ROW_H, body.y + body.height - ly - detailH - 4));
		listArea = list;
		List<AdminPanelData.Invite> rows = data.invites();
		contentH = rows.size() * ROW_H;
		// The offset is clamped to [0, contentH - list height] and then passed through
		// PhoneTouch.list with that maximum; its result becomes the offset.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - list.height)));
		scroll = PhoneTouch.list("admin.list", list, null,
			contentH - list.height, scroll);
		// chosenInvite falls back to the first code, so the first row shows as selected and its
		// signups show below when nothing has been picked.
		AdminPanelData.Invite chosen = chosenInvite();
		if (rows.isEmpty())
		{
			SlopStyle.shadowText(g, small, data.invitesLoaded()
					? "No invite codes yet. Set the uses and press New code."
					: "Waiting for the server...",
				list.x + 2, list.y + 14, SlopStyle.GREY);
		}
		else
		{
			Shape old = g.getClip();
			g.clipRect(list.x, list.y, list.width, list.height);
			int rw = list.width - SlopStyle.SCROLLBAR_W - 2;
			for (int i = 0; i < rows.size(); i++)
			{
				AdminPanelData.Invite inv = rows.get(i);
				Rectangle r = new Rectangle(list.x, list.y + i * ROW_H - scroll, rw, ROW_H - 1);
				// Rows wholly above or below the list are skipped; partly visible ones are drawn
				// clipped.
				if (r.y + r.height < list.y || r.y > list.y + list.height)
				{
					continue;
				}
				boolean hot = r.contains(mouse) && list.contains(mouse);
				SlopStyle.box(g, r, inv == chosen ? SlopStyle.ROW_SEL
					: hot ? SlopStyle.ROW_HOT : i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
				int by = SlopStyle.baseline(sm, r);
				// The code, its uses, and the day it was made.
				String state = inv.revoked ? "revoked"
					: inv.left <= 0 ? "used up" : inv.left + "/" + inv.total + " left";
				// Only the first ten characters of the creation time are shown, or all of it when
				// shorter.
				String date = inv.at.length() >= 10 ? inv.at.substring(0, 10) : inv.at;
				// The code's name gets whatever width the date and state leave, but at least 30.
				int stateW = sm.stringWidth(state) + 8, dateW = sm.stringWidth(date) + 8;
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, inv.code,
						Math.max(30, r.width - stateW - dateW - 8)),
					r.x + 4, by, inv.active() ? SlopStyle.GOLD : SlopStyle.GREY);
				SlopStyle.shadowText(g, small, date, r.x + r.width - stateW - dateW, by, SlopStyle.GREY);
				SlopStyle.shadowText(g, small, state, r.x + r.width - stateW + 4, by,
					inv.revoked ? SlopStyle.BAD : inv.left <= 0 ? SlopStyle.GREY : SlopStyle.GOOD);
				// Only the visible slice of a row is clickable, so a clipped row doesn't catch
				// clicks above or below the list.
				Rectangle visible = r.intersection(list);
				if (!visible.isEmpty())
				{
					// The label "row:" plus the code is what clickRow looks for.
					building.add(new Target(visible, () -> selectedInvite = inv.code, null, "row:" + inv.code));
				}
			}
			g.setClip(old);
			SlopStyle.scrollbar(g, list, contentH, scroll, false);
		}

		// Who signed up with the selected code, or that nobody has yet.
		Rectangle detail = new Rectangle(body.x, list.y + list.height + 4, body.width, detailH);
		SlopStyle.box(g, detail, SlopStyle.ROW_ALT);
		int dy = detail.y + sm.getAscent() + 2;
		if (chosen == null)
		{
			SlopStyle.shadowText(g, small, "Select a code to see who signed up with it.",
				detail.x + 4, dy, SlopStyle.GREY);
		}
		else if (chosen.signups.isEmpty())
		{
			SlopStyle.shadowText(g, small, chosen.code + ": nobody has signed up with it yet (made by "
					+ chosen.by + ").", detail.x + 4, dy, SlopStyle.GREY);
		}
		else
		{
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, chosen.code + ": signed up (made by "
					+ chosen.by + ")", detail.width - 8),
				detail.x + 4, dy, SlopStyle.GOLD);
			for (int i = 0; i < chosen.signups.size() && i < detailLines - 1; i++)
			{
				dy += sm.getHeight();
				String[] s = chosen.signups.get(i);
				// Each signup line shows the first two entries of its array.
				String more = i == detailLines - 2 && chosen.signups.size() > detailLines - 1
					? "  (+" + (chosen.signups.size() - detailLines + 1) + " more)" : "";
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, s[0] + "  " + s[1] + more,
					detail.width - 8), detail.x + 4, dy, SlopStyle.WHITE);
			}
		}
		return "New code copies its link (empty code = a random one). Select a code, then Copy link or Revoke.";
	}

	private String drawSettings(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		// Read once per frame; shownGroup may move settingGroup to the first group here.
		String group = shownGroup();
		List<String> groups = data.settingGroups();
		// The group row: step through the groups with the arrows.
		int arrow = 28;
		// The arrows sit at each end of the group row and the group's name fills the box between
		// them.
		Rectangle prev = new Rectangle(body.x, body.y, arrow, FIELD_H);
		btn(g, prev, "<", SlopStyle.WHITE, prev.contains(mouse), () -> stepGroup(-1));
		Rectangle next = new Rectangle(body.x + body.width - arrow, body.y, arrow, FIELD_H);
		btn(g, next, ">", SlopStyle.WHITE, next.contains(mouse), () -> stepGroup(1));
		Rectangle label = new Rectangle(prev.x + arrow + 4, body.y, body.width - 2 * (arrow + 4), FIELD_H);
		SlopStyle.box(g, label, SlopStyle.ROW_ALT);
		// With groups present, the title shows the position, such as "Combat  (2/5)"; with none,
		// it shows just "Settings".
		String title = group == null ? "Settings"
			: group + "  (" + (groups.indexOf(group) + 1) + "/" + groups.size() + ")";
		SlopStyle.centred(g, small, SlopStyle.fit(g, small, title, label.width - 6), label, SlopStyle.GOLD);

		AdminPanelData.Setting chosen = chosenSetting();
		// The layout is built bottom-up: the edit row sits at the body's bottom, the detail panel
		// above it, and the list fills what is left, never less than one row.
		int editY = body.y + body.height - FIELD_H;
		int detailLines = 3, detailH = detailLines * sm.getHeight() + 6;
		Rectangle detail = new Rectangle(body.x, editY - 4 - detailH, body.width, detailH);
		int ly = body.y + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, Math.max(ROW_H, detail.y - 4 - ly));
		listArea = list;
		// Only settings whose group equals the shown group are listed, in the order data gives
		// them.
		List<AdminPanelData.Setting> rows = new ArrayList<>();
		for (AdminPanelData.Setting s : data.settings())
		{
			if (s.group.equals(group))
			{
				rows.add(s);
			}
		}
		contentH = rows.size() * ROW_H;
		// Same clamp and PhoneTouch.list step as the other lists.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - list.height)));
		scroll = PhoneTouch.list("admin.list", list, null,
			contentH - list.height, scroll);
		if (rows.isEmpty())
		{
			SlopStyle.shadowText(g, small, data.settingsLoaded() ? "No settings." : "Waiting for the server...",
				list.x + 2, list.y + 14, SlopStyle.GREY);
		}
		else
		{
			Shape old = g.getClip();
			g.clipRect(list.x, list.y, list.width, list.height);
			int rw = list.width - SlopStyle.SCROLLBAR_W - 2;
			for (int i = 0; i < rows.size(); i++)
			{
				AdminPanelData.Setting s = rows.get(i);
				Rectangle r = new Rectangle(list.x, list.y + i * ROW_H - scroll, rw, ROW_H - 1);
				if (r.y + r.height < list.y || r.y > list.y + list.height)
				{
					continue;
				}
				boolean hot = r.contains(mouse) && list.contains(mouse);
				SlopStyle.box(g, r, chosen != null && s.key.equals(chosen.key) ? SlopStyle.ROW_SEL
					: hot ? SlopStyle.ROW_HOT : i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
				int by = SlopStyle.baseline(sm, r);
				String value = s.value.isEmpty() ? "(none)" : s.value;
				// The value column takes up to a third of the row, at least 40, and the key gets
				// the rest.
				String shownValue = SlopStyle.fit(g, small, value, Math.max(40, r.width / 3));
				int vw = sm.stringWidth(shownValue) + 8;
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, s.key, Math.max(30, r.width - vw - 8)),
					r.x + 4, by, s.stored ? SlopStyle.GOLD : SlopStyle.WHITE);
				SlopStyle.shadowText(g, small, shownValue, r.x + r.width - vw + 4, by,
					s.stored ? SlopStyle.GOOD : s.value.isEmpty() ? SlopStyle.GREY : SlopStyle.WHITE);
				// The label "set:" plus the key is what clickSetting looks for.
				Rectangle visible = r.intersection(list);
				if (!visible.isEmpty())
				{
					building.add(new Target(visible, () -> pickSetting(s), null, "set:" + s.key));
				}
			}
			g.setClip(old);
			SlopStyle.scrollbar(g, list, contentH, scroll, false);
		}

		// What the chosen setting does, its default and what it accepts.
		SlopStyle.box(g, detail, SlopStyle.ROW_ALT);
		int dy = detail.y + sm.getAscent() + 2;
		if (chosen == null)
		{
			SlopStyle.shadowText(g, small, rows.isEmpty() ? "" : "Pick a setting to change it.",
				detail.x + 4, dy, SlopStyle.GREY);
		}
		else
		{
			// The description is wrapped to two lines, and the last line of the panel holds the
			// key, the default, what it accepts and whether it is stored.
			List<String> lines = SlopStyle.wrap(g, small, chosen.description, detail.width - 8, detailLines - 1);
			for (String line : lines)
			{
				SlopStyle.shadowText(g, small, line, detail.x + 4, dy, SlopStyle.WHITE);
				dy += sm.getHeight();
			}
			String facts = chosen.key + ": default " + (chosen.def.isEmpty() ? "(none)" : chosen.def) + ", "
				+ chosen.accepts() + (chosen.stored ? "; stored" : "");
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, facts, detail.width - 8), detail.x + 4,
				detail.y + detail.height - 5, SlopStyle.GREY);
		}

		// The edit row: On/Off/Reset for a switch, else a value box with Set and Reset.
		if (chosen != null && chosen.isBool())
		{
			// A switch gets three buttons; On is green when the current value is exactly "on",
			// otherwise Off is red.
			int third = (body.width - 8) / 3;
			boolean on = "on".equals(chosen.value);
			Rectangle onR = new Rectangle(body.x, editY, third, FIELD_H);
			btn(g, onR, "On", on ? SlopStyle.GOOD : SlopStyle.WHITE, onR.contains(mouse), () -> setSwitch(true));
			Rectangle offR = new Rectangle(body.x + third + 4, editY, third, FIELD_H);
			btn(g, offR, "Off", on ? SlopStyle.WHITE : SlopStyle.BAD, offR.contains(mouse), () -> setSwitch(false));
			Rectangle resetR = new Rectangle(body.x + 2 * (third + 4), editY, body.width - 2 * (third + 4), FIELD_H);
			btn(g, resetR, "Reset", SlopStyle.WHITE, resetR.contains(mouse), this::resetSetting);
		}
		else
		{
			// Anything other than a switch gets the value box, Set and Reset, and Enter in the box
			// also sends it.
			int setW = 50, resetW = 56;
			textBox(g, new Rectangle(body.x, editY, body.width - setW - resetW - 8, FIELD_H), settingValue);
			Rectangle setR = new Rectangle(body.x + body.width - setW - resetW - 4, editY, setW, FIELD_H);
			btn(g, setR, "Set", SlopStyle.ORANGE, setR.contains(mouse), this::setSetting);
			Rectangle resetR = new Rectangle(body.x + body.width - resetW, editY, resetW, FIELD_H);
			btn(g, resetR, "Reset", SlopStyle.WHITE, resetR.contains(mouse), this::resetSetting);
		}
		return "Gold = changed from the default. Every change applies at once, is saved and logged with your name.";
	}

	private AdminPanelData.Invite chosenInvite()
	{
		// Matches the selected code exactly, so a code that has gone from the list makes the first
		// code stand in.
		List<AdminPanelData.Invite> all = data.invites();
		for (AdminPanelData.Invite i : all)
		{
			if (i.code.equals(selectedInvite))
			{
				return i;
			}
		}
		// Nothing selected (or it fell off the list): show the first code's signups.
		return all.isEmpty() ? null : all.get(0);
	}

	private void copyInvite()
	{
		// Copies the link data builds for the shown code; with no codes, nothing is copied.
		AdminPanelData.Invite i = chosenInvite();
		if (i != null)
		{
			copier.accept(data.inviteLink(i.code));
		}
	}

	private void revokeInvite()
	{
		AdminPanelData.Invite i = chosenInvite();
		// A revoked or used-up code, or no code at all, neither arms nor sends.
		if (i == null || !i.active())
		{
			return;
		}
		// A second click within 3000 ms sends and disarms, and any other click arms: clicks at 0
		// and 2000 revoke, while clicks at 0 and 3500 only arm twice.
		if (System.currentTimeMillis() < revokeArmedUntil)
		{
			revokeArmedUntil = 0;
			sender.accept("invite revoke " + i.code);
		}
		else
		{
			revokeArmedUntil = System.currentTimeMillis() + 3000;
		}
	}

	private String drawSkills(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		int fx = body.x;
		SlopStyle.shadowText(g, small, SKILLS[selectedSkill][1], fx,
			SlopStyle.baseline(sm, new Rectangle(fx, body.y, 1, FIELD_H)), SlopStyle.GOLD);
		// The space for the skill's name is fixed at the width of "Construction", so the box and
		// buttons stay put as the pick changes.
		fx += sm.stringWidth("Construction") + 10;
		textBox(g, new Rectangle(fx, body.y, 48, FIELD_H), skillLevel);
		fx += 48 + 4;
		Rectangle set = new Rectangle(fx, body.y, 70, FIELD_H);
		btn(g, set, "Set level", SlopStyle.ORANGE, set.contains(mouse), this::setLevel);
		fx += 70 + 4;
		// "All 99" takes the rest of the row, at least 56, and sends its command without reading
		// the level box.
		Rectangle all = new Rectangle(fx, body.y, Math.max(56, body.x + body.width - fx), FIELD_H);
		btn(g, all, "All 99", SlopStyle.ORANGE, all.contains(mouse), () -> sender.accept("admin all99"));

		int ly = body.y + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		List<String> labels = new ArrayList<>();
		for (String[] s : SKILLS)
		{
			labels.add(s[1]);
		}
		// Clicking a cell only picks the skill; Set level or Enter sends it.
		drawGrid(g, list, labels, selectedSkill, mouse, i -> selectedSkill = i);
		return "Pick a skill, type a level (1-" + data.levelCap() + "), then Set level.";
	}

	private String drawTeleport(Graphics2D g, Rectangle body, Point mouse)
	{
		int go = 60;
		textBox(g, new Rectangle(body.x, body.y, body.width - go - 4, FIELD_H), teleField);
		Rectangle gr = new Rectangle(body.x + body.width - go, body.y, go, FIELD_H);
		btn(g, gr, "Go", SlopStyle.ORANGE, gr.contains(mouse), this::teleportTo);

		int ly = body.y + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		// The presets are captured for this frame's click actions, so a click sends the place that
		// was drawn.
		List<AdminPanelData.Teleport> presets = data.teleports();
		List<String> labels = new ArrayList<>();
		for (AdminPanelData.Teleport t : presets)
		{
			labels.add(t.name);
		}
		// No cell is ever drawn selected; a click sends the preset's x, z and level at once.
		drawGrid(g, list, labels, -1, mouse, i ->
		{
			AdminPanelData.Teleport t = presets.get(i);
			sender.accept("admin tele " + t.x + " " + t.z + " " + t.level);
		});
		return "Click a place, or type x z [level] and Go.";
	}

	private void teleportTo()
	{
		// Spaces and commas both split the input, in runs: "3200, 3200 0" gives three parts and
		// sends "admin tele 3200 3200 0".
		String[] p = teleField.text().trim().split("[ ,]+");
		// Fewer than two parts, or a leading comma that leaves the first part empty, sends
		// nothing; parts after the third are dropped.
		if (p.length < 2 || p[0].isEmpty())
		{
			return;
		}
		// The numbers are sent as typed, since the box admits only digits, spaces and commas.
		sender.accept("admin tele " + p[0] + " " + p[1] + (p.length > 2 ? " " + p[2] : ""));
	}

	// ---- Players -----------------------------------------------------------------------

	private AdminPanelData.PlayerDetail chosenDetail()
	{
		// Also settles a pending lookup, so render and selectedPlayerName both call it before
		// reading selectedPlayer.
		AdminPanelData.PlayerDetail d = data.detail();
		// While a lookup is pending, the detail that was on screen when asking can't answer it, so
		// the pane shows "looking up...".
		if (lookingUp)
		{
			// Only a detail that arrived after asking answers the lookup; the one on
			// screen when we asked does not.
			if (d == null || d == askedOver)
			{
				return null;
			}
			lookingUp = false;
			// The name is taken from the answer, so it follows the spelling the server returned.
			selectedPlayer = d.name;
		}
		// A detail counts only when its name matches the selected one by AdminPanelData.key; a
		// detail for someone else gives null.
		return d != null && selectedPlayer != null
			&& AdminPanelData.key(d.name).equals(AdminPanelData.key(selectedPlayer)) ? d : null;
	}

	/** The name the player panes act on, or null after saying why not. */
	private String target()
	{
		if (selectedPlayer == null)
		{
			data.notice(false, "Pick a player first (the Online list, or a name and Find).");
			return null;
		}
		// Commands carry the key form of the name, not the text as typed.
		return AdminPanelData.key(selectedPlayer);
	}

	private void lookUp(String name)
	{
		selectedPlayer = name;
		// Remembers the detail on screen now, so chosenDetail can tell a fresh answer from it.
		askedOver = data.detail();
		lookingUp = true;
		// A new player: drop the old view and any armed kick.
		viewKind = -1;
		kickArmedUntil = 0;
		sender.accept("admin player " + AdminPanelData.key(name));
	}

	private void pickPlayer(String name)
	{
		// Picking from the Online list goes straight to the Actions pane.
		lookUp(name);
		playerMode = MODE_ACTIONS;
	}

	private void findPlayer()
	{
		String n = playerName.text().trim();
		if (n.isEmpty())
		{
			data.notice(false, "Type a player's name, then Find.");
			return;
		}
		lookUp(n);
		// Find keeps the current pane, unless it is Online, which moves to Actions.
		if (playerMode == MODE_ONLINE)
		{
			playerMode = MODE_ACTIONS;
		}
	}

	private void refreshPlayers()
	{
		sender.accept("admin players");
		// Asks for the list again and shows it; the selected player is kept.
		playerMode = MODE_ONLINE;
	}

	private void selectMode(int m)
	{
		// Changing pane resets the scroll and moves focus to the pane's first box, which is the
		// name box for Online and View.
		playerMode = m;
		scroll = 0;
		focus = fields()[0];
		editing = focus != null;
	}

	/** Sends an action on the chosen player; the reply arrives as a status line. */
	private void playerCommand(String action, String args)
	{
		String t = target();
		if (t != null)
		{
			// Sends "admin <action> <key>", with the arguments after a space when there are any;
			// with no player selected, a notice is shown instead.
			sender.accept("admin " + action + " " + t + (args.isEmpty() ? "" : " " + args));
		}
	}

	private void kickPlayer()
	{
		// With nobody selected the notice shows and nothing is armed.
		if (target() == null)
		{
			return;
		}
		// The same two-click rule as revoking: a second click within 3000 ms sends the kick.
		if (System.currentTimeMillis() < kickArmedUntil)
		{
			kickArmedUntil = 0;
			playerCommand("kick", "");
		}
		else
		{
			kickArmedUntil = System.currentTimeMillis() + 3000;
		}
	}

	/** Sends the XP rate and, if typed, the Renown rate. */
	private void setPlayerRates()
	{
		String xp = playerXpRate.text().trim();
		if (xp.isEmpty())
		{
			data.notice(false, "Type an XP rate (0.1 to 200); the Renown rate box may stay empty.");
			return;
		}
		// The Renown rate is lowercased, so "AUTO" is sent as "auto"; left empty, only the XP rate
		// is sent, as in "admin prates <key> 2.5".
		String renown = playerRenownRate.text().trim().toLowerCase();
		playerCommand("prates", xp + (renown.isEmpty() ? "" : " " + renown));
	}

	private void givePlayerRenown()
	{
		// Empty or unparsable text gives 0, and amounts are clamped to 10,000,000: "20000000"
		// sends 10000000, while "0" gets a notice.
		int n = parse(playerRenown, 0, 0, 10_000_000);
		if (n <= 0)
		{
			data.notice(false, "Type how much Renown to give (1 to 10,000,000).");
			return;
		}
		playerCommand("prenown", String.valueOf(n));
	}

	private void setPlayerLevel()
	{
		// Uses the skill picked in the grid, with the level clamped like the own-level action.
		playerCommand("plevel", SKILLS[selectedSkill][0] + " " + parse(playerLevel, 99, 1, data.levelCap()));
	}

	private void setPlayerXp()
	{
		String xp = playerXp.text().trim();
		if (xp.isEmpty())
		{
			data.notice(false, "Type the exact XP to set.");
			return;
		}
		// The XP is sent as typed and not clamped; the box admits only digits, up to 10 of them.
		playerCommand("pxp", SKILLS[selectedSkill][0] + " " + xp);
	}

	private void givePlayer(AdminPanelData.Hit h)
	{
		// Uses the same quantity box and Noted toggle as the Items tab.
		playerCommand("pgive", h.id + " " + parse(itemQty, 1, 1, Integer.MAX_VALUE)
			+ " " + (noted ? 1 : 0));
	}

	/** Asks the server for one of the chosen player's containers. */
	private void viewPlayer(int kind)
	{
		if (target() == null)
		{
			return;
		}
		// Recording the kind before asking lets drawPlayerView ignore a container that arrives for
		// an earlier request.
		viewKind = kind;
		scroll = 0;
		playerCommand("pview", VIEW_KINDS[kind]);
	}

	int playerModeShown()
	{
		return playerMode;
	}

	String selectedPlayerName()
	{
		chosenDetail(); // settle the lookup first, as the pane does
		return selectedPlayer;
	}

	/** Types text into the box with the given hint, as if from the keyboard. */
	boolean typeInto(String hint, String text)
	{
		// Finds the box among the last frame's targets by its hint and types through typed, so
		// each character is filtered as from the keyboard: typing "abc" into Qty leaves it empty.
		// Returns false when that box isn't on screen.
		for (Target t : targets)
		{
			if (t.field != null && t.field.hint.equals(hint))
			{
				t.field.sb.setLength(0);
				focus = t.field;
				editing = true;
				for (char c : text.toCharArray())
				{
					typed(c);
				}
				return true;
			}
		}
		return false;
	}

	// The Players tab: a lookup row, a status line for the chosen player, the mode row and
	// the pane of the chosen mode.
	private String drawPlayers(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		// The lookup row: one box, Find, and the way back to the online list.
		int findW = 44, listW = 52, fx = body.x;
		// The name box takes the width left after Find (44) and Online (52).
		textBox(g, new Rectangle(fx, body.y, body.width - findW - listW - 8, FIELD_H), playerName);
		Rectangle fr = new Rectangle(body.x + body.width - findW - listW - 4, body.y, findW, FIELD_H);
		btn(g, fr, "Find", SlopStyle.ORANGE, fr.contains(mouse), this::findPlayer);
		Rectangle or = new Rectangle(body.x + body.width - listW, body.y, listW, FIELD_H);
		btn(g, or, "Online", SlopStyle.WHITE, or.contains(mouse), this::refreshPlayers);

		// The status line: who is chosen, where they stand, and the figures that matter.
		int y2 = body.y + FIELD_H + 4;
		Rectangle head = new Rectangle(body.x, y2, body.width, FIELD_H);
		SlopStyle.box(g, head, SlopStyle.ROW_ALT);
		// Called before the status line is built, so a lookup that has just been answered is
		// settled first.
		AdminPanelData.PlayerDetail d = chosenDetail();
		String line;
		Color color;
		if (selectedPlayer == null)
		{
			line = "Pick an online player below, or type a name and Find.";
			color = SlopStyle.GREY;
		}
		else if (d == null)
		{
			line = selectedPlayer + ": looking up...";
			color = SlopStyle.GREY;
		}
		else if (d.online)
		{
			// The online form shows position, rates, whether the Renown rate is the player's own,
			// Renown and total; the offline form shows last seen, position and XP rate only.
			line = d.name + "  online  " + d.x + ", " + d.z + ", " + d.level + "  XP " + d.xpRate + "x  Renown "
				+ d.renownRate + (d.ownRenownRate ? " (own)" : "") + "  "
				+ d.renown + " R  total " + d.total;
			color = SlopStyle.GOLD;
		}
		else
		{
			line = d.name + "  offline, last seen " + d.lastSeen + "  " + d.x + ", " + d.z + ", " + d.level
				+ "  XP " + d.xpRate + "x";
			color = SlopStyle.WHITE;
		}
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, line, head.width - 8),
			head.x + 4, SlopStyle.baseline(sm, head), color);

		// The mode row: five panes and only one is on screen at a time.
		int y3 = y2 + FIELD_H + 4;
		// The five panes share the width evenly and the last takes the remainder: with a body 388
		// wide, each is 74 and the last is 76.
		int mw = (body.width - 4 * (PLAYER_MODES.length - 1)) / PLAYER_MODES.length;
		for (int i = 0; i < PLAYER_MODES.length; i++)
		{
			Rectangle r = new Rectangle(body.x + i * (mw + 4), y3,
				i == PLAYER_MODES.length - 1 ? body.x + body.width - (body.x + i * (mw + 4)) : mw, FIELD_H);
			int idx = i;
			SlopStyle.tab(g, small, r, PLAYER_MODES[i], i == playerMode, r.contains(mouse));
			// The mode tabs are labelled "mode:" plus the name, unlike the main tabs, so
			// clickLabel can reach them.
			building.add(new Target(r, () -> selectMode(idx), null, "mode:" + PLAYER_MODES[i]));
		}

		int ry = y3 + FIELD_H + 4;
		Rectangle rest = new Rectangle(body.x, ry, body.width, body.y + body.height - ry);
		// The Online pane needs no selected player.
		if (playerMode == MODE_ONLINE)
		{
			return drawOnlineList(g, rest, mouse);
		}

		// Every other pane acts on somebody: with nobody chosen, or an offline player outside
		// View, say why and do nothing.
		if (selectedPlayer == null)
		{
			SlopStyle.shadowText(g, small, "Pick a player first: the Online list, or a name and Find.",
				rest.x + 2, rest.y + 14, SlopStyle.GREY);
			return "Every action on a player is checked on the server and written to the audit log.";
		}
		// While the lookup is pending, d is null and this check is skipped, so the pane draws
		// until an offline answer arrives.
		if (playerMode != MODE_VIEW && d != null && !d.online)
		{
			List<String> lines = SlopStyle.wrap(g, small, d.name
				+ " is offline: only View works (their saved inventory, equipment and bank).",
				rest.width, 3);
			int ly = rest.y + sm.getAscent() + 2;
			for (String s : lines)
			{
				SlopStyle.shadowText(g, small, s, rest.x + 2, ly, SlopStyle.GREY);
				ly += sm.getHeight();
			}
			return "An offline player can be looked up and viewed; the rest needs them online.";
		}
		// The Stats pane shares selectedSkill with the Skills tab.
		switch (playerMode)
		{
			case MODE_ACTIONS:
				return drawPlayerActions(g, rest, mouse);
			case MODE_GIVE:
				drawItemSearch(g, rest, mouse, this::givePlayer);
				return "Click a result to give it to " + selectedPlayer + " (quantity and noted above).";
			case MODE_STATS:
				return drawPlayerStats(g, rest, mouse);
			default:
				return drawPlayerView(g, rest, mouse);
		}
	}

	private String drawOnlineList(Graphics2D g, Rectangle list, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		listArea = list;
		// Each row shows the display name, with the account name in brackets when the two differ
		// ignoring case, and the right column shows position, level (left out when 0), XP rate and
		// total.
		List<AdminPanelData.PlayerRow> rows = data.players();
		contentH = rows.size() * ROW_H;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - list.height)));
		scroll = PhoneTouch.list("admin.list", list, null,
			contentH - list.height, scroll);
		if (rows.isEmpty())
		{
			SlopStyle.shadowText(g, small, data.playersLoaded() ? "Nobody is online." : "Waiting for the server...",
				list.x + 2, list.y + 14, SlopStyle.GREY);
			return "Online refreshes the list.";
		}
		Shape old = g.getClip();
		g.clipRect(list.x, list.y, list.width, list.height);
		int rw = list.width - SlopStyle.SCROLLBAR_W - 2;
		for (int i = 0; i < rows.size(); i++)
		{
			AdminPanelData.PlayerRow p = rows.get(i);
			Rectangle r = new Rectangle(list.x, list.y + i * ROW_H - scroll, rw, ROW_H - 1);
			if (r.y + r.height < list.y || r.y > list.y + list.height)
			{
				continue;
			}
			// Names are compared by their key form, so a case difference still marks the row as
			// chosen.
			boolean chosen = selectedPlayer != null && AdminPanelData.key(selectedPlayer)
				.equals(AdminPanelData.key(p.name));
			boolean hot = r.contains(mouse) && list.contains(mouse);
			SlopStyle.box(g, r, chosen ? SlopStyle.ROW_SEL
				: hot ? SlopStyle.ROW_HOT : i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
			int by = SlopStyle.baseline(sm, r);
			// Where they are and their rate, right-aligned beside the name.
			String right = p.x + ", " + p.z
				+ (p.level != 0 ? ", " + p.level : "") + "   " + p.xpRate + "x   total " + p.total;
			// The right column is measured first so the name gets the rest, at least 30.
			int rwid = sm.stringWidth(right) + 8;
			String label = p.display.equalsIgnoreCase(p.name) ? p.display : p.display + " (" + p.name + ")";
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, label,
					Math.max(30, r.width - rwid - 8)),
				r.x + 4, by, chosen ? SlopStyle.GOLD : SlopStyle.WHITE);
			SlopStyle.shadowText(g, small, right, r.x + r.width - rwid + 4, by, SlopStyle.GREY);
			Rectangle visible = r.intersection(list);
			if (!visible.isEmpty())
			{
				String name = p.name;
				building.add(new Target(visible, () -> pickPlayer(name), null, "player:" + p.name));
			}
		}
		g.setClip(old);
		SlopStyle.scrollbar(g, list, contentH, scroll, false);
		return rows.size() + " online. Click one to choose them; Find looks up anyone, offline too.";
	}

	private String drawPlayerActions(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		int third = (body.width - 8) / 3;
		int yy = body.y;
		// Go to, Bring here, and Kick, which takes a second click.
		Rectangle go = new Rectangle(body.x, yy, third, 20);
		// The three action buttons split the width in thirds, with Kick taking the remainder.
		btn(g, go, "Go to", SlopStyle.ORANGE, go.contains(mouse), () -> playerCommand("goto", ""));
		Rectangle bring = new Rectangle(body.x + third + 4, yy, third, 20);
		btn(g, bring, "Bring here", SlopStyle.ORANGE, bring.contains(mouse), () -> playerCommand("bring", ""));
		// Kick shows "Really kick?" for 3 seconds after the first click.
		boolean armed = System.currentTimeMillis() < kickArmedUntil;
		Rectangle kick = new Rectangle(body.x + (third + 4) * 2, yy,
			body.width - (third + 4) * 2, 20);
		btn(g, kick, armed ? "Really kick?" : "Kick",
			armed ? SlopStyle.BAD : SlopStyle.WHITE, kick.contains(mouse), this::kickPlayer);
		yy += 28;

		// Rates: XP rate and Renown rate side by side.
		int labelW = 48, setW = 74;
		SlopStyle.shadowText(g, small, "Rates", body.x, SlopStyle.baseline(sm,
			new Rectangle(body.x, yy, 1, FIELD_H)), SlopStyle.GOLD);
		// The two rate boxes share what remains after the 48-pixel label and the 74-pixel button;
		// the Renown box below spans both.
		int boxW = (body.width - labelW - setW - 12) / 2;
		textBox(g, new Rectangle(body.x + labelW, yy, boxW, FIELD_H), playerXpRate);
		textBox(g, new Rectangle(body.x + labelW + boxW + 4, yy, boxW, FIELD_H), playerRenownRate);
		Rectangle setR = new Rectangle(body.x + body.width - setW, yy, setW, FIELD_H);
		btn(g, setR, "Set rates", SlopStyle.ORANGE, setR.contains(mouse), this::setPlayerRates);
		yy += FIELD_H + 4;

		// Renown is given exactly, without the Renown rate.
		SlopStyle.shadowText(g, small, "Renown", body.x, SlopStyle.baseline(sm,
			new Rectangle(body.x, yy, 1, FIELD_H)), SlopStyle.GOLD);
		textBox(g, new Rectangle(body.x + labelW, yy, boxW * 2 + 4, FIELD_H), playerRenown);
		Rectangle giveR = new Rectangle(body.x + body.width - setW, yy, setW, FIELD_H);
		btn(g, giveR, "Give Renown", SlopStyle.ORANGE, giveR.contains(mouse), this::givePlayerRenown);
		yy += FIELD_H + 8;

		List<String> notes = SlopStyle.wrap(g, small,
			"XP rate 0.1 to 200; Renown rate 0.5 to 100, or auto to follow the XP rate (empty keeps theirs)."
			+ " Renown is given exactly, without their rate. Kick takes a second click.",
			body.width, 4);
		for (String line : notes)
		{
			// Note lines stop once a line would pass the bottom of the body.
			if (yy + 12 > body.y + body.height)
			{
				break;
			}
			SlopStyle.shadowText(g, small, line, body.x, yy + sm.getAscent(), SlopStyle.GREY);
			yy += sm.getHeight();
		}
		return "Every action on a player is written to the audit log with your name.";
	}

	private String drawPlayerStats(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		// The chosen skill, a level box with Set level, and an exact XP box with Set XP.
		int fx = body.x;
		// The same layout as the Skills tab, with a narrower level box, plus an exact XP box and
		// Set XP after it.
		SlopStyle.shadowText(g, small, SKILLS[selectedSkill][1], fx,
			SlopStyle.baseline(sm, new Rectangle(fx, body.y, 1, FIELD_H)), SlopStyle.GOLD);
		fx += sm.stringWidth("Construction") + 10;
		textBox(g, new Rectangle(fx, body.y, 40, FIELD_H), playerLevel);
		fx += 40 + 4;
		Rectangle set = new Rectangle(fx, body.y, 64, FIELD_H);
		btn(g, set, "Set level", SlopStyle.ORANGE, set.contains(mouse), this::setPlayerLevel);
		fx += 64 + 4;
		// The XP box takes what is left after 58 pixels for Set XP, at least 50; the button then
		// takes the rest, at least 40.
		int xpBoxW = Math.max(50, body.x + body.width - fx - 54 - 4);
		textBox(g, new Rectangle(fx, body.y, xpBoxW, FIELD_H), playerXp);
		Rectangle setXp = new Rectangle(fx + xpBoxW + 4, body.y,
			Math.max(40, body.x + body.width - fx - xpBoxW - 4), FIELD_H);
		btn(g, setXp, "Set XP", SlopStyle.ORANGE, setXp.contains(mouse), this::setPlayerXp);

		int ly = body.y + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		List<String> labels = new ArrayList<>();
		for (String[] s : SKILLS)
		{
			labels.add(s[1]);
		}
		// Picking a cell only changes the skill; Set level and Set XP read it when pressed.
		drawGrid(g, list, labels, selectedSkill, mouse, i -> selectedSkill = i);
		return "Pick a skill: Set level (1-" + data.levelCap() + ") or Set XP (exact; the level follows).";
	}

	private String drawPlayerView(Graphics2D g, Rectangle body, Point mouse)
	{
		FontMetrics sm = g.getFontMetrics(small);
		int third = (body.width - 8) / 3;
		for (int i = 0; i < VIEW_KINDS.length; i++)
		{
			// Three tabs in thirds, with the last taking the remainder; each click asks the server
			// again.
			Rectangle r = new Rectangle(body.x + i * (third + 4), body.y,
				i == 2 ? body.width - (third + 4) * 2 : third, FIELD_H);
			int idx = i;
			SlopStyle.tab(g, small, r, VIEW_LABELS[i], i == viewKind, r.contains(mouse));
			building.add(new Target(r, () -> viewPlayer(idx), null, VIEW_LABELS[i]));
		}

		int ly = body.y + FIELD_H + 4;
		Rectangle list = new Rectangle(body.x, ly, body.width, body.y + body.height - ly);
		listArea = list;
		// Only the container asked for, of the player shown, counts as an answer.
		boolean shown = viewKind >= 0 && data.viewLoaded()
			&& data.viewKind().equals(VIEW_KINDS[viewKind])
			&& AdminPanelData.key(data.viewName()).equals(AdminPanelData.key(selectedPlayer));
		// The items show only when data holds the kind last asked for, for the selected player;
		// anything else counts as still waiting.
		List<AdminPanelData.ViewItem> rows = shown ? data.viewItems() : new ArrayList<>();
		contentH = rows.size() * ROW_H;
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - list.height)));
		scroll = PhoneTouch.list("admin.list", list, null,
			contentH - list.height, scroll);
		if (!shown)
		{
			// Before any tab is picked it asks for a pick; after one, it waits for the matching
			// answer.
			SlopStyle.shadowText(g, small, viewKind < 0 ? "Pick Inventory, Equipment or Bank."
				: "Waiting for the server...", list.x + 2, list.y + 14, SlopStyle.GREY);
			return "View shows what they hold now (offline: what was saved at their last logout).";
		}
		// A loaded but empty container says so, and the list code below draws no rows.
		if (rows.isEmpty())
		{
			SlopStyle.shadowText(g, small, "Empty.", list.x + 2, list.y + 14, SlopStyle.GREY);
		}
		Shape old = g.getClip();
		g.clipRect(list.x, list.y, list.width, list.height);
		int rw = list.width - SlopStyle.SCROLLBAR_W - 2;
		for (int i = 0; i < rows.size(); i++)
		{
			AdminPanelData.ViewItem it = rows.get(i);
			Rectangle r = new Rectangle(list.x, list.y + i * ROW_H - scroll, rw, ROW_H - 1);
			if (r.y + r.height < list.y || r.y > list.y + list.height)
			{
				continue;
			}
			SlopStyle.box(g, r, i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
			int tx = r.x + 4;
			BufferedImage img = icons.apply(it.id);
			if (img != null)
			{
				// The icon is scaled to at most 30 high while keeping its shape: a 36 by 32 image
				// in a 21-high row draws 19 high and 36 * 19 / 32 = 21 wide.
				int ih = Math.min(r.height - 2, 30);
				// Max(1, ...) keeps a zero-height image from dividing by zero and a thin one from
				// vanishing.
				int iw = Math.max(1, img.getWidth() * ih / Math.max(1, img.getHeight()));
				g.drawImage(img, r.x + 2, r.y + (r.height - ih) / 2, iw, ih, null);
				tx = r.x + 4 + iw + 2;
			}
			// The count is grouped in thousands using the default locale, such as 1,234,567.
			String count = String.format("%,d", it.count);
			int cw = sm.stringWidth(count) + 8;
			int by = SlopStyle.baseline(sm, r);
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, it.name,
					Math.max(20, r.x + r.width - tx - cw - 4)), tx, by, SlopStyle.WHITE);
			SlopStyle.shadowText(g, small, count, r.x + r.width - cw + 4, by, SlopStyle.GOLD);
		}
		g.setClip(old);
		SlopStyle.scrollbar(g, list, contentH, scroll, false);
		// The footer gives the pane, whose container it is, whether it is live or saved, and the
		// stack count.
		return VIEW_LABELS[viewKind] + " of " + data.viewName()
			+ (data.viewOnline() ? " (live)" : " (saved, offline)") + ": " + rows.size() + " stacks.";
	}

	// Utility needs no search, so its content is fixed rows rather than a results list.
	private String drawUtility(Graphics2D g, Rectangle body, Point mouse)
	{
		int half = (body.width - 4) / 2;
		int yy = body.y;
		// God mode's label and the command it sends both follow data.god(), so the button turns it
		// off when it is on.
		Rectangle god = new Rectangle(body.x, yy, half, 20);
		btn(g, god, data.god() ? "God mode: ON" : "God mode: off", data.god() ? SlopStyle.GOOD : SlopStyle.WHITE,
			god.contains(mouse), () -> sender.accept("admin god " + (data.god() ? "off" : "on")));
		Rectangle heal = new Rectangle(body.x + half + 4, yy, half, 20);
		btn(g, heal, "Heal all", SlopStyle.WHITE, heal.contains(mouse), () -> sender.accept("admin heal"));
		yy += 24;

		// The same two-click rule as Revoke and Kick, with the arming kept in clearArmedUntil.
		boolean armed = System.currentTimeMillis() < clearArmedUntil;
		Rectangle clear = new Rectangle(body.x, yy, half, 20);
		btn(g, clear, armed ? "Really clear it?" : "Clear inventory",
			armed ? SlopStyle.BAD : SlopStyle.WHITE, clear.contains(mouse), () ->
			{
				// Checked again at click time, because the armed flag above was read when the
				// frame was drawn.
				if (System.currentTimeMillis() < clearArmedUntil)
				{
					clearArmedUntil = 0;
					sender.accept("admin clear");
				}
				else
				{
					clearArmedUntil = System.currentTimeMillis() + 3000;
				}
			});
		yy += 32;

		final FontMetrics sm = g.getFontMetrics(small);
		SlopStyle.shadowText(g, small, "World tick speed", body.x, yy + 10, SlopStyle.GOLD);
		yy += 16;
		// The tick buttons split the width evenly, and the one equal to data.tickMs() draws
		// selected.
		int tw = (body.width - 4 * (TICKS.length - 1)) / TICKS.length;
		for (int i = 0; i < TICKS.length; i++)
		{
			Rectangle r = new Rectangle(body.x + i * (tw + 4), yy, tw, 20);
			int ms = TICKS[i];
			toggleTab(g, r, ms + " ms", data.tickMs() == ms, r.contains(mouse),
				() -> sender.accept("admin tick " + ms));
		}
		yy += 28;

		List<String> notes = SlopStyle.wrap(g, small,
			"God mode: every hit does 0 damage; hitpoints, prayer and run energy stay full until you log out."
			+ " A faster tick is refused on the main server while another player is online, and resets when you leave.",
			body.width, 4);
		for (String line : notes)
		{
			// Note lines stop once a line would pass the bottom of the body.
			if (yy + 12 > body.y + body.height)
			{
				break;
			}
			SlopStyle.shadowText(g, small, line, body.x, yy + sm.getAscent(), SlopStyle.GREY);
			yy += sm.getHeight();
		}
		return "Every action is logged on the server.";
	}

	// ---- Painters ----------------------------------------------------------------------

	// One search-result list, shared by the items, npcs and give panes. Rows are ROW_H tall
	// and scroll with the wheel; pick receives the clicked hit.
	private void drawHits(Graphics2D g, Rectangle area, List<AdminPanelData.Hit> hits, String empty,
						  boolean withIcon, Point mouse, Consumer<AdminPanelData.Hit> pick)
	{
		// The list claims the wheel for this frame.
		listArea = area;
		// A different list object from data, such as new results, sends the scroll back to the
		// top; the same object keeps its place.
		if (lastList != hits)
		{
			lastList = hits;
			scroll = 0;
		}
		contentH = hits.size() * ROW_H;
		// The offset is clamped to the list's length, then passed through PhoneTouch.list, whose
		// result becomes the offset.
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - area.height)));
		scroll = PhoneTouch.list("admin.list", area, null, contentH - area.height, scroll);
		if (hits.isEmpty())
		{
			SlopStyle.shadowText(g, small, empty, area.x + 2, area.y + 14, SlopStyle.GREY);
			return;
		}
		FontMetrics sm = g.getFontMetrics(small);
		Shape old = g.getClip();
		g.clipRect(area.x, area.y, area.width, area.height);
		int rw = area.width - SlopStyle.SCROLLBAR_W - 2;
		for (int i = 0; i < hits.size(); i++)
		{
			final AdminPanelData.Hit hit = hits.get(i);
			Rectangle r = new Rectangle(area.x, area.y + i * ROW_H - scroll, rw, ROW_H - 1);
			if (r.y + r.height < area.y || r.y > area.y + area.height)
			{
				continue;
			}
			// A row counts as hovered only when the mouse is also inside the list, so a clipped
			// row doesn't light up outside it.
			boolean hot = r.contains(mouse) && area.contains(mouse);
			SlopStyle.box(g, r, hot ? SlopStyle.ROW_HOT : i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT);
			int tx = r.x + 4;
			if (withIcon)
			{
				BufferedImage img = icons.apply(hit.id);
				if (img != null)
				{
					int ih = Math.min(r.height - 2, 30);
					// The same scaling as in the View pane: at most 30 high, keeping the image's
					// proportions.
					int iw = Math.max(1, img.getWidth() * ih / Math.max(1, img.getHeight()));
					g.drawImage(img, r.x + 2, r.y + (r.height - ih) / 2, iw, ih, null);
					tx = r.x + 4 + iw + 2;
				}
			}
			// The id sits right-aligned in gold.
			String id = String.valueOf(hit.id);
			int idw = sm.stringWidth(id) + 6;
			String name = SlopStyle.fit(g, small, hit.name, Math.max(20, r.x + r.width - tx - idw - 4));
			int by = SlopStyle.baseline(sm, r);
			SlopStyle.shadowText(g, small, name, tx, by, SlopStyle.WHITE);
			// The internal name, greyed after the display name, when it differs and there is room.
			int nameEnd = tx + sm.stringWidth(name) + 8;
			// The internal name is added only when it differs from the display name ignoring case
			// and more than 40 pixels are free before the id.
			int room = r.x + r.width - idw - nameEnd - 4;
			if (room > 40 && !hit.internal.equalsIgnoreCase(hit.name))
			{
				SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, hit.internal, room),
					nameEnd, by, SlopStyle.GREY);
			}
			SlopStyle.shadowText(g, small, id, r.x + r.width - idw + 3, by, SlopStyle.GOLD);
			Rectangle visible = r.intersection(area);
			if (!visible.isEmpty())
			{
				// The label "hit:" plus the id lets the row be found by clickLabel; the click
				// passes the hit to pick.
				building.add(new Target(visible, () -> pick.accept(hit), null, "hit:" + hit.id));
			}
		}
		g.setClip(old);
		SlopStyle.scrollbar(g, area, contentH, scroll, false);
	}

	private void drawGrid(Graphics2D g, Rectangle area, List<String> labels, int selected, Point mouse,
						  IntConsumer pick)
	{
		listArea = area;
		// One column per 100 pixels, at least two: a list 388 wide gets 3 columns.
		int cols = Math.max(2, area.width / 100);
		// The cell width leaves room for the scrollbar and 4-pixel gaps between columns.
		int cw = (area.width - SlopStyle.SCROLLBAR_W - 2 - 4 * (cols - 1)) / cols;
		// Rows are rounded up: 24 skills in 3 columns give 8 rows.
		int rows = (labels.size() + cols - 1) / cols;
		// Each row is a cell plus a 4-pixel gap, so 8 rows are 8 * (CELL_H + 4) tall.
		contentH = rows * (CELL_H + 4);
		scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - area.height)));
		scroll = PhoneTouch.list("admin.list", area, null,
			contentH - area.height, scroll);
		// Only the teleport presets can be empty, while they are still to come from the server.
		if (labels.isEmpty())
		{
			SlopStyle.shadowText(g, small, "Waiting for the server...", area.x + 2, area.y + 14, SlopStyle.GREY);
			return;
		}
		Shape old = g.getClip();
		g.clipRect(area.x, area.y, area.width, area.height);
		for (int i = 0; i < labels.size(); i++)
		{
			// Cells fill left to right and then down: with 3 columns, index 4 is in column 1 of
			// row 1.
			Rectangle r = new Rectangle(area.x + (i % cols) * (cw + 4),
				area.y + (i / cols) * (CELL_H + 4) - scroll, cw, CELL_H);
			// Cells wholly outside the list are skipped; the rest are clipped and only their
			// visible part is clickable.
			if (r.y + r.height < area.y || r.y > area.y + area.height)
			{
				continue;
			}
			int idx = i;
			boolean hot = r.contains(mouse) && area.contains(mouse);
			SlopStyle.tab(g, small, r, labels.get(i), i == selected, hot);
			Rectangle visible = r.intersection(area);
			if (!visible.isEmpty())
			{
				building.add(new Target(visible, () -> pick.accept(idx), null));
			}
		}
		g.setClip(old);
		SlopStyle.scrollbar(g, area, contentH, scroll, false);
	}
}
