/*
 * Paints the five mark icons (P, V, F, B, S) in code and lays out a row of them with stack counts.
 * icon() hands out one cached 13px image per letter, painting it on first use. paint() draws the
 * shape into a 52px ARGB canvas scaled by four, then area-averages it down to 13px. rowWidth() and
 * drawRow() use the same spacing (icon, then an optional one-pixel gap and count text, then GAP
 * between marks), so the measured width matches what is drawn and the row can be centred.
 */
package net.runelite.client.plugins.slopscape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mark icons, drawn in code so the plugin ships without binary
 * assets: a 52px AA sprite per letter, downsized to 13px with
 * supersampling AA.
 */
final class NpcStatusIcons {

	/**
	 * Icon edge in pixels after downscaling, and also the height of a row; every shape routine
	 * below draws in a 0 to 13 coordinate space.
	 */
	static final int SIZE = 13;
	static final int GAP = 2;

	private static final int SCALE = 4; // supersample: draw in a 52px coordinate grid

	private NpcStatusIcons() {
	}

	/**
	 * Maps each letter to its finished icon; it is a plain HashMap, so every access goes through
	 * the synchronized icon().
	 */
	private static final Map<Character, BufferedImage> cache = new HashMap<>();

	static synchronized BufferedImage icon(char kind) {
		// Letters outside PVFBS get null and are never cached; drawRow then leaves that icon slot
		// blank but still advances past it.
		if ("PVFBS".indexOf(kind) < 0) {
			return null;
		}
		return cache.computeIfAbsent(kind, NpcStatusIcons::paint);
	}

