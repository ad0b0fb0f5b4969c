// Stand-in for Bukkit's org.bukkit.Location: only what xStats calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.Nullable;

public class Location {

    private final World world;
    private double x;
    private double y;
    private double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public @Nullable World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** The block here: its location is floored to whole blocks. */
    public Block getBlock() {
        Location corner = new Location(world, Math.floor(x), Math.floor(y), Math.floor(z));
        // Built here without asking the world, unlike Bukkit, which asks the world for this block.
        return () -> new Location(world, corner.x, corner.y, corner.z);
    }

    /** Moves this location and returns it. */
    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    /** Every chunk of the stand-in's world is loaded. */
    public boolean isChunkLoaded() {
        // True whenever a world is set, while Bukkit asks the world whether this point's chunk is
        // loaded.
        return world != null;
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, double radius) {
        return world.getNearbyEntitiesByType(type, this, radius);
    }
}
