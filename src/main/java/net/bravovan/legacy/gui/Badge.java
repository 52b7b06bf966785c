package net.bravovan.legacy.gui;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.bravovan.legacy.cape.Capes;
import net.bravovan.legacy.net.VeloUsers;

/**
 * Draws the Velo badge next to player names; {@link #padding} gives the blank space to put in
 * front of a name so the badge doesn't overlap it.
 *
 * <p>Each badge texture is drawn whole and scaled down: the logo (32x32) to 7x7, the plus
 * (48x32) to 10x7.
 */
public final class Badge {

    private static final C_22168528 LOGO = new C_22168528("velo-client", "textures/gui/badge.png");
    private static final C_22168528 PLUS = new C_22168528("velo-client", "textures/gui/badge_plus.png");

    public static final int SIZE = 7; // drawn width/height

    private Badge() {}

    /** 0 none, 1 badge, 2 plus badge. */
    public static int kind(UUID uuid, String name) {
        VeloUsers.Entry entry = VeloUsers.get(uuid, name);
        // A listed user wins over the own-UUID check, so the local player with a plus entry still
        // gets kind 2.
        if (entry != null) return entry.plus() ? 2 : 1;
        // The local player's own UUID gets the plain badge too.
        String own = Capes.ownUuid();
        // Only an exact match counts: the UUID is compared in its dashed-stripped form, so the own
        // id from Capes must be in that same 32-character form.
        return own != null && uuid != null && own.equals(uuid.toString().replace("-", "")) ? 1 : 0;
    }

    public static int width(int kind) {
        return kind == 2 ? 10 : SIZE;
    }

    /** The blank string to prepend/measure so the name sits clear of the drawn badge. */
    public static String padding(int kind) {
        // One extra pixel of gap after the badge; the plus badge needs 11 pixels, the plain one 8.
        int need = width(kind) + 1;
        StringBuilder pad = new StringBuilder();
        // Clamped to at least 1 so the loop below always ends even if a space measures zero wide.
        int space = Math.max(1, Minecraft.m_20213497().f_21497584.m_09235706(" "));
        // Rounds up to whole spaces: with a 4-pixel space and need 8, two spaces; with need 11,
        // three spaces (12 pixels).
        for (int w = 0; w < need; w += space) pad.append(' ');
        return pad.toString();
    }

    public static void draw(int kind, int x, int y) {
        C_37925375.m_33736929();
        C_37925375.m_94088189();
        C_37925375.m_55656894(770, 771, 1, 0);
        C_37925375.m_64365553(1f, 1f, 1f, 1f);
        Minecraft.m_20213497().m_65924382().m_69671809(kind == 2 ? PLUS : LOGO);
        // Source rectangle is the whole texture, so only the destination size shrinks it.
        if (kind == 2) C_29058632.m_83816474(x, y, 0, 0, 48, 32, width(2), SIZE, 48, 32);
        else C_29058632.m_83816474(x, y, 0, 0, 32, 32, SIZE, SIZE, 32, 32);
    }
}
