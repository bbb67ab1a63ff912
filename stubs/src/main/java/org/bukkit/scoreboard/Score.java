/* Stand-in for the Paper API: one entry's score in an objective, with an optional shown name. */
package org.bukkit.scoreboard;

import net.kyori.adventure.text.Component;

public class Score {
    private final Objective objective;
    private final String entry;
    private int score;
    private Component customName;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public Objective getObjective() { return objective; }
    public String getEntry() { return entry; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
}
