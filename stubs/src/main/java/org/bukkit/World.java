/*
 * Stand-in for the Bukkit API (not Bukkit itself): a loaded world is a folder of the server folder
 * that holds a level.dat; its loaded chunks are the ones the console's load line named.
 */
package org.bukkit;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class World {

    private final String name;
    private final File folder;
    private final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name, File folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public boolean isChunkLoaded(int x, int z) {
        return loadedChunks.contains(key(x, z));
    }

    public void setChunkLoaded(int x, int z, boolean loaded) {
        if (loaded) loadedChunks.add(key(x, z));
        else loadedChunks.remove(key(x, z));
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
