// Stand-in for the host game's net.minecraft.class_1953 (TickPriority): the seven priorities, highest first.
package net.minecraft;

public enum class_1953 {
    field_9315, field_9313, field_9310, field_9314, field_9316, field_9311, field_9312
}
