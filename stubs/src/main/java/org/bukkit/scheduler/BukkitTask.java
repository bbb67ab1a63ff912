/* Stand-in for the Paper API: a scheduled task: when it runs next, and every how many ticks. */
package org.bukkit.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    private final int id;
    private final Plugin owner;
    private final Consumer<BukkitTask> body;
    private final long period;
    long nextTick;
    private boolean cancelled;

    BukkitTask(int id, Plugin owner, Consumer<BukkitTask> body, long nextTick, long period) {
        this.id = id;
        this.owner = owner;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
    }

    public int getTaskId() { return id; }
    public Plugin getOwner() { return owner; }
    public boolean isCancelled() { return cancelled; }
    public void cancel() { cancelled = true; }

    /** Runs once; a repeating task is put back for its next tick. */
    boolean run(long tick) {
        body.accept(this);
        if (period <= 0) cancelled = true;
        else nextTick = tick + period;
        return !cancelled;
    }
}
