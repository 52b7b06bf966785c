// Stand-in for the host game's net.minecraft.class_1109 (PositionedSoundInstance): a sound event with its pitch and volume.
package net.minecraft;

public class class_1109 extends class_1113 {
    /** The sound event, pitch and volume asked for. */
    public final class_3414 sound;
    /**
     * master(entry, pitch) gives volume 1 here; the game's gives 0.25.
     */
    public final float pitch, volume;

    private class_1109(class_3414 sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    /** master(entry, pitch): a UI sound at full volume. */
    public static class_1109 method_47978(class_6880<class_3414> sound, float pitch) { return new class_1109(sound.comp_349(), pitch, 1f); }

    /** master(sound, pitch, volume): a UI sound. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) { return new class_1109(sound, pitch, volume); }
}
