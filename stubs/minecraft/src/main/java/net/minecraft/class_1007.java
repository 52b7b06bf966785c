// Stand-in for the host game's net.minecraft.class_1007 (PlayerEntityRenderer): the player model and the feature
// renderers added to it; it draws nothing itself.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055, class_591> {
    public class_1007(class_591 model) { super(model); }
}
