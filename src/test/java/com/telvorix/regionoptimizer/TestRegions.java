package com.telvorix.regionoptimizer;

import com.telvorix.regionoptimizer.nbt.NBTReader;
import com.telvorix.regionoptimizer.nbt.NBTTagCompound;
import com.telvorix.regionoptimizer.nbt.NBTTagList;
import com.telvorix.regionoptimizer.nbt.NBTWriter;
import com.telvorix.regionoptimizer.region.ChunkEntry;
import com.telvorix.regionoptimizer.region.MCARegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/** Writes and reads old-format chunks (Level, HeightMap, Sections) and region files for the tests. */
final class TestRegions {

    private TestRegions() {
    }

    /** A chunk with a HeightMap and the given number of filled, then empty, sections. */
    static NBTTagCompound chunk(int filledSections, int emptySections) {
        NBTTagCompound level = new NBTTagCompound();
        level.setIntArray("HeightMap", new int[256]);
        NBTTagList sections = new NBTTagList((byte) 10);
        for (int y = 0; y < filledSections + emptySections; y++) {
            NBTTagCompound section = new NBTTagCompound();
            section.setByte("Y", (byte) y);
            byte[] blocks = new byte[4096];
            if (y < filledSections) Arrays.fill(blocks, (byte) 1);
            section.setByteArray("Blocks", blocks);
            sections.add(section);
        }
        level.set("Sections", sections);
        NBTTagCompound root = new NBTTagCompound();
        root.set("Level", level);
        return root;
    }

    /** The chunk as zlib data at the given level. */
    static byte[] zlib(NBTTagCompound root, int level) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NBTWriter.write(root, "", new DeflaterOutputStream(bytes, new Deflater(level)));
        return bytes.toByteArray();
    }

    /** Writes a region of `count` chunks (2 filled and 3 empty sections each) with an old modification time. */
    static File writeRegion(File world, String name, int count) throws IOException {
        File regionDir = new File(world, "region");
        regionDir.mkdirs();
        new File(world, "level.dat").createNewFile();
        List<ChunkEntry> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            chunks.add(new ChunkEntry(i, 0, 0, MCARegion.COMPRESSION_ZLIB, zlib(chunk(2, 3), 1)));
        }
        File file = new File(regionDir, name);
        MCARegion.writeChunks(file, chunks);
        file.setLastModified(System.currentTimeMillis() - 3_600_000L);
        return file;
    }

    /** The root compound of a zlib chunk. */
    static NBTTagCompound decode(ChunkEntry entry) throws IOException {
        return NBTReader.read(new InflaterInputStream(new ByteArrayInputStream(entry.compressedData)));
    }

    /** The Level compound of each zlib chunk in a region file. */
    static List<NBTTagCompound> levels(File regionFile) throws IOException {
        List<NBTTagCompound> levels = new ArrayList<>();
        for (ChunkEntry e : MCARegion.readChunks(regionFile)) levels.add(decode(e).getCompound("Level"));
        return levels;
    }
}
