/* Stand-in for the Paper API: a player jumping. */
package com.destroystokyo.paper.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class PlayerJumpEvent extends PlayerEvent implements Cancellable {
    private final Location from;
    private boolean cancelled;

    /**
     * Paper's jump event also carries a destination with getTo; this one keeps only the start.
     */
    public PlayerJumpEvent(Player player, Location from) {
        super(player);
        this.from = from;
    }

    public Location getFrom() { return from; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
