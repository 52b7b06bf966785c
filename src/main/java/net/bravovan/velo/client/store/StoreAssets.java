package net.bravovan.velo.client.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.cosmetics.CapeThumbnails;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;

/** The art of a Store cloak: its animated GIF (bundled with the mod or downloaded) and its thumbnail. */
@Environment(EnvType.CLIENT)
public final class StoreAssets {

    private StoreAssets() {
    }

    private static String resourcePath(StoreItem item) {
        // A resource id a:b maps to the classpath path /assets/a/b, so
        // velo-client:textures/cape/x.gif becomes /assets/velo-client/textures/cape/x.gif.
        return "/assets/" + item.gifResource().method_12836() + "/" + item.gifResource().method_12832();
    }

    private static boolean bundled(StoreItem item) {
        return StoreAssets.class.getResource(resourcePath(item)) != null;
    }

    /** Whether the GIF can be read now; a miss starts its download. */
    public static boolean ready(StoreItem item) {
        // Bundled art comes first. The catalogue file is looked up by the gif sha only when
        // nothing is bundled.
        return bundled(item) || CosmeticsCatalog.file(item.gifSha()) != null;
    }

    /** Opens the cloak's GIF; fails when it is not {@link #ready}. */
    public static InputStream openGif(StoreItem item) throws IOException {
        // Same order as ready(): the bundled resource is tried before the downloaded file.
        InputStream in = StoreAssets.class.getResourceAsStream(resourcePath(item));
        if (in != null) return in;
        Path file = CosmeticsCatalog.file(item.gifSha());
        if (file == null) throw new IOException("The art of " + item.id() + " isn't downloaded yet");
        return Files.newInputStream(file);
    }

    /** The cloak's small preview texture, or null while it loads. */
    public static CapeThumbnails.Thumb thumbnail(StoreItem item) {
        if (!ready(item)) return null;
        // The supplier cannot throw checked exceptions, so IO failures are wrapped as unchecked.
        return CapeThumbnails.get("store:" + item.id(), () -> {
            try {
                return openGif(item);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
