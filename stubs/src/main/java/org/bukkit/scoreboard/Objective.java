/* Stand-in for the Paper API: an objective: a title, a display slot and a score per entry. */
package org.bukkit.scoreboard;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

public class Objective {
    private final Scoreboard board;
    private final String name;
    private Component displayName;
    private DisplaySlot slot;
    private NumberFormat numberFormat;
    private final Map<String, Score> scores = new LinkedHashMap<>();

    Objective(Scoreboard board, String name, Component displayName) {
        this.board = board;
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() { return name; }
    public Scoreboard getScoreboard() { return board; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public DisplaySlot getDisplaySlot() { return slot; }

    public void setDisplaySlot(DisplaySlot slot) {
        Objective old = slot == null ? null : board.getObjective(slot);
        if (old != null) old.slot = null;
        this.slot = slot;
    }

    public NumberFormat numberFormat() { return numberFormat; }
    public void numberFormat(NumberFormat format) { this.numberFormat = format; }
    public Score getScore(String entry) { return scores.computeIfAbsent(entry, e -> new Score(this, e)); }
    /**
     * The objective stays usable here after this, while Paper throws IllegalStateException on any
     * later use.
     */
    public void unregister() { board.unregister(this); }
    void reset(String entry) { scores.remove(entry); }
    Collection<Score> scores() { return List.copyOf(scores.values()); }
}
