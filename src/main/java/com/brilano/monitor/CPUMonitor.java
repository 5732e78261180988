package com.brilano.monitor;

import com.brilano.BrilaNo;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Collects CPU system load via {@link OperatingSystemMXBean#getSystemLoadAverage()},
 * falling back to the com.sun.management extension's CPU load (scaled by core count)
 * when the standard load average is not available.
 */
public class CPUMonitor {

    private final BrilaNo plugin;
    private BukkitTask task;

    /** Most recent system load average. -1 if not available on this platform. */
    private volatile double loadAverage = -1.0;

    /** Number of available CPU cores. */
    private volatile int availableProcessors = 0;

    public CPUMonitor(BrilaNo plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Calling start twice keeps the first task instead of scheduling a second one.
        if (task != null) return;
        // The interval is in ticks and serves as both the initial delay and the period.
        int interval = plugin.getPluginConfig().getCollectionInterval();
        task = new BukkitRunnable() {
            @Override
            public void run() {
                collect();
            }
        }.runTaskTimer(plugin, interval, interval);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void collect() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            this.availableProcessors = osBean.getAvailableProcessors();
            this.loadAverage = osBean.getSystemLoadAverage();

            // On some platforms the standard API returns a negative value; try the Sun extension instead.
            if (loadAverage < 0) {
                try {
                    com.sun.management.OperatingSystemMXBean sunOsBean = (com.sun.management.OperatingSystemMXBean) osBean;
                    // getCpuLoad is a 0..1 fraction for the whole system; multiplying by core
                    // count puts it on the load-average scale, e.g. 0.5 on 8 cores gives 4.0. If
                    // it is also negative, loadAverage stays negative.
                    double cpuLoad = sunOsBean.getCpuLoad();
                    if (cpuLoad >= 0) {
                        this.loadAverage = cpuLoad * availableProcessors;
                    }
                } catch (Exception ignored) {
                    // Sun extension not available
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning(
                    plugin.getMessages().format("log.monitor-error", "monitor", "CPUMonitor", "message", e.getMessage()));
        }
    }

    public double getLoadAverage() { return loadAverage; }
    public int getAvailableProcessors() { return availableProcessors; }
}
