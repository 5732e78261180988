/*
 * Samples the server's TPS and tick time on a repeating scheduler task and keeps a bounded,
 * oldest-first history of snapshots. start schedules a timer that runs collect and then trims the
 * deque to a size derived from the configured minutes and interval. stop cancels the timer and
 * clears the history. The latest readings sit in volatile fields so getters on other threads see
 * fresh values, and getHistory hands out a copy.
 */
package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TickMonitor {

    private final BrilaNo plugin;
    private BukkitTask task;

    private final Deque<TickSnapshot> history = new ConcurrentLinkedDeque<>();
    private volatile double lastTps1m = 20.0;
    private volatile double lastTps5m = 20.0;
    private volatile double lastTps15m = 20.0;
    private volatile double lastMspt = 0.0;

    public TickMonitor(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Guards against scheduling a second timer if start is called twice.
        if (task != null) return;
        int interval = plugin.getPluginConfig().getCollectionInterval();
        // Snapshot count covering the configured minutes, e.g. 10 minutes at interval 20 gives
        // 10*60*20/20 = 600 entries; Math.max avoids division by zero when the interval is 0.
        final int historySize = plugin.getPluginConfig().getHistoryMinutes() * 60 * 20 / Math.max(1, interval);

        task = new BukkitRunnable() {
            @Override
            public void run() {
                collect();
                trimHistory(historySize);
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        history.clear();
    }

    private void collect() {
        try {
            double[] tps = plugin.getServer().getTPS();
            double avgTickTime = plugin.getServer().getAverageTickTime();

            long[] tickTimes = plugin.getServer().getTickTimes();
            // TPS readings are capped at 20, and a missing array slot reads as 20.
            lastTps1m = tps.length > 0 ? Math.min(20.0, tps[0]) : 20.0;
            lastTps5m = tps.length > 1 ? Math.min(20.0, tps[1]) : 20.0;
            lastTps15m = tps.length > 2 ? Math.min(20.0, tps[2]) : 20.0;
            lastMspt = avgTickTime;

            double avgFromTickTimes = 0;
            if (tickTimes != null && tickTimes.length > 0) {
                long sum = 0;
                int count = 0;
                for (long t : tickTimes) {
                    // Non-positive entries are left out of the average.
                    if (t > 0) {
                        sum += t;
                        count++;
                    }
                }
                // sum / count is long division, so nanoseconds are truncated before converting to
                // milliseconds, e.g. 150000001 / 3 = 50000000 ns = 50.0 ms.
                avgFromTickTimes = count > 0 ? (sum / count) / 1_000_000.0 : avgTickTime;
            } else {
                avgFromTickTimes = avgTickTime;
            }

            history.addLast(new TickSnapshot(System.currentTimeMillis(), lastTps1m, lastTps5m, lastTps15m, avgFromTickTimes > 0 ? avgFromTickTimes : avgTickTime));
        } catch (Exception e) {
            plugin.getLogger().warning(plugin.getMessages().format("log.monitor-error", "monitor", "TickMonitor", "message", e.getMessage()));
        }
    }

    private void trimHistory(int maxSize) {
        // Drops from the oldest end until the size fits.
        while (history.size() > maxSize) {
            history.pollFirst();
        }
    }

    public double getLastTps1m() {
        return lastTps1m;
    }

    public double getLastTps5m() {
        return lastTps5m;
    }

    public double getLastTps15m() {
        return lastTps15m;
    }

    public double getLastMspt() {
        return lastMspt;
    }

    public Deque<TickSnapshot> getHistory() {
        // Returns a snapshot copy so callers cannot alter the live history.
        return new ArrayDeque<>(history);
    }

    public record TickSnapshot(long timestamp, double tps1m, double tps5m, double tps15m, double mspt) {}
}
