// Stand-in for the host game's net.minecraft.class_3988 (MerchantEntity): only what the client code names; no game logic.
package net.minecraft;

public abstract class class_3988 extends class_1309 {
}
