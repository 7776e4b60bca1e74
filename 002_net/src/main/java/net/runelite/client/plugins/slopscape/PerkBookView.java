package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The perk book window, painted over the game canvas: the page list on the left, the open
 * page's perk cards in the middle, the selected perk's ranks, prices and buttons on the right,
 * and an action bar with a use button for every usable perk you own. It only builds perk, task
 * and chaos commands and hands them to {@link Actions}.
 */
public class PerkBookView
{
	/** Pseudo pages at the foot of the left column (account-wide, not page perks). */
	static final String TOGGLES = "#toggles";
	static final String SOURCES = "#sources";
	static final String TASKS = "#tasks";
	static final String CHAOS = "#chaos";

	/** #tasks shows the task catalog instead of your daily/weekly board. */
	private volatile boolean tasksCatalog;

	/** The order groups appear in the left column. */
	private static final List<String> GROUPS = Arrays.asList(
		"Combat", "Gathering", "Production", "Support", "Account");

	/** A click has to confirm within this window or it is read as a fresh first click. */
	private static final long CONFIRM_MS = 3000L;
	/** The book's title bar height. */
	private static final int BAR_H = 30;

	private final PerkBookData data;
	private final Actions actions;

	private final Font font;
	private final Font bold;
	private final Font small;

	private volatile boolean open;
	/** The page open in the middle column (or a pseudo page). */
	private volatile String pageKey;
	/** The perk selected in the middle column, if any. */
	private volatile String selected;
	private volatile int scroll;
	private volatile int leftScroll;
	/** Scroll the left column on the next paint so the open page is in view (set on navigation). */
	private volatile boolean reveal;
	/** The book frame in the last painted frame, for containment tests. */
	private volatile Rectangle bounds = new Rectangle();
	private volatile Rectangle centerArea = new Rectangle();
	private volatile Rectangle leftArea = new Rectangle();
	private volatile int maxScroll;
	private volatile int maxLeftScroll;
	/** Two-click confirmation: which action is armed, and when (System millis). */
	private volatile String armed;
	private volatile long armedAt;
	/** A message for the footer (progress of the last action). */
	private volatile String pending;

	/** The renown balance in the title bar; hovering it shows the renown breakdown. */
	private Rectangle walletRect = new Rectangle();

	/** Middle-column filter flags (bits), combined with a tier filter and the search box. */
	private static final int F_OWNED = 1;    //perks you already own
	private static final int F_BUY = 2;      //perks you could buy right now
	private static final int F_USABLE = 4;   //usable perks
	private static final int F_SOON = 8;     //coming-soon perks not yet built
	private static final int F_WISHED = 16;  //perks you starred

	private volatile int filterTiers; //bit t set when tier t is shown (0 = all tiers)
	private volatile int filterFlags;
	/**
	 * Per-page counts for the left column, cached against a state stamp so they are not
	 * rebuilt every paint: matching perks, buyable perks and matching perks whose name
	 * matches the search.
	 */
	private final Map<String, int[]> counts = new HashMap<>();
	private String countsKey = "";

	/** The page the refund confirmation popup is open for, or null when closed. */
	private volatile String respecPage;
	private volatile boolean refundAll;
	/** data.version() when the pending message was set (see {@link #drawFooter}). */
	private volatile int pendingVersion;
	/** The last chaos log received. */
	private volatile ChaosLogData chaos = new ChaosLogData();

	/** Back/forward page history for the mouse side buttons; the back list is bounded. */
	private final List<String> backPages = new ArrayList<>();
	private final List<String> forwardPages = new ArrayList<>();
	private static final int MAX_HISTORY = 30;
	/** The search box: case-insensitive, every word must match the perk's name or its
	 *  description; at most this many characters. */
	static final int MAX_SEARCH = 40;
	private volatile String search = "";
	/** True while the search box holds the keyboard. */
	private volatile boolean searchFocus;
	private volatile Rectangle searchRect = new Rectangle();

	/** Default and minimum book size. The book resizes by dragging the bottom-right grip; the
	 *  size is saved in the store. */
	static final int DEFAULT_W = 780;
	static final int DEFAULT_H = 510;
	static final int MIN_W = 700;
	static final int MIN_H = 420;
	private volatile int bookW = DEFAULT_W;
	private volatile int bookH = DEFAULT_H;
	/** Mouse position when the grip drag started; null when idle. */
	private volatile Point resizeFrom;
	private int resizeW;
	private int resizeH;
	/** The canvas size of the last paint, used to clamp a resize to the screen. */
	private int canvasW = Integer.MAX_VALUE;
	/**
	 * These stay at MAX_VALUE until the first paint, so a drag before any paint is bounded only by
	 * the minimum.
	 */
	private int canvasH = Integer.MAX_VALUE;
	private volatile Rectangle gripRect = new Rectangle();

	/** Page and perk glyphs; null until set, and every lookup tolerates nulls. */
	private volatile PerkGlyphData glyphData;
	private volatile PerkGlyphs glyphs;

	/** Row height of the left-column entries. */
	private static final int ENTRY_H = SlopStyle.row(18);

	/** The search box and filter chips are taller on the phone. */
	private static final int SEARCH_H = SlopStyle.PHONE ? 28 : 18;
	private static final int CHIP_H = SlopStyle.PHONE ? 30 : 16;

	/** Per-account persistence for the size, the wishlist and the loadouts. */
	private volatile Store store;
	private volatile Set<String> wished;
	private volatile int wishedRev;
	private volatile List<PerkBookLoadouts.Loadout> loadouts;
	/** In-book text entry for loadout names: Enter commits, Esc cancels. */
	private volatile int editMode; // 0 none, 1 save current as, 2 rename
	private volatile String editText = "";
	private volatile PerkBookLoadouts.Loadout editTarget;
	private volatile String loadoutNote = "";
	/** A loadout apply is ignored until this time (System millis). */
	private volatile long applyLock;

	/** Host persistence for the book's settings. */
	public interface Store
	{
		String get(String key);

		void set(String key, String value);
	}

	/** Outbound commands. */
	public interface Actions
	{
		void send(String command);
	}

	/** A clickable region painted this frame. */
	private static class Hit
	{
		final Rectangle r;
		final Runnable action;

		Hit(Rectangle r, Runnable action)
		{
			this.r = r;
			this.action = action;
		}
	}

	/**
	 * Click regions of the last finished paint. Paints fill {@link #building} and publish it
	 * when done, so a click never reads a half-filled list.
	 */
	private volatile List<Hit> hits = new ArrayList<>();
	private List<Hit> building = new ArrayList<>();
	/** Set when a click lands on the search box. */
	private volatile boolean keyboardAsked;

	public PerkBookView(PerkBookData data, Actions actions, Font font, Font bold, Font small)
	{
		this.data = data;
		this.actions = actions;
		this.font = font;
		this.bold = bold;
		this.small = small;
	}

	/** Sets the glyph mapping and the glyph drawer; the next paint uses them. */
	public void setGlyphs(PerkGlyphData data, PerkGlyphs glyphs)
	{
		this.glyphData = data;
		this.glyphs = glyphs;
	}

	public void setChaos(ChaosLogData chaos)
	{
		this.chaos = chaos;
	}

	/** Draws a glyph; null glyphs and a missing drawer are no-ops. */
	private void glyph(Graphics2D g, PerkGlyphData.Glyph glyph, int x, int y)
	{
		PerkGlyphs drawer = glyphs;
		if (drawer != null && glyph != null)
		{
			drawer.draw(g, glyph, x, y);
		}
	}

	/** A page's glyph, or null. */
	private PerkGlyphData.Glyph pageGlyph(String key)
	{
		PerkGlyphData d = glyphData;
		return d == null ? null : d.page(key);
	}

	/** A perk's glyph, or null. */
	private PerkGlyphData.Glyph perkGlyph(PerkBookData.PerkDef p)
	{
		PerkGlyphData d = glyphData;
		return d == null ? null : d.forPerk(p.id, p.page);
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
		if (open)
		{
			ModalArea.over(this, this::contains);
		}
		else
		{
			ModalArea.notOver(this);
		}
		// Both opening and closing reset the armed, edit, refund and resize state, so nothing
		// carries over between sessions of the book.
		armed = null;
		editMode = 0;
		loadoutNote = "";
		respecPage = null;
		refundAll = false;
		resizeFrom = null;
		//the search box takes the keyboard when the book opens
		searchFocus = open;
		if (!open)
		{
			// Closing drops the published regions and bounds, so a late click cannot run an action
			// from the last open frame.
			hits = new ArrayList<>();
			bounds = new Rectangle();
			backPages.clear();
			forwardPages.clear();
			keyboardAsked = false;
			ModalArea.hidden(this);
		}
	}

	/** The current search text. */
	public String search()
	{
		return search;
	}

	/** True while the search box takes the keyboard (not while a loadout name is typed). */
	public boolean isSearching()
	{
		return open && searchFocus && editMode == 0;
	}

	/** A click outside the book: the search box gives the keyboard back. */
	public void clickOutside()
	{
		searchFocus = false;
	}

	/** Empties the search box. */
	public void clearSearch()
	{
		search = "";
		scroll = 0;
	}

	/** A typed character for the search box; jumps to the page with the best matches. */
	public void searchTyped(char c)
	{
		// Only printable ASCII (32 to 126) is accepted, except '|', and at most MAX_SEARCH
		// characters. Other characters are ignored without a jump.
		if (c >= 32 && c < 127 && c != '|' && search.length() < MAX_SEARCH)
		{
			search = search + c;
			scroll = 0;
			jumpToMatch();
		}
	}

	/** Backspace removes one character, Ctrl+Backspace the whole text; true when consumed. */
	public boolean searchPressed(int keyCode, boolean ctrl)
	{
		if (keyCode == KeyEvent.VK_BACK_SPACE)
		{
			// Ctrl+Backspace clears the box, and Backspace on an empty box leaves it empty.
			// Neither jumps to a page.
			search = ctrl || search.isEmpty() ? "" : search.substring(0, search.length() - 1);
			scroll = 0;
			return true;
		}
		return false;
	}

	/** A right-click on the search box clears it; true when consumed. */
	public boolean rightClick(int x, int y)
	{
		if (open && searchRect.contains(x, y))
		{
			clearSearch();
			searchFocus = true;
			return true;
		}
		return false;
	}

	private String[] searchWords()
	{
		String q = search.trim().toLowerCase(Locale.ROOT);
		// An empty or blank search gives no words, so searchMatches passes every perk and
		// searchNameMatches passes none.
		return q.isEmpty() ? new String[0] : q.split("\\s+");
	}

	/** Every search word must appear in the perk's name or its description. */
	private boolean searchMatches(PerkBookData.PerkDef p)
	{
		String[] words = searchWords();
		if (words.length == 0)
		{
			return true;
		}
		// The name and the description are joined with a space, and the search words contain no
		// whitespace. A word therefore never matches across the join. A null description counts as
		// empty.
		String hay = (p.name + " " + (p.description == null ? "" : p.description))
			.toLowerCase(Locale.ROOT);
		for (String w : words)
		{
			if (!hay.contains(w))
			{
				return false;
			}
		}
		return true;
	}

	/** True when every search word appears in the perk's name. */
	private boolean searchNameMatches(PerkBookData.PerkDef p)
	{
		String[] words = searchWords();
		if (words.length == 0)
		{
			// With no search no perk is a name hit. The score and the sort then rest on the other
			// terms alone.
			return false;
		}
		String name = p.name.toLowerCase(Locale.ROOT);
		for (String w : words)
		{
			if (!name.contains(w))
			{
				return false;
			}
		}
		return true;
	}

	/** The jump score: name hits dominate, matching perks break ties. */
	private static long searchScore(int[] n)
	{
		// Name hits dominate the jump score. A page with one name hit and 3 matching perks scores
		// 1003, so it beats a page with no name hit and 40 matching perks, which scores 40.
		return n[2] * 1000L + n[0];
	}

	/**
	 * Opens the page with the best search score, unless the current page scores as well or
	 * nothing matches anywhere.
	 */
	private void jumpToMatch()
	{
		Map<String, int[]> c = counts();
		int[] here = pageKey == null ? null : c.get(pageKey);
		String best = null;
		long most = 0;
		for (PerkBookData.Page p : data.pages())
		{
			int[] n = c.get(p.key);
			// The score must beat `most` strictly, and `most` starts at 0. A page that scores 0
			// never becomes the target, and on a tie the earlier page in catalog order wins.
			if (n != null && searchScore(n) > most)
			{
				best = p.key;
				most = searchScore(n);
			}
		}
		// On a pseudo page (no count entry) `here` is null, so the search jumps to any scoring
		// page. On a real page it moves only when the best page scores strictly higher.
		if (best != null && !best.equals(pageKey) && (here == null || searchScore(here) < most))
		{
			showPage(best);
		}
	}

	/** Restores a saved "width,height" size. */
	public void restoreSize(String size)
	{
		try
		{
			String[] f = size == null ? new String[0] : size.split(",");
			if (f.length == 2)
			{
				// Saved sizes are raised to the minimum but never lowered here; render clamps them
				// to the canvas. "900,600" gives 900x600 and "500,300" gives 700x420. Null, or a
				// value without exactly two fields, keeps the current size.
				bookW = Math.max(MIN_W, Integer.parseInt(f[0].trim()));
				bookH = Math.max(MIN_H, Integer.parseInt(f[1].trim()));
			}
		}
		catch (NumberFormatException e)
		{
			// Any non-numeric field resets both sides to the default, even if the other side
			// parsed.
			bookW = DEFAULT_W;
			bookH = DEFAULT_H;
		}
	}

	/** True while the corner grip is being dragged. */
	public boolean isResizing()
	{
		return resizeFrom != null;
	}

	/** Resizes while the grip is held, from the size at press time, clamped between the
	 *  minimum and the canvas. */
	public void dragTo(int x, int y)
	{
		Point from = resizeFrom;
		if (from != null)
		{
			// The new size is the size at press time plus the total mouse delta, so repeated drag
			// events do not add up. The canvas minus 8 matches the 4 px margin render keeps on
			// each side.
			int[] s = SlopStyle.resized(resizeW, resizeH, x - from.x, y - from.y,
				true, MIN_W, MIN_H, canvasW - 8, canvasH - 8);
			bookW = s[0];
			bookH = s[1];
		}
	}

	/** Mouse release: saves the size when a resize ran. */
	public void endResize()
	{
		if (resizeFrom != null)
		{
			resizeFrom = null;
			Store s = store;
			if (s != null)
			{
				// Saved as "width,height", the format restoreSize reads back.
				s.set("size", bookW + "," + bookH);
			}
		}
	}

	public int bookWidth()
	{
		return bookW;
	}

	public int bookHeight()
	{
		return bookH;
	}

	/** The page open in the middle column (null before the first open). */
	public String pageKey()
	{
		return pageKey;
	}

	/** Shows a page in the middle column. */
	public void showPage(String key)
	{
		openPage(key);
	}

	/**
	 * Opens a page from the page list: the current page goes onto the back history and the
	 * forward history is cleared. Re-clicking the current page leaves the history alone.
	 */
	private void navigate(String key)
	{
		// The first page opened (pageKey null) and a re-click on the current page push nothing
		// onto the history.
		if (pageKey != null && !key.equals(pageKey))
		{
			backPages.add(pageKey);
			// Only the back list is bounded; the oldest entry is dropped beyond 30.
			if (backPages.size() > MAX_HISTORY)
			{
				backPages.remove(0);
			}
			forwardPages.clear();
		}
		openPage(key);
	}

	/** Switches the middle column to a page and drops the view's transient state; the
	 *  sources, chaos and tasks pages ask the server for their data. */
	private void openPage(String key)
	{
		pageKey = key;
		reveal = true;
		editMode = 0;
		loadoutNote = "";
		selected = null;
		scroll = 0;
		chaosTitleScroll = 0;
		armed = null;
		respecPage = null;
		refundAll = false;
		if (SOURCES.equals(key))
		{
			actions.send("tasks tab sources");
		}
		if (CHAOS.equals(key))
		{
			actions.send("chaos sync");
		}
		if (TASKS.equals(key))
		{
			actions.send("tasks");
			if (tasksCatalog)
			{
				actions.send("tasks catalog");
			}
		}
	}

	/** Selects a perk for the detail column. */
	public void select(String perkId)
	{
		selected = perkId;
		armed = null;
	}

	public boolean contains(int x, int y)
	{
		return open && bounds.contains(x, y);
	}

	/**
	 * Back and forward through the page history with the mouse side buttons, over the open
	 * book only. While a refund confirmation is open, Back closes it instead. True when
	 * consumed.
	 */
	public boolean mouseNav(MouseEvent e)
	{
		int nav = SlopStyle.navButton(e);
		if (nav != 0 && contains(e.getX(), e.getY()))
		{
			// While a refund popup is open, Back only closes it and Forward does nothing. A side
			// button over the book is consumed even when the history is empty.
			boolean confirm = respecPage != null || refundAll;
			if (nav < 0 && confirm) //Back
			{
				closeRefundPage();
			}
			else if (nav < 0 && !backPages.isEmpty())
			{
				// openPage is used instead of navigate, so moving through the history does not
				// push onto it again or clear the forward list.
				forwardPages.add(pageKey);
				openPage(backPages.remove(backPages.size() - 1));
			}
			else if (nav > 0 && !confirm && !forwardPages.isEmpty()) //Forward
			{
				backPages.add(pageKey);
				openPage(forwardPages.remove(forwardPages.size() - 1));
			}
			return true;
		}
		return false;
	}

