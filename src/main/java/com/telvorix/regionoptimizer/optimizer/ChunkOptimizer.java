/*
 * Decompresses one chunk's stored bytes into an NBT tree, optionally drops the HeightMap and the
 * all-empty Sections entries under the Level compound, then deflates the tree again as zlib at the
 * configured level. optimize wraps doOptimize so that any exception gives back the input entry
 * marked as not optimized. doOptimize builds a new entry only when the tree changed or the
 * recompressed bytes are shorter than the stored ones. The three settings are fixed at
 * construction and each call parses its own tree, so calls share no mutable state.
 */
package com.telvorix.regionoptimizer.optimizer;

import com.telvorix.regionoptimizer.nbt.NBTBase;
import com.telvorix.regionoptimizer.nbt.NBTReader;
import com.telvorix.regionoptimizer.nbt.NBTTagByteArray;
import com.telvorix.regionoptimizer.nbt.NBTTagCompound;
import com.telvorix.regionoptimizer.nbt.NBTTagList;
import com.telvorix.regionoptimizer.nbt.NBTWriter;
import com.telvorix.regionoptimizer.region.ChunkEntry;
import com.telvorix.regionoptimizer.region.MCARegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * NBT-aware chunk optimizer.
 *
 * Operations performed:
 * 1. Decompress raw chunk bytes → NBT tree
 * 2. Remove empty Section compounds (all-zero Blocks and no non-zero Add data)
 * 3. Strip the HeightMap array
 * 4. Re-apply DEFLATE / zlib compression at a configurable level
 */
public class ChunkOptimizer {

    private final int     compressionLevel;
    private final boolean removeEmptySections;
    private final boolean removeHeightmap;

    /**
     * Outcome for one chunk: entry is either the caller's original or a rebuilt zlib entry, and
     * whenever wasOptimized is false the two counters are 0 and false.
     */
    public static final class ChunkOptimizeResult {
        public final ChunkEntry entry;
        public final boolean    wasOptimized;
        public final int        emptySectionsRemoved;
        public final boolean    heightmapRemoved;

        ChunkOptimizeResult(ChunkEntry entry, boolean wasOptimized,
                            int emptySectionsRemoved, boolean heightmapRemoved) {
            this.entry                = entry;
            this.wasOptimized         = wasOptimized;
            this.emptySectionsRemoved = emptySectionsRemoved;
            this.heightmapRemoved     = heightmapRemoved;
        }
    }

    /**
     * compressionLevel is passed unchecked to java.util.zip.Deflater on every call; the two flags
     * switch the two tree passes on or off independently.
     */
    public ChunkOptimizer(int compressionLevel,
                          boolean removeEmptySections,
                          boolean removeHeightmap) {
        this.compressionLevel    = compressionLevel;
        this.removeEmptySections = removeEmptySections;
        this.removeHeightmap     = removeHeightmap;
    }

    public ChunkOptimizeResult optimize(ChunkEntry entry) {
        try {
            return doOptimize(entry);
        } catch (Exception e) {
            // Return original data unchanged — never corrupt a chunk
            return new ChunkOptimizeResult(entry, false, 0, false);
        }
    }

    /**
     * Exceptions from parsing, the passes or compression propagate to optimize, which turns them
     * into an unchanged result.
     */
    private ChunkOptimizeResult doOptimize(ChunkEntry entry) throws IOException {
        int emptySectionsRemoved = 0;
        boolean heightmapRemoved = false;

        // ── 1. Decompress and parse NBT ───────────────────────────────────────────
        NBTTagCompound root = decompress(entry);

        // ── 2. Navigate Level compound ────────────────────────────────────────────
        if (root.hasKey("Level") && root.get("Level") instanceof NBTTagCompound) {
            // Both passes edit this compound in place, so the later compress call sees their
            // removals.
            NBTTagCompound level = root.getCompound("Level");

            heightmapRemoved     = applyHeightmapOptimization(level);
            emptySectionsRemoved = applyEmptySectionPruning(level);
        }

        // ── 3. Re-compress ────────────────────────────────────────────────────────
        byte[] optimized = compress(root, compressionLevel);

        // A chunk is kept if either test passes. With nothing removed, stored 4000 bytes and
        // recompressed 3900 gives compressionImproved, so the entry is replaced; recompressed 4100
        // keeps the original.
        boolean nbtChanged      = (emptySectionsRemoved > 0 || heightmapRemoved);
        boolean compressionImproved = (optimized.length < entry.compressedData.length);

        // The original entry is reused here, so its compression type and bytes stay exactly as
        // read.
        if (!nbtChanged && !compressionImproved) {
            return new ChunkOptimizeResult(entry, false, 0, false);
        }

        // Compression type 2: zlib
        ChunkEntry result = new ChunkEntry(
            entry.localX, entry.localZ, entry.timestamp,
            MCARegion.COMPRESSION_ZLIB, optimized
        );
        // Output is always tagged zlib, even for a chunk that was read as GZip, because compress
        // only produces zlib streams.
        return new ChunkOptimizeResult(result, true, emptySectionsRemoved, heightmapRemoved);
    }

