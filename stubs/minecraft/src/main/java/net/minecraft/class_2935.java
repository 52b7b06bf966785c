// Stand-in for the host game's net.minecraft.class_2935 (QueryPingC2SPacket): the send time it carries.
package net.minecraft;

public class class_2935 implements class_2596<Object> {
    private final long startTime;

    public class_2935(long startTime) { this.startTime = startTime; }

    /** getStartTime() */
    public long method_12758() { return startTime; }
}