	/** A click at canvas coordinates; true when the book consumed it. */
	public boolean click(int x, int y)
	{
		if (!contains(x, y))
		{
			return false;
		}
		// Any click inside the book gives the keyboard back to the search box. keyboardAsked is
		// only set when the click lands on the box itself.
		searchFocus = true;
		keyboardAsked = searchRect.contains(x, y);
		//the resize grip starts a resize, except while a refund confirmation is open
		if (gripRect.contains(x, y) && respecPage == null && !refundAll)
		{
			// The grip is tested before the click regions. A resize from it would bypass the
			// popup's book-wide closer, so a grip press is refused while a refund popup is open.
			resizeFrom = new Point(x, y);
			// The drag starts from the painted size, not from bookW/bookH. On a small canvas the
			// painted size can be smaller than the stored one.
			resizeW = bounds.width;
			resizeH = bounds.height;
			return true;
		}
		List<Hit> list = hits;
		// Regions are stored in paint order, so walking backwards finds the one painted last,
		// which is on top.
		for (int i = list.size() - 1; i >= 0; i--) //topmost region wins
		{
			Hit h = list.get(i);
			if (h.r.contains(x, y))
			{
				h.action.run();
				return true;
			}
		}
		// Inside the book every click is consumed, even one that hits no region.
		return true; //consumed anyway; the book is modal
	}

	/** Mouse wheel at canvas coordinates: scrolls the pane under the mouse. */
	public boolean wheel(int x, int y, int rotation)
	{
		if (!contains(x, y))
		{
			return false;
		}
		// chaosTitleArea keeps the last chaos paint's rectangle after the user leaves that page.
		// That is why the chaos title pane is only tested while the chaos page is open.
		if (leftArea.contains(x, y))
		{
			// Each wheel notch moves 36 pixels. A negative rotation scrolls up, and clamp keeps
			// the result within 0..max.
			leftScroll = clamp(leftScroll + rotation * 36, 0, maxLeftScroll);
		}
		else if (CHAOS.equals(pageKey) && chaosTitleArea.contains(x, y))
		{
			//the chaos title list scrolls on its own
			chaosTitleScroll = clamp(chaosTitleScroll + rotation * 36, 0, chaosTitleMax);
		}
		else if (centerArea.contains(x, y))
		{
			scroll = clamp(scroll + rotation * 36, 0, maxScroll);
		}
		return true;
	}

	private static int clamp(int v, int lo, int hi)
	{
		return Math.max(lo, Math.min(hi, v));
	}

	/** A click region; later registrations win overlaps. Also offered to PhoneTouch. */
	private void hit(Rectangle r, Runnable action)
	{
		// Regions go into the list being built, never into the published one.
		building.add(new Hit(r, action));
		PhoneTouch.target(r);
	}

	/** Sends a server command and shows a pending message in the footer. */
	private void send(String command, String pendingText)
	{
		armed = null;
		pending = pendingText;
		// The footer keeps this message only while data.version() still equals this stamp. Any
		// data change replaces it with the last reply.
		pendingVersion = data.version();
		actions.send(command);
	}

	/** True when this action was armed recently enough to confirm now. */
	private boolean isArmed(String key)
	{
		// A second click must come within CONFIRM_MS (3000 ms) of arming. A later click counts as
		// a first click again and re-arms.
		return key.equals(armed) && System.currentTimeMillis() - armedAt < CONFIRM_MS;
	}

	private void arm(String key)
	{
		armed = key;
		armedAt = System.currentTimeMillis();
	}

