// Stand-in for the Paper API, not the real one: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * The same runnable can be scheduled twice here; Bukkit throws once it is scheduled.
     */
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
