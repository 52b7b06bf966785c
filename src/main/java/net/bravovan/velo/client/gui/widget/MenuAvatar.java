package net.bravovan.velo.client.gui.widget;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_12079;
import net.minecraft.class_1299;
import net.minecraft.class_2960;
import net.minecraft.class_7920;
import net.minecraft.class_8685;
import net.bravovan.velo.client.cosmetics.CapeDefinition;
import net.bravovan.velo.client.cosmetics.CapeManager;
import net.bravovan.velo.client.skins.SkinTryOn;

/**
 * A player render state for the menu avatar. It never spawns in the world.
 * The render-state id is a private negative value so it can be told apart
 * from a real player.
 */
@Environment(EnvType.CLIENT)
public final class MenuAvatar {
    public static final int ID = -1337042;
    public static final float HEIGHT = 1.8f;

    private MenuAvatar() {
    }

    public static boolean is(int stateId) {
        return stateId == ID;
    }

    // Render-state age in ticks taken from wall time, wrapped every hour.
    private static float ageTicks() {
        // The modulo keeps the float small enough to stay precise. The wrap makes animations jump
        // once an hour.
        return System.currentTimeMillis() % 3_600_000L / 50.0f;
    }

    public static class_10055 build() {
        class_10055 state = new class_10055();
        state.field_58171 = class_1299.field_6097;
        // This id marks the state so is() can recognise the menu avatar.
        state.field_53528 = ID;

        // The skin is not stored on any player, so it is assembled by hand.
        state.field_53520 = skin();
        // The skin is supplied directly on the state because no player entity exists to look it up
        // from.
        state.field_53532 = true;
        // Player dimensions and eye height.
        state.field_53329 = 0.6f;
        state.field_53330 = HEIGHT;
        state.field_53331 = 1.62f;
        state.field_53328 = ageTicks();
        // Full-bright light.
        state.field_61820 = 0xF000F0;
        return state;
    }

    private static class_8685 skin() {
        class_8685 base = SkinModelPreview.current();

        // A try-on skin brings its own wide/slim model choice.
        class_2960 tryOn = SkinTryOn.texture();
        // The try-on texture is used for both fields of the texture pair.
        class_12079.class_12081 body = tryOn == null ? base.comp_1626() : new class_12079.class_10726(tryOn, tryOn);
        class_7920 model = tryOn == null ? base.comp_1629() : (SkinTryOn.slim() ? class_7920.field_41122 : class_7920.field_41123);

        // Use the selected cape once its texture is ready; otherwise keep the base one.
        class_12079.class_12081 cape = base.comp_1627();
        Optional<CapeDefinition> definition = CapeManager.renderCape();
        if (definition.isPresent()) {
            class_2960 texture = CapeManager.textureIfReady(definition.get());
            // A null result means the cape texture is still loading, so the base cape stays until
            // a later build.
            if (texture != null) {
                cape = new class_12079.class_10726(texture, texture);
            }
        }

        // Only body, cape and model are replaced. The remaining parts come from the base skin
        // unchanged.
        return new class_8685(body, cape, base.comp_1628(), model, base.comp_1630());
    }
}
