/*
 * Immutable value holding one Store entry; record equality and hashing cover all eight components.
 */
package net.bravovan.velo.client.store;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public record StoreItem(String id, StoreCategory category, String name, String description, int priceCoins,
                        class_2960 gifResource, String gifSha, boolean inStore) {
}
