package net.bravovan.velo.dev.notes;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Remembers the aspect ratio of note pictures so cards can size them before the texture is there.
 */
@Environment(EnvType.CLIENT)
public final class NoteImages {

    private static final Map<String, Float> ASPECT = new HashMap<>();

    private NoteImages() {
    }

    /** Reads width and height from the PNG's IHDR chunk (bytes 16-23). */
    static void remember(String key, byte[] png) {
        // Anything under 24 bytes cannot hold the width and height, so it is skipped and the
        // default aspect stays.
        if (png != null && png.length >= 24) {
            // The PNG stores these values big-endian. Values that come out negative or zero are
            // ignored.
            int w = (png[16] & 0xFF) << 24 | (png[17] & 0xFF) << 16 | (png[18] & 0xFF) << 8 | png[19] & 0xFF;
            int h = (png[20] & 0xFF) << 24 | (png[21] & 0xFF) << 16 | (png[22] & 0xFF) << 8 | png[23] & 0xFF;
            if (w > 0 && h > 0) {
                ASPECT.put(key, (float) w / h);
            }
        }
    }

    /** Width / height of the note's current picture, 1.6 until it is known. */
    public static float aspect(Note note) {
        // The key includes the picture version, so a replaced picture is never sized with an old
        // ratio.
        return ASPECT.getOrDefault(note.id + ":" + note.image, 1.6f);
    }

}
