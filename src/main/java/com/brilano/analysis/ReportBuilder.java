/*
 * Renders performance reports to a command sender as Adventure text components. It reads live
 * values from the plugin's monitors through the BrilaNo singleton and localized strings through
 * Messages. sendFullReport takes an analysis result the caller has already computed and sends
 * framed sections in a fixed order, while the shorter public reports (entities, chunks, memory,
 * TPS) read the monitors directly and need no result. Every method sends its lines as it goes
 * rather than building a list. Chunk lines in both the full and the entities report come from
 * makeChunkComponent, which adds click and hover events only for players.
 */
package com.brilano.analysis;

import com.brilano.BrilaNo;
import com.brilano.i18n.Messages;
import com.brilano.monitor.CPUMonitor;
import com.brilano.monitor.ChunkMonitor;
import com.brilano.monitor.EntityMonitor;
import com.brilano.monitor.MemoryMonitor;
import com.brilano.monitor.StackSampler;
import com.brilano.monitor.TickMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Static-only class whose only shared state is the two separator constants.
 */
public class ReportBuilder {

    /**
     * Frame line for the full report. SUB_SEP below is the lighter frame used by the single-topic
     * reports.
     */
    private static final String SEPARATOR = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
    private static final String SUB_SEP = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500";

    /**
     * Monitors are fetched once here and handed to the section methods, so every section reads
     * from the same instances. Profiling and entity data come from the plugin or from result
     * inside their own sections.
     */
    public static void sendFullReport(CommandSender sender, PerformanceAnalyzer.AnalysisResult result) {
        BrilaNo plugin = BrilaNo.getInstance();
        Messages msg = plugin.getMessages();
        TickMonitor tick = plugin.getTickMonitor();
        MemoryMonitor memory = plugin.getMemoryMonitor();
        CPUMonitor cpu = plugin.getCPUMonitor();
        ChunkMonitor chunk = plugin.getChunkMonitor();

        // A new SimpleDateFormat is built on each call because that class is not thread-safe and
        // so must not be shared. The time is formatted in the JVM's default time zone as
        // day.month.year with a 24-hour clock.
        String time = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());

