/*
 * Packs cosmetic vertices straight into native memory reserved from a BulkVertexSink. Each vertex
 * takes 36 bytes: x, y and z floats, a 4-byte colour, u and v floats, overlay and light as the two
 * halves of one long, and a normal in three signed bytes. writeQuads works from indexed corners
 * and transforms each corner once per source, pose, width and radius, keeping results in a short
 * most-recent-first list. writeExpanded writes already expanded vertices through an optional pose.
 * Both return false with nothing written when the buffer is not a BulkVertexSink or the reserve
 * call returns -1.
 */
package net.bravovan.velo.client.cosmetics.render;

import java.util.ArrayDeque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.util.BulkVertexSink;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.lwjgl.system.MemoryUtil;

/**
 * Writes cosmetic vertices straight into the memory reserved by a bulk vertex
 * sink, 36 bytes per vertex.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticVertexWriter {
    /**
     * The arrays are indexed by corner and filled lazily; ready marks which corners already hold
     * their position and packed normal.
     */
    @Environment(EnvType.CLIENT)
    private record Transformed(float[] source, Matrix4f pose, float width, float radius, float[] positions,
            byte[] normals, boolean[] ready) {
    }

    /**
     * Most recent first; once it passes eight entries the oldest is dropped.
     */
    private static final ArrayDeque<Transformed> RECENT = new ArrayDeque<>();

    private CosmeticVertexWriter() {
    }

    public static boolean writeQuads(Object renderBufferObject, int[] indices, int corners, float[] source,
            int stride, int positionOffset, int normalOffset, float[] uv, int uvStride, int uvOffset, float width,
            float radius, Matrix4f pose, Matrix3f normals, int argb, int[] shades, int overlay, int light) {
        // An empty index list returns false here, whereas writeExpanded treats zero vertices as
        // success.
        if (!(renderBufferObject instanceof BulkVertexSink sink) || indices.length == 0) return false;
        long cursor = sink.velo$reserveEntityVertices(indices.length);
        if (cursor == -1L) return false;
        Transformed value = transformed(indices, corners, source, stride, positionOffset, normalOffset,
                width, radius, pose, normals);
        float[] positions = value.positions();
        byte[] packedNormals = value.normals();
        int color = abgr(argb);
        // overlay fills the low 32 bits and light the high 32, so one memPutLong writes both. The
        // mask stops a negative overlay from sign-extending into the light half.
        long overlayLight = (overlay & 0xFFFF_FFFFL) | ((long) light << 32);
        for (int local = 0; local < indices.length; local++) {
            int corner = indices[local];
            // A corner picks three cached position floats and three normal bytes, plus the u and v
            // pair at corner * uvStride + uvOffset. Per-corner shades replace argb when given.
            int position = corner * 3;
            int texture = corner * uvStride + uvOffset;
            // Each long packs two 32-bit values with the first one in the low half.
            MemoryUtil.memPutLong(cursor, Float.floatToRawIntBits(positions[position]) & 0xffffffffL
                    | ((long) Float.floatToRawIntBits(positions[position + 1]) << 32));
            MemoryUtil.memPutLong(cursor + 8, Float.floatToRawIntBits(positions[position + 2]) & 0xffffffffL
                    | ((long) (shades == null ? color : abgr(shades[corner])) << 32));
            MemoryUtil.memPutLong(cursor + 16, Float.floatToRawIntBits(uv[texture]) & 0xffffffffL
                    | ((long) Float.floatToRawIntBits(uv[texture + 1]) << 32));
            MemoryUtil.memPutLong(cursor + 24, overlayLight);
            // Only the low three bytes carry the normal; the fourth byte of the int is written as
            // zero.
            MemoryUtil.memPutInt(cursor + 32,
                    (packedNormals[position] & 0xff) | ((packedNormals[position + 1] & 0xff) << 8)
                            | ((packedNormals[position + 2] & 0xff) << 16));
            cursor += 36;
        }
        return true;
    }

    public static boolean writeExpanded(Object renderBufferObject, int vertexCount, float[] values, int stride,
                                        int positionOffset, int normalOffset, int uvOffset, Matrix4f pose,
                                        int argb, int overlay, int light) {
        // Zero vertices returns true with nothing written, even if the buffer is not a
        // BulkVertexSink.
        if (!(renderBufferObject instanceof BulkVertexSink sink) || vertexCount == 0) return vertexCount == 0;
        long cursor = sink.velo$reserveEntityVertices(vertexCount);
        if (cursor == -1L) return false;
        // The pose's JOML property bits choose a path. Identity writes the values as given,
        // translation-only adds m30..m32 to the position and leaves the normal, and anything else
        // transforms both.
        boolean identity = (pose.properties() & Matrix4fc.PROPERTY_IDENTITY) != 0;
        boolean translationOnly = !identity && (pose.properties()
                & Matrix4fc.PROPERTY_TRANSLATION) != 0;
        // Colour is shifted once into the high half, ready to be ORed with z for each vertex.
        long color = (long) abgr(argb) << 32;
        long overlayLight = (overlay & 0xFFFF_FFFFL) | ((long) light << 32);
        for (int corner = 0, cursorIndex = 0; corner < vertexCount; corner++, cursorIndex += stride) {
            float x = values[cursorIndex + positionOffset];
            float y = values[cursorIndex + positionOffset + 1];
            float z = values[cursorIndex + positionOffset + 2];
            float nx = values[cursorIndex + normalOffset];
            float ny = values[cursorIndex + normalOffset + 1];
            float nz = values[cursorIndex + normalOffset + 2];
            if (translationOnly) {
                x += pose.m30();
                y += pose.m31();
                z += pose.m32();
            } else if (!identity) {
                // Full transform of the position, then of the normal with renormalising.
                float nextX = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
                float nextY = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
                float nextZ = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();
                x = nextX;
                y = nextY;
                z = nextZ;
                // The normal goes through the pose's upper 3x3 and is rescaled to unit length; a
                // near-zero result becomes (0, 0, 0).
                nextX = pose.m00() * nx + pose.m10() * ny + pose.m20() * nz;
                nextY = pose.m01() * nx + pose.m11() * ny + pose.m21() * nz;
                nextZ = pose.m02() * nx + pose.m12() * ny + pose.m22() * nz;
                float length = (float) Math.sqrt(nextX * nextX + nextY * nextY + nextZ * nextZ);
                float inverse = length > 1.0e-6f ? 1.0f / length : 0.0f;
                nx = nextX * inverse;
                ny = nextY * inverse;
                nz = nextZ * inverse;
            }
            long position = Float.floatToRawIntBits(x) & 0xffffffffL
                    | ((long) Float.floatToRawIntBits(y) << 32);
            MemoryUtil.memPutLong(cursor, position);
            MemoryUtil.memPutLong(cursor + 8,
                    Float.floatToRawIntBits(z) & 0xffffffffL | color);
            MemoryUtil.memPutLong(cursor + 16,
                    Float.floatToRawIntBits(values[cursorIndex + uvOffset]) & 0xffffffffL
                            | ((long) Float.floatToRawIntBits(values[cursorIndex + uvOffset + 1]) << 32));
            MemoryUtil.memPutLong(cursor + 24, overlayLight);
            // The int cast truncates toward zero, and & 0xff keeps the two's complement byte, so
            // ny = -1 gives -127, stored as 0x81.
            int packedNormal = ((int) (nx * 127.0f) & 0xff)
                    | (((int) (ny * 127.0f) & 0xff) << 8)
                    | (((int) (nz * 127.0f) & 0xff) << 16);
            MemoryUtil.memPutInt(cursor + 32, packedNormal);
            cursor += 36;
        }
        return true;
    }

    /**
     * An entry is reused only for the same source array object with equal width, radius and pose
     * and room for corners; otherwise a new one goes to the front. Matching is by array identity,
     * so corners already marked ready are not read from source again.
     */
    private static Transformed transformed(int[] indices, int corners, float[] source, int stride,
            int positionOffset, int normalOffset, float width, float radius, Matrix4f pose, Matrix3f normals) {
        Transformed value = null;
        for (Transformed candidate : RECENT) {
            if (candidate.source() == source && candidate.width() == width && candidate.radius() == radius
                    && candidate.pose().equals(pose) && candidate.positions().length >= corners * 3) {
                value = candidate;
                break;
            }
        }
        if (value == null) {
            // The pose is copied into the entry, so later changes to the caller's matrix leave the
            // cache key unchanged.
            value = new Transformed(source, new Matrix4f(pose), width, radius, new float[corners * 3],
                    new byte[corners * 3], new boolean[corners]);
            RECENT.addFirst(value);
            if (RECENT.size() > 8) RECENT.removeLast();
        }
        // Quads share corners; each corner is transformed once and kept for this pose.
        float[] positions = value.positions();
        byte[] packedNormals = value.normals();
        boolean[] ready = value.ready();
        for (int index = 0; index < indices.length; index++) {
            int corner = indices[index];
            if (ready[corner]) continue;
            ready[corner] = true;
            int source0 = corner * stride;
            float x = source[source0 + positionOffset];
            // A non-zero radius pulls x a quarter of the way toward it before width scaling. With
            // radius 2 and x 6, x becomes 2 + 4 * 0.75 = 5, then is multiplied by width.
            if (radius != 0.0f) x = radius + (x - radius) * 0.75f;
            x *= width;
            float y = source[source0 + positionOffset + 1] * width;
            float z = source[source0 + positionOffset + 2] * width;
            positions[corner * 3] = pose.m00() * x + pose.m10() * y + pose.m20() * z + pose.m30();
            positions[corner * 3 + 1] = pose.m01() * x + pose.m11() * y + pose.m21() * z + pose.m31();
            positions[corner * 3 + 2] = pose.m02() * x + pose.m12() * y + pose.m22() * z + pose.m32();

            float nx = source[source0 + normalOffset];
            float ny = source[source0 + normalOffset + 1];
            float nz = source[source0 + normalOffset + 2];
            float tx = normals.m00() * nx + normals.m10() * ny + normals.m20() * nz;
            float ty = normals.m01() * nx + normals.m11() * ny + normals.m21() * nz;
            float tz = normals.m02() * nx + normals.m12() * ny + normals.m22() * nz;
            float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
            // Scaling to length 127 before the byte cast keeps each component in -127..127; a
            // near-zero normal packs as zeros.
            float scale = length > 1.0e-6f ? 127.0f / length : 0.0f;
            packedNormals[corner * 3] = (byte) (int) (tx * scale);
            packedNormals[corner * 3 + 1] = (byte) (int) (ty * scale);
            packedNormals[corner * 3 + 2] = (byte) (int) (tz * scale);
        }
        return value;
    }

    /**
     * Swaps the red and blue bytes and keeps alpha and green, so 0xFF112233 becomes 0xFF332211.
     */
    private static int abgr(int argb) {
        return (argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16);
    }
}
