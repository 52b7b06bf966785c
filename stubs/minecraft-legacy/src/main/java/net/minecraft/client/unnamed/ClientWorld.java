// Stand-in for the 1.8.9 game's client world (a type the legacy code uses but never names): only its presence is read.
package net.minecraft.client.unnamed;

public class ClientWorld {
}
