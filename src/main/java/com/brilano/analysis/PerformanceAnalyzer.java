/*
 * Turns the latest monitor readings into one snapshot of server health. It reads TPS and MSPT,
 * entity counts and the busiest chunks, the loaded-chunk total and heap usage. Each reading is
 * compared with thresholds from Config or with fixed limits, and the results are collected as
 * localized cause and recommendation strings. The monitors and config are fetched from the plugin
 * on every call, so analyze must run only after onEnable has built them. The result is a record
 * holding the raw numbers, status words and both text lists.
 */
package com.brilano.analysis;

import com.brilano.BrilaNo;
import com.brilano.config.Config;
import com.brilano.i18n.Messages;
import com.brilano.monitor.ChunkMonitor;
import com.brilano.monitor.EntityMonitor;
import com.brilano.monitor.MemoryMonitor;
import com.brilano.monitor.TickMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.EntityType;

public class PerformanceAnalyzer {

    private final BrilaNo plugin;

    public PerformanceAnalyzer(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public AnalysisResult analyze() {
        TickMonitor tick = plugin.getTickMonitor();
        EntityMonitor entity = plugin.getEntityMonitor();
        ChunkMonitor chunk = plugin.getChunkMonitor();
        MemoryMonitor memory = plugin.getMemoryMonitor();
        Messages msg = plugin.getMessages();
        Config config = plugin.getPluginConfig();

        List<String> causes = new ArrayList<>();
        List<String> recommendations = new ArrayList<>();

        // These stay "ok" unless a threshold below moves them to "warning" or "critical"; entities
        // and chunks get no status word.
        String tpsStatus = "ok";
        String msptStatus = "ok";
        String memoryStatus = "ok";

        double tps = tick.getLastTps1m();
        double mspt = tick.getLastMspt();
        // Lower TPS is worse, so the tests are strict less-than with critical checked first: with
        // critical 15 and warning 18, a reading of 17.23 becomes "warning" and the cause shows
        // 17.2, while exactly 18.0 stays ok.
        if (tps < config.getTpsCritical()) {
            tpsStatus = "critical";
            causes.add(msg.format("analysis.cause-tps-critical", "tps", String.format("%.1f", tps)));
        } else if (tps < config.getTpsWarning()) {
            tpsStatus = "warning";
            causes.add(msg.format("analysis.cause-tps-warning", "tps", String.format("%.1f", tps)));
        }

        // Higher MSPT is worse, so the comparisons flip to strict greater-than.
        if (mspt > config.getMsptCritical()) {
            msptStatus = "critical";
            causes.add(msg.format("analysis.cause-mspt-critical", "mspt", String.format("%.1f", mspt)));
        } else if (mspt > config.getMsptWarning()) {
            msptStatus = "warning";
            causes.add(msg.format("analysis.cause-mspt-warning", "mspt", String.format("%.1f", mspt)));
        }

        int totalEntities = 0;
        int itemCount = 0;
        // Sums across every world; a world with no items adds 0 through getOrDefault instead of
        // failing on the missing key.
        for (EntityMonitor.WorldEntityStats stats : entity.getWorldStats().values()) {
            totalEntities += stats.getTotal();
            itemCount += stats.getByType().getOrDefault(EntityType.ITEM, 0);
        }
        // The limit is fixed rather than read from Config: 5000 entities passes, while 5001 adds a
        // cause and the item-clearing advice.
        if (totalEntities > 5000) {
            causes.add(msg.format("analysis.cause-many-entities", "total", totalEntities, "items", itemCount));
            recommendations.add(msg.get("analysis.rec-clear-items"));
        }

        // Only the up to five chunks returned here are checked, and each one at or above the
        // per-chunk critical count adds its own cause and farm-check advice naming that chunk.
        List<EntityMonitor.ChunkEntityInfo> topChunks = entity.getTopChunks(5);
        for (EntityMonitor.ChunkEntityInfo info : topChunks) {
            if (info.entityCount() >= config.getEntitiesPerChunkCritical()) {
                causes.add(msg.format("analysis.cause-hot-chunk",
                        "world", info.world(), "chunkX", info.chunkX(),
                        "chunkZ", info.chunkZ(), "count", info.entityCount()));
                recommendations.add(msg.format("analysis.rec-check-farms",
                        "chunkX", info.chunkX(), "chunkZ", info.chunkZ(), "world", info.world()));
            }
        }

        int loadedChunks = chunk.getTotalLoadedChunks();
        // A fixed limit as well: 2000 loaded chunks passes, 2001 flags view distance.
        if (loadedChunks > 2000) {
            causes.add(msg.format("analysis.cause-loaded-chunks", "count", loadedChunks));
            recommendations.add(msg.get("analysis.rec-view-distance"));
        }

        double memPercent = memory.getUsedPercent();
        // Memory uses at-or-above, unlike the strict TPS and MSPT tests; only the critical band
        // adds a recommendation, while warning adds just a cause.
        if (memPercent >= config.getMemoryCriticalPercent()) {
            memoryStatus = "critical";
            causes.add(msg.format("analysis.cause-memory", "percent", String.format("%.1f", memPercent)));
            recommendations.add(msg.get("analysis.rec-memory"));
        } else if (memPercent >= config.getMemoryWarningPercent()) {
            memoryStatus = "warning";
            causes.add(msg.format("analysis.cause-memory", "percent", String.format("%.1f", memPercent)));
        }

        // The all-clear advice appears only when nothing was flagged, so a memory warning alone
        // adds a cause with no advice and leaves recommendations empty.
        if (recommendations.isEmpty() && causes.isEmpty()) {
            recommendations.add(msg.get("analysis.rec-ok"));
        }

        return new AnalysisResult(
                tps, mspt, tpsStatus, msptStatus, memoryStatus,
                totalEntities, itemCount, loadedChunks, 0,
                memory.getUsedHeap(), memory.getMaxHeap(), memPercent,
                causes, recommendations,
                entity.getWorldStats(), topChunks
        );
    }

    /**
     * Status fields hold "ok", "warning" or "critical"; usedHeap, maxHeap and memoryPercent come
     * from MemoryMonitor, and topChunks is the same list the hot-chunk check used.
     */
    public record AnalysisResult(
            double tps,
            double mspt,
            String tpsStatus,
            String msptStatus,
            String memoryStatus,
            int totalEntities,
            int itemCount,
            int loadedChunks,
            int hopperCount,
            long usedHeap,
            long maxHeap,
            double memoryPercent,
            List<String> causes,
            List<String> recommendations,
            Map<String, EntityMonitor.WorldEntityStats> worldStats,
            List<EntityMonitor.ChunkEntityInfo> topChunks
    ) {}
}
