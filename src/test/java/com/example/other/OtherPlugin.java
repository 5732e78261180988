package com.example.other;

import java.util.concurrent.CountDownLatch;

import org.bukkit.plugin.java.JavaPlugin;

/** Another plug-in on the server, in a package of its own. */
public class OtherPlugin extends JavaPlugin {
    /** Blocks the calling thread in this plug-in's code until the latch opens. */
    public static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees it after the early return.
            Thread.currentThread().interrupt();
        }
    }
}
