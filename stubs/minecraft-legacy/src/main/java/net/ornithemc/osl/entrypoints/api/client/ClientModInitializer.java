// Stand-in for Ornithe OSL's client entrypoint (not on Maven Central): only what the legacy code names.
package net.ornithemc.osl.entrypoints.api.client;

public interface ClientModInitializer {
    String ENTRYPOINT_KEY = "client-init";

    void initClient();
}
