// Stand-in for the host game's net.minecraft.class_6489 (GameVersion): a version name and protocol number.
package net.minecraft;

public interface class_6489 {
    /** name() */
    String comp_4025();

    /** protocolVersion() */
    int comp_4027();

    /** dataVersion() */
    class_6595 comp_4026();

    /** packVersion(type): the resource or data pack format this version reads. */
    default class_11555 method_70592(class_3264 type) { return new class_11555(type == class_3264.field_14188 ? 69 : 88, 0); }

    /** The stored version. */
    record Version(String comp_4025, int comp_4027, class_6595 comp_4026) implements class_6489 {
        public Version(String name, int protocol) { this(name, protocol, new class_6595(4671)); }
    }
}
