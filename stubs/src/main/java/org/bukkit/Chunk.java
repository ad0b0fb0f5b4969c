// Stand-in for Bukkit's org.bukkit.Chunk: only what xStats calls.
package org.bukkit;

public interface Chunk {
    int getX();

    int getZ();
}
