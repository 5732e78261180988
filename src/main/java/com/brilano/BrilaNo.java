/*
 * Bootstraps the server performance plugin and owns its shared objects. On enable it loads
 * messages, settings and saved state, builds one of each monitor plus the analyzer, starts
 * monitoring only if the saved flag is on, and wires the brilano command. Other classes reach
 * these objects through the static instance and the getters. Monitoring and profiling are separate
 * switches: startMonitoring leaves the stack sampler alone, while stopMonitoring and onDisable
 * also stop it. Any exception during enable is logged and the plugin disables itself, so later
 * methods guard fields that may still be null.
 */
package com.brilano;

import com.brilano.analysis.PerformanceAnalyzer;
import com.brilano.commands.AnalyserCommand;
import com.brilano.config.Config;
import com.brilano.i18n.Messages;
import com.brilano.monitor.CPUMonitor;
import com.brilano.monitor.ChunkMonitor;
import com.brilano.monitor.EntityMonitor;
import com.brilano.monitor.MemoryMonitor;
import com.brilano.monitor.StackSampler;
import com.brilano.monitor.TickMonitor;
import com.brilano.util.StateManager;

import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

public class BrilaNo extends JavaPlugin {
    /**
     * Set at the start of onEnable and never cleared here, so getInstance returns null only before
     * the first enable.
     */
    private static BrilaNo instance;

    private Config config;
    private Messages messages;
    private StateManager stateManager;

    private TickMonitor tickMonitor;
    private EntityMonitor entityMonitor;
    private ChunkMonitor chunkMonitor;
    private MemoryMonitor memoryMonitor;
    private CPUMonitor cpuMonitor;
    private StackSampler stackSampler;
    private PerformanceAnalyzer performanceAnalyzer;

    @Override
    public void onEnable() {
        // Assigned first so objects constructed below can already reach the plugin through
        // getInstance.
        instance = this;
        long startTime = System.currentTimeMillis();

        try {
            // Writes the bundled config.yml to the data folder only when no file exists yet, so
            // user edits survive restarts.
            saveDefaultConfig();

            // Messages is built first because every log line from here on is looked up through it
            // by key.
            messages = new Messages(this);
            messages.load();
            getLogger().info(messages.get("log.starting"));

            config = new Config(this);
            config.load();

            stateManager = new StateManager(this);
            stateManager.load();

            tickMonitor = new TickMonitor(this);
            entityMonitor = new EntityMonitor(this);
            chunkMonitor = new ChunkMonitor(this);
            memoryMonitor = new MemoryMonitor(this);
            cpuMonitor = new CPUMonitor(this);
            stackSampler = new StackSampler(this);
            performanceAnalyzer = new PerformanceAnalyzer(this);

            if (stateManager.isMonitoringEnabled()) {
                startMonitoring();
                getLogger().info(messages.get("log.monitoring-on"));
            } else {
                getLogger().info(messages.get("log.monitoring-off-hint"));
            }

            AnalyserCommand commandExecutor = new AnalyserCommand(this);
            // getCommand returns null when plugin.yml declares no such command; the resulting
            // exception lands in the catch below and disables the plugin.
            getCommand("brilano").setExecutor(commandExecutor);
            getCommand("brilano").setTabCompleter(commandExecutor);

            long loadTime = System.currentTimeMillis() - startTime;
            getLogger().info(messages.format("log.started", "ms", loadTime));

        } catch (Exception e) {
            // Catching here keeps a half-built plugin from staying enabled; disablePlugin runs
            // onDisable, whose null checks cover fields that were never assigned.
            getLogger().log(Level.SEVERE, "Ошибка при запуске плагина!", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (messages != null) {
            getLogger().info(messages.get("log.stopping"));
        }
        try {
            // Each monitor has its own null check because enable may have failed before
            // constructing it; if one stop throws, the rest are skipped and the catch only logs
            // it.
            if (tickMonitor != null) tickMonitor.stop();
            if (entityMonitor != null) entityMonitor.stop();
            if (chunkMonitor != null) chunkMonitor.stop();
            if (memoryMonitor != null) memoryMonitor.stop();
            if (cpuMonitor != null) cpuMonitor.stop();
            if (stackSampler != null) stackSampler.stop();
            if (messages != null) {
                getLogger().info(messages.get("log.stopped"));
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Ошибка при остановке плагина!", e);
        }
    }

    public void reload() {
        // Reloads only text, settings and state; monitors already running are neither restarted
        // nor stopped, even if the reloaded state flag now differs.
        getLogger().info(messages.get("log.reloading"));

        // reloadConfig drops the cached config.yml and re-reads it from disk before the wrappers
        // below reload.
        reloadConfig();
        messages.load();
        config.load();
        stateManager.load();

        getLogger().info(messages.get("log.reloaded"));
    }

    public void startMonitoring() {
        // The flag is recorded first so isMonitoringEnabled reports true at once; the stack
        // sampler is not started here because profiling has its own switch.
        stateManager.setMonitoringEnabled(true);
        if (tickMonitor != null) tickMonitor.start();
        if (entityMonitor != null) entityMonitor.start();
        if (chunkMonitor != null) chunkMonitor.start();
        if (memoryMonitor != null) memoryMonitor.start();
        if (cpuMonitor != null) cpuMonitor.start();
    }

    public void stopMonitoring() {
        stateManager.setMonitoringEnabled(false);
        if (tickMonitor != null) tickMonitor.stop();
        if (entityMonitor != null) entityMonitor.stop();
        if (chunkMonitor != null) chunkMonitor.stop();
        if (memoryMonitor != null) memoryMonitor.stop();
        if (cpuMonitor != null) cpuMonitor.stop();
        // Stopping monitoring also ends any profiling run begun through startProfiling.
        if (stackSampler != null) stackSampler.stop();
    }

    public void startProfiling() {
        if (stackSampler != null) stackSampler.start();
    }

    public void stopProfiling() {
        if (stackSampler != null) stackSampler.stop();
    }

    public boolean isProfilingActive() {
        // The null check lets this be called after a failed enable without throwing.
        return stackSampler != null && stackSampler.isRunning();
    }

    public boolean isMonitoringEnabled() {
        return stateManager != null && stateManager.isMonitoringEnabled();
    }

    public StateManager getStateManager() {
        return stateManager;
    }

    // Getters
    public static BrilaNo getInstance() { return instance; }
    public Config getPluginConfig() { return config; }
    public Messages getMessages() { return messages; }
    public TickMonitor getTickMonitor() { return tickMonitor; }
    public EntityMonitor getEntityMonitor() { return entityMonitor; }
    public ChunkMonitor getChunkMonitor() { return chunkMonitor; }
    public MemoryMonitor getMemoryMonitor() { return memoryMonitor; }
    public CPUMonitor getCPUMonitor() { return cpuMonitor; }
    public StackSampler getStackSampler() { return stackSampler; }
    public PerformanceAnalyzer getPerformanceAnalyzer() { return performanceAnalyzer; }
}
