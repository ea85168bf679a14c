/* Stand-in for Paper's NumberFormat: how score numbers show (blank hides them). */
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    NumberFormat BLANK = new NumberFormat() {
        @Override public String toString() { return "blank"; }
    };

    static NumberFormat blank() { return BLANK; }
}
