// Stand-in for Bukkit's org.bukkit.Keyed: only what xStats calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
