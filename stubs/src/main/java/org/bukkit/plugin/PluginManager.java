// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: only what xStats calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.jetbrains.annotations.Nullable;

public interface PluginManager {
    @Nullable Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    /** Registers the listener's @EventHandler methods with their events' handler lists. */
    void registerEvents(Listener listener, Plugin plugin);

    /** From any thread; each listener's failure is logged, and the others still run. */
    void callEvent(Event event);

    /** @throws IllegalArgumentException if a permission of that name is there already */
    void addPermission(Permission permission);

    void removePermission(String name);

    @Nullable Permission getPermission(String name);
}
