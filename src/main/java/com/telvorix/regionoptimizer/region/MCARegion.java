package com.telvorix.regionoptimizer.region;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Low-level reader/writer for Minecraft Region (.mca) files.
 *
 * <h2>MCA File Format</h2>
 * <pre>
 * ┌─────────────────┬────────────────────────────────────────────────┐
 * │ Offset 0..4095  │  Location table — 1024 × 4-byte entries        │
 * │                 │    high 3 bytes = sector offset (0 = absent)   │
 * │                 │    low  1 byte  = sector count                 │
 * ├─────────────────┼────────────────────────────────────────────────┤
 * │ Offset 4096..8191│ Timestamp table — 1024 × 4-byte entries       │
 * ├─────────────────┼────────────────────────────────────────────────┤
 * │ Offset 8192+    │ Chunk data — sector-aligned blocks             │
 * │                 │   each block: [4-byte length][1-byte type][data]│
 * └─────────────────┴────────────────────────────────────────────────┘
 * </pre>
 *
 * <p>All methods are static. File writes use a write-to-temp-then-rename
 * approach so partial writes can never corrupt the original file.
 */
public class MCARegion {

    /** Each MCA sector is exactly 4 KiB. */
    public static final int SECTOR_SIZE = 4096;
    /** The header occupies the first 2 sectors (8 KiB). */
    public static final int HEADER_SECTORS = 2;
    public static final int HEADER_SIZE = HEADER_SECTORS * SECTOR_SIZE;

    public static final byte COMPRESSION_GZIP = 1;
    public static final byte COMPRESSION_ZLIB = 2;

    // -----------------------------------------------------------------------
    // Reading
    // -----------------------------------------------------------------------

    /**
     * Reads all present chunks from an MCA region file without any logging.
     * Delegates to {@link #readChunks(File, Logger)} with a null logger.
     */
    public static List<ChunkEntry> readChunks(File regionFile) throws IOException {
        return readChunks(regionFile, null);
    }

