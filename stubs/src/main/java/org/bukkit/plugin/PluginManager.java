// Stand-in for the Paper API, not the real one: loads plug-ins from a jar or a classes folder that
// holds a plugin.yml, enables and disables them, and finds the commands they declare.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Server server;
    private final File pluginsFolder;
    private final List<Plugin> plugins = new ArrayList<>();

    public PluginManager(Server server, File pluginsFolder) {
        this.server = server;
        this.pluginsFolder = pluginsFolder;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /**
     * Host's part: reads plugin.yml (name, main, commands), creates the main class and gives it
     * the data folder plugins/&lt;name&gt;. The plug-in is not enabled yet.
     */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException(file + " holds no plugin.yml");
        Map<String, Object> description;
        try (InputStream in = descriptor.openStream()) {
            description = new Yaml().load(in);
        }
        // A missing name reads as "null" here; Bukkit rejects such a plugin.yml.
        String name = String.valueOf(description.get("name"));
        Object commands = description.get("commands");
        JavaPlugin plugin = Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(pluginsFolder, name), loader,
                commands instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).toList() : List.of());
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Its scheduled tasks keep running here; Bukkit cancels them on disable.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /** Host's part: the command of that name of an enabled plug-in, or null. */
    public PluginCommand getCommand(String name) {
        for (Plugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? ((JavaPlugin) plugin).getCommand(name) : null;
            if (command != null) return command;
        }
        return null;
    }
}
