package net.runelite.client.plugins.slopscape;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.Point;
import net.runelite.api.Skill;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.MenuOpened;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.input.MouseWheelListener;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.Text;

/**
 * The house builder: in building mode a window lists the free-build pieces;
 * a picked piece is placed with a ghost, and every build, check and undo is
 * sent as a silent ::fbui command whose answers come back as hidden game
 * messages.
 */
@PluginDescriptor(
	name = "House builder",
	description = "SlopScape House builder: in building mode, a window to pick any free-build piece and place it with a ghost (R turns, click builds, Shift-click removes, Ctrl+Z undoes)",
	tags = {"slopscape", "construction", "house", "poh", "build"},
	enabledByDefault = true
)
public class HouseBuilderPlugin extends Plugin
{
	/** How long the cursor must hold still before a check is sent. */
	static final long STILL_MS = 150;

	/** Minimum gap between two checks. */
	static final long CHECK_GAP_MS = 250;

	/** How often a missing catalogue is asked for again. */
	static final long CATALOGUE_RETRY_MS = 5_000;

	/** The item whose icon the button bar shows. */
	static final int ICON_ITEM = 2347;

	@Inject private Client client;
	@Inject private ClientThread clientThread;
	@Inject private OverlayManager overlayManager;
	@Inject private HouseBuilderOverlay overlay;
	@Inject private HouseBuilderGhost ghost;
	@Inject private MouseManager mouseManager;
	@Inject private KeyManager keyManager;
	@Inject private ItemManager itemManager;

	private final HouseBuilderData data = new HouseBuilderData();
	private HouseBuilderView view;

	/** Sequence numbers shared by every request, so each answer can be
	 * matched to its question. */
	private final AtomicInteger seq = new AtomicInteger(1);
	/** The button bar's icon, loaded once through ItemManager. */
	private volatile BufferedImage barIcon;

	/** A hidden line was removed from the chat: refresh it on the next tick. */
	private boolean refreshChat;

	/** Building mode, as varbit 2176 reports it. */
	private volatile boolean building;
	/** Closed by the player's own hand: the window is not reopened
	 * automatically. */
	private volatile boolean userClosed;

	/** The tile under the cursor, Integer.MIN_VALUE when there is none. */
	private volatile int hoverX = Integer.MIN_VALUE, hoverZ = Integer.MIN_VALUE;
	/** The selected piece's facing. */
	private volatile int facing;
	/** Shift held: the ghost previews a removal. */
	private volatile boolean shift;

	/** A tile pinned as the build target. */
	private volatile int pinX = Integer.MIN_VALUE, pinZ = Integer.MIN_VALUE;
	/** When a press asked for the hovered tile to be pinned; the next tick
	 * pins it. */
	private volatile long pinAsked;
	/** The tile picked through the "Build here" menu entry. */
	private volatile int hereX = Integer.MIN_VALUE, hereZ = Integer.MIN_VALUE;
	/** When the catalogue was last asked for. */
	private long catalogueAsked;

	/** The piece check: the key being asked, the key sent and the seq its
	 * answer comes under. An answer only applies under the key it was asked
	 * with. */
	private String key = "", sentKey = "";
	private int sentSeq = -1;
	private long keySince, lastCheck;
	/** The last key answered, and its answer. */
	private String answeredKey = "";
	private HouseBuilderData.Answer answer;

	/** The same for the room check. */
	private String roomKey = "";
	private long roomKeySince, roomLastCheck;
	private String roomSentKey = "";
	private int roomSentSeq = -1;
	private String roomAnsweredKey = "";
	private HouseBuilderData.Answer roomAnswer;

	/** Seq of the last action answer shown. */
	private int shownAction = -1;
	/** The placed piece being moved, -1 when none. */
	private volatile int movingId = -1;
	/** Where on the piece it was grabbed - the drop keeps that point under
	 * the cursor. */
	private volatile int grabX, grabZ;
	/** A move by dragging: the release drops the piece. */
	private volatile boolean moveDrag;
	/** A rug being sized by dragging from rugX, rugZ. */
	private volatile boolean rugDrag;
	private volatile int rugX, rugZ;
	/** Phones: a press on a placed piece, held long enough, opens its
	 * controls. */
	private volatile long pressAt;
	private volatile int pressPx, pressPy;
	static final long LONG_PRESS_MS = 500;
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(HouseBuilderPlugin.class);

	/** Labels of the actions in flight, by seq. */
	private final java.util.Map<Integer, String> actions = new java.util.concurrent.ConcurrentHashMap<>();
	private long lastLog;
	/** Item names by id. */
	private final java.util.Map<Integer, String> itemNames = new java.util.concurrent.ConcurrentHashMap<>();

