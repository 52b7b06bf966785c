// Stand-in for the host game's net.minecraft.class_757 (GameRenderer): holds the camera; the launcher calls render once
// per frame it draws (the stand-in renders nothing itself).
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    /** getCamera() */
    public class_4184 method_19418() { return camera; }

    private final class_4608 overlayTexture = new class_4608();
    /** getOverlayTexture() */
    public class_4608 method_22975() { return overlayTexture; }

    /** render(tickCounter, tick): a frame is done (the launcher has drawn it); no game logic. */
    public void method_3192(class_9779 tickCounter, boolean tick) { }
}
