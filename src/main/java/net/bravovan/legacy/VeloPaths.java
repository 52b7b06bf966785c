package net.bravovan.legacy;

import java.nio.file.Path;

/**
 * Where the 1.8.9 client keeps its files: the same {@code ~/.velo-client} folder as the modern
 * client, so both read one config, one capes folder and one cache.
 */
public final class VeloPaths {
    private VeloPaths() {}

    public static Path root() {
        return Path.of(System.getProperty("user.home"), ".velo-client");
    }

    public static Path config() {
        return root().resolve("config");
    }

    /** The local {@code .velocape} bundles. */
    public static Path capes() {
        return root().resolve("capes");
    }

    public static Path cache(String name) {
        return root().resolve("cache").resolve(name);
    }

    /** {@code config/accounts/<uuid>/<file>}: per-account settings, keyed by the dashless uuid. */
    public static Path accountConfig(String uuid, String file) {
        return config().resolve("accounts").resolve(uuid).resolve(file);
    }
}
