// Stand-in for Ornithe OSL's client lifecycle events (not on Maven Central): only the events the legacy code names.
package net.ornithemc.osl.lifecycle.api.client;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.ornithemc.osl.core.api.events.Event;

public final class MinecraftClientEvents {
    public static final Event<Consumer<Minecraft>> READY = new Event<>();
    public static final Event<Consumer<Minecraft>> TICK_END = new Event<>();
    public static final Event<Consumer<Minecraft>> STOP = new Event<>();

    private MinecraftClientEvents() {}
}
