// Stand-in for the host game's net.minecraft.class_757 (GameRenderer): holds the camera.
package net.minecraft;

public class class_757 {
    private final class_4184 camera = new class_4184();

    /** getCamera() */
    public class_4184 method_19418() { return camera; }

    private final class_4608 overlayTexture = new class_4608();
    /** getOverlayTexture() */
    public class_4608 method_22975() { return overlayTexture; }
}
