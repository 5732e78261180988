// Stand-in for the Paper server, not the real one: its worlds, scheduler, plug-ins and console.
// TPS, average tick time and tick times are plain values that the host sets: the start (Main)
// from its own tick loop, or a test.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private volatile double[] tps = {20.0, 20.0, 20.0};
    private volatile double averageTickTime;
    private volatile long[] tickTimes = new long[0];

    /** A server with one world, "world", whose plug-ins keep their data in pluginsFolder. */
    public Server(File pluginsFolder) {
        pluginManager = new PluginManager(this, pluginsFolder);
        createWorld("world");
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    /** TPS over the last 1, 5 and 15 minutes. */
    public double[] getTPS() { return tps.clone(); }

    /** Milliseconds. */
    public double getAverageTickTime() { return averageTickTime; }

    /** Nanoseconds, one entry a recent tick. */
    public long[] getTickTimes() { return tickTimes.clone(); }

    /** Runs a command line such as "brilano report"; false when no enabled plug-in declares it. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = pluginManager.getCommand(words[0]);
        // Unlike Bukkit, where a found command makes this true whatever its executor returns, an
        // executor's false makes it false here.
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Host's part. */
    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Host's part. */
    public void setTps(double tps1m, double tps5m, double tps15m) {
        this.tps = new double[] {tps1m, tps5m, tps15m};
    }

    /** Host's part: milliseconds. */
    public void setAverageTickTime(double averageTickTime) {
        this.averageTickTime = averageTickTime;
    }

    /** Host's part: nanoseconds. */
    public void setTickTimes(long[] tickTimes) {
        this.tickTimes = tickTimes.clone();
    }

    /** Host's part: disables the plug-ins, the last loaded first, and stops the async pool. */
    public void shutdown() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (int i = plugins.length - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins[i]);
        }
        scheduler.shutdown();
    }
}
