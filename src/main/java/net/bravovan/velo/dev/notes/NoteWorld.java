package net.bravovan.velo.dev.notes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.widget.VeloDraw;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Painting notes into the level as real geometry.
 *
 * A card is recorded once into replayable ops (shapes, labels and pictures)
 * and submitted to the world's render command queue after entities, one layer
 * slightly in front of the last. If drawing ever throws, world drawing turns
 * off for the rest of the session with one log line.
 */
@Environment(EnvType.CLIENT)
final class NoteWorld {
    private NoteWorld() {}

    /**
     * Non-null only inside record(); text, texture and item add to it and would throw outside a
     * recording.
     */
    private static List<Op> recording;

    @Environment(EnvType.CLIENT)
    private sealed interface Op permits Shapes, Label, Picture {}

    /** Receives one transformed vertex. */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Corner {
        void accept(float x, float y, float z, int argb, float u, float v);
    }

    /** Whether a card is being recorded right now. */
    static boolean recording() {
        return recording != null;
    }

    /** Records a text label. */
    static void text(class_2561 text, int x, int y, int color, boolean shadow) {
        recording.add(new Label(text, x, y, color, shadow));
    }

    /** A textured quad, for whatever already ships as a texture. */
    static void texture(class_2960 texture, int x, int y, int w, int h, int alpha) {
        recording.add(new Picture(texture, x, y, w, h, alpha));
    }

    /** Records an item's icon inset in its slot; skipped when the item has no texture. */
    static void item(String itemId, int x, int y, int alpha) {
        // Null results are cached too, so a missing texture is looked up once; a null id maps to
        // the "" key.
        class_2960 texture = ITEM_TEXTURES.computeIfAbsent(itemId == null ? "" : itemId, NoteWorld::itemTexture);
        if (texture != null) recording.add(new Picture(texture, x + 1, y + 1, 14, 14, alpha));
    }

    private static final class_2960 WHITE =
            class_2960.method_60655("velo-client", "textures/notes/white.png");

    /** Packed light value for full brightness. */
    private static final int FULL_BRIGHT = 0x00F000F0;

    @Environment(EnvType.CLIENT)
    private record Shapes(float[] xy, int[] colors, int count) implements Op {}

    @Environment(EnvType.CLIENT)
    private record Label(class_2561 text, int x, int y, int color, boolean shadow) implements Op {}

    @Environment(EnvType.CLIENT)
    private record Picture(class_2960 texture, int x, int y, int w, int h, int alpha) implements Op {}

    private static final Map<String, class_2960> ITEM_TEXTURES = new HashMap<>();

