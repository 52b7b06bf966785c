// Stand-in for the host game's net.minecraft.class_3419: only what the client code names; no game logic.
package net.minecraft;

public enum class_3419 {
    /** MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI */
    field_15250("master"), field_15253("music"), field_15247("record"), field_15252("weather"), field_15245("block"), field_15251("hostile"),
    field_15254("neutral"), field_15248("players"), field_15256("ambient"), field_15246("voice"), field_61058("ui");

    private final String name;

    class_3419(String name) { this.name = name; }

    /** getName() */
    public String method_14840() { return name; }
}
