/*
 * Keeps a single monitoring on/off flag in state.yml inside the plugin's data folder. load reads
 * the flag, or on first run takes the config default and writes it out. setMonitoringEnabled saves
 * immediately. Until load runs, the flag is the field's default of false.
 */
package com.brilano.util;

import com.brilano.BrilaNo;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists server-side runtime toggles (e.g. whether periodic monitoring is enabled).
 */
public class StateManager {

    private static final String FILE_NAME = "state.yml";
    private static final String KEY_MONITORING = "monitoring-enabled";

    private final BrilaNo plugin;
    private final File stateFile;

    private volatile boolean monitoringEnabled;

    public StateManager(BrilaNo plugin) {
        this.plugin = plugin;
        this.stateFile = new File(plugin.getDataFolder(), FILE_NAME);
    }

    public void load() {
        if (!stateFile.exists()) {
            // First run: use the config default, then persist it.
            this.monitoringEnabled = plugin.getConfig().getBoolean("monitoring-enabled-by-default", false);
            save();
            return;
        }

        FileConfiguration cfg = YamlConfiguration.loadConfiguration(stateFile);
        // A file without the key yields false.
        this.monitoringEnabled = cfg.getBoolean(KEY_MONITORING, false);
    }

    public void save() {
        try {
            if (!plugin.getDataFolder().exists()) {
                // Ensures the data folder exists before writing the file.
                plugin.getDataFolder().mkdirs();
            }
            // A fresh configuration is built each time, so the saved file holds only this key.
            FileConfiguration cfg = new YamlConfiguration();
            cfg.set(KEY_MONITORING, monitoringEnabled);
            cfg.save(stateFile);
        } catch (IOException e) {
            // Write failures are logged, not thrown, and the in-memory value stays as set.
            plugin.getLogger().log(Level.WARNING, plugin.getMessages().get("log.state-save-error"), e);
        }
    }

    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }

    public void setMonitoringEnabled(boolean enabled) {
        this.monitoringEnabled = enabled;
        save();
    }
}
