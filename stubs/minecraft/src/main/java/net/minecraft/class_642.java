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
    /** label (motd), playerCountLabel, version: the last ping's text */
    public class_2561 field_3757;
    public class_2561 field_3753;
    public class_2561 field_3760;
    /** ping in ms, protocolVersion: from the last ping */
    public long field_3758;
    public int field_3756;
    private class_9083 status = class_9083.field_47880;

    /** getStatus() / setStatus(status) */
    public class_9083 method_55825() { return status; }
    public void method_55824(class_9083 status) { this.status = status; }

    /** Status: INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL */
    public enum class_9083 {
        field_47880, field_47881, field_47882, field_47883, field_47884
    }
}
