/* Stand-in for the Paper API: what an objective counts; DUMMY is set by plugins only. */
package org.bukkit.scoreboard;

public final class Criteria {
    public static final Criteria DUMMY = new Criteria();

    private Criteria() {
    }
}
