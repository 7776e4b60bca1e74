package net.runelite.client.plugins.slopscape;

/** Placement of the sort buttons, measured from the bank's right edge. */
final class BankSortLayout {
    static final int TOP = 6;
    static final int HEIGHT = 15;
    static final int RIGHT_MARGIN = 34;
    /** Space between the two buttons. */
    static final int GAP = 6;
    static final int WIDTH_ALL = 46;
    static final int WIDTH_MAIN = 60;
    static final int MIN_BANK_WIDTH = 488;
    /** Half the width kept clear around the centered bank title. */
    static final int TITLE_HALF_WIDTH = 90;

    private BankSortLayout() {
    }

    /**
     * Right offsets are measured from the bank's right edge. Sort all sits left of Sort main with
     * GAP between them, so allRight is 34 + 60 + 6 = 100.
     */
    static int mainRight() {
        return RIGHT_MARGIN;
    }

    static int allRight() {
        return RIGHT_MARGIN + WIDTH_MAIN + GAP;
    }

    static int mainLeft(int bankWidth) {
        return bankWidth - mainRight() - WIDTH_MAIN;
    }

    static int allLeft(int bankWidth) {
        return bankWidth - allRight() - WIDTH_ALL;
    }

    /** True when both buttons fit right of the title without overlapping each other. */
    static boolean fits(int bankWidth) {
        // For example, at width 488: allLeft is 342, at least 244 + 90 = 334; the right edge 388
        // plus 6 reaches mainLeft 394 exactly.
        int allRightEdge = allLeft(bankWidth) + WIDTH_ALL;
        return allLeft(bankWidth) >= bankWidth / 2 + TITLE_HALF_WIDTH
                && allRightEdge + GAP <= mainLeft(bankWidth)
                && mainLeft(bankWidth) + WIDTH_MAIN + RIGHT_MARGIN == bankWidth;
    }
}
