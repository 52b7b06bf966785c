package net.bravovan.velo.client.emotes;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Loads the baked prop meshes (.vprop asset entries), client-side.
 *
 * Format, big-endian:
 *
 * header: 'V''P''R''P', int version = 1, int vertexCount
 *
 * vertices: vertexCount × 8 floats
 *
 * indices: int indexCount (a multiple of 3), then indexCount ints, each smaller than vertexCount
 *
 * The texture sits at textures/cosmetics/emote/props/{id}.png. A missing/damaged file makes {@link #get} null.
 */
@Environment(EnvType.CLIENT)
public final class EmoteProps {

    /** Eight interleaved floats per vertex, and three vertex indices per triangle. */
    @Environment(EnvType.CLIENT)
    public record Mesh(float[] vertices, int[] triangles) {}

    private static final Map<String, Mesh> CACHE = new ConcurrentHashMap<>();
    private static final Mesh MISSING = new Mesh(new float[0], new int[0]);

    private EmoteProps() {}

    public static Mesh get(String id) {
        // Limits ids to a safe resource file name so they can't reach paths outside the props
        // folder.
        if (id == null || !id.matches("[a-z0-9_]{1,40}")) return null;
        // Failures are cached as MISSING too, so a bad file is read only once.
        Mesh mesh = CACHE.computeIfAbsent(id, EmoteProps::load);
        return mesh == MISSING ? null : mesh;
    }

    public static String texturePath(String id) {
        return "textures/cosmetics/emote/props/" + id + ".png";
    }

    private static Mesh load(String id) {
        try (InputStream raw = EmoteProps.class.getResourceAsStream("/assets/velo-client/cosmetics/emote/props/" + id + ".vprop")) {
            return raw == null ? MISSING : read(raw);
        } catch (IOException | RuntimeException malformed) { // a broken file just counts as missing
            return MISSING;
        }
    }

    public static Mesh read(InputStream raw) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        byte[] magic = new byte[4];
        in.readFully(magic);
        if (!"VPRP".equals(new String(magic, StandardCharsets.US_ASCII)) || in.readInt() != 1)
            throw new IOException("Not a prop mesh");
        int vertices = in.readInt();
        // Caps at 100,000 vertices (800,000 floats) before allocating, so a damaged count can't
        // request a huge array.
        if (vertices < 0 || vertices > 100_000)
            throw new IOException("Damaged prop mesh");
        float[] vertexData = new float[vertices * 8];
        for (int i = 0; i < vertexData.length; i++) vertexData[i] = in.readFloat();
        int triangles = in.readInt();
        // The count must be a multiple of 3, since these are indices for whole triangles.
        if (triangles < 0 || triangles % 3 != 0 || triangles > 300_000)
            throw new IOException("Damaged prop mesh");
        int[] indices = new int[triangles];
        for (int i = 0; i < triangles; i++) {
            int v = in.readInt();
            // Each index must point at a vertex that was read, so the renderer never indexes past
            // the vertex data.
            if (v < 0 || v >= vertices) throw new IOException("Damaged prop mesh");
            indices[i] = v;
        }
        return new Mesh(vertexData, indices);
    }
}
