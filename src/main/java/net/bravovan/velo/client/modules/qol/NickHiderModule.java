package net.bravovan.velo.client.modules.qol;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * For streams: other players' name tags lose their ranks, colours and badges (the name-tag mixin
 * draws them as plain text); the nick is what previews show for you.
 */
@Environment(EnvType.CLIENT)
public final class NickHiderModule extends AbstractModule implements Configurable {
    private static volatile NickHiderModule instance;

    /**
     * Not read by isActive; the name-tag stripping depends only on the module being on.
     */
    private String nick = "Player";

    public NickHiderModule() {
        super("nick-hider", "Nick Hider", "Plain name tags for everyone else - no ranks, colours or badges on stream.",
                ModuleCategory.QOL, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
    }

    public static boolean isActive() {
        NickHiderModule m = instance;
        return m != null && m.isEnabled();
    }

    @Override
    public List<ConfigField> configFields() {
        // The field's default text matches the nick's initial value.
        return List.of(new ConfigField.TextField("Your Nick", "Player", () -> nick, v -> nick = v));
    }
}
