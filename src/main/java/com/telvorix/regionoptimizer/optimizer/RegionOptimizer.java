/*
 * Processes one region file in place: it reads the chunks, optimizes each one, writes them back
 * and re-reads the file as a check, with an optional backup copy restored on failure. Each chunk
 * goes through the shared ChunkOptimizer, and the returned entry, whether original or rebuilt, is
 * kept in input order. Per-chunk and per-region counts go into the caller's OptimizationStats, but
 * byte totals are added only for regions that pass verification. The finally block deletes the
 * backup only after success, and only when configured to.
 */
package com.telvorix.regionoptimizer.optimizer;

import com.telvorix.regionoptimizer.region.ChunkEntry;
import com.telvorix.regionoptimizer.region.MCARegion;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Orchestrates the optimization of a single .mca region file:
 *
 * 1. Backup original file
 * 2. Read all chunk data
 * 3. Optimize each chunk (NBT analysis + recompression)
 * 4. Write optimized chunks back to the file
 * 5. Verify output integrity (restore backup on failure)
 * 6. Delete backup
 */
public class RegionOptimizer {

    private final ChunkOptimizer chunkOptimizer;
    private final boolean        createBackups;
    private final boolean        deleteBackupsOnSuccess;
    private final Logger         log;

    /**
     * With createBackups false no copy exists, so a later failure can only be logged, not undone.
     */
    public RegionOptimizer(ChunkOptimizer chunkOptimizer,
                           boolean createBackups,
                           boolean deleteBackupsOnSuccess,
                           Logger log) {
        this.chunkOptimizer        = chunkOptimizer;
        this.createBackups         = createBackups;
        this.deleteBackupsOnSuccess = deleteBackupsOnSuccess;
        this.log                   = log;
    }

    /**
     * Optimize a single region file in-place.
     *
     * @param regionFile the .mca file to optimize
     * @param stats      shared stats accumulator
     * @return           true if optimization succeeded
     */
    public boolean optimizeRegion(File regionFile, OptimizationStats stats) {
        // Measured before any write, for the before total; File.length reports 0 for a missing
        // file.
        long originalSize = regionFile.length();
        File backupFile   = null;
        boolean succeeded = false;

        try {
            // ── 1. Backup ─────────────────────────────────────────────────────────
            if (createBackups) {
                backupFile = MCARegion.backup(regionFile);
            }

            // ── 2. Read ───────────────────────────────────────────────────────────
            List<ChunkEntry> inputChunks = MCARegion.readChunks(regionFile, log);
            // An empty region counts as processed, but its size is not added to the byte totals,
            // and the finally block may still delete its backup.
            if (inputChunks.isEmpty()) {
                stats.addRegionProcessed();
                succeeded = true;
                return true; // empty region, nothing to do
            }

            // ── 3. Optimize ───────────────────────────────────────────────────────
            List<ChunkEntry> outputChunks = new ArrayList<>(inputChunks.size());

            // Every input chunk adds exactly one output entry, which is why verification can
            // expect the input count.
            for (ChunkEntry entry : inputChunks) {
                ChunkOptimizer.ChunkOptimizeResult result = chunkOptimizer.optimize(entry);
                outputChunks.add(result.entry);

                if (result.wasOptimized) {
                    stats.addChunkOptimized();
                    stats.addSectionsRemoved(result.emptySectionsRemoved);
                    // Counts at most one heightmap per chunk.
                    if (result.heightmapRemoved) stats.addHeightmapsRemoved(1);
                } else {
                    stats.addChunkSkipped();
                }
            }

            // ── 4. Write ──────────────────────────────────────────────────────────
            MCARegion.writeChunks(regionFile, outputChunks);

            // Size is read right after writing but is added to the totals only if verification
            // passes.
            long newSize = regionFile.length();

            // ── 5. Verify ─────────────────────────────────────────────────────────
            if (!verifyRegion(regionFile, inputChunks.size())) {
                // On a count mismatch the written file is replaced by the backup if one exists,
                // and the region counts as failed.
                log.severe("[RegionOptimizer] Verification FAILED for " + regionFile.getName() +
                           " — restoring backup!");
                restoreBackup(backupFile, regionFile);
                stats.addRegionFailed();
                return false;
            }

            // Before and after sizes are recorded together so the reduction percent compares the
            // same set of regions.
            stats.addBytesBefore(originalSize);
            stats.addBytesAfter(newSize);
            stats.addRegionProcessed();
            succeeded = true;
            return true;

        } catch (Exception e) {
            // Covers failures in backup, read and write; if the backup step itself threw,
            // backupFile is still null and restoreBackup only logs.
            log.severe("[RegionOptimizer] Error optimizing " + regionFile.getName() + ": " + e.getMessage());
            restoreBackup(backupFile, regionFile);
            stats.addRegionFailed();
            return false;

        } finally {
            // ── 6. Cleanup backup (kept after a failure) ──────────────────────────
            if (succeeded && backupFile != null && backupFile.exists() && deleteBackupsOnSuccess) {
                if (!backupFile.delete()) {
                    log.warning("[RegionOptimizer] Could not delete backup file: " +
                                backupFile.getName() + " — you may remove it manually.");
                }
            }
        }
    }

    /** Re-read the written file and verify the chunk count matches */
    private boolean verifyRegion(File regionFile, int expectedChunks) {
        // Only the number of readable chunks is compared; chunk contents are not checked against
        // the input.
        try {
            List<ChunkEntry> verify = MCARegion.readChunks(regionFile, log);
            if (verify.size() != expectedChunks) {
                log.severe("[RegionOptimizer] Chunk count mismatch in " + regionFile.getName() +
                           ": expected " + expectedChunks + ", got " + verify.size());
                return false;
            }
            return true;
        } catch (Exception e) {
            log.severe("[RegionOptimizer] Verification read error for " + regionFile.getName() +
                       ": " + e.getMessage());
            return false;
        }
    }

    private void restoreBackup(File backupFile, File target) {
        // Copies the backup over the target, replacing whatever the failed write left there.
        if (backupFile != null && backupFile.exists()) {
            try {
                Files.copy(backupFile.toPath(), target.toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
                log.info("[RegionOptimizer] Restored backup for " + target.getName());
            } catch (IOException re) {
                log.severe("[RegionOptimizer] CRITICAL: Failed to restore backup for " +
                           target.getName() + ": " + re.getMessage() + " — manual recovery required!");
            }
            // Returns whether or not the copy worked; a failed restore is only logged.
            return;
        }
        // A backup reference whose file no longer exists falls through without any log message.
        if (backupFile == null) {
            log.severe("[RegionOptimizer] No backup available for " + target.getName() +
                       " — the file may be in an inconsistent state!");
        }
    }
}
