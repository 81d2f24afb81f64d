/*
 * Parses /regionoptimize and its tab completion, gated by the regionoptimizer.use permission. The
 * first argument picks a handler, matched case-insensitively. The world handler reads config.yml,
 * builds a ChunkOptimizer, RegionOptimizer and WorldOptimizeTask chain, stores the task in the
 * plugin's single active-task slot, and then schedules it asynchronously. Status and cancel act
 * only on that stored task. Stats only reads file sizes, summing .mca and .mca.bak files in a
 * world's region folder, and changes nothing.
 */
package com.telvorix.regionoptimizer.command;

import com.telvorix.regionoptimizer.RegionOptimizerPlugin;
import com.telvorix.regionoptimizer.optimizer.ChunkOptimizer;
import com.telvorix.regionoptimizer.optimizer.OptimizationStats;
import com.telvorix.regionoptimizer.optimizer.RegionOptimizer;
import com.telvorix.regionoptimizer.task.WorldOptimizeTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Handles the /regionoptimize command and its sub-commands.
 *
 * Usage:
 *   /regionoptimize world <name> [--no-backup]   — optimize all region files in a world
 *   /regionoptimize status                        — show current task status
 *   /regionoptimize cancel                        — cancel the running task
 *   /regionoptimize stats [worldname]             — show region file sizes (dry-run, no changes)
 */
public class OptimizeCommand implements CommandExecutor, TabCompleter {

    /**
     * Used for config reads, the logger, and the shared active-task slot.
     */
    private final RegionOptimizerPlugin plugin;

    public OptimizeCommand(RegionOptimizerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // The permission check runs before argument parsing, so users without permission do not
        // even see the help text.
        if (!sender.hasPermission("regionoptimizer.use")) {
            sender.sendMessage("§cYou don't have permission to use this command.");
            return true;
        }

        // Every branch returns true, so Bukkit never prints the plugin.yml usage message; bad
        // input is answered with the help text instead.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Lowercasing makes "WORLD" and "World" match too; any unknown subcommand falls through to
        // the help text.
        switch (args[0].toLowerCase()) {
            case "world"  -> handleWorld(sender, args);
            case "status" -> handleStatus(sender);
            case "stats"  -> handleStats(sender, args);
            case "cancel" -> handleCancel(sender);
            default       -> sendHelp(sender, label);
        }
        return true;
    }

    // --- /regionoptimize world <name> ----------------------------------------

    private void handleWorld(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /regionoptimize world <worldname> [--no-backup]");
            return;
        }

        // Refuses to start when the plugin reports a task that is still running; a stored task
        // that has finished does not block.
        if (plugin.hasActiveTask()) {
            sender.sendMessage("§cAn optimization task is already running. " +
                    "Use /regionoptimize cancel to stop it first.");
            return;
        }

