/*
 * Runs the plugin's lifecycle and holds the state that the command handler and the schedulers
 * share. On enable it writes the default config, binds one OptimizeCommand object as both executor
 * and tab completer, and registers the DirtyRegionTracker as an event listener. If the config opts
 * in, it also builds a ChunkOptimizer and RegionOptimizer chain for a repeating asynchronous
 * AutoReoptimizeTask. The volatile activeTask field is the single slot for a world optimization:
 * the command sets it, status and cancel read it, and onDisable cancels whatever task it holds.
 */
package com.telvorix.regionoptimizer;

import com.telvorix.regionoptimizer.command.OptimizeCommand;
import com.telvorix.regionoptimizer.optimizer.ChunkOptimizer;
import com.telvorix.regionoptimizer.optimizer.RegionOptimizer;
import com.telvorix.regionoptimizer.task.AutoReoptimizeTask;
import com.telvorix.regionoptimizer.task.DirtyRegionTracker;
import com.telvorix.regionoptimizer.task.WorldOptimizeTask;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * RegionOptimizer
 *
 * On-demand Anvil region file compressor and cleanup tool.
 * Repacks the .mca region files in a world using a configurable compression level
 * and optionally prunes empty block-data sections and heightmaps.
 *
 * Commands:
 *   /regionoptimize world <name> [--no-backup]  — Optimize all regions in a world
 *   /regionoptimize status                       — Show current task progress
 *   /regionoptimize cancel                       — Cancel the running task
 *   /regionoptimize stats [name]                 — Show current region file sizes (no changes made)
 *
 * Safety:
 *   - Only one optimization task may run at a time.
 *   - Backups are created unless disabled in config or with --no-backup.
 *   - Recommend: run with world unloaded or players offline.
 *
 * Scheduling:
 *   - Optimization runs asynchronously.
 *   - Optional auto-reoptimize scheduler re-queues dirty regions at configurable intervals.
 */
public class RegionOptimizerPlugin extends JavaPlugin {

    /**
     * Assigned in onEnable, so getInstance returns null until the plugin has been enabled.
     */
    private static RegionOptimizerPlugin instance;

    /** Only one WorldOptimizeTask may run at a time. */
    private volatile WorldOptimizeTask activeTask;

    /** Tracks which regions have been modified since the last optimization. */
    private DirtyRegionTracker dirtyRegionTracker;

    /** Bukkit task handle for the optional auto-reoptimize scheduler loop. */
    private BukkitTask autoReoptimizeTask;

    @Override
    public void onEnable() {
        // Set before anything else so that objects created later in this method can already reach
        // the plugin through getInstance.
        instance = this;
        // Writes the bundled config.yml only when no file exists yet, so an edited config is never
        // overwritten; getConfig then falls back to the in-code defaults for any missing keys.
        saveDefaultConfig();

        // Register commands
        OptimizeCommand cmdExecutor = new OptimizeCommand(this);
        PluginCommand command = getCommand("regionoptimize");
        // getCommand returns null when plugin.yml does not declare the command; in that case the
        // plugin logs an error and keeps running without the command, rather than throwing.
        if (command != null) {
            command.setExecutor(cmdExecutor);
            command.setTabCompleter(cmdExecutor);
        } else {
            getLogger().severe("Could not register 'regionoptimize' command! Check plugin.yml.");
        }

        // Register dirty-region tracker
        dirtyRegionTracker = new DirtyRegionTracker();
        // The tracker is registered before the auto-reoptimize check, so it receives events even
        // when the scheduler below is disabled.
        Bukkit.getPluginManager().registerEvents(dirtyRegionTracker, this);

        // Auto-reoptimize scheduler — opt-in via config
        FileConfiguration cfg = getConfig();
        if (cfg.getBoolean("auto-reoptimize.enabled", false)) {
            // Values below 1 are raised to 1 minute, for example 0 or -5 both become 1, so the
            // timer period is never zero.
            int intervalMinutes = Math.max(1, cfg.getInt("auto-reoptimize.interval-minutes", 30));
            // There are 20 ticks per second, so the default of 30 minutes gives 30 * 60 * 20 =
            // 36000 ticks; the long cast stops int overflow for very large intervals.
            long intervalTicks = (long) intervalMinutes * 60L * 20L;
            int compressionLevel = cfg.getInt("optimization.compression-level", 9);
            boolean removeEmptySections = cfg.getBoolean("optimization.remove-empty-sections", true);
            boolean removeHeightmap = cfg.getBoolean("optimization.remove-heightmap", true);
            boolean createBackups = cfg.getBoolean("optimization.create-backups", true);
            // Converts minutes to milliseconds: the default of 5 gives 300000.
            long minIdleMs = cfg.getLong("min-idle-minutes", 5L) * 60_000L;

            ChunkOptimizer chunkOpt = new ChunkOptimizer(compressionLevel, removeEmptySections, removeHeightmap);
            // The third argument is fixed to false here, while the command path passes
            // delete-backups-after-success in that position.
            RegionOptimizer regionOpt = new RegionOptimizer(chunkOpt, createBackups, false, getLogger());

            AutoReoptimizeTask autoTask = new AutoReoptimizeTask(this, dirtyRegionTracker, regionOpt, minIdleMs);
            // The initial delay equals the period, so the first pass runs one full interval after
            // enable and then repeats off the main thread.
            autoReoptimizeTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
                    this, autoTask, intervalTicks, intervalTicks);

            getLogger().info("Auto-reoptimize enabled (interval: " + intervalMinutes + " min).");
        }

        getLogger().info("RegionOptimizer v" + getDescription().getVersion() + " enabled.");
        getLogger().info("Use /regionoptimize world <name> to optimize a world's region files.");
    }

    @Override
    public void onDisable() {
        // Cancel the auto-reoptimize scheduler
        if (autoReoptimizeTask != null) {
            autoReoptimizeTask.cancel();
            // Nulling the handle means a repeated onDisable does not cancel the same task twice.
            autoReoptimizeTask = null;
        }
        // Cancel any running optimization
        if (activeTask != null && activeTask.isRunning()) {
            getLogger().warning("RegionOptimizer is stopping an active optimization task...");
            // After requesting cancellation, the thread sleeps for 500 ms to give the task time to
            // react; an interruption is swallowed and shutdown continues either way.
            activeTask.cancel();
            // Wait briefly for the task to finish or acknowledge cancellation
            try { Thread.sleep(500); } catch (InterruptedException ignored) {}
        }
        getLogger().info("RegionOptimizer disabled.");
    }

    public static RegionOptimizerPlugin getInstance() {
        return instance;
    }

    // ----- Active-task management -------------------------------------------

    public boolean hasActiveTask() {
        // A task that has finished but is still stored in the field counts as not active, so a new
        // world command can start.
        return activeTask != null && activeTask.isRunning();
    }

    public WorldOptimizeTask getActiveTask() {
        return activeTask;
    }

    public void setActiveTask(WorldOptimizeTask task) {
        // Does no running-task check of its own; handleWorld calls hasActiveTask before it calls
        // this.
        this.activeTask = task;
    }

    public void clearActiveTask() {
        this.activeTask = null;
    }

    public DirtyRegionTracker getDirtyRegionTracker() {
        return dirtyRegionTracker;
    }
}
