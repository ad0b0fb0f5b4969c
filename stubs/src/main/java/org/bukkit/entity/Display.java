// Stand-in for Bukkit's org.bukkit.entity.Display: only what xStats calls.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
