/* Stand-in for the Paper API: a player fishing. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Carries no experience to drop, unlike Bukkit's event.
 */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity caught;
    private final FishHook hook;
    private final State state;
    private boolean cancelled;

    public PlayerFishEvent(Player player, Entity caught, FishHook hook, State state) {
        super(player);
        this.caught = caught;
        this.hook = hook;
        this.state = state;
    }

    public Entity getCaught() { return caught; }
    public FishHook getHook() { return hook; }
    public State getState() { return state; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, IN_GROUND, FAILED_ATTEMPT, REEL_IN, BITE }
}
