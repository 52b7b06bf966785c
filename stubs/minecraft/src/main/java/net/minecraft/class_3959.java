// Stand-in for the host game's net.minecraft.class_3959: only what the client code names; no game logic.
package net.minecraft;

public class class_3959 {
    public final class_243 start, end;
    public final class_3960 shapeType;
    public final class_242 fluidHandling;
    public final class_1297 entity;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.fluidHandling = fluidHandling;
        this.entity = entity;
    }

    /** FluidHandling: NONE */
    public enum class_242 {
        field_1348
    }

    /** ShapeType: COLLIDER, OUTLINE */
    public enum class_3960 {
        field_17558, field_17559, field_23142
    }
}
