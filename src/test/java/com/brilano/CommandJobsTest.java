/*
 * Runs each subcommand end to end. Every test builds a TestServer on a new temporary folder, runs
 * /brilano as the console or a TestPlayer, and checks the replies against the same keys rendered
 * by t.text, so the checks hold in whichever language is loaded. Time passes only through t.tick,
 * which runs the scheduler by hand, so monitors get 100 ticks after monitor on before they are
 * read. try-with-resources shuts each server down, and saved files are read after that.
 */
package com.brilano;

import static com.brilano.TestServer.assertHas;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plug-in, run through /brilano on the stand-in server. */
class CommandJobsTest {
    /**
     * JUnit gives each test its own empty folder, so no config.yml, state.yml or language file
     * carries over between tests.
     */
    @TempDir
    Path folder;

    @Test
    void startExtractsItsFilesAndRegistersTheCommandAndStopStopsTheMonitors() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            assertTrue(t.plugin.isEnabled());
            // Enabling the plugin writes the bundled config.yml and lang/ru.yml into its folder.
            assertTrue(Files.exists(folder.resolve("plugins/BrilaNo/config.yml")));
            assertTrue(Files.exists(folder.resolve("plugins/BrilaNo/lang/ru.yml")));
            assertHas(t.run("brilano help"), t.text("command.help-title"));

