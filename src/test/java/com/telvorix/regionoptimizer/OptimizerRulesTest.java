/*
 * Checks, without a server, the rules the optimizer depends on. It checks that NBTWriter and
 * NBTReader round-trip every tag type and byte-match the game's modified UTF-8 strings. It checks
 * which sections and HeightMap ChunkOptimizer drops, and when it returns the input entry
 * unchanged. It checks which location-table entries MCARegion.readChunks accepts, and how
 * RegionOptimizer restores, counts and backs up failed and successful regions. Chunks and regions
 * come from TestRegions.
 */
package com.telvorix.regionoptimizer;

import static com.telvorix.regionoptimizer.TestRegions.chunk;
import static com.telvorix.regionoptimizer.TestRegions.decode;
import static com.telvorix.regionoptimizer.TestRegions.writeRegion;
import static com.telvorix.regionoptimizer.TestRegions.zlib;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvorix.regionoptimizer.nbt.NBTReader;
import com.telvorix.regionoptimizer.nbt.NBTTagCompound;
import com.telvorix.regionoptimizer.nbt.NBTTagList;
import com.telvorix.regionoptimizer.nbt.NBTTagString;
import com.telvorix.regionoptimizer.nbt.NBTWriter;
import com.telvorix.regionoptimizer.optimizer.ChunkOptimizer;
import com.telvorix.regionoptimizer.optimizer.OptimizationStats;
import com.telvorix.regionoptimizer.optimizer.RegionOptimizer;
import com.telvorix.regionoptimizer.region.ChunkEntry;
import com.telvorix.regionoptimizer.region.MCARegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that the world and auto-reoptimize jobs rest on: NBT, chunk pruning, the region format. */
class OptimizerRulesTest {

    @TempDir
    File dir;

    @Test
    void nbtRoundTripKeepsEveryTagType() throws IOException {
        // Only the first 10 000 of the 20 000 bytes are filled by the loop, so the array also
        // carries a run of zeros that must survive the round trip.
        byte[] bytes = new byte[20_000];
        int[] ints = new int[10_000];
        for (int i = 0; i < ints.length; i++) {
            ints[i] = i * 31;
            bytes[i] = (byte) i;
        }
        NBTTagCompound root = new NBTTagCompound();
        root.setByte("b", (byte) -5);
        root.setShort("s", (short) 300);
        // 70 000 exceeds the short range and 1L << 40 the int range, so a reader that narrowed
        // either value would fail the asserts below.
        root.setInt("i", 70_000);
        root.setLong("l", 1L << 40);
        root.setFloat("f", 1.5f);
        root.setDouble("d", -2.25);
        root.setByteArray("ba", bytes);
        root.setString("str", "Grüße");
        NBTTagList list = new NBTTagList((byte) 8);
        list.add(new NBTTagString("x"));
        list.add(new NBTTagString("y"));
        root.set("list", list);
        root.set("none", new NBTTagList((byte) 0));
        NBTTagCompound inner = new NBTTagCompound();
        inner.setIntArray("ia", ints);
        root.set("inner", inner);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NBTWriter.write(root, "root", out);
        NBTTagCompound read = NBTReader.read(new ByteArrayInputStream(out.toByteArray()));

        // Comparing the key sets as lists also requires the read compound to keep the written key
        // order.
        assertEquals(List.copyOf(root.keySet()), List.copyOf(read.keySet()));
        assertEquals(-5, read.getByte("b"));
        assertEquals(300, read.getShort("s"));
        assertEquals(70_000, read.getInt("i"));
        assertEquals(1L << 40, read.getLong("l"));
        assertEquals(1.5f, read.getFloat("f"));
        assertEquals(-2.25, read.getDouble("d"));
        assertArrayEquals(bytes, read.getByteArray("ba"));
        assertEquals("Grüße", read.getString("str"));
        assertEquals("y", ((NBTTagString) read.getList("list").get(1)).getValue());
        assertEquals(0, read.getList("none").size());
        assertArrayEquals(ints, read.getCompound("inner").getIntArray("ia"));

        // Strings are modified UTF-8, as DataOutput.writeUTF writes them; a character outside the
        // basic plane is two 3-byte surrogates.
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(game);
        // Tag type 10 opens the root compound, 8 is a string tag and the trailing 0 ends the
        // compound, the layout NBTWriter has to reproduce.
        dos.writeByte(10);
        dos.writeUTF("");
        dos.writeByte(8);
        dos.writeUTF("t");
        // writeUTF stores a 2-byte length of 11 here: 5 bytes for "Sign " plus 3 for each of the
        // two surrogates.
        dos.writeUTF("Sign \uD83D\uDE00");
        dos.writeByte(0);
        NBTTagCompound sign = NBTReader.read(new ByteArrayInputStream(game.toByteArray()));
        assertEquals("Sign \uD83D\uDE00", sign.getString("t"));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        NBTWriter.write(sign, "", written);
        // Byte equality shows the writer emits the same modified UTF-8 and the same empty root
        // name that the hand-written bytes carry.
        assertArrayEquals(game.toByteArray(), written.toByteArray());
    }

