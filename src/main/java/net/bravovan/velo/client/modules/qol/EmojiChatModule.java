/*
 * Holds three emoji toggles and exposes them through static getters, so other code can read them
 * without a reference to the module. The constructor stores itself in a static field. Each getter
 * returns false until a module has been constructed, while the module is disabled, or when its own
 * toggle is off. The config screen reads and writes the same three fields through toggle lambdas.
 */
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
 * Emoji in chat: shown as colour pictures, {@code :shortcodes:} turned into emoji
 * when sending, and emoji suggested while typing.
 */
@Environment(EnvType.CLIENT)
public final class EmojiChatModule extends AbstractModule implements Configurable {

    /**
     * Set by the constructor; a later construction replaces the earlier instance for every getter.
     */
    private static EmojiChatModule instance;

    private boolean showInChat = true;
    private boolean convertOnSend = true;
    private boolean suggestions = true;

    public EmojiChatModule() {
        super("emoji-chat", "Emoji Chat",
                "Shows emoji as colour pictures in chat, turns :shortcodes: into emoji when you send them and suggests emoji as you type - Tab completes.",
                ModuleCategory.QOL, SafetyTag.ALWAYS_SAFE, true);
        instance = this;
    }

    /** True when emoji should be shown as pictures in displayed chat. */
    public static boolean showInChat() {
        return instance != null && instance.isEnabled() && instance.showInChat;
    }

    /**
     * Same three-way gate as the other getters, applied to the send-time shortcode conversion
     * toggle.
     */
    public static boolean convertOnSend() {
        return instance != null && instance.isEnabled() && instance.convertOnSend;
    }

    /** Whether emoji are suggested while typing in chat. */
    public static boolean suggestions() {
        return instance != null && instance.isEnabled() && instance.suggestions;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ToggleField("Show emoji as pictures in chat", () -> showInChat, v -> showInChat = v),
                new ConfigField.ToggleField("Turn :shortcodes: into emoji when sending", () -> convertOnSend, v -> convertOnSend = v),
                new ConfigField.ToggleField("Suggest emoji while typing (Tab completes)", () -> suggestions, v -> suggestions = v));
    }
}
