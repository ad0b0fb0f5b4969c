// Stand-in for Bukkit's org.bukkit.block.Block: only what xStats calls.
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    /** The block's corner: whole-number coordinates. */
    Location getLocation();
}
