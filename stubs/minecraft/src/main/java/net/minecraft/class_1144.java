// Stand-in for the host game's net.minecraft.class_1144 (SoundManager): records the sounds it is asked to play.
package net.minecraft;

public class class_1144 {
    /** Every sound asked to play, in order (the launcher prints them). */
    public final java.util.List<class_1113> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** play(sound) */
    public void method_4873(class_1113 sound) { played.add(sound); }

    /** Categories whose volume the client asked the sound system to re-read, in order. */
    public final java.util.List<class_3419> volumeUpdates = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** refreshSoundVolumes(category) */
    public void method_76569(class_3419 category) { volumeUpdates.add(category); }

    /** isPlaying(sound): asked to play (the stand-in plays nothing, so a sound never ends). */
    public boolean method_4877(class_1113 sound) { return played.contains(sound); }
}
