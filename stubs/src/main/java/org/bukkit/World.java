// Stand-in for Bukkit's org.bukkit.World: only what xStats calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    File getWorldFolder();

    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup);

    /** The entities of a type within a box of the radius around the location (what Location's own method asks). */
    <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location location, double radius);
}
