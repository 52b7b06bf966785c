// Stand-in for the host game's net.minecraft.class_8915: only what the client code names; no game logic.
package net.minecraft;

public class class_8915 {
    /** The stored tick state: frozen, steps asked for, sprint ticks asked for (set by the client's calls). */
    public boolean frozen;
    public int stepTicks;
    public int sprintTicks;

    /** setFrozen(frozen) */
    public void method_54675(boolean frozen) { this.frozen = frozen; }

    /** step(ticks) */
    public void method_54672(int ticks) { stepTicks = ticks; }

    /** startSprint(ticks) */
    public void method_54677(int ticks) { sprintTicks = ticks; }

    /** stopSprinting() */
    public void method_54678() { sprintTicks = 0; }
}
