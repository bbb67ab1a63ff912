/*
 * Runs a three-attempt stir game. step() sweeps a pointer back and forth across slots 0 to 8. Each
 * stop() scores the current slot through BrewRules, stores the score by attempt and adds it to the
 * running total. After three stops, step does nothing and stop returns -1.
 */
package dev.rennetro.drinks.brewery;

public final class StirGame {

    private int position;
    private int direction = 1;
    private int attemptsLeft = BrewRules.ATTEMPTS;
    private int total;
    private final int[] scores = new int[BrewRules.ATTEMPTS];

    public StirGame() {
        this(0);
    }

    /**
     * @param start starting pointer slot, clamped to [0, 8].
     */
    public StirGame(int start) {
        this.position = Math.max(0, Math.min(BrewRules.BAR_LENGTH - 1, start));
    }

    /** Advances one slot, bouncing at the ends. No-op once finished. */
    public void step() {
        if (finished()) return;
        int next = position + direction;
        // A move off either end reverses direction and takes one step the other way, so from slot
        // 8 moving up the pointer goes to 7.
        if (next < 0 || next >= BrewRules.BAR_LENGTH) {
            direction = -direction;
            next = position + direction;
        }
        position = next;
    }

    /**
     * Records the needle's current slot as the attempt's score and advances.
     *
     * @return the recorded score, or -1 if the game is already finished
     */
    public int stop() {
        if (finished()) return -1;
        int score = BrewRules.score(position);
        // Attempts fill in order: with 3 left the score goes to index 0, and with 1 left it goes
        // to index 2.
        scores[BrewRules.ATTEMPTS - attemptsLeft] = score;
        total += score;
        attemptsLeft--;
        return score;
    }

    public int position() { return position; }

    public int attemptsLeft() { return attemptsLeft; }

    public boolean finished() { return attemptsLeft <= 0; }

    /** Sum of the attempts' scores. */
    public int greens() { return total; }

    public int total() { return total; }

    /** Score of attempt {@code i}, or -1 if not yet played. */
    public int scoreOf(int i) {
        // An index at or beyond the number of stops made so far counts as unplayed.
        if (i < 0 || i >= BrewRules.ATTEMPTS
                || i >= BrewRules.ATTEMPTS - attemptsLeft) return -1;
        return scores[i];
    }
}
