// Stand-in for the host game's net.fabricmc.fabric.api.resource.v1.ResourceLoader: only what the client code names; no game logic.
package net.fabricmc.fabric.api.resource.v1;

public class ResourceLoader {

    /** Built-in packs registered, by id: the stand-in's store. */
    public static final java.util.Map<String, String> BUILTIN = new java.util.LinkedHashMap<>();
    public static boolean registerBuiltinPack(net.minecraft.resources.Identifier id, net.fabricmc.loader.api.ModContainer container, net.minecraft.network.chat.Component name, net.fabricmc.fabric.api.resource.v1.pack.PackActivationType type) { return BUILTIN.putIfAbsent(id.toString(), name.getString()) == null; }
}
