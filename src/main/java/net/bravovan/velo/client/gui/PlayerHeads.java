package net.bravovan.velo.client.gui;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1068;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.bravovan.velo.client.gui.widget.VeloDraw;

/**
 * A player's face: from the server's player list when they are on it, your own skin for you,
 * else the default skin for their UUID. Without any skin, a tile with the name's first letter.
 */
@Environment(EnvType.CLIENT)
public final class PlayerHeads {

    private PlayerHeads() {
    }

    public static void draw(class_332 context, String uuid, String name, int x, int y, int size) {
        // An unreadable UUID gives no skin, so the letter tile is drawn instead.
        class_8685 skin = skin(parse(uuid));
        if (skin != null) {
            class_7532.method_44443(context, skin, x, y, size, 0xFFFFFFFF);
            return;
        }
        // Corner radius is a sixth of the size, at least 2: size 24 gives 4.
        VeloDraw.fillRounded(context, x, y, size, size, Math.max(2, size / 6.0F), 0xFF3A3440);
        String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(java.util.Locale.ROOT);
        class_310 client = class_310.method_1551();
        // Centres the letter; 8 is taken as the text height.
        context.method_25303(client.field_1772, letter, x + (size - client.field_1772.method_1727(letter)) / 2,
                y + (size - 8) / 2, 0xFFEDE6E6);
    }

    private static class_8685 skin(UUID id) {
        class_310 client = class_310.method_1551();
        if (id == null) return null;
        if (client.field_1724 != null && id.equals(client.field_1724.method_5667())) return client.field_1724.method_52814();
        if (client.method_1562() != null) {
            class_640 entry = client.method_1562().method_2871(id);
            if (entry != null) return entry.method_52810();
        }
        return class_1068.method_4648(id);
    }

    /** A UUID written with or without dashes; null when it isn't one. */
    private static UUID parse(String uuid) {
        if (uuid == null) return null;
        String s = uuid.trim();
        // A 32-character form gets dashes in the 8-4-4-4-12 layout before parsing.
        if (s.length() == 32) {
            s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-"
                    + s.substring(20);
        }
        // Anything else that isn't a UUID gives null rather than an exception.
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
