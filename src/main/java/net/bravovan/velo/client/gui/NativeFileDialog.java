/*
 * Wraps tinyfd's open and save dialogs, each call blocking until the user picks a file or cancels.
 * Extension lists become "*.ext" patterns allocated on a stack frame that is freed when the call
 * returns.
 */
package net.bravovan.velo.client.gui;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The system's open and save dialogs; each returns the chosen file, or null when cancelled. */
@Environment(EnvType.CLIENT)
public final class NativeFileDialog {

    private NativeFileDialog() {}

    /** An open dialog showing files with these extensions ("png", "jpg"). */
    public static Path pickFile(String title, String description, String... extensions) {
        // The frame is popped when the try ends, so the pattern strings live only for the dialog
        // call.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // An empty default path, and false allows a single pick only.
            String picked = TinyFileDialogs.tinyfd_openFileDialog(title, "", filters(stack, extensions), description, false);
            return picked == null ? null : Path.of(picked);
        }
    }

    public static Path pickPngFile(String title) {
        return pickFile(title, "PNG pictures", "png");
    }

    public static Path pickImageFile(String title) {
        return pickFile(title, "Pictures", "png", "jpg", "jpeg", "gif", "bmp");
    }

    public static Path pickPictureFile(String title) {
        // The same dialog as pickImageFile.
        return pickImageFile(title);
    }

    /** A save dialog starting at the suggested file name. */
    public static Path saveFile(String title, String suggested, String description, String... extensions) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            String chosen = TinyFileDialogs.tinyfd_saveFileDialog(title, suggested, filters(stack, extensions), description);
            return chosen == null ? null : Path.of(chosen);
        }
    }

    public static Path savePngFile(String title, String suggested) {
        return saveFile(title, suggested, "PNG picture", "png");
    }

    private static PointerBuffer filters(MemoryStack stack, String... extensions) {
        // No extensions means no filter, so every file is shown.
        if (extensions.length == 0) return null;
        PointerBuffer patterns = stack.mallocPointer(extensions.length);
        // "png" becomes the pattern "*.png".
        for (String ext : extensions) patterns.put(stack.UTF8("*." + ext));
        // flip sets the limit to the number of patterns written and the position back to 0.
        return patterns.flip();
    }
}
