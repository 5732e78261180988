// Stand-in for the Paper API, not the real one: a plug-in as the server and other plug-ins see it.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {
    String getName();

    boolean isEnabled();

    Server getServer();
}
