// Stand-in for the Paper API, not the real one: runs tasks by the server's ticks. Sync tasks run on
// the thread that ticks, the main thread; async ones on a pool of other threads.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Negative periods repeat every tick here; Bukkit runs such a task once.
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, async, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /**
     * Host's part: one server tick, on the calling thread. Each task that is due runs, or for an
     * async one is handed to the pool; a sync task's failure is logged and the tick goes on.
     */
    public void tick() {
        long tick;
        synchronized (this) {
            tick = ++currentTick;
        }
        for (BukkitTask task : tasks) {
            if (!task.cancelled && task.nextRun <= tick) {
                if (task.period > 0) task.nextRun = tick + task.period;
                else task.cancelled = true;
                if (task.async) asyncPool.execute(task.runnable);
                else runSync(task);
            }
            if (task.cancelled) tasks.remove(task);
        }
    }

    private static void runSync(BukkitTask task) {
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            Logger.getLogger(task.owner.getName()).log(Level.WARNING, "A task of " + task.owner.getName() + " failed", e);
        }
    }

    /** Host's part: no async task starts after this. */
    public void shutdown() {
        asyncPool.shutdownNow();
    }
}
