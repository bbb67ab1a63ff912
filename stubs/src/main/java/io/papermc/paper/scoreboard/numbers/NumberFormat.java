/* Stand-in for the Paper API: how a sidebar shows its scores; blank shows none. */
package io.papermc.paper.scoreboard.numbers;

public final class NumberFormat {
    private static final NumberFormat BLANK = new NumberFormat();

    private NumberFormat() {
    }

    public static NumberFormat blank() { return BLANK; }
}
