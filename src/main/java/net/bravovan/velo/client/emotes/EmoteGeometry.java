package net.bravovan.velo.client.emotes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The player model as boxes, for posed anchor points and box corners.
 */
@Environment(EnvType.CLIENT)
public final class EmoteGeometry {

    // Box origin and size in body-local pixels: head, body, rArm, lArm, rLeg, lLeg.
    private static final float[][] BOXES = {
            {-4, -8, -4, 8, 8, 8},
            {-4, 0, -2, 8, 12, 4},
            {-3, -2, -2, 4, 12, 4},
            {-1, -2, -2, 4, 12, 4},
            {-2, 0, -2, 4, 12, 4},
            {-2, 0, -2, 4, 12, 4},
    };

    private EmoteGeometry() {}

    /** A part's local point into body-local pixels. */
    public static void transform(float[] pose, int part, float lx, float ly, float lz, float[] out) {
        // Pose layout per part: pivot x, y, z then rotation x, y, z in radians, six floats each.
        int o = part * 6;
        // Rotate about X, then Y, then Z, then add the pivot.
        float xr = pose[o + 3], yr = pose[o + 4], zr = pose[o + 5];
        // The rotation order X, then Y, then Z is required; changing it moves every anchor and
        // corner on rotated parts.
        float cy = (float) Math.cos(xr), sy = (float) Math.sin(xr);
        float y1 = ly * cy - lz * sy;
        float z1 = ly * sy + lz * cy;
        float x1 = lx;
        float c = (float) Math.cos(yr), s = (float) Math.sin(yr);
        float x2 = x1 * c + z1 * s;
        float z2 = -x1 * s + z1 * c;
        float y2 = y1;
        c = (float) Math.cos(zr);
        s = (float) Math.sin(zr);
        out[0] = x2 * c - y2 * s + pose[o];
        out[1] = x2 * s + y2 * c + pose[o + 1];
        out[2] = z2 + pose[o + 2];
    }

    /**
     * A named anchor point on the posed model, in body-local pixels; unknown
     * names fall back to the chest.
     */
    public static void anchor(float[] pose, String at, float[] out) {
        switch (at == null ? "chest" : at) {
            case "head":
                transform(pose, 0, 0, -10, 0, out);
                return;
            case "rhand":
                transform(pose, 2, -1, 10, 0, out);
                return;
            case "lhand":
                transform(pose, 3, 1, 10, 0, out);
                return;
            // Midway between the leg pivots, just above the ground.
            case "feet":
                // Indices 24 and 30 are the x pivots of the two legs, and 26 and 32 are their z
                // pivots.
                out[0] = (pose[24] + pose[30]) / 2f;
                // A fixed 23 pixels, one pixel above the ground at 24, whatever the leg pose.
                out[1] = 23f;
                out[2] = (pose[26] + pose[32]) / 2f;
                return;
            // Lower body.
            case "ring":
                transform(pose, 1, 0, 10, 0, out);
                return;
            default:
                transform(pose, 1, 0, 4, 0, out);
        }
    }

    /** A part's eight box corners, in unit-box index order. */
    public static float[] corners(float[] pose, int part) {
        float[] b = BOXES[part];
        float[] out = new float[24];
        float[] p = new float[3];
        int k = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                for (int l = 0; l < 2; l++) {
                    // Corner index is i*4 + j*2 + l, which matches the FACES indices below.
                    transform(pose, part, b[0] + b[3] * i, b[1] + b[4] * j, b[2] + b[5] * l, p);
                    out[k++] = p[0];
                    out[k++] = p[1];
                    out[k++] = p[2];
                }
            }
        }
        return out;
    }

    /** Corner indices (x*4+y*2+z) of each unit-box face. */
    public static final int[][] FACES = {
            {0, 1, 3, 2}, {4, 5, 7, 6},
            {0, 1, 5, 4}, {2, 3, 7, 6},
            {0, 2, 6, 4}, {1, 3, 7, 5},
    };

    /**
     * A new array on each call, so callers may change it freely.
     */
    public static float[] restPose() {
        // Standing pose: pivot x, y, z and rotation x, y, z for head, body, rArm, lArm, rLeg, lLeg.
        return new float[] {
                0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0,
                -5, 2, 0, 0, 0, 0,
                5, 2, 0, 0, 0, 0,
                -1.9f, 12, 0, 0, 0, 0,
                1.9f, 12, 0, 0, 0, 0
        };
    }
}
