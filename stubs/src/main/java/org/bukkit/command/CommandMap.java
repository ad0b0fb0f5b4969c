// Stand-in for Bukkit's org.bukkit.command.CommandMap: only what xStats calls.
package org.bukkit.command;

import java.util.Map;

public interface CommandMap {
    /** Registers the name, every alias and fallbackPrefix:name, in lower case; false if the name was taken. */
    boolean register(String fallbackPrefix, Command command);

    /** Live: removing an entry unregisters that label. */
    Map<String, Command> getKnownCommands();
}
