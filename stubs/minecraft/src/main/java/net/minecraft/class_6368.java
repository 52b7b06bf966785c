// Stand-in for the host game's net.minecraft.class_6368 (Address): a resolved socket address.
package net.minecraft;

import java.net.InetSocketAddress;

public class class_6368 {
    private final InetSocketAddress address;

    public class_6368(InetSocketAddress address) { this.address = address; }

    /** getInetSocketAddress() */
    public InetSocketAddress method_36902() { return address; }
}