        sender.sendMessage(Component.text(SEPARATOR).color(NamedTextColor.GOLD));
        sender.sendMessage(Component.text(msg.get("report.title")).color(NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        sender.sendMessage(Component.text(SEPARATOR).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.textFormat("report.time", NamedTextColor.GRAY, "time", time));
        sender.sendMessage(Component.empty());

        // Causes and profiling can vanish entirely: causes when the list is empty, profiling when
        // no sampler is present or profiling is off. Every other section always prints its
        // heading.
        sendTpsSection(sender, result, tick, msg);
        sendCausesSection(sender, result, msg);
        sendProfilingSection(sender, plugin, msg);
        sendMemorySection(sender, result, memory, msg);
        sendCpuSection(sender, cpu, msg);
        sendEntitySection(sender, result, msg);
        sendChunkSection(sender, chunk, msg);
        sendRecommendationsSection(sender, result, msg);

        sender.sendMessage(Component.text(SEPARATOR).color(NamedTextColor.GOLD));
    }

    private static void sendTpsSection(CommandSender sender, PerformanceAnalyzer.AnalysisResult result, TickMonitor tick, Messages msg) {
        sender.sendMessage(msg.text("report.section-tps", NamedTextColor.YELLOW));

        // String.format uses the default locale, so the decimal separator may be a comma. For
        // example, averages 19.96, 18.44 and 17.0 become "20.0 / 18.4 / 17.0". MSPT is
        // pre-formatted to one decimal before it is placed into the message's "mspt" placeholder.
        sender.sendMessage(
                Component.text(msg.get("report.tps-line")).color(NamedTextColor.WHITE)
                        .append(Component.text(String.format("%.1f / %.1f / %.1f", tick.getLastTps1m(), tick.getLastTps5m(), tick.getLastTps15m())).color(NamedTextColor.AQUA))
                        .append(Component.text(msg.get("report.mspt-suffix")))
                        .append(Component.text(msg.format("report.mspt-value", "mspt", String.format("%.1f", tick.getLastMspt()))).color(NamedTextColor.AQUA))
        );

        // The two status components come from the analysis result, not the tick monitor, so they
        // reflect the state when the result was computed.
        sender.sendMessage(
                Component.text(msg.get("report.status-line")).color(NamedTextColor.WHITE)
                        .append(msg.statusComponent(result.tpsStatus()))
                        .append(Component.text(msg.get("report.status-tps-suffix")))
                        .append(msg.statusComponent(result.msptStatus()))
                        .append(Component.text(msg.get("report.status-mspt-suffix")))
        );

        sender.sendMessage(Component.empty());
    }

    /**
     * Nothing at all is printed, not even the heading, when the sampler is null or profiling is
     * inactive. When both sample counts are zero, only the heading and a "collecting" note appear.
     * Otherwise each subsection needs at least 20 samples of its kind. With 12 spike and 40 normal
     * samples, only the normal block shows. With both counts between 1 and 19, just the heading
     * and description appear.
     */
    private static void sendProfilingSection(CommandSender sender, BrilaNo plugin, Messages msg) {
        StackSampler sampler = plugin.getStackSampler();
        if (sampler == null || !plugin.isProfilingActive()) return;

        StackSampler.ProfilingResult profiling = sampler.getResult();
        boolean hasSpike = profiling.totalSpikeSamples() != 0;
        boolean hasNormal = profiling.totalNormalSamples() != 0;

        if (!hasSpike && !hasNormal) {
            sender.sendMessage(msg.text("report.section-profiling", NamedTextColor.YELLOW));
            sender.sendMessage(msg.text("report.profiling-collecting", NamedTextColor.GRAY));
            sender.sendMessage(Component.empty());
            return;
        }

        sender.sendMessage(msg.text("report.section-profiling", NamedTextColor.YELLOW));
        sender.sendMessage(msg.text("report.profiling-desc", NamedTextColor.GRAY));
        sender.sendMessage(Component.empty());

        if (profiling.totalSpikeSamples() >= 20) {
            // The cast truncates the configured threshold, so 50.9 is shown as "50".
            int threshold = (int) plugin.getPluginConfig().getProfilingSpikeMsptThreshold();
            sender.sendMessage(msg.textFormat("report.profiling-spike", NamedTextColor.RED, "threshold", String.valueOf(threshold)));
            // Entries are printed in whatever iteration order the distribution map has. No sorting
            // happens here.
            for (var e : profiling.spikeDistribution().entrySet()) {
                sendPercentEntry(sender, msg, e.getKey(), e.getValue());
            }
            // The same scheduler title key is used for both the spike and the normal subsection.
            sendSchedulerPluginsSection(sender, profiling.spikeSchedulerPlugins(), msg.get("report.profiling-scheduler"), msg);
            sender.sendMessage(msg.textFormat("report.profiling-samples", NamedTextColor.DARK_GRAY, "count", profiling.totalSpikeSamples()));
            sender.sendMessage(Component.empty());
        }

        if (profiling.totalNormalSamples() >= 20) {
            sender.sendMessage(msg.text("report.profiling-normal", NamedTextColor.GREEN));
            for (var e : profiling.normalDistribution().entrySet()) {
                sendPercentEntry(sender, msg, e.getKey(), e.getValue());
            }
            sendSchedulerPluginsSection(sender, profiling.normalSchedulerPlugins(), msg.get("report.profiling-scheduler"), msg);
            sender.sendMessage(msg.textFormat("report.profiling-samples", NamedTextColor.DARK_GRAY, "count", profiling.totalNormalSamples()));
        }

        sender.sendMessage(Component.empty());
    }

    /**
     * The percent is formatted to one decimal and placed into the localized prefix, so 12.345
     * becomes "12.3". The raw profiling key is then translated through Messages and appended in
     * aqua.
     */
    private static void sendPercentEntry(CommandSender sender, Messages msg, String key, double percent) {
        sender.sendMessage(
                Component.text(msg.format("report.percent-entry", "percent", String.format("%.1f", percent))).color(NamedTextColor.WHITE)
                        .append(Component.text(msg.translateProfilingKey(key)).color(NamedTextColor.AQUA))
        );
    }

    /**
     * A null or empty map prints nothing, not even the title. Only the first five entries in the
     * map's iteration order are shown, so they are the largest five only if the caller supplies an
     * ordered map. The StackSampler.UNKNOWN sentinel key is replaced by the localized "unknown"
     * label. Values are indented six spaces, so 42.345 shows as "42.3% — ".
     */
    private static void sendSchedulerPluginsSection(CommandSender sender, Map<String, Double> schedulerPlugins, String title, Messages msg) {
        if (schedulerPlugins == null || schedulerPlugins.isEmpty()) return;
        sender.sendMessage(Component.text(title).color(NamedTextColor.GRAY));
        schedulerPlugins.entrySet().stream().limit(5).forEach(e -> {
            String label = StackSampler.UNKNOWN.equals(e.getKey()) ? msg.get("profiling.unknown") : e.getKey();
            sender.sendMessage(
                    Component.text("      " + String.format("%.1f", e.getValue()) + "% — ").color(NamedTextColor.WHITE)
                            .append(Component.text(label).color(NamedTextColor.LIGHT_PURPLE))
            );
        });
    }

    /**
     * With no causes the section is skipped with no heading. Otherwise causes are numbered from 1
     * in list order.
     */
    private static void sendCausesSection(CommandSender sender, PerformanceAnalyzer.AnalysisResult result, Messages msg) {
        if (result.causes().isEmpty()) return;
        sender.sendMessage(msg.text("report.section-causes", NamedTextColor.YELLOW));
        for (int i = 0; i < result.causes().size(); i++) {
            sender.sendMessage(
                    Component.text("  " + (i + 1) + ". ").color(NamedTextColor.GRAY)
                            .append(Component.text(result.causes().get(i)).color(NamedTextColor.WHITE))
            );
        }
        sender.sendMessage(Component.empty());
    }

    /**
     * Bytes become MiB by two integer divisions, which truncate, so 1,610,612,735 bytes shows as
     * 1535. The percent uses %.0f, which rounds half up, so 63.5 shows as "64".
     */
    private static void sendMemorySection(CommandSender sender, PerformanceAnalyzer.AnalysisResult result, MemoryMonitor memory, Messages msg) {
        sender.sendMessage(msg.text("report.section-memory", NamedTextColor.YELLOW));
        long usedMB = result.usedHeap() / 1024 / 1024;
        long maxMB = result.maxHeap() / 1024 / 1024;

        sender.sendMessage(
                Component.text(msg.get("report.heap-line")).color(NamedTextColor.WHITE)
                        .append(Component.text(msg.format("report.heap-value", "used", usedMB, "max", maxMB)).color(NamedTextColor.AQUA))
                        .append(Component.text(" (" + String.format("%.0f", result.memoryPercent()) + "%)"))
        );

        // GC count and time are read from the memory monitor at send time, not from the analysis
        // result. They can therefore be newer than the heap figures above.
        sender.sendMessage(
                msg.textFormat("report.gc-line", NamedTextColor.GRAY, "count", memory.getGcCount(), "time", memory.getGcTime())
        );

        sender.sendMessage(Component.empty());
    }

    private static void sendCpuSection(CommandSender sender, CPUMonitor cpu, Messages msg) {
        sender.sendMessage(msg.text("report.section-cpu", NamedTextColor.YELLOW));
        // Any negative load value is shown as "N/A" instead of a number. For example, -1.0 gives
        // "N/A" and 1.234 gives "1.23".
        double load = cpu.getLoadAverage();
        String loadStr = load >= 0 ? String.format("%.2f", load) : "N/A";

        sender.sendMessage(
                msg.textFormat("report.cpu-load", NamedTextColor.WHITE, "load", loadStr, "cores", cpu.getAvailableProcessors())
        );
        sender.sendMessage(Component.empty());
    }

    private static void sendEntitySection(CommandSender sender, PerformanceAnalyzer.AnalysisResult result, Messages msg) {
        sender.sendMessage(msg.text("report.section-entities", NamedTextColor.YELLOW));

        // One line is printed per world in the result's map order. The item count falls back to 0
        // when the by-type map has no ITEM entry.
        for (Map.Entry<String, EntityMonitor.WorldEntityStats> e : result.worldStats().entrySet()) {
            EntityMonitor.WorldEntityStats stats = e.getValue();
            int total = stats.getTotal();
            int items = stats.getByType().getOrDefault(EntityType.ITEM, 0);

            sender.sendMessage(
                    msg.textFormat("report.entity-world", NamedTextColor.WHITE,
                            "world", e.getKey(), "total", total, "items", items)
            );
        }

        if (!result.topChunks().isEmpty()) {
            sender.sendMessage(msg.text("report.entity-top-chunks", NamedTextColor.GRAY));
            // The sender type is checked once and reused for every chunk line, so only players get
            // clickable teleport lines.
            boolean isPlayer = sender instanceof Player;
            // Math.min caps the output at five chunks and prevents an overrun when the list is
            // shorter. The standalone entities report shows up to ten chunks.
            for (int i = 0; i < Math.min(5, result.topChunks().size()); i++) {
                EntityMonitor.ChunkEntityInfo c = result.topChunks().get(i);
                sender.sendMessage(makeChunkComponent(c, isPlayer, msg));
            }
        }

        sender.sendMessage(Component.empty());
    }

    /**
     * This section always prints, and it only shows the total. The per-world breakdown appears
     * only in sendChunksReport.
     */
    private static void sendChunkSection(CommandSender sender, ChunkMonitor chunk, Messages msg) {
        sender.sendMessage(msg.text("report.section-chunks", NamedTextColor.YELLOW));
        sender.sendMessage(msg.textFormat("report.chunks-loaded", NamedTextColor.WHITE, "count", chunk.getTotalLoadedChunks()));
        sender.sendMessage(msg.text("report.chunks-hint", NamedTextColor.GRAY));
        sender.sendMessage(Component.empty());
    }

    /**
     * The heading is printed even when there are no recommendations. No blank line follows because
     * the full report's closing separator comes next.
     */
    private static void sendRecommendationsSection(CommandSender sender, PerformanceAnalyzer.AnalysisResult result, Messages msg) {
        sender.sendMessage(msg.text("report.section-recommendations", NamedTextColor.YELLOW));
        for (String rec : result.recommendations()) {
            sender.sendMessage(Component.text("  • " + rec).color(NamedTextColor.GREEN));
        }
    }

    /**
     * Unlike the full report, this reads the entity monitor live and asks it for up to ten top
     * chunks. For each world it lists the total and then up to five entity types with the highest
     * counts.
     */
    public static void sendEntitiesReport(CommandSender sender) {
        BrilaNo plugin = BrilaNo.getInstance();
        Messages msg = plugin.getMessages();
        Map<String, EntityMonitor.WorldEntityStats> stats = plugin.getEntityMonitor().getWorldStats();
        List<EntityMonitor.ChunkEntityInfo> topChunks = plugin.getEntityMonitor().getTopChunks(10);

        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.text("report.entities-title", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));

        for (Map.Entry<String, EntityMonitor.WorldEntityStats> e : stats.entrySet()) {
            EntityMonitor.WorldEntityStats s = e.getValue();
            sender.sendMessage(
                    msg.textFormat("report.entities-world-total", NamedTextColor.WHITE, "world", e.getKey(), "total", s.getTotal())
            );

            // The comparator swaps its arguments to sort by count in descending order. For
            // example, ZOMBIE 30, ITEM 120 and COW 8 are listed as ITEM, ZOMBIE, COW.
            List<Map.Entry<EntityType, Integer>> byType = s.getByType().entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .limit(5)
                    .toList();

            for (Map.Entry<EntityType, Integer> entry : byType) {
                // The raw enum constant name is printed, not a localized entity name.
                sender.sendMessage(Component.text("  - " + entry.getKey().name() + ": " + entry.getValue()).color(NamedTextColor.GRAY));
            }
        }

        // The top-chunks heading is printed even when no chunks were returned.
        boolean isPlayer = sender instanceof Player;
        sender.sendMessage(msg.text("report.entities-top-chunks", NamedTextColor.YELLOW));
        for (EntityMonitor.ChunkEntityInfo c : topChunks) {
            sender.sendMessage(makeChunkComponent(c, isPlayer, msg));
        }
    }

