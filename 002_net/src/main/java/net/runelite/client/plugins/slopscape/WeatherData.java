package net.runelite.client.plugins.slopscape;

/* Weather state taken from "~wx|W|kind|regionKey|regionName" messages.
 * Missing region fields default to empty. */
final class WeatherData
{
	static final String PREFIX = "~wx|";

	enum Kind
	{
		NONE, CLEAR, OVERCAST, RAIN, SNOW, STORM, BLIZZARD;

		static Kind of(String key)
		{
			for (Kind k : values())
			{
				// Matching ignores case and surrounding spaces. Null, blank or unknown keys give
				// NONE.
				if (k.name().equalsIgnoreCase(key == null ? "" : key.trim()))
				{
					return k;
				}
			}
			return NONE;
		}

		boolean rains()
		{
			return this == RAIN || this == STORM;
		}

		boolean snows()
		{
			return this == SNOW || this == BLIZZARD;
		}

		/* The heavy kinds: storm and blizzard. */
		boolean stormy()
		{
			return this == STORM || this == BLIZZARD;
		}
	}

	/**
	 * Each field is volatile on its own; a message writes them one after another, not as a unit.
	 */
	private volatile Kind kind = Kind.NONE;
	private volatile String regionKey = "";
	private volatile String regionName = "";
	private volatile int lines;

	/* Returns true if the line is a weather message (consumed), even when
	 * its fields are not understood. */
	boolean accept(String line)
	{
		if (line == null || !line.startsWith(PREFIX))
		{
			return false;
		}
		// Limit -1 keeps trailing empty fields, so "W|RAIN|" gives an empty regionKey.
		String[] f = line.substring(PREFIX.length()).split("\\|", -1);
		// Other prefixed messages, or a W with no kind field, are still consumed but change
		// nothing.
		if (f.length >= 2 && "W".equals(f[0]))
		{
			this.kind = Kind.of(f[1]);
			this.regionKey = f.length > 2 ? f[2] : "";
			this.regionName = f.length > 3 ? f[3] : "";
			// Counts only W messages; clear() leaves this count as it is.
			this.lines++;
		}
		return true;
	}

	void clear()
	{
		kind = Kind.NONE;
		regionKey = "";
		regionName = "";
	}

	Kind kind()
	{
		return kind;
	}

	String regionKey()
	{
		return regionKey;
	}

	String regionName()
	{
		return regionName;
	}

	int lines()
	{
		return lines;
	}
}
