package com.telvorix.regionoptimizer.region;

/**
 * Holds the raw data for a single chunk within an MCA file.
 *
 * <p>The data is kept as compressed bytes so chunk data can be read from the
 * original file and written back after in-place NBT patching without
 * unnecessary decompression/recompression cycles.
 */
public class ChunkEntry {

    /** X position within the region (0–31). */
    public final int localX;
    /** Z position within the region (0–31). */
    public final int localZ;
    /** Unix timestamp from the region file header (seconds since epoch). */
    public final int timestamp;
    /** Compression type byte: 1 = GZip, 2 = Zlib (Deflate). */
    public final byte compressionType;
    /** Raw compressed chunk data — ready for decompression, or after re-compression. */
    public final byte[] compressedData;

    public ChunkEntry(int localX, int localZ, int timestamp,
                      byte compressionType, byte[] compressedData) {
        this.localX = localX;
        this.localZ = localZ;
        this.timestamp = timestamp;
        this.compressionType = compressionType;
        this.compressedData = compressedData;
    }

    /**
     * Returns the slot in the 1024-entry location/timestamp tables that
     * corresponds to this chunk. Layout: {@code index = (localX & 31) + (localZ & 31) * 32}.
     */
    public int tableIndex() {
        return (localX & 31) + (localZ & 31) * 32;
    }
}
