/*
 * Drives the plugin end to end through ConsoleServer. Each test writes worlds and region files
 * with TestRegions and may also write config.yml. It then starts the server so the plugin enables
 * with that config, types console lines and reads the printed output. Optimization runs in the
 * background, so tests poll the output or hasActiveTask with waitFor rather than asserting right
 * after a command, then inspect region files and their .bak copies. After each test the server is
 * stopped, which disables its plugins and shuts down its scheduler.
 */
package com.telvorix.regionoptimizer;

import static com.telvorix.regionoptimizer.TestRegions.levels;
import static com.telvorix.regionoptimizer.TestRegions.writeRegion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.telvorix.regionoptimizer.nbt.NBTTagCompound;
import com.telvorix.standin.ConsoleServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the plugin, loaded and driven by the stand-in console server as a user would. */
class PluginJobsTest {

    @TempDir
    File dir;

    /**
     * Console messages and plugin logs both land in this buffer, which line and waitFor read back
     * as text.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleServer server;
    private RegionOptimizerPlugin plugin;

    /** Starts the server (1 ms ticks, so a 1-minute timer runs every 1.2 s) and loads the plugin. */
    private void start() throws Exception {
        // The server takes each folder under dir holding a level.dat as a world, so regions must
        // be written before start is called.
        server = new ConsoleServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8), 1);
        // The test class loader holds the plugin.yml, so the plugin is loaded from the test
        // classpath rather than from a jar.
        plugin = (RegionOptimizerPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    private void config(String yaml) throws IOException {
        File data = new File(dir, "plugins/RegionOptimizer");
        data.mkdirs();
        // Written before start so the plugin reads these settings when it is enabled.
        Files.writeString(new File(data, "config.yml").toPath(), yaml);
    }

    private String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs a console line and returns what it printed. */
    private String line(String line) {
        int from = output().length();
        server.handleLine(line);
        return output().substring(from);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out; output:\n" + output());
            Thread.sleep(10);
        }
    }

    private void waitFor(String text) throws InterruptedException {
        waitFor(() -> output().contains(text));
    }

    @AfterEach
    void stop() {
        // Null when a test has already stopped the server itself, so its plugins are not disabled
        // twice.
        if (server != null) server.stop();
    }

    @Test
    void enableWritesDefaultConfigAndLogsVersionThenDisableLogs() throws Exception {
        start();
        String config = Files.readString(new File(dir, "plugins/RegionOptimizer/config.yml").toPath());
        assertTrue(config.contains("compression-level: 9"), config);
        assertTrue(output().contains("RegionOptimizer v1.0.0 enabled."), output());
        assertFalse(output().contains("Auto-reoptimize enabled"), output());
        // Stopping here rather than in the hook lets the test see the disable message, and
        // clearing server keeps the hook from stopping it again.
        server.stop();
        server = null;
        assertTrue(output().contains("RegionOptimizer disabled."), output());
    }

    @Test
    void worldOptimizesEveryRegionKeepingBackupsUnlessNoBackup() throws Exception {
        File a = writeRegion(new File(dir, "a"), "r.0.0.mca", 3);
        File a2 = writeRegion(new File(dir, "a"), "r.-1.0.mca", 2);
        File b = writeRegion(new File(dir, "b"), "r.0.0.mca", 1);
        start();

        assertTrue(line("ro world a").contains("Backups: enabled"));
        waitFor("Optimization complete for world 'a'");
        assertTrue(output().contains("Regions  : 2 processed, 0 failed"), output());
        // World a holds 3 + 2 = 5 chunks with three empty sections each, so 15 are removed.
        assertTrue(output().contains("Empty sections removed : 15"), output());
        assertTrue(new File(a.getPath() + ".bak").isFile());
        assertTrue(new File(a2.getPath() + ".bak").isFile());
        for (NBTTagCompound level : levels(a)) {
            assertFalse(level.hasKey("HeightMap"));
            // Of each chunk's five sections only the two filled ones remain.
            assertEquals(2, level.getList("Sections").size());
        }
        // A second world command while a task runs is refused as already running, so the first
        // must finish.
        waitFor(() -> !plugin.hasActiveTask());

        assertTrue(line("regionoptimize world b --NO-BACKUP").contains("Backups: disabled"));
        waitFor("Optimization complete for world 'b'");
        assertFalse(new File(b.getPath() + ".bak").exists());
        assertEquals(2, levels(b).get(0).getList("Sections").size());
    }

    @Test
    void worldSkipsRecentlyModifiedRegionsAndRegionsWithALoadedChunk() throws Exception {
        File recent = writeRegion(new File(dir, "w"), "r.0.0.mca", 1);
        // writeRegion backdates files by an hour, so this one alone counts as recently modified.
        recent.setLastModified(System.currentTimeMillis());
        File loaded = writeRegion(new File(dir, "w"), "r.1.-1.mca", 1);
        start();
        // Chunk (40, -3) falls in region (1, -1) because 40 >> 5 = 1 and -3 >> 5 = -1.
        line("load w 40 -3");

        line("ro world w");
        waitFor("Optimization complete for world 'w'");
        assertTrue(output().contains("Skipping recently-modified region: r.0.0.mca"), output());
        assertTrue(output().contains("Skipping r.1.-1.mca — one or more of its chunks are currently loaded"), output());
        assertTrue(output().contains("Regions  : 0 processed"), output());
        assertTrue(levels(recent).get(0).hasKey("HeightMap"));
        assertTrue(levels(loaded).get(0).hasKey("HeightMap"));
        assertFalse(new File(loaded.getPath() + ".bak").exists());
    }

    @Test
    void worldKeepsSectionsAndHeightMapWhenTheConfigTurnsPruningOff() throws Exception {
        File region = writeRegion(new File(dir, "w"), "r.0.0.mca", 1);
        config("optimization:\n  remove-empty-sections: false\n  remove-heightmap: false\n");
        start();

        assertTrue(line("ro world w").contains("Empty section pruning: false | HeightMap removal: false"));
        waitFor("Optimization complete for world 'w'");
        NBTTagCompound level = levels(region).get(0);
        assertTrue(level.hasKey("HeightMap"));
        // With both switches off all five sections survive: two filled and three empty.
        assertEquals(5, level.getList("Sections").size());
    }

    @Test
    void worldNamesAnUnknownWorld() throws Exception {
        start();
        assertTrue(line("ro world nosuch").contains("World 'nosuch' not found or not loaded."));
        assertTrue(line("ro world").contains("Usage: /regionoptimize world <worldname>"));
    }

    @Test
    void statusAndCancelActOnTheRunningTask() throws Exception {
        writeRegion(new File(dir, "w"), "r.0.0.mca", 1);
        File second = writeRegion(new File(dir, "w"), "r.0.1.mca", 1);
        // One region at a time, so a cancel while the first region waits must keep the second one
        // untouched.
        config("parallel-regions: 1\n");
        start();
        // Holds the main thread, so the task waits in its loaded-chunk check of the first region.
        CountDownLatch release = new CountDownLatch(1);
        // The scheduler's main thread runs this until the latch opens, so any main-thread step of
        // the task queues behind it.
        server.getScheduler().runTask(plugin, () -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });

        line("ro world w");
        waitFor(plugin::hasActiveTask);
        // No region has finished while the main thread is held, so the count still reads 0.
        assertTrue(line("ro status").contains("Running: Processing region 0/"), output());
        assertTrue(line("ro world w").contains("already running"));
        assertTrue(line("ro cancel").contains("Cancellation requested."));
        // Releasing only after the cancel lets the held check run, and the task then sees the
        // request.
        release.countDown();
        // The cancel may land before or while the first region is checked: that one at most is done.
        waitFor("Optimization CANCELLED after ");
        assertFalse(new File(second.getPath() + ".bak").exists());
        waitFor(() -> !plugin.hasActiveTask());
        assertTrue(line("ro status").contains("No optimization task is currently running."));
        assertTrue(line("ro cancel").contains("No task to cancel."));
    }

    @Test
    void statsCountsRegionsAndBackupsOfOneOrEveryWorld() throws Exception {
        File region = writeRegion(new File(dir, "a"), "r.0.0.mca", 1);
        writeRegion(new File(dir, "a"), "r.1.0.mca", 1);
        Files.copy(region.toPath(), new File(region.getPath() + ".bak").toPath());
        new File(dir, "empty").mkdirs();
        new File(dir, "empty/level.dat").createNewFile();
        long modified = region.lastModified();
        start();

        // Two one-chunk regions total 24.0 KB, so each file is 12.0 KB, which is also the size of
        // the one copied backup.
        assertTrue(line("ro stats a").contains("a: 2 regions, 24.0 KB total (+1 backups using 12.0 KB)"), output());
        String all = line("ro stats");
        // A world folder with level.dat but no region folder is reported rather than skipped.
        assertTrue(all.contains("a: 2 regions") && all.contains("empty: no region folder"), all);
        assertTrue(line("ro stats nosuch").contains("World 'nosuch' not found"));
        // An unchanged modification time shows stats only reads the files.
        assertEquals(modified, region.lastModified());
    }

    @Test
    void helpForNoOrUnknownSubCommandAndRefusalWithoutPermission() throws Exception {
        start();
        assertTrue(line("ro").contains("RegionOptimizer Commands:"));
        // A leading slash, the regionopt alias and an unknown sub-command still lead to the help
        // text.
        assertTrue(line("/regionopt bogus").contains("/regionopt status — Show current task progress"));

        StringBuilder said = new StringBuilder();
        CommandSender player = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                said.append(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return false;
            }
        };
        server.dispatch(player, "ro stats");
        // Only the console strips colour codes, so the player's message keeps its § prefix.
        assertEquals("§cYou don't have permission to use this command.", said.toString());
        assertTrue(server.complete(player, "ro ").isEmpty());
    }

    @Test
    void tabCompletesSubCommandsWorldsAndTheFlag() throws Exception {
        writeRegion(new File(dir, "alpha"), "r.0.0.mca", 1);
        writeRegion(new File(dir, "beta"), "r.0.0.mca", 1);
        start();
        // Completion matches the typed prefix, so s gives both status and stats.
        assertEquals("status stats\n", line("complete ro s"));
        // The trailing space leaves an empty last argument, which matches every world name.
        assertEquals("alpha beta\n", line("complete ro stats "));
        assertEquals("beta\n", line("complete ro world B"));
        assertEquals("--no-backup\n", line("complete ro world alpha -"));
        // An empty list prints as just a newline, so status offers nothing for a further argument.
        assertEquals("\n", line("complete ro status x"));
    }

    @Test
    void autoReoptimizeOptimizesADirtyRegionOnceNoChunkOfItIsLoaded() throws Exception {
        File region = writeRegion(new File(dir, "w"), "r.0.0.mca", 1);
        // min-idle-minutes 0 removes any idle requirement, so only loaded chunks can hold the
        // region back.
        config("min-idle-minutes: 0\nauto-reoptimize:\n  enabled: true\n  interval-minutes: 1\n");
        start();
        assertTrue(output().contains("Auto-reoptimize enabled (interval: 1 min)."), output());

        line("load w 1 1");
        // Unloading chunk (0, 0) fires ChunkUnloadEvent for region r.0.0, while chunk (1, 1) of
        // the same region stays loaded.
        line("unload w 0 0");
        waitFor("Auto-reoptimize cycle: 0 reoptimized, 1 deferred");
        assertTrue(levels(region).get(0).hasKey("HeightMap"));

        // With its last loaded chunk gone, the next cycle can rewrite the region.
        line("unload w 1 1");
        waitFor("Auto-reoptimized w/r.0.0.mca");
        assertFalse(levels(region).get(0).hasKey("HeightMap"));
        assertTrue(new File(region.getPath() + ".bak").isFile());
    }
}
