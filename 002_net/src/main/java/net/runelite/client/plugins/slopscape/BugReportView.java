package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The bug report window. Drawing and editing only; the reports themselves
 * live in {@link BugReportData}, and server replies are shown back in the
 * window.
 */
public class BugReportView
{
	// Only used before anything has ever been drawn: later opens reuse the last
	// size and position.
	static final int W = 620, H = 400;
	static final int MIN_W = 460, MIN_H = 300;
	static final int LIST_W = 200;

	/** A report row: number line, then the first line of the text. */
	static final int ROW_H = 30;
	/** One line under the title naming the place and target the report carries. */
	static final int INFO_H = 16;
	/** Send gives up on a reply after this long, so the button frees itself. */
	static final long SEND_TIMEOUT_MS = 15000;

	private final BugReportData data;
	private final Font font;
	private final Font small;

	/** Hands a command to the server; a no-op until one is set. */
	private Consumer<String> sender = c-> {};
	private Supplier<String> clipboard = ()-> null;

	private volatile boolean open;
	/**
	 * MIN_VALUE marks a window not yet placed. The first render centres it.
	 */
	private int x = Integer.MIN_VALUE, y = Integer.MIN_VALUE;
	private int width = W, height = H;
	/**
	 * Before any render the canvas size is unknown, so resizing is not bounded by it.
	 */
	private int canvasW = Integer.MAX_VALUE, canvasH = Integer.MAX_VALUE;
	private java.awt.Point dragFrom, resizeFrom;
	private int dragX, dragY, resizeW, resizeH;

	/** The draft for a new report; kept while the window is closed. */
	private final StringBuilder draft = new StringBuilder();
	/** The open report's text, loaded from {@link #editHandle}. */
	private final StringBuilder edited = new StringBuilder();
	/** Caret positions, in code units. */
	private int draftCaret, editCaret;
	/** Null means composing a new report. */
	private String editHandle;
	/** An edit reply after the data changed gets the saved text shown back. */
	private long reloadAfter = Long.MAX_VALUE;

	/** Whether typing goes anywhere.  Cleared by a click outside the window. */
	private volatile boolean editing;
	private volatile boolean keyboardAsked;
	/** Scroll of the text box and of the report list, in pixels. */
	private int textScroll, listScroll;
	/** Pulls the scroll back to the caret after key presses, not the wheel. */
	private boolean followCaret;
	/** Sticky column for up/down motion across lines. -1 when none. */
	private int goalX = -1;

	/** Set between clicking Save and the reply arriving. */
	private boolean sending;
	private long sentAt;
	private String toast = "";
	private java.awt.Color toastColor = SlopStyle.GREY;
	private long toastAt;

	/** Click targets.  Swapped whole so a reader never sees a half-built
	 *  list.  An empty rectangle means the control is not drawn this frame. */
	private volatile Rectangle bounds = new Rectangle(), title = new Rectangle(),
			close = new Rectangle(), box = new Rectangle(), list = new Rectangle(),
			sendBtn = new Rectangle(), newBtn = new Rectangle(), gripRect = new Rectangle();
	private volatile java.util.List<Rectangle> rowRects = new ArrayList<>();
	private volatile java.util.List<String> rowHandles = new ArrayList<>();

	/** Layout cache, built by {@link #render} and used by the key, wheel and
	 *  click handlers. */
	private FontMetrics fm;
	private java.util.List<int[]> lines = new ArrayList<>();
	private int lineH = 13;

	public BugReportView(BugReportData data, Font font, Font small)
	{
		this.data = data;
		this.font = font;
		this.small = small;
	}

	/** How the view talks to the server: each command is passed on as one line. */
	public void setSender(Consumer<String> sender)
	{
		this.sender = sender;
	}

	/** The clipboard, for Ctrl+V.  May return null when there is nothing to paste. */
	public void setClipboard(Supplier<String> clipboard)
	{
		this.clipboard = clipboard;
	}

	public boolean isOpen()
	{
		return open;
	}

	public synchronized void setOpen(boolean open)
	{
		if (open == this.open)
		{
			return;
		}
		this.open = open;
		// Opening the window starts editing, and closing it stops it.
		editing = open;
		dragFrom = null;
		resizeFrom = null;
		if (!open)
		{
			// Empty until the next layout, so a closed window takes no clicks.
			bounds = new Rectangle();
			keyboardAsked = false;
			ModalArea.hidden(this);
		}
		else
		{
			followCaret = true;
		}
	}

	public boolean isEditing()
	{
		return open && editing;
	}

