/*
 * Dispatches the /brilano command: onCommand lowercases the first argument and sends it to a
 * report, a monitoring or profiling toggle, a chunk teleport, a reload, a language change or the
 * help list. It always returns true, so Bukkit never prints the plugin.yml usage itself. Reports
 * are refused while monitoring is off, and profiling can only be switched on while monitoring
 * runs. Every reply is a Messages key, and sendUsage reuses a subcommand's help line as its usage
 * text. onTabComplete offers subcommands first, then toggles, supported languages or world names,
 * filtered by the typed prefix.
 */
package com.brilano.commands;

import com.brilano.BrilaNo;
import com.brilano.analysis.ReportBuilder;
import com.brilano.i18n.Messages;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The /brilano command. Each subcommand hands on to a report of ReportBuilder or to a toggle of
 * the plugin; every reply comes from the language files.
 */
public class AnalyserCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order of the help list and of tab completion. Each name needs a
     * command.help.<name> key, since both the help list and sendUsage look that key up.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "report", "tps", "entities", "chunks", "memory", "monitor", "profile", "tp", "reload", "lang", "help");
    /**
     * These serve both as the only accepted second arguments of monitor and profile and as their
     * completions. The argument is lowercased before it is checked, so "ON" works.
     */
    private static final List<String> TOGGLES = List.of("on", "off");

    private final BrilaNo plugin;

    public AnalyserCommand(BrilaNo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages msg = plugin.getMessages();
        // A bare /brilano shows the full report.
        String sub = args.length == 0 ? "report" : args[0].toLowerCase(Locale.ROOT);
        // Any unknown first argument falls to default, as "help" does, and lists one help line for
        // every entry of SUBCOMMANDS.
        switch (sub) {
            case "report", "tps", "entities", "chunks", "memory" -> sendReport(sender, sub, msg);
            case "monitor", "profile" -> {
                // A missing second argument becomes the empty string, which is not a toggle, so
                // "/brilano monitor" alone shows the usage line.
                String state = args.length > 1 ? args[1].toLowerCase(Locale.ROOT) : "";
                if (!TOGGLES.contains(state)) sendUsage(sender, sub, msg);
                else if (sub.equals("monitor")) toggleMonitoring(sender, state.equals("on"), msg);
                else toggleProfiling(sender, state.equals("on"), msg);
            }
            case "tp" -> teleport(sender, args, msg);
            case "reload" -> {
                // The reload runs before the reply, so the reply already uses the reloaded
                // settings. CommandJobsTest edits the language to en and gets the reply in
                // English.
                plugin.reload();
                msg.send(sender, "command.reloaded", NamedTextColor.GREEN);
            }
            case "lang" -> setLanguage(sender, args, msg);
            default -> {
                msg.send(sender, "command.help-title", NamedTextColor.GOLD);
                for (String name : SUBCOMMANDS) {
                    msg.send(sender, "command.help." + name, NamedTextColor.GRAY);
                }
            }
        }
        return true;
    }

    private void sendReport(CommandSender sender, String sub, Messages msg) {
        // The monitors hold no readings while monitoring is off.
        if (!plugin.isMonitoringEnabled()) {
            msg.send(sender, "command.monitoring-off", NamedTextColor.YELLOW);
            return;
        }
        // sub is one of the five report names here. "report" takes the default branch, which is
        // the only one that calls analyze().
        switch (sub) {
            case "tps" -> ReportBuilder.sendTpsReport(sender);
            case "entities" -> ReportBuilder.sendEntitiesReport(sender);
            case "chunks" -> ReportBuilder.sendChunksReport(sender);
            case "memory" -> ReportBuilder.sendMemoryReport(sender);
            default -> ReportBuilder.sendFullReport(sender, plugin.getPerformanceAnalyzer().analyze());
        }
    }

    private void toggleMonitoring(CommandSender sender, boolean on, Messages msg) {
        if (on) {
            plugin.startMonitoring();
            msg.send(sender, "command.monitor-on", NamedTextColor.GREEN);
        } else {
            plugin.stopMonitoring();
            msg.send(sender, "command.monitor-off", NamedTextColor.YELLOW);
        }
    }

    /**
     * Turning profiling off has no precondition, so it works even after monitoring was stopped.
     * Turning it on is refused while monitoring is off, with the same reply the reports give.
     */
    private void toggleProfiling(CommandSender sender, boolean on, Messages msg) {
        if (!on) {
            plugin.stopProfiling();
            msg.send(sender, "command.profile-off", NamedTextColor.YELLOW);
        } else if (!plugin.isMonitoringEnabled()) {
            msg.send(sender, "command.monitoring-off", NamedTextColor.YELLOW);
        } else {
            plugin.startProfiling();
            msg.send(sender, "command.profile-on", NamedTextColor.GREEN);
        }
    }

    /** Takes a player to the middle of a chunk, one block above its highest block. */
    private void teleport(CommandSender sender, String[] args, Messages msg) {
        // The console cannot be moved, so only a Player sender goes on; the pattern binds it for
        // the teleport below.
        if (!(sender instanceof Player player)) {
            msg.send(sender, "command.tp-players-only", NamedTextColor.RED);
            return;
        }
        // args must hold "tp", a world name, chunk x and chunk z.
        if (args.length < 4) {
            sendUsage(sender, "tp", msg);
            return;
        }
        World world = plugin.getServer().getWorld(args[1]);
        if (world == null) {
            msg.sendFormat(sender, "command.tp-unknown-world", NamedTextColor.RED, "world", args[1]);
            return;
        }
        int chunkX;
        int chunkZ;
        // Both values must be whole numbers. "1.5" or a value out of int range throws
        // NumberFormatException, and the player is not moved.
        try {
            chunkX = Integer.parseInt(args[2]);
            chunkZ = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            msg.send(sender, "command.tp-bad-coords", NamedTextColor.RED);
            return;
        }
        // A chunk is 16 blocks wide, so shifting left by 4 gives its first block and adding 8
        // gives its middle. For chunk 5, -3 this gives x = 80 + 8 = 88 and z = -48 + 8 = -40.
        int x = (chunkX << 4) + 8;
        int z = (chunkZ << 4) + 8;
        // Adding 0.5 centres the player on block 88, -40 rather than its corner. The height is one
        // above the highest block there, so the player lands on top of it.
        player.teleport(new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5));
        msg.sendFormat(sender, "command.tp-done", NamedTextColor.GREEN,
                "world", world.getName(), "chunkX", chunkX, "chunkZ", chunkZ);
    }

    private void setLanguage(CommandSender sender, String[] args, Messages msg) {
        if (args.length < 2) {
            sendUsage(sender, "lang", msg);
        } else if (msg.setLanguage(args[1])) {
            // The reply is already in the new language.
            msg.send(sender, "command.lang-changed", NamedTextColor.GREEN);
        } else {
            // The refusal lists Messages.SUPPORTED joined by ", ", for example "ru, en".
            msg.sendFormat(sender, "command.lang-unsupported", NamedTextColor.RED,
                    "code", args[1], "supported", String.join(", ", Messages.SUPPORTED));
        }
    }

    private void sendUsage(CommandSender sender, String sub, Messages msg) {
        msg.sendFormat(sender, "command.usage", NamedTextColor.RED, "usage", msg.get("command.help." + sub));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args holds the words typed so far, the last one possibly empty. Length 1 completes the
        // subcommand, length 2 its first argument, and later words get no suggestions.
        List<String> options = switch (args.length) {
            case 1 -> SUBCOMMANDS;
            case 2 -> switch (args[0].toLowerCase(Locale.ROOT)) {
                case "monitor", "profile" -> TOGGLES;
                case "lang" -> Messages.SUPPORTED;
                // World names are read on each call, so a world created after startup is offered
                // too.
                case "tp" -> plugin.getServer().getWorlds().stream().map(World::getName).toList();
                default -> List.of();
            };
            default -> List.of();
        };
        // Both sides are lowercased and the order of options is kept. "m" gives memory and
        // monitor, and an empty last word matches every option.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }
}
