// Stand-in for Bukkit's org.bukkit.command.CommandSender: only what xStats calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

import org.bukkit.permissions.Permissible;

public interface CommandSender extends Audience, Permissible {
    String getName();
}
