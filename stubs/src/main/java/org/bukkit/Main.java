// The start of the stand-in Paper server, not the real one. Run in a server folder: it loads each
// jar in ./plugins, enables it, then ticks 20 times a second on this main thread, measuring its
// own ticks for TPS and tick times. Each line typed at the console runs as a command of the
// console sender, on the main thread; "stop" or the end of input disables the plug-ins and exits.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;
    /** How many recent ticks getTickTimes holds. */
    private static final int TICK_HISTORY = 100;

    public static void main(String[] args) throws InterruptedException {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        Logger log = Logger.getLogger("Server");
        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        Server server = new Server(pluginsFolder);
        PluginManager plugins = server.getPluginManager();

        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                log.info("Loading " + jar.getName());
                plugins.enablePlugin(plugins.loadPlugin(jar));
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not load " + jar, e);
            }
        }

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                log.log(Level.WARNING, "Console input failed", e);
            }
            lines.add("stop");
        }, "Console");
        console.setDaemon(true);
        console.start();
        log.info("Done! Type a command such as \"brilano\", or \"stop\".");

        long[] tickTimes = new long[TICK_HISTORY];
        // Ticks per second over the last 1, 5 and 15 minutes, each an exponential moving average
        // of the rate measured every second.
        double[] tps = {20.0, 20.0, 20.0};
        double[] windowSeconds = {60, 300, 900};
        long tick = 0;
        long secondStart = System.nanoTime();
        long nextTick = secondStart;
        while (true) {
            long start = System.nanoTime();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                if (line.trim().equalsIgnoreCase("stop")) {
                    log.info("Stopping the server");
                    server.shutdown();
                    return;
                }
                if (!server.dispatchCommand(server.getConsoleSender(), line)) log.info("Unknown command: " + line.trim());
            }
            server.getScheduler().tick();

            long took = System.nanoTime() - start;
            tickTimes[(int) (tick % TICK_HISTORY)] = took;
            tick++;
            long counted = Math.min(tick, TICK_HISTORY);
            server.setTickTimes(Arrays.copyOf(tickTimes, (int) counted));
            server.setAverageTickTime(Arrays.stream(tickTimes).limit(counted).sum() / (double) counted / 1_000_000.0);
            if (tick % 20 == 0) {
                long now = System.nanoTime();
                double measured = 20 * 1e9 / (now - secondStart);
                secondStart = now;
                for (int i = 0; i < tps.length; i++) {
                    double keep = Math.exp(-1 / windowSeconds[i]);
                    tps[i] = tps[i] * keep + measured * (1 - keep);
                }
                server.setTps(tps[0], tps[1], tps[2]);
            }

            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            // A server that falls behind does not try to catch up with a burst of ticks.
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            else nextTick = System.nanoTime();
        }
    }
}
