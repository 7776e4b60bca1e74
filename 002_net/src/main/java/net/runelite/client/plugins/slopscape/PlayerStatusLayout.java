package net.runelite.client.plugins.slopscape;

final class PlayerStatusLayout
{
    // Height added above the model so the row sits clear of the player's head;
    // a negative logical height counts as zero.
    static final int HEIGHT_OFFSET = 60;

    private PlayerStatusLayout()
    {
    }

    /**
     * A height of 200 gives 260; a height of -5 gives 60.
     */
    static int rowHeight(int logicalHeight)
    {
        return Math.max(logicalHeight, 0) + HEIGHT_OFFSET;
    }
}
