// Stand-in for Fabric Loader.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();
    String getName();
    String getDescription();
    Version getVersion();
    Collection<Person> getAuthors();
    ModEnvironment getEnvironment();
    boolean containsCustomValue(String key);
    CustomValue getCustomValue(String key);
    /** "fabric" for a mod from a fabric.mod.json, "builtin" for the game and the loader. */
    String getType();
    java.util.Optional<String> getIconPath(int size);
}
