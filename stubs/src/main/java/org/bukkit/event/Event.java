/* Stand-in for the Paper API: something that happened, handed to the listeners. */
package org.bukkit.event;

public abstract class Event {
    /** A listener's say on whether the game's default use goes ahead. */
    public enum Result { DENY, DEFAULT, ALLOW }

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public String getEventName() { return getClass().getSimpleName(); }
}