    private static class_2960 itemTexture(String itemId) {
        try {
            // The item's texture under textures/item/, or null when there is none.
            String full = itemId.contains(":") ? itemId : "minecraft:" + itemId;
            class_2960 id = class_2960.method_60654(full);
            class_2960 texture = class_2960.method_60655(id.method_12836(),
                    "textures/item/" + id.method_12832() + ".png");
            boolean exists = class_310.method_1551().method_1478().method_14486(texture).isPresent();
            return exists ? texture : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** One recorded card with its place, facing, scale and distance in the world. */
    @Environment(EnvType.CLIENT)
    record Card(Note note, List<Op> ops, int height, double cx, double cy, double cz,
            double rx, double rz, double scale, double distance) {}

    /**
     * A note's recorded ops, reused while its fingerprint, alpha and detail
     * tier stay the same.
     */
    @Environment(EnvType.CLIENT)
    private record Recorded(long fingerprint, int alpha, int detail, List<Op> ops, int height) {}

    /**
     * Keyed by identity, so an equal but distinct Note gets its own entry.
     */
    private static final Map<Note, Recorded> RECORDED = new IdentityHashMap<>();
    private static boolean failed;

    /**
     * Record the note (or reuse its cached recording) and hand back the card
     * to draw. `glow` adds the glow stroke over the recording.
     *
     * cx/cy/cz is the card's centre in the world.
     */
    static Card build(Note note, double cx, double cy, double cz, double rx, double rz,
                      double scale, double distance, int alpha, boolean glow) {
        // Detail climbs with how many screen pixels a card unit covers.
        double height = windowHeight();
        // Divides by at least 0.5 so a very close card doesn't blow the value up.
        double pixelsPerUnit = scale * height * 0.714 / Math.max(0.5, distance);
        // Tier is round(log2(pixelsPerUnit * 8)) clamped to 0..5: 1 pixel per unit gives log2(8) =
        // 3.
        int detail = (int) Math.max(0, Math.min(5, Math.round(Math.log(
                Math.max(0.125, pixelsPerUnit) * 8) / Math.log(2))));
        // Tier 3 gives 2^3 / 8 = 1; each tier doubles the segment scale, from 1/8 up to 4.
        float segmentScale = (float) Math.pow(2, detail) / 8;
        long fingerprint = fingerprint(note);
        // Neon notes animate, so they are recorded again each time instead of cached.
        boolean live = "neon".equals(note.style);
        Recorded cached = live ? null : RECORDED.get(note);
        List<Op> ops;
        int h;
        if (cached != null && cached.fingerprint() == fingerprint
                && cached.alpha() == alpha && cached.detail() == detail) {
            ops = cached.ops();
            h = cached.height();
        } else {
            ops = new ArrayList<>();
            h = record(ops, segmentScale, () -> NoteCard.record(note, alpha));
            if (!live) {
                // The whole cache is dropped past 128 entries to bound memory, then refilled as
                // cards are drawn.
                if (RECORDED.size() > 128) RECORDED.clear();
                RECORDED.put(note, new Recorded(fingerprint, alpha, detail, ops, h));
            }
        }
        if (glow) {
            // Copied so the cached ops stay without the glow.
            List<Op> withGlow = new ArrayList<>(ops);
            int cardHeight = h;
            record(withGlow, segmentScale, () -> { NoteCard.glow(null, note, cardHeight, alpha); return cardHeight; });
            ops = withGlow;
        }
        return new Card(note, ops, h, cx, cy, cz, rx, rz, scale, distance);
    }

    private static double windowHeight() {
        return Math.max(1, class_310.method_1551().method_22683().method_4506());
    }

    /** A hash of everything a card paints, to tell when its recording is stale. */
    private static long fingerprint(Note note) {
        // Hash collisions would leave a stale recording in place, since only this number is
        // compared.
        long h = note.version * 31L + note.updated;
        h = h * 31 + Objects.hashCode(note.title);
        h = h * 31 + Objects.hashCode(note.text);
        h = h * 31 + Objects.hashCode(note.style);
        h = h * 31 + note.color;
        h = h * 31 + Objects.hashCode(note.icon);
        h = h * 31 + Objects.hashCode(note.ownerName);
        h = h * 31 + Objects.hashCode(note.editorName);
        h = h * 31 + Objects.hashCode(note.share);
        h = h * 31 + note.people.size();
        h = h * 31 + note.image;
        h = h * 31 + Objects.hashCode(note.png);
        // The board counts by identity and size.
        h = h * 31 + System.identityHashCode(note.board) * 7L + note.board.size();
        for (Note.Check check : note.checks)
            h = h * 31 + Objects.hashCode(check.text) * 2L + (check.done ? 1 : 0);
        // Images and whiteboards being allowed here changes what a card shows, so it is part of
        // the hash.
        h = h * 31 + (Note.imagesHere() ? 1 : 0) + (Note.whiteboardsHere() ? 2 : 0);
        return h;
    }

    private static int record(List<Op> into, float pixelsPerUnit, IntSupplier body) {
        // Set before capture starts so shapes and label or picture ops interleave in drawing
        // order.
        recording = into;
        VeloDraw.capture((xy, colors, count) -> into.add(new Shapes(
                Arrays.copyOf(xy, count * 8), Arrays.copyOf(colors, count * 4), count)),
                0.45F, pixelsPerUnit);
        try {
            return body.getAsInt();
        } finally {
            VeloDraw.capture(null, 0.5F);
            recording = null;
        }
    }

    /**
     * Where a ray from the eye lands on the card plane, in card pixels — or
     * null off the card.
     */
    static float[] hit(Card card, double[] eye, double[] dir) {
        // The card's right vector is (rx, 0, rz); turned 90 degrees about Y that gives the face
        // normal.
        double nx = -card.rz(), nz = card.rx();          // the face's unit normal (ry = 0)
        double denom = dir[0] * nx + dir[2] * nz;
        if (Math.abs(denom) < 1e-6) return null;         // looking along the plane, not at it
        double t = ((card.cx() - eye[0]) * nx + (card.cz() - eye[2]) * nz) / denom;
        if (t <= 0) return null;                         // the plane is behind the player
        double px = eye[0] + dir[0] * t - card.cx();
        double py = eye[1] + dir[1] * t - card.cy();
        double pz = eye[2] + dir[2] * t - card.cz();
        // Card space is 132 pixels wide and centred, so the card centre maps to x = 66.
        float lx = (float) ((px * card.rx() + pz * card.rz()) / card.scale() + 66.0);
        // Y is flipped because world Y rises while card pixels count downwards.
        float ly = (float) (-py / card.scale() + card.height() / 2.0);
        return lx >= 0 && lx <= 132.0F && ly >= 0 && ly <= card.height() ? new float[] {lx, ly} : null;
    }

    private static Matrix4f cardMatrix(Card card, double[] camera) {
        // Rotates card +X onto the (rx, rz) direction.
        float theta = (float) Math.atan2(-card.rz(), card.rx());
        float s = (float) card.scale();
        return new Matrix4f()
                .translate((float) (card.cx() - camera[0]), (float) (card.cy() - camera[1]),
                        (float) (card.cz() - camera[2]))
                .rotateY(theta)
                .scale(s, -s, s)
                .translate(-66.0F, -card.height() / 2F, 0);
    }

    private static float layerGap(Card card) {
        // The gap grows with distance, at least 0.0015 blocks, so far layers don't z-fight; it is
        // divided by scale because it is applied in card units.
        double world = Math.max(0.0015, card.distance() * 0.00012);
        return (float) (world / card.scale());
    }

    private static void emitShapes(Shapes shapes, Matrix4f pose, float z, Corner out) {
        Vector3f p = new Vector3f();
        for (int q = 0; q < shapes.count(); q++)
            for (int k = 0; k < 4; k++) {
                int i = q * 4 + k;
                pose.transformPosition(shapes.xy()[i * 2], shapes.xy()[i * 2 + 1], z, p);
                // Solid shapes sample the middle of the white texture, so the vertex colour alone
                // sets the fill.
                out.accept(p.x, p.y, p.z, shapes.colors()[i], 0.5F, 0.5F);
            }
    }

    private static void emitPicture(Picture picture, Matrix4f pose, float z, Corner out) {
        Vector3f p = new Vector3f();
        // Alpha is clamped to 0..255 and tints a white colour, so the picture keeps its own
        // colours.
        int color = (Math.max(0, Math.min(255, picture.alpha())) << 24) | 0xFFFFFF;
        float x0 = picture.x();
        float y0 = picture.y();
        float x1 = x0 + picture.w();
        float y1 = y0 + picture.h();
        float[][] corners = {{x0, y0, 0, 0}, {x0, y1, 0, 1}, {x1, y1, 1, 1}, {x1, y0, 1, 0}};
        for (float[] c : corners) {
            pose.transformPosition(c[0], c[1], z, p);
            out.accept(p.x, p.y, p.z, color, c[2], c[3]);
        }
    }

    /** The camera's position in the world. */
    static double[] cameraPosition() {
        class_243 position = class_310.method_1551().field_1773.method_19418().method_71156();
        return new double[] {position.field_1352, position.field_1351, position.field_1350};
    }

    // -- the hooks ----------------------------------------------------------------

    /** Submits the world cards after entities are drawn, at full brightness. */
    static void register() {
        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            // Stays off for the session once drawing has failed.
            if (failed) return;
            try {
                submit(context.matrices(), context.commandQueue());
            } catch (RuntimeException | LinkageError e) {
                fail(e);
            }
        });
    }

