// Stand-in for the host game's net.minecraft.class_1144 (SoundManager): records the sounds it is asked to play.
package net.minecraft;

public class class_1144 {
    /** Every sound asked to play, in order (the launcher prints them). */
    public final java.util.List<class_1113> played = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** play(sound) */
    public void method_4873(class_1113 sound) { played.add(sound); }
}
