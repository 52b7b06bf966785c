// Stand-in for Fabric Loader.
package net.fabricmc.loader.api;

import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();
    ModOrigin getOrigin();
    Optional<ModContainer> getContainingMod();
}
