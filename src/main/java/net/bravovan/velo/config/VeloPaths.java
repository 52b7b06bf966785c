package net.bravovan.velo.config;

import java.nio.file.Path;

/**
 * Where the client keeps its files: one folder in the user's home, {@code ~/.velo-client}, shared by every game
 * instance (and by the 1.8.9 client). Settings live in config/, the signed-in account's own files in
 * config/accounts/&lt;uuid&gt;/.
 */
public final class VeloPaths {
    /**
     * Volatile so a sign-in on one thread is seen by the threads resolving paths.
     */
    private static volatile String account;

    private VeloPaths() {}

    public static Path root() {
        return Path.of(System.getProperty("user.home"), ".velo-client");
    }

    public static Path config() {
        return root().resolve("config");
    }

    public static Path capes() {
        return root().resolve("capes");
    }

    /** The uuid of the account whose files accountConfig reads; null before one signs in. */
    public static String account() {
        return account;
    }

    /** Kept without dashes and in lower case, the form the 1.8.9 client names the same folder by. */
    public static void setAccount(String uuid) {
        // "AB-CD" is kept as "abcd". Null goes back to the shared folder.
        account = uuid == null ? null : uuid.replace("-", "").toLowerCase(java.util.Locale.ROOT);
    }

    /** A file of the current account; with no account yet, the shared config folder. */
    public static Path accountConfig(String file) {
        // Read once, so the null check and the path use the same value.
        String uuid = account;
        return uuid == null ? config().resolve(file) : config().resolve("accounts").resolve(uuid).resolve(file);
    }
}
