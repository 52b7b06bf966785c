package net.bravovan.velo.dev.tweaks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5224;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_7532;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Draws the sender's player head beside their chat message, keyed off the
 * tab list.
 *
 * The wrapper only prepends an indent span to each wrapped line, and the
 * render step draws the head over that space on the first line.
 */
@Environment(EnvType.CLIENT)
public final class ChatHeadsModule extends AbstractModule implements Configurable {

    private static final String INDENT = "   ";
    /**
     * Must match the drawn width of INDENT, since the wrap width is reduced by this amount to make
     * room for the head.
     */
    private static final int INDENT_WIDTH = 12;         // 3 spaces of the vanilla font
    /**
     * Candidate names are 3-16 characters of letters, digits and underscore; punctuation and rank
     * brackets around a name are skipped over.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z0-9_]{3,16}");
    private static ChatHeadsModule instance;

    /** How many leading words to try as the sender's name. */
    private int scanWords = 4;

    public ChatHeadsModule() {
        super("chat-heads", "Chat Heads",
                "Shows the player's head in front of their chat messages.",
                ModuleCategory.HUD, SafetyTag.ALWAYS_SAFE, false);
        // Static hooks read the most recently constructed instance, and they do nothing until one
        // exists.
        instance = this;
    }

    private static boolean active() {
        ChatHeadsModule m = instance;
        return m != null && m.isEnabled();
    }

    /** A rendered line with the indent span in front; the sender is set only
     *  on the first line of a message (later lines are indent only). */
    @Environment(EnvType.CLIENT)
    public record HeadLine(class_5481 line, class_640 sender) implements class_5481 {
        private static final class_5481 SPACER =
                class_5481.method_30747(INDENT, class_2583.field_24360);

        @Override
        public boolean accept(class_5224 visitor) {
            // The spacer is visited first, and the line is skipped if the visitor stops early.
            return SPACER.accept(visitor) && line.accept(visitor);
        }
    }

    /**
     * Wrap hook: find the sender before vanilla splits, narrow the wrap width
     * to leave room for the head, then indent every resulting line.
     */
    public static List<class_5481> split(class_2561 content, int width,
                                         IntFunction<List<class_5481>> vanilla) {
        class_640 sender = active() ? sender(content.getString()) : null;
        // With no known sender, vanilla wraps at the full width and no HeadLine wrapping is
        // applied.
        if (sender == null) return vanilla.apply(width);   // the common case: untouched
        // Reserves INDENT_WIDTH for the head but never wraps narrower than 20, so a very small
        // chat width still gives usable lines.
        List<class_5481> lines = vanilla.apply(Math.max(20, width - INDENT_WIDTH));
        List<class_5481> out = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            out.add(new HeadLine(lines.get(i), i == 0 ? sender : null));
        }
        return out;
    }

    /** The tab-list entry of the first leading word that names a player, or null. */
    private static class_640 sender(String plain) {
        class_310 mc = class_310.method_1551();
        class_634 connection = mc.method_1562();
        if (connection == null) return null;
        String own = mc.field_1724 == null ? "" : mc.field_1724.method_7334().name();
        Matcher m = WORD.matcher(plain);
        // Stops after scanWords matches or when the text runs out, whichever comes first.
        for (int i = 0; i < instance.scanWords && m.find(); i++) {
            String w = m.group();
            // Own-message gate: when turned off, your own name ends the search.
            if (!instance.ownMessages && w.equals(own)) return null;
            class_640 entry = connection.method_2874(w);
            if (entry != null) return entry;
        }
        return null;
    }

    /** Called from the chat line render for visible head lines. */
    public static void drawHead(class_332 ctx, int y, float opacity, class_5481 line) {
        if (!(line instanceof HeadLine head) || head.sender() == null) return;
        int alpha = Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        // Nearly transparent heads are skipped, and alpha stays within 0-255 because opacity is
        // clamped first.
        if (alpha <= 3) return;
        // The head is drawn at x 0 and 8px, inside the 12px indent.
        class_7532.method_44443(ctx, head.sender().method_52810(), 0, y, 8, (alpha << 24) | 0xFFFFFF);
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.SliderField("Look For The Name In The First", 1, 8,
                        () -> (double) scanWords,
                        v -> scanWords = (int) Math.round(v),
                        v -> (int) Math.round(v) + " words"),
                new ConfigField.ToggleField("On Your Own Messages",
                        () -> ownMessages, v -> ownMessages = v));
    }

    private boolean ownMessages = true;
}
