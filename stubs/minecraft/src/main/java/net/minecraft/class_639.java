// Stand-in for the host game's net.minecraft.class_639 (ServerAddress): a host and port parsed from "host[:port]".
package net.minecraft;

public final class class_639 {
    private final String host;
    private final int port;

    public class_639(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** parse(String): port 25565 when none is given. */
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) {
            try {
                return new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        // A bad port also ends here, keeping the whole text as host. The game returns its invalid
        // address instead.
        return new class_639(address, 25565);
    }

    /** getAddress() */
    public String method_2952() { return host; }

    /** getPort() */
    public int method_2954() { return port; }

    @Override
    public String toString() { return host + ":" + port; }
}
