// Stand-in for the host game's net.minecraft.class_640 (PlayerListEntry): one tab-list row, stored; no game logic.
package net.minecraft;

public class class_640 {
    public final com.mojang.authlib.GameProfile profile;
    public class_2561 displayName;
    public class_268 team;
    public int latency;
    /** The row's skin (set by the launcher or a test); without one the default skin. */
    public class_8685 skinTextures;

    public class_640(com.mojang.authlib.GameProfile profile) { this.profile = profile; }

    /** getProfile() */
    public com.mojang.authlib.GameProfile method_2966() { return profile; }

    /** getDisplayName(): null without a custom one. */
    public class_2561 method_2971() { return displayName; }

    /** getScoreboardTeam() */
    public class_268 method_2955() { return team; }

    /** getSkinTextures() */
    public class_8685 method_52810() { return skinTextures != null ? skinTextures : class_1068.method_4648(profile.id()); }

    /** getLatency() */
    public int method_2959() { return latency; }

    /** Game mode, hat shown and list order: stored. */
    public class_1934 gameMode = class_1934.field_9215;
    public boolean showHat = true;
    public int listOrder;

    /** getGameMode() / shouldShowHat() / getListOrder() */
    public class_1934 method_2958() { return gameMode; }
    public boolean method_65195() { return showHat; }
    public int method_62154() { return listOrder; }
}
