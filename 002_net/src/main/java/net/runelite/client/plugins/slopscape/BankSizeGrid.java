package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bank reflow, free of widgets: item slots are told apart from other boxes by their size, and
 * the other boxes move along with the slot rows around them.
 */
final class BankSizeGrid
{
	/** Item slot size and the slot pitch. */
	static final int SLOT_W = 36;
	static final int SLOT_H = 32;
	static final int PITCH_X = 48;
	static final int PITCH_Y = 36;

	/** One widget's box: a slot when it has the item slot size. */
	static final class Box
	{
		final Object ref;
		int x;
		int y;
		final int h;
		final boolean slot;

		Box(Object ref, int x, int y, int w, int h)
		{
			this.ref = ref;
			this.x = x;
			this.y = y;
			this.h = h;
			// Only an exact 36x32 box counts as a slot; any other size moves as decoration.
			slot = w == SLOT_W && h == SLOT_H;
		}
	}

	private BankSizeGrid()
	{
	}

	/**
	 * Re-flows the slots into {@code cols} columns PITCH_X apart from their leftmost x and rows
	 * PITCH_Y apart; a gap between slot rows, or a non-slot box between them, starts a new row block
	 * keeping the original gap. Non-slot boxes shift by as much as the row above them moved. Returns
	 * the bottom of the laid-out boxes, or -1 when there is no slot at all (nothing is moved then).
	 */
	static int regrid(List<Box> boxes, int cols)
	{
		int startX = Integer.MAX_VALUE;
		for (Box b : boxes)
		{
			if (b.slot)
			{
				startX = Math.min(startX, b.x);
			}
		}
		if (startX == Integer.MAX_VALUE)
		{
			return -1;
		}
		// work top to bottom, left to right
		List<Box> sorted = new ArrayList<>(boxes);
		// Only the copy is sorted, but its boxes are the callers' own, so every move shows in the
		// list passed in.
		sorted.sort(Comparator.comparingInt((Box box) -> box.y).thenComparingInt(box -> box.x));
		int col = 0;
		int y = 0;
		// the original y of the last slot row, and whether a non-slot box came after it
		int prevRowY = Integer.MIN_VALUE;
		boolean decorSince = false;
		int bottom = 0;
		for (Box b : sorted)
		{
			if (!b.slot)
			{
				// shift by how far the end of the last slot row moved
				if (prevRowY != Integer.MIN_VALUE)
				{
					// Example: 24 slots in rows at y 100, 136 and 172, regridded into 12 columns,
					// end with col 0 and y 172. The original end was 208, so a box below moves up
					// by 36.
					b.y += (col == 0 ? y : y + PITCH_Y) - (prevRowY + PITCH_Y);
				}
				decorSince = true;
				bottom = Math.max(bottom, b.y + b.h);
				continue;
			}
			int oy = b.y;
			if (prevRowY == Integer.MIN_VALUE)
			{
				y = oy;
				col = 0;
			}
			else if (oy != prevRowY && (decorSince || oy != prevRowY + PITCH_Y))
			{
				int end = col == 0 ? y : y + PITCH_Y;
				// The block starts after the new end of the previous one, keeping the original
				// extra gap.
				y = end + (oy - (prevRowY + PITCH_Y));
				col = 0;
			}
			prevRowY = oy;
			decorSince = false;
			b.x = startX + col * PITCH_X;
			b.y = y;
			bottom = Math.max(bottom, y + b.h);
			// A full row wraps to column 0 one pitch lower.
			if (++col == cols)
			{
				col = 0;
				y += PITCH_Y;
			}
		}
		return bottom;
	}
}
