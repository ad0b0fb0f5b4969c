// Stand-in for Bukkit's org.bukkit.OfflinePlayer: only what xStats calls.
package org.bukkit;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public interface OfflinePlayer {
    UUID getUniqueId();

    @Nullable String getName();
}
