// Stand-in for the host game's net.minecraft.class_2799 (ClientStatusC2SPacket): the status the client asks for.
package net.minecraft;

public class class_2799 implements class_2596<class_2547> {
    public final class_2800 mode;

    public class_2799(class_2800 mode) { this.mode = mode; }

    public enum class_2800 { field_12774, field_12775 }
}