	/** Paints the whole book. */
	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Point mouse)
	{
		render(g, canvasWidth, canvasHeight, null, mouse);
	}

	/** As above, with the enclosing area the phone layout places the book in. */
	public void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle area, Point mouse)
	{
		if (!open)
		{
			return;
		}
		// Each paint fills a fresh list. The clicks keep reading the previous published list until
		// this paint ends and swaps it in.
		building = new ArrayList<>();
		if (mouse == null)
		{
			// An off-canvas point makes every hover test below fail when no mouse position is
			// known.
			mouse = new Point(-1, -1);
		}
		canvasW = canvasWidth; //the resize clamp reads the last paint's canvas
		canvasH = canvasHeight;

		//the book's size clamped to the canvas and centred; the phone places it by ModalArea
		int w = Math.min(canvasWidth - 8, bookW);
		int h = Math.min(canvasHeight - 8, bookH);
		// The book is centred in what remains. On a 765x503 canvas with the default size it is
		// drawn at 757x495 from (4, 4). MIN_W and MIN_H are not applied here, so a very small
		// canvas gives a smaller book.
		int x0 = (canvasWidth - w) / 2;
		int y0 = (canvasHeight - h) / 2;
		if (SlopStyle.PHONE)
		{
			Rectangle pw = ModalArea.phoneWindow(area, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x0 = pw.x;
			y0 = pw.y;
			w = pw.width;
			h = pw.height;
		}
		bounds = new Rectangle(x0, y0, w, h);
		// The third argument is true when the book wants the keyboard: while a loadout name is
		// typed, or after the search box was clicked and still has focus.
		ModalArea.shown(this, bounds, editMode != 0 || (keyboardAsked && searchFocus));
		SlopStyle.window(g, bounds, BAR_H);

		//no page selected (or the selected one vanished from the catalog): open the first page
		if (pageKey == null
			|| (data.page(pageKey) == null && !TOGGLES.equals(pageKey)
				&& !SOURCES.equals(pageKey)
				&& !TASKS.equals(pageKey)
				&& !CHAOS.equals(pageKey)))
		{
			// Pseudo pages survive a catalog change. A real page that vanished falls back to the
			// first page, or to null when the catalog is empty.
			pageKey = data.pages().isEmpty() ? null : data.pages().get(0).key;
		}

		drawTitle(g, x0, y0, w, mouse);

		int top = y0 + BAR_H + 2;
		List<PerkBookData.PerkDef> usable = data.usableOwned();
		// The 30 px action bar exists only once the catalog has arrived.
		int barH = data.hasCatalog() ? 30 : 0;
		// The bottom of the columns: 24 px are left for the footer plus the action bar height.
		int bottom = y0 + h - 24 - barH;

		if (!data.hasCatalog())
		{
			text(g, font, "Waiting for the perk catalog from the server...", x0 + 20, top + 30, SlopStyle.WHITE);
			text(g, small, "It is sent at login; opening the book asks for it again (::perks all).",
				x0 + 20, top + 48, SlopStyle.GREY);
		}
		else
		{
			//the search box sits above the page list
			drawSearch(g, new Rectangle(x0 + 8, top, 138, SEARCH_H));
			drawLeft(g, x0 + 8, top + SEARCH_H + 4, 138, bottom - top - SEARCH_H - 4, mouse);

			int rightW = 204;
			int cx = x0 + 152;
			// The middle column width is the book minus the 152 px left column, the 204 px detail
			// column, 10 px of gaps and the scrollbar. At the default width of 780 that is 414
			// minus SCROLLBAR_W.
			int cw = (w - 152) - rightW - 10 - SlopStyle.SCROLLBAR_W;
			if (SOURCES.equals(pageKey))
			{
				// The pseudo pages have no detail column, so they take its width as well.
				drawSources(g, cx, top, (w - 152) - 4 - SlopStyle.SCROLLBAR_W, bottom - top);
			}
			else if (TASKS.equals(pageKey))
			{
				drawTasks(g, cx, top, (w - 152) - 4 - SlopStyle.SCROLLBAR_W, bottom - top, mouse);
			}
			else if (CHAOS.equals(pageKey))
			{
				drawChaos(g, cx, top, (w - 152) - 4 - SlopStyle.SCROLLBAR_W, bottom - top, mouse);
			}
			else
			{
				drawCenter(g, cx, top, cw, bottom - top, mouse);
				drawDetail(g, x0 + w - rightW - 8, top, rightW, bottom - top, mouse);
			}
		}

		if (barH > 0 && data.hasCatalog())
		{
			drawActionBar(g, x0 + 8, bottom + 4, w - 16, usable, mouse);
		}

		// The footer, grip, popup and tooltip run last in this order. The popup's regions are then
		// registered after everything else and win every overlap.
		drawFooter(g, x0, y0 + h - 22, w);

		//corner sizing grip, highlighted while hovered or dragged
		Rectangle gr = SlopStyle.gripBounds(bounds);
		SlopStyle.grip(g, bounds, resizeFrom != null || gr.contains(mouse));
		gripRect = gr;

		//modal refund confirmation (over everything, including the action bar)
		drawRespecPopup(g, mouse);
		//renown breakdown tooltip
		drawWalletTip(g, mouse);

		//publish the frame's click regions
		hits = building;
	}

	/** The search box, with a blinking caret while it has focus. */
	private void drawSearch(Graphics2D g, Rectangle r)
	{
		SlopStyle.field(g, r, searchFocus);
		String q = search;
		int ty = r.y + SlopStyle.rowPad(18, r.height) + 13;
		if (q.isEmpty())
		{
			text(g, small, searchFocus ? "Type to search perks" : "Search perks", r.x + 4, ty, SlopStyle.GREY);
		}
		else
		{
			//the text's tail is shown when it is wider than the box
			text(g, small, SlopStyle.fitLeft(g, small, q, r.width - 10), r.x + 4, ty, SlopStyle.WHITE);
		}
		// The caret blinks with a 500 ms half-period and is hidden while a loadout name holds the
		// keyboard.
		if (searchFocus && editMode == 0 && (System.currentTimeMillis() / 500) % 2 == 0)
		{
			// The caret sits after the text as drawn. When the text is cut to its tail, that is
			// the end of the cut text.
			int cx = r.x + 5
				+ (q.isEmpty() ? 0 : g.getFontMetrics(small)
					.stringWidth(SlopStyle.fitLeft(g, small, q, r.width - 10)));
			g.setColor(SlopStyle.WHITE);
			g.drawLine(cx, r.y + 3, cx, r.y + r.height - 4);
		}
		searchRect = r;
		hit(r, () -> searchFocus = true);
	}

	/**
	 * The bottom strip: Refund All on the right and one use button per usable perk you own,
	 * as many as fit.
	 */
	private void drawActionBar(Graphics2D g, int x, int y, int w, List<PerkBookData.PerkDef> usable, Point mouse)
	{
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, y - 1, w, 24);

		//refund-all sits at the right edge of the bar (greyed when you own nothing)
		int refundW = 84;
		Rectangle ra = new Rectangle(x + w - refundW, y, refundW, 22);
		boolean anyOwned = !data.ownedAll().isEmpty();
		button(g, ra, "Refund All", anyOwned ? SlopStyle.ORANGE : SlopStyle.GREY, anyOwned && ra.contains(mouse), small);
		if (anyOwned)
		{
			hit(ra, () ->
			{
				respecPage = null;
				// Refund All toggles its popup and clears any page respec, so only one popup kind
				// is open at a time.
				refundAll = !refundAll;
			});
		}
		// The use buttons only get the width left of the refund button and its 6 px gap.
		w -= refundW + 6;

		if (usable.isEmpty())
		{
			text(g, small, "No usable perks owned.", x + 4, y + 15, SlopStyle.GREY);
			return;
		}
		text(g, small, "USABLE", x + 4, y + 15, SlopStyle.ORANGE);
		//equal button widths between 60 and 170; only buttons that fit are painted
		int labelW = 46;
		int gap = 4;
		int n = usable.size();
		int avail = w - labelW - 4;
		// Button width example with 624 px available: 3 perks give (624 - 8) / 3 = 205, capped to
		// 170. 10 perks give (624 - 36) / 10 = 58, raised to 60, so the last buttons no longer
		// fit.
		int bw = Math.max(60, Math.min(170, (avail - gap * (n - 1)) / n));
		int bx = x + labelW;
		int shown = 0;
		for (PerkBookData.PerkDef p : usable)
		{
			// Painting stops at the first button that would overflow. The rest are counted into
			// "+N more".
			if (bx + bw > x + w)
			{
				break;
			}
			drawUseButton(g, new Rectangle(bx, y, bw, 22), p, true, small, mouse, null);
			bx += bw + gap;
			shown++;
		}
		if (shown < n)
		{
			text(g, small, "+" + (n - shown) + " more", x + w - 46, y + 15, SlopStyle.GREY);
		}
	}

	/**
	 * A use button: a pulsing gold frame when ready, a dark sweep from the right edge while
	 * cooling down. Narrow buttons drop the perk name from the label.
	 */
	private void drawUseButton(Graphics2D g, Rectangle r, PerkBookData.PerkDef p,
							   boolean withName, Font f, Point mouse, Rectangle clip)
	{
		int sec = data.readyInSec(p.id);
		boolean ready = sec <= 0;
		//hover and click are limited to the clip, so a scrolled-out button stays inert
		boolean hot = r.contains(mouse) && (clip == null || clip.contains(mouse));

		g.setColor(hot && ready ? SlopStyle.BTN_HOT : SlopStyle.BTN);
		g.fillRect(r.x, r.y, r.width, r.height);
		if (ready)
		{
			long t = System.currentTimeMillis();
			// The frame alpha swings between 90 and 170. One cycle of sin(t / 260) takes 2π·260,
			// about 1634 ms.
			int a = 90 + (int)(80 * (0.5 + 0.5 * Math.sin(t / 260.0)));
			g.setColor(SlopStyle.alpha(SlopStyle.GOLD, a));
			g.drawRect(r.x - 1, r.y - 1, r.width + 1, r.height + 1);
			g.drawRect(r.x - 2, r.y - 2, r.width + 3, r.height + 3);
			g.setColor(SlopStyle.alpha(SlopStyle.GOLD, a / 3));
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		else
		{
			//darkened from the right, shrinking as the cooldown runs out
			int total = Math.max(sec, data.cooldownTotal(p.id));
			// total is at least sec, so the sweep never exceeds the width. Example: width 54, 30 s
			// left of 120 s gives a 13 px dark strip. A cooling button always shows at least 1 px.
			int sweep = Math.max(1, Math.min(r.width, (int)((long) r.width * sec / Math.max(1, total))));
			g.setColor(SlopStyle.alpha(SlopStyle.SHADOW, 120));
			g.fillRect(r.x + r.width - sweep, r.y, sweep, r.height);
		}
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawLine(r.x, r.y, r.x + r.width - 1, r.y);
		g.drawLine(r.x, r.y, r.x, r.y + r.height - 1);
		g.setColor(SlopStyle.FRAME_OUT);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

		String state = ready ? "Use" : PerkBookData.cooldownText(sec);
		// Without the name, a button wider than 80 px says "Use <name>" or "Ready in …". A
		// narrower one shows only "Use" or the time left.
		String label = withName ? p.name + "  " + state
			: (r.width > 80 ? (ready ? ("Use " + p.name) : ("Ready in " + state)) : state);
		FontMetrics fm = g.getFontMetrics(f);
		String s = shorten(g, f, label, r.width - 6);
		text(g, f, s, r.x + (r.width - fm.stringWidth(s)) / 2,
			r.y + (r.height + fm.getAscent()) / 2 - 2, ready ? SlopStyle.GOLD : SlopStyle.GREY);

		// Outside any clip the whole button is live. When the button is fully scrolled out, the
		// intersection is empty and can never contain a click.
		Rectangle area = clip == null ? r : r.intersection(clip);
		if (ready)
		{
			hit(area, () -> send(PerkBookData.useCommand(p.id), "Using " + p.name + "..."));
		}
		else
		{
			// A cooling-down button still registers a region with an empty action. A click on it
			// then stops there and does not fall through to the card region beneath, which would
			// select the perk.
			hit(area, () -> {});
		}
	}

	/** Title bar: renown balance, page header, close box. */
	private void drawTitle(Graphics2D g, int x0, int y0, int w, Point mouse)
	{
		SlopStyle.title(g, font, "Perk book", new Rectangle(x0, y0, w, BAR_H), BAR_H);

		String renown = "Renown " + PerkBookData.num(data.balance());
		String page = pageHeader();
		FontMetrics fm = g.getFontMetrics(font);
		int total = fm.stringWidth(renown) + (page == null ? 0 : fm.stringWidth("  |  " + page));
		// The renown and page header are centred as one string, but never start closer than 90 px
		// to the book's left edge.
		int tx = x0 + Math.max(90, (w - total) / 2);
		text(g, font, renown, tx, y0 + 20, SlopStyle.GOLD);
		//hovering the balance shows the breakdown (drawWalletTip)
		walletRect = new Rectangle(tx - 3, y0 + 5, fm.stringWidth(renown) + 6, 19);
		if (page != null)
		{
			text(g, font, "  |  " + page, tx + fm.stringWidth(renown), y0 + 20, SlopStyle.WHITE);
		}

		Rectangle close = SlopStyle.closeBounds(new Rectangle(x0, y0, w, BAR_H), BAR_H);
		SlopStyle.closeBox(g, small, close, close.contains(mouse));
		hit(close, () -> setOpen(false));
	}

	/** The open page's header (name, prestige count and cap), or null when there is none. */
	private String pageHeader()
	{
		if (pageKey == null || TOGGLES.equals(pageKey) || SOURCES.equals(pageKey) || TASKS.equals(pageKey)
			|| CHAOS.equals(pageKey))
		{
			return null;
		}
		PerkBookData.Page page = data.page(pageKey);
		// Account pages show only their name. Other pages add the prestige count and the cap.
		if (page == null || "Account".equals(page.group))
		{
			return page == null ? null : page.name;
		}
		PerkBookData.PageInfo info = data.pageInfo(pageKey);
		return page.name + ": prestige " + info.prestiges + " | cap " + info.cap;
	}

	/** The renown breakdown under the balance: balance, lifetime, rate and the next gate. */
	private void drawWalletTip(Graphics2D g, Point mouse)
	{
		if (!open || !walletRect.contains(mouse))
		{
			return;
		}
		List<String> lines = new ArrayList<>();
		lines.add("Renown to spend: " + PerkBookData.num(data.balance()));
		lines.add("Earned in all: " + PerkBookData.num(data.lifetime())
			+ " (buying and refunding never change it)");
		lines.add("Renown rate: " + data.renownRate() + " (your XP rate is " + data.xpRate()
			+ "; a lower XP rate pays more)");
		// A gate of 0 means every gate is passed. Otherwise the distance still to go is the gate
		// minus lifetime renown.
		int gate = data.nextGate();
		lines.add(gate == 0 ? "Every perk gate is passed."
			: "Next gate: " + PerkBookData.num(gate) + " earned, "
			+ PerkBookData.num(gate - data.lifetime()) + " to go.");
		SlopStyle.tooltip(g, small, lines, null, walletRect.x, walletRect.y + walletRect.height + 4,
			bounds.x + bounds.width, bounds.y + bounds.height);
	}

	/** The page list of the left column, grouped, followed by the account views. */
	private void drawLeft(Graphics2D g, int x, int y, int w, int h, Point mouse)
	{
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, y, w, h);
		leftArea = new Rectangle(x, y, w, h);

		//group the catalog pages (server order preserved within a group)
		Map<String, List<PerkBookData.Page>> byGroup = new LinkedHashMap<>();
		// The map is seeded in GROUPS order, so the known groups keep a fixed order. Unknown
		// groups follow in first-seen order, and empty groups are skipped when drawing.
		for (String group : GROUPS)
		{
			byGroup.put(group, new ArrayList<>());
		}
		for (PerkBookData.Page p : data.pages())
		{
			byGroup.computeIfAbsent(p.group, k -> new ArrayList<>()).add(p);
		}

		//total content height (headings + rows + the account views), for the scrolling
		int row = 14;
		int total = 0;
		for (List<PerkBookData.Page> list : byGroup.values())
		{
			// A non-empty group takes a 14 px heading, one row per page and a 2 px gap. This must
			// match the drawing loop below, or the scroll limit is off.
			total += list.isEmpty() ? 0 : row + list.size() * ENTRY_H + 2;
		}
		// The account views take a heading, four entries and a 4 px tail.
		total += row + ENTRY_H * 4 + 4;

		// The list is clamped again on every paint because the pages can shrink under the current
		// scroll.
		maxLeftScroll = Math.max(0, total - h + 4);
		leftScroll = clamp(leftScroll, 0, maxLeftScroll);
		leftScroll = PhoneTouch.list("perk.pages", leftArea, null, maxLeftScroll, leftScroll);
		Shape oldClip = g.getClip();
		g.clipRect(x, y, w, h);

		int cy = y + 2 - leftScroll;
		for (Map.Entry<String, List<PerkBookData.Page>> e : byGroup.entrySet())
		{
			if (e.getValue().isEmpty())
			{
				continue;
			}
			text(g, small, e.getKey().toUpperCase(), x + 4, cy + 11, SlopStyle.ORANGE);
			cy += row;
			for (PerkBookData.Page p : e.getValue())
			{
				// counts() only rebuilds when the stamp changes, so calling it once per row is
				// cheap.
				int[] c = counts().get(p.key);
				//the count shows the matching perks under filters, the buyable ones otherwise
				drawPageEntry(g, x, cy, w, ENTRY_H,
					p.key, p.name, c == null ? 0 : (filtersActive() ? c[0] : c[1]),
					c != null && c[1] > 0, mouse);
				cy += ENTRY_H;
			}
			cy += 2;
		}

		text(g, small, "ACCOUNT VIEWS", x + 4, cy + 11, SlopStyle.ORANGE);
		cy += row;
		int[] tc = counts().get(TOGGLES);
		// Under a filter the toggles entry shows its matching count. Otherwise it shows how many
		// toggles you own.
		drawPageEntry(g, x, cy, w, ENTRY_H, TOGGLES, "My toggles",
			filtersActive() && tc != null ? tc[0] : data.ownedToggles().size(), false, mouse);
		cy += ENTRY_H;
		drawPageEntry(g, x, cy, w, ENTRY_H, SOURCES, "Sources", -1, false, mouse);
		cy += ENTRY_H;
		//-1 hides the count until the task sets arrive
		drawPageEntry(g, x, cy, w, ENTRY_H, TASKS, "Tasks",
			data.taskSets().isEmpty() ? -1 : data.tasksOpen(), false, mouse);
		cy += ENTRY_H;
		//unlocked bosses; -1 hides the count until the chaos log arrives
		ChaosLogData.Page chaosPage = chaos.page();
		int chaosOpen = 0;
		if (chaosPage != null)
		{
			for (ChaosLogData.Boss b : chaosPage.bosses)
			{
				// The chaos count is the number of bosses with at least one unlocked tier.
				chaosOpen += b.unlocked > 0 ? 1 : 0;
			}
		}
		drawPageEntry(g, x, cy, w, ENTRY_H, CHAOS, "Chaos log",
			chaosPage == null ? -1 : chaosOpen, false, mouse);

		g.setClip(oldClip);
		if (SlopStyle.PHONE && maxLeftScroll > 0)
		{
			SlopStyle.scrollbar(g, leftArea, h + maxLeftScroll, leftScroll, false);
		}
	}

	/** A tier, flag or search filter is set. */
	private boolean filtersActive()
	{
		return filterTiers != 0 || filterFlags != 0 || !search.trim().isEmpty();
	}

	/** Whether a perk passes the search, the tier filter and every set flag (flags AND together). */
	private boolean matches(PerkBookData.PerkDef p)
	{
		if (!searchMatches(p))
		{
			return false;
		}
		// Tier t uses bit 1 << t, so bit 0 is never set. Showing only T3 gives filterTiers 8, and
		// 0 shows every tier.
		if (filterTiers != 0 && (filterTiers & (1 << p.tier)) == 0)
		{
			return false;
		}
		int rank = data.rank(p.id);
		if ((filterFlags & F_OWNED) != 0 && rank <= 0)
		{
			return false;
		}
		// A null lock reason means buyable.
		if ((filterFlags & F_BUY) != 0 && data.lockReason(p) != null)
		{
			return false;
		}
		if ((filterFlags & F_USABLE) != 0 && !p.usable)
		{
			return false;
		}
		if ((filterFlags & F_WISHED) != 0 && !isWished(p.id))
		{
			return false;
		}
		//"Coming soon" keeps only perks not built yet that you do not own
		return (filterFlags & F_SOON) == 0 || (p.inactive && rank <= 0);
	}

	/** Cached counts per page key (and the toggles view), rebuilt only when the state stamp
	 *  changes. */
	private Map<String, int[]> counts()
	{
		// Every input of matches() and count() that can change is part of this stamp. That
		// includes wishedRev for the Wished flag. If a new input is added to those methods, it has
		// to be added here too, or the page counts go stale.
		String key = data.version() + ":" + filterTiers + ":" + filterFlags + ":" + wishedRev + ":"
			+ search.trim().toLowerCase(Locale.ROOT);
		if (!key.equals(countsKey))
		{
			// The counts are rebuilt for every page at once, not only for the open page.
			counts.clear();
			for (PerkBookData.Page p : data.pages())
			{
				counts.put(p.key, count(data.perksOf(p.key)));
			}
			// The toggles view is counted like a page, so its entry can show a filtered count.
			counts.put(TOGGLES, count(data.ownedToggles()));
			countsKey = key;
		}
		return counts;
	}

	/** index 0 = matching perks, 1 = buyable perks, 2 = matching perks whose name matches the
	 *  search. */
	private int[] count(List<PerkBookData.PerkDef> perks)
	{
		int[] c = new int[3];
		for (PerkBookData.PerkDef p : perks)
		{
			if (matches(p))
			{
				c[0]++;
				if (searchNameMatches(p))
				{
					c[2]++;
				}
			}
			// The buyable count ignores the filters and the search.
			if (data.lockReason(p) == null)
			{
				c[1]++;
			}
		}
		return c;
	}

	/** One left-column entry: glyph, name, a gold dot when something is buyable, and a
	 *  right-aligned count when `number` is not negative. */
	private void drawPageEntry(Graphics2D g, int x, int cy, int w, int row, String key, String name,
							   int number, boolean buyable, Point mouse)
	{
		Rectangle r = new Rectangle(x + 2, cy, w - 4, row);
		boolean sel = key.equals(pageKey);
		//rows scrolled out of the list must not react
		boolean hot = r.contains(mouse) && leftArea.contains(mouse);

		if (sel || hot)
		{
			g.setColor(sel ? SlopStyle.ROW_SEL : SlopStyle.ROW_HOT);
			g.fillRect(r.x, r.y, r.width, r.height);
		}
		//after navigation, scroll the open page into view if it is clipped
		if (sel && reveal)
		{
			reveal = false;
			// The scroll moves by the overshoot plus 2 px. Since this row is already drawn, the
			// new scroll only shows on the next paint. reveal is cleared the first time the open
			// page's row is drawn.
			if (r.y < leftArea.y)
			{
				leftScroll = Math.max(0, leftScroll - (leftArea.y - r.y) - 2);
			}
			else if (r.y + r.height > leftArea.y + leftArea.height)
			{
				leftScroll = Math.min(maxLeftScroll,
					leftScroll + (r.y + r.height - leftArea.y - leftArea.height) + 2);
			}
		}

		int ty = cy + SlopStyle.rowPad(18, row);
		glyph(g, pageGlyph(key), x + 9, ty + 1);
		text(g, font, name, x + 30, ty + 13, sel ? SlopStyle.WHITE : SlopStyle.YELLOW);

		if (buyable)
		{
			g.setColor(SlopStyle.GOLD);
			g.fillOval(x + 3, ty + 6, 5, 5);
		}
		if (number >= 0)
		{
			String n = String.valueOf(number);
			int nw = g.getFontMetrics(font).stringWidth(n);
			// On the phone the scrollbar overlays the list, so the count moves left by its width.
			text(g, font, n, x + w - 8 - nw - (SlopStyle.PHONE ? SlopStyle.SCROLLBAR_W : 0),
				ty + 13, number > 0 ? SlopStyle.GOOD : SlopStyle.GREY);
		}

		if (r.intersects(leftArea))
		{
			// The click region is cut to the visible part of the list, and a row scrolled fully
			// out gets none.
			hit(r.intersection(leftArea), () -> navigate(key));
		}
	}

	/** The open page's perks before filters (or every owned toggle). */
	private List<PerkBookData.PerkDef> currentPerks()
	{
		if (TOGGLES.equals(pageKey))
		{
			return data.ownedToggles();
		}
		return pageKey == null ? new ArrayList<>() : data.perksOf(pageKey);
	}

	/** Perks not built yet that you do not own. */
	private boolean comingSoon(PerkBookData.PerkDef p)
	{
		return p.inactive && data.rank(p.id) <= 0;
	}

	/** Card sort group: owned, then buyable, then locked, then coming soon. */
	private int group(PerkBookData.PerkDef p)
	{
		if (data.rank(p.id) > 0)
		{
			return 0;
		}
		if (comingSoon(p))
		{
			return 3;
		}
		return data.lockReason(p) == null ? 1 : 2;
	}

	/** The perks the middle column shows after filters; outside the toggles view sorted by
	 *  group, with name matches of the search first (stable: equal ranks keep catalog order). */
	private List<PerkBookData.PerkDef> filteredPerks()
	{
		List<PerkBookData.PerkDef> out = new ArrayList<>();
		for (PerkBookData.PerkDef p : currentPerks())
		{
			if (matches(p))
			{
				out.add(p);
			}
		}
		if (!TOGGLES.equals(pageKey))
		{
			Map<String, Integer> groups = new HashMap<>();
			for (PerkBookData.PerkDef p : out)
			{
				// The sort key is the card group (0 to 3) plus 10 when the name does not match the
				// search. Every name match comes first, each part sorted by group. A locked name
				// match (2) sorts before an owned non-match (10). With an empty search every perk
				// gets the same +10, so only the group orders.
				groups.put(p.id, group(p) + (searchNameMatches(p) ? 0 : 10));
			}
			// List.sort is stable, so perks with the same key keep the catalog order from
			// currentPerks.
			out.sort((a, b) -> Integer.compare(groups.get(a.id), groups.get(b.id)));
		}
		return out;
	}

	/** A slightly rotated COMING SOON stamp centred at (cx, cy). */
	private void stamp(Graphics2D g, int cx, int cy, Font f)
	{
		AffineTransform old = g.getTransform();
		//the stamp is drawn antialiased; the previous hint is restored after
		Object aa = g.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
		// The previous hint may be null; it is then restored as OFF.
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// -0.2 rad turns the stamp about 11.5° counter-clockwise around its centre.
		g.rotate(-0.2, cx, cy);
		FontMetrics fm = g.getFontMetrics(f);
		String s = "COMING SOON";
		int sw = fm.stringWidth(s);
		Color c = SlopStyle.alpha(SlopStyle.ORANGE, 215);
		//a translucent shade box behind the text
		g.setColor(SlopStyle.alpha(SlopStyle.SHADOW, 90));
		g.fillRect(cx - sw / 2 - 5, cy - fm.getAscent() - 2, sw + 10, fm.getAscent() + fm.getDescent() + 4);
		g.setColor(c);
		g.setStroke(new BasicStroke(2f));
		g.drawRect(cx - sw / 2 - 5, cy - fm.getAscent() - 2, sw + 10, fm.getAscent() + fm.getDescent() + 4);
		// The stroke is left at 1 px, not at whatever the caller had set.
		g.setStroke(new BasicStroke(1f));
		g.setFont(f);
		g.drawString(s, cx - sw / 2, cy);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			aa == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF : aa);
		g.setTransform(old);
	}

	private static final String[] TIER_LABELS = {"T1", "T2", "T3", "T4", "T5"};

	/** Chip padding, fitted to the strip width between 4 and 12 pixels. */
	private int chipPad = 12;

	/** The middle-column filter strip: tier chips, flag chips and a Clear chip while a filter
	 *  is set. */
	private void drawFilterStrip(Graphics2D g, int x, int y, int w, Point mouse)
	{
		String[] names = {"Owned", "Can buy", "Usable", "Coming soon", "Wished"};
		int[] bits = {F_OWNED, F_BUY, F_USABLE, F_SOON, F_WISHED};
		FontMetrics fm = g.getFontMetrics(small);

		//the room left over by the labels and gaps is split evenly across the chips
		int chips = TIER_LABELS.length + names.length + (filtersActive() ? 1 : 0);
		// The Clear chip and its label only count while a filter is set.
		int textW = filtersActive() ? fm.stringWidth("Clear") : 0;
		for (String t : TIER_LABELS)
		{
			textW += fm.stringWidth(t);
		}
		for (String n : names)
		{
			textW += fm.stringWidth(n);
		}
		// 3 px sit between chips, plus an extra 6 px between the tier and flag groups and an extra
		// 3 px before Clear.
		int gaps = 3 * (chips - 1) + 6 + (filtersActive() ? 3 : 0);
		// The spare width is split into padding per chip, between 4 and 12 px. Example: 400 px,
		// labels 250 px, 10 chips, 33 px of gaps gives (400 - 250 - 33) / 10 = 11.
		chipPad = Math.max(4, Math.min(12, (w - textW - gaps) / chips));

		int cx = x;
		for (int t = 1; t <= 5; t++)
		{
			int tier = t;
			// XOR toggles the tier's bit, so clicking a chip twice removes it again.
			cx += chip(g, cx, y, TIER_LABELS[t - 1], (filterTiers & (1 << t)) != 0, mouse,
				() -> filterTiers ^= 1 << tier) + 3;
		}
		cx += 6;
		for (int i = 0; i < names.length; i++)
		{
			int bit = bits[i];
			cx += chip(g, cx, y, names[i], (filterFlags & bit) != 0, mouse,
				() -> filterFlags ^= bit) + 3;
		}
		if (filtersActive())
		{
			cx += 3;
			chip(g, cx, y, "Clear", false, mouse, () ->
			{
				filterTiers = 0;
				filterFlags = 0;
				// Clear also empties the search, because filtersActive() counts the search as a
				// filter.
				search = ""; //Clear empties the search box too
				scroll = 0;
			});
		}
	}

	/** One toggle chip; returns its width for the caller's layout. */
	private int chip(Graphics2D g, int x, int y, String label, boolean on, Point mouse, Runnable toggle)
	{
		int cw = g.getFontMetrics(small).stringWidth(label) + chipPad;
		Rectangle r = new Rectangle(x, y, cw, CHIP_H);
		boolean hot = r.contains(mouse);
		g.setColor(on ? SlopStyle.ROW_SEL : (hot ? SlopStyle.BTN_HOT : SlopStyle.BTN));
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(on ? SlopStyle.ORANGE : SlopStyle.FRAME_OUT);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
		text(g, small, label, x + chipPad / 2, y + SlopStyle.rowPad(16, CHIP_H) + 12,
			on ? SlopStyle.WHITE : SlopStyle.YELLOW);
		hit(r, () ->
		{
			toggle.run();
			// Every chip click scrolls back to the top and drops an armed confirmation.
			scroll = 0;
			armed = null;
		});
		return cw;
	}

	/** The middle column: the page header with its prestige and respec buttons, the filter
	 *  strip, then the perk cards in three columns. */
	private void drawCenter(Graphics2D g, int x, int y, int w, int h, Point mouse)
	{
		List<PerkBookData.PerkDef> perks = filteredPerks();
		PerkBookData.Page page = data.page(pageKey == null ? "" : pageKey);
		String title = TOGGLES.equals(pageKey) ? "My toggles"
			: (page == null ? "" : page.name);

		glyph(g, pageGlyph(pageKey), x + 2, y + 1);
		text(g, bold, title, x + 22, y + 15, SlopStyle.ORANGE);
		//"5 of 120 match" under a filter, the plain count without
		String count = filtersActive()
			? perks.size() + " of " + currentPerks().size() + " match"
			: perks.size() + (perks.size() == 1 ? " perk" : " perks");
		text(g, small, count, x + 26 + g.getFontMetrics(bold).stringWidth(title), y + 15, SlopStyle.GREY);

		//prestige on every page outside the Account group; respec on every real page
		if (page != null && !"Account".equals(page.group))
		{
			// Prestige is 110 px at the right edge. Respec sits 114 px further left (110 plus a 4
			// px gap), or at the edge on Account pages, which have no prestige.
			drawPrestigeButton(g, x + w - 110, y + 1, 110, 18, page, mouse);
		}
		if (page != null)
		{
			int rx = x + w - 86 - ("Account".equals(page.group) ? 0 : 114);
			drawRespecButton(g, rx, y + 1, 86, 18, page, mouse);
		}

		drawFilterStrip(g, x, y + 23, w, mouse);

		int gy = y + 28 + CHIP_H;
		int gh = h - 28 - CHIP_H;
		centerArea = new Rectangle(x, gy, w, gh);
		int cols = 3;
		int gap = 6;
		int cardW = (w - gap * (cols - 1)) / cols;
		int cardH = 66;

		//the toggles view carries the loadouts panel above its cards
		int off = TOGGLES.equals(pageKey) ? loadoutsHeight() + gap : 0;
		// The loadouts panel on the toggles view scrolls with the cards, so its height is part of
		// the content.
		int rows = (perks.size() + cols - 1) / cols;
		// Example: 10 perks make 4 rows, 4 × 72 - 6 = 282 px. With a 300 px viewport there is
		// nothing to scroll.
		maxScroll = Math.max(0, off + rows * (cardH + gap) - gap - gh);
		scroll = clamp(scroll, 0, maxScroll);
		scroll = PhoneTouch.list("perk.center", centerArea,
			new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), maxScroll, scroll);
		Shape oldClip = g.getClip();
		g.clipRect(x, gy, w, gh);

		if (off > 0)
		{
			drawLoadouts(g, x, gy - scroll, w, mouse); //clipped and scrolled with the cards
		}
		if (perks.isEmpty())
		{
			text(g, font,
				!search.trim().isEmpty()
					? "No perk on this page matches \"" + search.trim() + "\" (the page list shows where)."
				: filtersActive() ? "No perk on this page matches the filters."
				: TOGGLES.equals(pageKey) ? "You own no perk that can be switched on and off."
				: "No perks here yet.",
				x + 6, gy + off + 20 - scroll, SlopStyle.GREY);
		}
		for (int i = 0; i < perks.size(); i++)
		{
			int cx = x + (i % cols) * (cardW + gap);
			int cy = gy + off + (i / cols) * (cardH + gap) - scroll;
			// Cards fully outside the viewport are not drawn, so they also register no region.
			if (cy + cardH < gy || cy > gy + gh) //scrolled out of view
			{
				continue;
			}
			drawCard(g, perks.get(i), cx, cy, cardW, cardH, mouse);
		}

		g.setClip(oldClip);
		if (maxScroll > 0)
		{
			SlopStyle.scrollbar(g,
				new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), gh + maxScroll, scroll, false);
		}
	}

	public void setStore(Store store)
	{
		this.store = store;
		wished = null;
		// Both are reloaded lazily from the new store the next time they are read.
		loadouts = null; //reloaded from the new store
	}

	/** The wishlisted perk ids, loaded from the store on first use. */
	private Set<String> wished()
	{
		Set<String> w = wished;
		if (w == null)
		{
			w = ConcurrentHashMap.newKeySet();
			Store s = store;
			String raw = s == null ? null : s.get("wished");
			if (raw != null)
			{
				// The stored value is comma-separated. Blank entries are skipped and each id is
				// trimmed.
				for (String id : raw.split(","))
				{
					if (!id.trim().isEmpty())
					{
						w.add(id.trim());
					}
				}
			}
			wished = w;
		}
		return w;
	}

	private boolean isWished(String id)
	{
		return wished().contains(id);
	}

	private void toggleWish(String id)
	{
		Set<String> w = wished();
		if (!w.remove(id))
		{
			w.add(id);
		}
		// Bumping the revision invalidates the cached counts, which depend on the Wished flag.
		wishedRev++;
		Store s = store;
		if (s != null)
		{
			// The ids are saved sorted, so the stored text does not depend on set order.
			s.set("wished", String.join(",", new TreeSet<>(w)));
		}
	}

	/** A 5-point star at (cx, cy): filled when `filled`, an outline otherwise. */
	private static void star(Graphics2D g, int cx, int cy, int r, boolean filled, boolean hot)
	{
		Polygon poly = new Polygon();
		// Ten points alternate between the outer radius and 0.42 of it. They start at the top
		// (-π/2) and are 36° apart.
		for (int i = 0; i < 10; i++)
		{
			double a = -Math.PI / 2 + i * Math.PI / 5;
			double rad = (i % 2 == 0) ? r : r * 0.42;
			poly.addPoint((int) Math.round(cx + Math.cos(a) * rad), (int) Math.round(cy + Math.sin(a) * rad));
		}
		if (filled)
		{
			g.setColor(SlopStyle.GOLD);
			g.fillPolygon(poly);
		}
		g.setColor(filled ? SlopStyle.FRAME_OUT : (hot ? SlopStyle.WHITE : SlopStyle.GREY));
		g.drawPolygon(poly);
	}

	/** The loadouts, parsed from the store on first use (PerkBookLoadouts owns the format). */
	private List<PerkBookLoadouts.Loadout> loadouts()
	{
		List<PerkBookLoadouts.Loadout> l = loadouts;
		if (l == null)
		{
			Store s = store;
			// The list is parsed once per store and then kept. Edits go to this list and are
			// written back by saveLoadouts.
			l = new CopyOnWriteArrayList<>(PerkBookLoadouts.parse(s == null ? "" : s.get("loadouts")));
			loadouts = l;
		}
		return l;
	}

	private void saveLoadouts()
	{
		Store s = store;
		if (s != null)
		{
			s.set("loadouts", PerkBookLoadouts.toJson(loadouts()));
		}
	}

	/** True while a loadout name is being typed on the toggles view; keys then go to
	 *  {@link #pressed} and {@link #typed}. */
	public boolean isEditing()
	{
		// A name is only edited on the toggles view. Elsewhere the keys go to the search box even
		// with editMode set.
		return open && editMode != 0 && TOGGLES.equals(pageKey);
	}

	/** Enter commits, Esc cancels, Backspace removes a character. */
	public void pressed(int keyCode)
	{
		if (keyCode == KeyEvent.VK_ENTER)
		{
			commitEdit();
		}
		else if (keyCode == KeyEvent.VK_ESCAPE)
		{
			editMode = 0;
			loadoutNote = "";
		}
		else if (keyCode == KeyEvent.VK_BACK_SPACE && !editText.isEmpty())
		{
			editText = editText.substring(0, editText.length() - 1);
		}
	}

	public void typed(char c)
	{
		// Names are printable ASCII without '"' or '\', at most 24 characters.
		if (c >= 32 && c < 127 && c != '"' && c != '\\' && editText.length() < PerkBookLoadouts.MAX_NAME)
		{
			editText = editText + c;
		}
	}

	private void beginEdit(int mode, PerkBookLoadouts.Loadout target)
	{
		// A save is refused when you own no toggles or when 12 loadouts exist already. A rename is
		// always allowed.
		if (mode == 1 && data.ownedToggles().isEmpty())
		{
			loadoutNote = "You own no toggles to save.";
			return;
		}
		if (mode == 1 && loadouts().size() >= PerkBookLoadouts.MAX_LOADOUTS)
		{
			loadoutNote = "At most 12 loadouts: delete one first.";
			return;
		}
		editMode = mode;
		editTarget = target;
		//a save suggests a free name; a rename starts from the old name
		editText = target == null ? PerkBookLoadouts.freeName(loadouts()) : target.name;
		loadoutNote = "";
		armed = null;
	}

	/** Saves or renames with the typed name, refusing empty and taken names. */
	private void commitEdit()
	{
		String name = PerkBookLoadouts.cleanName(editText);
		PerkBookLoadouts.Loadout target = editTarget;
		if (name.isEmpty())
		{
			loadoutNote = "Type a name first.";
			return;
		}
		// A rename excludes its own loadout, so keeping the same name is not read as taken.
		if (PerkBookLoadouts.nameTaken(loadouts(), name, editMode == 2 ? target : null))
		{
			loadoutNote = "A loadout called " + name + " exists.";
			return;
		}
		if (editMode == 1)
		{
			loadouts().add(PerkBookLoadouts.capture(name, data));
			say("Saved loadout " + name + " (" + data.ownedToggles().size() + " switches).");
		}
		else if (target != null)
		{
			// The rename changes the loadout in place. saveLoadouts then writes the whole list.
			target.name = name;
			say("Renamed to " + name + ".");
		}
		saveLoadouts();
		editMode = 0;
		loadoutNote = "";
	}

	/** Sets the footer message, stamped with the data version like a sent command. */
	private void say(String text)
	{
		pending = text;
		pendingVersion = data.version();
	}

	/** Applies a loadout: one toggle command per switch that differs from it. */
	private void applyLoadout(PerkBookLoadouts.Loadout l)
	{
		long now = System.currentTimeMillis();
		// For 1500 ms after an apply that sent switches, further applies are ignored.
		if (now < applyLock)
		{
			return; //a repeated click must not send the same switches again
		}
		// Only switches that differ from the loadout are sent, one toggle command each.
		List<String> ids = PerkBookLoadouts.changes(l, data);
		if (ids.isEmpty())
		{
			say(l.name + ": nothing to switch.");
			return;
		}
		applyLock = now + 1500L;
		armed = null;
		say("Applying " + l.name + ": " + ids.size() + (ids.size() == 1 ? " switch..." : " switches..."));
		for (String id : ids)
		{
			actions.send("perk toggle " + id);
		}
	}

	/** Height of the loadouts panel above the toggle cards (header + rows). */
	private int loadoutsHeight()
	{
		// Example with 3 loadouts while not editing: 26 + 3 × 22 + 4 = 96. An empty list still
		// reserves one 22 px row for its hint.
		return 26 + (editMode != 0 ? 22 : 0) + Math.max(1, loadouts().size()) * 22 + 4;
	}

	/** The loadouts panel atop the toggles view: save, list, apply, rename, delete. */
	private void drawLoadouts(Graphics2D g, int x, int y, int w, Point mouse)
	{
		List<PerkBookLoadouts.Loadout> list = loadouts();
		int h = loadoutsHeight();
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, y, w, h);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(x, y, w - 1, h - 1);

		int hy = y + 4;
		text(g, small, "LOADOUTS", x + 6, hy + 13, SlopStyle.ORANGE);
		int lw = g.getFontMetrics(small).stringWidth("LOADOUTS");
		String note = loadoutNote.isEmpty() ? (editMode != 0 ? "Enter saves, Esc cancels." : "Click one to set your switches.") : loadoutNote;
		// The note gets the width left of the heading and of the buttons: 108 px for Save current,
		// 130 for Save/Rename plus Cancel.
		text(g, small, shorten(g, small, note, w - lw - 12 - (editMode != 0 ? 130 : 108) - 12),
			x + 6 + lw + 10, hy + 13, loadoutNote.isEmpty() ? SlopStyle.GREY : SlopStyle.BAD);

		if (editMode == 0)
		{
			Rectangle save = new Rectangle(x + w - 108 - 4, hy, 108, 18);
			button(g, save, "Save current", SlopStyle.ORANGE, save.contains(mouse) && centerArea.contains(mouse), small);
			// The panel scrolls with the cards, so its buttons react only inside the visible
			// middle column.
			hit(save.intersection(centerArea), () -> beginEdit(1, null));
		}
		else //entry row: the name field plus Save/Rename and Cancel
		{
			Rectangle ok = new Rectangle(x + w - 126 - 4, hy, 62, 18);
			Rectangle cancel = new Rectangle(x + w - 62 - 4, hy, 62, 18);
			button(g, ok, editMode == 1 ? "Save" : "Rename", SlopStyle.GOOD, ok.contains(mouse) && centerArea.contains(mouse), small);
			button(g, cancel, "Cancel", SlopStyle.ORANGE, cancel.contains(mouse) && centerArea.contains(mouse), small);
			hit(ok.intersection(centerArea), this::commitEdit);
			hit(cancel.intersection(centerArea), () -> { editMode = 0; loadoutNote = ""; });
			Rectangle field = new Rectangle(x + 6, hy + 22, w - 12, 18);
			g.setColor(SlopStyle.LOCKED);
			g.fillRect(field.x, field.y, field.width, field.height);
			g.setColor(SlopStyle.ORANGE);
			g.drawRect(field.x, field.y, field.width - 1, field.height - 1);
			String shown = editText + ((System.currentTimeMillis() / 500) % 2 == 0 ? "|" : "");
			text(g, font, shown, field.x + 5, field.y + 14, SlopStyle.WHITE);
		}

		int ly = y + 26 + (editMode != 0 ? 22 : 0);
		if (list.isEmpty())
		{
			text(g, small, "No loadouts. Switch your toggles the way you want them, then Save current.",
				x + 8, ly + 14, SlopStyle.GREY);
			return;
		}
		int renW = 46;
		int delW = 40;
		for (PerkBookLoadouts.Loadout l : list)
		{
			// This counts how many of your owned toggles the loadout mentions. None gives "none of
			// yours", and a green frame needs at least one with nothing to switch.
			int mentioned = 0;
			for (PerkBookData.PerkDef p : data.ownedToggles())
			{
				if (l.switches.containsKey(p.id))
				{
					mentioned++;
				}
			}
			int todo = PerkBookLoadouts.changes(l, data).size();
			Rectangle apply = new Rectangle(x + 6, ly, w - 12 - renW - delW - 8, 20);
			boolean hotApply = apply.contains(mouse) && centerArea.contains(mouse);
			g.setColor(hotApply ? SlopStyle.BTN_HOT : SlopStyle.BTN);
			g.fillRect(apply.x, apply.y, apply.width, apply.height);
			g.setColor(mentioned > 0 && todo == 0 ? SlopStyle.GOOD : SlopStyle.FRAME_OUT);
			g.drawRect(apply.x, apply.y, apply.width - 1, apply.height - 1);

			String status = mentioned == 0 ? "none of yours" : (todo == 0 ? "all set" : todo + " to switch");
			Color statusColor = mentioned == 0 ? SlopStyle.GREY : (todo == 0 ? SlopStyle.GOOD : SlopStyle.WARN);
			int sw = g.getFontMetrics(small).stringWidth(status);
			text(g, font, shorten(g, font, l.name, apply.width - sw - 22), apply.x + 6, apply.y + 14, SlopStyle.WHITE);
			text(g, small, status, apply.x + apply.width - sw - 6, apply.y + 14, statusColor);
			hit(apply.intersection(centerArea), () -> applyLoadout(l));

			Rectangle ren = new Rectangle(apply.x + apply.width + 4, ly, renW, 20);
			button(g, ren, "Rename", SlopStyle.ORANGE, ren.contains(mouse) && centerArea.contains(mouse), small);
			hit(ren.intersection(centerArea), () -> beginEdit(2, l));

			Rectangle del = new Rectangle(ren.x + renW + 4, ly, delW, 20);
			button(g, del, "Delete", SlopStyle.BAD, del.contains(mouse) && centerArea.contains(mouse), small);
			hit(del.intersection(centerArea), () ->
			{
				// A delete takes effect at once, with no confirmation, and is saved straight away.
				loadouts().remove(l);
				saveLoadouts();
				say("Deleted loadout " + l.name + ".");
			});
			ly += 22;
		}
	}

	/** Opens (and toggles) the page's refund confirmation popup. */
	private void drawRespecButton(Graphics2D g, int x, int y, int w, int h,
								  PerkBookData.Page page, Point mouse)
	{
		boolean any = !data.ownedOn(page.key).isEmpty();
		Rectangle r = new Rectangle(x, y, w, h);
		button(g, r, "Respec page", any ? SlopStyle.ORANGE : SlopStyle.GREY, any && r.contains(mouse), small);
		if (any)
		{
			// The button opens this page's popup and closes it when it is already open. It has no
			// region while the page owns nothing.
			hit(r, () -> respecPage = page.key.equals(respecPage) ? null : page.key);
		}
	}

	/**
	 * The refund confirmation popup, for a page's respec or for Refund All: lists the refund
	 * set (the owned perks plus those that need them) with the Renown total, then Confirm and
	 * Cancel.
	 */
	private void drawRespecPopup(Graphics2D g, Point mouse)
	{
		boolean all = refundAll;
		String key = respecPage;
		if (key == null && !all)
		{
			return;
		}
		PerkBookData.Page page = all ? null : data.page(key);
		List<PerkBookData.PerkDef> owned = all ? data.ownedAll() : data.ownedOn(key);
		// The popup closes itself once there is nothing left to refund, for example after a refund
		// reply has emptied the owned list. The same happens when the page has left the catalog.
		if ((!all && page == null) || owned.isEmpty()) //nothing to refund: close quietly
		{
			respecPage = null;
			refundAll = false;
			return;
		}
		List<PerkBookData.PerkDef> set = data.refundSet(owned);

		int pw = 400;
		// At most 13 perks are listed. The rest collapse into a "+ N more" line.
		int shown = Math.min(set.size(), 13);
		List<String> totalLines = wrap(g, small, "Total: " + PerkBookData.num(data.refundTotal(set))
			+ " Renown back" + (all ? " from " + set.size() + (set.size() == 1 ? " perk." : " perks.") : "."),
			pw - 20);
		List<String> extraLines = new ArrayList<>();
		// The refund set grows beyond the owned list only when perks that need the owned ones are
		// added. Those extra perks are listed separately.
		if (set.size() > owned.size())
		{
			StringBuilder sb = new StringBuilder("Also removes perks that need them: ");
			int n = 0;
			for (PerkBookData.PerkDef d : set)
			{
				if (!owned.contains(d))
				{
					sb.append(n++ > 0 ? ", " : "").append(d.name);
				}
			}
			extraLines = wrap(g, small, sb + ".", pw - 20);
		}
		// Worked height with 20 perks (13 shown plus a "more" line), one total line and no extra
		// lines: 30 + 182 + 14 + 6 + 12 + 40 = 284.
		int ph = 30 + shown * 14 + (set.size() > shown ? 14 : 0) + 6
			+ totalLines.size() * 12 + extraLines.size() * 12 + 40;
		int px = bounds.x + (bounds.width - pw) / 2;
		// The popup stays at least 34 px below the book top, clear of the 30 px title bar.
		int py = bounds.y + Math.max(34, (bounds.height - ph) / 2);
		Rectangle box = new Rectangle(px, py, pw, ph);

		//a click outside the popup closes it; one inside it does nothing
		hit(new Rectangle(bounds), this::closeRefundPage);
		// This swallow region is registered after the book-wide closer just above it, so it wins
		// for clicks inside the popup. Confirm and Cancel are registered later still and win over
		// both.
		hit(box, () -> {});

		g.setColor(SlopStyle.FRAME_OUT);
		g.fillRect(px - 1, py - 1, pw + 2, ph + 2);
		g.setColor(SlopStyle.PANEL);
		g.fillRect(px, py, pw, ph);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(px + 2, py + 2, pw - 5, ph - 5);

		text(g, bold, all ? "Refund All: every perk you own comes back"
			: "Respec " + page.name + " page: refund everything below", px + 10, py + 20, SlopStyle.ORANGE);
		int cy = py + 34;
		FontMetrics fm = g.getFontMetrics(small);
		for (int i = 0; i < shown; i++)
		{
			PerkBookData.PerkDef d = set.get(i);
			int rank = data.rank(d.id);
			String right = PerkBookData.num(data.refundValue(d)) + " Renown";
			int rw = fm.stringWidth(right);
			text(g, small, shorten(g, small, d.name + (d.ranks > 1 ? " (rank " + rank + ")" : ""), pw - 40 - rw),
				px + 10, cy, SlopStyle.YELLOW);
			text(g, small, right, px + pw - 10 - rw, cy, SlopStyle.GOOD);
			cy += 14;
		}
		if (set.size() > shown)
		{
			text(g, small, "+ " + (set.size() - shown) + " more", px + 10, cy, SlopStyle.GREY);
			cy += 14;
		}
		cy += 6;
		for (String line : totalLines)
		{
			text(g, small, line, px + 10, cy, SlopStyle.WHITE);
			cy += 12;
		}
		for (String line : extraLines)
		{
			text(g, small, line, px + 10, cy, SlopStyle.WARN);
			cy += 12;
		}

		Rectangle yes = new Rectangle(px + 10, py + ph - 32, 180, 22);
		Rectangle no = new Rectangle(px + pw - 110, py + ph - 32, 100, 22);
		button(g, yes, all ? "Confirm Refund All" : "Confirm respec", SlopStyle.WARN, yes.contains(mouse), font);
		button(g, no, "Cancel", SlopStyle.ORANGE, no.contains(mouse), font);
		hit(yes, () ->
		{
			// The popup closes before the command goes out. `all` and `key` were captured at paint
			// time, so the later clear of respecPage does not change what is sent.
			closeRefundPage();
			if (all)
			{
				send("perk refundall", "Refunding every perk...");
			}
			else
			{
				send(PerkBookData.respecPageCommand(key), "Respeccing " + page.name + "...");
			}
		});
		hit(no, this::closeRefundPage);
	}

	private void closeRefundPage()
	{
		respecPage = null;
		refundAll = false;
	}

	/** The first click arms the page's prestige, a second one within CONFIRM_MS sends it. */
	private void drawPrestigeButton(Graphics2D g, int x, int y, int w, int h,
									PerkBookData.Page page, Point mouse)
	{
		// The key includes the page, so arming one page's prestige never confirms another page's.
		String key = "prestige:" + page.key;
		boolean confirm = isArmed(key);
		Rectangle r = new Rectangle(x, y, w, h);
		button(g, r, confirm ? "Confirm prestige" : "Prestige", confirm ? SlopStyle.WARN : SlopStyle.ORANGE,
			r.contains(mouse), small);
		hit(r, () ->
		{
			// The armed state is checked again at click time, because it may have expired between
			// this paint and the click.
			if (isArmed(key))
			{
				send("perk prestige " + page.key, "Prestiging " + page.name + "...");
			}
			else
			{
				arm(key);
			}
		});
	}

	/** One perk card in the grid; a click selects the perk for the detail column. */
	private void drawCard(Graphics2D g, PerkBookData.PerkDef p, int x, int y, int w, int h, Point mouse)
	{
		int rank = data.rank(p.id);
		String lock = data.lockReason(p);
		boolean owned = rank > 0;
		boolean buyable = lock == null;

		Rectangle r = new Rectangle(x, y, w, h);
		boolean hot = r.contains(mouse) && centerArea.contains(mouse);
		boolean sel = p.id.equals(selected);
		g.setColor(sel ? SlopStyle.ROW_SEL : (hot ? SlopStyle.ROW_HOT
			: (owned || buyable ? SlopStyle.ROW : SlopStyle.LOCKED)));
		g.fillRect(x, y, w, h);
		g.setColor(sel ? SlopStyle.ORANGE : SlopStyle.FRAME_OUT);
		g.drawRect(x, y, w - 1, h - 1);
		// The card region is registered first. The switch, the use button and the star are
		// registered later on the same card, so they win their overlaps.
		hit(r.intersection(centerArea), () -> select(p.id));

		boolean soon = comingSoon(p);
		glyph(g, perkGlyph(p), x + 4, y + 3);
		text(g, font, shorten(g, font, p.name, w - (soon ? 46 : 28)), x + 24, y + 14,
			owned ? SlopStyle.WHITE : (soon ? SlopStyle.GREY : SlopStyle.YELLOW));

		//sub-line: tier, ranks and capabilities; on the toggles view the page and tier
		String sub = "T" + p.tier + (p.ranks > 1 ? "  " + p.ranks + " ranks" : "")
			+ (p.toggleable ? "  toggle" : "") + (p.usable ? "  usable" : "")
			+ (p.lifetimeNeeded > 0 ? "  " + kilo(p.lifetimeNeeded) + " earned" : "");
		if (TOGGLES.equals(pageKey))
		{
			PerkBookData.Page page = data.page(p.page);
			sub = (page == null ? p.page : page.name) + "  T" + p.tier;
		}
		text(g, small, shorten(g, small, sub, w - 8), x + 4, y + 27, SlopStyle.GREY);

		//rank pips for ranked perks (filled in green up to the current rank)
		if (p.ranks > 1)
		{
			for (int i = 0; i < p.ranks; i++)
			{
				int px = x + 5 + i * 11;
				g.setColor(i < rank ? SlopStyle.GOOD : SlopStyle.FRAME_OUT);
				g.fillOval(px, y + 32, 8, 8);
				g.setColor(i < rank ? SlopStyle.FRAME_OUT : SlopStyle.GREY);
				g.drawOval(px, y + 32, 8, 8);
			}
		}

		//state line: the price of the next rank, the owned state, or why it is locked
		String state;
		Color color;
		if (buyable)
		{
			// A buyable card always prices the next rank.
			int next = rank + 1;
			state = (p.ranks > 1 ? "Buy rank " + next + ": " : "Buy: ") + PerkBookData.num(p.price(next)) + " Renown";
			color = SlopStyle.WHITE;
		}
		else if (owned && rank >= p.ranks)
		{
			state = p.ranks > 1 ? "Rank " + rank + "/" + p.ranks : "Owned";
			color = SlopStyle.GOOD;
		}
		else
		{
			// The lifetime-gate text replaces the lock reason while lifetime renown is short. This
			// does not apply to unbuilt perks.
			boolean gate = !p.inactive && data.lifetime() < p.lifetimeNeeded;
			String counter = owned ? "Rank " + rank + "/" + p.ranks + ", " : "";
			state = gate ? counter + PerkBookData.num(data.lifetime()) + " of "
				+ kilo(p.lifetimeNeeded) + " earned" : (counter + lock);
			color = SlopStyle.BAD;
		}
		// Coming soon overrides every other state line.
		if (soon)
		{
			state = isWished(p.id) ? "Coming soon, wished" : "Coming soon";
			color = SlopStyle.GREY;
		}
		// Room is left for the 40 px switch or the 58 px use button at the card's bottom right.
		int stateRoom = w - 8 - (p.toggleable && owned ? 40 : (data.isUsable(p) ? 58 : 0));
		text(g, small, shorten(g, small, state, stateRoom), x + 4, y + h - 8, color);

		//on/off switch for toggleable perks you own
		if (p.toggleable && owned)
		{
			boolean isOn = data.isOn(p.id);
			Rectangle sw = new Rectangle(x + w - 40, y + h - 20, 36, 15);
			SlopStyle.box(g, sw, isOn ? SlopStyle.dim(SlopStyle.GOOD) : SlopStyle.dim(SlopStyle.BAD));
			SlopStyle.centred(g, small, isOn ? "ON" : "OFF", sw, SlopStyle.WHITE);
			hit(sw.intersection(centerArea), () -> send("perk toggle " + p.id,
				"Switching " + p.name + (isOn ? " off..." : " on...")));
		}

		if (data.isUsable(p))
		{
			//above the switch, or at the bottom right when there is none
			int uy = p.toggleable ? y + h - 38 : y + h - 20;
			// On a toggle card the use button stacks above the switch.
			drawUseButton(g, new Rectangle(x + w - 58, uy, 54, 15), p, false, small, mouse, centerArea);
		}

		if (soon)
		{
			//the star in the top-right corner toggles the wish
			Rectangle starBox = new Rectangle(x + w - 20, y + 2, 18, 18);
			boolean wish = isWished(p.id);
			star(g, starBox.x + 9, starBox.y + 10, 7, wish, starBox.contains(mouse) && centerArea.contains(mouse));
			hit(starBox.intersection(centerArea), () -> toggleWish(p.id));
		}

		if (soon)
		{
			stamp(g, x + w / 2, y + h / 2 + 8, small); //stamped over the finished card
		}
	}

	/** Whole thousands as "10K", other numbers as PerkBookData.num formats them. */
	private static String kilo(int n)
	{
		// 10000 gives "10K", while 1500 or 999 go through PerkBookData.num.
		return n >= 1000 && n % 1000 == 0 ? (n / 1000) + "K" : PerkBookData.num(n);
	}

	/** The detail column: the selected perk's full information, or an account summary. */
	private void drawDetail(Graphics2D g, int x, int y, int w, int h, Point mouse)
	{
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, y, w, h);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(x, y, w - 1, h - 1);

		PerkBookData.PerkDef p = selected == null ? null : data.perk(selected);
		int tx = x + 6;
		int tw = w - 12;

		if (p == null)
		{
			int cy = y + 18;
			text(g, bold, "Perk details", tx, cy, SlopStyle.ORANGE);
			cy += 20;
			for (String line : wrap(g, font, "Click a perk card to see its ranks, prices and what it "
				+ "needs. Buy is one click. The switch on an owned card turns it on or off.", tw))
			{
				text(g, font, line, tx, cy, SlopStyle.WHITE);
				cy += 15;
			}
			cy += 8;
			text(g, small, "Renown: " + PerkBookData.num(data.balance()) + " to spend, "
				+ PerkBookData.num(data.lifetime()) + " earned", tx, cy, SlopStyle.GREY);
			cy += 13;
			text(g, small, "Renown per prestige: " + PerkBookData.num(data.renownPerPrestige()), tx, cy, SlopStyle.GREY);
			cy += 13;
			text(g, small, "Level ceiling: " + data.ceiling(), tx, cy, SlopStyle.GREY);
			return;
		}

		int rank = data.rank(p.id);
		PerkBookData.Page page = data.page(p.page);

		//action buttons pinned to the bottom
		int limit = drawDetailButtons(g, p, x, y, w, h, mouse);

		//the text is clipped above the buttons
		Shape oldClip = g.getClip();
		// The buttons were drawn first, so their top bounds the text. The clip height never goes
		// negative.
		g.clipRect(x + 1, y + 1, w - 2, Math.max(0, limit - y - 1));
		int cy = y + 16;

		glyph(g, perkGlyph(p), tx, cy - 12);
		for (String line : wrap(g, bold, p.name, tw - 22))
		{
			text(g, bold, line, tx + 22, cy, SlopStyle.ORANGE);
			cy += 15;
		}
		String info = (page == null ? p.page : page.name) + ", tier " + p.tier
			+ ", " + (p.ranks > 1 ? p.ranks + " ranks, " : "")
			+ (p.usable ? "usable" : (p.toggleable ? "toggle" : "passive"));
		text(g, small, shorten(g, small, info, tw), tx, cy, SlopStyle.GREY);
		cy += 16;

		for (String line : wrap(g, font, p.description == null ? "" : p.description, tw))
		{
			text(g, font, line, tx, cy, SlopStyle.WHITE);
			cy += 14;
		}
		cy += 6;

		//one price line per rank (with the state of each)
		text(g, small, "RANK", tx, cy, SlopStyle.ORANGE);
		text(g, small, "RENOWN", tx + 44, cy, SlopStyle.ORANGE);
		text(g, small, "STATE", tx + 104, cy, SlopStyle.ORANGE);
		cy += 13;
		for (int r = 1; r <= p.ranks; r++)
		{
			// Example for rank 2 of 4: ranks 1 and 2 are "owned", 3 is "next" and 4 is "after rank
			// 3".
			String st = r <= rank ? "owned" : (r == rank + 1 ? "next" : "after rank " + (r - 1));
			Color c = r <= rank ? SlopStyle.GOOD : (r == rank + 1 ? SlopStyle.WHITE : SlopStyle.GREY);
			text(g, small, String.valueOf(r), tx + 4, cy, c);
			text(g, small, PerkBookData.num(p.price(r)), tx + 44, cy, c);
			text(g, small, st, tx + 104, cy, c);
			cy += 13;
		}
		cy += 4;

		//requirements: the lifetime gate, the prerequisite perk, and whether it is built yet
		if (p.lifetimeNeeded > 0 || p.reqId != null || p.inactive)
		{
			text(g, small, "NEEDS", tx, cy, SlopStyle.ORANGE);
			cy += 13;
			if (p.lifetimeNeeded > 0)
			{
				boolean met = data.lifetime() >= p.lifetimeNeeded;
				text(g, small, shorten(g, small, PerkBookData.num(p.lifetimeNeeded) + " Renown earned"
						+ (met ? ": met" : ": you have " + PerkBookData.num(data.lifetime())), tw),
					tx, cy, met ? SlopStyle.GOOD : SlopStyle.BAD);
				cy += 13;
			}
			if (p.reqId != null)
			{
				PerkBookData.PerkDef req = data.perk(p.reqId);
				boolean met = data.rank(p.reqId) >= p.reqRank;
				String name = (req == null ? p.reqId : req.name) + (p.reqRank > 1 ? " rank " + p.reqRank : "");
				text(g, small, shorten(g, small, name + (met ? ": met" : ": not yet"), tw),
					tx, cy, met ? SlopStyle.GOOD : SlopStyle.BAD);
				cy += 13;
			}
			if (p.inactive)
			{
				stamp(g, tx + tw / 2, cy + 14, bold);
				cy += 30;
				text(g, small, "Not built yet: it cannot be bought.", tx, cy, SlopStyle.GREY);
				cy += 13;
			}
		}

		g.setClip(oldClip);
	}

	/** The action buttons, anchored to the detail column's bottom edge. Returns the y above
	 *  them (the content clip's lower bound). */
	private int drawDetailButtons(Graphics2D g, PerkBookData.PerkDef p, int x, int y, int w, int h, Point mouse)
	{
		int tx = x + 6;
		int tw = w - 12;
		int rank = data.rank(p.id);
		String lock = data.lockReason(p);

		// The buttons stack upward from 8 px above the bottom. Each is 22 px tall, with a 28 px
		// step.
		int cur = y + h - 8; //bottom anchor
		if (comingSoon(p))
		{
			boolean wish = isWished(p.id);
			Rectangle wr = new Rectangle(tx, cur - 22, tw, 22);
			button(g, wr, wish ? "Wished (click to remove)" : "Wish for this perk",
				wish ? SlopStyle.GOLD : SlopStyle.ORANGE, wr.contains(mouse), font);
			star(g, wr.x + 12, wr.y + 12, 6, wish, false);
			hit(wr, () -> toggleWish(p.id));
			cur -= 28;
		}
		if (data.isUsable(p))
		{
			drawUseButton(g, new Rectangle(tx, cur - 22, tw, 22), p, false, font, mouse, null);
			cur -= 28;
		}
		if (p.toggleable && rank > 0)
		{
			boolean isOn = data.isOn(p.id);
			Rectangle tr = new Rectangle(tx, cur - 22, tw, 22);
			button(g, tr, isOn ? "Turn off (now on)" : "Turn on (now off)",
				isOn ? SlopStyle.GOOD : SlopStyle.BAD, tr.contains(mouse), font);
			hit(tr, () -> send("perk toggle " + p.id, "Switching " + p.name + (isOn ? " off..." : " on...")));
			cur -= 28;
		}
		if (rank > 0)
		{
			Rectangle rr = new Rectangle(tx, cur - 22, tw, 22);
			button(g, rr, "Refund", SlopStyle.ORANGE, rr.contains(mouse), font);
			hit(rr, () -> send(PerkBookData.respecCommand(p.id), "Refunding " + p.name + "..."));
			// The refund text is placed directly above the Refund button.
			cur = note(g, wrap(g, small, refundText(p), tw), tx, cur - 22, SlopStyle.GREY);
		}
		Rectangle br = new Rectangle(tx, cur - 22, tw, 22);
		if (lock == null)
		{
			int next = rank + 1;
			int price = p.price(next);
			String label = (p.ranks > 1 ? "Buy rank " + next : "Buy")
				+ " (" + PerkBookData.num(price) + " Renown)";
			button(g, br, label, SlopStyle.WHITE, br.contains(mouse), font);
			hit(br, () -> send(PerkBookData.buyCommand(p.id), "Buying " + p.name + "..."));
			String after = "Renown after: " + PerkBookData.num(data.balance() - price) + ".";
			cur = note(g, wrap(g, small, after, tw), tx, cur - 22, SlopStyle.GREY);
		}
		else if (rank < p.ranks) //locked: the reason instead of a button
		{
			// Reached only while ranks remain. A maxed perk gets no buy or lock box.
			g.setColor(SlopStyle.LOCKED);
			g.fillRect(br.x, br.y, br.width, br.height);
			g.setColor(SlopStyle.FRAME_OUT);
			g.drawRect(br.x, br.y, br.width, br.height);
			// The lock reason goes inside the box when it fits. Otherwise the box says "Locked"
			// and the full reason is wrapped above it.
			boolean fits = g.getFontMetrics(small).stringWidth(lock) <= tw - 8;
			String s = fits ? lock : "Locked";
			text(g, small, s, br.x + (br.width - g.getFontMetrics(small).stringWidth(s)) / 2, br.y + 15, SlopStyle.BAD);
			cur -= 22;
			if (!fits)
			{
				cur = note(g, wrap(g, small, lock + ".", tw), tx, cur, SlopStyle.BAD);
			}
		}
		return cur;
	}

	/** Small lines ending at `bottom`; returns the y above them. */
	private int note(Graphics2D g, List<String> lines, int x, int bottom, Color color)
	{
		// Lines are 11 px apart, with 3 px under the last one. Two lines ending at 400 have
		// baselines 384 and 395 and return 369.
		int top = bottom - 3 - lines.size() * 11;
		for (int i = 0; i < lines.size(); i++)
		{
			text(g, small, lines.get(i), x, top + i * 11 + 9, color);
		}
		return top - 6;
	}

	/** What a refund of this perk (and of the perks that need it) returns. */
	private String refundText(PerkBookData.PerkDef p)
	{
		String s = "Refund returns "
			+ PerkBookData.num(data.refundTotal(data.refundSet(Collections.singletonList(p)))) + " Renown.";
		List<PerkBookData.PerkDef> deps = data.dependantsOf(p);
		if (!deps.isEmpty())
		{
			StringBuilder sb = new StringBuilder(" Also removes ");
			for (PerkBookData.PerkDef d : deps)
			{
				// " Also removes " is 14 characters long. A longer builder means a name was
				// already appended, so the first name gets no leading comma.
				sb.append(sb.length() > 14 ? ", " : "").append(d.name);
			}
			s += sb + ".";
		}
		return s;
	}

	/** The Sources page: the server's per-source totals, then this session's drops. */
	private void drawSources(Graphics2D g, int x, int y, int w, int h)
	{
		text(g, bold, "Sources of Renown", x + 2, y + 15, SlopStyle.ORANGE);
		String totals = PerkBookData.num(data.lifetime()) + " earned in all, "
			+ PerkBookData.num(data.balance()) + " to spend, Renown rate " + data.renownRate()
			+ " (XP rate " + data.xpRate() + ")";
		text(g, small, totals, x + 8 + g.getFontMetrics(bold).stringWidth("Sources of Renown"), y + 15, SlopStyle.GREY);

		//the lists scroll as a whole
		int gy = y + 24;
		int gh = h - 24;
		centerArea = new Rectangle(x, gy, w, gh);
		int row = 16;
		List<PerkBookData.Source> server = data.sources();
		Map<String, long[]> session = data.sessionSources();
		// The row count covers the heading, the server rows (at least one), two heading rows and
		// the session rows (at least one). 40 px more are added before comparing with the
		// viewport.
		int rows = 1 + Math.max(1, server.size()) + 2 + Math.max(1, session.size());
		maxScroll = Math.max(0, rows * row + 40 - gh);
		scroll = clamp(scroll, 0, maxScroll);
		scroll = PhoneTouch.list("perk.center", centerArea,
			new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), maxScroll, scroll);
		Shape oldClip = g.getClip();
		g.clipRect(x, gy, w, gh);
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, gy, w, gh);

		FontMetrics fm = g.getFontMetrics(small);
		int cy = gy + 14 - scroll;
		text(g, small, "EARNED SO FAR, BY SOURCE", x + 8, cy, SlopStyle.ORANGE);
		cy += row;
		if (server.isEmpty())
		{
			for (String line : wrap(g, small, "The per-source totals, rates and what is left in each "
					+ "(milestones, bosses, diaries, pets, the weekly sacrifice) are sent by the server "
					+ "once the Renown sources are switched on. Until then every source pays but is not listed here.", w - 24))
			{
				text(g, small, line, x + 8, cy, SlopStyle.GREY);
				cy += 12;
			}
			cy += row - 12;
		}
		else
		{
			for (PerkBookData.Source s : server)
			{
				String earned = PerkBookData.num(s.earned);
				text(g, font, shorten(g, font, s.label, w / 2 - 20), x + 8, cy, SlopStyle.YELLOW);
				text(g, small, earned, x + w / 2 + 40 - fm.stringWidth(earned), cy,
					s.earned > 0 ? SlopStyle.GOOD : SlopStyle.GREY);
				if (!s.note.isEmpty())
				{
					text(g, small, shorten(g, small, s.note, w / 2 - 70), x + w / 2 + 50, cy, SlopStyle.GREY);
				}
				cy += row;
			}
		}

		cy += 10;
		text(g, small, "THIS SESSION (FROM THE DROPS YOU SAW)", x + 8, cy, SlopStyle.ORANGE);
		cy += row;
		if (session.isEmpty())
		{
			text(g, small, "No Renown has dropped yet this session.", x + 8, cy, SlopStyle.GREY);
		}
		for (Map.Entry<String, long[]> e : session.entrySet())
		{
			// The first letter is upper-cased; an empty key stays empty.
			String label = e.getKey().isEmpty() ? e.getKey()
				: Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
			String amount = PerkBookData.num(e.getValue()[0]);
			text(g, font, shorten(g, font, label, w / 2 - 20), x + 8, cy, SlopStyle.YELLOW);
			text(g, small, amount, x + w / 2 + 40 - fm.stringWidth(amount), cy, SlopStyle.GOOD);
			// Index 0 is the renown amount and index 1 the number of drops.
			text(g, small, e.getValue()[1] + (e.getValue()[1] == 1 ? " drop" : " drops"),
				x + w / 2 + 50, cy, SlopStyle.GREY);
			cy += row;
		}
		g.setClip(oldClip);
		if (maxScroll > 0)
		{
			SlopStyle.scrollbar(g,
				new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), gh + maxScroll, scroll, false);
		}
	}

	/** The Tasks page: your daily/weekly board with progress, rewards, countdowns and rerolls,
	 *  or the task catalog. */
	private void drawTasks(Graphics2D g, int x, int y, int w, int h, Point mouse)
	{
		text(g, bold, "Task board", x + 2, y + 15, SlopStyle.ORANGE);
		long earned = 0;
		// Only the source keyed "tasks" counts. Without it the total shows 0.
		for (PerkBookData.Source s : data.sources())
		{
			if ("tasks".equals(s.key))
			{
				earned = s.earned;
			}
		}
		text(g, small, PerkBookData.num(earned) + " Renown earned from tasks",
			x + 8 + g.getFontMetrics(bold).stringWidth("Task board"), y + 15, SlopStyle.GREY);

		//Board/Catalog tabs; switching asks for fresh data
		{
			for (int i = 0; i < 2; i++)
			{
				boolean cat = i == 1;
				// Two 62 px tabs with a 4 px gap sit at the right edge.
				Rectangle tab = new Rectangle(x + w - 132 + i * 66, y + 2, 62, 18);
				boolean sel = cat == tasksCatalog;
				button(g, tab, cat ? "Catalog" : "Board", sel ? SlopStyle.ORANGE : SlopStyle.WHITE,
					!sel && tab.contains(mouse), small);
				// The selected tab has no region, so clicking it sends nothing.
				if (!sel)
				{
					hit(tab, () ->
					{
						tasksCatalog = cat;
						scroll = 0;
						// The same requests as opening the page, so the chosen view gets fresh
						// data.
						actions.send("tasks");
						if (cat)
						{
							actions.send("tasks catalog");
						}
					});
				}
			}
		}

		int gy = y + 24;
		int gh = h - 24;
		centerArea = new Rectangle(x, gy, w, gh);
		if (tasksCatalog)
		{
			drawTaskCatalog(g, x, gy, w, gh, mouse);
			return;
		}
		Map<String, PerkBookData.TaskSet> sets = data.taskSets();
		int rowH = 34;
		int total = 0;
		for (PerkBookData.TaskSet s : sets.values())
		{
			// This has to match the drawing loop: a 22 px heading, 38 px per task and 8 px after
			// the set.
			total += 22 + s.tasks.size() * (rowH + 4) + 8;
		}
		maxScroll = Math.max(0, total + 10 - gh);
		scroll = clamp(scroll, 0, maxScroll);
		scroll = PhoneTouch.list("perk.center", centerArea,
			new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), maxScroll, scroll);
		Shape oldClip = g.getClip();
		g.clipRect(x, gy, w, gh);
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, gy, w, gh);

		int cy = gy + 6 - scroll;
		long now = System.currentTimeMillis();
		FontMetrics fm = g.getFontMetrics(small);
		if (sets.isEmpty())
		{
			for (String line : wrap(g, small, "The server has not sent the task board yet. "
				+ "Talk to the Task board beside the Prestige master, or type ::tasks.", w - 24))
			{
				text(g, small, line, x + 8, cy + 12, SlopStyle.GREY);
				cy += 12;
			}
		}
		for (PerkBookData.TaskSet s : sets.values())
		{
			int doneCount = 0;
			for (PerkBookData.Task t : s.tasks)
			{
				doneCount += t.done ? 1 : 0;
			}
			String head = s.key.toUpperCase() + " TASKS  " + doneCount + " / " + s.tasks.size();
			text(g, small, head, x + 8, cy + 12, SlopStyle.ORANGE);
			// A reset time already past shows 0:00, because duration clamps negatives.
			String info = "resets in " + duration(s.resetAt - now) + "  |  "
				+ (s.bonusPaid ? "bonus paid" : "+" + s.bonus + " bonus for all") + "  |  "
				+ s.rerollsLeft + (s.rerollsLeft == 1 ? " reroll" : " rerolls") + " left today";
			text(g, small, info, x + w - 8 - fm.stringWidth(info), cy + 12, SlopStyle.GREY);
			cy += 22;

			for (PerkBookData.Task t : s.tasks)
			{
				Rectangle r = new Rectangle(x + 6, cy, w - 12, rowH);
				g.setColor(t.done ? SlopStyle.LOCKED : SlopStyle.ROW);
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(SlopStyle.FRAME_LIGHT);
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

				String reward = "+" + t.reward;
				int rewardX = r.x + r.width - 74 - g.getFontMetrics(font).stringWidth(reward);
				text(g, font, shorten(g, font, t.text, rewardX - r.x - 16), r.x + 6, r.y + 13,
					t.done ? SlopStyle.GOOD : SlopStyle.WHITE);
				text(g, font, reward, rewardX, r.y + 13, SlopStyle.GOLD);

				//progress bar with the numbers over it
				int barW = r.width - 92;
				// The product is taken in long so a large progress cannot overflow int. Example:
				// bar 500, progress 3 of 10 fills 150 px. A target of 0 or less leaves the bar
				// empty.
				int filled = t.target <= 0 ? 0 : (int) Math.min(barW, (long) barW * t.progress / t.target);
				g.setColor(SlopStyle.FRAME_OUT);
				g.fillRect(r.x + 6, r.y + 19, barW, 9);
				g.setColor(t.done ? SlopStyle.GOOD : SlopStyle.WARN);
				g.fillRect(r.x + 6, r.y + 19, filled, 9);
				String kind = "count".equals(t.kind) ? "" : (t.kind + "  ");
				if (t.clockEnd > 0 && !t.done)
				{
					kind += "clock " + duration(t.clockEnd - now) + " left  ";
				}
				String num = t.done ? "done" : kind + PerkBookData.num(t.progress) + " / " + PerkBookData.num(t.target);
				text(g, small, num, r.x + 6 + barW - fm.stringWidth(num) - 2, r.y + 27, SlopStyle.WHITE);

				if (!t.done && s.rerollsLeft > 0)
				{
					Rectangle b = new Rectangle(r.x + r.width - 70, r.y + 5, 64, 24);
					//only a reroll button inside the scrolled pane reacts
					boolean visible = b.y + b.height > gy && b.y < gy + gh;
					// A reroll button outside the viewport neither highlights nor gets a region.
					button(g, b, "Reroll", SlopStyle.WHITE, visible && b.contains(mouse) && centerArea.contains(mouse), small);
					if (visible)
					{
						hit(b.intersection(centerArea),
							() -> send("tasks reroll " + t.id, "Rerolling..."));
					}
				}
				cy += rowH + 4;
			}
			cy += 8;
		}

		g.setClip(oldClip);
		if (maxScroll > 0)
		{
			SlopStyle.scrollbar(g,
				new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), gh + maxScroll, scroll, false);
		}
	}

	/** League tiers expanded in the catalog (collapsed by default). */
	private final Set<String> openTiers = Collections.newSetFromMap(new ConcurrentHashMap<>());

	/**
	 * The task catalog: the daily and weekly tasks (those on your board highlighted), then each
	 * league tier as a collapsible row with its progress and tier bonus.
	 */
	private void drawTaskCatalog(Graphics2D g, int x, int gy, int w, int gh, Point mouse)
	{
		List<PerkBookData.CatalogTask> all = data.taskCatalog();
		Map<String, PerkBookData.CatalogTier> tiers = data.catalogTiers();
		//ids of the tasks on your board
		Set<String> drawn = new HashSet<>();
		for (PerkBookData.TaskSet s : data.taskSets().values())
		{
			for (PerkBookData.Task t : s.tasks)
			{
				drawn.add(t.id);
			}
		}

		//bucket by set: daily and weekly first, then every tier in sent order; tasks of any
		//other set are left out
		Map<String, List<PerkBookData.CatalogTask>> bySet = new LinkedHashMap<>();
		// Daily and weekly come first, then every tier in the order of catalogTiers().
		bySet.put("daily", new ArrayList<>());
		bySet.put("weekly", new ArrayList<>());
		for (String tier : tiers.keySet())
		{
			bySet.put(tier, new ArrayList<>());
		}
		for (PerkBookData.CatalogTask t : all)
		{
			// Tasks whose set is neither daily, weekly nor a known tier are left out.
			List<PerkBookData.CatalogTask> list = bySet.get(t.set);
			if (list != null)
			{
				list.add(t);
			}
		}

		int rowH = 34;
		int tierH = 32;
		int total = 0;
		for (Map.Entry<String, List<PerkBookData.CatalogTask>> e : bySet.entrySet())
		{
			int n = e.getValue().size();
			if (tiers.containsKey(e.getKey()))
			{
				// A collapsed tier takes 36 px. An open one adds 38 px per task and 4 px, matching
				// the drawing loop.
				total += tierH + 4 + (openTiers.contains(e.getKey()) ? n * (rowH + 4) + 4 : 0);
			}
			else
			{
				// Empty daily or weekly lists take no room and are skipped when drawing.
				total += n == 0 ? 0 : 22 + n * (rowH + 4) + 8;
			}
		}
		maxScroll = Math.max(0, total + 10 - gh);
		scroll = clamp(scroll, 0, maxScroll);
		scroll = PhoneTouch.list("perk.center", centerArea,
			new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), maxScroll, scroll);
		Shape oldClip = g.getClip();
		g.clipRect(x, gy, w, gh);
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, gy, w, gh);

		int cy = gy + 6 - scroll;
		FontMetrics fm = g.getFontMetrics(small);

		if (all.isEmpty())
		{
			for (String line : wrap(g, small, "The server has not sent the task catalog yet. "
				+ "Type ::tasks catalog.", w - 24))
			{
				text(g, small, line, x + 8, cy + 12, SlopStyle.GREY);
				cy += 12;
			}
		}
		for (Map.Entry<String, List<PerkBookData.CatalogTask>> e : bySet.entrySet())
		{
			String set = e.getKey();
			List<PerkBookData.CatalogTask> list = e.getValue();
			PerkBookData.CatalogTier tier = tiers.get(set);
			if (tier != null)
			{
				//a league tier: a collapsible row with progress; the tier bonus pays once all
				//its tasks are done
				boolean open = openTiers.contains(set);
				Rectangle r = new Rectangle(x + 6, cy, w - 12, tierH);
				boolean hover = r.contains(mouse) && centerArea.contains(mouse);
				g.setColor(hover ? SlopStyle.ROW_SEL : SlopStyle.ROW);
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(tier.done >= tier.total && tier.total > 0 ? SlopStyle.GOOD : SlopStyle.FRAME_LIGHT);
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

				// The "league_" prefix (7 characters) is removed for the heading, so "league_gold"
				// reads "GOLD".
				String name = set.startsWith("league_") ? set.substring(7) : set;
				String head = (open ? "- " : "+ ") + name.toUpperCase() + " LEAGUE TASKS  "
					+ PerkBookData.num(tier.done) + " / " + PerkBookData.num(tier.total);
				text(g, small, head, r.x + 6, r.y + 12, SlopStyle.ORANGE);
				String info = tier.bonusPaid ? "tier bonus +" + tier.bonus + " paid"
					: "+" + tier.bonus + " when all are done";
				text(g, small, info, r.x + r.width - 8 - fm.stringWidth(info), r.y + 12,
					tier.bonusPaid ? SlopStyle.GOOD : SlopStyle.GOLD);

				int barW = r.width - 12;
				int filled = tier.total <= 0 ? 0 : (int) Math.min(barW, (long) barW * tier.done / tier.total);
				g.setColor(SlopStyle.FRAME_OUT);
				g.fillRect(r.x + 6, r.y + 18, barW, 9);
				g.setColor(tier.done >= tier.total ? SlopStyle.GOOD : SlopStyle.WARN);
				g.fillRect(r.x + 6, r.y + 18, filled, 9);

				// Only a tier row that is at least partly visible gets a region.
				if (r.y + r.height > gy && r.y < gy + gh)
				{
					hit(r.intersection(centerArea), () ->
					{
						// The first click expands the tier and the next collapses it.
						if (!openTiers.remove(set))
						{
							openTiers.add(set);
						}
					});
				}
				cy += tierH + 4;
				if (!open)
				{
					continue;
				}
				for (PerkBookData.CatalogTask t : list)
				{
					// Rows outside the viewport are not drawn but still advance cy, so the rows
					// below stay in place.
					if (cy + rowH > gy && cy < gy + gh)
					{
						drawLeagueRow(g, t, new Rectangle(x + 14, cy, w - 20, rowH), fm);
					}
					cy += rowH + 4;
				}
				cy += 4;
				continue;
			}

			//daily / weekly: a flat list, tasks on your board highlighted
			int n = list.size();
			if (n == 0)
			{
				continue;
			}
			int onBoard = 0;
			for (PerkBookData.CatalogTask t : list)
			{
				onBoard += drawn.contains(t.id) ? 1 : 0;
			}
			text(g, small, set.toUpperCase() + " TASKS  " + n, x + 8, cy + 12, SlopStyle.ORANGE);
			String info = onBoard + " on your board now (highlighted)";
			text(g, small, info, x + w - 8 - fm.stringWidth(info), cy + 12, SlopStyle.GREY);
			cy += 22;

			for (PerkBookData.CatalogTask t : list)
			{
				if (cy + rowH > gy && cy < gy + gh)
				{
					boolean on = drawn.contains(t.id);
					Rectangle r = new Rectangle(x + 6, cy, w - 12, rowH);
					g.setColor(on ? SlopStyle.ROW_SEL : SlopStyle.ROW);
					g.fillRect(r.x, r.y, r.width, r.height);
					g.setColor(on ? SlopStyle.WARN : SlopStyle.FRAME_LIGHT);
					g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

					String reward = "+" + t.reward;
					int rewardX = r.x + r.width - 8 - g.getFontMetrics(font).stringWidth(reward);
					text(g, font, shorten(g, font, t.text, rewardX - r.x - 16), r.x + 6, r.y + 13,
						on ? SlopStyle.GOLD : SlopStyle.WHITE);
					text(g, font, reward, rewardX, r.y + 13, SlopStyle.GOLD);

					String needs = t.needs.isEmpty() ? "no level needs" : "needs " + needsText(t.needs);
					String left = t.kind + "  target " + PerkBookData.num(t.target) + "  |  " + needs
						+ (on ? "  |  ON BOARD" : "");
					text(g, small, shorten(g, small, left, r.width - 110), r.x + 6, r.y + 27,
						on ? SlopStyle.WARN : SlopStyle.GREY);
					String life = t.lifetime == 0 ? "never done"
						: "done " + PerkBookData.num(t.lifetime) + "x";
					text(g, small, life, r.x + r.width - 8 - fm.stringWidth(life), r.y + 27,
						t.lifetime == 0 ? SlopStyle.GREY : SlopStyle.GOOD);
				}
				cy += rowH + 4;
			}
			cy += 8;
		}

		g.setClip(oldClip);
		if (maxScroll > 0)
		{
			SlopStyle.scrollbar(g,
				new Rectangle(x + w + 2, gy, SlopStyle.SCROLLBAR_W, gh), gh + maxScroll, scroll, false);
		}
	}

	/** One task row of an expanded league tier: text, reward, progress bar and level needs; a
	 *  task done at least once shows a check mark and a full bar. */
	private void drawLeagueRow(Graphics2D g, PerkBookData.CatalogTask t, Rectangle r, FontMetrics fm)
	{
		// A league task counts as done once it has been completed at least once.
		boolean done = t.lifetime > 0;
		g.setColor(done ? SlopStyle.LOCKED : SlopStyle.ROW);
		g.fillRect(r.x, r.y, r.width, r.height);
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);

		//the reward on the right bounds the text left of it
		String reward = "+" + t.reward;
		int rewardX = r.x + r.width - 8 - g.getFontMetrics(font).stringWidth(reward);
		int textX = r.x + 6;
		if (done)
		{
			g.setColor(SlopStyle.GOOD);
			g.drawLine(r.x + 6, r.y + 8, r.x + 9, r.y + 12);
			g.drawLine(r.x + 9, r.y + 12, r.x + 15, r.y + 4);
			textX += 14;
		}
		text(g, font, shorten(g, font, t.text, rewardX - textX - 10), textX, r.y + 13,
			done ? SlopStyle.GOOD : SlopStyle.WHITE);
		text(g, font, reward, rewardX, r.y + 13, SlopStyle.GOLD);

		String needs = t.needs.isEmpty() ? "" : "needs " + needsText(t.needs);
		// The needs text takes at most a third of the row. The bar shrinks to make room.
		int needsW = needs.isEmpty() ? 0 : Math.min(fm.stringWidth(needs), r.width / 3);
		int barW = r.width - 18 - needsW;
		// Progress above the target is capped, and a done task shows a full bar.
		int progress = done ? t.target : Math.min(t.progress, t.target);
		int filled = t.target <= 0 ? 0 : (int) Math.min(barW, (long) barW * progress / t.target);
		g.setColor(SlopStyle.FRAME_OUT);
		g.fillRect(r.x + 6, r.y + 19, barW, 9);
		g.setColor(done ? SlopStyle.GOOD : SlopStyle.WARN);
		g.fillRect(r.x + 6, r.y + 19, filled, 9);
		String num = done ? "done"
			: ("count".equals(t.kind) ? "" : (t.kind + "  ")) + PerkBookData.num(progress)
				+ " / " + PerkBookData.num(t.target);
		text(g, small, num, r.x + 6 + barW - fm.stringWidth(num) - 2, r.y + 27, SlopStyle.WHITE);

		if (!needs.isEmpty())
		{
			text(g, small, shorten(g, small, needs, needsW), r.x + r.width - 6 - needsW, r.y + 27,
				SlopStyle.GREY);
		}
	}

	/** "attack:60,mining:50" -> "Attack 60, Mining 50"; malformed items are skipped. */
	private static String needsText(String needs)
	{
		StringBuilder sb = new StringBuilder();
		for (String item : needs.split(","))
		{
			// The limit -1 keeps empty trailing parts. "attack:" becomes "Attack " with no level,
			// and "attack" alone is skipped. Parts after the second are ignored.
			String[] kv = item.split(":", -1);
			if (kv.length < 2 || kv[0].isEmpty())
			{
				continue;
			}
			sb.append(sb.length() > 0 ? ", " : "").append(Character.toUpperCase(kv[0].charAt(0)))
				.append(kv[0].substring(1)).append(' ').append(kv[1]);
		}
		return sb.toString();
	}

	/** Milliseconds to a short time span (2d 5h / 3h 12m / 4:07). */
	private static String duration(long ms)
	{
		// Negative spans give 0. 90061000 ms gives "1d 1h", 3725000 gives "1h 2m" and 247000 gives
		// "4:07".
		long s = Math.max(0, ms / 1000);
		if (s >= 86400)
		{
			return (s / 86400) + "d " + (s % 86400) / 3600 + "h";
		}
		if (s >= 3600)
		{
			return (s / 3600) + "h " + (s % 3600) / 60 + "m";
		}
		return String.format("%d:%02d", s / 60, s % 60);
	}

	/** The chaos page's title list: its area, scroll position and scroll limit. */
	private volatile Rectangle chaosTitleArea = new Rectangle();
	private volatile int chaosTitleScroll;
	private volatile int chaosTitleMax;
	/** Affix kills listed in the chaos side pane. */
	static final int AFFIX_KILLS_SHOWN = 3;

	/** Chooses a chat title (0 = none) and asks for a fresh chaos log. */
	private void chooseTitle(int number)
	{
		// 0 clears the title. The sync asks for a log showing the new choice.
		actions.send("chaos title " + (number > 0 ? String.valueOf(number) : "off"));
		actions.send("chaos sync");
	}

	/** The restriction badges with their clean kill counts, e.g. "Pr 7  St 5". */
	static String challengeText(ChaosLogData.Boss b)
	{
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < ChaosLogData.RESTRICTIONS.length; r++)
		{
			int kills = b.restrictedKills(r);
			if (kills > 0)
			{
				// Only restrictions with at least one clean kill appear, separated by two spaces.
				sb.append(sb.length() > 0 ? "  " : "").append(ChaosLogData.BADGES[r])
					.append(' ').append(kills);
			}
		}
		return sb.toString();
	}

	/** True when any restriction of the boss has a high-tier kill. */
	static boolean challengeHigh(ChaosLogData.Boss b)
	{
		for (int r = 0; r < ChaosLogData.RESTRICTIONS.length; r++)
		{
			if (b.restrictedHigh(r) > 0)
			{
				return true;
			}
		}
		return false;
	}

	/** Mirror kills (with the best rank count), or empty. */
	static String mirrorText(ChaosLogData.Boss b)
	{
		int kills = b.mirrorKills();
		// Example: 4 Mirror kills with a best of 2 reads "Mi 4 (2)". Without a best the count
		// stands alone.
		return kills > 0 ? "Mi " + kills + (b.mirrorBest > 0 ? " (" + b.mirrorBest + ")" : "") : "";
	}

	/** The highest Nightmare tier (with rank and dragon trophy), "Nm open", or empty. */
	static String nightmareText(ChaosLogData.Boss b)
	{
		if (b.nightmareHighest > 0)
		{
			return "Nm " + ChaosLogData.roman(b.nightmareHighest)
				+ (b.nightmareRank > 0 ? " #" + b.nightmareRank : "") + (b.dragonTrophy ? " Dr" : "");
		}
		return b.nightmareUnlocked > 5 ? "Nm open" : "";
	}

	/** The challenge, Mirror and Nightmare summaries in one line. */
	static String extraText(ChaosLogData.Boss b)
	{
		String out = challengeText(b);
		for (String part : new String[]{mirrorText(b), nightmareText(b)})
		{
			if (!part.isEmpty())
			{
				out = out.isEmpty() ? part : out + "  " + part;
			}
		}
		return out;
	}

	/** The legend of the boss affix codes, or empty when the page lists none. */
	static String affixLegend(ChaosLogData.Page page)
	{
		if (page.affixInfo.isEmpty())
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(" Boss affixes (right): ");
		for (ChaosLogData.AffixInfo a : page.affixInfo)
		{
			// A comma goes before every code except when the text so far ends in a space. That
			// holds for the first code right after the prefix.
			sb.append(sb.charAt(sb.length() - 1) == ' ' ? "" : ", ").append(a.code).append(' ').append(a.name);
		}
		return sb.append('.').toString();
	}

	/**
	 * The Chaos log page: a boss-by-tier table where each cell shows the kill count and your
	 * best time, a gold diamond on first-kill trophy tiers and a gold edge on your highest tier,
	 * with a legend below and the streak, restriction, Mirror, affix and title pane on the right.
	 */
	private void drawChaos(Graphics2D g, int x, int y, int w, int h, Point mouse)
	{
		ChaosLogData.Page page = chaos.page();
		String head = "Chaos log";
		text(g, bold, head, x + 2, y + 15, SlopStyle.ORANGE);
		int headW = g.getFontMetrics(bold).stringWidth(head);
		// The areas and scroll limit are emptied first. While the log is missing, the wheel and
		// clicks find nothing stale on this page.
		centerArea = new Rectangle();
		chaosTitleArea = new Rectangle();
		maxScroll = 0;

		if (page == null)
		{
			text(g, small, "Waiting for the Chaos log from the server...", x + 8 + headW, y + 15, SlopStyle.GREY);
			text(g, small, "It is read when this page opens (::chaos sync); a server "
				+ "without Chaos mode never sends it.", x + 8, y + 40, SlopStyle.GREY);
			return;
		}

		String rune = page.rune ? "Rune trophy earned"
			: "Rune trophy: tier V beaten on " + page.atFive + " of " + page.bossTotal + " bosses";
		text(g, small, rune, x + 8 + headW, y + 15, page.rune ? SlopStyle.GOLD : SlopStyle.GREY);

		//the table leaves room for the side pane on the right
		int tw = w - 190 - 14;
		// The table width leaves the 190 px side pane and a 14 px gap on the right.
		int gy = y + 24;

		// The 148 px name column is fixed and the rest is split evenly per tier. Example: a 400 px
		// table with 5 tiers gives 50 px cells.
		int cellW = (tw - 148) / page.tiers;
		int tableX = x + 148;
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, gy, tw, 16);
		text(g, small, "BOSS", x + 6, gy + 12, SlopStyle.ORANGE);
		for (int t = 1; t <= page.tiers; t++)
		{
			String numeral = ChaosLogData.roman(t);
			text(g, small, numeral, tableX + (t - 1) * cellW
				+ (cellW - g.getFontMetrics(small).stringWidth(numeral)) / 2, gy + 12, SlopStyle.ORANGE);
		}

		//the boss rows scroll under the header; the legend sits below them
		int top = gy + 18;
		int legendH = 66;
		// The rows keep at least 40 px even when the legend would take more.
		int viewH = Math.max(40, (y + h) - legendH - top);
		int contentH = page.bosses.size() * 40;
		maxScroll = Math.max(0, contentH - viewH);
		scroll = clamp(scroll, 0, maxScroll);
		scroll = PhoneTouch.list("perk.center", new Rectangle(x, top, tw, viewH), null,
			maxScroll, scroll);
		centerArea = new Rectangle(x, top, tw, viewH);
		Shape oldClip = g.getClip();
		g.clipRect(x, top, tw, viewH);
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, top, tw, viewH);

		FontMetrics fm = g.getFontMetrics(font);
		FontMetrics sm = g.getFontMetrics(small);
		int cy = top - scroll;
		int rowNo = 0;
		for (ChaosLogData.Boss b : page.bosses)
		{
			// Skipped rows still advance rowNo, so the alternating stripes stay in place while
			// scrolling.
			if (cy + 40 < top || cy > top + viewH)
			{
				cy += 40;
				rowNo++;
				continue;
			}
			//odd rows get an alternate background
			if (rowNo % 2 == 1)
			{
				g.setColor(SlopStyle.ROW_ALT);
				g.fillRect(x, cy, tw, 40);
			}
			boolean entered = b.highest > 0;
			text(g, font, shorten(g, font, b.name, 138), x + 6, cy + 13, entered ? SlopStyle.WHITE : SlopStyle.YELLOW);
			text(g, small, b.enterUpTo() > 0 ? "Enter up to " + ChaosLogData.roman(b.enterUpTo())
				: "Not unlocked", x + 6, cy + 25, b.enterUpTo() > 0 ? SlopStyle.GREY : SlopStyle.BAD);
			String challenges = extraText(b);
			if (!challenges.isEmpty())
			{
				text(g, small, shorten(g, small, challenges, 136), x + 6, cy + 37,
					challengeHigh(b) || b.mirrorHigh() > 0 || b.nightmareHighest > 0
						? SlopStyle.GOLD : SlopStyle.INFO);
			}
			if (b.streak > 0 || b.bestStreak > 0)
			{
				String run = b.streak > 0 ? "streak " + b.streak : "best " + b.bestStreak;
				text(g, small, run, x + 148 - 6 - sm.stringWidth(run), cy + 25,
					b.trim ? SlopStyle.GOLD : b.streak > 0 ? SlopStyle.INFO : SlopStyle.GREY);
			}

			for (int t = 1; t <= page.tiers; t++)
			{
				Rectangle tile = new Rectangle(tableX + (t - 1) * cellW + 1, cy + 2, cellW - 2, 36);
				// Tiers beyond the unlocked one are locked. A locked tier with kills still shows
				// its numbers.
				boolean locked = t > b.unlocked;
				int kc = b.kc[t - 1];
				SlopStyle.cell(g, tile, locked ? SlopStyle.LOCKED : (kc > 0 ? SlopStyle.ROW_SEL : SlopStyle.ROW),
					t == b.highest); //the highest tier killed gets a gold edge
				if (locked && kc == 0)
				{
					continue;
				}
				String kills = String.valueOf(kc);
				text(g, font, kills, tile.x + (tile.width - fm.stringWidth(kills)) / 2,
					tile.y + 12, kc > 0 ? SlopStyle.WHITE : SlopStyle.GREY);
				String best = ChaosLogData.time(b.best[t - 1]);
				text(g, small, best, tile.x + (tile.width - sm.stringWidth(best)) / 2,
					tile.y + 23, b.best[t - 1] > 0 ? SlopStyle.INFO : SlopStyle.GREY);
				if (b.trophy(t))
				{
					int dx = tile.x + tile.width - 8;
					int dy = tile.y + 3;
					g.setColor(SlopStyle.GOLD);
					g.fillPolygon(new int[]{dx + 3, dx + 6, dx + 3, dx},
								  new int[]{dy, dy + 3, dy + 6, dy + 3}, 4);
					g.setColor(SlopStyle.FRAME_OUT);
					g.drawPolygon(new int[]{dx + 3, dx + 6, dx + 3, dx},
								  new int[]{dy, dy + 3, dy + 6, dy + 3}, 4);
				}
			}
			cy += 40;
			rowNo++;
		}
		if (page.bosses.isEmpty())
		{
			text(g, small, "The server lists no Chaos boss yet.", x + 8, top + 18, SlopStyle.GREY);
		}
		g.setClip(oldClip);
		if (maxScroll > 0)
		{
			// The table's scrollbar is drawn inside the table area, over its right edge.
			SlopStyle.scrollbar(g, new Rectangle(x, top, tw, viewH), contentH, scroll, false);
		}

		int ly = top + viewH + 2;
		String legend = "Each tier: kills, then your best time (m:ss.t). Gold diamond: first-kill"
			+ " trophy. Gold edge: highest tier killed. Dark: not unlocked. Right of a name: "
			+ "deathless streak (gold: cape trim). Under it: clean kills with No Prayer (Pr), "
			+ "No Food (Fd), One Style (St), No Perks (Pk); Mi: Mirror kills (most ranks "
			+ "scaled to). Gold: some at Chaos III+." + affixLegend(page);
		for (String line : wrap(g, small, legend, tw - 4))
		{
			text(g, small, line, x + 4, ly + 10, SlopStyle.GREY);
			ly += 12;
		}

		drawChaosTitles(g, x + tw + 14, gy, 190, (y + h) - gy, page, mouse);
	}

	/** The chaos side pane: deathless streak, restrictions, Mirror, boss affixes, then the
	 *  chat title list (click to choose). */
	private void drawChaosTitles(Graphics2D g, int x, int y, int w, int h, ChaosLogData.Page page, Point mouse)
	{
		g.setColor(SlopStyle.PANEL);
		g.fillRect(x, y, w, h);

		text(g, bold, "Deathless streak", x + 8, y + 15, SlopStyle.ORANGE);
		text(g, font, page.streak + (page.streak == 1 ? " kill" : " kills") + " in a row",
			x + 8, y + 31, page.streak > 0 ? SlopStyle.WHITE : SlopStyle.GREY);
		text(g, small, "Best " + page.bestStreak + ". Cape trims " + page.trims + " of "
			+ page.bossTotal + ".", x + 8, y + 44, page.trims > 0 ? SlopStyle.GOLD : SlopStyle.GREY);
		text(g, small, "A death ends it.", x + 8, y + 56, SlopStyle.GREY);

        //bosses with restricted clean kills, per restriction, against the title threshold
        int extra = 84;
        // The sections below stack at fixed offsets from y. Each added restriction pushes the
        // Restrictions, Mirror and affix blocks down 12 px.
        text(g, bold, "Restrictions", x + 8, y + 81, SlopStyle.ORANGE);
        for (int r = 0; r < ChaosLogData.RESTRICTIONS.length; r++)
        {
            // challengeBosses may be shorter than RESTRICTIONS. A missing count reads as 0.
            int have = r < page.challengeBosses.length ? page.challengeBosses[r] : 0;
            // A need of 0 shows no threshold and never marks the title as earned.
            boolean earned = page.challengeNeed > 0 && have >= page.challengeNeed;
            text(g, small, ChaosLogData.RESTRICTIONS[r] + ": " + have
                    + (page.challengeNeed > 0 ? "/" + page.challengeNeed : "") + " bosses"
                    + (earned ? " (title)" : ""), x + 8, y + 94 + r * 12,
                earned ? SlopStyle.GOLD : have > 0 ? SlopStyle.INFO : SlopStyle.GREY);
        }
        text(g, small, "At Chaos III+; ::chaos restrict.", x + 8,
            y + 94 + ChaosLogData.RESTRICTIONS.length * 12, SlopStyle.GREY);

        //the Mirror: current perk ranks and the bosses counted toward its title
        int mirrorY = y + 94 + ChaosLogData.RESTRICTIONS.length * 12 + 18;
        text(g, bold, "Mirror", x + 8, mirrorY, SlopStyle.ORANGE);
        text(g, small, "Perk ranks now: " + page.mirrorRanks
                + (page.mirrorCap > 0 ? " (up to " + page.mirrorCap + ")" : ""), x + 8, mirrorY + 13,
            page.mirrorRanks > 0 ? SlopStyle.INFO : SlopStyle.GREY);
        boolean mirrorEarned = page.mirrorNeed > 0 && page.mirrorBosses >= page.mirrorNeed;
        text(g, small, "Bosses at III+: " + page.mirrorBosses + (page.mirrorNeed > 0 ? "/" + page.mirrorNeed : "")
            + (mirrorEarned ? " (title)" : ""), x + 8, mirrorY + 25,
            mirrorEarned ? SlopStyle.GOLD : page.mirrorBosses > 0 ? SlopStyle.INFO : SlopStyle.GREY);
        text(g, small, "Prompt option 5; ::chaos mirror.", x + 8, mirrorY + 37, SlopStyle.GREY);

        //the latest kills with affixes, then this week's Gauntlet
        int affixY = mirrorY + 55;
        text(g, bold, "Boss affixes", x + 8, affixY, SlopStyle.ORANGE);
        int shownKills = Math.min(AFFIX_KILLS_SHOWN, page.affixKills.size());
        for (int i = 0; i < shownKills; i++)
        {
            text(g, small, shorten(g, small, page.affixKills.get(i).text(), w - 16),
                x + 8, affixY + 13 + i * 12, SlopStyle.INFO);
        }
        if (shownKills == 0)
        {
            text(g, small, "No kill with affixes yet.", x + 8, affixY + 13, SlopStyle.GREY);
        }
        text(g, small, "Rolled per kill: 1 to 3 by tier.", x + 8, affixY + 13 + 36, SlopStyle.GREY);
        text(g, small, page.rush == null ? "No Gauntlet this week (::chaos rush)."
                : shorten(g, small, page.rush.text(), w - 16), x + 8, affixY + 13 + 36 + 14,
            page.rush != null && page.rush.best > 0 ? SlopStyle.INFO : SlopStyle.GREY);

        extra += 135;
        // The chat title section starts 66 + 219 = 285 px below the pane's top, whatever the
        // blocks above used.
        y += 66 + extra;
        h -= 66 + extra;
        text(g, bold, "Chat title", x + 8, y + 15, SlopStyle.ORANGE);
        int cy = y + 20;
		for (String line : wrap(g, small, "Shown before your name in public chat.", w - 16))
		{
			text(g, small, line, x + 8, cy + 10, SlopStyle.GREY);
			cy += 12;
		}
		text(g, small, "Showing:", x + 8, cy + 14, SlopStyle.GREY);
		int sw = g.getFontMetrics(small).stringWidth("Showing: ");
		text(g, font, shorten(g, font, page.chosen == null ? "none" : page.chosen, w - 24 - sw),
			x + 8 + sw, cy + 14, page.chosen == null ? SlopStyle.GREY : SlopStyle.ORANGE);

		//the title list scrolls on its own, "No title" included
		cy += 24;
		int listH = (y + h) - cy - 4;
		Rectangle area = new Rectangle(x, cy, w, listH);
		chaosTitleArea = area;
		int row = SlopStyle.row(18);
		// One extra row is kept for "No title". It is only drawn when at least one title exists.
		int rows = page.titles.size() + 1; //the titles and "No title"
		chaosTitleMax = Math.max(0, rows * row - listH);
		chaosTitleScroll = clamp(chaosTitleScroll, 0, chaosTitleMax);
		chaosTitleScroll = PhoneTouch.list("perk.chaos.titles", area, null,
			chaosTitleMax, chaosTitleScroll);
		Shape oldClip = g.getClip();
		g.clipRect(area.x, area.y, area.width, area.height);

		int ry = cy - chaosTitleScroll;
		if (page.titles.isEmpty())
		{
			for (String line : wrap(g, small, "You have not earned a Chaos title yet. "
				+ "Beating bosses on higher Chaos tiers earns them.", w - 16))
			{
				text(g, small, line, x + 8, ry + 10, SlopStyle.GREY);
				ry += 12;
			}
			ry += 6;
		}
		for (int i = 0; i < page.titles.size(); i++)
		{
			String title = page.titles.get(i);
			// Titles are numbered from 1 in list order; 0 is reserved for "No title".
			titleRow(g, new Rectangle(x + 4, ry, w - 8, row - 2), title,
				title.equals(page.chosen), mouse, area, i + 1);
			ry += row;
		}
		if (!page.titles.isEmpty())
		{
			titleRow(g, new Rectangle(x + 4, ry, w - 8, row - 2), "No title",
				page.chosen == null, mouse, area, 0);
		}

		g.setClip(oldClip);
		if (chaosTitleMax > 0)
		{
			SlopStyle.scrollbar(g, area, rows * row, chaosTitleScroll, false);
		}
	}

	/** One title entry; its click region is clipped to the list area. */
	private void titleRow(Graphics2D g, Rectangle r, String label, boolean shown,
						  Point mouse, Rectangle area, int number)
	{
		boolean hot = r.contains(mouse) && area.contains(mouse);
		g.setColor(shown ? SlopStyle.ROW_SEL : (hot ? SlopStyle.ROW_HOT : SlopStyle.ROW));
		g.fillRect(r.x, r.y, r.width, r.height);
		text(g, font, shorten(g, font, label, r.width - 12), r.x + 6,
			r.y + SlopStyle.rowPad(16, r.height) + 13, shown ? SlopStyle.ORANGE
				: (number == 0 ? SlopStyle.GREY : SlopStyle.YELLOW));
		if (r.intersects(area))
		{
			hit(r.intersection(area), () -> chooseTitle(number));
		}
	}

	/** The status line at the bottom: the pending message, the last reply, or the usage hint. */
	private void drawFooter(Graphics2D g, int x0, int y, int w)
	{
		g.setColor(SlopStyle.FRAME_LIGHT);
		g.drawLine(x0 + 6, y - 1, x0 + w - 7, y - 1);

		PerkBookData.Reply reply = data.lastReply();
		String msg;
		Color color;
		// The pending text lasts until the data version moves. After that it is dropped for good,
		// even if the version later matches again.
		if (pending != null && data.version() == pendingVersion)
		{
			msg = pending; //shown until the data changes
			color = SlopStyle.WARN;
		}
		else if (reply != null)
		{
			// Once the data has moved on, the pending text is dropped for good and the last reply
			// is shown.
			pending = null;
			msg = data.describe(reply);
			color = reply.ok ? SlopStyle.GOOD : SlopStyle.BAD;
		}
		else
		{
			pending = null;
			msg = data.hasCatalog()
				? data.perkCount() + " perks. Type to search (right-click the box clears); Esc clears, then closes"
					+ (SlopStyle.PHONE ? "." : "; drag the corner to resize.")
				: "";
			color = SlopStyle.GREY;
		}

		// 140 px are kept free for the "::perks to open" hint on the right.
		text(g, small, shorten(g, small, msg, w - 140), x0 + 10, y + 15, color);
		String hint = "::perks to open";
		text(g, small, hint, x0 + w - 10 - 14 - g.getFontMetrics(small).stringWidth(hint),
			y + 15, SlopStyle.GREY);
	}

	/** Draws a button. */
	private void button(Graphics2D g, Rectangle r, String label, Color color, boolean hot, Font f)
	{
		SlopStyle.button(g, f, r, label, color, hot, true);
	}

	private static void text(Graphics2D g, Font f, String s, int x, int y, Color color)
	{
		SlopStyle.shadowText(g, f, s, x, y, color);
	}

	/** Cuts `s` to fit `width`, ending in "..". */
	private static String shorten(Graphics2D g, Font f, String s, int width)
	{
		FontMetrics fm = g.getFontMetrics(f);
		if (fm.stringWidth(s) <= width)
		{
			return s;
		}
		// Characters are dropped until the text plus ".." fits. At least one character is kept, so
		// a very narrow width can still overflow.
		while (s.length() > 1 && fm.stringWidth(s + "..") > width)
		{
			s = s.substring(0, s.length() - 1);
		}
		return s + "..";
	}

	/** Greedy word wrap at a pixel width. */
	private static List<String> wrap(Graphics2D g, Font f, String s, int width)
	{
		FontMetrics fm = g.getFontMetrics(f);
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		// The text splits on single spaces. A word wider than the width gets a line to itself,
		// unbroken, and an empty string gives no lines.
		for (String word : s.split(" "))
		{
			String next = line.length() == 0 ? word : line + " " + word;
			// A line is only broken when it already holds a word, so the first word always goes on
			// it.
			if (fm.stringWidth(next) > width && line.length() > 0)
			{
				lines.add(line.toString());
				line = new StringBuilder(word);
			}
			else
			{
				line = new StringBuilder(next);
			}
		}
		if (line.length() > 0)
		{
			lines.add(line.toString());
		}
		return lines;
	}
}
