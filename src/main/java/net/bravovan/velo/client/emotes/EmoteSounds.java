package net.bravovan.velo.client.emotes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Client sounds for emotes: one-shots that follow a player or sit at a world point, music that can loop,
 * and the menu track.
 *
 * All volume is applied per tick, so fades are smooth ramps.
 */
@Environment(EnvType.CLIENT)
public final class EmoteSounds {

    /** A playing sound's controls. */
    @Environment(EnvType.CLIENT)
    public interface Handle {
        void fadeOut();
        void volume(float volume);
        boolean done();
    }

    private EmoteSounds() {}

    /** A one-shot that follows the player when it is an entity. */
    public static void play(Object player, String id, float volume, float pitch) {
        start(player, id, volume, pitch, false, false);
    }

    public static Handle ui(String id, float volume) {
        return start(null, id, volume, 1f, false, false);
    }

    /** A positional one-shot at a world point. Null ids and near-silent volumes play nothing. */
    public static void playAt(double x, double y, double z, String id, float volume, float pitch) {
        // Sounds at 0.001 or below are skipped as inaudible.
        if (id == null || volume <= 0.001f) return;
        try {
            // Creating the sound can throw when the id is invalid, and it is swallowed.
            Sound sound = new Sound(id, null, volume, pitch, false, false, false);
            sound.fixAt(x, y, z);
            play(sound);
        } catch (RuntimeException missingFile) { /* missing/unloadable sound: nothing signals it */ }
    }

    /** Music following the player; null when the sound can't be created or it's silent. */
    public static Handle music(Object player, String id, float volume, boolean loop) {
        return start(player, id, volume, 1f, true, loop);
    }

    /** The menu track: loops, is not positioned, and fades up from near-silence. */
    public static Handle menuMusic(String id, float volume) {
        if (id == null || volume <= 0.001f) return null;
        try {
            Sound sound = new Sound(id, null, volume, 1f, true, true, true);
            play(sound);
            return sound;
        } catch (RuntimeException missingEventOrFile) {
            return null;
        }
    }

    private static Handle start(Object player, String id, float volume, float pitch,
            boolean music, boolean loop) {
        if (id == null || volume <= 0.001f) return null; // an empty event field simply doesn't play
        try {
            Sound sound = new Sound(id, player, volume, pitch, music, loop, false);
            play(sound);
            return sound;
        } catch (RuntimeException missingEventOrFile) { // unloadable sounds surface only as absent audio
            return null;
        }
    }

    private static void play(Sound sound) {
        // Hands the sound to the client's sound manager, which then ticks it.
        class_310.method_1551().method_1483().method_4873(sound);
    }

    @Environment(EnvType.CLIENT)
    private static final class Sound extends class_1101 implements Handle {
        private final class_1297 follow;
        private float target;
        private float fade = 1f;
        private boolean fading;
        private boolean rising;

        Sound(String id, Object player, float volume, float pitch, boolean music, boolean loop, boolean menu) {
            super(class_3414.method_47908(class_2960.method_60654(id)),
                menu ? class_3419.field_15253 : music ? class_3419.field_15247 : class_3419.field_15248, class_5819.method_43047());
            if (menu) {
                rising = true;
                // The menu track starts at 2% and rises by 0.025 per tick, so it reaches full
                // volume in about 40 ticks.
                fade = 0.02f; // fades up from here
            }
            this.follow = player instanceof class_1297 e ? e : null;
            this.target = volume;
            // Kept just above zero because a zero volume may keep the sound from starting.
            this.field_5442 = Math.max(0.0001f, volume * fade); // never fully zero
            this.field_5441 = pitch;
            this.field_5446 = loop;
            this.field_5451 = 0; // starts without delay
            if (follow == null) {
                this.field_18936 = true; // not positioned: plays at the listener
                // Without attenuation the sound plays at full level regardless of distance.
                this.field_5440 = class_1113.class_1114.field_5478;
            } else {
                this.field_5440 = class_1113.class_1114.field_5476;
                move();
            }
        }

        private void move() {
            // The sound is placed one block above the followed entity's position.
            double x = follow.method_23317(), y = follow.method_23318() + 1.0, z = follow.method_23321(); // one block above the feet
            this.field_5439 = x;
            this.field_5450 = y;
            this.field_5449 = z;
        }

        /** Pins the sound to a world point. */
        void fixAt(double x, double y, double z) {
            this.field_18936 = false;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_5439 = x;
            this.field_5450 = y;
            this.field_5449 = z;
        }

        @Override
        public void method_16896() {
            if (follow != null) {
                // Stops once the followed entity has been removed.
                if (follow.method_31481()) { this.method_24876(); return; } // player left the world
                move();
            }
            if (fading) {
                // From full volume, other sounds fade out in 8 ticks and the menu track in 20.
                fade -= rising ? 0.05f : 0.125f; // the menu track fades out slower
                if (fade <= 0f) { this.method_24876(); return; } // faded out
            } else if (rising && fade < 1f) {
                fade = Math.min(1f, fade + 0.025f);
            }
            // Applies target changes from volume() on the next tick, scaled by the current fade.
            this.field_5442 = Math.max(0.0001f, target * fade);
        }

        @Override
        public boolean method_4785() {
            return true; // starts even while its volume is still near zero
        }

        @Override
        public void fadeOut() {
            fading = true;
        }

        @Override
        public void volume(float volume) {
            target = volume;
        }

        @Override
        public boolean done() {
            return method_4793();
        }
    }
}
