// Stand-in for the Paper API, not the real one: a command, as its executor and completer are handed it.
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command carries a name, label, aliases and usage.
 */
public class Command {
}
