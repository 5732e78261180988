// Stand-in for the Paper API, not the real one: whoever runs a command; an Adventure Audience, so
// it takes sendMessage(Component).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * No getName, permissions or sendMessage(String) here, unlike Bukkit's CommandSender.
 */
public interface CommandSender extends Audience {
}
