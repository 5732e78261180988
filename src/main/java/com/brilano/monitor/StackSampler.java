package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Statistical sampling profiler. At the configured sample interval (at least every 2 ticks)
 * the main-thread stack is captured, categorised (plugin / entity / block entity / chunk /
 * block / network / scheduler / other), and counted separately for spike and normal ticks.
 * Scheduler-related samples are further attributed to a culprit plugin.
 */
public class StackSampler {

    public static final String CAT_ENTITY = "cat.entity";
    public static final String CAT_BLOCK_ENTITY = "cat.block_entity";
    public static final String CAT_CHUNK = "cat.chunk";
    public static final String CAT_BLOCK = "cat.block";
    public static final String CAT_NETWORK = "cat.network";
    public static final String CAT_SCHEDULER = "cat.scheduler";
    public static final String CAT_OTHER = "cat.other";
    public static final String PLUGIN_PREFIX = "plugin:";
    public static final String UNKNOWN = "__unknown__";

    private final BrilaNo plugin;
    private volatile Thread mainThread;
    private BukkitTask captureTask;
    private BukkitTask sampleTask;

    private final Map<String, AtomicInteger> spikeSamples = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> normalSamples = new ConcurrentHashMap<>();

    /** Scheduler category broken down by culprit plugin name. */
    private final Map<String, AtomicInteger> spikeSchedulerPlugins = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> normalSchedulerPlugins = new ConcurrentHashMap<>();

    private volatile int totalSpikeSamples;
    private volatile int totalNormalSamples;
    private final Map<String, String> pluginPrefixes = new ConcurrentHashMap<>();

    public StackSampler(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public boolean isRunning() {
        return sampleTask != null;
    }

    /** Start sampling the main thread. */
    public void start() {
        // A second start while either task exists is ignored.
        if (captureTask != null || sampleTask != null) return;

        // The main thread is captured by running a task on it; sampling does nothing until this
        // runs.
        captureTask = plugin.getServer().getScheduler().runTask(plugin, () -> {
            mainThread = Thread.currentThread();
            rebuildPluginPrefixes();
        });

        int intervalMs = plugin.getPluginConfig().getProfilingSampleIntervalMs();
        // The period is converted from milliseconds to ticks at 50 ms each, with a minimum of 2
        // ticks, so 20 ms and 100 ms both give 2. The 100-tick delay lets the capture task run
        // first.
        sampleTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
                this::sample, 100L, Math.max(2, intervalMs / 50));
    }

    /** Stop all sampling and clear accumulated data. */
    public void stop() {
        if (captureTask != null) {
            try { captureTask.cancel(); } catch (Exception ignored) {}
            captureTask = null;
        }
        if (sampleTask != null) {
            try { sampleTask.cancel(); } catch (Exception ignored) {}
            sampleTask = null;
        }
        spikeSamples.clear();
        normalSamples.clear();
        spikeSchedulerPlugins.clear();
        normalSchedulerPlugins.clear();
        totalSpikeSamples = 0;
        totalNormalSamples = 0;
    }

    private void rebuildPluginPrefixes() {
        pluginPrefixes.clear();
        for (Plugin p : plugin.getServer().getPluginManager().getPlugins()) {
            // This plugin's own frames are excluded so sampling does not attribute time to itself.
            if (!p.isEnabled() || p.equals(plugin)) continue;
            var pkg = p.getClass().getPackage();
            if (pkg != null) {
                // Only the main class's package is used, so plugin classes in other packages are
                // not recognised. Prefix matching also lets a short package claim classes of any
                // package starting with it.
                String prefix = pkg.getName();
                pluginPrefixes.put(prefix, p.getName());
            }
        }
    }

