// Stand-in for the Paper API, not the real one: a command that a plug-in declares in its plugin.yml,
// run through the executor and completer that the plug-in sets.
package org.bukkit.command;

import java.util.List;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Host's part: runs the command; false when no executor is set or the executor says so. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // With no executor set, Bukkit runs the owning plug-in's onCommand; here that gives false.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** Host's part: the completions for the last argument, none without a completer. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
