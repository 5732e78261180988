// Stand-in for the Paper API, not the real one: the base class of a plug-in's main class, with its
// logger, data folder, config.yml, bundled resources and declared commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    private boolean enabled;

    /** Host's part: called once by the plugin manager that loads this plug-in. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader, List<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(name);
        for (String command : commandNames) {
            commands.put(command.toLowerCase(Locale.ROOT), new PluginCommand());
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Host's part: enabling runs onEnable, disabling onDisable; a call that changes nothing runs neither. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        // A throwing onEnable or onDisable propagates with enabled already changed; Bukkit catches
        // and logs it.
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return name; }
    @Override public final Server getServer() { return server; }
    public final Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }

    /** Null when plugin.yml does not declare the command. */
    public PluginCommand getCommand(String name) {
        // Only declared names match here; Bukkit also finds aliases and the plugin:name form.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A file bundled with the plug-in, or null. */
    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rereads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile());
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not close the bundled config.yml", e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + configFile(), e);
        }
    }

    /** Copies the bundled config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
