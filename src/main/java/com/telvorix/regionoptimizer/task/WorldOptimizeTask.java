package com.telvorix.regionoptimizer.task;

import com.telvorix.regionoptimizer.RegionOptimizerPlugin;
import com.telvorix.regionoptimizer.optimizer.OptimizationStats;
import com.telvorix.regionoptimizer.optimizer.RegionOptimizer;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs world-wide optimization on the calling thread, optionally dispatching
 * region files to a fixed-size thread pool.
 *
 * <p>The task iterates over all {@code .mca} files in the world's {@code region/}
 * directory, optionally skipping files modified within the minimum idle time,
 * and runs the optimizer on each file—optionally processing several files
 * concurrently.
 */
public class WorldOptimizeTask implements Runnable {

    private final RegionOptimizerPlugin plugin;
    private final World world;
    private final RegionOptimizer optimizer;
    private final OptimizationStats stats;
    private final CommandSender initiator;
    private final long minIdleMs;
    private final int parallelRegions;
    private final int progressIntervalSeconds;

    /** Set to true when the user cancels. */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /** True while the task is running. */
    private volatile boolean running = false;
    /** Name of the region file currently being processed. */
    private volatile String currentRegion = "";
    /** Total number of regions found at the start of the run. */
    private volatile int totalRegions = 0;

    public WorldOptimizeTask(RegionOptimizerPlugin plugin, World world,
                              RegionOptimizer optimizer, OptimizationStats stats,
                              CommandSender initiator, long minIdleMs, int parallelRegions,
                              int progressIntervalSeconds) {
        this.plugin = plugin;
        this.world = world;
        this.optimizer = optimizer;
        this.stats = stats;
        this.initiator = initiator;
        this.minIdleMs = minIdleMs;
        this.parallelRegions = Math.max(1, parallelRegions);
        this.progressIntervalSeconds = progressIntervalSeconds;
    }

