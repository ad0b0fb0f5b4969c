// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: only what xStats calls.
package org.bukkit.plugin;

import org.jetbrains.annotations.Nullable;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    void unregister(Class<?> service, Object provider);

    /** The provider of the highest priority, or null. */
    <T> @Nullable T load(Class<T> service);
}
