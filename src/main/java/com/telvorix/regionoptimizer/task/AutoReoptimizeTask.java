package com.telvorix.regionoptimizer.task;

import com.telvorix.regionoptimizer.RegionOptimizerPlugin;
import com.telvorix.regionoptimizer.optimizer.OptimizationStats;
import com.telvorix.regionoptimizer.optimizer.RegionOptimizer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Periodic task that auto-reoptimizes region files that have been marked as "dirty"
 * (i.e., had at least one chunk unloaded since the last optimization) and are now
 * fully inactive—no chunks loaded and no recent file modifications.
 *
 * <ul>
 *   <li>Skipped entirely when a manual optimization task is running.</li>
 *   <li>Respects the minimum idle time so it does not immediately begin writing
 *       to files that have just been touched.</li>
 *   <li>Verifies every chunk in the target region is physically unloaded on the
 *       server thread before writing, using the same safety check as manual runs.</li>
 * </ul>
 */
public class AutoReoptimizeTask implements Runnable {

    /** Maximum seconds to wait for a sync chunk-safety check on the server thread. */
    static final long SYNC_CALL_TIMEOUT_SECONDS = 10L;

    private final RegionOptimizerPlugin plugin;
    private final DirtyRegionTracker tracker;
    private final RegionOptimizer optimizer;
    private final long minIdleMs;

    /**
     * @param plugin   the plugin instance
     * @param tracker  tracks which region files need reoptimization
     * @param optimizer the optimizer to run
     * @param minIdleMs minimum ms since last file modification before a region is
     *                  eligible for automatic reoptimization
     */
    public AutoReoptimizeTask(RegionOptimizerPlugin plugin, DirtyRegionTracker tracker,
                               RegionOptimizer optimizer, long minIdleMs) {
        this.plugin = plugin;
        this.tracker = tracker;
        this.optimizer = optimizer;
        this.minIdleMs = minIdleMs;
    }

    @Override
    public void run() {
        // Do not interfere with a running manual / world task
        if (plugin.hasActiveTask()) {
            return;
        }

        // Take a snapshot so we can safely iterate and remove entries
        Set<String> snapshot = new HashSet<>(tracker.getDirtyKeys());
        if (snapshot.isEmpty()) {
            return;
        }

        int processed = 0;
        int deferred = 0;

        for (String key : snapshot) {
            if (plugin.hasActiveTask()) {
                break;
            }

            // Parse "worldName:regionX:regionZ" — split from the right on the last two colons
            int lastColon = key.lastIndexOf(':');
            int prevColon = lastColon > 0 ? key.lastIndexOf(':', lastColon - 1) : -1;
            if (lastColon < 0 || prevColon < 0) {
                tracker.clearKey(key);
                continue;
            }
            String worldName = key.substring(0, prevColon);
            int regX, regZ;
            try {
                regX = Integer.parseInt(key.substring(prevColon + 1, lastColon));
                regZ = Integer.parseInt(key.substring(lastColon + 1));
            } catch (NumberFormatException e) {
                tracker.clearKey(key);
                continue;
            }

            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                tracker.clearKey(key);
                continue;
            }

            File regionFile = new File(world.getWorldFolder(),
                    "region/r." + regX + "." + regZ + ".mca");
            if (!regionFile.exists()) {
                tracker.clearKey(key);
                continue;
            }

            // Skip files that have been modified too recently
            long ageMs = System.currentTimeMillis() - regionFile.lastModified();
            if (ageMs < minIdleMs) {
                deferred++;
                continue;
            }

            // Check that all chunks in the region are truly unloaded right now
            if (!isRegionSafe(world, regX, regZ)) {
                deferred++;
                continue; // leave it dirty — will try again next cycle
            }

            // All checks passed: clear the dirty flag before optimizing so that new
            // unloads during optimization don't get lost
            tracker.clearKey(key);

            OptimizationStats stats = new OptimizationStats();
            boolean ok = optimizer.optimizeRegion(regionFile, stats);
            if (ok) {
                processed++;
                plugin.getLogger().info(String.format(
                        "[RegionOptimizer] Auto-reoptimized %s/%s (%.1f%% reduction, %s saved)",
                        world.getName(), regionFile.getName(),
                        stats.getReductionPercent(), stats.getSavedFormatted()));
            }
        }

        if (processed > 0 || deferred > 0) {
            plugin.getLogger().info("[RegionOptimizer] Auto-reoptimize cycle: "
                    + processed + " reoptimized, " + deferred + " deferred (not yet idle).");
        }
    }

    /**
     * Checks (synchronously on the server thread) that none of the 1024 chunks that
     * form a 32×32 region are currently loaded.
     *
     * @param world the world the region belongs to
     * @param regX  region X coordinate (chunk_x / 32)
     * @param regZ  region Z coordinate (chunk_z / 32)
     * @return {@code true} if no chunks in the region are loaded
     */
    private boolean isRegionSafe(World world, int regX, int regZ) {
        Future<Boolean> check = Bukkit.getScheduler().callSyncMethod(plugin, () -> {
            int startX = regX * 32;
            int startZ = regZ * 32;
            for (int dx = 0; dx < 32; dx++) {
                for (int dz = 0; dz < 32; dz++) {
                    if (world.isChunkLoaded(startX + dx, startZ + dz)) {
                        return false;
                    }
                }
            }
            return true;
        });
        try {
            return check.get(SYNC_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            // If we cannot determine safety, be conservative and skip for now
            plugin.getLogger().warning("[RegionOptimizer] Auto-reoptimize: could not check "
                    + "loaded chunks for r." + regX + "." + regZ + ".mca — skipping.");
            return false;
        }
    }
}
