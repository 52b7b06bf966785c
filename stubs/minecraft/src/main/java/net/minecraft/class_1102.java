// Stand-in for the host game's net.minecraft.class_1102 (AbstractSoundInstance): the fields a sound carries; plays nothing.
package net.minecraft;

public abstract class class_1102 extends class_1113 {
    protected final class_3414 sound;
    protected final class_3419 category;
    /** volume, pitch */
    protected float field_5442 = 1.0f, field_5441 = 1.0f;
    /** repeat, relative */
    protected boolean field_5446, field_18936;
    /** repeatDelay */
    protected int field_5451;
    /** x, y, z */
    protected double field_5439, field_5450, field_5449;
    /** attenuationType */
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this.sound = sound;
        this.category = category;
    }

    /** The sound's id (what the launcher prints). */
    public class_2960 soundId() { return sound.method_14833(); }
}
