package com.brilano.i18n;

import com.brilano.BrilaNo;
import com.brilano.monitor.StackSampler;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Lightweight lookup-based message manager. Each supported language ships as a single YAML
 * file in the plugin jar under {@code lang/<code>.yml}; if it is not yet present it is extracted
 * to the plugin data folder (so translations can be hand-tuned by server admins) and parsed.
 * The bundled file of the same language is used as defaults, and keys that are still missing
 * render as the key itself.
 */
public class Messages {

    public static final List<String> SUPPORTED = List.of("ru", "en");

    private final BrilaNo plugin;
    private FileConfiguration lang;
    private String language = "ru";

    public Messages(BrilaNo plugin) {
        this.plugin = plugin;
    }

    /** (Re)load the active language file from disk, using the language set in the config. */
    public void load() {
        // Unset or blank language falls back to ru; the value is trimmed and lower-cased with
        // Locale.ROOT, so " EN " becomes "en" under any default locale.
        language = normalize(plugin.getConfig().getString("language", "ru"));
        // An unsupported code is logged and replaced by ru rather than failing, so load always
        // ends with a language from SUPPORTED.
        if (!SUPPORTED.contains(language)) {
            plugin.getLogger().warning("Unsupported language '" + language + "', falling back to ru");
            language = "ru";
        }
        lang = loadLanguageFile(language);
    }

    /**
     * Returns false and changes nothing for an unsupported code; on success the new language is
     * loaded first, then persisted to the config.
     */
    public boolean setLanguage(String code) {
        String normalized = normalize(code);
        if (!SUPPORTED.contains(normalized)) return false;
        language = normalized;
        lang = loadLanguageFile(language);
        plugin.getConfig().set("language", language);
        plugin.saveConfig();
        return true;
    }

    public String getLanguage() {
        return language;
    }

    /** Get a translated string by key, with no placeholder substitution. */
    public String get(String path) {
        // Before load has run there is no file, so every key renders as itself instead of
        // throwing.
        if (lang == null) return path;
        String value = lang.getString(path);
        return value != null ? value : path;
    }

    /** Get a translated string with {@code {key}} placeholder substitution. */
    public String format(String path, Object... replacements) {
        String text = get(path);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String key = String.valueOf(replacements[i]);
            String value = String.valueOf(replacements[i + 1]);
            // Pairs apply in order, so a value containing a later "{key}" is itself replaced by
            // that later pair.
            text = text.replace("{" + key + "}", value);
        }
        return text;
    }

    public Component text(String path, NamedTextColor color) {
        return Component.text(get(path)).color(color);
    }

    public Component textFormat(String path, NamedTextColor color, Object... replacements) {
        return Component.text(format(path, replacements)).color(color);
    }

    public void send(CommandSender sender, String path, NamedTextColor color) {
        sender.sendMessage(text(path, color));
    }

    public void sendFormat(CommandSender sender, String path, NamedTextColor color, Object... replacements) {
        sender.sendMessage(textFormat(path, color, replacements));
    }

    /** Convenience: build a colored status component from a status key. */
    public Component statusComponent(String statusKey) {
        String path = "status." + statusKey;
        // Any status other than critical or warning, including unknown keys, is shown green.
        return switch (statusKey) {
            case "critical" -> Component.text(get(path)).color(NamedTextColor.RED);
            case "warning" -> Component.text(get(path)).color(NamedTextColor.YELLOW);
            default -> Component.text(get(path)).color(NamedTextColor.GREEN);
        };
    }

    /** Translate a profiling category key (e.g. {@code "plugin:Vault"} or {@code "cat.entity"}). */
    public String translateProfilingKey(String key) {
        if (key == null) return get("profiling.unknown");
        if (key.startsWith(StackSampler.PLUGIN_PREFIX)) {
            return format("profiling.plugin", "name", key.substring(StackSampler.PLUGIN_PREFIX.length()));
        }
        // Category keys double as message paths, so a cat.* constant without a translation shows
        // as the raw key.
        if (key.startsWith("cat.")) return get(key);
        if (StackSampler.UNKNOWN.equals(key)) return get("profiling.unknown");
        // Keys matching no known form are returned untranslated.
        return key;
    }

    private FileConfiguration loadLanguageFile(String code) {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) langDir.mkdirs();
        File langFile = new File(langDir, code + ".yml");
        // An existing file is never overwritten, so admin edits survive reloads; new keys arrive
        // through the in-jar defaults instead.
        if (!langFile.exists()) {
            saveDefaultLang(code, langFile);
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(langFile);
        // Use the bundled in-jar version as defaults, so keys missing from the extracted file still resolve.
        InputStream defaults = plugin.getResource("lang/" + code + ".yml");
        if (defaults != null) {
            FileConfiguration def = YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8));
            cfg.setDefaults(def);
            // copyDefaults makes bundled values visible through getString for keys the extracted
            // file lacks.
            cfg.options().copyDefaults(true);
        }
        return cfg;
    }

    private void saveDefaultLang(String code, File target) {
        String resource = "lang/" + code + ".yml";
        try (InputStream in = plugin.getResource(resource)) {
            // With no bundled resource nothing is written and loading continues, so lookups fall
            // back to the key itself.
            if (in == null) {
                plugin.getLogger().warning("Missing language resource: " + resource);
                return;
            }
            // Files.copy fails if the target exists; the caller only reaches here when it does
            // not.
            Files.copy(in, target.toPath());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to extract " + resource, e);
        }
    }

    private static String normalize(String code) {
        return code == null ? "ru" : code.trim().toLowerCase(Locale.ROOT);
    }
}