    /**
     * Prints the loaded-chunk total, then one line per world in the monitor map's iteration order,
     * then a closing note.
     */
    public static void sendChunksReport(CommandSender sender) {
        BrilaNo plugin = BrilaNo.getInstance();
        Messages msg = plugin.getMessages();
        ChunkMonitor chunk = plugin.getChunkMonitor();

        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.text("report.chunks-title", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.textFormat("report.chunks-loaded", NamedTextColor.WHITE, "count", chunk.getTotalLoadedChunks()));
        sender.sendMessage(msg.text("report.chunks-per-world", NamedTextColor.GRAY));
        for (Map.Entry<String, Integer> e : chunk.getChunksPerWorld().entrySet()) {
            sender.sendMessage(Component.text("  " + e.getKey() + ": " + e.getValue()).color(NamedTextColor.WHITE));
        }
        sender.sendMessage(msg.text("report.chunks-hopper-note", NamedTextColor.DARK_GRAY));
    }

    public static void sendMemoryReport(CommandSender sender) {
        BrilaNo plugin = BrilaNo.getInstance();
        Messages msg = plugin.getMessages();
        MemoryMonitor memory = plugin.getMemoryMonitor();

        long used = memory.getUsedHeap() / 1024 / 1024;
        long max = memory.getMaxHeap() / 1024 / 1024;
        // Free space is computed from the byte values before conversion, and each figure is
        // truncated on its own, so used plus free can be one less than max. For example, max
        // 4,294,967,296 bytes and used 1,049,100,288 bytes give used 1000, free 3095 and max 4096.
        long free = (memory.getMaxHeap() - memory.getUsedHeap()) / 1024 / 1024;

        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.text("report.memory-title", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.textFormat("report.memory-used", NamedTextColor.WHITE, "mb", used));
        sender.sendMessage(msg.textFormat("report.memory-max", NamedTextColor.WHITE, "mb", max));
        sender.sendMessage(msg.textFormat("report.memory-free", NamedTextColor.WHITE, "mb", free));
        // The percent comes from the memory monitor itself and shows one decimal, unlike the full
        // report's rounded whole number.
        sender.sendMessage(msg.textFormat("report.memory-percent", NamedTextColor.WHITE, "percent", String.format("%.1f", memory.getUsedPercent())));
        sender.sendMessage(msg.textFormat("report.gc-line", NamedTextColor.GRAY, "count", memory.getGcCount(), "time", memory.getGcTime()));
    }

