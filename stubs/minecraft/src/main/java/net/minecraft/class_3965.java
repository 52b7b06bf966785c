// Stand-in for the host game's net.minecraft.class_3965: only what the client code names; no game logic.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2350 side;
    private final class_2338 blockPos;

    /** BlockHitResult(pos, side, blockPos, insideBlock) */
    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        // insideBlock is dropped here; the game's BlockHitResult keeps it.
        super(class_239.class_240.field_1332, pos);
        this.side = side;
        this.blockPos = blockPos;
    }

    private class_3965(class_239.class_240 type, class_243 pos, class_2350 side, class_2338 blockPos) {
        super(type, pos);
        this.side = side;
        this.blockPos = blockPos;
    }

    /** createMissed(pos, side, blockPos) */
    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(class_239.class_240.field_1333, pos, side, blockPos);
    }

    /** getBlockPos() */
    public class_2338 method_17777() { return blockPos; }

    /** getSide() */
    public class_2350 method_17780() { return side; }
}
