// Stand-in for the host game's net.minecraft.class_3288 (ResourcePackProfile): a pack the game can enable, stored.
package net.minecraft;

public class class_3288 {
    public final String id;
    public final class_2561 title;
    public final class_2561 description;
    public class_3281 compatibility = class_3281.COMPATIBLE;
    /** Pinned to its place / always enabled (the game's own packs). */
    public boolean pinned;
    public boolean required;
    /** The pack's contents. */
    public final class_3262 pack = new class_3262(new class_9224(class_5352.field_25348));

    public class_3288(String id, class_2561 title, class_2561 description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    /** getId() */
    public String method_14463() { return id; }

    /** createResourcePack() */
    public class_3262 method_14458() { return pack; }
}
