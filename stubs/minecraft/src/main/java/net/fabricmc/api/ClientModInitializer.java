// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: the `client` entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
