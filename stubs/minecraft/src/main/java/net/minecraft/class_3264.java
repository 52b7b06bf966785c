// Stand-in for the host game's net.minecraft.class_3264 (ResourceType).
package net.minecraft;

public enum class_3264 {
    /** CLIENT_RESOURCES, SERVER_DATA */
    field_14188, field_14190
}
