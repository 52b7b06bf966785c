// Stand-in for the host game's net.minecraft.class_34 (LevelSummary): a saved world's stored details.
package net.minecraft;

import java.nio.file.Path;

public class class_34 {
    private final String displayName;
    private final String folder;
    private final long lastPlayed;
    private final class_2561 details;
    private final Path icon;

    public class_34(String displayName, String folder, long lastPlayed, class_2561 details, Path icon) {
        this.displayName = displayName;
        this.folder = folder;
        this.lastPlayed = lastPlayed;
        this.details = details;
        this.icon = icon;
    }

    /** getDisplayName() */
    public String method_252() { return displayName; }
    /** getName(): the folder */
    public String method_248() { return folder; }
    /** getLastPlayed() */
    public long method_249() { return lastPlayed; }
    /** getDetails() */
    public class_2561 method_27429() { return details; }
    /** getIconPath() */
    public Path method_27020() { return icon; }
}