            t.run("brilano monitor on");
            t.tick(100);
            assertFalse(t.plugin.getEntityMonitor().getWorldStats().isEmpty());
            // After monitoring has filled the world stats, disabling the plugin and ticking 200
            // more times must leave them empty: stopping clears them and nothing refills them.
            t.server.getPluginManager().disablePlugin(t.plugin);
            t.tick(200);
            assertTrue(t.plugin.getEntityMonitor().getWorldStats().isEmpty());
        }
    }

    @Test
    void fullReportGivesTheCausesAndRecommendations() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            // TPS 12 is below the critical 15, 150 zombies in chunk 3, 4 pass the per-chunk limit
            // of 100, and 45 × 45 = 2025 loaded chunks pass 2000, so each gives its own cause.
            t.server.setTps(12.0, 13.0, 14.0);
            t.spawn(150, EntityType.ZOMBIE, 3, 4);
            for (int x = 0; x < 45; x++) {
                for (int z = 0; z < 45; z++) t.server.getWorld("world").getChunkAt(x, z);
            }
            t.run("brilano monitor on");
            t.tick(100);

            // A bare /brilano runs the full report.
            List<String> report = t.run("brilano");
            assertHas(report, t.text("analysis.cause-tps-critical", "tps", String.format("%.1f", 12.0)));
            assertHas(report, t.text("analysis.cause-hot-chunk", "world", "world", "chunkX", 3, "chunkZ", 4, "count", 150));
            assertHas(report, t.text("analysis.cause-loaded-chunks", "count", 45 * 45));
            assertHas(report, t.text("analysis.rec-check-farms", "chunkX", 3, "chunkZ", 4, "world", "world"));
            assertHas(report, t.text("analysis.rec-view-distance"));
        }
    }

    @Test
    void topicReportsShowTheirReadingsAndTopChunksAreClickableForAPlayer() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            t.server.setTps(19.5, 18.0, 17.0);
            t.server.setAverageTickTime(42.5);
            t.spawn(3, EntityType.COW, 1, 2);
            t.run("brilano monitor on");
            t.tick(100);

            List<String> tps = t.run("brilano tps");
            // The TPS report prints the three averages with one decimal, joined by " / ".
            assertHas(tps, "19.5 / 18.0 / 17.0");
            assertHas(tps, t.text("report.mspt-value", "mspt", String.format("%.1f", 42.5)));
            assertHas(t.run("brilano chunks"), "world: 1");
            // getMaxHeap is in bytes, so dividing by 1024 twice gives the MB the report prints.
            assertHas(t.run("brilano memory"),
                    t.text("report.memory-max", "mb", t.plugin.getMemoryMonitor().getMaxHeap() / 1024 / 1024));

            World world = t.server.getWorld("world");
            TestServer.TestPlayer player = new TestServer.TestPlayer(new Location(world, 0, 65, 0));
            player.run(t.server, "brilano entities");
            // The top chunk line, whose plain text is "  [world] 1, 2: 3", must carry a click that
            // runs the tp command for that chunk.
            Component chunkLine = player.inbox.received.stream()
                    .filter(line -> PlainTextComponentSerializer.plainText().serialize(line).equals("  [world] 1, 2: 3"))
                    .findFirst().orElseThrow();
            assertEquals(ClickEvent.runCommand("/brilano tp world 1 2"), chunkLine.clickEvent());
        }
    }

    @Test
    void monitoringIsSavedAndResumedOnTheNextStart() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            // A new folder starts with monitoring off, so reports are refused until monitor on.
            assertHas(t.run("brilano tps"), t.text("command.monitoring-off"));
            assertHas(t.run("brilano monitor on"), t.text("command.monitor-on"));
        }
        // The toggle is saved to state.yml, and the second start reads it back, so monitoring
        // resumes without a command.
        assertTrue(Files.readString(folder.resolve("plugins/BrilaNo/state.yml")).contains("monitoring-enabled: true"));
        try (TestServer t = new TestServer(folder)) {
            assertTrue(t.plugin.isMonitoringEnabled());
            assertHas(t.run("brilano tps"), t.text("report.tps-title"));
            assertHas(t.run("brilano monitor off"), t.text("command.monitor-off"));
        }
        assertTrue(Files.readString(folder.resolve("plugins/BrilaNo/state.yml")).contains("monitoring-enabled: false"));
    }

    @Test
    void profilingAddsTheDistributionToTheFullReport() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            // Profiling is refused while monitoring is off.
            assertHas(t.run("brilano profile on"), t.text("command.monitoring-off"));
            t.run("brilano monitor on");
            assertHas(t.run("brilano profile on"), t.text("command.profile-on"));
            // The sampler works on a millisecond interval, so the loop ticks and sleeps until 20
            // normal samples exist, giving up after 5000 rounds.
            for (int i = 0; i < 5000 && t.plugin.getStackSampler().getResult().totalNormalSamples() < 20; i++) {
                t.tick(1);
                Thread.sleep(1);
            }
            List<String> report = t.run("brilano report");
            assertHas(report, t.text("report.profiling-normal"));
            assertHas(report, t.text("report.profiling-samples", "count", t.plugin.getStackSampler().getResult().totalNormalSamples()));

            t.run("brilano profile off");
            // After profile off, the full report drops its profiling section.
            assertFalse(t.run("brilano report").contains(t.text("report.section-profiling")));
        }
    }

    @Test
    void tpTakesAPlayerToTheChunkAndRefusesTheConsoleAnUnknownWorldAndBadCoordinates() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            World world = t.server.getWorld("world");
            TestServer.TestPlayer player = new TestServer.TestPlayer(new Location(world, 0, 65, 0));

            // The chunk is given in chunk coordinates, and the player must end up in that very
            // chunk object of the world.
            assertHas(player.run(t.server, "brilano tp world 5 -3"), t.text("command.tp-done", "world", "world", "chunkX", 5, "chunkZ", -3));
            assertSame(world.getChunkAt(5, -3), player.getLocation().getChunk());
            // t.run sends as a non-player sender, which tp refuses.
            assertHas(t.run("brilano tp world 5 -3"), t.text("command.tp-players-only"));
            assertHas(player.run(t.server, "brilano tp nowhere 1 1"), t.text("command.tp-unknown-world", "world", "nowhere"));
            // "1.5" is no int, so parseInt fails.
            assertHas(player.run(t.server, "brilano tp world 1.5 1"), t.text("command.tp-bad-coords"));
        }
    }

    @Test
    void reloadRereadsTheEditedConfig() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            Path config = folder.resolve("plugins/BrilaNo/config.yml");
            // The file is switched from ru to en before the reload, so the English reply proves
            // the reload reread config.yml before answering.
            Files.writeString(config, Files.readString(config).replace("language: ru", "language: en"));
            assertEquals(List.of("BrilaNo settings reloaded"), t.run("brilano reload"));
        }
    }

    @Test
    void langSwitchesAndSavesTheLanguageAndRefusesAnUnsupportedCode() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            // The code matches regardless of case, and the reply is already in the newly chosen
            // language.
            assertEquals(List.of("BrilaNo language: English"), t.run("brilano lang EN"));
            assertTrue(Files.readString(folder.resolve("plugins/BrilaNo/config.yml")).contains("language: en"));
            // "de" is refused with the supported codes, in the current language.
            assertEquals(List.of("Language \"de\" is not supported; the supported ones: ru, en"), t.run("brilano lang de"));
        }
    }

    @Test
    void tabCompletionOffersSubcommandsThenTheirArguments() throws Exception {
        try (TestServer t = new TestServer(folder)) {
            TestServer.Inbox console = new TestServer.Inbox();
            var command = t.plugin.getCommand("brilano");
            // Completion filters by prefix and keeps SUBCOMMANDS order. An empty second word lists
            // all toggles, and tp offers the one world this server has.
            assertEquals(List.of("memory", "monitor"), command.tabComplete(console, "brilano", new String[] {"m"}));
            assertEquals(List.of("on", "off"), command.tabComplete(console, "brilano", new String[] {"profile", ""}));
            assertEquals(List.of("en"), command.tabComplete(console, "brilano", new String[] {"lang", "e"}));
            assertEquals(List.of("world"), command.tabComplete(console, "brilano", new String[] {"tp", ""}));
        }
    }
}
