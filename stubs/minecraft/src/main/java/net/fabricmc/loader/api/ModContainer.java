// Stand-in for Fabric Loader.
package net.fabricmc.loader.api;

import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();
    ModOrigin getOrigin();
    Optional<ModContainer> getContainingMod();

    /** The mod's root folders (where its fabric.mod.json sits). */
    List<java.nio.file.Path> getRootPaths();

    /** findPath(file): the file under one of the mod's roots, when it exists. */
    default Optional<java.nio.file.Path> findPath(String file) {
        for (java.nio.file.Path root : getRootPaths()) {
            java.nio.file.Path p = root.resolve(file);
            if (java.nio.file.Files.exists(p)) return Optional.of(p);
        }
        return Optional.empty();
    }
}
