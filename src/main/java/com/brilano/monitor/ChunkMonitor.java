package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects loaded chunk statistics across all worlds once per collection interval.
 * Provides per-world breakdowns as well as a server-wide total.
 */
public class ChunkMonitor {

    private final BrilaNo plugin;
    private BukkitTask task;

    /** Total loaded chunks summed across all worlds. */
    private volatile int totalLoadedChunks;

    /** Per-world loaded chunk counts: world name &rarr; count. */
    private final Map<String, Integer> chunksPerWorld = new ConcurrentHashMap<>();

    public ChunkMonitor(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Repeated start calls keep the existing task.
        if (task != null) return;
        int interval = plugin.getPluginConfig().getCollectionInterval();
        task = new BukkitRunnable() {
            @Override
            public void run() {
                collect();
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Clearing on stop means callers see no per-world data while stopped; the total keeps its
        // last value.
        chunksPerWorld.clear();
    }

    private void collect() {
        try {
            int total = 0;
            // Counts are built in a local map and swapped in afterwards, so a failure mid-loop
            // leaves the previous snapshot in place.
            Map<String, Integer> perWorld = new HashMap<>();

            for (World world : plugin.getServer().getWorlds()) {
                int worldChunks = world.getLoadedChunks().length;
                perWorld.put(world.getName(), worldChunks);
                total += worldChunks;
            }

            this.totalLoadedChunks = total;
            // Clear then putAll is not atomic; a concurrent reader can briefly see an empty or
            // partial map.
            this.chunksPerWorld.clear();
            this.chunksPerWorld.putAll(perWorld);
        } catch (Exception e) {
            plugin.getLogger().warning(
                    plugin.getMessages().format("log.monitor-error", "monitor", "ChunkMonitor", "message", e.getMessage()));
        }
    }

    public int getTotalLoadedChunks() {
        return totalLoadedChunks;
    }

    public Map<String, Integer> getChunksPerWorld() {
        // Returns a copy so callers cannot change the monitor's state.
        return new HashMap<>(chunksPerWorld);
    }

    /** Hopper count placeholder – always returns 0. */
    public int getHopperCount() { return 0; }

    /** Redstone count placeholder – always returns 0. */
    public int getRedstoneCount() { return 0; }
}
