package net.bravovan.velo.client.store;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;

/**
 * The Store's cloak catalog, read from the server's cosmetics catalogue ("cape" items). Each
 * cloak's animated art is the bundled {@code textures/cape/<id>.gif} when the mod ships it, else
 * the catalogue's {@code gif} file.
 */
@Environment(EnvType.CLIENT)
public final class StoreCatalog {

    private StoreCatalog() {
    }

    /** Every cloak the catalogue lists, in its order. */
    public static List<StoreItem> all() {
        List<StoreItem> out = new ArrayList<>();
        for (CosmeticsCatalog.Item item : CosmeticsCatalog.items()) {
            // Only "cape" items are kept; other types are skipped.
            if ("cape".equals(item.type())) out.add(toStoreItem(item));
        }
        return out;
    }

    public static Optional<StoreItem> byId(String id) {
        if (id == null) return Optional.empty();
        // A non-cape id gives empty, the same as an unknown id.
        return CosmeticsCatalog.item(id).filter(item -> "cape".equals(item.type())).map(StoreCatalog::toStoreItem);
    }

    public static List<StoreItem> byCategory(StoreCategory category) {
        // Every item is built as CAPES, so any other category would give an empty list. The whole
        // catalogue is rebuilt on each call.
        return all().stream().filter(item -> item.category() == category).toList();
    }

    private static StoreItem toStoreItem(CosmeticsCatalog.Item item) {
        Map<String, String> files = item.files();
        // gifSha is null when the item lists no files or no gif entry. The art must then be
        // bundled to be ready.
        String gifSha = files == null ? null : files.get("gif");
        // A missing description becomes empty. The resource id comes from the item id, so item x
        // gives velo-client:textures/cape/x.gif.
        return new StoreItem(item.id(), StoreCategory.CAPES, item.name(),
                item.description() == null ? "" : item.description(), item.price(),
                class_2960.method_60655("velo-client", "textures/cape/" + item.id() + ".gif"), gifSha, item.inStore());
    }
}