    /**
     * Builds one chunk line as "[world] x, z: count". Only when clickable is true does it attach a
     * click that runs "/brilano tp <world> <x> <z>" and a hover hint. Callers pass clickable as
     * "sender is a Player", so console senders get plain text with no click or hover events.
     */
    private static Component makeChunkComponent(EntityMonitor.ChunkEntityInfo c, boolean clickable, Messages msg) {
        String text = "  [" + c.world() + "] " + c.chunkX() + ", " + c.chunkZ() + ": " + c.entityCount();
        Component comp = Component.text(text).color(NamedTextColor.WHITE);
        if (clickable) {
            String cmd = "/brilano tp " + c.world() + " " + c.chunkX() + " " + c.chunkZ();
            comp = comp.clickEvent(ClickEvent.runCommand(cmd))
                    .hoverEvent(HoverEvent.showText(msg.text("report.chunk-hover", NamedTextColor.GRAY)));
        }
        return comp;
    }

    /**
     * The TPS averages are formatted the same way as in the full report. There is no status line,
     * and MSPT gets its own line using the value key directly.
     */
    public static void sendTpsReport(CommandSender sender) {
        BrilaNo plugin = BrilaNo.getInstance();
        Messages msg = plugin.getMessages();
        TickMonitor tick = plugin.getTickMonitor();

        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(msg.text("report.tps-title", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text(SUB_SEP).color(NamedTextColor.GOLD));
        sender.sendMessage(
                Component.text(msg.get("report.tps-line")).color(NamedTextColor.WHITE)
                        .append(Component.text(String.format("%.1f / %.1f / %.1f", tick.getLastTps1m(), tick.getLastTps5m(), tick.getLastTps15m())).color(NamedTextColor.AQUA))
        );
        sender.sendMessage(msg.textFormat("report.mspt-value", NamedTextColor.WHITE, "mspt", String.format("%.1f", tick.getLastMspt())));
    }
}