    @Override
    public void run() {
        running = true;
        // Declare outside try/finally so progressTask.cancel() is always callable from
        // the finally block. If run() throws after the timer is scheduled, the timer
        // will be stopped rather than leaking indefinitely.
        BukkitTask progressTask = null;
        try {
            File regionDir = new File(world.getWorldFolder(), "region");
            if (!regionDir.isDirectory()) {
                notifySync("§c[RegionOptimizer] No region folder found for world '"
                        + world.getName() + "'.");
                return;
            }

            File[] mcaFiles = regionDir.listFiles((d, name) -> name.endsWith(".mca"));
            if (mcaFiles == null || mcaFiles.length == 0) {
                notifySync("§e[RegionOptimizer] No .mca files found in world '"
                        + world.getName() + "'.");
                return;
            }
            // Sort for consistent ordering
            Arrays.sort(mcaFiles, Comparator.comparing(File::getName));
            totalRegions = mcaFiles.length;

            notifySync("§a[RegionOptimizer] Starting optimization of §f"
                    + totalRegions + " §aregion(s) in world §f'"
                    + world.getName() + "'§a...");

            // Schedule an asynchronous repeating progress reporter; it is cancelled
            // in the finally block.
            progressTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                    plugin, this::reportProgress,
                    progressIntervalSeconds * 20L, progressIntervalSeconds * 20L);

            // Process regions (optionally in parallel)
            if (parallelRegions <= 1) {
                for (File f : mcaFiles) {
                    if (cancelled.get()) break;
                    processRegion(f);
                }
            } else {
                ExecutorService pool = Executors.newFixedThreadPool(parallelRegions);
                for (File f : mcaFiles) {
                    if (cancelled.get()) break;
                    pool.submit(() -> processRegion(f));
                }
                pool.shutdown();
                try { pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }

            if (cancelled.get()) {
                notifySync("§e[RegionOptimizer] Optimization CANCELLED after "
                        + "§f" + stats.getRegionsProcessed() + "§e region(s).");
            } else {
                String report = buildFinalReport();
                notifyAllOps(report);
            }

        } finally {
            // Always cancel the progress timer before clearing active-task state,
            // so no orphaned repeating timer can leak if anything above throws.
            if (progressTask != null) progressTask.cancel();
            running = false;
            plugin.clearActiveTask();
        }
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    /**
     * Processes a single region file, skipping it if it is too new or if any of
     * its 1024 chunk slots correspond to a chunk that is currently loaded in memory.
     *
     * <p>Writing a region file while the server still holds some of its chunks
     * could race with the server's own reads and writes, so such regions are
     * skipped.
     *
     * @param regionFile the .mca file to process
     */
    private void processRegion(File regionFile) {
        if (cancelled.get()) return;

        // Skip files modified too recently
        if (minIdleMs > 0) {
            long ageMs = System.currentTimeMillis() - regionFile.lastModified();
            if (ageMs < minIdleMs) {
                plugin.getLogger().info("[RegionOptimizer] Skipping recently-modified region: "
                        + regionFile.getName() + " (last modified "
                        + (ageMs / 1000) + "s ago)");
                return;
            }
        }

        // ---- Loaded-chunk skip ----------------------------------------
        // Parse the region coordinates from the filename (r.{regX}.{regZ}.mca)
        // and check every chunk in that 32×32 region on the Bukkit thread.
        // If any is loaded, skip without touching the file.
        if (!isRegionSafeToOptimize(regionFile)) {
            plugin.getLogger().warning("[RegionOptimizer] Skipping " + regionFile.getName()
                    + " — one or more of its chunks are currently loaded by "
                    + "the server. Run with players offline for best results.");
            return;
        }

        currentRegion = regionFile.getName();
        optimizer.optimizeRegion(regionFile, stats);
    }

    /**
     * Returns {@code true} if none of the 1024 chunks that make up an MCA file
     * are currently loaded in memory on the Bukkit thread.
     *
     * <p>Parses the region coordinates from the filename ({@code r.{regX}.{regZ}.mca})
     * and performs the entire 32×32 chunk scan inside a single
     * {@link org.bukkit.scheduler.BukkitScheduler#callSyncMethod} call to minimise
     * synchronisation overhead.  If the file name cannot be parsed the check is
     * skipped and {@code true} is returned.
     *
     * @param regionFile the .mca file to evaluate
     * @return {@code true} when the file is safe to write
     */
    private boolean isRegionSafeToOptimize(File regionFile) {
        // Parse region coords from filename: r.{regX}.{regZ}.mca
        String name = regionFile.getName();
        if (!name.startsWith("r.") || !name.endsWith(".mca")) {
            // Non-standard name — assume safe
            return true;
        }
        // Strip the extension and split: ["r", regX, regZ]
        String[] parts = name.substring(0, name.length() - 4).split("\\.");
        if (parts.length < 3) return true;
        int regX, regZ;
        try {
            regX = Integer.parseInt(parts[1]);
            regZ = Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return true;
        }

        // Scan all 1024 chunks on the Bukkit thread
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
            return check.get(AutoReoptimizeTask.SYNC_CALL_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            plugin.getLogger().warning("[RegionOptimizer] Timed out checking loaded chunks for "
                    + regionFile.getName() + " — skipping to be safe.");
            return false;
        } catch (Exception e) {
            plugin.getLogger().warning("[RegionOptimizer] Could not check loaded chunks for "
                    + regionFile.getName() + ": " + e.getMessage()
                    + " — skipping to be safe.");
            return false;
        }
    }

    private void reportProgress() {
        long processed = stats.getRegionsProcessed() + stats.getRegionsFailed();
        String msg = String.format(
                "§6[RegionOptimizer] Progress: §f%d§6/§f%d §6regions | "
                + "Chunks: §f%d §6optimized | "
                + "Size: §f%s §6→ §f%s §6(§a%.1f%% §6saved) | "
                + "Current: §f%s",
                processed, totalRegions,
                stats.getChunksOptimized(),
                stats.getBeforeFormatted(),
                stats.getAfterFormatted(),
                stats.getReductionPercent(),
                currentRegion);
        notifySync(msg);
    }

    private String buildFinalReport() {
        return String.format(
                "\n§a§l[RegionOptimizer] ✔ Optimization complete for world '§f%s§a§l'!\n"
                + "§7  Regions  : §f%d processed§7, §c%d failed\n"
                + "§7  Chunks   : §f%d optimized§7, §7%d unchanged\n"
                + "§7  Size     : §f%s §7→ §f%s §a(%.1f%% reduction, %s saved)\n"
                + "§7  Empty sections removed : §f%d\n"
                + "§7  HeightMaps removed     : §f%d\n"
                + "§7  Time elapsed           : §f%s",
                world.getName(),
                stats.getRegionsProcessed(), stats.getRegionsFailed(),
                stats.getChunksOptimized(), stats.getChunksSkipped(),
                stats.getBeforeFormatted(), stats.getAfterFormatted(),
                stats.getReductionPercent(), stats.getSavedFormatted(),
                stats.getSectionsRemoved(), stats.getHeightmapsRemoved(),
                stats.getElapsedFormatted());
    }

    /**
     * Sends a message to the initiator on the server thread, or broadcasts it via
     * {@link #notifyAllOps} if the initiating player has gone offline.
     */
    private void notifySync(String message) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (initiator instanceof Player && !((Player) initiator).isOnline()) {
                // Player went offline — broadcast to console and other ops
                notifyAllOps(message);
            } else {
                initiator.sendMessage(message);
            }
        });
    }

    /**
     * Broadcasts a message to all players with {@code regionoptimizer.use} and logs it
     * without colour codes.
     */
    private void notifyAllOps(String message) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Bukkit.broadcast(message, "regionoptimizer.use");
            plugin.getLogger().info(message.replaceAll("§[0-9a-fk-or]", ""));
        });
    }

    // -----------------------------------------------------------------------
    // Public accessors
    // -----------------------------------------------------------------------

    /** Cancels the task. The task will finish the current region then stop. */
    public void cancel() { cancelled.set(true); }

    public boolean isRunning() { return running; }

    public boolean isCancelled() { return cancelled.get(); }

    /** @return human-readable description of the current progress. */
    public String getStatus() {
        long processed = stats.getRegionsProcessed() + stats.getRegionsFailed();
        return String.format("Processing region %d/%d: %s (%.1f%% size reduction so far)",
                processed, totalRegions, currentRegion, stats.getReductionPercent());
    }
}
