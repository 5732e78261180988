/*
 * Checks the edges the analyzer, messages, saved state, profiler and monitors keep, one rule per
 * test, each on a new TestServer in its own folder. Most tests write
 * monitoring-enabled-by-default: true before the start, so readings are collected without a
 * command. They then tick 100 times and call analyze() directly, without going through a report.
 * The profiler tests park a thread in a chosen frame and check which category its samples land in.
 */
package com.brilano;

import static com.brilano.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilano.analysis.PerformanceAnalyzer.AnalysisResult;
import com.brilano.monitor.EntityMonitor.ChunkEntityInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import com.example.other.OtherPlugin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the jobs rest on: the analyzer's thresholds, messages, saved state, the profiler and the monitors. */
class RulesTest {
    @TempDir
    Path folder;

    /**
     * Ticks 100 times so a collection has run on the values set just before, then analyzes.
     * Calling it again after changing TPS or entities gives a fresh result.
     */
    private static AnalysisResult analyzeAfterCollection(TestServer t) {
        t.tick(100);
        return t.plugin.getPerformanceAnalyzer().analyze();
    }

    @Test
    void tpsIsCriticalBeforeWarningAndMsptOnlyPastItsThreshold() throws Exception {
        TestServer.writeConfig(folder, "monitoring-enabled-by-default: true\n");
        try (TestServer t = new TestServer(folder)) {
            // TPS 14.2 is below the critical 15, so it is critical rather than warning. MSPT 50
            // equals the critical 50 and is only a warning.
            t.server.setTps(14.2, 20, 20);
            t.server.setAverageTickTime(50.0);
            AnalysisResult result = analyzeAfterCollection(t);
            assertEquals("critical", result.tpsStatus());
            assertEquals("warning", result.msptStatus());
            // Causes come in order, TPS before MSPT.
            assertEquals(List.of(t.text("analysis.cause-tps-critical", "tps", String.format("%.1f", 14.2)),
                    t.text("analysis.cause-mspt-warning", "mspt", String.format("%.1f", 50.0))), result.causes());

            // 17 lies between 15 and 18, so it is a warning. MSPT 40 equals the warning limit and
            // stays ok.
            t.server.setTps(17.0, 20, 20);
            t.server.setAverageTickTime(40.0);
            result = analyzeAfterCollection(t);
            assertEquals("warning", result.tpsStatus());
            assertEquals("ok", result.msptStatus());
        }
    }

    @Test
    void memoryThresholdsAreInclusiveAndOnlyCriticalRecommends() throws Exception {
        TestServer.writeConfig(folder, "monitoring-enabled-by-default: true\n");
        try (TestServer t = new TestServer(folder)) {
            t.tick(100);
            // The reading stays until the next collection, so thresholds can be set to it exactly.
            double percent = t.plugin.getMemoryMonitor().getUsedPercent();
            Path config = folder.resolve("plugins/BrilaNo/config.yml");
            // The file holds only the two memory keys, so every other key falls back. Warning
            // exactly at the reading and critical one above gives warning with no memory
            // recommendation.
            Files.writeString(config, "thresholds:\n  memory-warning-percent: " + percent
                    + "\n  memory-critical-percent: " + (percent + 1) + "\n");
            t.run("brilano reload");
            AnalysisResult result = t.plugin.getPerformanceAnalyzer().analyze();
            assertEquals("warning", result.memoryStatus());
            assertFalse(result.recommendations().contains(t.text("analysis.rec-memory")));

            // Critical exactly at the reading gives critical and adds rec-memory.
            Files.writeString(config, "thresholds:\n  memory-critical-percent: " + percent + "\n");
            t.run("brilano reload");
            result = t.plugin.getPerformanceAnalyzer().analyze();
            assertEquals("critical", result.memoryStatus());
            assertTrue(result.recommendations().contains(t.text("analysis.rec-memory")));
        }
    }

    @Test
    void entityChunkAndHotChunkLimitsAreCrossedOnlyPastThem() throws Exception {
        TestServer.writeConfig(folder, "monitoring-enabled-by-default: true\n");
        try (TestServer t = new TestServer(folder)) {
            // 99 + 1 items plus 98 chunks of 50 pigs make 5000 entities. The 100 chunks used plus
            // 1900 loaded along z = 100 make 2000. Chunk 0, 0 holds 99. Every value sits at or
            // below its limit, so only rec-ok is given.
            t.spawn(99, EntityType.ITEM, 0, 0);
            t.spawn(1, EntityType.ITEM, -1, -1);
            for (int x = 1; x <= 98; x++) t.spawn(50, EntityType.PIG, x, 0);
            for (int x = 0; x < 1900; x++) t.server.getWorld("world").getChunkAt(x, 100);
            AnalysisResult result = analyzeAfterCollection(t);
            assertEquals(5000, result.totalEntities());
            assertEquals(2000, result.loadedChunks());
            assertEquals(List.of(t.text("analysis.rec-ok")), result.recommendations());

            // One more item gives 5001 entities, 101 of them items, and 100 in chunk 0, 0; one
            // more chunk gives 2001. All three causes appear in that order, so a chunk is hot at
            // 100 while the totals must pass 5000 and 2000.
            t.spawn(1, EntityType.ITEM, 0, 0);
            t.server.getWorld("world").getChunkAt(0, 101);
            result = analyzeAfterCollection(t);
            assertEquals(List.of(
                    t.text("analysis.cause-many-entities", "total", 5001, "items", 101),
                    t.text("analysis.cause-hot-chunk", "world", "world", "chunkX", 0, "chunkZ", 0, "count", 100),
                    t.text("analysis.cause-loaded-chunks", "count", 2001)), result.causes());
        }
    }