    @Test
    void prunesOnlyEmptySectionsAndTheHeightMap() throws IOException {
        // Sections Y 0 (filled), Y 1 and Y 2 (all-zero Blocks); the steps below make Y 2 non-empty
        // and append a fourth section, Y 9.
        NBTTagCompound root = chunk(1, 2);
        NBTTagList sections = root.getCompound("Level").getList("Sections");
        // An all-zero Blocks array with non-zero Add data is not empty; nor is a section without Blocks.
        ((NBTTagCompound) sections.get(2)).setByteArray("Add", new byte[] {0, 4});
        NBTTagCompound noBlocks = new NBTTagCompound();
        noBlocks.setByte("Y", (byte) 9);
        sections.add(noBlocks);

        // The gzip test below passes false as the last flag and keeps the HeightMap, so that flag
        // governs HeightMap removal here.
        ChunkOptimizer.ChunkOptimizeResult result = new ChunkOptimizer(9, true, true)
                .optimize(new ChunkEntry(3, 4, 77, (byte) 2, zlib(root, 9)));

        assertTrue(result.wasOptimized);
        // Of the four sections only Y 1 is dropped, so Y 0, Y 2 and Y 9 remain and the second kept
        // one is Y 2.
        assertEquals(1, result.emptySectionsRemoved);
        assertTrue(result.heightmapRemoved);
        assertEquals(4, result.entry.localZ);
        assertEquals(77, result.entry.timestamp);
        NBTTagCompound level = decode(result.entry).getCompound("Level");
        assertFalse(level.hasKey("HeightMap"));
        NBTTagList kept = level.getList("Sections");
        assertEquals(3, kept.size());
        assertEquals(2, ((NBTTagCompound) kept.get(1)).getByte("Y"));
    }

    @Test
    void recompressesGzipChunksAsZlib() throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // The chunk has one filled and one empty section, so exactly one section is removed on the
        // way from gzip to zlib.
        NBTWriter.write(chunk(1, 1), "", new GZIPOutputStream(gzip));

        ChunkOptimizer.ChunkOptimizeResult result = new ChunkOptimizer(9, true, false)
                .optimize(new ChunkEntry(0, 0, 0, MCARegion.COMPRESSION_GZIP, gzip.toByteArray()));

