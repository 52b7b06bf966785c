// Stand-in for Fabric Loader: names stay as they are, the stand-in game runs on intermediary names.
package net.fabricmc.loader.api;

public interface MappingResolver {
    default String mapClassName(String namespace, String className) { return className; }
}
