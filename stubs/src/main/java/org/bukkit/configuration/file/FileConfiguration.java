// Stand-in for the Paper API, not the real one: settings kept as nested sections and read by
// dotted paths ("a.b" is key b of section a), with another configuration as the defaults of
// whatever this one lacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {
    /** The top section: key to value, a value being a nested section, a list or a scalar. */
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private final Options options = new Options();

    /** Options of a configuration; copyDefaults has its defaults written out with it on save. */
    public static class Options {
        private boolean copyDefaults;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    public Options options() { return options; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** The value at a path, else the default's, else null. */
    private Object get(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) { return getString(path, null); }

    /** A number or a boolean reads as its text too. */
    public String getString(String path, String def) {
        Object value = get(path);
        // A section reads as def here, whereas Bukkit gives the section's text.
        return value == null || value instanceof Map<?, ?> ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    /** Sets the value at a path, making the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map<?, ?>)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        if (value == null) section.remove(keys[keys.length - 1]);
        else section.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Map<String, Object> content = options.copyDefaults && defaults != null ? merge(defaults.root, root) : root;
        Files.writeString(file.toPath(), saveToString(content), StandardCharsets.UTF_8);
    }

    /** The defaults with the values over them, section by section. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        values.forEach((key, value) -> merged.put(key, value instanceof Map<?, ?> && merged.get(key) instanceof Map<?, ?>
                ? merge((Map<String, Object>) merged.get(key), (Map<String, Object>) value) : value));
        return merged;
    }

    protected abstract String saveToString(Map<String, Object> content);
}