        String worldName = args[1];
        // Only loaded worlds are found; an unloaded or misspelled name gives null.
        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            sender.sendMessage("§cWorld '§f" + worldName + "§c' not found or not loaded.");
            return;
        }

        boolean noBackup = false;
        // Flags are scanned from index 2 onward in any order and case; unknown extra arguments are
        // ignored.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("--no-backup")) noBackup = true;
        }

        FileConfiguration cfg = plugin.getConfig();

        // Builds the configuration from config.yml defaults, overriding backup policy via command flag
        int compressionLevel  = cfg.getInt("optimization.compression-level", 9);
        boolean removeEmptySections = cfg.getBoolean("optimization.remove-empty-sections", true);
        boolean removeHeightmap = cfg.getBoolean("optimization.remove-heightmap", true);
        // The flag can only turn backups off. With config true and --no-backup the result is
        // false; with config false it stays false whether or not the flag is given.
        boolean createBackups = !noBackup && cfg.getBoolean("optimization.create-backups", true);
        boolean deleteBackupsOnSuccess = cfg.getBoolean("optimization.delete-backups-after-success", false);
        int parallelRegions   = cfg.getInt("parallel-regions", 2);
        int progressInterval  = cfg.getInt("progress-interval-seconds", 10);
        // Minutes are converted to milliseconds: the default of 5 gives 300000.
        long minIdleMs        = cfg.getLong("min-idle-minutes", 5L) * 60_000L;

        ChunkOptimizer chunkOpt = new ChunkOptimizer(compressionLevel, removeEmptySections, removeHeightmap);
        OptimizationStats stats = new OptimizationStats();
        // Unlike the auto-reoptimize path in the plugin, this path honours
        // delete-backups-after-success.
        RegionOptimizer regionOpt = new RegionOptimizer(chunkOpt, createBackups, deleteBackupsOnSuccess, plugin.getLogger());

        WorldOptimizeTask task = new WorldOptimizeTask(plugin, world, regionOpt, stats,
                sender, minIdleMs, parallelRegions, progressInterval);
        // The task is stored before it is scheduled, so status and cancel can see it at once and a
        // second world command is refused.
        plugin.setActiveTask(task);

        sender.sendMessage("§a[RegionOptimizer] Queuing optimization for world '§f" + worldName + "§a'...");
        if (createBackups) {
            sender.sendMessage("§7  Backups: §aenabled §7(use §f--no-backup §7to skip)");
        } else {
            sender.sendMessage("§7  Backups: §cdisabled");
        }
        sender.sendMessage("§7  Compression level: §f" + compressionLevel
                + " §7| Empty section pruning: §f" + removeEmptySections
                + " §7| HeightMap removal: §f" + removeHeightmap);
        sender.sendMessage("§c  ⚠ Do NOT restart the server while optimization is running.");
        sender.sendMessage("§c  ⚠ For best results, run with the world fully unloaded or players offline.");

        // Launches the optimization task on the async thread pool immediately
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    // --- /regionoptimize status ---------------------------------------------

    private void handleStatus(CommandSender sender) {
        WorldOptimizeTask task = plugin.getActiveTask();
        if (task != null && task.isRunning()) {
            sender.sendMessage("§6[RegionOptimizer] §fRunning: " + task.getStatus());
        } else {
            sender.sendMessage("§7[RegionOptimizer] No optimization task is currently running.");
        }
    }

    // --- /regionoptimize cancel ---------------------------------------------

    private void handleCancel(CommandSender sender) {
        WorldOptimizeTask task = plugin.getActiveTask();
        if (task != null && task.isRunning()) {
            // The task is not cleared from the plugin here; hasActiveTask turns false once the
            // task stops reporting that it is running.
            task.cancel();
            sender.sendMessage("§e[RegionOptimizer] Cancellation requested. The current region will finish before stopping.");
        } else {
            sender.sendMessage("§7[RegionOptimizer] No task to cancel.");
        }
    }

    // --- /regionoptimize stats [worldname] ----------------------------------

    private void handleStats(CommandSender sender, String[] args) {
        // The world name is optional: with no name, every loaded world is reported.
        String worldName = args.length >= 2 ? args[1] : null;

        // Shows only a report of the size of existing region files (read-only dry run)
        World world = worldName != null ? Bukkit.getWorld(worldName) : null;
        // A name that was given but does not resolve is an error, which keeps it separate from the
        // no-name case.
        if (worldName != null && world == null) {
            sender.sendMessage("§cWorld '§f" + worldName + "§c' not found or not loaded.");
            return;
        }

        if (world != null) {
            sendRegionStats(sender, world);
        } else {
            // Whole-server summary
            for (World w : Bukkit.getWorlds()) {
                // Gives one summary line per loaded world, in the order Bukkit returns them.
                sendRegionStats(sender, w);
            }
        }
    }

    private void sendRegionStats(CommandSender sender, World world) {
        // Only the "region" subfolder directly under each world folder is inspected.
        File regionDir = new File(world.getWorldFolder(), "region");
        if (!regionDir.isDirectory()) {
            sender.sendMessage("§7  §f" + world.getName() + "§7: no region folder");
            return;
        }

        // listFiles returns null on an I/O error, and that is treated the same as an empty folder.
        // A backup such as r.0.0.mca.bak does not end in ".mca", so backups are never counted
        // here.
        File[] files = regionDir.listFiles((d, n) -> n.endsWith(".mca"));
        if (files == null || files.length == 0) {
            sender.sendMessage("§7  §f" + world.getName() + "§7: 0 region files");
            return;
        }

        long totalBytes = 0;
        // Adds up the on-disk length of each region file, which is read without opening the file.
        for (File f : files) totalBytes += f.length();

        File[] baks = regionDir.listFiles((d, n) -> n.endsWith(".mca.bak"));
        long bakBytes = 0;
        // Backups are summed in a separate pass, and a null listing counts as zero bytes.
        if (baks != null) for (File f : baks) bakBytes += f.length();

        // The backup note is added only when at least one .mca.bak exists. For example, 3 backups
        // totalling 12 MB produce "(+3 backups using …)" after the total.
        sender.sendMessage(String.format("§6[RegionOptimizer] §f%s§6: §f%d §6regions, §f%s §6total%s",
                world.getName(), files.length,
                OptimizationStats.formatBytes(totalBytes),
                baks != null && baks.length > 0
                        ? " §7(+" + baks.length + " backups using " + OptimizationStats.formatBytes(bakBytes) + ")"
                        : ""));
    }

    // --- Help ---------------------------------------------------------------

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("§6§lRegionOptimizer Commands:");
        sender.sendMessage("§f/" + label + " world <name> [--no-backup] §7— Optimize all regions in a world");
        sender.sendMessage("§f/" + label + " status §7— Show current task progress");
        sender.sendMessage("§f/" + label + " stats [worldname] §7— Show region disk usage");
        sender.sendMessage("§f/" + label + " cancel §7— Stop the running task");
        sender.sendMessage("§7Aliases: §f/ro§7, §f/regionopt");
    }

    // --- Tab completion -----------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // Returns an empty list rather than null; with null, Bukkit would fall back to suggesting
        // player names.
        if (!sender.hasPermission("regionoptimizer.use")) return Collections.emptyList();

        if (args.length == 1) {
            return filterStartsWith(Arrays.asList("world", "status", "stats", "cancel"), args[0]);
        }
        // World names are offered for both world and stats, because both take a world name as
        // their second argument.
        if (args.length == 2 && (args[0].equalsIgnoreCase("world") || args[0].equalsIgnoreCase("stats"))) {
            List<String> worldNames = new ArrayList<>();
            for (World w : Bukkit.getWorlds()) worldNames.add(w.getName());
            return filterStartsWith(worldNames, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("world")) {
            // The flag is suggested only as the third argument, although handleWorld accepts it at
            // any position after the name.
            return filterStartsWith(Collections.singletonList("--no-backup"), args[2]);
        }
        return Collections.emptyList();
    }

    private List<String> filterStartsWith(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String s : options) {
            // Matching ignores case but keeps the option's own spelling; an empty prefix matches
            // every option.
            if (s.toLowerCase().startsWith(prefix.toLowerCase())) result.add(s);
        }
        return result;
    }
}
