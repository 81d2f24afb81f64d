/*
 * Accumulates the counters for a whole run in AtomicLong fields, so several region workers can add
 * to one instance at the same time. Each getter reads its counter on its own, so derived values
 * such as the reduction percent or the saved size may combine counts read at slightly different
 * moments while updates are still running. Elapsed time is measured from the moment the object was
 * created.
 */
package com.telvorix.regionoptimizer.optimizer;

import java.util.concurrent.atomic.AtomicLong;

/** Thread-safe statistics accumulator for a full optimization run */
public class OptimizationStats {

    private final AtomicLong regionsProcessed   = new AtomicLong();
    private final AtomicLong regionsFailed      = new AtomicLong();
    private final AtomicLong chunksOptimized    = new AtomicLong();
    private final AtomicLong chunksSkipped      = new AtomicLong();
    private final AtomicLong bytesBeforeTotal   = new AtomicLong();
    private final AtomicLong bytesAfterTotal    = new AtomicLong();
    private final AtomicLong sectionsRemoved    = new AtomicLong();
    private final AtomicLong heightmapsRemoved  = new AtomicLong();
    /**
     * Set once at construction, so the elapsed time covers the object's whole lifetime, not only
     * the time spent in regions.
     */
    private final long startTimeMs = System.currentTimeMillis();

    public void addRegionProcessed()          { regionsProcessed.incrementAndGet(); }
    public void addRegionFailed()             { regionsFailed.incrementAndGet(); }
    public void addChunkOptimized()           { chunksOptimized.incrementAndGet(); }
    public void addChunkSkipped()             { chunksSkipped.incrementAndGet(); }
    public void addBytesBefore(long b)        { bytesBeforeTotal.addAndGet(b); }
    public void addBytesAfter(long b)         { bytesAfterTotal.addAndGet(b); }
    public void addSectionsRemoved(long n)    { sectionsRemoved.addAndGet(n); }
    public void addHeightmapsRemoved(long n)  { heightmapsRemoved.addAndGet(n); }

    public long getRegionsProcessed()  { return regionsProcessed.get(); }
    public long getRegionsFailed()     { return regionsFailed.get(); }
    public long getChunksOptimized()   { return chunksOptimized.get(); }
    public long getChunksSkipped()     { return chunksSkipped.get(); }
    public long getBytesBeforeTotal()  { return bytesBeforeTotal.get(); }
    public long getBytesAfterTotal()   { return bytesAfterTotal.get(); }
    public long getSectionsRemoved()   { return sectionsRemoved.get(); }
    public long getHeightmapsRemoved() { return heightmapsRemoved.get(); }

    /**
     * Example: before 1000 and after 750 gives (1 - 0.75) * 100 = 25.0; an after larger than
     * before gives a negative percent.
     */
    public double getReductionPercent() {
        long before = bytesBeforeTotal.get();
        long after  = bytesAfterTotal.get();
        // With no bytes recorded, returns 0.0 instead of the NaN that 0.0 / 0 would give.
        if (before == 0) return 0.0;
        return (1.0 - (double) after / before) * 100.0;
    }

    public String getSavedFormatted() {
        // If the files grew, saved is negative and formatBytes prints it in plain bytes, because
        // any negative value is below 1024.
        long saved = bytesBeforeTotal.get() - bytesAfterTotal.get();
        return formatBytes(saved);
    }

    public String getBeforeFormatted() { return formatBytes(bytesBeforeTotal.get()); }
    public String getAfterFormatted()  { return formatBytes(bytesAfterTotal.get()); }

    public long getElapsedMs() { return System.currentTimeMillis() - startTimeMs; }

    public String getElapsedFormatted() {
        // Example: 125000 ms gives 125 s and "2m 5s"; 59999 ms gives "59s". Hours are not split
        // out, so 2 hours prints as "120m 0s".
        long ms = getElapsedMs();
        long sec = ms / 1_000;
        if (sec < 60) return sec + "s";
        return (sec / 60) + "m " + (sec % 60) + "s";
    }

    public static String formatBytes(long bytes) {
        // Binary thresholds: 1536 gives "1.5 KB" and 1048576 gives "1.00 MB". String.format uses
        // the default locale, so the decimal separator can differ.
        if (bytes < 1_024L) return bytes + " B";
        if (bytes < 1_048_576L) return String.format("%.1f KB", bytes / 1_024.0);
        if (bytes < 1_073_741_824L) return String.format("%.2f MB", bytes / 1_048_576.0);
        return String.format("%.2f GB", bytes / 1_073_741_824.0);
    }

    @Override
    public String toString() {
        // Produces one summary line; the "%%" prints a literal percent sign after the reduction
        // value.
        return String.format(
            "Regions: %d processed, %d failed | Chunks: %d optimized, %d skipped | " +
            "Size: %s → %s (%.1f%% reduction, %s saved) | " +
            "Empty sections removed: %d | HeightMaps removed: %d | Time: %s",
            getRegionsProcessed(), getRegionsFailed(),
            getChunksOptimized(), getChunksSkipped(),
            getBeforeFormatted(), getAfterFormatted(), getReductionPercent(), getSavedFormatted(),
            getSectionsRemoved(), getHeightmapsRemoved(),
            getElapsedFormatted()
        );
    }
}
