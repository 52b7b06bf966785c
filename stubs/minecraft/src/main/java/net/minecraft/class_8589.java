// Stand-in for the host game's net.minecraft.class_8589 (CommonPlayerSpawnInfo): the stored spawn fields.
package net.minecraft;

public record class_8589(Object comp_1553, class_5321<class_1937> comp_1554, long comp_1555, class_1934 comp_1556, class_1934 comp_1557,
        boolean comp_1558, boolean comp_1559, java.util.Optional<?> comp_1560, int comp_1561, int comp_2769) {
}
