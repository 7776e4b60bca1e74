package net.runelite.client.plugins.slopscape;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rewrites the skills-tab tooltip's row labels/values (pipe-joined, as
 * passed to its script) once the base level is 99 or more: the XP at the
 * next level and the XP still to go to it, up to level {@link #MAX_LEVEL}.
 * Pure string/number util so the parsing stays unit-testable.
 */
final class SkillTooltipText
{
	static final String NEXT_LABEL = "Next level at:";
	static final String REMAINING_LABEL = "Remaining XP:";

	/** Lowest base level whose tooltip rows are patched. */
	static final int FIRST_PATCHED_LEVEL = 99;

	/** Base levels at or above this are left unpatched. */
	static final int MAX_LEVEL = 150;

	private SkillTooltipText() {}

	/** Total XP required to reach level {@code level}; levels at or below 1
	 * cost zero. The raw sum is divided by 4, flooring at the end. */
	static long xpForLevel(int level)
	{
		long points = 0;
		for (int i = 1; i < level; i++)
		{
			// Each term is floored separately, and the total is divided by 4 only once at the end.
			// For level 2: floor(1 + 300 * 2^(1/7)) = 332, and 332 / 4 = 83.
			points += (long) Math.floor(i + 300 * Math.pow(2, i / 7d));
		}
		return points / 4;
	}

	/**
	 * Rewrites the tooltip's "next level at" / "remaining" rows for a skill
	 * with base level {@code baseLevel}, holding {@code xp} total XP.
	 * Existing rows are replaced in place; if the next-level row is missing,
	 * both rows are inserted after the header line instead. Null for null
	 * input, empty or misaligned row lists, or a base level outside
	 * {@link #FIRST_PATCHED_LEVEL}..{@link #MAX_LEVEL} (exclusive).
	 */
	static String[] patch(String labels, String values, int baseLevel, long xp)
	{
		if (labels == null || values == null
			|| baseLevel < FIRST_PATCHED_LEVEL || baseLevel >= MAX_LEVEL)
		{
			return null;
		}
		// A limit of -1 keeps trailing empty fields, so labels and values stay aligned by index.
		List<String> names = new ArrayList<>(List.of(labels.split("\\|", -1)));
		List<String> numbers = new ArrayList<>(List.of(values.split("\\|", -1)));
		if (names.size() != numbers.size() || names.isEmpty())
		{
			return null;
		}
		long next = xpForLevel(baseLevel + 1);
		// Locale.US fixes comma grouping whatever the default locale is, e.g. 13,034,431.
		String nextText = String.format(Locale.US, "%,d", next);
		// Floored at 0, so XP already past the next threshold never shows a negative remainder.
		String remainingText = String.format(Locale.US, "%,d", Math.max(0, next - xp));

		// These are exact matches, so a label with different spacing or case counts as missing.
		// The remaining row is only updated when the next-level row exists.
		int nextAt = names.indexOf(NEXT_LABEL);
		int remainingAt = names.indexOf(REMAINING_LABEL);
		if (nextAt >= 0)
		{
			numbers.set(nextAt, nextText);
			if (remainingAt >= 0)
			{
				numbers.set(remainingAt, remainingText);
			}
		}
		else
		{
			// Index 1 is just after the header row. This is always valid because an empty list was
			// rejected above.
			names.add(1, NEXT_LABEL);
			numbers.add(1, nextText);
			names.add(2, REMAINING_LABEL);
			numbers.add(2, remainingText);
		}
		return new String[]{String.join("|", names), String.join("|", numbers)};
	}

	/** The skill name from the tooltip's header row ("X XP:"), null when the
	 * labels aren't a tooltip's. */
	static String skillName(String labels)
	{
		if (labels == null)
		{
			return null;
		}
		// Only the first field matters, so the split stops after it. For example, "Attack XP:"
		// gives "Attack".
		String first = labels.split("\\|", 2)[0];
		return first.endsWith(" XP:") ? first.substring(0, first.length() - 4) : null;
	}
}