    @Test
    void messagesFallBackToRussianRenderUnknownKeysAsThemselvesAndFillPlaceholders() throws Exception {
        // An unknown code falls back to ru, an unknown key renders as the key itself, and the ms
        // placeholder takes 7.
        TestServer.writeConfig(folder, "language: xx\n");
        try (TestServer t = new TestServer(folder)) {
            assertEquals("ru", t.plugin.getMessages().getLanguage());
            assertEquals("no.such.key", t.text("no.such.key"));
            assertEquals("BrilaNo запущен за 7 мс", t.text("log.started", "ms", 7));
        }
    }

    @Test
    void stateTakesTheConfigDefaultOnlyOnTheFirstRun() throws Exception {
        TestServer.writeConfig(folder, "monitoring-enabled-by-default: true\n");
        try (TestServer t = new TestServer(folder)) {
            assertTrue(t.plugin.isMonitoringEnabled());
        }
        // A state.yml without the monitoring key makes the next start read monitoring as off,
        // instead of taking the config default again.
        Files.writeString(folder.resolve("plugins/BrilaNo/state.yml"), "other: 1\n");
        try (TestServer t = new TestServer(folder)) {
            assertFalse(t.plugin.isMonitoringEnabled());
        }
    }

    /** Named as the server's own block entity classes are. */
    static class TileEntityHopper {
        /** Waits through OtherPlugin's code, which is no plug-in's while that plug-in is not loaded. */
        static void await(CountDownLatch latch) {
            OtherPlugin.await(latch);
        }
    }

    /**
     * Profiles a main thread that stays in one frame: it ticks once, which makes it the sampled
     * thread, then waits in the frame while this thread ticks on until 20 samples are taken.
     */
    private static Set<String> categoriesSampledIn(TestServer t, Consumer<CountDownLatch> frame) throws Exception {
        t.run("brilano monitor on");
        t.run("brilano profile on");
        // The latch holds the parked thread in its frame until sampling is done. countDown below
        // frees it, so join returns.
        CountDownLatch release = new CountDownLatch(1);
        Thread main = new Thread(() -> {
            t.tick(1);
            frame.accept(release);
        });
        main.start();
        while (main.getState() != Thread.State.WAITING) Thread.sleep(1);
        // This thread keeps ticking, 1 ms apart and for at most 5000 rounds, until 20 normal
        // samples exist, while the parked thread sits in the frame.
        for (int i = 0; i < 5000 && t.plugin.getStackSampler().getResult().totalNormalSamples() < 20; i++) {
            t.tick(1);
            Thread.sleep(1);
        }
        release.countDown();
        main.join();
        // Only the category names are returned, so a single-entry set means all the samples landed
        // in one category.
        return t.plugin.getStackSampler().getResult().normalDistribution().keySet();
    }

    @Test
    void samplesInATileEntityAreBlockEntitiesAndInAnotherPluginNameIt() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            // With Other not loaded, a frame of a class named like TileEntityHopper is counted as
            // a block entity, even though OtherPlugin's code runs below it.
            assertEquals(Set.of("cat.block_entity"), categoriesSampledIn(t, TileEntityHopper::await));
        }
        Path other = folder.resolve("other");
        Files.createDirectories(other);
        // plugin.yml names OtherPlugin as the main class, so the plugin manager loads it as the
        // plug-in Other.
        Files.writeString(other.resolve("plugin.yml"), "name: Other\nmain: " + OtherPlugin.class.getName() + "\n");
        try (TestServer t = new TestServer(folder)) {
            t.server.getPluginManager().enablePlugin(t.server.getPluginManager().loadPlugin(other.toFile()));
            // Once Other is enabled, samples in its code are named plugin:Other, and the full
            // report names it.
            assertEquals(Set.of("plugin:Other"), categoriesSampledIn(t, OtherPlugin::await));
            assertHas(t.run("brilano report"), t.text("profiling.plugin", "name", "Other"));
        }
    }

    @Test
    void entityMonitorReadsTheTopChunksOfAWorldWhoseNameHoldsAColon() throws Exception {
        TestServer.writeConfig(folder, "monitoring-enabled-by-default: true\n");
        try (TestServer t = new TestServer(folder)) {
            // A colon in the world name must still key both the world stats and the top chunks.
            World world = t.server.createWorld("survival:1");
            // Block -24, 120 is in chunk -2, 7, since -24 >> 4 is -2 and 120 >> 4 is 7.
            for (int i = 0; i < 3; i++) world.spawnEntity(new Location(world, -24, 64, 120), EntityType.SHEEP);
            world.spawnEntity(new Location(world, 0, 64, 0), EntityType.SHEEP);
            t.tick(100);
            assertEquals(4, t.plugin.getEntityMonitor().getWorldStats().get("survival:1").getTotal());
            // Top chunks come largest first: 3 sheep, then 1.
            assertEquals(List.of(new ChunkEntityInfo("survival:1", -2, 7, 3), new ChunkEntityInfo("survival:1", 0, 0, 1)),
                    t.plugin.getEntityMonitor().getTopChunks(5));
        }
    }
}
