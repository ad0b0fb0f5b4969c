// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataContainer: only what xStats calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;
import org.jetbrains.annotations.Nullable;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    <P, C> @Nullable C get(NamespacedKey key, PersistentDataType<P, C> type);
}
