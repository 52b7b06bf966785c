// Stand-in for the host game's net.minecraft.class_1060: only what the client code names; no game logic.
package net.minecraft;

/**
 * An unknown id gives null here; the game loads that texture instead.
 */
public class class_1060 {

    /** The registered textures by id (the stand-in's store). */
    public final java.util.Map<class_2960, class_1044> textures = new java.util.LinkedHashMap<>();

    /** registerTexture(id, texture) */
    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); }

    /** destroyTexture(id) */
    public void method_4615(class_2960 id) { textures.remove(id); }

    /** getTexture(id) */
    public class_1044 method_4619(class_2960 id) { return textures.get(id); }
}
