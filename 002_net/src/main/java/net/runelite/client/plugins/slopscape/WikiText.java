package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

/**
 * The wiki window's measured text painter. Marked up text ([[page]] links) is drawn through the
 * link registry of the paint in progress, so each link is drawn, underlined when hot and
 * published as a hit; outside a paint, links are drawn as their plain text.
 */
final class WikiText
{
	/** The paint in progress sets its link registry here and clears it when done. */
	static WikiLinks links;

	private WikiText()
	{
	}

	/** Draw at (x, baseline); returns the width drawn. */
	static int draw(Graphics2D g, Font f, String s, int x, int baseline, Color c)
	{
		if (s == null || s.isEmpty())
		{
			return 0;
		}
		WikiLinks l = links;
		if (l != null)
		{
			return l.draw(g, f, s, x, baseline, c);
		}
		String plain = WikiLinks.plain(s);
		SlopStyle.shadowText(g, f, plain, x, baseline, c);
		return g.getFontMetrics(f).stringWidth(plain);
	}

	/** Draw cut to a width, never cutting a link token in half. */
	static int draw(Graphics2D g, Font f, String s, int x, int baseline, Color c, int maxW)
	{
		return draw(g, f, WikiLinks.fit(g, f, s, maxW), x, baseline, c);
	}

	/** Draw with the text's right edge at rightX. */
	static void right(Graphics2D g, Font f, String s, int rightX, int baseline, Color c)
	{
		draw(g, f, s, rightX - width(g, f, s), baseline, c);
	}

	/** Draw centred between left and right. */
	static void centre(Graphics2D g, Font f, String s, int left, int right, int baseline, Color c)
	{
		draw(g, f, s, left + (right - left - width(g, f, s)) / 2, baseline, c);
	}

	/** The display width: link tokens count as their shown text. */
	static int width(Graphics2D g, Font f, String s)
	{
		return WikiLinks.width(g.getFontMetrics(f), s);
	}

	/** Word wrap that keeps the link tokens whole. */
	static List<String> wrap(Graphics2D g, Font f, String s, int width, int maxLines)
	{
		return WikiLinks.wrap(g, f, s, width, maxLines);
	}
}
