package net.bravovan.legacy.cape;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_23527099;
import net.bravovan.legacy.net.VeloUsers;

/**
 * Who wears which cloak: your own equipped local cloak for yourself, the network-assigned
 * cloak for other players.
 */
public final class Capes {
    private Capes() {
    }

    /** The uuid form every client-side lookup uses: no dashes */
    static String dashless(UUID uuid) {
        // A null uuid becomes the empty string, which matches no dashless uuid.
        return uuid == null ? "" : uuid.toString().replace("-", "");
    }

    /**
     * The cloak texture this player should wear right now, or null (your own local cloak
     * is used for yourself, without the network).
     */
    public static C_22168528 textureFor(C_23527099 player) {
        String own = ownUuid();
        // Comparing with ownUuid depends on both sides having no dashes; ownUuid is also
        // lowercased.
        if (own != null && own.equals(dashless(player.m_90846921()))) {
            LocalCape.Bundle bundle = LocalCape.equipped(own);
            // the mtime in the key swaps an edited file in without waiting for a restart
            return bundle == null ? null : CapeTextures.get("local:" + bundle.id() + "@"
                    + bundle.file().toFile().lastModified(), () -> LocalCape.art(bundle));
        }
        // A player with no cape id from the network keeps the normal cape.
        VeloUsers.Entry entry = VeloUsers.get(player.m_90846921(), player.m_37763343().getName());
        if (entry == null || entry.capeId() == null) {
            return null;
        }
        String capeId = entry.capeId();
        // Remote capes are keyed by cape id alone, so players sharing an id share one texture.
        return CapeTextures.get(capeId, () -> RemoteCapes.bytes(capeId));
    }

    /** Lowercase local account uuid without dashes, or null when the session has none */
    public static String ownUuid() {
        String uuid = Minecraft.m_20213497().m_69521290().m_27174212();
        return uuid == null ? null : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

}
