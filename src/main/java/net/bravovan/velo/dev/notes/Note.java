package net.bravovan.velo.dev.notes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.dev.bridge.VeloBridgeClient;

/**
 * One note pinned at a position: text, a checklist ({@link #checks}), a whiteboard ({@link #board})
 * or a picture ({@link #image}).
 */
@Environment(EnvType.CLIENT)
public final class Note {

    /** Canvas size in logical pixels. Strokes are stored against this, scaled to any display. */
    public static final int BOARD_W = 256;
    /**
     * Board height; 256 x 160 gives the 1.6 aspect that cards use to size the canvas.
     */
    public static final int BOARD_H = 160;

    public static final List<String> STYLES = List.of("paper", "sticky", "glass", "sign", "neon");

    /** Quick-pick colors. */
    public static final int[] COLORS = {
            0xFFF5D76E, 0xFFFF8A65, 0xFFF06292, 0xFFBA68C8, 0xFF64B5F6, 0xFF4DD0E1, 0xFF81C784, 0xFFE0E0E0,
    };

    public String id;
    public boolean local;
    public String owner;

    public String ownerName;
    public boolean mine = true;
    public boolean canEdit = true;
    /** Set when the note mentions this player; shown as an "@you" badge on the card. */
    public boolean unread;
    public long created;
    public long updated;
    public String editorName;
    public int version;
    public String server;
    public String world;
    public String dim;

    public double x, y, z;

    public String title;
    public String text;
    /**
     * New notes start with the first quick-pick color.
     */
    public int color = COLORS[0];
    public String icon;            // item id, e.g. "minecraft:chest" (null = no badge)
    public String style = "paper";
    public double size = 1.0;
    public boolean face = true;
    public double yaw;

    public List<Check> checks = new ArrayList<>();
    public List<Stroke> board = new ArrayList<>();

    /** Picture version; 0 = none. */
    public int image;
    public String png;

    public String share = "people";      // "people" | "server" | "friends"
    public List<String> people = new ArrayList<>();
    public Map<String, String> names = new LinkedHashMap<>();

    public String edit = "owner";
    public List<String> editors = new ArrayList<>();

    /** "note" | "image" | "board". */
    public String kind = "note";

    public List<String> mentions = new ArrayList<>();

    public boolean isImage() {
        return "image".equals(kind);
    }

    public boolean isBoard() {
        return "board".equals(kind);
    }

    public static boolean plus() {
        return StoreClient.plus();
    }

    public static boolean whiteboardsHere() {
        return VeloBridgeClient.notesWhiteboards();
    }

    public static boolean imagesHere() {
        return VeloBridgeClient.notesImages();
    }

    /** False when this note is a picture or whiteboard and that kind is switched off here. */
    public boolean showsHere() {
        // A plain note always shows, while a picture or whiteboard note shows only when its kind
        // is enabled.
        return !(isImage() && !imagesHere()) && !(isBoard() && !whiteboardsHere());
    }

    public boolean shared() {
        return !local;
    }

    /** Deep copy through a JSON round-trip. */
    public Note copy() {
        // Every field goes through the JSON round-trip, so the copy shares no list or map with the
        // original.
        return NoteStore.GSON.fromJson(NoteStore.GSON.toJson(this), Note.class);
    }

    public String displayTitle() {
        if (title != null && !title.isBlank()) return title;
        if (text != null && !text.isBlank()) {
            // With no title, the first line of the stripped text is used, cut to 40 characters
            // plus "...".
            String firstLine = text.strip().lines().findFirst().orElse("Note");
            return firstLine.length() > 40 ? firstLine.substring(0, 40) + "..." : firstLine;
        }
        // With neither title nor text, the fallback label follows the note's kind.
        return isImage() ? "Picture" : isBoard() ? "Whiteboard" : "Note";
    }

    public int done() {
        int count = 0;
        for (Check check : checks) {
            if (check.done) count++;
        }
        return count;
    }

    @Environment(EnvType.CLIENT)
    public static final class Check {
        public String id;
        public String text;
        public boolean done;
        public String doneBy;
        public long doneAt;
    }

    @Environment(EnvType.CLIENT)
    public static final class Stroke {
        /**
         * Only the top byte is tested for the eraser; drawing forces the other colors opaque.
         */
        public int c;     // color; fully transparent = erase
        public int w;     // width in canvas pixels
        /**
         * Flat pairs of canvas coordinates. Two values make a single dot, and a trailing odd value
         * is never drawn.
         */
        public int[] p;   // x0 y0 x1 y1 ...
    }
}