	public boolean contains(int px, int py)
	{
		return open && bounds.contains(px, py);
	}

	/** A click outside the window ends editing. */
	public void clickOutside()
	{
		editing = false;
	}

	public boolean isDragging()
	{
		return dragFrom != null || resizeFrom != null;
	}

	public void dragTo(int px, int py)
	{
		if (dragFrom != null)
		{
			// Moves by the mouse's offset from where the drag began, applied to the position at
			// that moment. The canvas clamp comes at the next render.
			x = dragX + px - dragFrom.x;
			y = dragY + py - dragFrom.y;
		}
		else if (resizeFrom != null)
		{
			// The resize is limited to the canvas space right of and below the window's top-left
			// corner. A corner off the canvas counts from 0.
			int[] s = SlopStyle.resized(resizeW, resizeH,
					px - resizeFrom.x, py - resizeFrom.y, false,
					MIN_W, MIN_H, canvasW - Math.max(0, x), canvasH - Math.max(0, y));
			width = s[0];
			height = s[1];
		}
	}

	public void endDrag()
	{
		dragFrom = null;
		resizeFrom = null;
	}

	/* === Text editing ================================================= */

	/** The buffer and caret of whatever the box is showing. */
	private StringBuilder buf()
	{
		return editHandle == null ? draft : edited;
	}

	private int caret()
	{
		return editHandle == null ? draftCaret : editCaret;
	}

	private void setCaret(int c)
	{
		c = Math.max(0, Math.min(c, buf().length()));
		if (editHandle == null)
		{
			draftCaret = c;
		}
		else
		{
			editCaret = c;
		}
		followCaret = true;
	}

	/** Current box text. */
	public synchronized String text()
	{
		return buf().toString();
	}

	/** The draft of a new report, which survives closing the window. */
	public synchronized String draftText()
	{
		return draft.toString();
	}

	/** The report being edited, or null for a new one. */
	public synchronized String editHandle()
	{
		return editHandle;
	}

	/** Caret position in code units, in whichever buffer the box is showing. */
	public synchronized int caretIndex()
	{
		return caret();
	}

	/** Status line below the box, or empty. */
	public synchronized String toast()
	{
		return toast;
	}

	public synchronized boolean isSending()
	{
		return sending;
	}

	synchronized int textScroll()
	{
		return textScroll;
	}

	/** Lines the text lays out as at the last render; 0 before there is a layout. */
	synchronized int lineCount()
	{
		return lines.size();
	}

	java.util.List<Rectangle> rowBounds()
	{
		return rowRects;
	}

	Rectangle boxBounds()
	{
		return box;
	}

	Rectangle sendBounds()
	{
		return sendBtn;
	}

	Rectangle newBounds()
	{
		return newBtn;
	}

