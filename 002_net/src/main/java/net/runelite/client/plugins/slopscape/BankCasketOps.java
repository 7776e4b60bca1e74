package net.runelite.client.plugins.slopscape;

/**
 * The openable caskets and scroll boxes in the bank, the menu labels added for them, the op each
 * label sends and where the new entries go in the menu.
 */
final class BankCasketOps
{
	static final int OP_OPEN = 10;
	static final int OP_OPEN_ALL = 9;
	static final String LABEL_OPEN = "Open";
	static final String LABEL_OPEN_ALL = "Open-all";
	static final String LABEL_PLACEHOLDER = "Placeholder";
	static final String LABEL_ANCHOR = "Examine";

	/** The item ids that get the open entries. */
	static final int[] IDS = {
		19836,
		20543, 20544, 20545,
		20546,
		23245,
		25590,
		24361, 24362, 24363, 24364, 24365, 24366
	};

	private BankCasketOps()
	{
	}

	/**
	 * A linear scan over the short id table.
	 */
	static boolean openable(int itemId)
	{
		for (int id : IDS)
		{
			if (id == itemId)
			{
				return true;
			}
		}
		return false;
	}

	/** Open, then Open-all. */
	static final String[] LABELS = {LABEL_OPEN, LABEL_OPEN_ALL};

	/** The stock bank entry removed from the menu of an openable item. */
	static boolean replaced(String option)
	{
		return LABEL_PLACEHOLDER.equals(option);
	}

	/**
	 * Where the open entries are inserted, given the index of the lowest bank item entry and its
	 * option: just above it, or above Examine when that is the lowest.
	 */
	static int insertAt(int lowest, String lowestOption)
	{
		// Examine stays lowest: the entries go one index above it; otherwise they take the lowest
		// entry's own index.
		return LABEL_ANCHOR.equals(lowestOption) ? lowest + 1 : lowest;
	}

	/** The op a label sends. */
	static int opOf(String label)
	{
		// Any label but Open-all sends OP_OPEN.
		return LABEL_OPEN_ALL.equals(label) ? OP_OPEN_ALL : OP_OPEN;
	}
}
