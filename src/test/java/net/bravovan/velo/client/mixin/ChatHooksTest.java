/*
 * Drives the chat hook velo$prefixOwnMessage by reflection, the way the hooked chat method would
 * call it. It checks two behaviours. A line carrying the player's own name gets something put
 * before it, while other lines and re-added lines come back as the same object. Shortcodes become
 * emoji drawn in EmojiStyler.FONT while the emoji-chat module is on.
 */
package net.bravovan.velo.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.modules.qol.ChatTweaksModule;
import net.bravovan.velo.client.util.EmojiStyler;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;
import net.minecraft.class_2561;
import org.junit.jupiter.api.Test;

/** Chat hooks hand their work to the modules, called the way the hooked chat methods call them. */
class ChatHooksTest {

    /**
     * The handler is private, so it is made accessible and then invoked on an anonymous subclass
     * instance; a handler that throws surfaces as InvocationTargetException.
     */
    private static class_2561 incoming(class_2561 message) throws Exception {
        Method m = ChatHudMixin.class.getDeclaredMethod("velo$prefixOwnMessage", class_2561.class);
        m.setAccessible(true);
        return (class_2561) m.invoke(new ChatHudMixin() {}, message);
    }

    @Test
    void aChatLineNamingYouGetsTheBadgeOthersAndReentriesPassUntouched() throws Exception {
        // Joining first gives a player whose profile name the test line can carry.
        GameFixture.play("join");
        String own = GameFixture.client().field_1724.method_7334().name();

        class_2561 mine = class_2561.method_43470("<" + own + "> hello");
        class_2561 badged = incoming(mine);
        // Text that differs but still ends with the original line means the badge went in front
        // and nothing was removed.
        assertNotEquals(mine.getString(), badged.getString());
        assertTrue(badged.getString().endsWith("<" + own + "> hello"), badged.getString());

        class_2561 other = class_2561.method_43470("<Someone> hello");
        assertSame(other, incoming(other), "nobody known is named: the line passes as it came");

        // reentry is a static flag, so the finally block clears it to keep later tests from seeing
        // it set.
        ChatTweaksModule.reentry = true;
        try {
            assertSame(mine, incoming(mine), "a line the chat tweaks re-add is not badged twice");
        } finally {
            ChatTweaksModule.reentry = false;
        }
    }

    /** An incoming line's :shortcodes: show as emoji pictures while the option is on. */
    @Test
    void incomingShortcodesShowAsEmojiPicturesWithTheOptionOn() throws Exception {
        // The module is never enabled here, so the emoji assertions expect emoji-chat to start on.
        GameFixture.start();
        Module emoji = ModuleRegistry.get("emoji-chat").orElseThrow();
        class_2561 line = class_2561.method_43470("gg :fire:");
        class_2561 shown = incoming(line);
        assertEquals("gg \uD83D\uDD25", shown.getString());
        assertTrue(shown.method_10855().stream().anyMatch(part -> part.method_10866().method_27708() == EmojiStyler.FONT));
        emoji.setEnabled(false);
        try {
            assertFalse(incoming(line).getString().contains("\uD83D\uDD25"));
        } finally {
            emoji.setEnabled(true);
        }
    }
}
