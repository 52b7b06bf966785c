// Stand-in for the host game's net.minecraft.class_642 (ServerInfo): only what the client code names; no game logic.
package net.minecraft;

public class class_642 {
    /** address / name */
    public String field_3761;
    public String field_3752;
    private final class_8678 type;

    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
        this.type = type;
    }

    private byte[] favicon;

    /** getFavicon() / setFavicon(bytes) */
    public byte[] method_49306() { return favicon; }
    public void method_49305(byte[] bytes) { this.favicon = bytes; }

    /** isLocal() */
    public boolean method_52811() { return type == class_8678.field_45612; }

    /** Server type: LAN, OTHER (a listed or typed server), REALM. */
    public enum class_8678 {
        field_45612, field_45611, field_45613
    }
    public static class class_9083 {
    }
}
