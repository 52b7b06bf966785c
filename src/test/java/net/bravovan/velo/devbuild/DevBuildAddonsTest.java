/*
 * Tests the dev build modules that the preview addon loads: their registration at start, the F4
 * colour picker, the account switcher, the setup guide trigger, the shield indicator, numbered
 * inventory slots and the voice chat entrypoint. The UI tests render frames, find a row's text in
 * the render log, click it and move the mouse back to the corner. State that no screen draws, the
 * switcher's status and the guide's handled flag, is read or set by reflection. Each test puts
 * back what it changed (screens, modules, session, files), mostly in finally blocks.
 */
package net.bravovan.velo.devbuild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.devbuild.accounts.AccountSwitcher;
import net.bravovan.velo.devbuild.colors.ColorCodesScreen;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.preview.guide.GuideScreen;
import net.bravovan.velo.preview.guide.GuideTrigger;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_442;
import java.util.List;
import net.bravovan.velo.devbuild.slots.NumberedInventoryModule;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The preview addon and the dev build features it loads, on the stand-in launcher. */
class DevBuildAddonsTest {

    /** Clicks the middle of the row whose text a rendered frame shows (its first line), offset into the row. */
    private static String clickText(String frame, String text, int dy) {
        // Render lines look like text x,y "label". The click lands 2 pixels right of the label's x
        // and dy pixels below its y, and the fixture's output is returned.
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text) + "\"").matcher(frame);
        assertTrue(m.find(), text + " in\n" + frame);
        String out = GameFixture.play("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + dy));
        // The mouse goes back to the corner, so later frames are not drawn hovered.
        GameFixture.client().field_1729.field_1795 = 0;
        GameFixture.client().field_1729.field_1794 = 0;
        return out;
    }

    @Test
    void previewAddonStartsAndLoadsTheDevBuildFeatures() {
        // start returns the launch log, which must not report a failed feature load.
        String out = GameFixture.start();
        assertFalse(out.contains("Dev build features failed"), out);
        // Each of these five ids must be in the registry.
        for (String id : new String[] {"rideable-opacity", "shield-indicator", "numbered-inventories", "color-codes", "velo-rewind"}) {
            assertTrue(ModuleRegistry.get(id).isPresent(), id);
        }
    }

    @Test
    void f4OpensTheColourPickerAndItsRowsCopyEachForm() {
        GameFixture.play("join");
        ModuleRegistry.get("color-codes").orElseThrow().setEnabled(true);
        // F4 and then a tick let the key handler open the picker.
        GameFixture.play("key F4", "tick 1");
        class_310 client = GameFixture.client();
        assertTrue(client.field_1755 instanceof ColorCodesScreen, String.valueOf(client.field_1755));
        String frame = GameFixture.play("render");
        // Each row puts its form on the clipboard, which is checked against a pattern: six hex
        // digits after &#, six lowercase hex digits after <#, and a section-sign x prefix.
        clickText(frame, "Essentials / &#", 4);
        assertTrue(client.field_1774.method_1460().matches("&#[0-9A-Fa-f]{6}"), client.field_1774.method_1460());
        clickText(frame, "MiniMessage", 4);
        assertTrue(client.field_1774.method_1460().matches("<#[0-9a-f]{6}>"), client.field_1774.method_1460());
        clickText(frame, "Section-sign codes", 4);
        assertTrue(client.field_1774.method_1460().startsWith("\u00a7x"), client.field_1774.method_1460());
        // Escape closes the picker before leaving.
        GameFixture.play("key ESCAPE", "leave");
        ModuleRegistry.get("color-codes").orElseThrow().setEnabled(false);
    }

    @Test
    void accountSwitcherSwitchesToAValidTokenAndReportsAnExpiredOneWithoutASignIn() throws Exception {
        Files.createDirectories(VeloPaths.config());
        // One hour ahead, so Alt's token is still valid; Old's expiry of 1 ms after the epoch is
        // long past.
        long later = System.currentTimeMillis() + 3_600_000L;
        Files.writeString(VeloPaths.config().resolve("account.json"), "{\"accounts\":["
                + "{\"uuid\":\"0000000000000000000000000000a17e\",\"username\":\"Alt\",\"minecraftAccessToken\":\"tok\","
                + "\"accessTokenExpiresAtEpochMillis\":" + later + "},"
                + "{\"uuid\":\"0000000000000000000000000000b0b0\",\"username\":\"Old\",\"minecraftAccessToken\":\"old\","
                + "\"accessTokenExpiresAtEpochMillis\":1}]}");
        class_310 client = GameFixture.client();
        // The session and account are saved here and restored at the end.
        class_320 before = client.field_1726;
        String account = VeloPaths.account();
        GameFixture.play("leave");
        // The title screen opens with no world, and the switcher is shown over it.
        client.method_1507(new class_442());
        AccountSwitcher.toggle();
        String frame = "";
        // Sixty frames let the switcher finish opening before its row positions are read.
        for (int i = 0; i < 60; i++) frame = GameFixture.play("render");
        clickText(frame, "Old", 4);
        // The deck title menu draws no status line under its account pill: the switcher's status holds the report.
        Field status = AccountSwitcher.class.getDeclaredField("status");
        status.setAccessible(true);
        // Polls up to 100 times, 10 ms apart and rendering each time, until the status reports the
        // failure.
        for (int i = 0; i < 100 && !String.valueOf(status.get(null)).startsWith("Couldn't switch"); i++) {
            Thread.sleep(10);
            GameFixture.play("render");
        }
        // The expired entry must fail with this exact message and must not switch.
        assertEquals("Couldn't switch: no saved sign-in - sign in again in the launcher", status.get(null));

        AccountSwitcher.toggle();
        for (int i = 0; i < 60; i++) frame = GameFixture.play("render");
        clickText(frame, "Alt", 4);
        // Ticks for up to about a second until the session's username becomes Alt.
        for (int i = 0; i < 100 && !client.field_1726.method_1676().equals("Alt"); i++) {
            Thread.sleep(10);
            GameFixture.play("tick 1");
        }
        assertEquals("Alt", client.field_1726.method_1676());
        // The switched session carries the stored token.
        assertEquals("tok", client.field_1726.method_1674());
        client.method_1507(null);
        // Puts back the original session and account so later tests keep their identity.
        client.field_1726 = before;
        VeloPaths.setAccount(account);
    }

    @Test
    void setupGuideOpensOnceForTheMarkerAndDeletesItAtTheEnd() throws Exception {
        // The trigger looks for this marker file under the game directory when the title screen
        // opens.
        Path marker = FabricLoader.getInstance().getGameDir().resolve("velo/guide-pending");
        Field handled = GuideTrigger.class.getDeclaredField("handled");
        handled.setAccessible(true);
        class_310 client = GameFixture.client();
        GameFixture.play("leave");
        // Leaves the world, closes any screen and ticks, so the title screen below is a fresh
        // open.
        client.method_1507(null);
        GameFixture.play("tick 1");
        Files.createDirectories(marker.getParent());
        Files.writeString(marker, "");
        try {
            // A fresh launch: the trigger has not decided yet; the first title screen decides.
            handled.setBoolean(null, false);
            client.method_1507(new class_442());
            GameFixture.play("tick 1");
            assertTrue(client.field_1755 instanceof GuideScreen, String.valueOf(client.field_1755));
            // Ten Enter presses are enough to reach the end of the guide, where the marker must
            // already be deleted.
            for (int page = 0; page < 10; page++) GameFixture.play("key ENTER");
            assertFalse(Files.exists(marker));
        } finally {
            // Marks the trigger handled again and removes the marker even on failure, so no later
            // title screen opens the guide.
            handled.setBoolean(null, true);
            Files.deleteIfExists(marker);
            client.method_1507(null);
        }
    }

    @Test
    void shieldTintsRedWhileDisabledThenGreenWithAFlashAndAChime() {
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        // Registers the chime sound event so the module can find it, and the played sound can be
        // compared to it by identity.
        class_3414 chime = class_3414.method_47908(class_2960.method_60656("block.amethyst_block.chime"));
        class_7923.field_41172.entries.put(class_2960.method_60656("block.amethyst_block.chime"), chime);
        class_1799 shield = new class_1799(class_1802.field_8255);
        // Equips the shield in the slot field_6171.
        client.field_1724.equipment.put(class_1304.field_6171, shield);
        ShieldIndicatorModule module = (ShieldIndicatorModule) ModuleRegistry.get("shield-indicator").orElseThrow();
        module.setEnabled(true);
        try {
            // Cooldown progress 1.0 on the shield item marks it disabled, which must tint it red.
            client.field_1724.method_7357().progress.put(class_1802.field_8255, 1.0F);
            GameFixture.play("tick 1");
            // Only the RGB bits are compared; the alpha byte is masked off.
            assertEquals(0xFF3B3B, module.tintFor(client.field_1724, shield) & 0xFFFFFF, "disabled: red");
            // Progress drops to 0 and a tick runs, the moment the shield is usable again.
            client.field_1724.method_7357().progress.put(class_1802.field_8255, 0.0F);
            GameFixture.play("tick 1");
            int tint = module.tintFor(client.field_1724, shield);
            // A nonzero alpha in the tint is the flash.
            assertTrue((tint >>> 24) > 0, "ready again: a flash");
            // The sound manager's played list must hold a UI sound whose event is the chime
            // registered above.
            assertTrue(client.method_1483().played.stream().anyMatch(s -> s instanceof class_1109 ui && ui.sound == chime), "a chime");
        } finally {
            module.setEnabled(false);
            client.field_1724.equipment.clear();
            GameFixture.play("leave");
        }
    }

    @Test
    void numberedInventoriesDrawTheSlotNumberBehindEachSlot() {
        GameFixture.start();
        class_1703 handler = new class_1703();
        class_1735 chest = new class_1735(8, 18);
        // The chest slot's inventory is a plain Object, and the hotbar slot's is a class_1661 with
        // index 4, so the two slots are numbered differently.
        chest.field_7871 = new Object();
        class_1735 hotbar = new class_1735(8, 142);
        hotbar.field_7871 = new class_1661();
        hotbar.index = 4;
        handler.field_7761.add(chest);
        handler.field_7761.add(hotbar);
        class_465<class_1703> screen = new class_465<>(handler, class_2561.method_43470("Chest")) {};
        ModuleRegistry.get("numbered-inventories").orElseThrow().setEnabled(true);
        try {
            // What NumberedSlotMixin runs at the head of the screen's drawSlot, for each slot.
            DrawLog.clear();
            NumberedInventoryModule.drawBehind(screen, new class_332(854, 480), chest);
            NumberedInventoryModule.drawBehind(screen, new class_332(854, 480), hotbar);
            // Counted from 0 by default: the first chest slot, and hotbar slot index 4.
            assertEquals(List.of("0", "4"), DrawLog.texts().stream().map(DrawLog.Text::text).toList());
        } finally {
            ModuleRegistry.get("numbered-inventories").orElseThrow().setEnabled(false);
        }
    }

    @Test
    void voiceChatEntrypointRegistersTheRecordingListeners() {
        GameFixture.start();
        // Event types are collected in registration order across every voicechat entrypoint.
        List<Class<?>> events = new java.util.ArrayList<>();
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            // A registration that records only each event type, so the set and order of listeners
            // can be compared.
            plugin.registerEvents(new EventRegistration() {
                @Override
                public <T> void registerEvent(Class<T> type, java.util.function.Consumer<T> onEvent) {
                    events.add(type);
                }
            });
        }
        // Exactly these four types in this order; an extra listener or a different order fails.
        assertEquals(List.of(ClientReceiveSoundEvent.EntitySound.class, ClientReceiveSoundEvent.LocationalSound.class,
                ClientReceiveSoundEvent.StaticSound.class, ClientSoundEvent.class), events);
    }
}
