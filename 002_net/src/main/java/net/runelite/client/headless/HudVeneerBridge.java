/*
 * Drives a mobile HUD layout on top of the game client and reports what it did as JSON strings.
 * Public setters are called from another thread and only store intents in volatile fields or
 * atomic counters. tick runs on the game loop while logged in with a resized layout, and consumes
 * those intents in a fixed order: it moves the chat container, game area, minimap and side panel,
 * fires queued tab, dialogue and world map actions, and rebuilds the chat, orb, dialogue and map
 * snapshots. The four publish methods bump their seq only when the JSON text changes, so readers
 * can poll the seq getters cheaply. preRender is reached through BeforeRenderListener just before
 * each frame and reapplies the hides that engine scripts may have undone since the last tick; it
 * and tick return at once unless the runelite.hudveneer system property is true.
 */
package net.runelite.client.headless;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.MessageNode;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.SpritePixels;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.widgets.Widget;
import net.runelite.api.worldmap.WorldMap;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.util.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SlopScape HUD bridge — off by default (-Drunelite.hudveneer=true enables).
 *
 * Moves the engine's chatbox, minimap and side panel to a mobile layout and
 * publishes JSON snapshots of the chat tabs, chat lines, orbs, dialogues and
 * the world map. The setters only record intents in volatile fields; they are
 * applied from {@link #tick} on the game loop, the only thread that touches
 * client widgets.
 */
public final class HudVeneerBridge
{
	private static final Logger log = LoggerFactory.getLogger(HudVeneerBridge.class);

	/**
	 * Read once at class load. When false, tick, preRender and paintChatBackdrop do nothing and
	 * getOverlayChatAvoid returns null; the setters still record their values.
	 */
	private static final boolean ENABLED =
		Boolean.getBoolean("runelite.hudveneer");

	/**
	 * Tab row height used when setChatTabRowHeight has not set a positive value. It is also the
	 * fixed y at which sizeChatArea places the message area inside the container.
	 */
	private static final int CONTROLS_H = 23;

	/**
	 * Base widget ids of the eight chat tabs. Index i matches CHAT_TAB_NAMES[i], the TAB_TYPES row
	 * and the view value in varc 41 that switchChatTabNow compares against. appendTab and
	 * setEngineChatTabsHidden address the +1, +2 and +3 children of each base.
	 */
	private static final int[] CHAT_TAB_IDS = {10616836, 10616839, 10616843,
		10616847, 10616851, 10616855, 10616859, 10616863};

	private static final String[] CHAT_TAB_NAMES = {"All", "Game", "Public",
		"Private", "Channel", "Clan", "Trade", "Report"};

	/**
	 * Sprite ids shared by the tab atlas and the tab snapshot. appendTab flags a tab selected or
	 * new by exact equality of its graphic's sprite id with these values.
	 */
	private static final int SPR_CHATBTN_SELECTED = 3053;
	private static final int SPR_CHATBTN_NEW = 3055;
	private static final int SPR_CHATBTN_IDLE = 3051;
	private static final int SPR_STONE_INACTIVE = 1180;
	private static final int SPR_STONE_ACTIVE = 1181;
	/**
	 * First of 14 consecutive icon sprite ids: slot 2 maps to 774 and slot 15 to 787.
	 */
	private static final int SPR_TAB_ICON_BASE = 774;

	/**
	 * Lazily built "slot -> {w,h,px(base64 ARGB8888)}" JSON.
	 * Slots: 0 stoneInactive, 1 stoneActive, 2..15 the 14 icons (base id + i),
	 * 16 chatbtn, 17 chatbtnSelected, 18 chatbtnNew.
	 */
	private static volatile String tabSpritesJson = "";

	/** True once the atlas was published. */
	private static boolean tabSpritesCaptured = false;

	/**
	 * Sizes tabSpriteB64 and tabSpriteDim; tabSpriteId maps each slot 0..18 to a sprite id.
	 */
	private static final int TAB_SPRITE_COUNT = 19;
	private static final String[] TAB_SPRITE_KEYS = {"stoneInactive", "stoneActive", "i0", "i1", "i2", "i3", "i4",
		"i5", "i6", "i7", "i8", "i9", "i10", "i11", "i12", "i13", "chatbtn", "chatbtnSelected", "chatbtnNew"};
	/**
	 * Base64 pixels per slot, null until the sprite could be read. A filled slot is never read
	 * again.
	 */
	private static final String[] tabSpriteB64 = new String[TAB_SPRITE_COUNT];
	/**
	 * Width and height per slot, written by spriteArgbB64 only when it succeeds.
	 */
	private static final int[][] tabSpriteDim = new int[TAB_SPRITE_COUNT][2];
	/**
	 * Counts captureTabSprites calls that got past the captured check. Together with the deadline
	 * of 600, it bounds how long the atlas waits for slots 0..15 before it is published anyway.
	 */
	private static int tabCaptureTicks = 0;
	private static final int TAB_CAPTURE_DEADLINE = 600;

	/**
	 * -1 means the chat is not relocated. Any x >= 0 enables the chat branch in tick and the hides
	 * in preRender, and makes getOverlayChatAvoid return a rect. Together with sideX it also
	 * enables placeGameArea. chatY is only read when chatX >= 0.
	 */
	private static volatile int chatX = -1;
	private static volatile int chatY = -1;
	/**
	 * Desired chatbox transparency, applied through keepChatboxTransparency only while no dialogue
	 * is open; an open dialogue forces it to 0.
	 */
	private static volatile boolean transparentChat;
	/**
	 * Only consulted when chatX < 0: the chat container is then hidden each tick, and that branch
	 * itself never unhides it.
	 */
	private static volatile boolean hideChat;
	/**
	 * -1 leaves the minimap where the engine puts it. x >= 0 forces the minimap container to
	 * (minimapX, minimapY) every tick while the world map is closed.
	 */
	private static volatile int minimapX = -1;
	private static volatile int minimapY = -1;
	/**
	 * -1 leaves the side panel alone. When it is >= 0 the side panel is moved each tick, and the
	 * same x becomes the right edge limit of the game area in phoneGameArea.
	 */
	private static volatile int sideX = -1;
	private static volatile int sideY = -1;
	/**
	 * 0 disables scaling. applyMinimapScale only enlarges above 100, and only in the pre-EoC
	 * layout.
	 */
	private static volatile int minimapScalePct;
	/**
	 * While true, the stone rows are hidden both in tick and right before each frame in preRender.
	 */
	private static volatile boolean hideStones;

	// Pending intents, written by the IPC thread and consumed by the game loop tick.
	private static volatile int pendingOpenTab = -1;
	/**
	 * State for the delayed log of openTab: the index fired, varc 171 before the click, and the
	 * ticks left until the result is logged. tick counts tabVerifyFrames down from 20.
	 */
	private static int tabVerifyIdx = -1;
	private static int tabVerifyBefore = -1;
	private static int tabVerifyFrames;
	/**
	 * One-shot flags. tick clears each one before acting, so a request made while the action runs
	 * waits for the next tick.
	 */
	private static volatile boolean pendingOpenWorldMap;
	private static volatile boolean pendingContinueDialogue;
	/**
	 * selectDialogueOption writes the seq first and the digit second. tick reads the digit first,
	 * so once it sees a new digit, volatile ordering guarantees that it also sees the seq stored
	 * with it, or a newer one.
	 */
	private static volatile long pendingDialogueOptionSeq;
	private static volatile int pendingDialogueOptionDigit = -1;
	/**
	 * Tab row height and chat width in canvas px. Values <= 0 fall back to CONTROLS_H and
	 * CHAT_DEFAULT_W wherever they are read.
	 */
	private static volatile int chatTabRowH;
	private static volatile int chatAreaW;

	// Publications, built on the game loop and read by the IPC thread.
	private static volatile String chatSnapshotJson = "{\"loggedIn\":false}";
	/**
	 * Set once per tick from isDialogueOpen. preRender and buildChatSnapshot read this cached
	 * value instead of probing the widgets again.
	 */
	private static volatile boolean dialogueOpen;
	/**
	 * Starts as "{}", so the first non-empty dialogue bumps dialogueSeq, while publishing "{}"
	 * again does not.
	 */
	private static volatile String dialogueJson = "{}";
	/**
	 * Replaced wholesale every tick while the chat is relocated, with no change check.
	 */
	private static volatile String chatLinesJson = "{\"loggedIn\":false}";
	private static volatile String orbSnapshotJson = "{\"loggedIn\":false}";
	/**
	 * Incremented on every buildChatLines call, even when the lines are unchanged, and embedded in
	 * that JSON as seq.
	 */
	private static volatile int chatLinesSeq;
	/**
	 * Each of these is written only inside its publish method, on the game loop.
	 */
	private static volatile long chatSnapshotSeq;
	private static volatile long orbSnapshotSeq;
	private static volatile long dialogueSeq;
	private static volatile long mapSnapshotSeq;

	// The seq only bumps when the JSON actually changed.
	private static void publishChatSnapshot(String json)
	{
		if (!json.equals(chatSnapshotJson))
		{
			chatSnapshotJson = json;
			// The JSON is written before the seq. A reader that reads the seq and then the JSON
			// therefore sees JSON at least as new as that seq.
			chatSnapshotSeq += 1L;
		}
	}

	private static void publishOrbSnapshot(String json)
	{
		if (!json.equals(orbSnapshotJson))
		{
			orbSnapshotJson = json;
			orbSnapshotSeq += 1L;
		}
	}

	private static void publishDialogueJson(String json)
	{
		if (!json.equals(dialogueJson))
		{
			dialogueJson = json;
			dialogueSeq += 1L;
		}
	}

	/**
	 * Same change-only publication for the world map JSON. mapSnapshotJson and its initial
	 * {"open":false} are declared beside the pan state.
	 */
	private static void publishMapSnapshot(String json)
	{
		if (!json.equals(mapSnapshotJson))
		{
			mapSnapshotJson = json;
			mapSnapshotSeq += 1L;
		}
	}

	/**
	 * -1 means no chat tab switch is queued. tick consumes it only while the chat is relocated and
	 * the world map is closed.
	 */
	private static volatile int pendingChatTab = -1;
	/**
	 * Collapsed hides the message area and the engine tab graphics, leaving only the row.
	 * getOverlayChatAvoid then reports just the row height.
	 */
	private static volatile boolean chatCollapsed;
	/**
	 * Value of chatCollapsed seen on the previous relocated tick. A change from true to false
	 * while no dialogue is open triggers a chatbox rebuild.
	 */
	private static boolean chatCollapsedApplied;
	/**
	 * True when a forefront window or the popup rect overlaps the chat while neither a dialogue
	 * nor the chat prompt is shown. While it holds, the chat container is hidden and no backdrop
	 * is drawn.
	 */
	private static volatile boolean chatWindowOccluded;
	/**
	 * Scroll deltas from several calls add up and are consumed by one getAndSet(0) per tick, so
	 * none are lost between ticks.
	 */
	private static final AtomicInteger pendingChatScroll = new AtomicInteger(0);
	/**
	 * Engine chat width in canvas px, used when no chat width is set. sizeChatArea widens the
	 * inner layers only when the requested width exceeds it.
	 */
	private static final int CHAT_DEFAULT_W = 519;
	/**
	 * A y far below the canvas, used by shoveOffscreen to park the minimap and side panel while
	 * the world map is open.
	 */
	private static final int OFFSCREEN_Y = 3000;
	/**
	 * Height of the message area. The container is sized rowH + 142 + 2, and getOverlayChatAvoid
	 * and the occlusion test use the same formula.
	 */
	private static final int ORIG_CHAT_CONTENT_H = 142;
	/**
	 * With -Drunelite.hudveneer.test=true, the first tick applies a chat placement read from
	 * system properties, and each tick may override the minimap scale.
	 */
	private static final boolean TEST_APPLY = Boolean.getBoolean("runelite.hudveneer.test");
	/**
	 * Ensures that the test chat placement is applied once, so later setter calls are not
	 * overwritten.
	 */
	private static boolean testApplied;
	/**
	 * Safe-area insets (left, top, right, bottom) in canvas px. phoneGameArea subtracts them from
	 * the canvas before adding AREA_MARGIN.
	 */
	private static volatile int overlayInsetL;
	private static volatile int overlayInsetT;
	private static volatile int overlayInsetR;
	private static volatile int overlayInsetB;
	/**
	 * Gap kept between the game area and the insets or the side panel.
	 */
	private static final int AREA_MARGIN = 8;
	/**
	 * Gap left on each side between the game area and a resizable modal window.
	 */
	private static final int WINDOW_MARGIN = 4;
	/**
	 * Last game area {x,y,w,h} placed by placeGameArea, or null once it has been released.
	 */
	private static volatile int[] gameArea;
	/**
	 * Union of the placed modal window and the plugin window, or null. tick tests it against the
	 * chat rect to decide occlusion.
	 */
	private static volatile int[] popupRect;
	/**
	 * Rect {x,y,w,h} that paintChatBackdrop fills behind the message area; null when nothing
	 * should be drawn.
	 */
	private static volatile int[] chatBackdrop;
	/**
	 * Whether the prompt widget checked by selfShown was visible on the last relocated tick.
	 * preRender uses it to decide the same hide as tick.
	 */
	private static volatile boolean chatPrompt;
	/**
	 * Layouts saved by layoutOf before front and modal were first changed, so that releaseGameArea
	 * and restoreModal can put them back.
	 */
	private static int[] frontLayout;
	private static int[] modalLayout;

	private HudVeneerBridge()
	{
	}

	public static boolean isEnabled()
	{
		return ENABLED;
	}

	/**
	 * Only stored; it takes effect on the next tick. An x below 0 turns the chat handling in tick
	 * and preRender off.
	 */
	public static void relocateChat(int x, int y, boolean transparent)
	{
		chatX = x;
		chatY = y;
		transparentChat = transparent;
	}

	/**
	 * Takes effect only while the chat is not relocated (chatX < 0).
	 */
	public static void setChatHidden(boolean hidden)
	{
		hideChat = hidden;
	}

	/**
	 * A negative x stops the per-tick forcing of the minimap position.
	 */
	public static void relocateMinimap(int x, int y)
	{
		minimapX = x;
		minimapY = y;
	}

	/**
	 * Non-positive values are stored as 0, which turns scaling off.
	 */
	public static void setMinimapScale(int scalePct)
	{
		minimapScalePct = scalePct <= 0 ? 0 : scalePct;
	}

	/**
	 * A negative x stops side panel placement, and the game area is released on the next tick.
	 */
	public static void relocateSidePanel(int x, int y)
	{
		sideX = x;
		sideY = y;
	}

	/**
	 * While true, the stones stay hidden. Setting it back to false does not unhide rows that are
	 * already hidden, because no code here shows them.
	 */
	public static void setStonesHidden(boolean hidden)
	{
		hideStones = hidden;
	}

	/**
	 * Index into the 14 stone ids of stoneIds. openTabNow ignores values outside 0..13, and a
	 * second call before the next tick replaces the first.
	 */
	public static void openTab(int tabIndex)
	{
		pendingOpenTab = tabIndex;
	}

	/**
	 * Handled on the next tick by clicking the world map orb through synthetic AWT events.
	 */
	public static void openWorldMap()
	{
		pendingOpenWorldMap = true;
	}

	/**
	 * Handled on the next tick through resolveContinueId, which picks the continue widget of
	 * whichever dialogue type is open.
	 */
	public static void continueDialogue()
	{
		pendingContinueDialogue = true;
	}

	/** The option is only fired if {@code seq} still matches the live dialogue seq. */
	public static void selectDialogueOption(int digit, long seq)
	{
		// The seq is stored before the digit. tick uses the digit as its trigger, so this order
		// keeps the pair consistent.
		pendingDialogueOptionSeq = seq;
		pendingDialogueOptionDigit = digit;
	}

	/**
	 * Height of the tab row in canvas px; <= 0 falls back to CONTROLS_H.
	 */
	public static void setChatTabRowHeight(int canvasPx)
	{
		chatTabRowH = canvasPx;
	}

	/**
	 * Width of the chat in canvas px; <= 0 falls back to CHAT_DEFAULT_W (519).
	 */
	public static void setChatAreaWidth(int canvasPx)
	{
		chatAreaW = canvasPx;
	}

	/**
	 * "{loggedIn,chatX,chatY,rowH,view,topLevelId,dialogueActive,engineDialogue,
	 * windowOpen,dlgX?,dlgY?,dlgW?,dlgH?,tabs:[{name,x,y,w,h,sprite,selected,new,
	 * labelColor,filter,filterColor}]}" in canvas px.
	 */
	public static String getChatSnapshot()
	{
		return chatSnapshotJson;
	}

	/**
	 * Pair with getChatSnapshot: a reader can skip parsing while the seq is unchanged.
	 */
	public static long getChatSnapshotSeq()
	{
		return chatSnapshotSeq;
	}

	public static String getOrbSnapshot()
	{
		return orbSnapshotJson;
	}

	public static long getOrbSnapshotSeq()
	{
		return orbSnapshotSeq;
	}

	/**
	 * "{loggedIn,view,seq,lines:[{name,type,ts,text,runs}] oldest first,
	 * input:{name,text}}".
	 */
	public static String getChatLines()
	{
		return chatLinesJson;
	}

	/** Live dialogue JSON; "{}" when no dialogue is open. */
	public static String getDialogueJson()
	{
		return dialogueJson;
	}

	public static long getDialogueSeq()
	{
		return dialogueSeq;
	}

	/**
	 * Positive deltas move toward a larger scrollY. The summed delta is clamped to the scroll
	 * range when it is applied.
	 */
	public static void scrollChat(int deltaCanvasPx)
	{
		pendingChatScroll.addAndGet(deltaCanvasPx);
	}

	/**
	 * Index into CHAT_TAB_IDS; out-of-range values are ignored when tick applies them.
	 */
	public static void switchChatTab(int index)
	{
		pendingChatTab = index;
	}

	/**
	 * Read every tick; the chatbox is rebuilt when it goes from collapsed to expanded.
	 */
	public static void setChatCollapsed(boolean collapsed)
	{
		chatCollapsed = collapsed;
	}

	/**
	 * Read through getOverlayInsets, which placeGameArea passes to phoneGameArea.
	 */
	public static void setOverlaySafeInsets(int l, int t, int r, int b)
	{
		overlayInsetL = l;
		overlayInsetT = t;
		overlayInsetR = r;
		overlayInsetB = b;
	}

	public static int[] getOverlayInsets()
	{
		// A fresh array is returned on each call, so callers may keep or change it.
		return new int[]{overlayInsetL, overlayInsetT, overlayInsetR, overlayInsetB};
	}

	/** The relocated chat rect {x,y,w,h} that overlays should avoid, or null when the chat is not relocated. */
	public static int[] getOverlayChatAvoid()
	{
		// Example with rowH 32 and no width set: {chatX, chatY, 519, 176}, or a height of 32 when
		// collapsed.
		if (ENABLED && chatX >= 0)
		{
			int rowH = chatTabRowH > 0 ? chatTabRowH : CONTROLS_H;
			int w = chatAreaW > 0 ? chatAreaW : CHAT_DEFAULT_W;
			int h = chatCollapsed ? rowH : rowH + ORIG_CHAT_CONTENT_H + 2;
			return new int[]{chatX, chatY, w, h};
		}
		return null;
	}

	/**
	 * Ids of the widgets whose layouts are saved in frontLayout and modalLayout; -1 when none is
	 * saved.
	 */
	private static int frontId = -1;
	private static int modalId = -1;
	/**
	 * True while the modal is stretched to fill the front. restoreModal clears it and puts the
	 * saved layout back.
	 */
	private static boolean modalFilled;
	/**
	 * ModalArea.openWindow and ModalArea.isTyping, found once by lookUpSlop; null when the class
	 * is absent.
	 */
	private static Method slopOpenWindow;
	private static Method slopTyping;
	/**
	 * Set before the lookup runs, so a missing plugin is looked for only once.
	 */
	private static boolean slopLookedUp;
	/**
	 * Script that fitSkillGuide runs after writing the size varcs.
	 */
	private static final int SKILL_GUIDE_V2_REBUILD = 1903;
	/**
	 * Time in ms of the last skill guide rebuild. While the varcs already match, it throttles
	 * rebuilds to one per second.
	 */
	private static long guideRebuiltAt;

	/**
	 * The same array instance that the game loop published; null when no popup is placed.
	 */
	public static int[] getPopupRect()
	{
		return popupRect;
	}

	public static int[] getGameArea()
	{
		return gameArea;
	}

	/**
	 * Returns false when the plugin is absent, when the call throws, or when it returns null or
	 * false.
	 */
	public static boolean isSlopTyping()
	{
		lookUpSlop();
		try
		{
			// A null result fails the Boolean unboxing with a RuntimeException, which the catch
			// turns into false.
			return slopTyping != null && (Boolean) slopTyping.invoke(null);
		}
		catch (ReflectiveOperationException | RuntimeException ex)
		{
			return false;
		}
	}

	/**
	 * The plugin's window rect as {x,y,w,h}, or null when the plugin is absent or the call fails.
	 */
	private static int[] slopWindow()
	{
		lookUpSlop();
		try
		{
			return slopOpenWindow == null ? null : (int[]) slopOpenWindow.invoke(null);
		}
		catch (ReflectiveOperationException | RuntimeException ex)
		{
			return null;
		}
	}

	// The SlopScape plugin may be absent from the jar, so it is reached by reflection.
	private static void lookUpSlop()
	{
		if (slopLookedUp)
		{
			return;
		}
		slopLookedUp = true;
		try
		{
			// LinkageError is caught as well, so a class that is found but cannot be linked is
			// treated like a missing one.
			Class<?> k = Class.forName("net.runelite.client.plugins.slopscape.ModalArea");
			slopOpenWindow = k.getMethod("openWindow");
			slopTyping = k.getMethod("isTyping");
		}
		catch (ReflectiveOperationException | LinkageError ex)
		{
			log.info("[slopscape-area] no SlopScape windows in this jar ({})", ex.toString());
		}
	}

	/**
	 * The game area lies inside the canvas with the insets plus AREA_MARGIN on every side, and its
	 * right edge is pulled in to the side panel's x when that x is positive. Example: canvas
	 * 1000x600, insets {10,20,30,40} and side at 800 give x0 18, y0 28, right min(800, 970) = 800,
	 * x1 792 and y1 552, so {18,28,774,524}. Width and height never drop below 1.
	 */
	static int[] phoneGameArea(int cw, int ch, int[] ins, int sideLeft)
	{
		int x0 = ins[0] + AREA_MARGIN;
		int y0 = ins[1] + AREA_MARGIN;
		int right = sideLeft > 0 ? Math.min(sideLeft, cw - ins[2]) : cw - ins[2];
		int x1 = right - AREA_MARGIN;
		int y1 = ch - ins[3] - AREA_MARGIN;
		return new int[]{x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0)};
	}

	/**
	 * Resizable windows fill the area less WINDOW_MARGIN per side: {18,28,774,524} becomes
	 * {22,32,766,516}. Fixed windows keep w x h and are centred, never left of or above the area:
	 * a 488x300 window lands at {161,140,488,300}.
	 */
	static int[] modalWindow(int[] area, int w, int h, boolean resizable)
	{
		if (resizable)
		{
			return new int[]{area[0] + WINDOW_MARGIN, area[1] + WINDOW_MARGIN,
				Math.max(1, area[2] - 2 * WINDOW_MARGIN), Math.max(1, area[3] - 2 * WINDOW_MARGIN)};
		}
		return new int[]{area[0] + Math.max(0, (area[2] - w) / 2), area[1] + Math.max(0, (area[3] - h) / 2), w, h};
	}

	/** Position that keeps a classic root inside the modal, or null when it already fits. */
	static int[] classicRootPos(int mw, int mh, int w, int h, int relX, int relY, int xMode, int ox, int yMode, int oy)
	{
		// The root already fits, so nothing is moved.
		if (relX >= 0 && relY >= 0 && relX + w <= mw && relY + h <= mh)
		{
			return null;
		}
		// Position modes 0, 1 and 2 give a position from the start, centred, or from the end, each
		// with its offset; any other mode keeps the current relative position. Example: modal
		// 500x300, root 200x100 at relX 400, xMode 1 and ox 0 give x = 150.
		int x = xMode == 0 ? ox : xMode == 1 ? (mw - w) / 2 + ox : xMode == 2 ? mw - w - ox : relX;
		int y = yMode == 0 ? oy : yMode == 1 ? (mh - h) / 2 + oy : yMode == 2 ? mh - h - oy : relY;
		// The result is clamped into the modal. A root larger than the modal on an axis is pinned
		// to 0 on that axis.
		return new int[]{w <= mw ? Math.max(0, Math.min(x, mw - w)) : 0, h <= mh ? Math.max(0, Math.min(y, mh - h)) : 0};
	}

	/**
	 * Applies classicRootPos, and revalidates only when the result differs from the root's current
	 * relative position.
	 */
	private static void keepClassicRootInside(Widget modal, Widget root)
	{
		int[] at = classicRootPos(modal.getWidth(), modal.getHeight(), root.getWidth(), root.getHeight(),
			root.getRelativeX(), root.getRelativeY(), root.getXPositionMode(), root.getOriginalX(),
			root.getYPositionMode(), root.getOriginalY());
		if (at != null && (at[0] != root.getRelativeX() || at[1] != root.getRelativeY()))
		{
			log.info("[slopscape-area] modal {} root {},{} -> {},{} in MAINMODAL {}x{}",
				root.getId() >>> 16, root.getRelativeX(), root.getRelativeY(), at[0], at[1],
				modal.getWidth(), modal.getHeight());
			root.setForcedPosition(at[0], at[1]);
			revalidateTree(root);
		}
	}

	// The skill guide sizes itself from varcs, so it is rebuilt by script instead of moved.
	private static void fitSkillGuide(Client c, int[] p, Widget universe)
	{
		// The target window is the game area less the margins. The values then written to varcs
		// 1168 to 1171 are its width, its height and its offset from the area origin.
		int[] want = modalWindow(p, 0, 0, true);
		int vx = want[0] - p[0];
		int vy = want[1] - p[1];
		boolean varsOk = c.getVarcIntValue(1168) == want[2] && c.getVarcIntValue(1169) == want[3]
			&& c.getVarcIntValue(1170) == vx && c.getVarcIntValue(1171) == vy;
		long now = System.currentTimeMillis();
		// The rebuild is skipped when the varcs already match and either the guide already sits at
		// the target or the last rebuild ran less than 1000 ms ago. Varcs that differ always force
		// a rebuild.
		if (varsOk && (sameBounds(universe, want[0], want[1], want[2], want[3]) || now - guideRebuiltAt < 1000L))
		{
			return;
		}
		guideRebuiltAt = now;
		// Varbit 17772 is written only when it is not already 1.
		if (c.getVarbitValue(17772) != 1)
		{
			c.setVarbit(17772, 1);
		}
		c.setVarcIntValue(1168, want[2]);
		c.setVarcIntValue(1169, want[3]);
		c.setVarcIntValue(1170, vx);
		c.setVarcIntValue(1171, vy);
		c.runScript(SKILL_GUIDE_V2_REBUILD, 0, 0);
		log.info("[slopscape-area] skill guide -> {},{} {}x{}", want[0], want[1], want[2], want[3]);
	}

	/**
	 * Forgets all placement state without touching any widget, so the saved layouts are dropped
	 * and nothing is restored.
	 */
	static void resetGameArea()
	{
		gameArea = null;
		popupRect = null;
		frontLayout = null;
		modalLayout = null;
		frontId = -1;
		modalId = -1;
		modalFilled = false;
		guideRebuiltAt = 0L;
	}

	/**
	 * Fits the current modal interface into the phone game area. It finds the modal layer for
	 * top-level interface 164 or 161 and resizes that layer's parent (front) to the area. It then
	 * either stretches the modal over the front and centres the interface's window, or keeps a
	 * classic root inside the modal. popupRect ends up as the placed window merged with the plugin
	 * window.
	 */
	static void placeGameArea(Client c, boolean on)
	{
		try
		{
			int top = c.getTopLevelInterfaceId();
			Widget modal = c.getWidget(top == 164 ? 10747920 : top == 161 ? 10551312 : -1);
			Widget front = modal == null ? null : modal.getParent();
			// When off, or when this top-level interface has no modal layer, everything is
			// restored; while on, only the plugin window is kept as the popup.
			if (!on || front == null)
			{
				releaseGameArea(c);
				popupRect = on ? slopWindow() : null;
				return;
			}
			// sideX is the right limit, so the area ends AREA_MARGIN to the left of the side
			// panel.
			int[] p = phoneGameArea(c.getCanvasWidth(), c.getCanvasHeight(), getOverlayInsets(), sideX);
			// The layout is saved only when the front widget changes, so a later forced size is
			// never saved over the original.
			if (frontId != front.getId())
			{
				frontId = front.getId();
				frontLayout = layoutOf(front);
			}
			Widget parent = front.getParent();
			Rectangle pb = parent == null ? new Rectangle() : parent.getBounds();
			// The placement is re-applied when the bounds differ or the width mode is no longer 0.
			// The forced position is taken relative to the parent's bounds.
			if (!sameBounds(front, p[0], p[1], p[2], p[3]) || front.getWidthMode() != 0)
			{
				front.setForcedPosition(p[0] - pb.x, p[1] - pb.y);
				front.setWidthMode(0);
				front.setOriginalWidth(p[2]);
				front.setHeightMode(0);
				front.setOriginalHeight(p[3]);
				revalidateTree(front);
				log.info("[slopscape-area] game area -> {},{} {}x{}", p[0], p[1], p[2], p[3]);
			}
			gameArea = p;
			Widget root = null;
			// The first visible nested interface is taken as the modal's content root.
			Widget[] subs = modal.getNestedChildren();
			if (subs != null)
			{
				for (Widget s : subs)
				{
					if (s != null && !s.isSelfHidden())
					{
						root = s;
						break;
					}
				}
			}
			// A root that fills its parent can be stretched over the whole game area.
			boolean movable = root != null && root.getWidthMode() == 1 && root.getOriginalWidth() == 0
				&& root.getHeightMode() == 1 && root.getOriginalHeight() == 0;
			int[] pop = null;
			if (movable)
			{
				// The modal layout is saved once per modal id, and again after each restore,
				// because restoreModal clears modalFilled.
				if (modalId != modal.getId() || !modalFilled)
				{
					modalId = modal.getId();
					modalLayout = layoutOf(modal);
					modalFilled = true;
				}
				if (!sameBounds(modal, p[0], p[1], p[2], p[3]))
				{
					// Fills the front: position 0,0 and size mode 1 with a 0 offset, the same
					// pattern the movable check treats as filling the parent.
					modal.setForcedPosition(0, 0);
					modal.setWidthMode(1);
					modal.setOriginalWidth(0);
					modal.setHeightMode(1);
					modal.setOriginalHeight(0);
					revalidateTree(modal);
				}
				// The window frame found by windowOf; null when the root has no qualifying child.
				Widget u = windowOf(root);
				int group = root.getId() >>> 16;
				// Group 860 is handled by fitSkillGuide instead of being moved.
				if (u != null && group == 860)
				{
					fitSkillGuide(c, p, u);
					pop = boundsOf(u);
				}
				else if (u != null)
				{
					// Other windows keep their original size and are centred in the area. The
					// forced position is relative to the root's bounds.
					int[] want = modalWindow(p, u.getOriginalWidth(), u.getOriginalHeight(), false);
					if (!sameBounds(u, want[0], want[1], want[2], want[3]))
					{
						Rectangle rb = root.getBounds();
						u.setForcedPosition(want[0] - rb.x, want[1] - rb.y);
						revalidateTree(u);
						log.info("[slopscape-area] modal {} window -> {},{} {}x{}", group,
							want[0], want[1], want[2], want[3]);
					}
					pop = boundsOf(u);
				}
				else
				{
					// Without a window frame, the whole area counts as the popup.
					pop = p;
				}
			}
			else
			{
				// A root that does not fill its parent keeps the engine's modal layout and is only
				// shifted inside it.
				restoreModal(c);
				if (root != null)
				{
					keepClassicRootInside(modal, root);
					pop = boundsOf(modal);
				}
			}
			// union returns the other rect when one side is null, so popupRect is null only when
			// both are null.
			popupRect = union(pop, slopWindow());
		}
		catch (RuntimeException ex)
		{
			// Any failure is passed to BridgeFaults.note, and the changes already applied stay in
			// place.
			BridgeFaults.note("HudVeneerBridge.placeGameArea", ex);
		}
	}

	/**
	 * The modal is restored even when no game area is recorded; the front is reset only if one was
	 * placed.
	 */
	private static void releaseGameArea(Client c)
	{
		restoreModal(c);
		if (gameArea == null)
		{
			return;
		}
		gameArea = null;
		Widget front = frontId < 0 ? null : c.getWidget(frontId);
		if (front != null && frontLayout != null)
		{
			front.setForcedPosition(-1, -1);
			applyLayout(front, frontLayout);
			revalidateTree(front);
		}
		log.info("[slopscape-area] game area released");
	}

	private static void restoreModal(Client c)
	{
		if (!modalFilled)
		{
			return;
		}
		// Cleared first, so a failure below does not leave the flag set; the next placement then
		// saves the layout again.
		modalFilled = false;
		Widget modal = modalId < 0 ? null : c.getWidget(modalId);
		if (modal != null && modalLayout != null)
		{
			modal.setForcedPosition(-1, -1);
			applyLayout(modal, modalLayout);
			revalidateTree(modal);
		}
	}

	// First visible fixed-size child of at least 100x100: the interface's window frame.
	private static Widget windowOf(Widget root)
	{
		Widget[] kids = root.getStaticChildren();
		if (kids == null)
		{
			return null;
		}
		// Only static children are searched, in order. The first visible fixed-size child of at
		// least 100x100 wins.
		for (Widget k : kids)
		{
			if (k != null && !k.isSelfHidden() && k.getWidthMode() == 0 && k.getHeightMode() == 0
				&& k.getOriginalWidth() >= 100 && k.getOriginalHeight() >= 100)
			{
				return k;
			}
		}
		return null;
	}

	private static int[] layoutOf(Widget w)
	{
		// Order: width mode, height mode, width, height, x mode, y mode, x, y. applyLayout reads
		// the same order.
		return new int[]{w.getWidthMode(), w.getHeightMode(), w.getOriginalWidth(), w.getOriginalHeight(),
			w.getXPositionMode(), w.getYPositionMode(), w.getOriginalX(), w.getOriginalY()};
	}

	private static void applyLayout(Widget w, int[] l)
	{
		w.setWidthMode(l[0]);
		w.setHeightMode(l[1]);
		w.setOriginalWidth(l[2]);
		w.setOriginalHeight(l[3]);
		w.setXPositionMode(l[4]);
		w.setYPositionMode(l[5]);
		w.setOriginalX(l[6]);
		w.setOriginalY(l[7]);
	}

	private static boolean sameBounds(Widget w, int x, int y, int width, int height)
	{
		Rectangle b = w.getBounds();
		// Null bounds never match, so callers re-apply their change.
		return b != null && b.x == x && b.y == y && b.width == width && b.height == height;
	}

	private static int[] boundsOf(Widget w)
	{
		Rectangle b = w.getBounds();
		// Null for missing or empty bounds, so that union falls back to the other rect.
		return b != null && b.width > 0 && b.height > 0 ? new int[]{b.x, b.y, b.width, b.height} : null;
	}

	private static int[] union(int[] a, int[] b)
	{
		if (a == null)
		{
			return b;
		}
		if (b == null)
		{
			return a;
		}
		// Bounding box of both rects; for example, {0,0,10,10} and {20,5,10,10} give {0,0,30,15}.
		Rectangle u = new Rectangle(a[0], a[1], a[2], a[3]).union(new Rectangle(b[0], b[1], b[2], b[3]));
		return new int[]{u.x, u.y, u.width, u.height};
	}

	/**
	 * Revalidates w and all its static and dynamic descendants, then revalidates its scroll if it
	 * hosts nested interfaces.
	 */
	static void revalidateTree(Widget w)
	{
		if (w == null)
		{
			return;
		}
		// For the root of another group's interface, only the hosting layer's scroll is
		// revalidated and the walk stops, so nested groups are not descended into.
		if (isSubRoot(w))
		{
			w.getParent().revalidateScroll();
			return;
		}
		w.revalidate();
		for (Widget[] kids : new Widget[][]{w.getStaticChildren(), w.getDynamicChildren()})
		{
			if (kids != null)
			{
				for (Widget k : kids)
				{
					revalidateTree(k);
				}
			}
		}
		Widget[] nested = w.getNestedChildren();
		if (nested != null && nested.length > 0)
		{
			w.revalidateScroll();
		}
	}

	// True for the root of an interface nested into another group's layer.
	private static boolean isSubRoot(Widget w)
	{
		Widget layer = w.getParent();
		// A widget's group is the top 16 bits of its id.
		return layer != null && layer.getId() >>> 16 != w.getId() >>> 16;
	}

	private static boolean selfShown(Client c, int id)
	{
		try
		{
			Widget w = c.getWidget(id);
			// False when the widget is missing or self-hidden, or when the lookup throws.
			return w != null && !w.isSelfHidden();
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}

	/**
	 * Black at an alpha of 140 out of 255.
	 */
	private static final Color CHAT_BACKDROP = new Color(0, 0, 0, 140);

	public static void paintChatBackdrop(Graphics2D g)
	{
		// Read once into a local, so a concurrent write of null between the check and the use
		// cannot affect this call.
		int[] r = chatBackdrop;
		if (!ENABLED || r == null)
		{
			return;
		}
		Color old = g.getColor();
		g.setColor(CHAT_BACKDROP);
		g.fillRect(r[0], r[1], r[2], r[3]);
		g.setColor(old);
	}

	/**
	 * Re-applies the hides right before the frame paints, so engine scripts run
	 * since the last tick cannot show them for a frame.
	 */
	public static void preRender(Client c)
	{
		// Same preconditions as tick: enabled, client present, logged in, and a resized layout.
		if (!ENABLED || c == null || c.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		try
		{
			if (!c.isResized())
			{
				return;
			}
			// A value of 1 in varbit 4607 selects the pre-EoC widget ids.
			boolean preEoc = c.getVarbitValue(4607) == 1;
			if (hideStones)
			{
				hideStoneRows(c, preEoc);
			}
			if (chatX >= 0)
			{
				// Uses dialogueOpen from the last tick; an open dialogue forces the chatbox
				// opaque.
				if (dialogueOpen)
				{
					setChatboxTransparency(c, 0);
				}
				else
				{
					keepChatboxTransparency(c);
				}
			}
			// Mirrors the hides in tick. It is skipped while the world map is open, where
			// tickWorldMap hides the whole chat.
			if (chatX >= 0 && !isWorldMapOpen(c))
			{
				setEngineChatTabsHidden(c, chatCollapsed);
				setHidden(c, 10616869, !dialogueOpen && !chatPrompt);
				hide(c, 10616834);
				hide(c, 10616835);
			}
		}
		catch (Throwable ex)
		{
			// Catches Throwable rather than only RuntimeException as tick does, so nothing escapes
			// into the render event.
			BridgeFaults.note("HudVeneerBridge.preRender", ex);
		}
	}

	/**
	 * BEFORE_RENDER fires on the game loop immediately before the canvas paints.
	 */
	public static final class BeforeRenderListener
	{
		private final Client client;

		public BeforeRenderListener(Client client)
		{
			this.client = client;
		}

		@Subscribe(priority = -1000f)
		public void onBeforeRender(BeforeRender event)
		{
			HudVeneerBridge.preRender(client);
		}
	}

	/**
	 * Call from the game loop thread while logged in. Applies the pending
	 * relocations and intents and rebuilds the publications.
	 */
	public static void tick(Client c)
	{
		if (!ENABLED || c == null || c.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}
		try
		{
			// Fixed (non-resized) layouts are left alone.
			if (!c.isResized())
			{
				return;
			}

			// Works until the atlas is published; afterwards it returns immediately.
			captureTabSprites(c);

			// Property defaults: chat at (93, 8), transparent unless the property is "false", row
			// height 32, and width 0, which falls back to 519.
			if (TEST_APPLY && !testApplied)
			{
				testApplied = true;
				relocateChat(Integer.getInteger("runelite.hudveneer.test.chatX", 93),
					Integer.getInteger("runelite.hudveneer.test.chatY", 8),
					!"false".equals(System.getProperty("runelite.hudveneer.test.transparent")));
				setChatTabRowHeight(Integer.getInteger(
					"runelite.hudveneer.test.rowH", 32));
				setChatAreaWidth(Integer.getInteger(
					"runelite.hudveneer.test.areaW", 0));
			}

			boolean preEoc = c.getVarbitValue(4607) == 1;
			// Orbs are loaded and measured before the chat work.
			ensureOrbsLoaded(c, preEoc);
			buildOrbSnapshot(c);
			int chatId = preEoc ? 10747997 : 10551392;
			boolean mapOpenNow = isWorldMapOpen(c);
			// Cached in dialogueOpen before any branch reads it, and before preRender runs next.
			boolean dlgOpen = isDialogueOpen(c);
			dialogueOpen = dlgOpen;

			if (chatX >= 0)
			{
				if (dlgOpen)
				{
					setChatboxTransparency(c, 0);
				}
				else
				{
					keepChatboxTransparency(c);
					// MobileUiBridge.forceWhiteChatUsernames() gates a chatbox rebuild on every
					// dialogue-free tick.
					if (MobileUiBridge.forceWhiteChatUsernames())
					{
						runBuildChatbox(c, "HudVeneerBridge.buildChatbox");
					}
				}
			}

			// The game area is placed only when both the chat and the side panel are relocated and
			// the map is closed; otherwise it is released. This runs before the chat code, so
			// popupRect is current for the occlusion test.
			placeGameArea(c, chatX >= 0 && sideX >= 0 && !mapOpenNow);
			if (chatX < 0 || mapOpenNow)
			{
				chatBackdrop = null;
				chatPrompt = false;
			}
			if (chatX >= 0 && !mapOpenNow)
			{
				int rowH = chatTabRowH > 0 ? chatTabRowH : CONTROLS_H;
				int rowW = chatAreaW > 0 ? chatAreaW : CHAT_DEFAULT_W;
				boolean prompt = selfShown(c, 10616871);
				chatPrompt = prompt;
				int[] pop = popupRect;
				// The chat rect for this test always uses the full expanded height, rowH + 142 +
				// 2, whatever the collapsed state.
				boolean popupOverChat = pop != null && new Rectangle(pop[0], pop[1], pop[2], pop[3])
					.intersects(chatX, chatY, rowW, rowH + ORIG_CHAT_CONTENT_H + 2);
				// A dialogue or the prompt keeps the chat visible even under a window.
				chatWindowOccluded = (isForefrontWindowOpen(c) || popupOverChat) && !dlgOpen && !prompt;
				dumpOpenInterfaces(c);
				Widget w = c.getWidget(chatId);
				if (w != null)
				{
					if (chatWindowOccluded)
					{
						if (!w.isHidden())
						{
							w.setHidden(true);
						}
					}
					else
					{
						// The container is rebuilt by script 216 right after it is unhidden.
						if (w.isHidden())
						{
							w.setHidden(false);
							runBuildChatbox(c, "HudVeneerBridge.buildChatbox");
						}
						// Position and width are forced again on every unoccluded tick.
						w.setForcedPosition(chatX, chatY);
						if (w.getOriginalWidth() != rowW)
						{
							w.setOriginalWidth(rowW);
						}
						w.revalidate();
					}
				}
				// Pins the controls layer to the container's origin.
				forcePos(c, 10616833, 0, 0);
				setEngineChatTabsHidden(c, chatCollapsed);
				// Only the expanding edge triggers a rebuild; collapsing does not.
				if (chatCollapsedApplied && !chatCollapsed && !dlgOpen)
				{
					runBuildChatbox(c, "HudVeneerBridge.buildChatbox");
				}
				chatCollapsedApplied = chatCollapsed;
				// Read and cleared before the switch, so a newer request that arrives meanwhile is
				// kept for the next tick.
				int switchTab = pendingChatTab;
				if (switchTab >= 0)
				{
					pendingChatTab = -1;
					switchChatTabNow(c, switchTab);
				}
				// On dialogue ticks sizing is skipped, leaving the engine's dialogue layout alone.
				if (!dlgOpen)
				{
					sizeChatArea(c, chatId, rowW, rowH);
				}
				setHidden(c, 10616869, !dlgOpen && !prompt);
				hide(c, 10616834);
				hide(c, 10616835);
				// The message area, input and scroll layers hide when the chat is collapsed or a
				// dialogue is open.
				boolean hideMsgArea = chatCollapsed || dlgOpen;
				setHidden(c, 10616866, hideMsgArea);
				setHidden(c, 10616890, hideMsgArea);
				setHidden(c, 10616870, hideMsgArea);
				setHidden(c, 10617392, hideMsgArea);
				// The backdrop covers from below the tab row down to 165 px under chatY: with rowH
				// 32 it is {chatX, chatY+32, rowW, 133}.
				chatBackdrop = !hideMsgArea && !chatWindowOccluded && !prompt
					? new int[]{chatX, chatY + rowH, rowW, 165 - rowH} : null;
				// Snapshots are built after all layout changes, so they report this tick's bounds.
				buildChatSnapshot(c);
				buildChatLines(c);
				if (dlgOpen)
				{
					buildDialogueJson(c);
				}
				else
				{
					// Without a dialogue, publishing "{}" bumps dialogueSeq once when a dialogue
					// closes, which also invalidates any queued option digit.
					publishDialogueJson("{}");
				}
				// Scroll is applied after sizing, so the clamp uses the new area height.
				int scrollDelta = pendingChatScroll.getAndSet(0);
				if (scrollDelta != 0)
				{
					applyChatScroll(c, scrollDelta);
				}
				dumpChatLayout(c, chatId);
			}
			else if (hideChat)
			{
				// Hidden on each tick while hideChat holds; nothing in this branch unhides it.
				Widget w = c.getWidget(chatId);
				if (w != null && !w.isHidden())
				{
					w.setHidden(true);
				}
			}

			// The minimap container relocates as one unit.
			if (minimapX >= 0 && !mapOpenNow)
			{
				int containerId = preEoc ? 10747996 : 10551391;
				Widget w = c.getWidget(containerId);
				if (w != null)
				{
					w.setForcedPosition(minimapX, minimapY);
					w.revalidate();
				}
			}
			// Each tick, a positive test property overrides any scale set through setMinimapScale.
			if (TEST_APPLY)
			{
				int p = Integer.getInteger("runelite.hudveneer.test.minimapScalePct", 0);
				if (p > 0)
				{
					minimapScalePct = p;
				}
			}
			if (minimapScalePct > 0)
			{
				applyMinimapScale(c, preEoc, minimapScalePct);
			}

			if (sideX >= 0 && !mapOpenNow)
			{
				placeSidePanel(c, preEoc, sideX, sideY);
			}

			if (hideStones)
			{
				hideStoneRows(c, preEoc);
			}

			// Logs whether the last openTab actually switched the side panel.
			if (tabVerifyFrames > 0 && --tabVerifyFrames == 0)
			{
				// After 20 ticks, logs whether varc 171 changed since the click.
				int panelNow = c.getVarcIntValue(171);
				log.info("[slopscape-tab] openTab idx={} result: panel {} -> {}{}",
					tabVerifyIdx, tabVerifyBefore, panelNow,
					panelNow == tabVerifyBefore ? " (UNCHANGED)" : "");
			}

			// Queued actions fire after all the layout and snapshot work of this tick.
			int openIdx = pendingOpenTab;
			if (openIdx >= 0)
			{
				pendingOpenTab = -1;
				openTabNow(c, preEoc, openIdx);
			}
			if (pendingOpenWorldMap)
			{
				pendingOpenWorldMap = false;
				openWorldMapNow(c);
			}
			if (pendingContinueDialogue)
			{
				pendingContinueDialogue = false;
				continueDialogueNow(c);
			}
			int optDigit = pendingDialogueOptionDigit;
			if (optDigit >= 0)
			{
				// The seq is read after the digit, matching the write order in
				// selectDialogueOption.
				long optSeq = pendingDialogueOptionSeq;
				pendingDialogueOptionDigit = -1;
				selectDialogueOptionNow(c, optDigit, optSeq);
			}

			// The world map is handled last, and it runs even when the chat is not relocated.
			tickWorldMap(c);
		}
		catch (RuntimeException ex)
		{
			// A failure ends this tick's work at that point; the remaining steps run again on the
			// next tick.
			BridgeFaults.note("HudVeneerBridge.tick", ex);
		}
	}

	// Script 216 rebuilds the chatbox.
	private static void runBuildChatbox(Client c, String where)
	{
		try
		{
			c.runScript(216);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note(where, ex);
		}
	}

	/**
	 * Drag deltas in screen px, summed across calls and taken once per tick.
	 */
	private static final AtomicInteger mapPanDx = new AtomicInteger();
	private static final AtomicInteger mapPanDy = new AtomicInteger();
	private static final AtomicInteger mapScrollDelta = new AtomicInteger();
	/**
	 * Fractional world px left after rounding, carried over to the next pan so that slow drags
	 * still move the map.
	 */
	private static float mapPanRemX;
	private static float mapPanRemY;

	/**
	 * "{open:false}", otherwise
	 * "{open:true,searching,window:[x,y,w,h],map:[..],close:[..],search:[..],
	 * zoomIn:[..],zoomOut:[..],key:[..],maplist:[..]}" (absent rects are left out).
	 */
	private static volatile String mapSnapshotJson = "{\"open\":false}";
	/**
	 * Makes the occlusion log fire once per change from clear to occluded.
	 */
	private static boolean lastWindowOccludedLogged;

	/** Screen-pixel drag delta, converted to world-map movement on the next tick. */
	public static void panWorldMap(int dxPx, int dyPx)
	{
		mapPanDx.addAndGet(dxPx);
		mapPanDy.addAndGet(dyPx);
	}

	/**
	 * Summed like the chat scroll, and applied to whichever map side list is visible.
	 */
	public static void scrollMapPanel(int deltaCanvasPx)
	{
		mapScrollDelta.addAndGet(deltaCanvasPx);
	}

	public static String getMapSnapshot()
	{
		return mapSnapshotJson;
	}

	public static long getMapSnapshotSeq()
	{
		return mapSnapshotSeq;
	}

	/**
	 * Groups whose child-0 widget, when present and not hidden, counts as a window covering the
	 * chat.
	 */
	private static final int[] FOREFRONT_WINDOW_GROUPS = {12, 192, 213, 300, 465, 402, 200};
	/**
	 * Counts dumpOpenInterfaces calls; every 150th call logs.
	 */
	private static int ifaceDumpTick;
	/**
	 * Whether the map was open on the previous tick, so that the close handling runs once.
	 */
	private static boolean mapWasOpen;
	private static final int MAP_INSET = 2;
	/**
	 * Minimap size in px at 100%; applyMinimapScale multiplies it.
	 */
	private static final int MM_NAT_SIZE = 152;
	/**
	 * One-time flags for the minimap debug dump and the scale log.
	 */
	private static boolean minimapTreeDumped;
	private static boolean minimapScaleLogged;

	/** True while one of the interface windows that cover the chat is open. */
	private static boolean isForefrontWindowOpen(Client c)
	{
		// A lookup that throws is skipped rather than treated as an open window.
		for (int g : FOREFRONT_WINDOW_GROUPS)
		{
			Widget w;
			try { w = c.getWidget(g << 16); } catch (RuntimeException ex) {
				BridgeFaults.note("HudVeneerBridge.isForefrontWindowOpen", ex); continue; }

			if (w != null && !w.isHidden())
			{
				if (!lastWindowOccludedLogged)
				{
					log.info("[veneer] chat occluded — forefront window group={} open", g);
					lastWindowOccludedLogged = true;
				}
				return true;
			}
		}
		// Reset, so the next occlusion is logged again.
		lastWindowOccludedLogged = false;
		return false;
	}

	/** Periodically logs the open top-level interfaces while the chat is relocated. */
	private static void dumpOpenInterfaces(Client c)
	{
		// Runs only while the chat is relocated, and logs only on every 150th call.
		if (chatX >= 0 && ++ifaceDumpTick % 150 == 0)
		{
			int top = -1;
			try { top = c.getTopLevelInterfaceId(); } catch (RuntimeException ignore) {}

			log.info("[ifaces] top={} chat=({},{})", top, chatX, chatY);
			Widget[] roots = null;
			try { roots = c.getWidgetRoots(); } catch (RuntimeException ignore) {}

			if (roots != null)
			{
				for (Widget r : roots)
				{
					if (r != null && !r.isHidden())
					{
						log.info("[ifaces] root group={} bounds={}", r.getId() >>> 16, r.getBounds());
					}
				}
			}
			int[] probe = {12, 192, 213, 300, 402, 465, 200, 383, 109, 593, 218};

			StringBuilder open = new StringBuilder();
			for (int g : probe)
			{
				Widget w = null;
				try { w = c.getWidget(g << 16); } catch (RuntimeException ignore) {}
				if (w != null && !w.isHidden())
				{
					open.append(g).append(' ');
				}
			}
			log.info("[ifaces] open candidate groups (getWidget<<16): {}",
				open.length() == 0 ? "(none)" : open.toString());
		}
	}

	/**
	 * The map counts as open when widget 38993927 exists and is not hidden.
	 */
	private static boolean isWorldMapOpen(Client c)
	{
		Widget map = c.getWidget(38993927);
		return map != null && !map.isHidden();
	}

	/**
	 * On each tick this writes varcs 191 to 194. It then either cleans up after the map has
	 * closed, or keeps the HUD out of the open map, applies queued pans and scrolls, and publishes
	 * the rects of the map's controls.
	 */
	private static void tickWorldMap(Client c)
	{
		// Written on every tick, whether the map is open or not.
		c.setVarcIntValue(193, 2);
		c.setVarcIntValue(194, 2);
		c.setVarcIntValue(191, 4);
		c.setVarcIntValue(192, 4);

		boolean preEoc = c.getVarbitValue(4607) == 1;
		int chatId = preEoc ? 10747997 : 10551392;
		if (!isWorldMapOpen(c))
		{
			// On the first closed tick after an open one, the chat is given back and rebuilt. The
			// minimap and side panel return through tick's own per-tick forcing.
			if (mapWasOpen)
			{
				mapWasOpen = false;
				Widget chat = c.getWidget(chatId);
				if (chat != null && chat.isHidden()) // we hid it -> give it back
				{
					chat.setHidden(false);
				}
				runBuildChatbox(c, "HudVeneerBridge.tickWorldMap");
			}
			// Input queued while the map is closed is discarded, as are the pan remainders.
			mapPanDx.set(0);
			mapPanDy.set(0);
			mapScrollDelta.set(0);
			mapPanRemY = 0f;
			mapPanRemX = 0f;
			publishMapSnapshot("{\"open\":false}");
			return;
		}
		mapWasOpen = true;

		// The map covers the screen; hide the chat and move the relocated panels out of its way.
		Widget chat = c.getWidget(chatId);
		if (chat != null && !chat.isHidden())
		{
			chat.setHidden(true);
		}
		// Only the panels this class relocates are moved; their x is kept and y is set to
		// OFFSCREEN_Y.
		if (minimapX >= 0)
		{
			shoveOffscreen(c, preEoc ? 10747996 : 10551391, minimapX);
		}
		if (sideX >= 0)
		{
			shoveOffscreen(c, preEoc ? 10748000 : 10551393, sideX);
		}

		int sdy = mapScrollDelta.getAndSet(0);
		if (sdy != 0)
		{
			applyMapPanelScroll(c, sdy);
		}

		int dx = mapPanDx.getAndSet(0);
		int dy = mapPanDy.getAndSet(0);
		if (dx != 0 || dy != 0)
		{
			WorldMap wm = c.getWorldMap();
			Point pos = wm == null ? null : wm.getWorldMapPosition();
			float zoom = wm == null ? 0f : wm.getWorldMapZoom();
			// Without a position or with a non-positive zoom the drag is dropped, since both
			// counters were already cleared.
			if (pos != null && zoom > 0f)
			{
				float fx = mapPanRemX + dx / zoom; // screen px → world px
				float fy = mapPanRemY + dy / zoom;
				// Example at zoom 4: a dx of 10 gives 2.5, which rounds to 3 with -0.5 left over;
				// the next dx of 10 gives 2.0 and moves 2 with nothing left.
				int tx = Math.round(fx);
				int ty = Math.round(fy);
				mapPanRemX = fx - tx;
				mapPanRemY = fy - ty;
				if (tx != 0 || ty != 0)
				{
					// the map follows the drag direction
					wm.setWorldMapPositionTarget(new WorldPoint(pos.getX() - tx, pos.getY() + ty, 0));
				}
			}
		}

		StringBuilder sb = new StringBuilder(192);
		sb.append("{\"open\":true");
		// Varc 190 is copied unchanged into searching.
		sb.append(",\"searching\":").append(c.getVarcIntValue(190));
		// A rect is left out when it is missing, hidden or empty; window and map fall back to a
		// second widget.
		appendRect(c, sb, "window", 38993920, 38993925);
		appendRect(c, sb, "map", 38993928, 38993927);
		appendRect(c, sb, "close", 38993958, -1);
		appendRect(c, sb, "search", 38993945, -1);
		appendRect(c, sb, "zoomIn", 38993948, -1);
		appendRect(c, sb, "zoomOut", 38993947, -1);
		appendRect(c, sb, "key", 38993936, -1);
		appendRect(c, sb, "maplist", 38993951, -1);
		sb.append('}');
		publishMapSnapshot(sb.toString());
	}

	private static void shoveOffscreen(Client c, int id, int x)
	{
		Widget w = c.getWidget(id);
		if (w != null)
		{
			w.setForcedPosition(x, OFFSCREEN_Y);
			w.revalidate();
		}
	}

	private static void appendRect(Client c, StringBuilder sb, String key, int id, int fallbackId)
	{
		Widget w = c.getWidget(id);
		// The fallback is tried only when the first widget is missing or hidden.
		if ((w == null || w.isHidden()) && fallbackId != -1)
		{
			w = c.getWidget(fallbackId);
		}
		if (w == null || w.isHidden())
		{
			return;
		}
		Rectangle b = w.getBounds();
		if (b == null || b.width <= 0 || b.height <= 0)
		{
			return;
		}
		sb.append(",\"").append(key).append("\":[")
			.append(b.x).append(',').append(b.y).append(',')
			.append(b.width).append(',').append(b.height).append(']');
	}

	/**
	 * In the pre-EoC layout the rows of the first and eighth stones are hidden; otherwise four
	 * fixed widgets are hidden.
	 */
	static void hideStoneRows(Client c, boolean preEoc)
	{
		if (preEoc)
		{
			int[] ids = stoneIds(true);
			hideRowOf(c, ids[0], 10748000);
			hideRowOf(c, ids[7], 10748000);
			return;
		}
		hideWidget(c, 10551354);
		hideWidget(c, 10551338);
		hideWidget(c, 10551353);
		hideWidget(c, 10551337);
	}

	/**
	 * Same as hide, but without the exception guard.
	 */
	private static void hideWidget(Client c, int id)
	{
		Widget w = c.getWidget(id);
		if (w != null && !w.isHidden())
		{
			w.setHidden(true);
		}
	}

	// Hides the row containing the stone, but never a container of the side panel itself.
	private static void hideRowOf(Client c, int stoneId, int sideId)
	{
		try
		{
			Widget s = c.getWidget(stoneId);
			if (s == null)
			{
				return;
			}
			Widget p = s.getParent();
			Widget gp = p == null ? null : p.getParent();
			// If the grandparent also contains the side panel, the stone's direct parent is hidden
			// instead.
			if (gp != null && isAncestorOf(gp, c.getWidget(sideId)))
			{
				gp = p;
			}
			if (gp != null && !gp.isHidden())
			{
				gp.setHidden(true);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.hideRowOf", ex);
		}
	}

	/**
	 * True when a is a strict ancestor of w, matched by id; false when w is null.
	 */
	private static boolean isAncestorOf(Widget a, Widget w)
	{
		for (Widget x = w == null ? null : w.getParent(); x != null; x = x.getParent())
		{
			if (x.getId() == a.getId())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The pre-EoC layout moves the side container itself. The other layout moves its menu widget
	 * so that the side container ends up at (x, y).
	 */
	static void placeSidePanel(Client c, boolean preEoc, int x, int y)
	{
		Widget sc = c.getWidget(preEoc ? 10748000 : 10551369);
		if (sc == null)
		{
			return;
		}
		if (preEoc)
		{
			sc.setForcedPosition(x, y);
			sc.revalidate();
			return;
		}
		// Move the menu so that the side container lands at (x, y).
		Widget menu = c.getWidget(10551393);
		if (menu == null)
		{
			return;
		}
		Widget mp = menu.getParent();
		Point po = mp == null ? null : mp.getCanvasLocation();
		// Example: x 700, side container relX 20 and the menu parent at canvas x 0 give a forced x
		// of 680.
		int fx = x - sc.getRelativeX() - (po == null ? 0 : po.getX());
		int fy = y - sc.getRelativeY() - (po == null ? 0 : po.getY());
		menu.setForcedPosition(fx, fy);
		menu.revalidate();
	}

	/**
	 * Fourteen stone ids per layout. openTab indexes this array, and hideStoneRows uses entries 0
	 * and 7.
	 */
	private static int[] stoneIds(boolean preEoc)
	{
		return preEoc
			? new int[]{10747956, 10747957, 10747958, 10747959, 10747960, 10747961, 10747962, 10747942, 10747943,
				10747944, 10747938, 10747945, 10747946, 10747947}
			: new int[]{10551355, 10551356, 10551357, 10551358, 10551359, 10551360, 10551361, 10551339, 10551340,
				10551341, 10551342, 10551343, 10551344, 10551345};
	}

	private static void continueDialogueNow(Client c)
	{
		// -1 when no known dialogue continue widget exists.
		int id = resolveContinueId(c);
		if (id < 0)
		{
			System.out.println("[cont] no dialogue open");
			return;
		}
		try
		{
			Widget w = c.getWidget(id);
			System.out.println("[cont] fire id=" + id + " widget=" + (w != null)
				+ (w == null ? "" : " hidden=" + w.isHidden() + " clickMask=" + w.getClickMask()));
			if (w == null)
			{
				return;
			}
			c.menuAction(-1, id, MenuAction.WIDGET_CONTINUE, 0, -1, "Continue", "");
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.continueDialogueNow", ex);
		}
	}

	/**
	 * Checks the same dialogue widgets in the same order as computeDialogueJson, skipping options,
	 * which have no continue. It returns the widget passed there as continueId; the level-up
	 * dialogue continues on its own widget.
	 */
	private static int resolveContinueId(Client c)
	{
		if (widgetExists(c, 15138822))
		{
			return 15138821;
		}
		if (widgetExists(c, 14221318))
		{
			return 14221317;
		}
		if (widgetExists(c, 3932167))
		{
			return 3932166;
		}
		if (widgetExists(c, 15007747))
		{
			return 15007748;
		}
		if (widgetExists(c, 15269891))
		{
			return 15269891;
		}
		return -1;
	}

	/**
	 * Fires the option digit as WIDGET_CONTINUE on the options widget, but only if the caller's
	 * seq is still the live dialogueSeq and that child still exists with text.
	 */
	private static void selectDialogueOptionNow(Client c, int digit, long seq)
	{
		try
		{
			// A selection made against an older dialogue snapshot is dropped.
			if (seq != dialogueSeq)
			{
				System.out.println("[opt] dropped digit=" + digit + " seq=" + seq + " live=" + dialogueSeq);
				return;
			}
			Widget optW = c.getWidget(14352385);
			Widget[] kids = optW == null ? null : optW.getDynamicChildren();
			int n = kids == null ? 0 : kids.length;
			// Digit 0 is the title, so valid digits are 1..n-1, matching the digit values that
			// dlgOptions publishes.
			if (digit < 1 || digit >= n || kids[digit] == null || wText(kids[digit]).isEmpty())
			{
				System.out.println("[opt] dropped digit=" + digit + " kids=" + n + " (no such row)");
				return;
			}
			System.out.println("[opt] fire digit=" + digit + " parent=" + optW.getId() + " childId="
				+ kids[digit].getId() + " index=" + kids[digit].getIndex() + " hidden=" + kids[digit].isHidden()
				+ " clickMask=" + kids[digit].getClickMask());
			c.menuAction(digit, optW.getId(), MenuAction.WIDGET_CONTINUE, 0, -1, "Continue", "");
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.selectDialogueOptionNow", ex);
		}
	}

	private static void openTabNow(Client c, boolean preEoc, int idx)
	{
		try
		{
			int[] ids = stoneIds(preEoc);
			if (idx < 0 || idx >= ids.length)
			{
				return;
			}
			Widget w = c.getWidget(ids[idx]);
			// Varc 171 is captured before the click for the delayed result log.
			int panelBefore = c.getVarcIntValue(171);
			log.info("[slopscape-tab] openTab idx={} preEoc={} stone={} found={} hidden={} panel={}",
				idx, preEoc, ids[idx], w != null, w != null && w.isHidden(), panelBefore);
			if (w == null)
			{
				return;
			}
			tabVerifyIdx = idx;
			tabVerifyBefore = panelBefore;
			tabVerifyFrames = 20;
			// Fires op 1 of the stone as CC_OP. The verification state is set first, so the log
			// covers this attempt.
			c.menuAction(-1, ids[idx], MenuAction.CC_OP, 1, -1, "Toggle", "");
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.openTabNow", ex);
		}
	}

	// Clicks the world map orb by posting synthetic focus and mouse events to the canvas.
	private static void openWorldMapNow(Client c)
	{
		try
		{
			// The click goes through the canvas event queue rather than a menu action. Events are
			// posted, not dispatched, so the click happens later on the AWT event thread.
			Widget orb = c.getWidget(10485809);
			if (orb == null)
			{
				return;
			}
			Rectangle b = orb.getBounds();
			if (b == null || b.width <= 0 || b.height <= 0)
			{
				return;
			}
			Canvas canvas = c.getCanvas();
			if (canvas == null)
			{
				return;
			}
			// Centre of the orb's canvas bounds.
			int x = b.x + b.width / 2;
			int y = b.y + b.height / 2;
			EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
			long t = System.currentTimeMillis();
			// Focus, enter, move, press, release and click, with timestamps 1 ms apart.
			q.postEvent(new FocusEvent(canvas, FocusEvent.FOCUS_GAINED, false, null));
			q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_ENTERED, t, 0, x, y, 0, false));
			q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, t + 1L, 0, x, y, 0, false));
			q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t + 2L, MouseEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, MouseEvent.BUTTON1));
			q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t + 3L, 0, x, y, 1, false,
				MouseEvent.BUTTON1));
			q.postEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, t + 4L, 0, x, y, 1, false,
				MouseEvent.BUTTON1));
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.openWorldMapNow", ex);
		}
	}

	private static void switchChatTabNow(Client c, int idx)
	{
		if (idx < 0 || idx >= CHAT_TAB_IDS.length)
		{
			return;
		}
		// Stays -1 when the read fails, which never equals a valid index, so the switch is
		// attempted.
		int curView = -1;
		try
		{
			curView = c.getVarcIntValue(41);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.switchChatTabNow", ex);
		}
		if (curView != idx)
		{
			// Runs the tab's own op listener, falling back to its graphic child.
			int base = CHAT_TAB_IDS[idx];
			// Runs the tab's op listener as op 1; when the button has no listener, its +1 graphic
			// child is tried.
			if (!replayOp(c, base, 1))
			{
				replayOp(c, base + 1, 1);
			}
		}
		// Rebuilt whether or not the view changed.
		runBuildChatbox(c, "HudVeneerBridge.buildChatbox");
	}

	/**
	 * True only when a listener was found and ran without throwing.
	 */
	private static boolean replayOp(Client c, int id, int op)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w == null)
			{
				return false;
			}
			Object[] l = w.getOnOpListener();
			if (l == null)
			{
				return false;
			}
			c.createScriptEventBuilder(l).setSource(w).setOp(op).build().run();
			return true;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.replayOp", ex);
			return false;
		}
	}

	/**
	 * Ticks to wait before the next open attempt; it counts down only while the orbs interface is
	 * missing.
	 */
	private static int orbsOpenCooldown = 0;

	// Opens the orbs interface into its layer when it is missing, at most once every 50 ticks.
	private static void ensureOrbsLoaded(Client c, boolean preEoc)
	{
		// Orbs present: nothing to do, and the cooldown is left as it is.
		if (c.getWidget(10485767) != null)
		{
			return;
		}
		if (orbsOpenCooldown > 0)
		{
			orbsOpenCooldown--;
			return;
		}
		int orbLayer = preEoc ? 10747937 : 10551329;
		// Without an orb layer yet, the attempt is retried next tick without starting the
		// cooldown.
		if (c.getWidget(orbLayer) == null)
		{
			return;
		}
		// The cooldown is set before the attempt, so a failing open is retried at most once every
		// 50 ticks on which the orbs are missing.
		orbsOpenCooldown = 50;
		try
		{
			c.openInterface(orbLayer, 160, 1);
			log.info("[veneer] opened Orbs interface {} into ORBS layer {}", 160, Integer.toHexString(orbLayer));
		}
		catch (RuntimeException ex)
		{
			log.warn("[veneer] openInterface(orbs) failed", ex);
		}
	}

	/**
	 * Debug log of the pre-EoC minimap widgets and the orb widgets; it runs once, and only in test
	 * mode.
	 */
	private static void dumpMinimapTree(Client c, boolean preEoc)
	{
		int[] ids = {10747996, 10747926, 10747934, 10747935, 10747933, 10747936, 10747937, 10747927, 10747928,
			10747929, 10747930, 10747931, 10747932};
		String[] names = {"MAP_CONTAINER", "MAP_MINIMAP", "MINIMAP", "COMPASSCLICK", "GRAPHIC6", "GRAPHIC9", "ORBS",
			"NOCLICK0", "NOCLICK1", "NOCLICK2", "NOCLICK3", "NOCLICK4", "NOCLICK5"};
		for (int i = 0; i < ids.length; i++)
		{
			dumpWidget(c, names[i], ids[i], false);
		}
		int[] orbIds = {10485766, 10485762, 10485767, 10485778, 10485786, 10485794, 10485803, 10485809, 10485810};
		String[] orbNames = {"XP_DROPS", "CR_BACKING", "ORB_HEALTH", "ORB_PRAYER", "ORB_RUNENERGY", "ORB_SPECENERGY",
			"ORB_STORE", "ORB_WORLDMAP", "WIKI"};
		for (int i = 0; i < orbIds.length; i++)
		{
			dumpWidget(c, orbNames[i], orbIds[i], false);
		}
	}

	private static void dumpWidget(Client c, String name, int id, boolean unused)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w == null)
			{
				log.info("[veneer] mm-tree {} id={} = null", name, Integer.toHexString(id));
				return;
			}
			dumpWidgetObj(name + " id=" + Integer.toHexString(id), w);
		}
		catch (RuntimeException ignore)
		{
		}
	}

	/**
	 * Logs the layout fields; any failure is logged instead of thrown.
	 */
	private static void dumpWidgetObj(String label, Widget w)
	{
		try
		{
			Rectangle b = w.getBounds();
			log.info("[veneer] mm-tree {} type={} bounds={} rel=({},{}) orig=({},{},{}x{}) posMode=({},{}) sizeMode=({},{}) sprite={} model={} item={} hidden={} text='{}'",
				label, w.getType(), b, w.getRelativeX(), w.getRelativeY(), w.getOriginalX(), w.getOriginalY(),
				w.getOriginalWidth(), w.getOriginalHeight(), w.getXPositionMode(), w.getYPositionMode(),
				w.getWidthMode(), w.getHeightMode(), safeSpriteId(w), safeModelId(w), safeItemId(w), w.isHidden(),
				shortText(w));
		}
		catch (RuntimeException ex)
		{
			log.info("[veneer] mm-tree {} threw {}", label, String.valueOf(ex));
		}
	}

	/**
	 * -1 when the getter throws; safeItemId below works the same way.
	 */
	private static int safeModelId(Widget w)
	{
		try
		{
			return w.getModelId();
		}
		catch (RuntimeException ex)
		{
			return -1;
		}
	}

	private static int safeItemId(Widget w)
	{
		try
		{
			return w.getItemId();
		}
		catch (RuntimeException ex)
		{
			return -1;
		}
	}

	/**
	 * Tags are stripped and the text is cut to 16 characters for the log.
	 */
	private static String shortText(Widget w)
	{
		try
		{
			String t = stripTags(w.getText());
			return t.length() > 16 ? t.substring(0, 16) : t;
		}
		catch (RuntimeException ex)
		{
			return "";
		}
	}

	// Enlarges the minimap globe; only the pre-EoC layout is handled.
	private static void applyMinimapScale(Client c, boolean preEoc, int scalePct)
	{
		// Other layouts are skipped entirely, whether a scale is set or not.
		if (!preEoc)
		{
			return;
		}
		try
		{
			Widget mm = c.getWidget(10747934);
			if (mm == null)
			{
				return;
			}
			if (TEST_APPLY && !minimapTreeDumped)
			{
				minimapTreeDumped = true;
				dumpMinimapTree(c, preEoc);
			}
			// 100% or less leaves the minimap untouched.
			if (scalePct <= 100)
			{
				return;
			}
			double s = scalePct / 100.0;
			// Globe side is 152 * pct / 100, rounded; 150% gives 228 px.
			int gs = (int) Math.round(MM_NAT_SIZE * s);
			// Written and revalidated only when the mode or size differs.
			if (mm.getWidthMode() != 0 || mm.getOriginalWidth() != gs || mm.getHeightMode() != 0
				|| mm.getOriginalHeight() != gs)
			{
				mm.setWidthMode(0);
				mm.setHeightMode(0);
				mm.setOriginalWidth(gs);
				mm.setOriginalHeight(gs);
				mm.revalidate();
			}
			hide(c, 10747936);
			if (!minimapScaleLogged)
			{
				minimapScaleLogged = true;
				log.info("[veneer] MINIMAP_SCALE scalePct={} globe={}px (natural {})", scalePct, gs, MM_NAT_SIZE);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.applyMinimapScale", ex);
		}
	}

	// Script 72 moves the scrollbar and the scroll area together.
	private static void applyChatScroll(Client c, int delta)
	{
		try
		{
			Widget area = c.getWidget(10616891);
			if (area == null)
			{
				return;
			}
			// Example: scroll height 500 and area height 142 give a max of 358; from 350, a delta
			// of 20 clamps to 358.
			int max = Math.max(0, area.getScrollHeight() - area.getHeight());
			int cur = area.getScrollY();
			int next = Math.max(0, Math.min(max, cur + delta));
			if (next != cur)
			{
				c.runScript(72, 10617392, 10616891, next);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.applyChatScroll", ex);
		}
	}

	private static void applyMapPanelScroll(Client c, int delta)
	{
		try
		{
			Widget maplist = c.getWidget(38993951);
			boolean maplistOpen = maplist != null && !maplist.isHidden();
			// The map list panel takes the scroll when it is visible; otherwise area 38993939
			// does.
			int areaId = maplistOpen ? 38993955 : 38993939;
			int barId = maplistOpen ? 38993956 : 38993940;
			Widget area = c.getWidget(areaId);
			if (area == null)
			{
				return;
			}
			int max = Math.max(0, area.getScrollHeight() - area.getHeight());
			int cur = area.getScrollY();
			int next = Math.max(0, Math.min(max, cur + delta));
			if (next != cur)
			{
				c.runScript(72, barId, areaId, next);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.applyMapPanelScroll", ex);
		}
	}

	private static void buildChatSnapshot(Client c)
	{
		try
		{
			StringBuilder sb = new StringBuilder(640);
			sb.append("{\"loggedIn\":true").append(",\"chatX\":").append(chatX).append(",\"chatY\":").append(chatY)
				.append(",\"rowH\":").append(chatTabRowH > 0 ? chatTabRowH : CONTROLS_H);
			int view = -1;
			// Read failures put -1 in the JSON instead of dropping the snapshot.
			try { view = c.getVarcIntValue(41); } catch (RuntimeException ignore) {}
			int topLevel = -1;
			try { topLevel = c.getTopLevelInterfaceId(); } catch (RuntimeException ignore) {}
			// dialogueActive and engineDialogue carry the same value.
			sb.append(",\"view\":").append(view).append(",\"topLevelId\":").append(topLevel)
				.append(",\"dialogueActive\":").append(dialogueOpen).append(",\"engineDialogue\":")
				.append(dialogueOpen).append(",\"windowOpen\":").append(chatWindowOccluded);
			if (dialogueOpen)
			{
				int[] dr = dialogueBounds(c);
				if (dr != null)
				{
					sb.append(",\"dlgX\":").append(dr[0]).append(",\"dlgY\":").append(dr[1]).append(",\"dlgW\":")
						.append(dr[2]).append(",\"dlgH\":").append(dr[3]);
				}
			}
			sb.append(",\"tabs\":[");
			int last = CHAT_TAB_IDS.length - 1;
			for (int i = 0; i < CHAT_TAB_IDS.length; i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				// The first and last tab have no filter label.
				appendTab(c, sb, CHAT_TAB_IDS[i], CHAT_TAB_NAMES[i], i != 0 && i != last);
			}
			sb.append("]}");
			publishChatSnapshot(sb.toString());
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.buildChatSnapshot", ex);
		}
	}

	/**
	 * Maps an atlas slot to a sprite id; any slot above 17 yields the new-message button sprite.
	 */
	private static int tabSpriteId(int slot)
	{
		if (slot == 0)
		{
			return SPR_STONE_INACTIVE;
		}
		if (slot == 1)
		{
			return SPR_STONE_ACTIVE;
		}
		if (slot >= 2 && slot <= 15)
		{
			return SPR_TAB_ICON_BASE + (slot - 2);
		}
		if (slot == 16)
		{
			return SPR_CHATBTN_IDLE;
		}
		if (slot == 17)
		{
			return SPR_CHATBTN_SELECTED;
		}
		return SPR_CHATBTN_NEW;
	}

	/**
	 * Retries every tick until the stone and icon slots (0..15) are loaded or
	 * the deadline passes, then publishes the atlas once.
	 */
	private static void captureTabSprites(Client c)
	{
		if (tabSpritesCaptured)
		{
			return;
		}
		try
		{
			int loaded = 0;
			for (int slot = 0; slot < TAB_SPRITE_COUNT; slot++)
			{
				// Only empty slots are retried, and each retry first asks the archive to load that
				// sprite.
				if (tabSpriteB64[slot] == null)
				{
					int id = tabSpriteId(slot);
					nudgeSpriteArchive(c, id);
					tabSpriteB64[slot] = spriteArgbB64(c, id, tabSpriteDim[slot]);
				}
				if (tabSpriteB64[slot] != null)
				{
					loaded++;
				}
			}
			tabCaptureTicks++;
			boolean gridComplete = true;
			// Only the stones and icons (slots 0..15) must be present; the three chat button slots
			// may still be null.
			for (int slot = 0; slot <= 15; slot++)
			{
				if (tabSpriteB64[slot] == null)
				{
					gridComplete = false;
					break;
				}
			}
			// Keeps waiting until the grid is complete or 600 calls have passed. It then publishes
			// what exists, with complete false and null for missing slots.
			if (!gridComplete && tabCaptureTicks < TAB_CAPTURE_DEADLINE)
			{
				return;
			}
			// Layout: complete, stoneInactive, stoneActive, icons (slots 2..15 in order), chatbtn,
			// chatbtnSelected, chatbtnNew.
			StringBuilder sb = new StringBuilder(65536);
			sb.append('{');
			sb.append("\"complete\":").append(gridComplete).append(',');
			appendSpriteSlot(sb, "stoneInactive", 0);
			sb.append(',');
			appendSpriteSlot(sb, "stoneActive", 1);
			sb.append(",\"icons\":[");
			for (int i = 0; i < 14; i++)
			{
				if (i > 0)
				{
					sb.append(',');
				}
				appendSpriteObjSlot(sb, 2 + i);
			}
			sb.append(']');
			sb.append(',');
			appendSpriteSlot(sb, "chatbtn", 16);
			sb.append(',');
			appendSpriteSlot(sb, "chatbtnSelected", 17);
			sb.append(',');
			appendSpriteSlot(sb, "chatbtnNew", 18);
			sb.append('}');
			tabSpritesJson = sb.toString();
			// Set after the JSON is stored; no further capture runs.
			tabSpritesCaptured = true;
			log.info("[veneer] tab sprites captured ({}/{} sprites, {} bytes, ticks={})", loaded,
				TAB_SPRITE_COUNT, tabSpritesJson.length(), tabCaptureTicks);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.captureTabSprites", ex);
		}
	}

	// Asks the sprite archive to load the group so a later tick can read it.
	private static void nudgeSpriteArchive(Client c, int spriteId)
	{
		try
		{
			// Failures are ignored; a sprite that is still missing is retried on the next tick.
			c.getIndexSprites().loadData(spriteId, 0);
		}
		catch (RuntimeException ignore)
		{
		}
	}

	private static void appendSpriteSlot(StringBuilder sb, String name, int slot)
	{
		sb.append('"').append(name).append("\":");
		appendSpriteObjSlot(sb, slot);
	}

	private static void appendSpriteObjSlot(StringBuilder sb, int slot)
	{
		// Writes null for a slot that is not loaded; otherwise w, h and the base64 pixels.
		String px = tabSpriteB64[slot];
		if (px == null)
		{
			sb.append("null");
			return;
		}
		sb.append("{\"w\":").append(tabSpriteDim[slot][0]).append(",\"h\":").append(tabSpriteDim[slot][1])
			.append(",\"px\":\"").append(px).append("\"}");
	}

	/** Base64 of the sprite's pixels as big-endian ARGB; fills dim with its size. */
	private static String spriteArgbB64(Client c, int spriteId, int[] dim)
	{
		// Only frame 0 of the sprite group is used; null when it is not loaded yet.
		SpritePixels[] sp = c.getSprites(c.getIndexSprites(), spriteId, 0);
		if (sp == null || sp.length == 0 || sp[0] == null)
		{
			return null;
		}
		BufferedImage img = sp[0].toBufferedImage();
		if (img == null)
		{
			return null;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		// Pixels row by row from the top left.
		int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
		byte[] bytes = new byte[argb.length * 4];
		for (int i = 0; i < argb.length; i++)
		{
			int p = argb[i];
			// Four bytes per pixel, alpha first: a 2x2 sprite gives 16 bytes, which encode to 24
			// base64 characters.
			bytes[i * 4] = (byte) (p >>> 24);
			bytes[i * 4 + 1] = (byte) (p >>> 16);
			bytes[i * 4 + 2] = (byte) (p >>> 8);
			bytes[i * 4 + 3] = (byte) p;
		}
		dim[0] = w;
		dim[1] = h;
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static String tabSprites()
	{
		// Empty until captureTabSprites publishes, and unchanged afterwards.
		return tabSpritesJson;
	}

	// A chat tab is its button at base, graphic at +1, label at +2 and filter text at +3.
	private static void appendTab(Client c, StringBuilder sb, int base, String name, boolean hasFilter)
	{
		Widget btn = safeWidget(c, base);
		Widget gfx = safeWidget(c, base + 1);
		Widget txt = safeWidget(c, base + 2);
		// Tabs without a filter label report an empty filter and a filterColor of -1.
		Widget flt = hasFilter ? safeWidget(c, base + 3) : null;
		int[] b = canvasBounds(btn);
		int spr = gfx == null ? -1 : safeSpriteId(gfx);
		// Missing button bounds give x and y of -1 and w and h of 0. selected and new come from
		// the graphic's sprite id.
		sb.append("{\"name\":\"").append(name).append('"').append(",\"x\":").append(b == null ? -1 : b[0])
			.append(",\"y\":").append(b == null ? -1 : b[1]).append(",\"w\":").append(b == null ? 0 : b[2])
			.append(",\"h\":").append(b == null ? 0 : b[3]).append(",\"sprite\":").append(spr)
			.append(",\"selected\":").append(spr == SPR_CHATBTN_SELECTED).append(",\"new\":")
			.append(spr == SPR_CHATBTN_NEW)
			.append(",\"labelColor\":").append(txt == null ? -1 : safeTextColor(txt)).append(",\"filter\":\"")
			.append(flt == null ? "" : BridgeJson.escapedDropControls(stripTags(flt.getText()))).append('"')
			.append(",\"filterColor\":").append(flt == null ? -1 : safeTextColor(flt)).append('}');
	}

	private static Widget safeWidget(Client c, int id)
	{
		try
		{
			return c.getWidget(id);
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.safeWidget", ex);
			return null;
		}
	}

	/**
	 * Each orb appears only while its widget exists and is not hidden; otherwise its key is
	 * absent.
	 */
	private static void buildOrbSnapshot(Client c)
	{
		try
		{
			StringBuilder sb = new StringBuilder(256);
			sb.append("{\"loggedIn\":true");
			appendOrb(sb, c, "hp", 10485767);
			appendOrb(sb, c, "prayer", 10485778);
			appendOrb(sb, c, "run", 10485786);
			appendOrb(sb, c, "spec", 10485794);
			appendOrb(sb, c, "store", 10485803);
			appendOrb(sb, c, "worldmap", 10485809);
			appendOrb(sb, c, "wiki", 10485810);
			sb.append('}');
			publishOrbSnapshot(sb.toString());
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.buildOrbSnapshot", ex);
		}
	}

	private static void appendOrb(StringBuilder sb, Client c, String key, int id)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w == null || w.isHidden())
			{
				return;
			}
			appendBounds(sb, key, canvasBounds(w));
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.appendOrb", ex);
		}
	}

	/**
	 * Canvas bounds as {x,y,w,h}; null for a null widget, for missing or empty bounds, or when the
	 * getter throws.
	 */
	private static int[] canvasBounds(Widget w)
	{
		if (w == null)
		{
			return null;
		}
		try
		{
			Rectangle r = w.getBounds();
			if (r == null || r.width <= 0 || r.height <= 0)
			{
				return null;
			}
			return new int[]{r.x, r.y, r.width, r.height};
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.canvasBounds", ex);
			return null;
		}
	}

	private static int safeSpriteId(Widget w)
	{
		try
		{
			return w.getSpriteId();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.safeSpriteId", ex);
			return -1;
		}
	}

	private static int safeTextColor(Widget w)
	{
		try
		{
			return w.getTextColor();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.safeTextColor", ex);
			return -1;
		}
	}

	/**
	 * Removes every <...> tag; null gives "".
	 */
	private static String stripTags(String s)
	{
		if (s == null || s.isEmpty())
		{
			return "";
		}
		return s.replaceAll("<[^>]*>", "");
	}

	/**
	 * Message types shown per chat view (varc 41). Null (view 0, "All") shows
	 * every buffer; the empty last entry (Report) shows none.
	 */
	private static final ChatMessageType[][] TAB_TYPES = {null,
		{ChatMessageType.GAMEMESSAGE, ChatMessageType.ENGINE, ChatMessageType.BROADCAST,
			ChatMessageType.SNAPSHOTFEEDBACK, ChatMessageType.ITEM_EXAMINE, ChatMessageType.NPC_EXAMINE,
			ChatMessageType.OBJECT_EXAMINE, ChatMessageType.FRIENDNOTIFICATION, ChatMessageType.IGNORENOTIFICATION,
			ChatMessageType.CONSOLE, ChatMessageType.SPAM, ChatMessageType.PLAYERRELATED,
			ChatMessageType.TENSECTIMEOUT, ChatMessageType.WELCOME, ChatMessageType.UNKNOWN},
		{ChatMessageType.PUBLICCHAT, ChatMessageType.AUTOTYPER, ChatMessageType.MODCHAT,
			ChatMessageType.MODAUTOTYPER},
		{ChatMessageType.PRIVATECHAT, ChatMessageType.PRIVATECHATOUT, ChatMessageType.MODPRIVATECHAT,
			ChatMessageType.LOGINLOGOUTNOTIFICATION},
		{ChatMessageType.FRIENDSCHATNOTIFICATION, ChatMessageType.FRIENDSCHAT,
			ChatMessageType.CHALREQ_FRIENDSCHAT},
		{ChatMessageType.CLAN_CHAT, ChatMessageType.CLAN_MESSAGE, ChatMessageType.CLAN_GUEST_CHAT,
			ChatMessageType.CLAN_GUEST_MESSAGE},
		{ChatMessageType.TRADE_SENT, ChatMessageType.TRADEREQ, ChatMessageType.TRADE,
			ChatMessageType.CHALREQ_TRADE, ChatMessageType.CLAN_GIM_CHAT, ChatMessageType.CLAN_GIM_MESSAGE},
		new ChatMessageType[0]};
	/**
	 * Most lines published per build: the newest 40 across the collected buffers.
	 */
	private static final int CHAT_LINES_CAP = 40;
	/**
	 * White (0xffffff), the colour treated as plain, so runs in it are not emitted.
	 */
	private static final int CHAT_DEFAULT_COLOR = 16777215;
	/**
	 * Tick counter and number of layout dumps done, both used by dumpChatLayout.
	 */
	private static int dumpTick;
	private static int dumpsDone;

	private static void buildChatLines(Client c)
	{
		try
		{
			Map<Integer, ChatLineBuffer> map = c.getChatLineMap();
			// Defaults to view 0 (all buffers) when the varc read fails.
			int view = 0;
			try { view = c.getVarcIntValue(41); } catch (RuntimeException ignore) {}
			List<MessageNode> nodes = new ArrayList<>();
			if (map != null)
			{
				// A view outside 1..7 reads all buffers, like view 0. View 7 maps to an empty type
				// list, so it collects nothing.
				ChatMessageType[] types = view > 0 && view < TAB_TYPES.length ? TAB_TYPES[view] : null;
				if (types != null)
				{
					for (ChatMessageType t : types)
					{
						collectLines(map.get(t.getType()), nodes);
					}
				}
				else if (view != 7)
				{
					for (ChatLineBuffer buf : map.values())
					{
						collectLines(buf, nodes);
					}
				}
			}
			// Newest first, keep the cap, then emit oldest first.
			nodes.sort((a, b) -> Integer.compare(safeTs(b), safeTs(a)));
			int n = Math.min(CHAT_LINES_CAP, nodes.size());
			StringBuilder sb = new StringBuilder(2048);
			sb.append("{\"loggedIn\":true,\"view\":").append(view).append(",\"seq\":").append(++chatLinesSeq)
				.append(",\"lines\":[");
			boolean first = true;
			// Walks the newest n lines from the oldest of them to the newest. Lines that fail to
			// serialize are skipped without leaving a stray comma.
			for (int i = n - 1; i >= 0; i--)
			{
				String obj = chatLineObject(nodes.get(i));
				if (obj != null)
				{
					if (!first)
					{
						sb.append(',');
					}
					first = false;
					sb.append(obj);
				}
			}
			sb.append(']');
			appendChatInput(sb, c);
			sb.append('}');
			chatLinesJson = sb.toString();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.buildChatLines", ex);
		}
	}

	// The local player's name and the text typed so far (varc string 335).
	private static void appendChatInput(StringBuilder sb, Client c)
	{
		String name = "";
		String typed = "";
		try
		{
			Player lp = c.getLocalPlayer();
			if (lp != null && lp.getName() != null)
			{
				// Name tags are removed; without a local player the name stays empty.
				name = Text.removeTags(lp.getName());
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.appendChatInput", ex);
		}
		try
		{
			String t = c.getVarcStrValue(335);
			if (t != null)
			{
				typed = t;
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.appendChatInput", ex);
		}
		sb.append(",\"input\":{\"name\":\"").append(BridgeJson.escapedDropControls(name)).append("\",\"text\":\"")
			.append(BridgeJson.escapedDropControls(typed)).append("\"}");
	}

	private static void collectLines(ChatLineBuffer buf, List<MessageNode> out)
	{
		if (buf == null)
		{
			return;
		}
		try
		{
			MessageNode[] lines = buf.getLines();
			if (lines == null)
			{
				return;
			}
			// Reads at most getLength() entries, bounded by the array's length, and skips null
			// entries.
			int len = Math.min(buf.getLength(), lines.length);
			for (int i = 0; i < len; i++)
			{
				if (lines[i] != null)
				{
					out.add(lines[i]);
				}
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.collectLines", ex);
		}
	}

	private static int safeTs(MessageNode n)
	{
		// 0 when the getter throws, so such lines sort as oldest.
		try
		{
			return n.getTimestamp();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.safeTs", ex);
			return 0;
		}
	}

	private static String chatLineObject(MessageNode n)
	{
		try
		{
			// Prefers the formatted message, then the raw value, then "".
			String raw = n.getRuneLiteFormatMessage();
			if (raw == null)
			{
				raw = n.getValue();
			}
			if (raw == null)
			{
				raw = "";
			}
			String name = Text.removeTags(n.getName() == null ? "" : n.getName());
			int typeId = n.getType() == null ? -1 : n.getType().getType();
			// The sender is prefixed as "name: ", so run offsets count from the start of the name.
			String full = name.isEmpty() ? raw : name + ": " + raw;
			StringBuilder sb = new StringBuilder(full.length() + 48);
			sb.append("{\"name\":\"").append(BridgeJson.escapedDropControls(name)).append('"').append(",\"type\":")
				.append(typeId).append(",\"ts\":").append(safeTs(n)).append(',');
			// With forceWhite set, col and colhighlight tags are ignored in chat lines; underline
			// still produces runs.
			appendTextWithRuns(sb, full, CHAT_DEFAULT_COLOR, true);
			sb.append('}');
			return sb.toString();
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.chatLineObject", ex);
			return null;
		}
	}

	private static void appendTextWithRuns(StringBuilder sb, String raw, int defColor)
	{
		// Tag colours are honoured in this form, which the dialogue builders use.
		appendTextWithRuns(sb, raw, defColor, false);
	}

	/**
	 * Appends "text":"..." with the tags stripped and "runs":[{o,l,c,u?}] for the
	 * colored or underlined spans. forceWhite ignores color tags.
	 */
	private static void appendTextWithRuns(StringBuilder sb, String raw, int defColor, boolean forceWhite)
	{
		// Single pass: text outside tags is copied, each tag is consumed, and a run is closed at
		// every colour or underline tag. Example: "a<col=ff0000>bc</col>d" gives the text "abcd"
		// and one run {o:1,l:2,c:16711680}; the plain runs before and after it are dropped.
		StringBuilder text = new StringBuilder(raw.length());
		StringBuilder runs = new StringBuilder(96);
		boolean firstRun = true;
		int runStart = 0;
		int runColor = defColor;
		boolean runUnder = false;
		int len = raw.length();
		int i = 0;
		while (i < len)
		{
			char ch = raw.charAt(i);
			if (ch != '<')
			{
				text.append(ch);
				i++;
				continue;
			}
			// A '<' with no later '>' is kept as a literal character.
			int gt = raw.indexOf('>', i);
			if (gt < 0)
			{
				text.append(ch);
				i++;
				continue;
			}
			String tag = raw.substring(i + 1, gt);
			i = gt + 1;
			// Tags are matched case-insensitively; the colour value is parsed from the original
			// text.
			String low = tag.toLowerCase(Locale.ROOT);
			int newColor = runColor;
			boolean newUnder = runUnder;
			boolean changed = false;
			if (low.startsWith("col="))
			{
				// An unparsable colour gives -1, and emitRun never emits a run with a negative
				// colour.
				newColor = forceWhite ? defColor : parseHexColor(tag.substring(4));
				changed = true;
			}
			else if (low.equals("/col") || low.equals("colnormal"))
			{
				newColor = defColor;
				changed = true;
			}
			else if (low.equals("colhighlight"))
			{
				newColor = forceWhite ? defColor : 16711680;
				changed = true;
			}
			else if (low.equals("u"))
			{
				newUnder = true;
				changed = true;
			}
			else if (low.equals("/u"))
			{
				newUnder = false;
				changed = true;
			}
			else if (low.equals("br"))
			{
				// br becomes a space, and lt and gt become their characters; any other tag is
				// dropped without a run change.
				text.append(' ');
			}
			else if (low.equals("lt"))
			{
				text.append('<');
			}
			else if (low.equals("gt"))
			{
				text.append('>');
			}
			if (changed)
			{
				// The run so far is closed at the current text length before the new state starts,
				// so its length covers only text seen under the old state.
				firstRun = emitRun(runs, firstRun, runStart, text.length(), runColor, runUnder, defColor);
				runStart = text.length();
				runColor = newColor;
				runUnder = newUnder;
			}
		}
		// Closes the last open run at the end of the text.
		emitRun(runs, firstRun, runStart, text.length(), runColor, runUnder, defColor);
		sb.append("\"text\":\"").append(BridgeJson.escapedDropControls(text.toString())).append("\",\"runs\":[")
			.append(runs).append(']');
	}

	/** Appends a run unless it is empty or plain; returns the new firstRun flag. */
	private static boolean emitRun(StringBuilder runs, boolean firstRun, int start, int end, int color, boolean under,
		int defColor)
	{
		// A run must be non-empty, have a valid colour, and differ from plain text through a
		// non-default colour or underline.
		if (end > start && color >= 0 && (color != defColor || under))
		{
			if (!firstRun)
			{
				runs.append(',');
			}
			runs.append("{\"o\":").append(start).append(",\"l\":").append(end - start).append(",\"c\":")
				.append(color);
			if (under)
			{
				runs.append(",\"u\":1");
			}
			runs.append('}');
			return false;
		}
		return firstRun;
	}

	/** RGB from "rrggbb" or the short "rgb" form; -1 when unparsable. */
	private static int parseHexColor(String hex)
	{
		// null or empty input gives -1.
		if (hex == null || hex.isEmpty())
		{
			return -1;
		}
		int v;
		try
		{
			String h = hex.trim();
			v = Integer.parseInt(h, 16);
			// Three or fewer digits expand by doubling each digit: "f80" becomes 0xff8800.
			if (h.length() <= 3)
			{
				int r = v >> 8 & 0xf;
				int g = v >> 4 & 0xf;
				int b = v & 0xf;
				v = r << 20 | r << 16 | g << 12 | g << 8 | b << 4 | b;
			}
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
		// Only the low 24 bits are kept; values too large for an int have already thrown and given
		// -1.
		return v & 0xffffff;
	}

	/**
	 * Hides only and never unhides, writing only when the widget is visible.
	 */
	private static void hide(Client c, int id)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w != null && !w.isHidden())
			{
				w.setHidden(true);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.hide", ex);
		}
	}

	/**
	 * Hides or shows the +1, +2 and +3 children of every tab base; the base buttons are left as
	 * they are.
	 */
	private static void setEngineChatTabsHidden(Client c, boolean hidden)
	{
		for (int base : CHAT_TAB_IDS)
		{
			setHidden(c, base + 1, hidden);
			setHidden(c, base + 2, hidden);
			setHidden(c, base + 3, hidden);
		}
	}

	/**
	 * Writes only when the state differs; missing widgets and failures are skipped.
	 */
	private static void setHidden(Client c, int id, boolean hidden)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w != null && w.isHidden() != hidden)
			{
				w.setHidden(hidden);
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.setHidden", ex);
		}
	}

	private static void forcePos(Client c, int id, int x, int y)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w != null)
			{
				w.setForcedPosition(x, y);
				w.revalidate();
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.forcePos", ex);
		}
	}

	private static void keepChatboxTransparency(Client c)
	{
		setChatboxTransparency(c, transparentChat ? 1 : 0);
	}

	// Varbit 4608 is the chatbox transparency; the chatbox is rebuilt when it changes.
	private static void setChatboxTransparency(Client c, int val)
	{
		try
		{
			// Writing and rebuilding only on change lets tick and preRender call this every time
			// without rerunning script 216.
			if (c.getVarbitValue(4608) != val)
			{
				c.setVarbit(4608, val);
				runBuildChatbox(c, "HudVeneerBridge.buildChatbox");
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.setChatboxTransparency", ex);
		}
	}

	private static boolean widgetExists(Client c, int id)
	{
		try
		{
			return c.getWidget(id) != null;
		}
		catch (RuntimeException ex)
		{
			return false;
		}
	}

	/**
	 * Any of nine widgets counts as an open dialogue. Three of them have no branch in
	 * computeDialogueJson, which yields "{}" for them.
	 */
	private static boolean isDialogueOpen(Client c)
	{
		return widgetExists(c, 15138822) || widgetExists(c, 14221318) || widgetExists(c, 3932167)
			|| widgetExists(c, 14352385) || widgetExists(c, 15007747) || widgetExists(c, 15269891)
			|| widgetExists(c, 17694725) || widgetExists(c, 12648450) || widgetExists(c, 720898);
	}

	// Pairs of {dialogue widget, its root}: the root's bounds, else the widget's own.
	private static int[] dialogueBounds(Client c)
	{
		// The first pair whose widget exists wins, in this order.
		int[][] dlg = {
			{15138822, 15138816},
			{14221318, 14221312},
			{3932167, 3932160},
			{14352385, 14352384},
			{15007747, 15007744},
			{15269891, 15269888},
			{17694725, 17694720},
			{12648450, 12648448},
			{720898, 720896},
		};
		for (int[] d : dlg)
		{
			if (widgetExists(c, d[0]))
			{
				int[] b = canvasBounds(c.getWidget(d[1]));
				if (b == null)
				{
					b = canvasBounds(c.getWidget(d[0]));
				}
				return b;
			}
		}
		return null;
	}

	/**
	 * A failure publishes "{}", so readers do not keep the previous dialogue's JSON.
	 */
	private static void buildDialogueJson(Client c)
	{
		try
		{
			publishDialogueJson(computeDialogueJson(c));
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.buildDialogueJson", ex);
			publishDialogueJson("{}");
		}
	}

	private static String computeDialogueJson(Client c)
	{
		// Checked in this order; the first existing widget picks the shape of the JSON.
		if (widgetExists(c, 15138822))
		{
			return dlgChat(c, "npc", 15138820, 15138822, 15138818, 15138821);
		}
		if (widgetExists(c, 14221318))
		{
			return dlgChat(c, "player", 14221316, 14221318, 14221314, 14221317);
		}
		if (widgetExists(c, 3932167))
		{
			return dlgChat(c, "both", 3932165, 3932167, 3932162, 3932166);
		}
		if (widgetExists(c, 14352385))
		{
			return dlgOptions(c.getWidget(14352385));
		}
		if (widgetExists(c, 15007747))
		{
			// Message boxes have no name and no head.
			return dlgChat(c, "message", -1, 15007747, -1, 15007748);
		}
		if (widgetExists(c, 15269891))
		{
			// The level-up text joins its two lines with a space, and only the continue widget's
			// bounds are added.
			String l1 = wText(c.getWidget(15269889));
			String l2 = wText(c.getWidget(15269890));
			StringBuilder sb = new StringBuilder(256);
			sb.append("{\"type\":\"levelup\",\"continue\":true,");
			appendTextWithRuns(sb, (l1 + " " + l2).trim(), CHAT_DEFAULT_COLOR);
			appendBounds(sb, "cont", canvasBounds(c.getWidget(15269891)));
			sb.append('}');
			return sb.toString();
		}
		return "{}";
	}

	private static String dlgChat(Client c, String type, int nameId, int textId, int headId, int continueId)
	{
		StringBuilder sb = new StringBuilder(384);
		sb.append("{\"type\":\"").append(type).append("\",\"continue\":true");
		// Name tags are removed, and an empty name is left out.
		if (nameId >= 0)
		{
			String nm = wText(c.getWidget(nameId)).replaceAll("<[^>]*>", "");
			if (!nm.isEmpty())
			{
				sb.append(",\"name\":\"").append(BridgeJson.escapedDropControls(nm)).append('"');
			}
		}
		sb.append(',');
		appendTextWithRuns(sb, wText(c.getWidget(textId)), CHAT_DEFAULT_COLOR);
		// head and cont are left out when the id is -1 or the bounds are missing.
		appendBounds(sb, "head", headId >= 0 ? canvasBounds(c.getWidget(headId)) : null);
		appendBounds(sb, "cont", continueId >= 0 ? canvasBounds(c.getWidget(continueId)) : null);
		sb.append('}');
		return sb.toString();
	}

	// Child 0 of the options widget is the title; the options follow, their index is the digit.
	private static String dlgOptions(Widget optW)
	{
		StringBuilder sb = new StringBuilder(384);
		sb.append("{\"type\":\"options\"");
		Widget[] kids = optW == null ? null : optW.getDynamicChildren();
		int n = kids == null ? 0 : kids.length;
		if (n > 0 && kids[0] != null)
		{
			String title = wText(kids[0]).replaceAll("<[^>]*>", "");
			if (!title.isEmpty())
			{
				sb.append(",\"title\":\"").append(BridgeJson.escapedDropControls(title)).append('"');
			}
		}
		sb.append(",\"options\":[");
		boolean first = true;
		// Null or empty rows are skipped, but later rows keep their child index as their digit, so
		// digits can have gaps.
		for (int i = 1; i < n; i++)
		{
			Widget k = kids[i];
			if (k == null)
			{
				continue;
			}
			String txt = wText(k);
			if (txt.isEmpty())
			{
				continue;
			}
			if (!first)
			{
				sb.append(',');
			}
			first = false;
			sb.append('{');
			appendTextWithRuns(sb, txt, CHAT_DEFAULT_COLOR);
			sb.append(",\"digit\":").append(i);
			appendBounds(sb, "b", canvasBounds(k));
			sb.append('}');
		}
		sb.append("]}");
		return sb.toString();
	}

	private static void appendBounds(StringBuilder sb, String key, int[] b)
	{
		// Nothing is appended for null bounds.
		if (b == null)
		{
			return;
		}
		sb.append(",\"").append(key).append("\":{\"x\":").append(b[0]).append(",\"y\":").append(b[1])
			.append(",\"w\":").append(b[2]).append(",\"h\":").append(b[3]).append('}');
	}

	/**
	 * Returns the text, or "" for a null widget, a null text or a throwing getter.
	 */
	private static String wText(Widget w)
	{
		try
		{
			String t = w == null ? null : w.getText();
			return t == null ? "" : t;
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.wText", ex);
			return "";
		}
	}

	// Sizes the chat container and message area to the requested row width below the tab row.
	private static void sizeChatArea(Client c, int containerId, int rowW, int rowH)
	{
		try
		{
			// The message area must exist. Its layers are unhidden on every call, undoing the
			// collapsed hides from the previous tick.
			Widget area = c.getWidget(10616866);
			if (area == null)
			{
				return;
			}
			setHidden(c, 10616866, false);
			setHidden(c, 10616889, false);
			setHidden(c, 10616891, false);
			setHidden(c, 10616890, false);
			setHidden(c, 10616870, false);
			Widget cont = c.getWidget(containerId);
			// Container height is rowH + 142 + 2; with rowH 32 that is 176.
			int wantContainerH = rowH + ORIG_CHAT_CONTENT_H + 2;
			if (cont != null && (cont.getHeightMode() != 0 || cont.getOriginalHeight() != wantContainerH))
			{
				cont.setHeightMode(0);
				cont.setOriginalHeight(wantContainerH);
				cont.revalidate();
			}
			// The message area always starts CONTROLS_H below the container top, whatever rowH is.
			area.setForcedPosition(0, CONTROLS_H);
			// When the size is unchanged it is only revalidated; inner widths are adjusted only on
			// the tick the size changes.
			if (area.getWidthMode() == 0 && area.getOriginalWidth() == rowW && area.getHeightMode() == 0
				&& area.getOriginalHeight() == ORIG_CHAT_CONTENT_H)
			{
				area.revalidate();
			}
			else
			{
				area.setWidthMode(0);
				area.setOriginalWidth(rowW);
				area.setHeightMode(0);
				area.setOriginalHeight(ORIG_CHAT_CONTENT_H);
				area.revalidate();
				// When wider than 519, the display and prompt layers get rowW - 14 at x 7 and the
				// scroll area gets rowW - 30 at x 0; for example, 600 gives 586 and 570. Narrower
				// widths leave them as the engine set them.
				if (rowW > CHAT_DEFAULT_W)
				{
					forceWidth(c, 10616889, rowW - 14, 7);
					forceWidth(c, 10616871, rowW - 14, 7);
					forceWidth(c, 10616891, rowW - 30, 0);
				}
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.sizeChatArea", ex);
		}
	}

	/**
	 * Forces an absolute width and left x, writing only when any of the four values differs.
	 */
	private static void forceWidth(Client c, int id, int w, int leftX)
	{
		try
		{
			Widget wd = c.getWidget(id);
			if (wd == null)
			{
				return;
			}
			if (wd.getWidthMode() != 0 || wd.getOriginalWidth() != w || wd.getXPositionMode() != 0
				|| wd.getOriginalX() != leftX)
			{
				wd.setWidthMode(0);
				wd.setOriginalWidth(w);
				wd.setXPositionMode(0);
				wd.setOriginalX(leftX);
				wd.revalidate();
			}
		}
		catch (RuntimeException ex)
		{
			BridgeFaults.note("HudVeneerBridge.forceWidth", ex);
		}
	}

	// Logs the chat layout three times, 120 ticks apart.
	private static void dumpChatLayout(Client c, int containerId)
	{
		if (dumpsDone >= 3)
		{
			return;
		}
		// dumpTick advances on every call, so dumps happen at calls 0, 120 and 240.
		if (dumpTick++ % 120 != 0)
		{
			return;
		}
		dumpsDone++;
		dumpOne(c, "CHAT_CONTAINER", containerId);
		dumpOne(c, "CONTROLS", 10616833);
		dumpOne(c, "CHATAREA", 10616866);
		dumpOne(c, "CHATDISPLAY", 10616889);
		dumpOne(c, "MES_LAYER", 10616871);
		dumpOne(c, "SCROLLAREA", 10616891);
		dumpOne(c, "INPUT_CLICKAREA", 10616870);
		dumpOne(c, "INPUT", 10616890);
	}

	private static void dumpOne(Client c, String name, int id)
	{
		try
		{
			Widget w = c.getWidget(id);
			if (w == null)
			{
				log.info("[veneer] chat-layout {} = null", name);
				return;
			}
			Rectangle b = w.getBounds();
			log.info("[veneer] chat-layout {} bounds={} orig=({},{},{}x{}) relX={} relY={} hidden={}",
				name, b, w.getOriginalX(), w.getOriginalY(), w.getOriginalWidth(), w.getOriginalHeight(),
				w.getRelativeX(), w.getRelativeY(), w.isHidden());
		}
		catch (RuntimeException ex)
		{
			log.info("[veneer] chat-layout {} threw {}", name, String.valueOf(ex));
		}
	}
}
