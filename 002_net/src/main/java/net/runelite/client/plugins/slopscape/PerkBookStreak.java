package net.runelite.client.plugins.slopscape;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

// A short note beside the quickbar anchor for the current streak: its count, a
// max hit or a lost streak, fading out at the end.
public class PerkBookStreak
{
	// How long a running count and a closing note stay, and the fade at the end.
	static final long IDLE_MS = 8_000;
	static final long NOTE_MS = 1_800;
	static final long FADE_MS = 500;

	private final PerkBookData data;
	private final Font font;

	public PerkBookStreak(PerkBookData data, Font font)
	{
		this.data = data;
		this.font = font;
	}

	// The streak's id with a capital first letter.
	static String name(String id)
	{
		// Null or empty gives "".
		return id == null || id.isEmpty() ? ""
			: Character.toUpperCase(id.charAt(0)) + id.substring(1);
	}

	private static long lifeMs(PerkBookData.Streak s)
	{
		// A running count stays longer than a closing note.
		return "up".equals(s.state) ? IDLE_MS : NOTE_MS;
	}

	// What the streak says at `now`, or null when it has nothing to say.
	static String text(PerkBookData.Streak s, long now)
	{
		// A note older than its life says nothing, so a stale streak disappears without being
		// cleared.
		if (s == null || now - s.stamp >= lifeMs(s))
		{
			return null;
		}
		if ("max".equals(s.state))
		{
			return name(s.id) + "! Max hit";
		}
		if ("lost".equals(s.state))
		{
			return name(s.id) + " lost";
		}
		// A running streak with no count yet says nothing.
		if (s.count <= 0)
		{
			return null;
		}
		// The target is shown only when positive: "Combo 3/5", or "Combo 3" when at is 0.
		return name(s.id) + " " + s.count
			+ (s.at > 0 ? "/" + s.at : "");
	}

	// Fully opaque until the last FADE_MS, then fading out.
	static int alpha(PerkBookData.Streak s, long now)
	{
		if (s == null)
		{
			return 0;
		}
		long left = lifeMs(s) - (now - s.stamp);
		if (left <= 0)
		{
			return 0;
		}
		// A linear fade: 250 ms left gives 127, and 500 ms or more gives 255.
		return left >= FADE_MS ? 255 : (int) (255 * left / FADE_MS);
	}

	// Right-aligned left of the anchor and below it; without an anchor, near
	// the top right of the canvas.
	public void render(Graphics2D g, Rectangle anchor, int canvasWidth, int canvasHeight, int dx, int dy)
	{
		render(g, anchor, canvasWidth, canvasHeight, dx, dy,
			System.currentTimeMillis());
	}

	void render(Graphics2D g, Rectangle anchor, int canvasWidth, int canvasHeight,
		int dx, int dy, long now)
	{
		PerkBookData.Streak s = data.streak();
		String text = text(s, now);
		if (text == null)
		{
			return;
		}

		// The text's right edge sits 100 px left of the anchor, so an anchor at x 600 puts it at
		// 500; without an anchor it is 310 px from the canvas's right edge.
		int right = (anchor != null ? anchor.x - 100 : canvasWidth - 310) + dx;
		int y = (anchor != null ? anchor.y + 110 : 150) + 20 + dy;

		FontMetrics fm = g.getFontMetrics(font);
		int x = right - fm.stringWidth(text);

		// Gold for a full count or a max hit, grey for the other closing notes,
		// white for a running count.
		int alpha = alpha(s, now);
		// A running count that has reached its target is shown as full.
		boolean top = "up".equals(s.state) && s.at > 0 && s.count >= s.at;
		boolean note = !"up".equals(s.state);
		SlopStyle.hints(g);
		SlopStyle.shadowText(g, font, text, x, y,
			SlopStyle.alpha(top || "max".equals(s.state)
				? SlopStyle.GOLD : note
				? SlopStyle.GREY : SlopStyle.WHITE, alpha));
	}
}
