// Stand-in for the host game's net.minecraft.class_5601: only what the client code names; no game logic.
package net.minecraft;

/** EntityModelLayer: which model a renderer asks for. */
public record class_5601(String name) {
    /** id() / name(): the layer's model id and part name. */
    public class_2960 comp_2995() { return class_2960.method_60656(name); }
    /**
     * Fixed, unlike Minecraft's stored name.
     */
    public String comp_2996() { return "main"; }
}
