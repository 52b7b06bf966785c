// Stand-in for the host game's net.minecraft.class_1303 (ExperienceOrbEntity): only what the client code names; no game logic.
package net.minecraft;

public class class_1303 extends class_1297 {
}
