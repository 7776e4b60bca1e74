// Stand-in for the host's world type flags.
package net.runelite.http.api.worlds;

import java.util.EnumSet;

public enum WorldType
{
	MEMBERS(1),
	PVP(1 << 2),
	BOUNTY(1 << 5),
	SKILL_TOTAL(1 << 7),
	HIGH_RISK(1 << 10),
	LAST_MAN_STANDING(1 << 14);

	private final int mask;

	WorldType(int mask)
	{
		this.mask = mask;
	}

	public static EnumSet<WorldType> fromMask(int flags)
	{
		EnumSet<WorldType> types = EnumSet.noneOf(WorldType.class);
		for (WorldType t : values())
		{
			// Set bits for world types this stub lacks are dropped.
			if ((flags & t.mask) != 0)
			{
				types.add(t);
			}
		}
		return types;
	}
}
