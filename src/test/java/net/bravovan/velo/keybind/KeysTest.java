/*
 * Checks key bindings through BindingAccess: the menu binding's category and default key, moving
 * it onto J where it conflicts with a test binding, unbinding that binding to clear the conflict,
 * and rebinding through the settings screen's listen mode. Each test puts the menu binding back on
 * right shift, and releaseKeys runs after every test.
 */
package net.bravovan.velo.keybind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.SettingsTabScreen;
import net.bravovan.velo.client.keybind.BindingAccess;
import net.bravovan.velo.client.keybind.VeloKeybinds;
import net.bravovan.velo.client.util.Keys;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Key bindings: the Velo group, rebinding, unbinding and conflicts as the keyboard map uses them. */
class KeysTest {

    /** Presses made here that no tick handled (J opens the menu) must not fire in a later test. */
    @AfterEach
    void releaseKeys() {
        class_304.method_1437();
    }

    @Test
    void rebindingAndUnbindingTakeEffectAndConflictsShow() {
        GameFixture.start();
        class_304 menu = VeloKeybinds.OPEN_MOD_MENU;
        assertTrue(BindingAccess.categoryId(menu).startsWith("velo"));
        assertEquals("key.keyboard.right.shift", BindingAccess.keyId(menu));

        // A second binding on J in the misc category gives the menu binding a conflict to report.
        class_304 other = KeyBindingHelper.registerKeyBinding(new class_304("key.test.other", class_3675.class_307.field_1668,
                Keys.letter('J'), class_304.class_11900.method_74698(class_2960.method_60655("minecraft", "misc"))));
        BindingAccess.bindKeyId(menu, "key.keyboard.j");
        // conflicts must return exactly the other binding; it is copied to a List so the two can
        // be compared.
        assertEquals(List.of(other), List.copyOf(BindingAccess.conflicts(menu)));
        String out = GameFixture.play("key J");
        // Despite the conflict, pressing J still triggers the menu binding.
        assertTrue(out.contains("key.velo-client.open_menu"), out);

        BindingAccess.unbind(other);
        assertTrue(BindingAccess.isUnbound(other));
        assertTrue(BindingAccess.conflicts(menu).isEmpty());
        BindingAccess.bindKeyId(menu, "key.keyboard.right.shift");
        // Back on right shift, pressing J no longer opens the menu.
        assertFalse(GameFixture.play("key J").contains("open_menu"));
    }

    @Test
    void theSettingsKeyboardMapRebindsTheNextKeyPressed() {
        GameFixture.start();
        SettingsTabScreen settings = new SettingsTabScreen(null);
        GameFixture.client().method_1507(settings);
        assertTrue(GameFixture.play("render").contains("Show free keys"));
        // The map asks the screen to listen for a binding's new key.
        settings.listen(VeloKeybinds.OPEN_MOD_MENU);
        // The next key pressed, K, becomes the binding's new key.
        GameFixture.play("key K");
        assertEquals("key.keyboard.k", BindingAccess.keyId(VeloKeybinds.OPEN_MOD_MENU));
        // Restored so that later tests see the default key.
        BindingAccess.bindKeyId(VeloKeybinds.OPEN_MOD_MENU, "key.keyboard.right.shift");
        GameFixture.client().method_1507(null);
    }
}
