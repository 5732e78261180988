/*
 * Counts entities by type in each world, and entities per chunk, on a repeating main-thread task.
 * start schedules collect every collection-interval ticks, and stop cancels the task and empties
 * both stores. Each collect rebuilds the per-world stats and the chunk list, which is sorted by
 * count, largest first. The getters return copies, or the first entries of the chunk list.
 */
package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects entity counts per entity type and per world once per collection interval,
 * along with the chunks holding the most entities.
 */
public class EntityMonitor {

    private final BrilaNo plugin;
    private BukkitTask task;

    // Per-world, per-entity-type counts
    private final Map<String, WorldEntityStats> worldStats = new ConcurrentHashMap<>();

    // Top chunks by entity count (world -> chunk coordinates and count)
    private final List<ChunkEntityInfo> topChunks = new ArrayList<>();

    public EntityMonitor(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // While a task exists, start does nothing; stop resets task to null so the monitor can be
        // started again.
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
        worldStats.clear();
        topChunks.clear();
    }

    private void collect() {
        try {
            // Both stores are emptied before each round, so counts never add up across rounds and
            // worlds that are gone drop out.
            worldStats.clear();
            topChunks.clear();

            Map<String, Integer> chunkCounts = new HashMap<>();

            for (World world : plugin.getServer().getWorlds()) {
                WorldEntityStats stats = new WorldEntityStats(world.getName());
                worldStats.put(world.getName(), stats);

                for (Entity entity : world.getEntities()) {
                    EntityType type = entity.getType();
                    stats.addEntity(type);

                    Chunk chunk = entity.getLocation().getChunk();
                    // Key format is world:chunkX:chunkZ, such as "world:-3:12"; it is split back
                    // on the last two ':' below, so a world name may hold ':' too.
                    String key = world.getName() + ":" + chunk.getX() + ":" + chunk.getZ();
                    chunkCounts.merge(key, 1, Integer::sum);
                }
            }

            for (var e : chunkCounts.entrySet()) {
                // The lookahead matches a ':' only when the rest of the key is digits, or digits,
                // ':' and digits, so "my:world:-3:12" splits into "my:world", "-3" and "12".
                String[] parts = e.getKey().split(":(?=-?\\d+(:-?\\d+)?$)");
                if (parts.length >= 3) {
                    topChunks.add(new ChunkEntityInfo(
                            parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), e.getValue()));
                }
            }
            // Sorts descending by count; chunks with equal counts keep the HashMap's unspecified
            // order.
            topChunks.sort((a, b) -> Integer.compare(b.entityCount(), a.entityCount()));
        } catch (Exception e) {
            plugin.getLogger().warning(
                    plugin.getMessages().format("log.monitor-error", "monitor", "EntityMonitor", "message", e.getMessage()));
        }
    }

    public Map<String, WorldEntityStats> getWorldStats() {
        return new HashMap<>(worldStats);
    }

    public List<ChunkEntityInfo> getTopChunks(int limit) {
        // Stream.limit throws on a negative limit; toList returns an unmodifiable list of at most
        // limit entries.
        return topChunks.stream().limit(limit).toList();
    }

    /** Per-world entity statistics. */
    public static class WorldEntityStats {
        private final String worldName;
        private final Map<EntityType, Integer> byType = new HashMap<>();

        public WorldEntityStats(String worldName) { this.worldName = worldName; }

        public void addEntity(EntityType type) {
            byType.merge(type, 1, Integer::sum);
        }

        /**
         * Recomputed on each call from the per-type counts, so 3 zombies and 2 cows give 5.
         */
        public int getTotal() {
            return byType.values().stream().mapToInt(Integer::intValue).sum();
        }

        public String getWorldName() { return worldName; }
        public Map<EntityType, Integer> getByType() { return new HashMap<>(byType); }
    }

    /** Lightweight chunk-level entity count. */
    public record ChunkEntityInfo(String world, int chunkX, int chunkZ, int entityCount) { }
}
