/*
 * Stand-in for the Paper API: runs plugin tasks on server ticks, in the order they were due.
 * A delay under one tick means the next tick, as in the game.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private int nextId = 1;
    private long tick;

    /**
     * Tasks are accepted here even for a disabled plugin, while Paper throws
     * IllegalPluginAccessException.
     */
    private BukkitTask schedule(Plugin plugin, Consumer<BukkitTask> body, long delay, long period) {
        BukkitTask task = new BukkitTask(nextId++, plugin, body, tick + Math.max(1, delay), period <= 0 ? 0 : period);
        synchronized (tasks) {
            tasks.add(task);
        }
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable r) { return schedule(plugin, t -> r.run(), 1, 0); }
    public void runTask(Plugin plugin, Consumer<BukkitTask> c) { schedule(plugin, c, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable r, long delay) { return schedule(plugin, t -> r.run(), delay, 0); }
    public void runTaskLater(Plugin plugin, Consumer<BukkitTask> c, long delay) { schedule(plugin, c, delay, 0); }
    /**
     * A negative period repeats every tick here, while Paper then runs the task only once.
     */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable r, long delay, long period) { return schedule(plugin, t -> r.run(), delay, Math.max(1, period)); }
    public void runTaskTimer(Plugin plugin, Consumer<BukkitTask> c, long delay, long period) { schedule(plugin, c, delay, Math.max(1, period)); }

    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.forEach(t -> { if (t.getOwner() == plugin) t.cancel(); });
        }
    }

    /** Stand-in: the current tick. */
    public long currentTick() { return tick; }

    /** Stand-in: advances one tick and runs every task due, oldest first. */
    public void tick() {
        tick++;
        List<BukkitTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) if (t.nextTick <= tick) due.add(t);
        }
        due.sort(Comparator.comparingLong((BukkitTask t) -> t.nextTick).thenComparingInt(BukkitTask::getTaskId));
        for (BukkitTask t : due) {
            if (t.isCancelled()) continue;
            try {
                t.run(tick);
            } catch (RuntimeException e) {
                t.getOwner().getLogger().log(java.util.logging.Level.WARNING, "Task #" + t.getTaskId() + " threw", e);
            }
        }
    }
}
