// Stand-in for the host game's net.minecraft.class_9381 (TintedParticleEffect): a particle kind with a colour.
package net.minecraft;

public class class_9381 implements class_2394 {
    private final class_2396<class_9381> type;
    private final float red, green, blue;

    public class_9381(class_2396<class_9381> type, float red, float green, float blue) {
        this.type = type;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    public class_2396<?> method_10295() { return type; }
    /** getRed() / getGreen() / getBlue() */
    public float method_58259() { return red; }
    public float method_58263() { return green; }
    public float method_58264() { return blue; }
}