    private void sample() {
        // Samples are skipped until the main-thread capture task has run.
        if (mainThread == null) return;
        try {
            StackTraceElement[] stack = mainThread.getStackTrace();
            if (stack == null || stack.length == 0) return;

            String category = categorize(stack);
            double mspt = plugin.getTickMonitor().getLastMspt();
            // Each sample is classed by the latest tick time measured, not by the tick it was
            // taken in.
            boolean isSpike = mspt >= plugin.getPluginConfig().getProfilingSpikeMsptThreshold();
            Map<String, AtomicInteger> map = isSpike ? spikeSamples : normalSamples;
            map.computeIfAbsent(category, k -> new AtomicInteger(0)).incrementAndGet();

            if (CAT_SCHEDULER.equals(category)) {
                String schedulerPlugin = detectSchedulerPlugin(stack);
                Map<String, AtomicInteger> schedulerMap = isSpike ? spikeSchedulerPlugins : normalSchedulerPlugins;
                schedulerMap.computeIfAbsent(schedulerPlugin, k -> new AtomicInteger(0)).incrementAndGet();
            }

            // Bound memory: if either mode grows past its cap, downsample to half
            if (isSpike) {
                totalSpikeSamples++;
                if (totalSpikeSamples > plugin.getPluginConfig().getProfilingMaxSpikeSamples()) {
                    trimSamples(spikeSamples, plugin.getPluginConfig().getProfilingMaxSpikeSamples());
                    // After trimming, the total is recomputed from the scaled counts, which are
                    // rounded down and may drop below the target.
                    totalSpikeSamples = spikeSamples.values().stream().mapToInt(AtomicInteger::get).sum();
                }
            } else {
                totalNormalSamples++;
                if (totalNormalSamples > plugin.getPluginConfig().getProfilingMaxNormalSamples()) {
                    trimSamples(normalSamples, plugin.getPluginConfig().getProfilingMaxNormalSamples());
                    totalNormalSamples = normalSamples.values().stream().mapToInt(AtomicInteger::get).sum();
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning(
                    plugin.getMessages().format("log.sampler-error", "message", e.getMessage()));
        }
    }

    private String categorize(StackTraceElement[] stack) {
        // Frames are scanned from the top of the stack and the first match wins, so the innermost
        // recognisable frame decides the category.
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className == null) continue;
            for (var e : pluginPrefixes.entrySet()) {
                if (className.startsWith(e.getKey())) {
                    return PLUGIN_PREFIX + e.getValue();
                }
            }
            // toLowerCase uses the default locale here, unlike Messages.normalize.
            String lower = className.toLowerCase();
            // Check order matters: "entity" is tested before block rules, so an entity class
            // with "hopper" in its name counts as an entity; BlockEntity and TileEntity classes
            // are left to the block-entity rule, as are hopper classes without "entity".
            if (lower.contains("entity") && !lower.contains("blockentity") && !lower.contains("tileentity")) return CAT_ENTITY;
            if (lower.contains("hopper") || lower.contains("blockentity") || lower.contains("tileentity")) return CAT_BLOCK_ENTITY;
            if (lower.contains("chunk")) return CAT_CHUNK;
            if (lower.contains("block") || lower.contains("redstone") || lower.contains("fluid")) return CAT_BLOCK;
            if (lower.contains("network") || lower.contains("netty") || lower.contains("connection") || lower.contains("packet")) return CAT_NETWORK;
            // This rule is reached only when no plugin package matched the frame, so in practice
            // detectSchedulerPlugin usually finds no plugin frame.
            if (lower.contains("scheduler") || lower.contains("region")) return CAT_SCHEDULER;
        }
        return CAT_OTHER;
    }

    /** Walk the stack looking for a frame in a known plugin package; that plugin is the scheduler plugin. */
    private String detectSchedulerPlugin(StackTraceElement[] stack) {
        for (StackTraceElement element : stack) {
            String className = element.getClassName();
            if (className == null) continue;
            for (var e : pluginPrefixes.entrySet()) {
                if (className.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * Scales every count by target/total, where target = max(100, maxTotal/2); e.g. total 10001
     * and cap 10000 give target 5000, so a count of 4000 becomes 1999. Categories that fall to 0
     * keep their map entry.
     */
    private void trimSamples(Map<String, AtomicInteger> map, int maxTotal) {
        int total = map.values().stream().mapToInt(AtomicInteger::get).sum();
        if (total <= maxTotal) return;
        int target = Math.max(100, maxTotal / 2);
        for (AtomicInteger val : map.values()) {
            int current = val.get();
            val.set((int) ((double) current * target / total));
        }
    }

    /** Return the current profiling result as a single record. */
    public ProfilingResult getResult() {
        Map<String, Double> spikePercents = toPercentMap(spikeSamples, totalSpikeSamples);
        Map<String, Double> normalPercents = toPercentMap(normalSamples, totalNormalSamples);
        // Scheduler totals are summed from the maps, since those maps are never trimmed and have
        // no counters of their own.
        int spikeSchedulerTotal = spikeSchedulerPlugins.values().stream().mapToInt(AtomicInteger::get).sum();
        int normalSchedulerTotal = normalSchedulerPlugins.values().stream().mapToInt(AtomicInteger::get).sum();
        Map<String, Double> spikeSchedulerPercents = toPercentMap(spikeSchedulerPlugins, spikeSchedulerTotal);
        Map<String, Double> normalSchedulerPercents = toPercentMap(normalSchedulerPlugins, normalSchedulerTotal);
        return new ProfilingResult(
                spikePercents, normalPercents,
                spikeSchedulerPercents, normalSchedulerPercents,
                totalSpikeSamples, totalNormalSamples);
    }

    private static Map<String, Double> toPercentMap(Map<String, AtomicInteger> map, int total) {
        // Returns an empty map when no samples were recorded, avoiding division by zero.
        if (total == 0) return Collections.emptyMap();
        Map<String, Double> result = new LinkedHashMap<>();
        // Only the 15 largest buckets are kept, in descending order; percentages use the full
        // total, so the shown values may sum to less than 100.
        map.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue().get(), a.getValue().get()))
                .limit(15)
                .forEach(e -> result.put(e.getKey(), (e.getValue().get() * 100.0) / total));
        return result;
    }

    /**
     * Immutable result snapshot returned from {@link #getResult()}.
     *
     * @param spikeDistribution category → percentage when MSPT was high.
     * @param normalDistribution category → percentage when MSPT was normal.
     * @param spikeSchedulerPlugins scheduler-category bucket attributed to culprit plugin (when spike).
     * @param normalSchedulerPlugins scheduler-category bucket attributed to culprit plugin (when normal).
     * @param totalSpikeSamples raw number of samples taken during a spike.
     * @param totalNormalSamples raw number of samples taken during a normal window.
     */
    public record ProfilingResult(
            Map<String, Double> spikeDistribution,
            Map<String, Double> normalDistribution,
            Map<String, Double> spikeSchedulerPlugins,
            Map<String, Double> normalSchedulerPlugins,
            int totalSpikeSamples,
            int totalNormalSamples) { }
}
