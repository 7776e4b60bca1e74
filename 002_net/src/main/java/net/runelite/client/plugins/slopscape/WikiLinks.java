package net.runelite.client.plugins.slopscape;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
	 * Inline [[page]] links within a text, drawn in place: [[teak logs]] or
	 * [[fight caves~the Jad room]]. Strings without markup take the plain
	 * drawing path.
	 */
	public final class WikiLinks
	{
		/**
		 * Searching for CLOSE starts past the two OPEN characters, so "[[]]" closes at once with
		 * an empty body.
		 */
		static final String OPEN = "[[";
		static final String CLOSE = "]]";
		static final char SHOWN = '~';
		/** tap padding around a phone label, so fingers can aim */
		static final int TAP_PAD = 3;

		/** one piece of a marked up string. target null means plain text */
		static final class Seg
		{
			final String text;
			final String target;

			Seg(String text, String target)
			{
				this.text = text;
				this.target = target;
			}
		}

		/** split a string into plain runs and link runs */
		static List<Seg> parse(String s)
		{
			// Concatenating every Seg's text gives the display string; a null or empty input gives
			// an empty list.
			List<Seg> out = new ArrayList<>();
			if (s == null || s.isEmpty())
			{
				return out;
			}
			int i = 0;
			while (i < s.length())
			{
				int open = s.indexOf(OPEN, i);
				int close = open < 0 ? -1 : s.indexOf(CLOSE, open + 2);
				// An opener with no closer after it stays in the output as plain text, brackets
				// included.
				if (open < 0 || close < 0)
				{
					out.add(new Seg(s.substring(i), null));
					break;
				}
				if (open > i)
				{
					out.add(new Seg(s.substring(i, open), null));
				}
				String body = s.substring(open + 2, close);
				int t = body.indexOf(SHOWN);
				if (t < 0)
				{
					// | is accepted as the separator too
					t = body.indexOf('|');
				}
				// Only the target is trimmed. "[[ teak logs ]]" links "teak logs" but shows " teak
				// logs ".
				String target = (t < 0 ? body : body.substring(0, t)).trim();
				String shown = t < 0 ? body : body.substring(t + 1);
				// An empty target drops the link and keeps its shown text as plain, so "[[~hi]]"
				// shows "hi".
				if (target.isEmpty())
				{
					out.add(new Seg(shown, null));
				}
				else
				{
					// An empty shown part falls back to the target, so "[[teak logs~]]" shows
					// "teak logs".
					out.add(new Seg(shown.isEmpty() ? target : shown, target));
				}
				i = close + 2;
			}
			return out;
		}

		/** strip the tokens to the display text */
		static String plain(String s)
		{
			if (s == null || !s.contains(OPEN))
			{
				return s == null ? "" : s;
			}
			StringBuilder sb = new StringBuilder();
			for (Seg seg : parse(s))
			{
				sb.append(seg.text);
			}
			return sb.toString();
		}

		/** first link target in a string, or null */
		static String firstTarget(String s)
		{
			if (s == null || !s.contains(OPEN))
			{
				return null;
			}
			for (Seg seg : parse(s))
			{
				if (seg.target != null)
				{
					return seg.target;
				}
			}
			return null;
		}

		/** display width of a possibly marked up string */
		static int width(FontMetrics fm, String s)
		{
			return fm.stringWidth(plain(s));
		}

		/** back to token form, for rewrapping */
		static String markup(List<Seg> segs)
		{
			StringBuilder sb = new StringBuilder();
			for (Seg s : segs)
			{
				if (s.target == null)
				{
					sb.append(s.text);
				}
				else if (s.text.equals(s.target))
				{
					sb.append(OPEN).append(s.target).append(CLOSE);
				}
				else
				{
					// The long form is always written with '~', even when the input used '|'.
					sb.append(OPEN).append(s.target).append(SHOWN).append(s.text).append(CLOSE);
				}
			}
			return sb.toString();
		}

		/** one wrapping word, kept whole so a link never splits across lines */
		private static final class Word
		{
			final List<Seg> pieces = new ArrayList<>();
			// same length as pieces: -1 for plain runs, else one id per link token; pieces of one link share an id
			final List<Integer> spans = new ArrayList<>();

			String plain()
			{
				StringBuilder sb = new StringBuilder();
				for (Seg s : pieces)
				{
					sb.append(s.text);
				}
				return sb.toString();
			}
		}

		/** a marked up string divided into words. a word is never split, a long link just sticks out of the measure */
		private static List<Word> words(String s)
		{
			List<Word> out = new ArrayList<>();
			Word cur = new Word();
			// Counts link tokens, so every word cut from one link gets the same id.
			int span = 0;
			for (Seg seg : parse(s))
			{
				// Spaces split link text too, so "[[fight caves]]" gives two words that share one
				// id. "[[teak]]s" stays one word of two pieces.
				int id = seg.target == null ? -1 : span++;
				StringBuilder part = new StringBuilder();
				for (int j = 0; j < seg.text.length(); j++)
				{
					char c = seg.text.charAt(j);
					if (c == ' ')
					{
						// Runs of spaces collapse, and leading or trailing spaces are dropped.
						if (part.length() > 0)
						{
							cur.pieces.add(new Seg(part.toString(), seg.target));
							cur.spans.add(id);
							part.setLength(0);
						}
						if (!cur.pieces.isEmpty())
						{
							out.add(cur);
							cur = new Word();
						}
					}
					else
					{
						part.append(c);
					}
				}
				if (part.length() > 0)
				{
					cur.pieces.add(new Seg(part.toString(), seg.target));
					cur.spans.add(id);
				}
			}
			if (!cur.pieces.isEmpty())
			{
				out.add(cur);
			}
			return out;
		}

		/** put a line's words back together as a marked up string */
		private static String line(List<Word> words)
		{
			List<Seg> segs = new ArrayList<>();
			List<Integer> ids = new ArrayList<>();
			for (int w = 0; w < words.size(); w++)
			{
				Word word = words.get(w);
				for (int p = 0; p < word.pieces.size(); p++)
				{
					Seg piece = word.pieces.get(p);
					int id = word.spans.get(p);
					// Only the first piece of each later word gets the space that was removed
					// between words.
					boolean joinSpace = p == 0 && w > 0;
					int last = segs.size() - 1;
					// extend only the segment this piece came from, matched by its own id
					if (last >= 0 && id >= 0 && ids.get(last) == id)
					{
						segs.set(last, new Seg(segs.get(last).text + (joinSpace ? " " : "") + piece.text, piece.target));
						continue;
					}
					if (joinSpace)
					{
						// The space joins a plain segment before it, or becomes its own plain
						// segment after a link, so it is never drawn in link colour.
						if (last >= 0 && ids.get(last) == -1)
						{
							segs.set(last, new Seg(segs.get(last).text + " ", null));
						}
						else
						{
							segs.add(new Seg(" ", null));
							ids.add(-1);
						}
						last = segs.size() - 1;
					}
					// join plain text onto a plain segment before it
					if (id < 0 && last >= 0 && ids.get(last) == -1)
					{
						segs.set(last, new Seg(segs.get(last).text + piece.text, null));
						continue;
					}
					segs.add(piece);
					ids.add(id);
				}
			}
			return markup(segs);
		}

		/**
		 * word wrap a marked up string, keeping continuation lines at the left
		 * edge. the returned lines keep their link tokens
		 */
		static List<String> wrap(Graphics2D g, Font f, String s, int max, int maxLines)
		{
			if (s == null || !s.contains(OPEN))
			{
				return SlopStyle.wrap(g, f, s == null ? "" : s, max, maxLines);
			}
			FontMetrics fm = g.getFontMetrics(f);
			int space = fm.stringWidth(" ");
			List<String> out = new ArrayList<>();
			List<Word> line = new ArrayList<>();
			int lineW = 0;
			for (Word w : words(s))
			{
				int ww = fm.stringWidth(w.plain());
				// The first word on a line is always placed, even when it is wider than max. fit
				// then cuts it down.
				if (!line.isEmpty() && lineW + space + ww > max)
				{
					out.add(line(line));
					line = new ArrayList<>();
					lineW = 0;
				}
				lineW += (line.isEmpty() ? 0 : space) + ww;
				line.add(w);
			}
			if (!line.isEmpty())
			{
				out.add(line(line));
			}
			// Lines past maxLines are dropped without an ellipsis.
			while (out.size() > maxLines)
			{
				out.remove(out.size() - 1);
			}
			for (int i = 0; i < out.size(); i++)
			{
				out.set(i, fit(g, f, out.get(i), max));
			}
			return out;
		}

		/** truncate a marked up string to a width, plain truncation still */
		static String fit(Graphics2D g, Font f, String s, int max)
		{
			FontMetrics fm = g.getFontMetrics(f);
			// A null input gives "", which matches plain(null).
			if (s == null || fm.stringWidth(plain(s)) <= max)
			{
				return s == null ? "" : s;
			}
			if (!s.contains(OPEN))
			{
				return SlopStyle.fit(g, f, s, max);
			}
			// drop visible characters from the end one at a time till it fits,
			// so no token is ever cut in half
			List<Seg> segs = new ArrayList<>(parse(s));
			while (!segs.isEmpty())
			{
				StringBuilder all = new StringBuilder();
				for (Seg seg : segs)
				{
					all.append(seg.text);
				}
				if (fm.stringWidth(all + "...") <= max)
				{
					break;
				}
				Seg last = segs.remove(segs.size() - 1);
				// A one-character segment is removed whole. If nothing fits, the result is just
				// "...".
				if (last.text.length() > 1)
				{
					segs.add(new Seg(last.text.substring(0, last.text.length() - 1), last.target));
				}
			}
			segs.add(new Seg("...", null));
			return markup(segs);
		}

		private final Point mouse;
		private final Rectangle clip;
		private final List<WikiView.Hit> hits;

		WikiLinks(Point mouse, Rectangle clip, List<WikiView.Hit> hits)
		{
			// A null pointer becomes (-1,-1), which lies outside any area at non-negative
			// coordinates.
			this.mouse = mouse == null ? new Point(-1, -1) : mouse;
			this.clip = clip;
			this.hits = hits;
		}

		/** is the pointer over any link token in s, ignoring the hit list */
		boolean hotLink(Graphics2D g, Font f, String s, int x, int baseline)
		{
			if (s == null || !s.contains(OPEN))
			{
				return false;
			}
			FontMetrics fm = g.getFontMetrics(f);
			int tx = x;
			for (Seg seg : parse(s))
			{
				int w = fm.stringWidth(seg.text);
				if (seg.target != null && area(fm, tx, baseline, w).contains(mouse)
					&& (clip == null || clip.contains(mouse)))
				{
					return true;
				}
				tx += w;
			}
			return false;
		}

		private static Rectangle area(FontMetrics fm, int x, int baseline, int w)
		{
			// On phone builds the hit area grows TAP_PAD px above and below the text, but not to
			// the sides.
			int pad = SlopStyle.PHONE ? TAP_PAD : 0;
			return new Rectangle(x, baseline - fm.getAscent() - pad, w,
				fm.getAscent() + fm.getDescent() + 2 * pad);
		}

		/** draw a possibly marked up string at (x,baseline), return its width */
		int draw(Graphics2D g, Font f, String s, int x, int baseline, Color c)
		{
			if (s == null || s.isEmpty())
			{
				return 0;
			}
			if (!s.contains(OPEN))
			{
				SlopStyle.shadowText(g, f, s, x, baseline, c);
				return g.getFontMetrics(f).stringWidth(s);
			}
			FontMetrics fm = g.getFontMetrics(f);
			int tx = x;
			for (Seg seg : parse(s))
			{
				int w = fm.stringWidth(seg.text);
				if (seg.target == null)
				{
					SlopStyle.shadowText(g, f, seg.text, tx, baseline, c);
				}
				else
				{
					Rectangle r = area(fm, tx, baseline, w);
					// A hit is added when any part of the link shows inside the clip. Underlining
					// also needs the pointer inside the clip.
					boolean inside = clip == null || clip.intersects(r);
					boolean hot = inside && r.contains(mouse)
						&& (clip == null || clip.contains(mouse));
					// Link text is always drawn in INFO and ignores c.
					SlopStyle.shadowText(g, f, seg.text, tx, baseline, SlopStyle.INFO);
					if (hot)
					{
						g.setColor(SlopStyle.INFO);
						g.drawLine(tx, baseline + 2, tx + w - 1, baseline + 2);
					}
					if (hits != null && inside)
					{
						hits.add(new WikiView.Hit(r, WikiView.command(seg.target), null, 0));
					}
				}
				tx += w;
			}
			// Total advance over all segments, the same as width(fm, s).
			return tx - x;
		}
	}
