// Stand-in for Fabric Loader (not served by Maven Central): the loader API the client calls.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() { return FabricLoaderImpl.INSTANCE; }

    <T> List<T> getEntrypoints(String key, Class<T> type);
    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);
    boolean isModLoaded(String id);
    Optional<ModContainer> getModContainer(String id);
    Collection<ModContainer> getAllMods();
    Path getGameDir();
    Path getConfigDir();
    boolean isDevelopmentEnvironment();
    MappingResolver getMappingResolver();
}
