/*
 * Holds the cosmetics the server assigns to NPCs and publishes them to VeloUserRegistry and
 * PetsModule. set replaces the whole list in one volatile write. Every twentieth call of tick
 * resolves each entry to a UUID and pushes new entry and pet maps. reset clears both targets by
 * passing null.
 */
package net.bravovan.velo.dev.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.bravovan.velo.client.network.VeloUserRegistry;
import net.bravovan.velo.dev.pets.PetsModule;

/** Les cosmétiques que le serveur attribue à ses PNJ (cape, ailes, aura, tenue, familier), repérés
 *  par UUID ou par id d'entité. La résolution vers les UUID se refait toutes les 20 ticks. */
@Environment(EnvType.CLIENT)
final class BridgeNpcs {

    @Environment(EnvType.CLIENT)
    private record Look(int entity, UUID uuid, VeloUserRegistry.Entry entry, String pet) {}

    /**
     * The list is replaced as a whole and never mutated, so tick reads one consistent snapshot
     * even if set runs meanwhile.
     */
    private static volatile List<Look> looks = List.of();
    private static int ticks;

    private BridgeNpcs() {}

    static void set(JsonObject m) {
        List<Look> out = new ArrayList<>();
        for (JsonElement e : VeloBridgeClient.arr(m, "npcs")) {
            JsonObject o = e.getAsJsonObject();
            UUID uuid = null;
            try {
                String u = VeloBridgeClient.str(o, "uuid", null);
                // A 32-character value without dashes is regrouped 8-4-4-4-12 before parsing. An
                // unparseable value leaves uuid null but keeps the entry.
                uuid = u == null ? null : UUID.fromString(u.length() == 32
                        ? u.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5") : u);
            } catch (IllegalArgumentException ignored) {}
            int entity = o.has("entity") ? o.get("entity").getAsInt() : -1;
            out.add(new Look(entity, uuid, new VeloUserRegistry.Entry("npc", VeloBridgeClient.str(o, "cape", null),
                    VeloBridgeClient.str(o, "wings", null), VeloBridgeClient.str(o, "aura", null), false, null,
                    VeloBridgeClient.str(o, "wear", null), false),
                    VeloBridgeClient.str(o, "pet", null)));
        }
        looks = List.copyOf(out);
        // Starting at 19 makes the next tick increment to 20 and resolve at once, instead of
        // waiting up to 20 ticks.
        ticks = 19;
    }

    static void tick(class_310 client) {
        if (++ticks % 20 != 0) return;
        List<Look> list = looks;
        // An empty list returns before pushing anything, so what was last published stays until
        // reset clears it.
        if (list.isEmpty()) return;
        Map<UUID, VeloUserRegistry.Entry> map = new HashMap<>();
        Map<String, String> pets = new HashMap<>();
        for (Look l : list) {
            UUID uuid = l.uuid();
            // An entity id found in the current world takes precedence over the given UUID. With
            // no world or no such entity, the uuid field is used, and an entry with neither is
            // skipped. Later entries with the same UUID overwrite earlier ones.
            if (l.entity() >= 0) {
                class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(l.entity());
                if (entity != null) uuid = entity.method_5667();
            }
            if (uuid != null) {
                map.put(uuid, l.entry());
                if (l.pet() != null) pets.put(uuid.toString(), l.pet());
            }
        }
        VeloUserRegistry.putNpcs(map);
        PetsModule.setNpcPets(pets);
    }

    /** Oublie tous les PNJ et leurs cosmétiques. */
    static void reset() {
        looks = List.of();
        VeloUserRegistry.putNpcs(null);
        PetsModule.setNpcPets(null);
    }
}
