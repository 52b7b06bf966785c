package net.bravovan.velo.dev.notes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.dev.storage.StorageMc;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

@Environment(EnvType.CLIENT)
public final class NotesRenderer {

    private static final double WORLD_W = 1.6;       // card width in blocks at size 1
    private static final double PIN_DISTANCE = 22.0; // beyond this a note is a compact pin

    /** id -> {time, visible} line-of-sight cache, refreshed at most every 200 ms. */
    private static final Map<String, long[]> SIGHT = new HashMap<>();
    private static Note aimed;
    /** The rendered in-world card under the crosshair -- set by {@link #worldCards()}. */
    private static volatile NoteWorld.Card aimedCard;

    private NotesRenderer() {
    }

    static void register() {
        // Drawn just before the crosshair.
        HudElementRegistry.attachElementBefore(
                VanillaHudElements.CROSSHAIR,
                class_2960.method_60655("velo-client", "dev_world_notes"),
                (context, tickCounter) -> render(context));
        NoteWorld.register();
    }

    /**
     * The in-world card list, in world space — {@link NoteWorld} projects it.
     * Returns nothing when notes are inactive, the player is not in a world,
     * or notes-in-world is off; the 2D path in {@link #render} stays as the
     * fallback. Also records the nearest card the crosshair is on
     * ({@link #aimedCard}).
     */
    static List<NoteWorld.Card> worldCards() {
        // Cleared first so an early return never leaves last frame's card aimed.
        aimedCard = null;
        if (!NotesModule.active() || !StorageMc.inWorld()) return List.of();
        if (!(NotesModule.showInWorld() || NotePlacer.active())) return List.of();

        double[] cam = NoteWorld.cameraPosition();
        double[] eye = NotesMc.eye();
        if (eye == null) return List.of();

        Note moving = NotePlacer.moving();
        List<Note> notes = new ArrayList<>(NoteStore.here());
        if (moving != null) {
            notes.removeIf(n -> n.id.equals(moving.id));
            notes.add(moving);
        }

        // World cards never go past PIN_DISTANCE, even when the configured distance is larger;
        // pins beyond it stay in the 2D path.
        double max = Math.min(NotesModule.distance(), PIN_DISTANCE);
        List<Placed> loaded = new ArrayList<>();
        for (Note n : notes) {
            if (!n.mine && !NotesModule.showOthers()) continue;
            if (n != moving && !n.showsHere()) continue;
            double dx = n.x - cam[0], dy = n.y - cam[1], dz = n.z - cam[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // No sight check here, unlike the 2D path.
            if ((dist > max || dist < 0.4) && n != moving) continue;
            loaded.add(new Placed(n, dist));
        }
        loaded.sort(Comparator.comparingDouble(Placed::distance).reversed());

        // Crosshair ray from the camera's own yaw and pitch.
        float[] rot = PvpCompat.cameraRotation();
        double yr = Math.toRadians(rot[0]), pr = Math.toRadians(rot[1]);
        // Forward vector from yaw and pitch in degrees: at yaw 0, pitch 0 it is (0, 0, 1), and
        // pitch 90 gives (0, -1, 0), straight down.
        double[] look = { -Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr) };

        // Unread notes and the note aimed at last frame glow; the nearest
        // card hit by the crosshair becomes the aimed card.
        Note aim = aimed;
        List<NoteWorld.Card> cards = new ArrayList<>();
        NoteWorld.Card best = null;
        for (Placed p : loaded) {
            Note n = p.note();
            double width = WORLD_W * n.size * NotesModule.scale();
            // The card is laid out 132 units wide, so this is blocks per layout unit; at size 1
            // and scale 1 a unit is 1.6 / 132, about 0.012 blocks.
            double scale = width / 132.0;
            double[] r = right(n, cam);
            boolean light = n.unread || n == aim;
            NoteWorld.Card card = NoteWorld.build(n, n.x, n.y + bob(n), n.z,
                    r[0], r[1], scale, p.distance(), fadeFor(p.distance()), light);
            cards.add(card);
            // The note being moved never becomes the aimed card, and only cards closer than 10
            // blocks can be aimed; when several are hit, the smallest distance wins.
            if (n != moving && p.distance() < 10.0
                    && NoteWorld.hit(card, cam, look) != null
                    && (best == null || p.distance() < best.distance())) {
                best = card;
            }
        }
        aimedCard = best;
        return cards;
    }

