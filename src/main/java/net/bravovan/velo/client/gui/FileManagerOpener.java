/*
 * Creates a missing folder if needed, then passes the target to the platform opener, reporting any
 * failure through the callback instead of throwing.
 */
package net.bravovan.velo.client.gui;

import java.io.File;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;

/** Shows a folder (made first when missing) or a file in the system's file manager. */
@Environment(EnvType.CLIENT)
public final class FileManagerOpener {

    private FileManagerOpener() {
    }

    public static void open(File target, Consumer<String> onError) {
        try {
            // A missing name without a dot is taken as a folder and created with its parents, e.g.
            // "shots"; a missing "log.txt" is passed on uncreated.
            if (!target.exists() && !target.getName().contains(".") && !target.mkdirs()) {
                onError.accept("Couldn't create " + target.getName());
                return;
            }
            class_156.method_668().method_672(target);
        } catch (RuntimeException e) {
            onError.accept("Couldn't open the file manager: " + e.getMessage());
        }
    }
}
