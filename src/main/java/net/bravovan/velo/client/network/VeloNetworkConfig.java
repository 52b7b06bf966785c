/*
 * Holds the server URL that the client's network features use, loaded from the network config
 * module with a default as fallback. Loading swaps known legacy server URLs for the default.
 */
package net.bravovan.velo.client.network;

import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.config.ConfigManager;

@Environment(EnvType.CLIENT)
public record VeloNetworkConfig(String serverUrl) {
    private static final String MODULE_ID = "network";

    public static final String DEFAULT_SERVER_URL = "https://api.service.example";

    private static final Set<String> LEGACY_SERVER_URLS = Set.of(
            "https://legacy.service.example",
            "http://legacy.service.example"
    );

    public static VeloNetworkConfig load() {
        VeloNetworkConfig config = ConfigManager.load(
                MODULE_ID,
                VeloNetworkConfig.class,
                new VeloNetworkConfig(DEFAULT_SERVER_URL)
        );
        // Configs still pointing at an old server are moved to the default one
        if (config.isConfigured() && LEGACY_SERVER_URLS.contains(config.normalizedUrl())) {
            // The replacement is only returned and never saved, so the stored value keeps the
            // legacy URL and is swapped again on every load.
            return new VeloNetworkConfig(DEFAULT_SERVER_URL);
        }
        return config;
    }

    /**
     * load calls this before normalizedUrl, because normalizedUrl would throw on a null URL.
     */
    public boolean isConfigured() {
        return serverUrl != null && !serverUrl.isBlank();
    }

    /**
     * Trims whitespace and removes at most one trailing slash, so a legacy URL stored with
     * surrounding spaces and a final slash still matches its set entry, while one ending in two
     * slashes does not.
     */
    public String normalizedUrl() {
        String trimmed = serverUrl.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }
}