    /** Unit "right" along a note's surface, matching the 2D path's facing logic. */
    private static double[] right(Note note, double[] cam) {
        if (note.face) {
            double dx = note.x - cam[0], dz = note.z - cam[2];
            // The 0.001 floor keeps the division finite when the camera is directly above or below
            // the note.
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            // The horizontal direction to the note turned 90 degrees, so a facing card always lies
            // square to the viewer.
            return new double[] { -dz / len, dx / len };
        }
        double yaw = Math.toRadians(note.yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // Mirror it when the viewer is behind the surface.
        double fx = Math.sin(yaw), fz = -Math.cos(yaw);
        // A negative dot product of camera offset and surface normal means the viewer is behind
        // it.
        if ((cam[0] - note.x) * fx + (cam[2] - note.z) * fz < 0) {
            rx = -rx;
            rz = -rz;
        }
        return new double[] { rx, rz };
    }

    /** The note the crosshair is on. */
    public static Note aimed() {
        return aimed;
    }

    @Environment(EnvType.CLIENT)
    private record Placed(Note note, double distance) {
    }

    private static void render(class_332 context) {
        // Reset every frame; it is only set again when a card or pin is actually under the
        // crosshair.
        aimed = null;
        if (!NotesModule.active() || !StorageMc.inWorld()) return;

        // The placer HUD draws even when in-world notes are hidden, which is why it comes before
        // that return.
        NotePlacer.renderHud(context);

        // The note you are placing shows regardless of the in-world toggle.
        if (!NotesModule.showInWorld() && !NotePlacer.active()) return;

        double[] eye = NotesMc.eye();
        if (eye == null) return;

        List<Placed> loaded = new ArrayList<>();
        Note moving = NotePlacer.moving();
        List<Note> notes = new ArrayList<>(NoteStore.here());
        if (moving != null) {
            notes.removeIf(n -> n.id.equals(moving.id));
            notes.add(moving); // ghost
        }

        double max = NotesModule.distance();
        for (Note n : notes) {
            if (!n.mine && !NotesModule.showOthers()) continue;
            double dx = n.x - eye[0], dy = n.y - eye[1], dz = n.z - eye[2];
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dist > max || dist < 0.4) continue;
            // Notes past PIN_DISTANCE only draw as pins when farPins is on.
            if (dist > PIN_DISTANCE && !NotesModule.farPins() && n != moving) continue;
            // The line-of-sight check only runs for notes that have passed the cheaper filters
            // above.
            if (n != moving && !(n.showsHere() && visible(n))) continue;
            loaded.add(new Placed(n, dist));
        }
        // Nearest drawn last — text stays legible where cards overlap.
        loaded.sort(Comparator.comparingDouble(Placed::distance).reversed());

        int sw = context.method_51421(), sh = context.method_51443();
        Note best = null;
        double bestDist = Double.MAX_VALUE;
        // With the world renderer alive, near cards are drawn there and only
        // far pins stay in this fallback; if the pass is broken for good,
        // everything comes back here.
        boolean inWorld = !NoteWorld.broken();
        // The caption for the in-world card under the crosshair.
        if (inWorld) {
            NoteWorld.Card ac = aimedCard;
            if (ac != null) {
                float[] tip = screen(ac.cx(), ac.cy() - ac.height() / 2.0 * ac.scale(),
                        ac.cz(), sw, sh);
                if (tip != null && ac.note() != NotePlacer.moving())
                    hint(context, tip[0], tip[1] + 6, ac.note());
                aimed = ac.note();
            }
        }
        for (Placed entry : loaded) {
            // While the world pass works, near cards are drawn there and only pins are handled in
            // this loop.
            if (inWorld && entry.distance() <= PIN_DISTANCE) continue;
            boolean hit = entry.distance() > PIN_DISTANCE
                    ? drawPin(context, entry.note(), entry.distance(), sw, sh)
                    : drawCard(context, entry.note(), entry.distance(), sw, sh);
            if (hit && entry.distance() < 10.0
                    && entry.distance() < bestDist && entry.note() != moving) {
                best = entry.note();
                bestDist = entry.distance();
            }
        }
        // While the world pass works, aimed comes from aimedCard above; pins always return false
        // and cannot set it.
        if (!inWorld) aimed = best;
    }

