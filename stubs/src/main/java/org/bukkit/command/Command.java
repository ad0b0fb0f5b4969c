// Stand-in for Bukkit's org.bukkit.command.Command: only what xStats calls.
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private final String description;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description;
        this.usageMessage = usageMessage;
        this.aliases = List.copyOf(aliases);
    }

    /** The server checks no permission: the command does. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always empty here, while Bukkit's default suggests the names of online players that
        // match the last argument.
        return List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usageMessage;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
