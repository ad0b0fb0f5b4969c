// Stand-in for Bukkit's org.bukkit.event.world.ChunkLoadEvent: only what xStats calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ChunkLoadEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final World world;
    private final Chunk chunk;

    /**
     * Unlike Bukkit's, the world is passed apart from the chunk, and there is no new-chunk flag.
     */
    public ChunkLoadEvent(World world, Chunk chunk) {
        this.world = world;
        this.chunk = chunk;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return chunk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