    /** Line-of-sight check, cached for 200 ms per note. */
    private static boolean visible(Note note) {
        long now = System.currentTimeMillis();
        long[] cached = SIGHT.get(note.id);
        // Each entry is {timestamp, 1 if visible else 0}; a result under 200 ms old is reused as
        // is.
        if (cached != null && now - cached[0] < 200) return cached[1] == 1;
        boolean sees = NotesMc.canSee(note.x, note.y + bob(note), note.z);
        SIGHT.put(note.id, new long[] { now, sees ? 1 : 0 });
        // Past 512 ids the whole cache is dropped rather than trimmed, and every note is checked
        // again.
        if (SIGHT.size() > 512) SIGHT.clear();
        return sees;
    }

    /** Slight vertical bob, for notes that face the viewer only. */
    private static double bob(Note note) {
        if (!note.face) return 0;
        // The id hash masked to 0..255 gives each note its own phase, so nearby notes don't bob in
        // step; the amplitude is ±0.05 blocks.
        return Math.sin(System.currentTimeMillis() / 900.0 + (note.id.hashCode() & 0xff)) * 0.05;
    }

    private static boolean drawCard(class_332 context, Note note, double distance,
                                    int sw, int sh) {
        int h = NoteCard.height(note, false);
        double worldW = WORLD_W * note.size * NotesModule.scale();
        double worldH = worldW * h / 132.0;
        double cx = note.x, cy = note.y + bob(note), cz = note.z;

        // The card's "right" direction in the horizontal plane.
        double rx, rz;
        if (note.face) {
            double[] eye = NotesMc.eye();
            double dx = note.x - eye[0], dz = note.z - eye[2];
            double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
            rx = -dz / len;
            rz = dx / len;
        } else {
            double yaw = Math.toRadians(note.yaw);
            rx = -Math.cos(yaw);
            rz = -Math.sin(yaw);
            // Mirror it when the viewer is behind the surface.
            double[] eye = NotesMc.eye();
            double fx = Math.sin(yaw), fz = -Math.cos(yaw);
            if ((eye[0] - note.x) * fx + (eye[2] - note.z) * fz < 0) {
                rx = -rx;
                rz = -rz;
            }
        }

        double hw = worldW / 2;
        double hh = worldH / 2;
        float[] center = screen(cx, cy, cz, sw, sh);
        float[] left = screen(cx - rx * hw, cy, cz - rz * hw, sw, sh);
        float[] right = screen(cx + rx * hw, cy, cz + rz * hw, sw, sh);
        float[] top = screen(cx, cy + hh, cz, sw, sh);
        float[] bottom = screen(cx, cy - hh, cz, sw, sh);
        if (center == null || left == null || right == null || top == null || bottom == null)
            return false;

        // Screen pixels per layout unit along each card axis, taken from the projected edge
        // points; u spans the 132-unit width and v spans the height h.
        float ux = (right[0] - left[0]) / 132.0f;
        float uy = (right[1] - left[1]) / 132.0f;
        float vx = (bottom[0] - top[0]) / h;
        float vy = (bottom[1] - top[1]) / h;
        // Skip point-blank or edge-on cards: huge or degenerate affines.
        if (Math.abs(ux) + Math.abs(uy) > 40 || Math.abs(ux * vy - uy * vx) < 1.0e-5f)
            return false;
        float[] origin = {
                center[0] - ux * 132.0f / 2 - vx * h / 2,
                center[1] - uy * 132.0f / 2 - vy * h / 2,
        };

        int alpha = fadeFor(distance);
        Matrix3x2fStack stack = context.method_51448();
        stack.pushMatrix();
        // Maps card layout space (0..132, 0..h) onto the projected card on screen, so NoteCard
        // draws in its own units.
        stack.mul(new Matrix3x2f(ux, uy, vx, vy, origin[0], origin[1]));

        NoteCard.draw(context, note, false, false, alpha);

        // Hit test: the screen centre mapped back into card space.
        double det = ux * vy - uy * vx;
        // The inverse of the 2x2 affine applied to the screen centre, giving the crosshair
        // position in card units; det is non-zero because of the check above.
        float lx = ((sw / 2f - origin[0]) * vy - (sh / 2f - origin[1]) * vx) / (float) det;
        float ly = (ux * (sh / 2f - origin[1]) - uy * (sw / 2f - origin[0])) / (float) det;
        boolean hit = lx >= 0 && lx <= 132.0f && ly >= 0 && ly <= h;
        // Aimed and unread notes glow.
        if ((hit && distance < 10.0) || note.unread)
            NoteCard.glow(context, note, h, alpha);
        stack.popMatrix();

        if (hit && distance < 10.0 && note != NotePlacer.moving()) {
            // Caption under the card's lower edge.
            hint(context, center[0], center[1] + Math.abs(vy) * h / 2 + Math.abs(uy) * 132.0f / 2 + 6, note);
        }
        return hit;
    }

