// Stand-in for the game API's Experience: the level for an amount of XP, on the game's XP curve (levels 1 to 126).
package net.runelite.api;

public class Experience
{
	private static final int MAX_VIRT_LEVEL = 126;
	private static final int[] XP_FOR_LEVEL = new int[MAX_VIRT_LEVEL];

	static
	{
		int points = 0;
		for (int level = 1; level < MAX_VIRT_LEVEL; level++)
		{
			points += Math.floor(level + 300 * Math.pow(2, level / 7.0));
			XP_FOR_LEVEL[level] = points / 4;
		}
	}

	/** The XP a level starts at. */
	public static int getXpForLevel(int level)
	{
		return level <= 1 ? 0 : XP_FOR_LEVEL[level - 1];
	}

	public static int getLevelForXp(int xp)
	{
		int level = 1;
		while (level < MAX_VIRT_LEVEL && xp >= XP_FOR_LEVEL[level])
		{
			level++;
		}
		return level;
	}
}