        assertEquals(MCARegion.COMPRESSION_ZLIB, result.entry.compressionType);
        assertEquals(1, result.emptySectionsRemoved);
        assertTrue(decode(result.entry).getCompound("Level").hasKey("HeightMap"));
    }

    @Test
    void leavesAChunkAsItIsWhenNothingIsGainedOrItCannotBeRead() throws IOException {
        ChunkOptimizer optimizer = new ChunkOptimizer(9, true, true);
        NBTTagCompound root = chunk(1, 0);
        // With no empty section and no HeightMap there is nothing to prune, so the optimizer must
        // hand back the very entry it was given.
        root.getCompound("Level").remove("HeightMap");
        ChunkEntry packed = new ChunkEntry(0, 0, 0, (byte) 2, zlib(root, 9));
        ChunkEntry garbage = new ChunkEntry(0, 0, 0, (byte) 2, new byte[] {1, 2, 3});

        for (ChunkEntry entry : new ChunkEntry[] {packed, garbage}) {
            ChunkOptimizer.ChunkOptimizeResult result = optimizer.optimize(entry);
            assertFalse(result.wasOptimized);
            assertSame(entry, result.entry);
        }
    }

    @Test
    void readChunksSkipsInvalidTableEntries() throws IOException {
        File file = new File(dir, "r.0.0.mca");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Six 4096-byte sectors: the 8192-byte header in sectors 0 and 1, then sectors 2 to 5
            // for chunk data, 24 576 bytes in all.
            raf.setLength(6 * 4096);
            int[][] entries = {
                {2, 1}, // valid
                {1, 1}, // inside the header
                {100, 1}, // beyond the end of the file
                {3, 1}, // length below 2
                {4, 1}, // length larger than its one sector
                {5, 2}, // data running past the end of the file
            };
            // Each length counts the compression byte written after it; for the valid entry, 4
            // leaves 3 data bytes, the length asserted below.
            int[] lengths = {4, 0, 0, 1, 5000, 6000};
            for (int i = 0; i < entries.length; i++) {
                // Entry i of the location table is the 4-byte slot at i × 4, holding the sector
                // offset in its upper 24 bits and the sector count in the low byte.
                raf.seek(i * 4L);
                raf.writeInt(entries[i][0] << 8 | entries[i][1]);
                if (entries[i][0] < 6) {
                    raf.seek(entries[i][0] * 4096L);
                    raf.writeInt(lengths[i]);
                    raf.writeByte(2);
                }
            }
        }

        List<ChunkEntry> chunks = MCARegion.readChunks(file);
        assertEquals(1, chunks.size());
        // Only the {2, 1} entry survives; {5, 2} fails because 5 × 4096 + 6000 = 26 480 exceeds
        // the 24 576-byte file.
        assertEquals(3, chunks.get(0).compressedData.length);

        // A 100-byte file is shorter than the 8192-byte header, so reading it must throw rather
        // than return no chunks.
        Files.write(file.toPath(), new byte[100]);
        assertThrows(IOException.class, () -> MCARegion.readChunks(file));
    }

    @Test
    void failedRegionIsCountedAndRestoredAndABackupIsDeletedOnlyWhenAsked() throws IOException {
        Logger log = Logger.getAnonymousLogger();
        ChunkOptimizer chunks = new ChunkOptimizer(9, true, true);
        File broken = new File(dir, "r.0.0.mca");
        byte[] content = new byte[100];
        content[7] = 42;
        Files.write(broken.toPath(), content);
        // One stats object is shared by every call below, so the counts asserted later accumulate
        // across the failed and successful runs.
        OptimizationStats stats = new OptimizationStats();

        assertFalse(new RegionOptimizer(chunks, true, false, log).optimizeRegion(broken, stats));
        assertEquals(1, stats.getRegionsFailed());
        assertEquals(0, stats.getRegionsProcessed());
        assertArrayEquals(content, Files.readAllBytes(broken.toPath()));
        // A failed region keeps its backup even when backups are deleted after success.
        assertFalse(new RegionOptimizer(chunks, true, true, log).optimizeRegion(broken, stats));
        assertTrue(new File(broken.getPath() + ".bak").exists());

        // Two chunks, each with three empty sections and a HeightMap, so both count as optimized.
        File region = writeRegion(dir, "r.1.0.mca", 2);
        // A chunk stored externally in c.5.5.mcc has an entry of the type byte alone, with flag 0x80.
        List<ChunkEntry> withExternal = new ArrayList<>(MCARegion.readChunks(region));
        withExternal.add(new ChunkEntry(5, 5, 0, (byte) 0x82, new byte[0]));
        MCARegion.writeChunks(region, withExternal);
        // This time the backup is deleted after success, and the stats show one processed region
        // on top of the earlier failures.
        assertTrue(new RegionOptimizer(chunks, true, true, log).optimizeRegion(region, stats));
        assertEquals(1, stats.getRegionsProcessed());
        assertEquals(2, stats.getChunksOptimized());
        assertFalse(new File(region.getPath() + ".bak").exists());
        List<ChunkEntry> after = MCARegion.readChunks(region);
        assertEquals(3, after.size());
        // Chunk (5, 5) has table index 5 + 5 × 32 = 165, after (0, 0) and (1, 0), so it is read
        // back third, with its type byte unchanged.
        assertEquals((byte) 0x82, after.get(2).compressionType);
    }
}
