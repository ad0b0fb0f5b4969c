// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataHolder: only what xStats calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