    private static void submit(class_4587 matrices, class_11659 queue) {
        List<Card> cards = NotesRenderer.worldCards();
        if (cards.isEmpty()) return;
        double[] camera = cameraPosition();
        int overlay = class_4608.field_21444;
        for (Card card : cards) {
            Matrix4f local = cardMatrix(card, camera);
            float gap = layerGap(card);
            int layer = 0;
            for (Op op : card.ops()) {
                // Each op sits one gap in front of the previous one, so later ops draw over
                // earlier ones.
                float z = gap * layer++;
                switch (op) {
                    case Shapes shapes -> queue.method_73483(matrices, class_12249.method_76022(WHITE), (entry, consumer) -> {
                        // The pose is copied so the shared queue entry matrix isn't changed.
                        Matrix4f pose = new Matrix4f(entry.method_23761()).mul(local);
                        emitShapes(shapes, pose, z, (x, y, depth, color, u, v) ->
                                consumer.method_23919(x, y, depth, color, u, v, overlay, FULL_BRIGHT, 0, 1, 0));
                    });
                    case Picture picture -> queue.method_73483(matrices, class_12249.method_76022(picture.texture()), (entry, consumer) -> {
                        Matrix4f pose = new Matrix4f(entry.method_23761()).mul(local);
                        emitPicture(picture, pose, z, (x, y, depth, color, u, v) ->
                                consumer.method_23919(x, y, depth, color, u, v, overlay, FULL_BRIGHT, 0, 1, 0));
                    });
                    case Label label -> {
                        // Push and pop keep the label's transform from leaking into later ops.
                        matrices.method_22903();
                        matrices.method_34425(new Matrix4f(local).translate(0, 0, z));
                        queue.method_73478(matrices, label.x(), label.y(), label.text().method_30937(),
                                label.shadow(), class_327.class_6415.field_33995, FULL_BRIGHT, label.color(), 0, 0);
                        matrices.method_22909();
                    }
                }
            }
        }
    }

    private static void fail(Throwable t) {
        // Only the first failure is logged.
        if (!failed) {
            failed = true;
            BravoVan.LOGGER.error("World Notes couldn't draw in the world - back to the HUD cards for this session", t);
        }
    }

    static boolean broken() {
        return failed;
    }
}