    /**
     * Reads all present chunks from an MCA region file.
     *
     * <p>Every table entry is validated before use: sector offsets must not overlap
     * the 2-sector header, data lengths must be at least 2 (or 1 for a chunk stored
     * externally in a .mcc file, whose entry is kept as it is), data lengths must not
     * exceed the allocated sector range, and the data must not extend past EOF.
     * Invalid entries are skipped with a warning rather than allowing
     * {@link RandomAccessFile#readFully} to throw a misleading
     * {@code EOFException: Reached the end of the stream}.
     *
     * @param regionFile the .mca file to read
     * @param log        optional logger for validation warnings (may be null)
     * @return list of chunk entries, may be empty
     * @throws IOException if the file cannot be opened or read
     */
    public static List<ChunkEntry> readChunks(File regionFile, Logger log) throws IOException {
        List<ChunkEntry> entries = new ArrayList<>();

        try (RandomAccessFile raf = new RandomAccessFile(regionFile, "r")) {
            long fileLength = raf.length();
            if (fileLength < HEADER_SIZE) {
                throw new IOException(
                        "Region file is too small to contain a valid header: "
                                + fileLength + " bytes");
            }

            // --- Read location table (1024 × 4-byte entries) ------------------
            int[] sectorOffsets = new int[1024];
            int[] sectorCounts  = new int[1024];
            for (int i = 0; i < 1024; i++) {
                int loc = raf.readInt();
                sectorOffsets[i] = (loc >> 8) & 0xFFFFFF;   // high 3 bytes
                sectorCounts[i]  = (loc)      & 0xFF;        // low  1 byte
            }

            // --- Read timestamp table (1024 × 4-byte entries) -----------------
            int[] timestamps = new int[1024];
            for (int i = 0; i < 1024; i++) {
                timestamps[i] = raf.readInt();
            }

            // --- Read each chunk's data ----------------------------------------
            for (int i = 0; i < 1024; i++) {
                int offset = sectorOffsets[i];
                int count  = sectorCounts[i];

                if (offset == 0 && count == 0) continue; // chunk not present

                int localX = i % 32;
                int localZ = i / 32;

                // ---- Validation 1: sector offset must be beyond the header ----
                // The header (location + timestamp tables) occupies sectors 0-1.
                // If the entry points inside the header, it is garbage.
                if (offset < HEADER_SECTORS) {
                    if (log != null) {
                        log.warning(String.format(
                                "[RegionOptimizer] Chunk (%d,%d) in %s: "
                                        + "sector offset %d overlaps header — skipping",
                                localX, localZ, regionFile.getName(), offset));
                    }
                    continue;
                }

                // ---- Validation 2: byte offset must be within the file --------
                long byteOffset = (long) offset * SECTOR_SIZE;
                if (byteOffset + 4L > fileLength) {
                    if (log != null) {
                        log.warning(String.format(
                                "[RegionOptimizer] Chunk (%d,%d) in %s: "
                                        + "byte offset %d is beyond EOF (%d) — skipping",
                                localX, localZ, regionFile.getName(), byteOffset, fileLength));
                    }
                    continue;
                }

                // Seek to the 4-byte length field at the start of the chunk block
                raf.seek(byteOffset);

                // ---- Validation 3: data length must be ≥ 2 (type byte + 1 data byte),
                // or 1 for a chunk stored externally in a .mcc file (type byte flag 0x80)
                int dataLength = raf.readInt();
                boolean external = dataLength == 1 && raf.read() >= 0x80;
                if (dataLength < 2 && !external) {
                    if (log != null) {
                        log.warning(String.format(
                                "[RegionOptimizer] Chunk (%d,%d) in %s: "
                                        + "data length %d is invalid — skipping",
                                localX, localZ, regionFile.getName(), dataLength));
                    }
                    continue;
                }

                // ---- Validation 4: data length must fit within the sectors ----
                // dataLength (type byte + compressed bytes) must not exceed
                // count * SECTOR_SIZE.
                long maxPayload = (long) count * SECTOR_SIZE;
                if (dataLength > maxPayload) {
                    if (log != null) {
                        log.warning(String.format(
                                "[RegionOptimizer] Chunk (%d,%d) in %s: "
                                        + "data length %d exceeds sector allocation %d — skipping",
                                localX, localZ, regionFile.getName(), dataLength, maxPayload));
                    }
                    continue;
                }

                // ---- Validation 5: read must not go past EOF ------------------
                // End of payload = byteOffset + 4-byte length field + dataLength
                long payloadEnd = byteOffset + 4L + dataLength;
                if (payloadEnd > fileLength) {
                    if (log != null) {
                        log.warning(String.format(
                                "[RegionOptimizer] Chunk (%d,%d) in %s: "
                                        + "data extends beyond EOF — skipping",
                                localX, localZ, regionFile.getName()));
                    }
                    continue;
                }

                // --- All validations passed — read the chunk payload -----------
                raf.seek(byteOffset + 4L);
                byte compressionType = raf.readByte();
                int compressedLen    = dataLength - 1;
                byte[] compressed    = new byte[compressedLen];
                raf.readFully(compressed);

                entries.add(new ChunkEntry(localX, localZ, timestamps[i],
                        compressionType, compressed));
            }
        }

        return entries;
    }

    // -----------------------------------------------------------------------
    // Writing
    // -----------------------------------------------------------------------

    /**
     * Writes a new MCA file atomically by:
     * <ol>
     *   <li>Building the complete file in a temporary file in the same directory.</li>
     *   <li>Replacing the original with the temp file via {@link Files#move}.</li>
     * </ol>
     *
     * <p>If anything fails during writing the temp file is deleted and the
     * original is left untouched, preventing file corruption.
     *
     * @param regionFile destination region file
     * @param chunks     chunk entries to write
     * @throws IOException if the write fails
     */
    public static void writeChunks(File regionFile, List<ChunkEntry> chunks) throws IOException {
        // Write to a temporary file first so failures never truncate the original
        File tmp = new File(regionFile.getParentFile(),
                regionFile.getName() + ".tmp_" + System.nanoTime());
        try {
            writeChunksInternal(tmp, chunks);
            atomicReplace(tmp, regionFile);
        } catch (IOException e) {
            // Clean up the temp file; the original is unchanged
            tmp.delete();
            throw e;
        }
    }

