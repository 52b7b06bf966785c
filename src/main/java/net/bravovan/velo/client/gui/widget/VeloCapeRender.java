/*
 * Draws a cape as a turning panel on a flat GUI. draw splits the cape's width between the front
 * face, scaled by |cos yaw|, and one thin side edge, scaled by |sin yaw|. face stretches each cut
 * of the texture onto a sheared quad. advancePhase steps a phase that idleYaw turns into a swaying
 * yaw for draw.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.joml.Matrix3x2f;

/** Renders the cape as the face currently towards the viewer plus the thin side edge that shows
 *  as it turns, both from the loaded cape texture's own pixels, drawn as sheared flat panels. */
@Environment(EnvType.CLIENT)
public final class VeloCapeRender {
    private VeloCapeRender() {}

    public static void draw(class_332 c, class_2960 id, int tw, int th, float cx, float bottomY, float h, float yaw) {
        // A height of zero or less is treated as the 2:1 shape instead of being divided by.
        float aspect = th <= 0 ? 2f : (float) tw / th;
        // A texture within 0.25 of 2:1 is laid out on a 64-unit grid, any other shape on a 22-unit
        // grid; e.g. 128×64 gives u = 2 texels per unit.
        float u = Math.abs(aspect - 2f) < 0.25f ? tw / 64f : tw / 22f;
        double r = Math.toRadians(yaw);
        float front = (float) Math.abs(Math.cos(r));
        float turn = (float) Math.sin(r);              // -1..1: which way the cape is turning
        // Proportions are 10 wide, 16 tall and 1.4 deep in units of h/16. E.g. h=64, yaw=28: w=40,
        // d=5.6, fw≈35.3, sw≈2.6, total≈37.9.
        float w = h * 10f / 16f, d = h * 1.4f / 16f;
        float fw = w * front, sw = d * Math.abs(turn);
        float total = fw + sw;
        // The front is never sheared; the edge rises 0.32 px per px of its width, away from the
        // face.
        float shear = 0f, sideShear = -0.32f * Math.signum(turn);
        float top = bottomY - h;
        int sx = Math.round(cx - total * 0.45f);
        VeloDraw.shadow(c, sx, Math.round(bottomY - 1f), Math.round(total * 0.9f), 2, 1,
                Math.max(3, Math.round(w * 0.18f)), 0, 0x55000000);
        float left = cx - total / 2f;
        if (turn >= 0f) {                               // front face, edge on the right
            face(c, id, tw, th, 1 * u, 1 * u, 10 * u, 16 * u, left, top, fw, fw * shear, h, 0xFFF2F2F2);
            if (sw > 0.3f) face(c, id, tw, th, 11 * u, 1 * u, 1 * u, 16 * u,
                    left + fw, top + fw * shear, sw, sw * sideShear, h, 0xFFA8A8A8);
        } else {                                        // turned the other way: opposite edge on the left
            // Here sideShear is +0.32, so the left edge starts 0.32·sw above top and slopes down
            // to meet the front's top corner.
            if (sw > 0.3f) face(c, id, tw, th, 0f, 1 * u, 1 * u, 16 * u,
                    left, top + sw * -sideShear, sw, sw * sideShear, h, 0xFFA8A8A8);
            face(c, id, tw, th, 1 * u, 1 * u, 10 * u, 16 * u, left + sw, top, fw, -fw * shear, h, 0xFFF2F2F2);
        }
    }

    /**
     * With hover 0 the yaw swings 18..38 degrees; hover 1 widens it to 4..52.
     */
    public static float idleYaw(float seconds, float hover) {
        return (float) (28d + Math.sin(seconds) * (10f + hover * 14f));
    }

    /**
     * Speed grows from 0.7 to 1.3 per unit of dt as hover goes 0 to 1; wrapping at 2π leaves
     * idleYaw's sine unchanged.
     */
    public static float advancePhase(float seconds, float hover, float dt) {
        return (float) ((seconds + dt * (0.7f + hover * 0.6f)) % (Math.PI * 2d));
    }

    /**
     * Maps a 64×64 local square onto a w×h panel whose y drifts by shear across its width, then
     * fills it with the tinted region (u,v,du,dv) of the tw×th texture. Panels under 0.01 px, such
     * as the front at yaw 90, are skipped.
     */
    private static void face(class_332 c, class_2960 id, int tw, int th, float u, float v, float du, float dv,
                             float x0, float cy, float w, float shear, float h, int tint) {
        if (w <= 0.01f) return;
        int tu = 64, tv = 64;
        c.method_51448().pushMatrix();
        c.method_51448().mul(new Matrix3x2f(w / tu, shear / tu, 0f, h / tv, x0, cy));
        c.method_25293(class_10799.field_56883, id, 0, 0, u, v, tu, tv,
                Math.max(1, Math.round(du)), Math.max(1, Math.round(dv)), tw, th, tint);
        c.method_51448().popMatrix();
    }
}
