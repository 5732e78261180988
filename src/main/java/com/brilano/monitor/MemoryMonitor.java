package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects JVM heap and GC metrics once per collection interval and keeps a bounded
 * history of snapshots.
 */
public class MemoryMonitor {

    private final BrilaNo plugin;
    private BukkitTask task;

    /** Latest heap usage in bytes. */
    private volatile long usedHeap;
    /** Latest heap max in bytes. */
    private volatile long maxHeap;
    /** Latest committed (total) heap in bytes. */
    private volatile long totalHeap;
    /** Latest cumulative GC collection count. */
    private volatile long gcCount;
    /** Latest cumulative GC collection time in ms. */
    private volatile long gcTime;

    /** One entry per collection interval. */
    private final ConcurrentLinkedDeque<MemorySnapshot> history = new ConcurrentLinkedDeque<>();

    public MemoryMonitor(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        if (task != null) return;
        int interval = plugin.getPluginConfig().getCollectionInterval();
        // Snapshots to keep = minutes × 1200 ticks ÷ interval, e.g. 10 min at 100 ticks gives 120.
        // Math.max avoids division by zero for an interval below 1.
        int historySize = plugin.getPluginConfig().getHistoryMinutes() * 60 * 20 / Math.max(1, interval);
        task = new BukkitRunnable() {
            @Override
            public void run() {
                collect();
                // The oldest snapshots are dropped after each collect, keeping at most
                // historySize.
                while (history.size() > historySize) {
                    history.pollFirst();
                }
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // History is cleared on stop, but the latest scalar values remain readable.
        history.clear();
    }

    private void collect() {
        try {
            Runtime runtime = Runtime.getRuntime();
            // Runtime values are set first as fallbacks and are overwritten by the MXBean figures
            // below when available.
            this.usedHeap = runtime.totalMemory() - runtime.freeMemory();
            this.maxHeap = runtime.maxMemory();
            // totalMemory is what the JVM has actually allocated; free = total - used
            this.totalHeap = runtime.totalMemory();

            // Prefer the standard API for used heap; fall back to runtime if needed
            MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapUsage = memoryBean.getHeapMemoryUsage();
            if (heapUsage != null) {
                this.usedHeap = heapUsage.getUsed();
                // getMax returns -1 when undefined, so the runtime maximum is kept in that case.
                this.maxHeap = heapUsage.getMax() > 0 ? heapUsage.getMax() : this.maxHeap;
                this.totalHeap = heapUsage.getCommitted();
            }

            long totalGcCount = 0;
            long totalGcTime = 0;
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                // Counts and times are summed over all collectors and are cumulative since JVM
                // start, not per interval.
                totalGcCount += gc.getCollectionCount();
                totalGcTime += gc.getCollectionTime();
            }
            this.gcCount = totalGcCount;
            this.gcTime = totalGcTime;

            // Record a snapshot in the history
            history.addLast(new MemorySnapshot(System.currentTimeMillis(), usedHeap, maxHeap, gcCount, gcTime));
        } catch (Exception e) {
            plugin.getLogger().warning(
                    plugin.getMessages().format("log.monitor-error", "monitor", "MemoryMonitor", "message", e.getMessage()));
        }
    }

    public long getUsedHeap() { return usedHeap; }
    public long getMaxHeap() { return maxHeap; }
    public long getTotalHeap() { return totalHeap; }
    public long getGcCount() { return gcCount; }
    public long getGcTime() { return gcTime; }

    /** Utilization as a percentage 0-100. */
    public double getUsedPercent() {
        // Returns 0 when the maximum is unknown, avoiding division by zero.
        if (maxHeap <= 0) return 0;
        return usedHeap * 100.0 / maxHeap;
    }

    /** A single memory snapshot. */
    public record MemorySnapshot(long timestamp, long usedHeap, long maxHeap, long gcCount, long gcTime) { }
}
