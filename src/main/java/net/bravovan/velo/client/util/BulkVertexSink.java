package net.bravovan.velo.client.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A whole batch's reservation on a vertex consumer. */
@Environment(EnvType.CLIENT)
public interface BulkVertexSink {

    /** Bytes per vertex in the entity format. */
    int ENTITY_VERTEX_SIZE = 36;

    /** Bytes per vertex in the position+color format: pos(12) + color(4). */
    int POSITION_COLOR_VERTEX_SIZE = 16;

    /** Returns the reservation's start address. */
    long velo$reserveEntityVertices(int vertexCount);

    /** Returns the reservation's start address, or -1 when this consumer doesn't support it;
     *  the default is -1. */
    default long velo$reservePositionColorVertices(int vertexCount) {
        return -1L;
    }

    /** Returns the raw reservation's start address, or -1 when this consumer doesn't support it;
     *  the default is -1. */
    default long velo$reserveRawVertices(int vertexCount) {
        return -1L;
    }
}
