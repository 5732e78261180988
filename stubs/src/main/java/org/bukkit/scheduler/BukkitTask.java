// Stand-in for the Paper API, not the real one: a task given to the scheduler, run once or every
// period ticks until cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final Plugin owner;
    final Runnable runnable;
    final boolean async;
    /** Ticks between runs; 0 for a task that runs once. */
    final long period;
    long nextRun;
    volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, boolean async, long nextRun, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.async = async;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