    // ─── Optimization passes ──────────────────────────────────────────────────────

    /** Remove the HeightMap int array (tag type 11) */
    private boolean applyHeightmapOptimization(NBTTagCompound level) {
        // A HeightMap stored under any tag type other than 11 is left in place and reported as not
        // removed.
        if (removeHeightmap && level.hasKeyOfType("HeightMap", (byte) 11)) {
            level.remove("HeightMap");
            return true;
        }
        return false;
    }

    /**
     * Remove Section compounds that are completely empty:
     * - Blocks array is all zeros
     * - Add array is absent or all zeros
     */
    private int applyEmptySectionPruning(NBTTagCompound level) {
        // Returns 0 when pruning is off, Sections is missing, or Sections is not a list tag.
        if (!removeEmptySections || !level.hasKeyOfType("Sections", (byte) 9)) {
            return 0;
        }

        NBTTagList sections = level.getList("Sections");
        if (sections.isEmpty()) return 0;

        // Kept entries stay in their original order; removed counts only entries judged empty.
        List<NBTBase> toKeep   = new ArrayList<>(sections.size());
        int           removed  = 0;

        for (NBTBase entry : sections) {
            // Entries that are not compounds are never treated as empty and are always kept.
            if (entry instanceof NBTTagCompound && isSectionEmpty((NBTTagCompound) entry)) {
                removed++;
            } else {
                toKeep.add(entry);
            }
        }

        // The list is rebuilt only when something was removed, so an unchanged chunk keeps its
        // original list object.
        if (removed > 0) {
            // Rebuild section list with only non-empty sections
            NBTTagList pruned = new NBTTagList(sections.getElementType());
            for (NBTBase s : toKeep) {
                pruned.getList().add(s);
            }
            level.set("Sections", pruned);
        }

        return removed;
    }

    /** Returns true if the section carries no block data */
    private boolean isSectionEmpty(NBTTagCompound section) {
        // Must have a Blocks byte array (tag type 7)
        if (!section.hasKeyOfType("Blocks", (byte) 7)) return false;

        // hasKeyOfType has already confirmed tag type 7; the null check still guards a missing
        // value.
        NBTTagByteArray blocks = (NBTTagByteArray) section.get("Blocks");
        // A section without Blocks, or with any non-zero block byte, counts as not empty.
        if (blocks == null || !blocks.isAllZero()) return false;

        // The Add array must also be absent or zero
        if (section.hasKeyOfType("Add", (byte) 7)) {
            // A present, non-zero Add array keeps the section even when every Blocks byte is zero.
            NBTTagByteArray add = (NBTTagByteArray) section.get("Add");
            if (add != null && !add.isAllZero()) return false;
        }

        // BlockLight / SkyLight are not checked here.

        return true;
    }

    // ─── NBT ↔ compression helpers ───────────────────────────────────────────────

    private NBTTagCompound decompress(ChunkEntry entry) throws IOException {
        // The whole stored payload is wrapped in memory; nothing is read from disk here.
        InputStream raw = new ByteArrayInputStream(entry.compressedData);
        InputStream decompressed;

        // Compression type 1: GZip
        if (entry.compressionType == MCARegion.COMPRESSION_GZIP) {
            decompressed = new GZIPInputStream(raw);
        } else {
            // Any other type is read as zlib
            decompressed = new InflaterInputStream(raw);
        }

        // NBTReader consumes the decompressed stream and must yield the root compound.
        return NBTReader.read(decompressed);
    }

    private byte[] compress(NBTTagCompound root, int level) throws IOException {
        // 16384 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(16384);

        // This Deflater is created here, so it is ended in the finally block to release its native
        // memory even if writing fails.
        Deflater deflater = new Deflater(level);
        try {
            DeflaterOutputStream deflaterOut = new DeflaterOutputStream(baos, deflater);
            DataOutputStream dataOut = new DataOutputStream(deflaterOut);
            // The root is written with an empty name.
            NBTWriter.writeRoot(dataOut, root, "");
            dataOut.flush();
            // finish writes the remaining compressed data and the zlib trailer; without it the
            // returned bytes would be a truncated stream that cannot be inflated.
            deflaterOut.finish();
            deflaterOut.flush();
        } finally {
            deflater.end();
        }

        return baos.toByteArray();
    }
}
