package com.telvorix.regionoptimizer.task;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.ChunkUnloadEvent;

/**
 * Tracks which region files have had at least one chunk unloaded since the last
 * optimization run, making them candidates for automatic reoptimization.
 *
 * <p>It listens to {@link ChunkUnloadEvent} at {@link EventPriority#MONITOR} so it
 * always runs last and never interferes with other plugins that might cancel the event.
 *
 * <p>Only past-unload regions are tracked — a chunk must genuinely unload (i.e., the
 * event must not be cancelled by another plugin) before its region is marked dirty.
 */
public class DirtyRegionTracker implements Listener {

    /**
     * Thread-safe set of dirty region keys.
     * Key format: {@code "worldName:regionX:regionZ"}.
     */
    private final Set<String> dirtyKeys = ConcurrentHashMap.newKeySet();

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Chunk chunk = event.getChunk();
        // Bit-shift by 5 is equivalent to floorDiv(chunkCoord, 32) for all integer inputs
        // including negative ones (arithmetic right-shift floors, unlike truncation)
        markDirty(chunk.getWorld().getName(), chunk.getX() >> 5, chunk.getZ() >> 5);
    }

    /**
     * Marks the given region as dirty (needs reoptimization after all chunks unload).
     *
     * @param worldName world name
     * @param regionX   region X coordinate (chunk_x / 32)
     * @param regionZ   region Z coordinate (chunk_z / 32)
     */
    public void markDirty(String worldName, int regionX, int regionZ) {
        dirtyKeys.add(buildKey(worldName, regionX, regionZ));
    }

    /**
     * Returns an unmodifiable live view of the current dirty keys.
     */
    public Set<String> getDirtyKeys() {
        return Collections.unmodifiableSet(dirtyKeys);
    }

    /**
     * Removes a key from the dirty set (call after optimization completes for that region).
     *
     * @param key the dirty key to clear
     */
    public void clearKey(String key) {
        dirtyKeys.remove(key);
    }

    /**
     * @return {@code true} if there are any pending dirty regions
     */
    public boolean hasDirtyRegions() {
        return !dirtyKeys.isEmpty();
    }

    /**
     * Builds the canonical key for a region.
     *
     * @param worldName world name
     * @param regionX   region X (= chunk_x >> 5)
     * @param regionZ   region Z (= chunk_z >> 5)
     * @return key string
     */
    public static String buildKey(String worldName, int regionX, int regionZ) {
        return worldName + ":" + regionX + ":" + regionZ;
    }
}