    /**
     * Creates a backup of the region file with a {@code .bak} extension.
     * Overwrites any existing backup of the same name.
     *
     * @return the backup file
     * @throws IOException if the copy fails
     */
    public static File backup(File regionFile) throws IOException {
        File bak = new File(regionFile.getParentFile(), regionFile.getName() + ".bak");
        Files.copy(regionFile.toPath(), bak.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return bak;
    }

    // -----------------------------------------------------------------------
    // Private helpers
    // -----------------------------------------------------------------------

    private static void writeChunksInternal(File dest, List<ChunkEntry> chunks) throws IOException {
        // Calculate the number of sectors each chunk needs (4-byte length + 1-byte type + data)
        int[] chunkSectors = new int[chunks.size()];
        for (int i = 0; i < chunks.size(); i++) {
            int payloadBytes = 5 + chunks.get(i).compressedData.length; // 4 len + 1 type + data
            chunkSectors[i] = ceilDiv(payloadBytes, SECTOR_SIZE);
            if (chunkSectors[i] > 255) {
                ChunkEntry ce = chunks.get(i);
                throw new IOException(String.format(
                        "Chunk (%d,%d) requires %d sectors which exceeds the 255-sector maximum. "
                        + "This chunk is unusually large and cannot be stored in an MCA file.",
                        ce.localX, ce.localZ, chunkSectors[i]));
            }
        }

        // Assign sector offsets — first sector is directly after the header
        int[] chunkOffset = new int[chunks.size()];
        int currentSector = HEADER_SECTORS;
        for (int i = 0; i < chunks.size(); i++) {
            chunkOffset[i] = currentSector;
            currentSector += chunkSectors[i];
        }

        // Check 24-bit sector offset limit
        if (currentSector > 0xFFFFFF) {
            throw new IOException(
                    "Region file would exceed the maximum addressable size (16 777 215 "
                    + "sectors). Split the world into smaller regions.");
        }

        long totalFileBytes = (long) currentSector * SECTOR_SIZE;

        try (RandomAccessFile raf = new RandomAccessFile(dest, "rw")) {
            raf.setLength(totalFileBytes);

            // Build full location and timestamp tables in memory
            int[] locationTable  = new int[1024];
            int[] timestampTable = new int[1024];
            for (int i = 0; i < chunks.size(); i++) {
                ChunkEntry ce = chunks.get(i);
                int idx = ce.tableIndex();
                locationTable[idx]  = (chunkOffset[i] << 8) | (chunkSectors[i] & 0xFF);
                timestampTable[idx] = ce.timestamp;
            }

            // Write location table at offset 0
            raf.seek(0);
            for (int loc : locationTable) raf.writeInt(loc);

            // Write timestamp table at offset SECTOR_SIZE
            for (int ts : timestampTable) raf.writeInt(ts);

            // Write chunk data blocks back-to-back in the sectors assigned to them
            for (int i = 0; i < chunks.size(); i++) {
                ChunkEntry ce = chunks.get(i);
                raf.seek((long) chunkOffset[i] * SECTOR_SIZE);
                // 4-byte length includes the 1-byte compression type + compressed data
                int dataLength = 1 + ce.compressedData.length;
                raf.writeInt(dataLength);
                raf.writeByte(ce.compressionType);
                raf.write(ce.compressedData);
            }
        }
    }

    /**
     * Moves {@code src} over {@code dest}, attempting an atomic filesystem move first.
     *
     * <p>If the {@link StandardCopyOption#ATOMIC_MOVE} attempt fails, we fall back to a
     * plain {@code REPLACE_EXISTING} move before giving up and propagating the exception.
     *
     * @param src  the temp file that was successfully written in full
     * @param dest destination path (the original MCA file)
     * @throws IOException if both the atomic and fallback move attempts fail
     */
    private static void atomicReplace(File src, File dest) throws IOException {
        try {
            // Preferred: atomic move
            Files.move(src.toPath(), dest.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException atomicFail) {
            // Fallback: plain replacing move
            try {
                Files.move(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException replaceFail) {
                throw new IOException("Failed to replace " + dest.getName()
                        + ": " + replaceFail.getMessage(), replaceFail);
            }
        }
    }

    private static int ceilDiv(int a, int b) {
        return (a + b - 1) / b;
    }
}
