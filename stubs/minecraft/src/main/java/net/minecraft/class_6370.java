// Stand-in for the host game's net.minecraft.class_6370 (AddressResolver): resolves a host name with the JDK.
package net.minecraft;

import java.net.InetSocketAddress;
import java.util.Optional;

public interface class_6370 {
    /** DEFAULT */
    class_6370 field_33745 = address -> {
        InetSocketAddress socket = new InetSocketAddress(address.method_2952(), address.method_2954());
        return socket.isUnresolved() ? Optional.empty() : Optional.of(new class_6368(socket));
    };

    /** resolve(address) */
    Optional<class_6368> method_36907(class_639 address);
}
