// Stand-in for the host game's net.minecraft.class_9920 (Pool): counts the frames it is told about.
package net.minecraft;

public class class_9920 {
    /** Frames a pooled target lives; frames ended; whether clear() ran. */
    public final int lifespan;
    /**
     * Only counts frames in this stub; the game's pool also frees pooled targets whose lifespan
     * has run out.
     */
    public int framesEnded;
    public boolean cleared;

    public class_9920(int lifespan) { this.lifespan = lifespan; }

    /** decrementLifespan(): the end of a frame. */
    public void method_61947() { framesEnded++; }
    /** clear() */
    public void method_61950() { cleared = true; }
}