	private final KeyListener keys = new KeyListener()
	{
		@Override
		public void keyTyped(KeyEvent e)
		{
			/* Typed characters belong to the search box while it is armed,
			 * unless the mouse is over a modal area. */
			if (view != null && view.isTyping() && !ModalArea.anyOver())
			{
				view.typed(e.getKeyChar());
				e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
			// Shift is tracked on every key event, even with the window closed, so the removal
			// preview follows the key.
			shift = e.isShiftDown();
			if (view == null || !view.isOpen())
			{
				return;
			}
			/* The window does not act while the mouse is over a modal area. */
			if (ModalArea.anyOver())
			{
				view.setTyping(false);
				return;
			}
			/* Typing owns the keyboard: keys are words, not hotkeys. */
			if (view.isTyping())
			{
				if (view.key(e))
				{
					e.consume();
				}
				return;
			}
			int code = e.getKeyCode();
			/* Escape backs out one level at a time: the move, the selection,
			 * and only then the window. */
			if (code == KeyEvent.VK_ESCAPE)
			{
				if (movingId >= 0)
				{
					cancelMove();
					e.consume();
				}
				else if (view.selected() >= 0)
				{
					dropSelection();
					e.consume();
				}
				else
				{
					SlopStyle.escape(e, true, false, view.isDragging(), view::endDrag,
						() -> close(true));
				}
				return;
			}
			/* Hotkeys only where they are allowed; Ctrl+Z always. */
			if (!SlopHotkeys.allowed(client, null) && !(code == KeyEvent.VK_Z && e.isControlDown()))
			{
				return;
			}
			else if (code == KeyEvent.VK_Z && e.isControlDown())
			{
				undo();
				e.consume();
			}
			else if (code == KeyEvent.VK_R && !e.isControlDown() && !e.isAltDown())
			{
				if (e.isShiftDown())
				{
					/* Shift+R turns the placed piece under the cursor. */
					HouseBuilderData.Placed pc = hovered();
					if (pc != null)
					{
						action("turn " + pc.id, "Turn " + pc.name.toLowerCase());
						e.consume();
					}
				}
				else if (view.selected() >= 0)
				{
					turn();
					e.consume();
				}
			}
			else if (code == KeyEvent.VK_SLASH && !e.isControlDown())
			{
				/* "/" focuses the search box. */
				view.setTyping(true);
				e.consume();
			}
		}

		@Override
		public void keyReleased(KeyEvent e)
		{
			shift = e.isShiftDown();
			/* A released typing key is ours too while the search box types. */
			if (view != null && view.isTyping() && SlopStyle.swallowKey(e, true))
			{
				e.consume();
			}
		}
	};

	private final MouseAdapter mouse = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent e)
		{
			if (view == null || !view.isOpen())
			{
				return e;
			}
			shift = e.isShiftDown();
			/* A modal area under the mouse: the view does not act. */
			if (ModalArea.overAt(e.getX(), e.getY()))
			{
				view.setTyping(false);
				return e;
			}
			/* Any press over the window is ours: nothing beneath may see it. */
			int x = e.getX(), y = e.getY();
			if (view.contains(x, y))
			{
				if (!SlopStyle.navClose(e, true, true, view.isDragging(), view::endDrag, () -> close(true))
					&& e.getButton() == java.awt.event.MouseEvent.BUTTON1)
				{
					press(x, y);
				}
				e.consume();
				return e;
			}
			view.setTyping(false);
			HouseBuilderData.Room room = data.room();
			/* Presses in the world only count inside a free-build room. */
			if (building && room.free && hoverX != Integer.MIN_VALUE
				&& room.inside(hoverX, hoverZ))
			{
				/* Shift+click removes the hovered piece. */
				if (e.getButton() == java.awt.event.MouseEvent.BUTTON1
					&& (e.getModifiersEx() & java.awt.event.InputEvent.SHIFT_DOWN_MASK) != 0)
				{
					HouseBuilderData.Placed pc = hovered();
					if (pc != null)
					{
						action("remove " + pc.id, "Remove " + pc.name.toLowerCase());
						/* Consumed only when a piece was hit. */
						e.consume();
					}
					return e;
				}
				/* Ctrl+drag on a placed piece moves it to the tile it is
				 * released on, keeping the grab point under the cursor. */
				if (e.getButton() == java.awt.event.MouseEvent.BUTTON1
					&& (e.getModifiersEx() & java.awt.event.InputEvent.CTRL_DOWN_MASK) != 0
					&& !SlopStyle.PHONE && movingId < 0)
				{
					HouseBuilderData.Placed pc = hovered();
					if (pc != null)
					{
						startMove(pc, hoverX - pc.x, hoverZ - pc.z, true);
						e.consume();
					}
					return e;
				}
				/* Move mode: the next click places the grabbed piece. */
				if (movingId >= 0)
				{
					if (e.getButton() == java.awt.event.MouseEvent.BUTTON3)
					{
						/* Right-click cancels the move. */
						cancelMove();
					}
					else if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
					{
						/* Phones pin the tile on the next tick; a desktop
						 * click moves at once unless a drag is in progress. */
						if (SlopStyle.PHONE)
						{
							pinAsked = System.currentTimeMillis();
						}
						else if (!moveDrag)
						{
							moveHere();
						}
					}
					e.consume();
					return e;
				}
				if (view.selected() < 0)
				{
					/* Phones: nothing selected, a press is timed - a long
					 * hold on a piece is decided at release. */
					if (SlopStyle.PHONE && e.getButton() == java.awt.event.MouseEvent.BUTTON1)
					{
						pressAt = System.currentTimeMillis();
						pressPx = x;
						pressPy = y;
					}
					return e;
				}
				if (e.getButton() == java.awt.event.MouseEvent.BUTTON3)
				{
					/* Right-click drops the selection. */
					dropSelection();
					e.consume();
					return e;
				}
				if (e.getButton() != java.awt.event.MouseEvent.BUTTON1)
				{
					return e;
				}
				HouseBuilderData.Piece p = data.piece(view.selected());
				if (SlopStyle.PHONE)
				{
					/* Phones pin the tile on the next tick. */
					pinAsked = System.currentTimeMillis();
				}
				else if (view.pinned() && pinX != Integer.MIN_VALUE
					&& (p == null || !covers(footprint(p, new int[]{pinX, pinZ}),
						hoverX, hoverZ)))
				{
					/* A click outside the pinned footprint drops the pin. */
					pinX = Integer.MIN_VALUE;
					view.setPinned(false);
				}
				else if (p != null && "rug".equals(p.kind) && !view.pinned())
				{
					/* Rugs are sized by dragging; the release builds. */
					rugDrag = true;
					rugX = hoverX;
					rugZ = hoverZ;
				}
				else
				{
					build();
				}
				e.consume();
			}
			return e;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent e)
		{
			if (ModalArea.overAt(e.getX(), e.getY()))
			{
				return e;
			}
			/* Piece drags own their motion. */
			if (moveDrag || rugDrag)
			{
				e.consume();
			}
			else if (view != null && view.isDragging())
			{
				view.dragTo(e.getX(), e.getY());
				e.consume();
			}
			else if (view != null && view.contains(e.getX(), e.getY()))
			{
				/* A drag over the window must not reach the camera. */
				e.consume();
			}
			return e;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent e)
		{
			/* A release over a modal area ends any piece drag without acting. */
			if (ModalArea.overAt(e.getX(), e.getY()))
			{
				moveDrag = false;
				rugDrag = false;
				return e;
			}
			/* A move drag drops inside the room, or is cancelled. */
			if (moveDrag)
			{
				moveDrag = false;
				if (hoverX != Integer.MIN_VALUE
					&& data.room().inside(hoverX, hoverZ))
				{
					moveHere();
				}
				else
				{
					cancelMove();
				}
				e.consume();
				return e;
			}
			/* A rug drag builds on release. */
			if (rugDrag)
			{
				// build() must run before rugDrag is cleared, because footprint() spans the rug
				// from rugX, rugZ to the cursor only while rugDrag is set. Cleared first, the
				// piece would be built at its plain size.
				build();
				rugDrag = false;
				e.consume();
				return e;
			}
			/* A long, still press on a placed piece focuses it in the
			 * window; short releases fall through. */
			if (pressAt > 0)
			{
				long held = System.currentTimeMillis() - pressAt;
				// A release within 12 pixels of the press counts as still.
				boolean still = Math.abs(e.getX() - pressPx) < 12
					&& Math.abs(e.getY() - pressPy) < 12;
				pressAt = 0;
				HouseBuilderData.Placed pc = held >= LONG_PRESS_MS && still ? hovered() : null;
				if (pc != null && view != null)
				{
					view.focus(pc.id);
					view.setStatus(pc.name + ": Turn, Move or Remove.", true);
					e.consume();
					return e;
				}
			}
			if (view != null && view.isDragging())
			{
				view.endDrag();
				e.consume();
			}
			else if (view != null && view.contains(e.getX(), e.getY()))
			{
				e.consume();
			}
			return e;
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent e)
		{
			if (view != null && view.contains(e.getX(), e.getY()))
			{
				e.consume();
			}
			return e;
		}
	};

	/**
	 * The wheel scrolls the window under the cursor; elsewhere, with a piece
	 * selected in a free-build room, it turns the piece.
	 */
	private final MouseWheelListener wheel = e ->
	{
		if (view == null || !view.isOpen())
		{
			return e;
		}
		if (ModalArea.overAt(e.getX(), e.getY()))
		{
			return e;
		}
		if (view.wheel(e.getX(), e.getY(), e.getWheelRotation()))
		{
			e.consume();
		}
		else if (building && view.selected() >= 0 && !SlopStyle.PHONE
			&& data.room().free)
		{
			turn();
			e.consume();
		}
		return e;
	};

	/** Routes a press inside the window; the search box takes the focus
	 * only when it is hit. */
	private void press(int x, int y)
	{
		int[] out = new int[2];
		HouseBuilderView.Hit hit = view.hit(x, y, out);
		// Any press elsewhere in the window disarms the search box.
		view.setTyping(hit == HouseBuilderView.Hit.SEARCH);
		switch (hit)
		{
			case CLOSE:
				close(true);
				break;
			case GRIP:
				view.startResize(x, y);
				break;
			case TITLE:
				view.startDrag(x, y);
				break;
			case CHIP:
				view.setCategory(out[0]);
				break;
			case ROW:
				/* Re-clicking the selected row drops it. */
				if (view.selected() == out[0])
				{
					dropSelection();
					break;
				}
				// hereX is read once into locals because it is volatile and the tick clears it
				// when it leaves the room.
				int hx = hereX, hz = hereZ;
				cancelMove();
				view.select(out[0]);
				HouseBuilderData.Piece p = data.piece(out[0]);
				// A newly picked piece starts at facing 0, so facing is always below its turn
				// count.
				facing = 0;
				if (hx != Integer.MIN_VALUE && data.room().inside(hx, hz))
				{
					/* A tile picked by "Build here" becomes the pin. */
					pinX = hx;
					pinZ = hz;
					view.setPinned(true);
					hereX = Integer.MIN_VALUE;
					if (p != null)
					{
						view.setStatus(p.name + ": R turns it, click it or Build to build it here.", true);
					}
				}
				else if (p != null)
				{
					view.setStatus(p.turns == 0
						? p.name + ": point at a wall."
						: p.name + ": point at a tile in the room.", true);
				}
				break;
			case UNDO:
				undo();
				break;
			case CONVERT:
				action("convert", "Furnish this room freely");
				break;
			case VANILLA:
				action("vanilla", "Back to vanilla spaces");
				break;
			case TURN:
				if (movingId >= 0)
				{
					/* In move mode the piece being moved is turned. */
					HouseBuilderData.Placed pc = data.placed(movingId);
					if (pc != null)
					{
						action("turn " + pc.id, "Turn " + pc.name.toLowerCase());
					}
					break;
				}
				turn();
				break;
			case BUILD:
				if (!view.pinned())
				{
					break;
				}
				/* In move mode the button drops the piece at the pin. */
				if (movingId >= 0)
				{
					moveHere();
					break;
				}
				build();
				break;
			case CANCEL:
				cancelMove();
				dropSelection();
				break;
			case TAB:
				view.setTab(out[0]);
				if (out[0] == 2 && view.pickedCell() == null && data.room().building)
				{
					/* The plan tab opens on the level the player is on. */
					view.setPlanLevel(data.room().level);
				}
				break;
			case PIECE_TURN:
			case PIECE_MOVE:
			case PIECE_REMOVE:
			{
				/* Per-piece controls: turn and remove act at once; move
				 * grabs the piece at its centre, or lets go of it again. */
				HouseBuilderData.Placed pc = data.placed(out[0]);
				if (pc == null)
				{
					break;
				}
				if (hit == HouseBuilderView.Hit.PIECE_TURN)
				{
					action("turn " + pc.id, "Turn " + pc.name.toLowerCase());
				}
				else if (hit == HouseBuilderView.Hit.PIECE_REMOVE)
				{
					action("remove " + pc.id, "Remove " + pc.name.toLowerCase());
				}
				else if (movingId == pc.id)
				{
					cancelMove();
				}
				else
				{
					// The centre offset rounds down, so width 3 and width 4 are both grabbed at 1.
					startMove(pc, (pc.width - 1) / 2, (pc.length - 1) / 2, false);
				}
				break;
			}
			case LEVEL:
				view.setPlanLevel(out[0]);
				break;
			case CELL:
				view.selectCell(out[0], out[1]);
				break;
			case TYPE_PREV:
				view.cycleType(-1);
				break;
			case TYPE_NEXT:
				view.cycleType(1);
				break;
			case ROOM_TURN:
				view.turnRoom();
				break;
			case ROOM_BUY:
			{
				HouseBuilderData.RoomType t = view.type();
				int[] c = view.pickedCell();
				if (t != null && c != null)
				{
					// Example: cell 1 2 3 with type row 5 at rotation 2, under seq 12, sends "fbui
					// room buy 12 1 2 3 5 2".
					roomAction("buy", c[0] + " " + c[1] + " " + c[2] + " "
						+ t.row + " " + view.rotation(), "Build a " + t.name.toLowerCase());
				}
				break;
			}
			case ROOM_REMOVE:
			case ROOM_CONVERT:
			case ROOM_VANILLA:
			{
				/* Room operations act on the picked cell's room. */
				int[] c = view.pickedCell();
				HouseBuilderData.PlanRoom r = c == null ? null
					: data.plan().at(c[0], c[1], c[2]);
				if (r == null)
				{
					break;
				}
				String op = hit == HouseBuilderView.Hit.ROOM_REMOVE ? "remove"
					: hit == HouseBuilderView.Hit.ROOM_CONVERT ? "convert" : "vanilla";
				String label = op.equals("remove") ? "Remove the " + r.name.toLowerCase()
					: op.equals("convert") ? "Furnish the " + r.name.toLowerCase() + " freely"
					: "The " + r.name.toLowerCase() + " back to vanilla";
				roomAction(op, c[0] + " " + c[1] + " " + c[2], label);
				break;
			}
			default:
				break;
		}
	}

	/** Grab a placed piece for moving, at the given offset on it. A drag
	 * moves on release; otherwise the next click places it. */
	private void startMove(HouseBuilderData.Placed pc, int gx, int gz, boolean drag)
	{
		// The selection is dropped first so the ghost shows the move, not a piece.
		dropSelection();
		movingId = pc.id;
		grabX = gx;
		grabZ = gz;
		moveDrag = drag;
		view.setMoving(pc.id);
		view.setStatus(drag
			? "Moving " + pc.name.toLowerCase() + ": let go on the new tile."
			: (SlopStyle.PHONE
				? "Tap the new tile, then Move here."
				: "Click the new tile for the " + pc.name.toLowerCase() + "."), true);
	}

	private void cancelMove()
	{
		movingId = -1;
		moveDrag = false;
		// Cancelling a move also drops the pin.
		pinX = Integer.MIN_VALUE;
		if (view != null)
		{
			view.setMoving(-1);
		}
	}

	/** Move the grabbed piece so its grab point lands on the target. */
	private void moveHere()
	{
		HouseBuilderData.Placed pc = data.placed(movingId);
		int[] t = target();
		if (pc != null && t != null)
		{
			// The origin sent is the target minus the grab offset. Dropping a piece grabbed 1 tile
			// in from its corner on tile 12 sends origin 11.
			action("move " + pc.id, (t[0] - grabX) + " " + (t[1] - grabZ),
				"Move " + pc.name.toLowerCase());
		}
		// Move mode ends whether or not a command went out.
		cancelMove();
	}

	/** Send a room operation and remember what to say when it lands. */
	private void roomAction(String op, String rest, String label)
	{
		int s = seq.getAndIncrement();
		actions.put(s, label);
		sendCommand("fbui room " + op + " " + s + " " + rest);
	}

	/** The placed piece under the cursor, or null. */
	private HouseBuilderData.Placed hovered()
	{
		int x = hoverX, z = hoverZ;
		return x == Integer.MIN_VALUE ? null : data.placedAt(x, z);
	}

	/** Drop the selection, the pin and the "Build here" tile. */
	private void dropSelection()
	{
		if (view != null)
		{
			view.select(-1);
		}
		pinX = Integer.MIN_VALUE;
		pinAsked = 0;
		hereX = Integer.MIN_VALUE;
		facing = 0;
	}

	/** Close the window: nothing stays armed behind it. */
	private void close(boolean byUser)
	{
		if (view != null)
		{
			view.setOpen(false);
		}
		userClosed = byUser;
		dropSelection();
		cancelMove();
		rugDrag = false;
	}

	/** The button bar's toggle: opens and resyncs, or closes. */
	private void toggle()
	{
		if (view == null || !building)
		{
			return;
		}
		if (view.isOpen())
		{
			close(true);
		}
		else
		{
			userClosed = false;
			view.setOpen(true);
			sendCommand("fbui sync");
		}
	}

	/** Turn the selected piece; pieces without turns face their wall. */
	private void turn()
	{
		HouseBuilderData.Piece p = data.piece(view.selected());
		if (p != null && p.turns > 0)
		{
			// Facing stays in 0..turns-1, so with 4 turns, facing 3 wraps to 0. The turns > 0 test
			// keeps the modulo from dividing by zero.
			facing = (facing + 1) % p.turns;
		}
		else if (p != null)
		{
			view.setStatus("A wall decoration faces its wall.", true);
		}
	}

	/** The origin corner that centres a piece on the tile, rounding toward
	 * the lower corner for even sizes. */
	private static int[] origin(HouseBuilderData.Piece p, int facing, int tx, int tz)
	{
		int[] s = size(p, facing);
		// Example: a width of 3 on tile 10 gives origin 9, covering 9 to 11. A width of 2 on tile
		// 10 gives origin 10, covering 10 and 11.
		return new int[]{tx - (s[0] - 1) / 2, tz - (s[1] - 1) / 2};
	}

	private static int[] size(HouseBuilderData.Piece p, int facing)
	{
		return p.size(facing);
	}

	/** The tile a build or move targets: the hover, unless a pin names
	 * another (phones always use the pin). */
	private int[] target()
	{
		// On a desktop the hover is used while nothing is pinned, and always in move mode. Phones
		// use only the pin, so they get null until one is set.
		if (!SlopStyle.PHONE && (pinX == Integer.MIN_VALUE || view == null || !view.pinned()
			|| movingId >= 0))
		{
			return hoverX == Integer.MIN_VALUE ? null : new int[]{hoverX, hoverZ};
		}
		return pinX == Integer.MIN_VALUE ? null : new int[]{pinX, pinZ};
	}

	/** Footprint [ox, oz, w, l] for a piece at tile {@code t}. A rug being
	 * dragged spans from the drag's start to the cursor. */
	int[] footprint(HouseBuilderData.Piece p, int[] t)
	{
		// On the drag's start tile, a rug keeps its normal size.
		if ("rug".equals(p.kind) && rugDrag && (t[0] != rugX || t[1] != rugZ))
		{
			int[] x = HouseBuilderData.rugSpan(rugX, t[0]);
			int[] z = HouseBuilderData.rugSpan(rugZ, t[1]);
			return new int[]{x[0], z[0], x[1], z[1]};
		}
		int[] s = size(p, facing);
		int[] o = origin(p, facing, t[0], t[1]);
		return new int[]{o[0], o[1], s[0], s[1]};
	}

	private static boolean covers(int[] fp, int x, int z)
	{
		// The ranges are half-open: a footprint at 9 with width 3 covers 9, 10 and 11, but not 12.
		return x >= fp[0] && x < fp[0] + fp[2] && z >= fp[1] && z < fp[1] + fp[3];
	}

	/** A piece's place arguments: {@code row originX originZ facing}, plus
	 * {@code w l} for rugs. */
	private String args(HouseBuilderData.Piece p, int[] fp)
	{
		// Example: row 4, origin 9,11 and facing 2 give "4 9 11 2". A 3x2 rug adds " 3 2".
		return p.row + " " + fp[0] + " " + fp[1] + " " + facing
			+ ("rug".equals(p.kind) ? " " + fp[2] + " " + fp[3] : "");
	}

	/** Build the selected piece at the target, unless a local check already
	 * refuses it. */
	private void build()
	{
		HouseBuilderData.Piece p = data.piece(view.selected());
		int[] t = target();
		if (p != null && t != null)
		{
			int[] fp = footprint(p, t);
			String local = data.localReason(p, fp[0], fp[1], fp[2], fp[3]);
			if (local != null)
			{
				view.setStatus(local, false);
				return;
			}
			action("place", args(p, fp), "Build " + p.name.toLowerCase());
			return;
		}
	}

	/** Undo the last change, if there is one. */
	private void undo()
	{
		// The test uses the local undo count, so nothing is sent when it is zero.
		if (data.undoCount() <= 0)
		{
			view.setStatus("Nothing to undo.", false);
			return;
		}
		action("undo", "Undo: " + data.undoLabel());
	}

	/** Send an action and remember what to say when it lands. */
	private void action(String verb, String label)
	{
		action(verb, "", label);
	}

	/** The seq goes after the verb's first word (no double space when there
	 * are no arguments). */
	private void action(String verb, String rest, String label)
	{
		// The verb's first word is the command, and any other words follow the seq. With seq 12,
		// action("turn 7", label) sends "fbui turn 12 7", and action("place", "4 9 11 2", label)
		// sends "fbui place 12 4 9 11 2".
		String[] w = verb.split(" ", 2);
		int s = seq.getAndIncrement();
		actions.put(s, label);
		String tail = w.length > 1 ? " " + w[1] : "";
		sendCommand("fbui " + w[0] + " " + s + tail + (rest.isEmpty() ? "" : " " + rest));
	}

	@Override
	protected void startUp()
	{
		view = new HouseBuilderView(data, FontManager.getRunescapeFont(),
			FontManager.getRunescapeSmallFont());
		view.setSources(id -> itemManager.getImage(id),
			id -> itemNames.getOrDefault(id, "Item"),
			id -> itemNames.getOrDefault(id, "").toLowerCase().endsWith("nails")
				? nailsCarried : carried.getOrDefault(id, 0));
		/* The icon loads in the background. */
		net.runelite.client.util.AsyncBufferedImage hammer =
			itemManager.getImage(ICON_ITEM);
		hammer.onLoaded(() -> barIcon = PerkGlyphs.fit(hammer, 22));
		// The provider runs each time the bar is built. There is no button outside building mode,
		// and barIcon may still be null until the icon has loaded.
		SlopButtonBar.register("housebuilder", 35, () -> !building
			? java.util.Collections.emptyList()
			: java.util.Collections.singletonList(new SlopButtonBar.Button("housebuilder", "House builder")
			.detail(java.util.Collections.singletonList("Building mode: pick a piece, place it with the ghost"))
			.icon(barIcon).text("HB")
			.active(view != null && view.isOpen()).onClick(this::toggle)));
		overlay.setView(view);
		overlayManager.add(overlay);
		overlayManager.add(ghost);
		mouseManager.registerMouseListener(0, mouse);
		mouseManager.registerMouseWheelListener(0, wheel);
		keyManager.registerKeyListener(keys);
	}

	@Override
	protected void shutDown()
	{
		SlopButtonBar.unregister("housebuilder");
		view.setOpen(false);
		overlayManager.remove(overlay);
		overlayManager.remove(ghost);
		mouseManager.unregisterMouseListener(mouse);
		mouseManager.unregisterMouseWheelListener(wheel);
		keyManager.unregisterKeyListener(keys);
		// ghost.remove runs on the client thread.
		clientThread.invokeLater(ghost::remove);
		building = false;
	}

	/** Send a :: command through script 49 on the client thread, only while
	 * logged in. */
	private void sendCommand(String command)
	{
		// Commands run later on the client thread. A command issued while not logged in is
		// dropped, not queued.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			log.debug("House builder sends ::{}", command);
			client.createScriptEventBuilder(49, command)
				.build().setCanSendPackets(true).run();
		});
	}

	/** Per tick: building mode, the hover, the pin, the answers, the ghost
	 * and the room check. */
	@Subscribe
	public void onClientTick(ClientTick e)
	{
		if (refreshChat)
		{
			refreshChat = false;
			client.refreshChat();
		}

		boolean b = data.updateMode(client.getGameState() == GameState.LOGGED_IN
			&& client.getVarbitValue(2176) == 1);
		if (b && !building)
		{
			building = true;
			sendCommand("fbui sync");
			/* A window the player closed stays closed. */
			if (!userClosed)
			{
				view.setOpen(true);
			}
			// The inventory is read on entering building mode only if nothing was counted yet.
			// After that, ItemContainerChanged keeps the counts current.
			if (carried.isEmpty())
			{
				readInventory(client.getItemContainer(93));
			}
		}
		else if (!b && building)
		{
			building = false;
			userClosed = false;
			// Leaving building mode resets userClosed, so the window opens again on the next
			// entry.
			close(false);
		}

		if (!building)
		{
			ghost.show(null);
			// Outside building mode the ghost is cleared on every tick.
			ghost.remove();
			return;
		}

		long now = System.currentTimeMillis();
		/* A missing catalogue is asked for again on an interval. */
		if (data.roomSeen() && data.catalogueStale() && now - catalogueAsked > CATALOGUE_RETRY_MS)
		{
			catalogueAsked = now;
			sendCommand("fbui catalogue");
		}

		view.setLevel(client.getRealSkillLevel(Skill.CONSTRUCTION));

		Point m = client.getMouseCanvasPosition();
		HouseBuilderData.Room here = data.room();
		// The ghost gets the room's base only inside a named building-mode room, and null
		// otherwise.
		ghost.setRoom(here.building && !here.name.isEmpty() ? new int[]{here.baseX, here.baseZ} : null);
		/* No hover while the cursor is over the window or a modal area. */
		int[] h = m != null && (view.contains(m.getX(), m.getY())
				|| ModalArea.overAt(m.getX(), m.getY()))
			? null : ghost.hovered();
		hoverX = h == null ? Integer.MIN_VALUE : h[0];
		hoverZ = h == null ? Integer.MIN_VALUE : h[1];
		/* A "Build here" tile outside the current room is dropped. */
		if (hereX != Integer.MIN_VALUE && !data.room().inside(hereX, hereZ))
		{
			hereX = Integer.MIN_VALUE;
		}
		/* A pin asked for by a press is set from the hover a moment later. */
		if (pinAsked > 0 && now - pinAsked > 40)
		{
			pinAsked = 0;
			if (hoverX != Integer.MIN_VALUE && data.room().inside(hoverX, hoverZ))
			{
				pinX = hoverX;
				pinZ = hoverZ;
				view.setPinned(true);
			}
		}

		actionAnswers();
		/* Move mode ends when its piece is gone. */
		if (movingId >= 0 && data.placed(movingId) == null)
		{
			cancelMove();
		}

		ghostFrame(now);

		roomCheck(now);
	}

	/** The room check: while an empty cell and a room type are picked on the
	 * plan tab, the server is asked whether that room fits there. */
	private void roomCheck(long now)
	{
		int[] c = view.isOpen() && view.currentTab() == 2 ? view.pickedCell() : null;
		HouseBuilderData.RoomType t = c != null && data.plan().at(c[0], c[1], c[2]) == null
			? view.type() : null;
		if (t == null)
		{
			return;
		}
		// The key covers the cell, the type and the rotation. Changing any of them waits STILL_MS
		// before asking again.
		String k = c[0] + ":" + c[1] + ":" + c[2] + ":" + t.row + ":" + view.rotation();
		if (!k.equals(roomKey))
		{
			roomKey = k;
			roomKeySince = now;
		}
		// These are the same rules as in checked(), kept in the room's own fields, so a room check
		// and a piece check never overwrite each other's answer.
		HouseBuilderData.Answer v = roomSentSeq < 0 ? null : data.answer(roomSentSeq);
		if (v != null && v != roomAnswer)
		{
			if (v.busy)
			{
				roomSentKey = "";
			}
			else
			{
				roomAnswer = v;
				roomAnsweredKey = roomSentKey;
			}
		}
		if (!roomKey.equals(roomAnsweredKey) && !roomKey.equals(roomSentKey)
			&& now - roomKeySince >= STILL_MS && now - roomLastCheck >= CHECK_GAP_MS)
		{
			roomLastCheck = now;
			roomSentKey = roomKey;
			roomSentSeq = seq.getAndIncrement();
			sendCommand("fbui room check " + roomSentSeq + " "
				+ c[0] + " " + c[1] + " " + c[2] + " " + t.row + " " + view.rotation());
		}
		if (roomKey.equals(roomAnsweredKey) && roomAnswer != null)
		{
			// Verdict 1 means the room fits and 0 means it does not. -1 with an empty reason
			// clears the verdict.
			view.setVerdict(roomAnswer.reason, roomAnswer.ok ? 1 : 0);
		}
		else
		{
			view.setVerdict("", -1);
		}
	}

	/** The keyed check both the piece and the move checks run through: a
	 * check is sent once the key has held still, no more often than the
	 * gap allows, and its answer only applies under the key it was asked
	 * with. A busy answer clears the sent key so it is asked again. */
	private HouseBuilderData.Answer checked(String k, String verb, String rest,
		long now)
	{
		// The still timer restarts whenever the key changes. The piece and move checks share this
		// state, so switching between them restarts it too. The "m:" prefix keeps a move key from
		// ever equalling a piece key.
		if (!k.equals(key))
		{
			key = k;
			keySince = now;
		}
		HouseBuilderData.Answer v = sentSeq < 0 ? null : data.answer(sentSeq);
		// The comparison is by identity, so an answer already taken is not applied again. A busy
		// answer clears sentKey, which lets the same key be sent again once the gap has passed.
		if (v != null && v != answer)
		{
			if (v.busy)
			{
				sentKey = "";
			}
			else
			{
				answer = v;
				answeredKey = sentKey;
			}
		}
		// While an answer for the current key is awaited, that key is not sent again.
		if (!key.equals(answeredKey) && !key.equals(sentKey)
			&& now - keySince >= STILL_MS && now - lastCheck >= CHECK_GAP_MS)
		{
			lastCheck = now;
			sentKey = key;
			sentSeq = seq.getAndIncrement();
			sendCommand("fbui " + verb + " " + sentSeq + " " + rest);
		}
		// Null means there is no answer yet for this exact key, and callers show that as pending.
		return key.equals(answeredKey) ? answer : null;
	}

	/** Shows the latest action answer in the status line, once. */
	private void actionAnswers()
	{
		HouseBuilderData.Answer a = data.lastAction();
		// shownAction keeps one answer from being shown again on every tick.
		if (a != null && a.seq != shownAction)
		{
			shownAction = a.seq;
			// The label is removed once it is shown. An answer with no remembered label reads
			// "Done.".
			String what = actions.remove(a.seq);
			view.setStatus(a.ok
				? (what == null ? "Done." : what + ": done.") : a.reason, a.ok);
			return;
		}
	}

	/** The ghost: a removal preview with Shift held, the move in move mode,
	 * the hovered placed piece with nothing selected, or else the selected
	 * piece's footprint and model at the target with its verdict. */
	private void ghostFrame(long now)
	{
		HouseBuilderData.Room room = data.room();
		HouseBuilderData.Piece p = view.isOpen() ? data.piece(view.selected()) : null;
		if (view.isOpen() && shift && !SlopStyle.PHONE)
		{
			HouseBuilderData.Placed pc = hovered();
			ghost.remove();
			ghost.show(pc == null ? null
				: new HouseBuilderGhost.Shown(pc.x, pc.z,
					pc.width, pc.length, 0, "Remove " + pc.name.toLowerCase()));
			return;
		}
		int[] t = target();
		if (movingId >= 0 && view.isOpen())
		{
			moveFrame(room, t, now);
			return;
		}
		if (p == null)
		{
			// Hovering a row in the list outlines that placed piece. With no row hovered, phones
			// on tab 1 show the focused piece instead.
			HouseBuilderData.Placed pc = data.placed(view.hoverPiece() >= 0
				? view.hoverPiece()
				: (SlopStyle.PHONE && view.currentTab() == 1 ? view.focusPiece() : -1));
			ghost.remove();
			ghost.show(pc == null ? null : new HouseBuilderGhost.Shown(pc.x, pc.z,
				pc.width, pc.length, 1, pc.name));
			return;
		}

		if (now - lastLog > 5_000)
		{
			lastLog = now;
			net.runelite.api.Player me = client.getLocalPlayer();
			net.runelite.api.Point mp = client.getMouseCanvasPosition();
			java.awt.Polygon pp = me == null ? null
				: net.runelite.api.Perspective.getCanvasTilePoly(client, me.getLocalLocation());
			log.debug("House builder: {} picked; room {} free={} base {},{} plane {}; "
					+ "hover {}; player {}; mouse {}; player tile {}",
				p.name, room.name, room.free, room.baseX, room.baseZ, room.plane,
				t == null ? "none" : t[0] + "," + t[1], me == null ? "?" : me.getWorldLocation(), mp,
				pp == null ? "none" : pp.getBounds());
		}
		if (t == null || !room.free || !room.inside(t[0], t[1]))
		{
			ghost.show(null);
			ghost.remove();
			return;
		}
		int[] fp = footprint(p, t);
		int[] o = new int[]{fp[0], fp[1]};
		int[] s = new int[]{fp[2], fp[3]};
		/* A local refusal decides at once; otherwise the server's check
		 * does. */
		String k = p.row + ":" + o[0] + ":" + o[1] + ":" + facing + ":" + s[0] + "x" + s[1];
		String local = data.localReason(p, o[0], o[1], s[0], s[1]);
		// A local refusal sends no server check at all.
		HouseBuilderData.Answer known = local != null ? null : checked(k, "check", args(p, fp), now);
		// State 0 means refused, 1 means accepted, and -1 means still waiting for the server.
		int state = local != null ? 0 : (known == null ? -1 : (known.ok ? 1 : 0));
		String caption = local != null ? local : known != null && !known.ok ? known.reason
			: "rug".equals(p.kind) ? p.name + " " + s[0] + "x" + s[1] : p.name;
		ghost.show(new HouseBuilderGhost.Shown(o[0], o[1], s[0], s[1], state, caption));
		/* The model's angle and shape come from an accepted answer when it
		 * carries them, otherwise from the facing. */
		int angle;
		int shape = 10;
		// Angle and shape are read from the first two extra fields, and an unreadable field gives
		// 0.
		if (known != null && known.ok && known.extra.size() >= 2)
		{
			angle = parse(known.extra.get(0));
			shape = parse(known.extra.get(1));
		}
		else if (p.turns == 8)
		{
			/* Eight facings: angle = facing / 2, odd facings use shape 11. */
			angle = facing / 2;
			shape = facing % 2 == 1 ? 11 : 10;
		}
		else
		{
			angle = p.turns == 4 ? facing % 4 : 0;
		}
		ghost.place(p.model, p.loc, angle, shape, o[0], o[1], s[0], s[1]);
	}

	/** Move mode's ghost: the piece at its drop position with the server's
	 * verdict, or its current outline while the target is outside the
	 * room. */
	private void moveFrame(HouseBuilderData.Room room, int[] t, long now)
	{
		HouseBuilderData.Placed pc = data.placed(movingId);
		if (pc != null && t != null && room.free && room.inside(t[0], t[1]))
		{
			int ox = t[0] - grabX, oz = t[1] - grabZ;
			HouseBuilderData.Answer known = checked("m:" + pc.id + ":" + ox + ":" + oz,
				"mcheck", pc.id + " " + ox + " " + oz, now);
			int state = known == null ? -1 : known.ok ? 1 : 0;
			ghost.show(new HouseBuilderGhost.Shown(ox, oz,
				pc.width, pc.length, state,
				known != null && !known.ok ? known.reason : pc.name));
			HouseBuilderData.Piece p = data.piece(pc.row);
			// A placed piece whose row is not in the catalogue is drawn with model and loc -1.
			ghost.place(p == null ? -1 : p.model, p == null ? -1 : p.loc,
				pc.angle, pc.shape, ox, oz, pc.width, pc.length);
		}
		else
		{
			ghost.show(pc == null ? null
				: new HouseBuilderGhost.Shown(pc.x, pc.z,
					pc.width, pc.length, -1, "Move " + pc.name.toLowerCase()));
			ghost.remove();
		}
	}

	private static int parse(String s)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			// An unreadable number reads as 0.
			return 0;
		}
	}

	/** Right-click in a building-mode room: "Build here" in a free-build
	 * room, "Furnish freely" in a convertible one. */
	@Subscribe
	public void onMenuOpened(MenuOpened e)
	{
		if (!building || view == null || movingId >= 0)
		{
			return;
		}
		// With a piece selected in the open window a click builds, so no entries are added.
		if (view.isOpen() && view.selected() >= 0)
		{
			return;
		}
		// The tile is copied now because hoverX follows the cursor before the entry is clicked.
		int x = hoverX, z = hoverZ;
		HouseBuilderData.Room room = data.room();
		if (x == Integer.MIN_VALUE || !room.building || !room.inside(x, z))
		{
			return;
		}
		if (!room.free)
		{
			if (room.convertible)
			{
				client.getMenu().createMenuEntry(-1)
					.setOption("Furnish freely").setTarget("<col=ff981f>" + room.name + "</col>")
					.setType(MenuAction.RUNELITE)
					.onClick(m -> action("convert", "Furnish this room freely"));
			}
			return;
		}
		HouseBuilderData.Placed pc = data.placedAt(x, z);
		client.getMenu().createMenuEntry(-1)
			.setOption("Build here").setTarget("<col=ff981f>" + (pc == null ? room.name : pc.name) + "</col>")
			.setType(MenuAction.RUNELITE)
			.onClick(m -> buildHere(x, z));
	}

	/** Opens the window on the pieces tab and remembers the tile, so the
	 * next picked piece is pinned there. */
	private void buildHere(int x, int z)
	{
		userClosed = false;
		if (!view.isOpen())
		{
			view.setOpen(true);
			sendCommand("fbui sync");
		}
		view.setTab(0);
		hereX = x;
		hereZ = z;
		view.setStatus("Pick a piece to build here.", true);
	}

	/** Inventory counts by item id, and the total of items named like
	 * nails. */
	private volatile java.util.Map<Integer, Integer> carried = java.util.Collections.emptyMap();
	private volatile int nailsCarried;

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged e)
	{
		if (e.getContainerId() == 93)
		{
			// This container is the one readInventory counts, both here and on entering building
			// mode.
			readInventory(e.getItemContainer());
		}
	}

	private void readInventory(net.runelite.api.ItemContainer inv)
	{
		if (inv == null)
		{
			return;
		}
		java.util.Map<Integer, Integer> m = new java.util.HashMap<>();
		int nails = 0;
		for (net.runelite.api.Item it : inv.getItems())
		{
			/* Empty slots are skipped. */
			if (it == null || it.getId() <= 0)
			{
				continue;
			}
			// Several slots holding the same id add up to one count.
			m.merge(it.getId(), it.getQuantity(), Integer::sum);
			// Each name is looked up once per id and then cached in itemNames.
			if (itemNames.computeIfAbsent(it.getId(),
				id -> itemManager.getItemComposition(id).getName()).toLowerCase()
				.endsWith("nails"))
			{
				nails += it.getQuantity();
			}
		}
		carried = m;
		nailsCarried = nails;
	}

	@Subscribe
	public void onChatMessage(ChatMessage e)
	{
		/* Only our own "~fb|" game messages are read. */
		if (e.getType() != ChatMessageType.GAMEMESSAGE
			|| e.getMessage() == null || !e.getMessage().startsWith("~fb|"))
		{
			return;
		}
		data.accept(e.getMessage());
		// After the "~fb|E|cat" line is accepted, every material id is resolved into itemNames, so
		// the window can name materials the player does not carry.
		if (e.getMessage().equals("~fb|E|cat"))
		{
			log.info("House builder: catalogue of {} pieces in {} categories",
				data.pieces().size(), data.categories().size());
			/* Resolve the names of every material in the catalogue. */
			for (HouseBuilderData.Piece p : data.pieces())
			{
				for (int obj : p.materials.keySet())
				{
					itemNames.computeIfAbsent(obj,
						id -> itemManager.getItemComposition(id).getName());
				}
			}
		}

		/* Remove the line from the chat; the chat is refreshed next tick. */
		ChatLineBuffer buffer = client.getChatLineMap().get(ChatMessageType.GAMEMESSAGE.getType());
		if (buffer != null && e.getMessageNode() != null)
		{
			buffer.removeMessageNode(e.getMessageNode());
			refreshChat = true;
		}
	}

	/** Our "~fb|" lines are filtered out of the chat. */
	@Subscribe
	public void onScriptCallbackEvent(ScriptCallbackEvent e)
	{
		if (!"chatFilterCheck".equals(e.getEventName()))
		{
			return;
		}
		Object[] objectStack = client.getObjectStack();
		int objectStackSize = client.getObjectStackSize();
		// The message being checked is on top of the object stack. Zeroing the int three below the
		// int stack's top is what hides the line.
		Object message = objectStackSize > 0 ? objectStack[objectStackSize - 1] : null;
		if (message instanceof String && ((String) message).startsWith("~fb|"))
		{
			int[] intStack = client.getIntStack();
			intStack[client.getIntStackSize() - 3] = 0;
		}
	}

	/** Building mode removes the game's object options, except those
	 * HouseBuilderData.buildModeKeeps keeps. */
	@Subscribe
	public void onMenuEntryAdded(MenuEntryAdded e)
	{
		if (!building) return;

		MenuAction type = e.getMenuEntry().getType();
		boolean op = type == MenuAction.GAME_OBJECT_FIRST_OPTION
			|| type == MenuAction.GAME_OBJECT_SECOND_OPTION
			|| type == MenuAction.GAME_OBJECT_THIRD_OPTION
			|| type == MenuAction.GAME_OBJECT_FOURTH_OPTION
			|| type == MenuAction.GAME_OBJECT_FIFTH_OPTION;
		boolean itemOn = type == MenuAction.WIDGET_TARGET_ON_GAME_OBJECT;
		// Only game-object options and items used on game objects are filtered.
		if (!op && !itemOn) return;

		if (!HouseBuilderData.buildModeKeeps(e.getOption(),
			Text.removeTags(e.getTarget()), itemOn))
		{
			client.getMenu().removeMenuEntry(e.getMenuEntry());
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged e)
	{
		if (e.getGameState() == GameState.LOGIN_SCREEN || e.getGameState() == GameState.HOPPING)
		{
			/* The state belongs to the account and the world. */
			data.clearState();
			building = false;
			userClosed = false;
			close(false);
			ghost.show(null);
			ghost.remove();
		}
	}
}
