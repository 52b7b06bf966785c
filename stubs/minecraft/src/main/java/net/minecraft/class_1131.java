// Stand-in for the host game's net.minecraft.class_1131 (LanServerInfo): a LAN broadcast's motd and address.
package net.minecraft;

public class class_1131 {
    private final String motd;
    private final String address;

    public class_1131(String motd, String address) {
        this.motd = motd;
        this.address = address;
    }

    /** getMotd() */
    public String method_4813() { return motd; }

    /** getAddressPort() */
    public String method_4812() { return address; }
}
