// Stand-in for the host game's net.minecraft.class_6862 (TagKey): the members of a tag, stored.
package net.minecraft;

public class class_6862<T> {
    /** The tag's members: stored, set by the launcher or a test. */
    public final java.util.Set<T> members = new java.util.HashSet<>();
}
