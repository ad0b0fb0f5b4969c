// Stand-in for Bukkit's org.bukkit.Registry: only what xStats calls.
package org.bukkit;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.Nullable;

public interface Registry<T extends Keyed> {
    @Nullable T get(Key key);
}
