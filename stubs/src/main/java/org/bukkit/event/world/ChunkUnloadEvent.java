/*
 * Stand-in for the Bukkit API (not Bukkit itself): fired when a chunk is unloaded.
 */
package org.bukkit.event.world;

import org.bukkit.Chunk;

public class ChunkUnloadEvent {

    private final Chunk chunk;

    public ChunkUnloadEvent(Chunk chunk) {
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
