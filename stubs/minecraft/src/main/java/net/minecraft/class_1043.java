// Stand-in for the host game's net.minecraft.class_1043: only what the client code names; no game logic.
package net.minecraft;

public class class_1043 extends class_1044 {

    private final java.util.function.Supplier<String> label;
    private class_1011 image;
    /** How many times the image was uploaded (upload() calls). */
    public int uploads;

    /** NativeImageBackedTexture(nameSupplier, image) */
    public class_1043(java.util.function.Supplier<String> label, class_1011 image) {
        this.label = label;
        // The game uploads the image here; this stub does not, so uploads stays 0.
        this.image = image;
    }

    /** NativeImageBackedTexture(nameSupplier, width, height, useStb) */
    public class_1043(java.util.function.Supplier<String> label, int width, int height, boolean useStb) {
        this(label, new class_1011(width, height, useStb));
    }

    /** getImage() */
    public class_1011 method_4525() { return image; }

    /** upload() */
    public void method_4524() { uploads++; }

    /** setImage(image) */
    public void method_4526(class_1011 image) { this.image = image; }

    /** The debug label the texture was made with. */
    public String label() { return label.get(); }
}
