package net.bravovan.velo.client.modules.performance;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.function.LongConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Bookkeeping for texel buffer views, keyed by buffer handle, so a view with the same format, offset and range can be
 * reused instead of created again.
 *
 * Off-switch: {@code -Dvelo.texelViewCache=false} (default on).
 */
@Environment(EnvType.CLIENT)
public final class TexelViewCache {
    public static final boolean ON = !"false".equals(System.getProperty("velo.texelViewCache"));

    private TexelViewCache() {
    }

    // buffer -> flat {format, offset, range, view} x N.
    private static final Long2ObjectOpenHashMap<long[]> VIEWS = new Long2ObjectOpenHashMap<>();

    public static boolean lastCached;

    /**
     * The cached view for this exact buffer, format, offset and range, or 0.
     */
    public static long find(long buffer, int format, long offset, long range) {
        // Each buffer maps to a flat array of 4-long groups; for example two views give a length
        // of 8.
        long[] entries = VIEWS.get(buffer);
        if (entries == null) return 0L;
        for (int i = 0; i + 3 < entries.length; i += 4) {
            if (entries[i] == format && entries[i + 1] == offset && entries[i + 2] == range) return entries[i + 3];
        }
        return 0L;
    }

    /**
     * Duplicates are not checked; each call appends a new group, growing the array by 4.
     */
    public static void put(long buffer, int format, long offset, long range, long view) {
        long[] old = VIEWS.get(buffer);
        long[] entries = old == null ? new long[4] : Arrays.copyOf(old, old.length + 4);
        int i = entries.length - 4;
        entries[i] = format;
        entries[i + 1] = offset;
        entries[i + 2] = range;
        entries[i + 3] = view;
        VIEWS.put(buffer, entries);
    }

    /**
     * Forgets {@code buffer} and passes every view cached for it to {@code destroyView}.
     */
    public static void drop(long buffer, LongConsumer destroyView) {
        long[] entries = VIEWS.remove(buffer);
        // Starting at 3 and stepping by 4 visits only the view slot of each group.
        if (entries != null) for (int i = 3; i < entries.length; i += 4) destroyView.accept(entries[i]);
    }
}
