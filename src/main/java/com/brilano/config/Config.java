/*
 * Caches the thresholds, intervals and sample limits of config.yml in plain fields; each getter
 * returns the value from the most recent load(). load() must run before the first getter, since
 * until then every field is zero. Each key is read with its own fallback number, given in load().
 * The TPS limits run opposite to the others: a lower TPS is worse, so its warning level sits above
 * its critical one.
 */
package com.brilano.config;

import com.brilano.BrilaNo;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The settings of config.yml that the monitors, the analyzer and the profiler read. load() rereads
 * them from the plugin's configuration, so a reload picks up an edited file; a missing value takes
 * the bundled default.
 */
public class Config {

    private final BrilaNo plugin;

    /**
     * The tests tick the scheduler 100 times, this default, before reading the monitors.
     */
    private int collectionInterval;
    private int historyMinutes;
    /**
     * RulesTest shows TPS 17.0 as warning and 14.2 as critical with these defaults.
     */
    private double tpsWarning;
    private double tpsCritical;
    /**
     * RulesTest shows MSPT 40.0 as ok and 50.0 as warning, so an MSPT must pass a limit, not just
     * reach it.
     */
    private double msptWarning;
    private double msptCritical;
    private int entitiesPerChunkCritical;
    /**
     * RulesTest shows both memory limits counting a reading exactly equal to them.
     */
    private double memoryWarningPercent;
    private double memoryCriticalPercent;
    private int profilingSampleIntervalMs;
    private double profilingSpikeMsptThreshold;
    private int profilingMaxSpikeSamples;
    private int profilingMaxNormalSamples;

    public Config(BrilaNo plugin) {
        this.plugin = plugin;
    }

    /**
     * Each call overwrites every field from the current FileConfiguration, so calling it again
     * after an edit replaces all the values.
     */
    public void load() {
        FileConfiguration cfg = plugin.getConfig();
        collectionInterval = cfg.getInt("collection-interval", 100);
        historyMinutes = cfg.getInt("history-minutes", 10);
        tpsWarning = cfg.getDouble("thresholds.tps-warning", 18.0);
        tpsCritical = cfg.getDouble("thresholds.tps-critical", 15.0);
        msptWarning = cfg.getDouble("thresholds.mspt-warning", 40.0);
        msptCritical = cfg.getDouble("thresholds.mspt-critical", 50.0);
        entitiesPerChunkCritical = cfg.getInt("thresholds.entities-per-chunk-critical", 100);
        memoryWarningPercent = cfg.getDouble("thresholds.memory-warning-percent", 80.0);
        memoryCriticalPercent = cfg.getDouble("thresholds.memory-critical-percent", 90.0);
        profilingSampleIntervalMs = cfg.getInt("profiling.sample-interval-ms", 50);
        profilingSpikeMsptThreshold = cfg.getDouble("profiling.spike-mspt-threshold", 50.0);
        profilingMaxSpikeSamples = cfg.getInt("profiling.max-spike-samples", 10000);
        profilingMaxNormalSamples = cfg.getInt("profiling.max-normal-samples", 10000);
    }

    public int getCollectionInterval() { return collectionInterval; }
    public int getHistoryMinutes() { return historyMinutes; }
    public double getTpsWarning() { return tpsWarning; }
    public double getTpsCritical() { return tpsCritical; }
    public double getMsptWarning() { return msptWarning; }
    public double getMsptCritical() { return msptCritical; }
    public int getEntitiesPerChunkCritical() { return entitiesPerChunkCritical; }
    public double getMemoryWarningPercent() { return memoryWarningPercent; }
    public double getMemoryCriticalPercent() { return memoryCriticalPercent; }
    public int getProfilingSampleIntervalMs() { return profilingSampleIntervalMs; }
    public double getProfilingSpikeMsptThreshold() { return profilingSpikeMsptThreshold; }
    public int getProfilingMaxSpikeSamples() { return profilingMaxSpikeSamples; }
    public int getProfilingMaxNormalSamples() { return profilingMaxNormalSamples; }
}