    private static boolean drawPin(class_332 context, Note note, double distance,
                                   int sw, int sh) {
        float[] at = screen(note.x, note.y + bob(note), note.z, sw, sh);
        if (at == null) return false;
        class_327 f = class_310.method_1551().field_1772;
        int alpha = fadeFor(distance);
        class_2561 title = MenuKit.fit(f, MenuKit.uiBold(note.displayTitle()), 90);
        // Room for the little item when the note has one.
        int w = f.method_27525(title) + (note.icon != null ? 30 : 16);
        int x = Math.round(at[0]) - w / 2;
        int y = Math.round(at[1]) - 7;
        VeloDraw.fillRounded(context, x, y, w, 14, 7, NoteCard.fade(0xC0101218, alpha));
        // The note's own colour.
        VeloDraw.fillCircle(context, x + 7, y + 7, 3, NoteCard.fade(note.color | 0xFF000000, alpha));
        int tx = x + 13;
        if (note.icon != null) {
            context.method_51448().pushMatrix();
            context.method_51448().translate(tx, y + 1);
            context.method_51448().scale(0.75f, 0.75f);
            StorageMc.drawItem(context, StorageMc.stack(note.icon, 1), 0, 0, "");
            context.method_51448().popMatrix();
            tx += 14;
        }
        MenuKit.text(context, f, title, tx, y + 3, NoteCard.fade(0xFFF2F4F8, alpha));
        if (note.unread)
            VeloDraw.fillCircle(context, x + w - 2, y + 2, 3, NoteCard.fade(0xFFFF5D73, alpha));
        return false; // a pin is never close enough to edit
    }

    private static void hint(class_332 context, float cx, float y, Note note) {
        class_327 f = class_310.method_1551().field_1772;
        String key = NotesModule.OPEN_KEY.method_16007().getString();
        class_2561 label = MenuKit.ui("[" + key + "] " + (note.canEdit ? "Open" : "Read"));
        int w = f.method_27525(label) + 10;
        int x = Math.round(cx) - w / 2;
        int top = Math.round(y);
        VeloDraw.fillRounded(context, x, top, w, 13, 6, 0xC0101218);
        MenuKit.text(context, f, label, x + 5, top + 3, 0xFFF2F4F8);
    }

    /** Solid until the last quarter of the range, then fading out towards the edge. */
    private static int fadeFor(double distance) {
        double range = NotesModule.farPins() ? NotesModule.distance() : Math.min(NotesModule.distance(), PIN_DISTANCE);
        // Fades over the last quarter of the range: with range 22, alpha is 255 up to 16.5 blocks,
        // half at 19.25 and 0 at 22; the floor of 1 stops short ranges fading all at once.
        double t = (range - distance) / Math.max(1.0, range * 0.25);
        return (int) Math.round(255 * Math.max(0.0, Math.min(1.0, t)));
    }

    private static float[] screen(double x, double y, double z, int sw, int sh) {
        float[] view = ClientCompat.cameraView(x, y, z);
        // Null when the point can't be projected, which callers treat as nothing to draw.
        return ClientCompat.project(view, sw, sh);
    }
}
