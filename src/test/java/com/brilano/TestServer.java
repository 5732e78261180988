package com.brilano;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * BrilaNo on a stand-in server whose plug-ins live in a folder of the test's, loaded from the
 * built classes and their plugin.yml by the server's plugin manager, as the host loads a jar.
 */
final class TestServer implements AutoCloseable {
    final Server server;
    final BrilaNo plugin;

    TestServer(Path folder) throws Exception {
        server = new Server(folder.resolve("plugins").toFile());
        // Loads the plug-in from the compiled classes and plugin.yml in target/classes, so the
        // build must have run.
        plugin = (BrilaNo) server.getPluginManager().loadPlugin(new File("target/classes"));
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Writes config.yml before the plug-in starts; what it leaves out keeps the bundled default. */
    static void writeConfig(Path folder, String yaml) throws IOException {
        // The same path as the plug-in's data folder, written before the server starts.
        Path file = folder.resolve("plugins/BrilaNo/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.getScheduler().tick();
    }

    /** Spawns count entities of a type in the middle of a chunk of the world "world". */
    void spawn(int count, EntityType type, int chunkX, int chunkZ) {
        for (int i = 0; i < count; i++) {
            // Block chunkX × 16 + 8 is the middle column of the chunk: chunk -1 gives block -8.
            server.getWorld("world").spawnEntity(new Location(server.getWorld("world"), chunkX * 16 + 8, 64, chunkZ * 16 + 8), type);
        }
    }

    /** Runs a command as a sender that is no player, as the console is, and returns the lines it got. */
    List<String> run(String command) {
        Inbox console = new Inbox();
        server.dispatchCommand(console, command);
        return console.lines();
    }

    String text(String key, Object... replacements) {
        // Formats in the current language, so expected text follows a /brilano lang switch.
        return plugin.getMessages().format(key, replacements);
    }

    static void assertHas(List<String> lines, String text) {
        // Matches by substring, so a line may hold more than the text.
        assertTrue(lines.stream().anyMatch(line -> line.contains(text)), "\"" + text + "\" is not in " + lines);
    }

    @Override
    public void close() {
        // Shutdown disables the plug-ins; the state-file tests read what that leaves on disk.
        server.shutdown();
    }

    /** A sender that keeps what it is sent. */
    static class Inbox implements CommandSender {
        final List<Component> received = new ArrayList<>();

        @Override
        public void sendMessage(Component message) {
            received.add(message);
        }

        List<String> lines() {
            return received.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
        }
    }

    /** A player whose client keeps what it is sent. */
    static class TestPlayer extends Player {
        final Inbox inbox = new Inbox();

        TestPlayer(Location location) {
            super(location);
        }

        @Override
        public void sendMessage(Component message) {
            inbox.sendMessage(message);
        }

        List<String> run(Server server, String command) {
            // Cleared so only this command's replies come back.
            inbox.received.clear();
            server.dispatchCommand(this, command);
            return inbox.lines();
        }
    }
}