	private static BufferedImage paint(char kind) {
		// 13 × 4 = 52 pixels per side.
		int dip = SIZE * SCALE;
		BufferedImage big = new BufferedImage(dip, dip, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = big.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		// After this scale each coordinate unit covers a 4×4 block of pixels, so the shape
		// routines can stay in 13-unit icon space.
		g.scale(SCALE, SCALE);

		switch (kind) {
			case 'P':
				drop(g, SlopStyle.STATUS_POISON, SlopStyle.STATUS_POISON_LIGHT, SlopStyle.STATUS_POISON_EDGE);
				break;
			case 'V':
				drop(g, SlopStyle.STATUS_VENOM, SlopStyle.STATUS_VENOM_LIGHT, SlopStyle.STATUS_VENOM_EDGE);
				break;
			case 'F':
				iceCube(g);
				break;
			case 'B':
				flame(g);
				break;
			// icon() lets only PVFBS through, so this branch draws the S mark.
			default:
				weight(g);
				break;
		}
		g.dispose();
		// Area averaging turns each 4×4 block into one pixel, which smooths the edges; the result
		// is a plain Image, so it is copied into an ARGB BufferedImage that can be cached and
		// drawn.
		Image scaled = big.getScaledInstance(SIZE, SIZE, Image.SCALE_AREA_AVERAGING);
		BufferedImage out = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D final2d = out.createGraphics();
		final2d.drawImage(scaled, 0, 0, null);
		final2d.dispose();
		return out;
	}

	/**
	 * Fills first and then strokes the outline with round joins, so the edge lies on top of the
	 * fill and covers its border.
	 */
	private static void fillEdged(Graphics2D g, Shape shape, Paint fill, Color edge, float edgeWidth) {
		g.setPaint(fill);
		g.fill(shape);
		g.setColor(edge);
		g.setStroke(new BasicStroke(edgeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(shape);
	}

	// A teardrop with its tip at the top (poison / venom palette),
	// with a white glint on the left.
	private static void drop(Graphics2D g, Color fill, Color light, Color edge) {
		Path2D drop = new Path2D.Double();
		drop.moveTo(6.5, 0.9);
		drop.curveTo(7.6, 3.4, 10.9, 5.6, 10.9, 8.3);
		drop.curveTo(10.9, 10.8, 8.9, 12.3, 6.5, 12.3);
		drop.curveTo(4.1, 12.3, 2.1, 10.8, 2.1, 8.3);
		drop.curveTo(2.1, 5.6, 5.4, 3.4, 6.5, 0.9);
		drop.closePath();
		// The gradient runs from the light colour near the upper left to the base fill at the
		// lower right.
		fillEdged(g, drop, new GradientPaint(4, 4, light, 9, 12, fill), edge, 1.1f);
		g.setPaint(fill);
		// Paints a darker pool in the lower right of the drop over the gradient, before the glint
		// is added.
		g.fill(new Ellipse2D.Double(5.2, 8.0, 5.0, 3.6));
		g.setColor(SlopStyle.alpha(SlopStyle.WHITE, 220));
		g.fill(new Ellipse2D.Double(3.6, 6.6, 1.8, 3.0));

	}

	// A small ice cube seen from the corner: lit top face, mid side,
	// shadowed side, outlined edges.
	private static void iceCube(Graphics2D g) {
		// The three faces share the vertex (6.5, 6.2), so their outlines meet at the near corner
		// of the cube.
		Path2D top = poly(6.5, 1, 11.8, 3.6, 6.5, 6.2, 1.2, 3.6);
		Path2D left = poly(1.2, 3.6, 6.5, 6.2, 6.5, 12.2, 1.2, 9.6);
		Path2D right = poly(6.5, 6.2, 11.8, 3.6, 11.8, 9.6, 6.5, 12.2);

		g.setColor(SlopStyle.STATUS_ICE_LIGHT);
		g.fill(top);
		g.setColor(SlopStyle.STATUS_ICE);
		g.fill(left);
		g.setColor(SlopStyle.STATUS_ICE_DARK);
		g.fill(right);

		// Outlines are drawn only after all three fills, so no face covers another face's edge.
		g.setColor(SlopStyle.STATUS_ICE_EDGE);
		g.setStroke(new BasicStroke(0.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(top);
		g.draw(left);
		g.draw(right);

		// bright highlight on the left face
		g.setColor(SlopStyle.alpha(SlopStyle.WHITE, 230));
		g.setStroke(new BasicStroke(0.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(new Line2D.Double(2.6, 5.4, 2.6, 8.6));
	}

	// A licking flame with a lighter core.
	private static void flame(Graphics2D g) {
		Path2D body = new Path2D.Double();
		body.moveTo(6.6, 0.5);
		body.curveTo(8.2, 3.0, 11.6, 5.0, 11.2, 8.6);
		body.curveTo(10.9, 11.0, 8.9, 12.5, 6.5, 12.5);
		body.curveTo(4.1, 12.5, 1.8, 11.0, 1.8, 8.3);
		body.curveTo(1.8, 6.3, 3.1, 5.0, 3.9, 3.8);
		body.curveTo(4.1, 5.4, 4.7, 6.2, 5.5, 6.6);
		body.curveTo(4.9, 4.5, 5.4, 2.5, 6.6, 0.5);
		body.closePath();
		// Vertical gradient with the base flame colour at the tip and the light colour at the
		// bottom; the core drawn afterwards brightens the lower middle.
		fillEdged(g, body, new GradientPaint(6, 2, SlopStyle.STATUS_FLAME, 6, 12, SlopStyle.STATUS_FLAME_LIGHT),
			SlopStyle.STATUS_FLAME_EDGE, 1.0f);

		Path2D core = new Path2D.Double();
		core.moveTo(6.8, 5.4);
		core.curveTo(7.7, 7.0, 9.3, 8.0, 9.0, 10.0);
		core.curveTo(8.8, 11.3, 7.7, 11.8, 6.5, 11.8);
		core.curveTo(5.2, 11.8, 4.1, 11.1, 4.1, 9.9);
		core.curveTo(4.1, 9.0, 4.8, 8.4, 5.3, 7.9);
		core.curveTo(5.6, 8.7, 6.0, 9.1, 6.3, 9.2);
		core.curveTo(6.0, 7.9, 6.1, 6.6, 6.8, 5.4);
		core.closePath();
		g.setColor(SlopStyle.STATUS_FLAME_LIGHT);
		g.fill(core);
	}

	// A weight: ring on top, bell-shaped body and a lit shoulder.
	private static void weight(Graphics2D g) {
		// ring on top
		g.setStroke(new BasicStroke(2.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The ring is drawn twice on the same ellipse, first a wide dark stroke and then a thin
		// light one, which gives an outlined band.
		g.setColor(SlopStyle.STATUS_WEIGHT_EDGE);
		g.draw(new Ellipse2D.Double(3.9, 1.0, 5.2, 5.4));
		g.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.setColor(SlopStyle.STATUS_WEIGHT_LIGHT);
		g.draw(new Ellipse2D.Double(3.9, 1.0, 5.2, 5.4));

		// the bell body
		Path2D bell = new Path2D.Double();
		bell.moveTo(3, 5.2);
		bell.lineTo(10, 5.2);
		bell.curveTo(11.6, 6.5, 12.4, 9.0, 12.2, 11.4);
		bell.quadTo(12.1, 12.4, 11.0, 12.4);
		bell.lineTo(2, 12.4);
		bell.quadTo(0.9, 12.4, 0.8, 11.4);
		bell.curveTo(0.6, 9.0, 1.4, 6.5, 3.0, 5.2);
		bell.closePath();
		fillEdged(g, bell, new GradientPaint(3, 6, SlopStyle.STATUS_WEIGHT_LIGHT, 10, 12, SlopStyle.STATUS_WEIGHT),
			SlopStyle.STATUS_WEIGHT_EDGE, 1.0f);

		// lit shoulder
		g.setColor(SlopStyle.alpha(SlopStyle.WHITE, 200));
		g.fill(new Ellipse2D.Double(3.0, 6.8, 1.6, 2.6));
	}

	/**
	 * Takes x, y pairs and joins them into a closed polygon; it expects an even number of values,
	 * at least two.
	 */
	private static Path2D poly(double... xy) {
		Path2D p = new Path2D.Double();
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2) {
			p.lineTo(xy[i], xy[i + 1]);
		}
		p.closePath();
		return p;
	}

	/** Stack count shown beside the icon; empty for a single stack. */
	static String countText(int count) {
		// Counts of 1 or less show nothing, and larger counts are capped for display, so 1500
		// shows as 999.
		return count > 1 ? Integer.toString(Math.min(count, 999)) : "";
	}

	/** Total drawn width of one mark row. */
	static int rowWidth(List<NpcStatusData.Mark> marks, FontMetrics fm) {
		// Example with P (count 1) and V (count 3): P's icon gives 13, GAP makes 15, and V's icon
		// makes 28, then 1 plus the width of "3" is added. No GAP follows the last mark.
		int w = 0;
		for (NpcStatusData.Mark m : marks) {
			if (w > 0) {
				w += GAP;
			}
			w += SIZE;
			String text = countText(m.count);
			if (!text.isEmpty()) {
				w += 1 + fm.stringWidth(text);
			}
		}
		return w;
	}

	/** Draw a row of marks centered on cx, bottom edge at bottom. */
	static int drawRow(Graphics2D g, List<NpcStatusData.Mark> marks, int cx, int bottom, Font font) {
		Font prev = g.getFont();
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		int total = rowWidth(marks, fm);
		// Integer division: a 33px row at cx 100 starts at x 84.
		int x = cx - total / 2;
		// Icons sit with their bottom edge on bottom, and the count text baseline is one pixel
		// above it.
		int top = bottom - SIZE;
		for (NpcStatusData.Mark m : marks) {
			BufferedImage img = icon(m.kind);
			if (img != null) {
				g.drawImage(img, x, top, null);
			}
			// The slot advances even when there is no image, which keeps positions in line with
			// rowWidth.
			x += SIZE;
			String text = countText(m.count);
			if (!text.isEmpty()) {
				x += 1;
				// count text with a 1px shadow
				int baseline = bottom - 1;
				g.setColor(SlopStyle.SHADOW);
				g.drawString(text, x + 1, baseline + 1);
				g.setColor(SlopStyle.WHITE);
				g.drawString(text, x, baseline);
				x += fm.stringWidth(text);
			}
			// GAP is also added after the last mark; it only moves x and is not part of the
			// returned width.
			x += GAP;
		}
		// Only the font is restored; the colour set for the count text stays on g.
		g.setFont(prev);
		return total;
	}
}
