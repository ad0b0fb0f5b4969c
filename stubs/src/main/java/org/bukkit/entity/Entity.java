// Stand-in for Bukkit's org.bukkit.entity.Entity: only what xStats calls.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.Location;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends PersistentDataHolder {
    /** A copy: changing it doesn't move the entity. */
    Location getLocation();

    void remove();

    void setPersistent(boolean persistent);

    EntityScheduler getScheduler();
}
