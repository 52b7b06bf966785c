/*
 * Maps pet ids to store catalog items by adding the "pet_" prefix, and petId strips it again.
 * shown walks the known pets and keeps those whose catalog entry exists and may be displayed. The
 * other helpers read each item's effective price and its display colour.
 */
package net.bravovan.velo.dev.pets;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.network.StoreClient;

@Environment(EnvType.CLIENT)
final class PetStore {

    static final String PREFIX = "pet_";

    private PetStore() {
    }

    // Items hidden from the store still show up for players who own them and for the owner account.
    static List<CosmeticsCatalog.Item> shown() {
        List<CosmeticsCatalog.Item> out = new ArrayList<>();
        // Order follows the key order of PetsModule.PETS, and pets with no catalog entry are
        // silently skipped.
        for (String id : PetsModule.PETS.keySet()) {
            CosmeticsCatalog.item(PREFIX + id).ifPresent(item -> {
                if (item.inStore() || StoreClient.owns(item.id()) || StoreClient.isOwner()) {
                    out.add(item);
                }
            });
        }
        return out;
    }

    static Optional<CosmeticsCatalog.Item> item(String petId) {
        return CosmeticsCatalog.item(PREFIX + petId);
    }

    static int price(CosmeticsCatalog.Item item) {
        // The item's catalog price is passed along with its id; StoreClient.price decides the
        // value returned.
        return StoreClient.price(item.id(), item.price());
    }

    static int accent(CosmeticsCatalog.Item item) {
        // The accent is forced fully opaque, e.g. 0x3366CC becomes 0xFF3366CC; a missing accent
        // falls back to a fixed red.
        return item.accent() == null ? 0xFFFF3A2A : 0xFF000000 | item.accent();
    }

    static String petId(CosmeticsCatalog.Item item) {
        // Assumes the id starts with PREFIX, e.g. "pet_fox" gives "fox".
        return item.id().substring(PREFIX.length());
    }
}
