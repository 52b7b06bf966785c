// Stand-in for Fabric API's ScreenMouseEvents: per-screen click veto (the launcher's click asks it first).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_11909;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) { return ScreenEvents.of(screen).allowMouseClick; }

    @FunctionalInterface
    public interface AllowMouseClick { boolean allowMouseClick(class_437 screen, class_11909 click); }
}