	/** Typing and pasting both land here, at the caret, intake-filtered and cut
	 *  to the 2000-character cap. */
	public synchronized void insert(String raw)
	{
		StringBuilder add = new StringBuilder();
		// CRLF becomes one newline before single CRs are changed, so a pasted Windows line break
		// does not become two lines.
		String s = raw.replace("\r\n", "\n").replace('\r', '\n');
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			add.append(c == '\n' ? "\n" : BugReportData.accepted(c));
		}
		// Counts code units of the whole buffer. With 1990 characters already there, a
		// 15-character paste keeps its first 10.
		int room = BugReportData.MAX_TEXT - buf().length();
		if (room <= 0 || add.length() == 0)
		{
			if (room <= 0)
			{
				say("The report is full (2000 characters).", SlopStyle.WARN);
			}
			return;
		}
		String put = add.length() > room ? add.substring(0, room) : add.toString();
		int c = caret();
		buf().insert(c, put);
		setCaret(c + put.length());
		goalX = -1;
	}

	/** One typed character.  Enter has its own branch in {@link #pressed}, so a
	 *  Return arriving as a char must not also insert; Backspace, Delete and Esc
	 *  are dropped too. */
	public void typed(char c)
	{
		if (c == '\n' || c == '\r' || c == '\b' || c == 127 || c == 27)
		{
			return;
		}
		insert(String.valueOf(c));
	}

	/** Navigation and deletion.  Returns true when the event was consumed. */
	public synchronized boolean pressed(java.awt.event.KeyEvent e)
	{
		int code = e.getKeyCode();
		if (code == KeyEvent.VK_ESCAPE)
		{
			return SlopStyle.escape(e, open, false, isDragging(), this::endDrag, ()-> setOpen(false));
		}
		// Because && binds tighter than ||, this reads as "not editing, or a function key". When
		// not editing, every key except Esc goes to the game.
		if (!editing || code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12)
		{
			// Function keys are left to the game.
			return false;
		}
		boolean ctrl = e.isControlDown();
		StringBuilder b = buf();
		int c = caret();
		switch (code)
		{
			case KeyEvent.VK_BACK_SPACE:
				if (c > 0)
				{
					int from = ctrl ? wordStart(b, c) : c - 1;
					b.delete(from, c);
					setCaret(from);
				}
				goalX = -1;
				break;
			case KeyEvent.VK_DELETE:
				if (c < b.length())
				{
					b.delete(c, ctrl ? wordEnd(b, c) : c + 1);
					setCaret(c);
				}
				goalX = -1;
				break;
			case KeyEvent.VK_LEFT:
				setCaret(ctrl ? wordStart(b, c) : c - 1);
				goalX = -1;
				break;
			case KeyEvent.VK_RIGHT:
				setCaret(ctrl ? wordEnd(b, c) : c + 1);
				goalX = -1;
				break;
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_END:
			{
				if (ctrl)
				{
					setCaret(code == KeyEvent.VK_HOME ? 0 : b.length());
				}
				else
				{
					int line = lineOf(c);
					// A negative line only happens before the first layout. Home and End then fall
					// back to the start and end of the whole text.
					setCaret(line < 0 ? (code == KeyEvent.VK_HOME ? 0 : b.length())
							: lines.get(line)[code == KeyEvent.VK_HOME ? 0 : 1]);
				}
				goalX = -1;
				break;
			}
			case KeyEvent.VK_UP:
				moveLines(-1);
				break;
			case KeyEvent.VK_DOWN:
				moveLines(1);
				break;
			case KeyEvent.VK_PAGE_UP:
				// One page is the lines that fit in the box, less one for overlap, and never less
				// than one. A 130 px box with 13 px lines moves 9 lines.
				moveLines(-Math.max(1, box.height / lineH - 1));
				break;
			case KeyEvent.VK_PAGE_DOWN:
				moveLines(Math.max(1, box.height / lineH - 1));
				break;
			case KeyEvent.VK_ENTER:
				if (ctrl)
				{
					send();
				}
				else
				{
					insert("\n");
				}
				break;
			case KeyEvent.VK_V:
				if (ctrl)
				{
					String clip = clipboard.get();
					if (clip != null)
					{
						insert(clip);
					}
				}
				break;
			default:
				break;
		}
		// Eaten so the game never sees typing aimed here.
		e.consume();
		return true;
	}

	/** Start of the word left of {@code c}: skip spaces, then the word. */
	private static int wordStart(CharSequence b, int c)
	{
		// "foo bar  " with the caret at 9 skips the two spaces to 7, then the word to 4.
		int i = c;
		while (i > 0 && Character.isWhitespace(b.charAt(i - 1))) i--;
		while (i > 0 && !Character.isWhitespace(b.charAt(i - 1))) i--;
		return i;
	}

	/** End of the word right of {@code c}: skip spaces, then the word. */
	private static int wordEnd(CharSequence b, int c)
	{
		int i = c;
		while (i < b.length() && Character.isWhitespace(b.charAt(i))) i++;
		while (i < b.length() && !Character.isWhitespace(b.charAt(i))) i++;
		return i;
	}

	/** The last visual line starting at or before {@code c}, or -1 with no layout. */
	private int lineOf(int c)
	{
		int k = -1;
		for (int i = 0; i < lines.size(); i++)
		{
			if (lines.get(i)[0] <= c)
			{
				k = i;
			}
		}
		return k;
	}

	/** Pixel x of caret {@code c} on {@code line}, from the render-time font. */
	private int xOf(int line, int c)
	{
		if (fm == null || line < 0)
		{
			return 0;
		}
		CharSequence b = buf();
		int w = 0;
		// Stops at the buffer's end as well, in case the layout is older than an edit to the text.
		for (int i = lines.get(line)[0]; i < c && i < b.length(); i++)
		{
			w += fm.charWidth(b.charAt(i));
		}
		return w;
	}

	/** Index on {@code line} whose caret sits nearest pixel x. */
	private int indexAt(int line, int px)
	{
		if (fm == null || line < 0 || line >= lines.size())
		{
			return caret();
		}
		CharSequence b = buf();
		int[] l = lines.get(line);
		int w = 0;
		for (int i = l[0]; i < l[1] && i < b.length(); i++)
		{
			int cw = fm.charWidth(b.charAt(i));
			// The caret goes before a character when the point is left of its middle, and after it
			// otherwise.
			if (px < w + cw / 2)
			{
				return i;
			}
			w += cw;
		}
		// Past the last character.  A wrapped line's end is the next line's
		// start, so stepping back one keeps the caret on the line that was
		// clicked instead of jumping to the start of the one below.
		boolean wrapped = line + 1 < lines.size() && lines.get(line + 1)[0] == l[1];
		return wrapped && l[1] > l[0] ? l[1] - 1 : l[1];
	}

	/** Moves one visual line, keeping the x column it started from. */
	private void moveLines(int dy)
	{
		int line = lineOf(caret());
		if (line < 0)
		{
			return;
		}
		// The column is measured only at the start of a run of up/down presses. Passing through a
		// short line then does not lose the original x.
		if (goalX < 0)
		{
			goalX = xOf(line, caret());
		}
		int target = Math.max(0, Math.min(lines.size() - 1, line + dy));
		// Trying to move past the first or last line sends the caret to the start or end of the
		// text.
		if (target == line)
		{
			setCaret(dy < 0 ? 0 : buf().length());
			return;
		}
		// Restores the column after the caret has moved, so the next up/down keeps aiming at the
		// same x.
		int keep = goalX;
		setCaret(indexAt(target, keep));
		goalX = keep;
	}

	/** Visual lines of {@code text}, wrapped at word boundaries to {@code max}
	 *  pixels, as {@code [start, end)} ranges.  A newline ends a line and is not
	 *  part of either range.  A word wider than the box breaks mid-word.  Static
	 *  so wrapping can be checked without building a frame. */
	static java.util.List<int[]> layout(CharSequence text, FontMetrics fm, int max)
	{
		java.util.List<int[]> out = new ArrayList<>();
		int n = text.length();
		int ps = 0;
		while (true)
		{
			int pe = ps;
			while (pe < n && text.charAt(pe) != '\n')
			{
				pe++;
			}
			int ls = ps;
			int w = 0;
			int lastSpace = -1;
			for (int i = ps; i < pe; i++)
			{
				char c = text.charAt(i);
				int cw = fm.charWidth(c);
				// A space that would overflow ends the line and stays on it, so the next wrapped
				// line never starts with a space. With max 40 and "abcd efgh" at 10 px a
				// character, the lines are [0,5) and [5,9).
				if (c == ' ' && w + cw > max && i > ls)
				{
					out.add(new int[]{ls, i + 1});
					ls = i + 1;
					w = 0;
					lastSpace = -1;
					continue;
				}
				while (w + cw > max && i > ls)
				{
					// Break just after the last space when there was one on this
					// line; with none, the word is longer than the line and only
					// a break mid-word fits it.
					int brk = lastSpace >= ls ? lastSpace + 1 : i;
					if (brk <= ls)
					{
						brk = i;
					}
					out.add(new int[]{ls, brk});
					ls = brk;
					w = 0;
					lastSpace = -1;
					// Re-measures the characters carried onto the new line, and finds its last
					// space among them. The while loop runs again if those still do not fit.
					for (int j = ls; j < i; j++)
					{
						w += fm.charWidth(text.charAt(j));
						if (text.charAt(j) == ' ')
						{
							lastSpace = j;
						}
					}
				}
				if (c == ' ')
				{
					lastSpace = i;
				}
				w += cw;
			}
			// Every paragraph adds at least one range, even an empty one. Empty text gives one
			// line [0,0], and "ab\n" gives [0,2] and [3,3], so a caret after a trailing newline
			// has a line to sit on.
			out.add(new int[]{ls, pe});
			if (pe >= n)
			{
				break;
			}
			ps = pe + 1;
		}
		return out;
	}

	/* === Sending ====================================================== */

	/** Sends the draft as a new report, or the open report as an edit.  Empty
	 *  text and an unchanged edit are refused here without contacting the
	 *  server.  A send still waiting for its reply blocks another until the
	 *  timeout. */
	public synchronized void send()
	{
		// A send whose reply is overdue does not block a retry, even before render has cleared the
		// flag.
		if (sending && System.currentTimeMillis() - sentAt < SEND_TIMEOUT_MS)
		{
			return;
		}
		String text = buf().toString().trim();
		if (text.isEmpty())
		{
			say("Write what went wrong first.", SlopStyle.WARN);
			return;
		}
		if (editHandle != null)
		{
			BugReportData.Report r = data.find(editHandle);
			// Both sides are trimmed, so whitespace added at the ends does not count as a change.
			// A report no longer in the data is still sent.
			if (r != null && r.text().trim().equals(text))
			{
				say("Nothing changed.", SlopStyle.GREY);
				return;
			}
		}
		sending = true;
		sentAt = System.currentTimeMillis();
		say(editHandle == null ? "Sending your report..." : "Saving your changes...", SlopStyle.GREY);
		for (String command : BugReportData.commands(editHandle, text))
		{
			sender.accept(command);
		}
	}

	/** Applies a server reply. */
	public synchronized void result(BugReportData.Result r)
	{
		// Any reply, good or bad, frees the Save button.
		sending = false;
		if (!r.ok)
		{
			say(r.error, SlopStyle.BAD);
			return;
		}
		if (!r.edit)
		{
			// The draft is cleared only on a successful new report. A failed send keeps the text
			// so it can be retried.
			draft.setLength(0);
			draftCaret = 0;
			say("Bug logged (#" + r.number + "). Thank you! It is in Your reports, where you can add to it.",
					SlopStyle.GOOD);
		}
		else
		{
			say("Report #" + r.number + " updated.", SlopStyle.GOOD);
			// The reply can come before the data is refreshed. Remembering the current version
			// makes render reload the saved text only once the data has moved past it.
			reloadAfter = data.version(); // reload the saved text into the box
		}
		textScroll = 0;
	}

	/** Loads a report from the list into the box.  Unknown handles are ignored. */
	public synchronized void select(String handle)
	{
		BugReportData.Report r = data.find(handle);
		if (r == null)
		{
			return;
		}
		editHandle = handle;
		edited.setLength(0);
		edited.append(r.text());
		// Opening a report puts the caret at the end of its text.
		editCaret = edited.length();
		reloadAfter = Long.MAX_VALUE;
		textScroll = 0;
		followCaret = true;
		goalX = -1;
		editing = true;
		say(r.reviewed
				? "Report #" + r.number + " was reviewed; saving a change sends it back to the developers."
				: "Report #" + r.number + ": change it and Save.", SlopStyle.GREY);
	}

	/** Back to the draft for a new report, which was kept while editing. */
	public synchronized void newReport()
	{
		// The draft and its caret are left as they were, so returning shows the unsent text.
		editHandle = null;
		textScroll = 0;
		followCaret = true;
		goalX = -1;
		editing = true;
		say("", SlopStyle.GREY);
	}

	private void say(String text, java.awt.Color c)
	{
		// A null message becomes empty, so the emptiness check in render can always run.
		toast = text == null ? "" : text;
		toastColor = c;
		toastAt = System.currentTimeMillis();
	}

	/* === Clicking ===================================================== */

	public synchronized void click(int px, int py)
	{
		editing = true;
		// Set before any other target is checked. The on-screen keyboard is asked for only when
		// the press lands in the text box.
		keyboardAsked = box.contains(px, py);
		if (close.contains(px, py))
		{
			setOpen(false);
			return;
		}
		if (gripRect.contains(px, py) && !SlopStyle.PHONE)
		{
			resizeFrom = new java.awt.Point(px, py);
			resizeW = width;
			resizeH = height;
			return;
		}
		if (title.contains(px, py) && !SlopStyle.PHONE)
		{
			dragFrom = new java.awt.Point(px, py);
			dragX = x;
			dragY = y;
			return;
		}
		if (sendBtn.contains(px, py))
		{
			send();
			return;
		}
		if (newBtn.contains(px, py) && editHandle != null)
		{
			newReport();
			return;
		}
		// Rows outside the visible list are clipped, so the list bounds are
		// checked as well as the row.
		java.util.List<Rectangle> rows = rowRects;
		java.util.List<String> handles = rowHandles;
		// The lists are read once into locals because render swaps them. Both sizes bound the
		// loop.
		for (int i = 0; i < rows.size() && i < handles.size(); i++)
		{
			if (rows.get(i).contains(px, py) && list.contains(px, py))
			{
				select(handles.get(i));
				return;
			}
		}
		if (box.contains(px, py))
		{
			// Place the caret where the line was clicked; a press below the
			// text lands on the last line.
			if (fm == null || lines.isEmpty())
			{
				return;
			}
			// 4 px is the box's inner padding. A press above or below the text is clamped to the
			// first or last line.
			int line = Math.max(0, Math.min(lines.size() - 1, (py - box.y - 4 + textScroll) / lineH));
			setCaret(indexAt(line, px - box.x - 4));
			goalX = -1;
			// The clicked caret is already in view, so the scroll is left where the user put it.
			followCaret = false;
		}
	}

	public synchronized boolean wheel(int px, int py, int rotation)
	{
		if (!contains(px, py))
		{
			return false;
		}
		if (list.contains(px, py))
		{
			// The list's top 16 px is its header, which does not scroll.
			listScroll = SlopStyle.wheel(listScroll, rotation, data.reports().size() * ROW_H,
					list.height - 16);
		}
		else if (box.contains(px, py))
		{
			// Plus 8 for the padding above and below the text, matching textH in render.
			textScroll = SlopStyle.wheel(textScroll, rotation, lines.size() * lineH + 8, box.height);
			followCaret = false;
		}
		return true;
	}

	/* === Rendering ==================================================== */

	public void render(Graphics2D g, int canvasWidth, int canvasHeight, java.awt.Point mouse)
	{
		render(g, canvasWidth, canvasHeight, null, mouse);
	}

	public synchronized void render(Graphics2D g, int canvasWidth, int canvasHeight, Rectangle area, java.awt.Point mouse)
	{
		if (!open)
		{
			return;
		}
		if (mouse == null)
		{
			mouse = new java.awt.Point(-1, -1);
		}
		canvasW = canvasWidth;
		canvasH = canvasHeight;
		// A press with no reply must not leave Save dead for the session.
		if (sending && System.currentTimeMillis() - sentAt > SEND_TIMEOUT_MS)
		{
			sending = false;
			say("No answer from the server; try again.", SlopStyle.BAD);
		}

		// On a phone the window takes the area it is given and cannot be
		// moved or resized.
		int w = Math.min(width, canvasWidth - 8), h = Math.min(height, canvasHeight - 8);
		if (SlopStyle.PHONE)
		{
			Rectangle pw = ModalArea.phoneWindow(area, canvasWidth, canvasHeight, MIN_W, MIN_H);
			x = pw.x;
			y = pw.y;
			w = pw.width;
			h = pw.height;
		}
		else if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE)
		{
			// Centred across, a third of the way down, and never closer than 8 px to the top.
			x = (canvasWidth - w) / 2;
			y = Math.max(8, (canvasHeight - h) / 3);
		}
		// Keeps the window fully on the canvas after a drag or a canvas resize.
		x = Math.max(0, Math.min(x, canvasWidth - w));
		y = Math.max(0, Math.min(y, canvasHeight - h));
		Rectangle b = new Rectangle(x, y, w, h);

		SlopStyle.window(g, b, SlopStyle.TITLE_H);
		fm = g.getFontMetrics(small);
		lineH = Math.max(12, fm.getHeight());
		// Reloads at most once per saved edit, because reloadAfter is reset to the maximum
		// straight after.
		if (editHandle != null && data.version() > reloadAfter)
		{
			BugReportData.Report r = data.find(editHandle);
			if (r != null)
			{
				edited.setLength(0);
				edited.append(r.text());
				// The saved text can be shorter than what was typed, so the caret is clamped to
				// stay inside it.
				editCaret = Math.min(editCaret, edited.length());
			}
			reloadAfter = Long.MAX_VALUE;
		}
		BugReportData.Report current = editHandle == null ? null : data.find(editHandle);
		int after = SlopStyle.title(g, font, "Report a bug", b, SlopStyle.TITLE_H);
		FontMetrics sm = fm;
		String mode = editHandle == null ? "New report"
				: current != null ? "Report #" + current.number : "Report";
		SlopStyle.shadowText(g, small, mode, after + 10,
				SlopStyle.baseline(sm, new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H)), SlopStyle.GOLD);
		Rectangle x0 = SlopStyle.closeBounds(b, SlopStyle.TITLE_H);
		SlopStyle.closeBox(g, small, x0, x0.contains(mouse));

		int top = b.y + SlopStyle.TITLE_H + 4;
		// The location and target attached to the report.
		String info;
		if (editHandle == null)
		{
			String where = data.where(), target = data.target();
			info = where.isEmpty() ? "Location and target: taken when the window opened."
					: "Where: " + where + "    Target: " + (target.isEmpty() ? "none" : target);
		}
		else if (current != null)
		{
			info = "#" + current.number + ", " + current.stamp + ", "
					+ (current.reviewed ? "reviewed" : "open")
					+ (current.edits > 0 ? ", " + current.edits + (current.edits == 1 ? " edit" : " edits") : "")
					+ ". The location and target stay as first reported.";
		}
		else
		{
			info = "This report is not in your list any more.";
		}
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, info, b.width - 12),
				b.x + 6, top + 11, SlopStyle.GREY);

		// Body and its right-hand list of reports.
		int bodyTop = top + INFO_H + 2;
		// Leaves room for the buttons and, below them, the 18 px status line.
		int bottom = b.y + b.height - 18 - SlopStyle.CONTROL_H - 8; // above the buttons
		Rectangle ls = new Rectangle(b.x + b.width - 6 - LIST_W, bodyTop, LIST_W, b.y + b.height - 18 - 4 - bodyTop);
		SlopStyle.box(g, ls, SlopStyle.PANEL);
		java.util.List<BugReportData.Report> reports = data.reports();
		SlopStyle.shadowText(g, small, "Your reports" + (data.isSynced() ? " (" + reports.size() + ")" : ""),
				ls.x + 4, ls.y + 12, SlopStyle.WHITE);
		Rectangle rowsArea = new Rectangle(ls.x + 2, ls.y + 16, ls.width - 4, ls.height - 16 - 2);
		int contentH = reports.size() * ROW_H;
		// contentH can be smaller than the visible area. The inner max keeps the scroll limit from
		// going negative.
		listScroll = Math.max(0, Math.min(listScroll, Math.max(0, contentH - rowsArea.height)));
		listScroll = PhoneTouch.list("bugreport.list", rowsArea, rowsArea,
				contentH - rowsArea.height, listScroll);
		Shape oldClip = g.getClip();
		g.clipRect(rowsArea.x, rowsArea.y, rowsArea.width, rowsArea.height);
		java.util.List<Rectangle> rects = new ArrayList<>();
		java.util.List<String> handles = new ArrayList<>();
		if (reports.isEmpty())
		{
			SlopStyle.shadowText(g, small, data.isSynced() ? "None yet." : "Loading...",
					rowsArea.x + 4, rowsArea.y + 14, SlopStyle.GREY);
		}
		for (int i = 0; i < reports.size(); i++)
		{
			BugReportData.Report r = reports.get(i);
			Rectangle rr = new Rectangle(rowsArea.x, rowsArea.y + i * ROW_H - listScroll,
					rowsArea.width - SlopStyle.SCROLLBAR_W - 2, ROW_H - 2);
			rects.add(rr);
			handles.add(r.handle);
			// Off-screen rows are still recorded, so a row's index always matches its handle.
			if (rr.y > rowsArea.y + rowsArea.height || rr.y + rr.height < rowsArea.y)
			{
				continue;
			}
			boolean selected = r.handle.equals(editHandle);
			boolean hot = rr.contains(mouse) && rowsArea.contains(mouse);
			g.setColor(selected ? SlopStyle.ROW_SEL : hot ? SlopStyle.ROW_HOT : (i % 2 == 0 ? SlopStyle.ROW : SlopStyle.ROW_ALT));
			g.fillRect(rr.x, rr.y, rr.width, rr.height);
			String state = r.reviewed ? "reviewed" : (r.edits > 0 ? "edited" : "open");
			int stateW = SlopStyle.textWidth(g, small, state);
			SlopStyle.shadowText(g, small,
					SlopStyle.fit(g, small, "#" + r.number + "  " + r.stamp, rr.width - stateW - 18),
					rr.x + 6, rr.y + 12, selected ? SlopStyle.GOLD : SlopStyle.WHITE);
			SlopStyle.shadowText(g, small, state, rr.x + rr.width - 6 - stateW, rr.y + 12,
					r.reviewed ? SlopStyle.GOOD : SlopStyle.GREY);
			SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, r.firstLine(), rr.width - 12),
					rr.x + 6, rr.y + 25, SlopStyle.GREY);
		}
		g.setClip(oldClip);
		SlopStyle.scrollbar(g, rowsArea, contentH, listScroll, false);

		// The text box.
		Rectangle bx = new Rectangle(b.x + 6, bodyTop, ls.x - 4 - (b.x + 6), bottom - bodyTop);
		SlopStyle.field(g, bx, editing);
		StringBuilder t = buf();
		// The wrap width leaves out 4 px of padding on each side and the scrollbar.
		lines = layout(t, fm, bx.width - 8 - SlopStyle.SCROLLBAR_W - 2);
		int textH = lines.size() * lineH + 8;
		int caretLine = Math.max(0, lineOf(caret()));
		if (followCaret)
		{
			// Scrolls just far enough to bring the caret's line inside the box, less its 8 px of
			// padding.
			int cy = caretLine * lineH;
			if (cy < textScroll)
			{
				textScroll = cy;
			}
			else if (cy + lineH > textScroll + bx.height - 8)
			{
				textScroll = cy + lineH - (bx.height - 8);
			}
			followCaret = false;
		}
		// Applied after following the caret, so the scroll never goes past the end of the text.
		textScroll = Math.max(0, Math.min(textScroll, Math.max(0, textH - bx.height)));
		textScroll = PhoneTouch.list("bugreport.text", bx, bx, textH - bx.height, textScroll);
		g.clipRect(bx.x + 1, bx.y + 1, bx.width - 2, bx.height - 2);
		if (t.length() == 0)
		{
			String hint = editHandle == null
					? "What went wrong? What did you do, what happened, what did you expect? Enter starts a new line."
					: "";
			int hy = bx.y + 4 + fm.getAscent();
			for (String hl : SlopStyle.wrap(g, small, hint, bx.width - 12, 4))
			{
				SlopStyle.shadowText(g, small, hl, bx.x + 4, hy, SlopStyle.GREY);
				hy += lineH;
			}
		}
		for (int i = 0; i < lines.size(); i++)
		{
			int ly = bx.y + 4 + i * lineH - textScroll;
			if (ly + lineH < bx.y || ly > bx.y + bx.height)
			{
				continue;
			}
			int[] l = lines.get(i);
			SlopStyle.shadowText(g, small, t.substring(l[0], l[1]), bx.x + 4, ly + fm.getAscent(), SlopStyle.WHITE);
		}
		// The caret blinks, and is drawn only while editing.
		if (editing && System.currentTimeMillis() / 500 % 2 == 0)
		{
			int cx = bx.x + 4 + xOf(caretLine, caret());
			int cy = bx.y + 4 + caretLine * lineH - textScroll;
			g.setColor(SlopStyle.WHITE);
			g.drawLine(cx, cy, cx, cy + lineH - 2);
		}
		g.setClip(oldClip);
		SlopStyle.scrollbar(g, bx, textH, textScroll, false);

		// Buttons under the box.
		int by = bottom + 4;
		Rectangle sb = new Rectangle(bx.x, by, 110, SlopStyle.CONTROL_H);
		// Matches the empty-text refusal in send. An unchanged edit still shows as sendable.
		boolean canSend = !sending && t.toString().trim().length() > 0;
		SlopStyle.button(g, small, sb, editHandle == null ? "Send report" : "Save changes",
				canSend ? SlopStyle.GOLD : SlopStyle.GREY, sb.contains(mouse), canSend);
		Rectangle nb = new Rectangle(sb.x + sb.width + 4, by, 96, SlopStyle.CONTROL_H);
		if (editHandle != null)
		{
			SlopStyle.button(g, small, nb, "New report", nb.contains(mouse), true);
		}
		String count = t.length() + " / 2000";
		SlopStyle.shadowText(g, small, count, bx.x + bx.width - SlopStyle.textWidth(g, small, count),
				by + SlopStyle.rowPad(16, SlopStyle.CONTROL_H) + 12,
				t.length() >= BugReportData.MAX_TEXT ? SlopStyle.WARN : SlopStyle.GREY);

		// Status line at the very foot.
		boolean fresh = !toast.isEmpty() && (sending || System.currentTimeMillis() - toastAt < 12000);
		String foot = fresh ? toast : "Enter: new line.  Ctrl+Enter sends.  Ctrl+V pastes.  Esc closes (your text is kept).  ::bug <text> still works.";
		SlopStyle.shadowText(g, small, SlopStyle.fit(g, small, foot, b.width - 12 - 14),
				b.x + 6, b.y + b.height - 5, fresh ? toastColor : SlopStyle.GREY);

		if (!SlopStyle.PHONE)
		{
			Rectangle gr = SlopStyle.gripBounds(b);
			SlopStyle.grip(g, b, resizeFrom != null || gr.contains(mouse));
			gripRect = gr;
		}
		// Published last, so the click handlers never see a mix of this frame's targets and the
		// last frame's.
		rowRects = rects;
		rowHandles = handles;
		title = new Rectangle(b.x, b.y, b.width, SlopStyle.TITLE_H);
		close = x0;
		box = bx;
		list = ls;
		sendBtn = sb;
		// With no report open, the New button has no click area, even though nb is still laid out.
		newBtn = editHandle != null ? nb : new Rectangle();
		bounds = b;
		ModalArea.shown(this, b, editing && keyboardAsked);
	}
}
