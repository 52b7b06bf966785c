/*
 * Shows one aura with a spinning preview on the left and, on the right, a buy/equip/take-off
 * button, three setting sliders, a row of colour swatches and a reset button. The constructor
 * turns on the aura preview and registers a close hook that clears it. Any state change
 * (equipping, a purchase result, a reset) re-runs layoutContent, because the button's label and
 * click handler capture ownership and equipped state at layout time. swatchX and swatchY are set
 * during layout and read by both the click handler and rendering.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.gui.VeloColorPickerScreen;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Aura detail: a preview on the left; buying, equipping and the settings for this aura on the right.
 */
@Environment(EnvType.CLIENT)
public final class AuraDetailScreen extends VeloWindow {
    /**
     * Width of the preview column. The controls start 16 px to its right, and layout and rendering
     * each compute that offset separately.
     */
    private static final int PREVIEW_WIDTH = 230;
    /**
     * Side of each square colour swatch. Swatches sit SWATCH + 5 = 19 px apart.
     */
    private static final int SWATCH = 14;
    private final AuraManager.AuraType type;
    private String status = "";
    private boolean busy;
    private int swatchX, swatchY;

    public AuraDetailScreen(class_437 parent, AuraManager.AuraType type) {
        super(class_2561.method_43470(type.name()), 600, 400);
        this.type = type;
        returnTo(parent);
        // The preview shows this aura while the window is open.
        AuraManager.setPreview(type.id());
        onClosed(AuraManager::clearPreview);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        int x = contentX();
        method_37063(new EntityPreviewWidget(x, contentY(), PREVIEW_WIDTH, contentBottom() - contentY())
            .spin(16f, 160f));

        int ix = x + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        boolean owned = AuraManager.owns(type.id());
        // Calling equals on this type's id means a null equipped id simply gives false.
        boolean equipped = type.id().equals(AuraManager.equippedId());
        int price = StoreClient.price(type.itemId(), type.price());

        // Label priority is a running purchase ("..."), then equipped, then owned, then the buy
        // label. An aura that isn't owned goes through the purchase confirmation before action
        // runs.
        VeloButton action = new VeloButton(ix, contentY() + 64, iw, 20,
            class_2561.method_43470(busy ? "..." : equipped ? "Take it off" : owned ? "Equip" : StoreClient.buyLabel(price)),
            b -> { if (owned) { action(owned, equipped); } else { PurchaseConfirm.ask(this, type.name(), price, () -> action(owned, equipped)); } });
        // Only the take-off state is drawn without primary styling.
        if (!equipped) action.primary();
        method_37063(action);

        // Three sliders, then the colour swatches below them.
        int sy = contentY() + 108;
        // Each row holds a label, a minimum, a maximum and a settings field index (0 size, 1
        // speed, 2 density). get and set switch on that index.
        List<Object[]> sliders = List.of(
            new Object[]{"Size", 0.5, 1.6, 0},
            new Object[]{"Speed", 0.25, 2.5, 1},
            new Object[]{"Density", 0.25, 2.0, 2});
        for (int i = 0; i < sliders.size(); i++) {
            Object[] row = sliders.get(i);
            final int field = (Integer) row[3];
            // The slider reads and writes through get and set. One formatting lambda rounds to two
            // decimals (1.234 becomes 1.23); the other shows a percentage (1.234 becomes "123%").
            method_37063(new VeloSlider(ix, sy + i * 26, iw, 20, (String) row[0],
                (Double) row[1], (Double) row[2], () -> get(field), v -> set(field, (float) v),
                v -> Math.round(v * 100) / 100.0, v -> Math.round(v * 100) + "%"));
        }
        swatchX = ix;
        // Three slider rows at a 26 px pitch take 78 px. The extra 16 px leaves room for the
        // "Colour" label drawn 11 px above the swatches.
        swatchY = sy + 78 + 16;
        // Reset restores the default settings for this aura only, then lays the window out again.
        method_37063(new VeloButton(ix, swatchY + SWATCH + 12, (iw - 8) / 2, 18,
            class_2561.method_43470("Reset settings"),
            b -> { AuraManager.setSettings(type.id(), AuraEffects.Settings.DEFAULT); layoutContent(); }));
    }

    private double get(int field) {
        AuraEffects.Settings s = AuraManager.settings(type.id());
        // Any index other than 0 or 1 reads density.
        return switch (field) { case 0 -> s.size(); case 1 -> s.speed(); default -> s.density(); };
    }

    private void set(int field, float v) {
        AuraEffects.Settings s = AuraManager.settings(type.id());
        // Settings are replaced as a whole. The chosen field takes v, and the other two values
        // plus the colour are copied from the current settings.
        AuraManager.setSettings(type.id(), new AuraEffects.Settings(
            field == 0 ? v : s.size(), field == 1 ? v : s.speed(), field == 2 ? v : s.density(), s.color()));
    }

    /**
     * The colour is either a swatch index or a value built by AuraEffects.custom.
     */
    private void setColor(int color) {
        AuraEffects.Settings s = AuraManager.settings(type.id());
        AuraManager.setSettings(type.id(), new AuraEffects.Settings(s.size(), s.speed(), s.density(), color));
    }

    private void action(boolean owned, boolean equipped) {
        // While a purchase is in flight, every press is ignored.
        if (busy) return;
        if (equipped) { AuraManager.equip(null); status = "Aura off"; layoutContent(); return; }
        if (owned) { AuraManager.equip(type.id()); status = "Equipped - other Velo Client players see it too"; layoutContent(); return; }
        // Without a store connection only the status changes: busy stays false and the layout is
        // not rebuilt.
        if (!StoreClient.connected()) { status = "Connect to Velo Network first (in a world with a Microsoft account)"; return; }
        busy = true; status = "Buying..."; layoutContent();
        // On success the aura is equipped at once. On failure the error text becomes the status.
        // Both paths clear busy and rebuild the layout.
        StoreClient.buyOrClaim(type.itemId(), () -> {
            busy = false;
            AuraManager.equip(type.id());
            status = "It's yours - equipped!";
            layoutContent();
        }, e -> { busy = false; status = e; layoutContent(); });
    }

    private int swatchColor(int i) {
        // Swatch 0 is Automatic (the aura's own accent); the ones after it come from the palette.
        if (i == 0) return 0xFF000000 | AuraEffects.accent(type.kind(), AuraEffects.Settings.DEFAULT);
        // With a five-entry palette, i = 1..5 map to PALETTE[0..4] and anything larger falls
        // through to white. OR-ing in the alpha byte makes every colour opaque.
        if (i <= AuraEffects.PALETTE.length) return 0xFF000000 | AuraEffects.PALETTE[i - 1];
        return 0xFFFFFFFF;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // Slots 0 through RAINBOW are the preset swatches and RAINBOW + 1 is the custom-colour
        // slot. At a 19 px pitch, slot 2 covers swatchX + 38 up to, but not including, swatchX +
        // 52.
        for (int i = 0; i <= AuraEffects.RAINBOW + 1; i++) {
            int sx = swatchX + i * (SWATCH + 5);
            if (click.comp_4798() >= sx && click.comp_4798() < sx + SWATCH && click.comp_4799() >= swatchY && click.comp_4799() < swatchY + SWATCH) {
                if (i == AuraEffects.RAINBOW + 1) {
                    // The picker starts from the current custom colour; the chosen one becomes this aura's colour.
                    int current = AuraManager.settings(type.id()).color();
                    // Only a colour marked custom contributes its RGB. A stored swatch index falls
                    // back to the fixed starting colour.
                    int start = AuraEffects.isCustom(current) ? current & 0xFFFFFF : 0x7A5CFF;
                    field_22787.method_1507(new VeloColorPickerScreen(
                        this, "Aura colour", 0xFF000000 | start, false,
                        argb -> setColor(AuraEffects.custom(argb))));
                } else {
                    // A preset swatch stores its own index as the colour, which is why rendering
                    // compares the stored colour with i.
                    setColor(i);
                }
                // A hit on any swatch consumes the click, so the window underneath never sees it.
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int ix = contentX() + PREVIEW_WIDTH + 16, iw = contentX() + contentWidth() - ix, y = contentY();

        int accent = type.accent();
        String tag = "AURA";
        // The pill is the tag's text width plus 12 px, tinted with the accent at alpha 0xD0.
        VeloDraw.fillRounded(context, ix, y, field_22793.method_1727(tag) + 12, 12, 4, VeloUi.withAlpha(accent, 0xD0));
        context.method_25303(field_22793, tag, ix + 5, y + 2, 0xFF101014);
        context.method_25303(field_22793, VeloUi.trim(type.name(), iw), ix, y + 18, VeloStyle.text());
        List<String> lines = VeloUi.wrap(type.description(), iw);
        // At most two description lines fit above the action button at y + 64.
        for (int i = 0; i < Math.min(2, lines.size()); i++)
            context.method_25303(field_22793, lines.get(i), ix, y + 32 + i * 10, VeloStyle.textMuted());

        context.method_25303(field_22793, "How you wear it (this aura only)", ix, y + 95, VeloStyle.textMuted());

        // Automatic, the palette, rainbow, then + for a colour of your own picked on the wheel.
        int current = AuraManager.settings(type.id()).color();
        context.method_25303(field_22793, "Colour", swatchX, swatchY - 11, VeloStyle.textMuted());
        for (int i = 0; i <= AuraEffects.RAINBOW; i++) {
            int sx = swatchX + i * (SWATCH + 5);
            if (i == AuraEffects.RAINBOW) {
                // The rainbow swatch is four vertical bands. With SWATCH 14, integer division puts
                // the edges at 0, 3, 7, 10 and 14, so the bands fill the square exactly.
                int[] bands = {0xFFFF4D4D, 0xFFFFD84D, 0xFF3FF0FF, 0xFFA65CFF};
                for (int b = 0; b < bands.length; b++)
                    context.method_25294(sx + b * SWATCH / bands.length, swatchY,
                        sx + (b + 1) * SWATCH / bands.length, swatchY + SWATCH, bands[b]);
            } else {
                VeloDraw.fillRounded(context, sx, swatchY, SWATCH, SWATCH, 4, swatchColor(i));
            }
            if (i == 0) context.method_25303(field_22793, "A", sx + 4, swatchY + 3, 0xFF101014);
            // A white ring marks the preset whose index equals the stored colour.
            if (i == current) VeloDraw.strokeRounded(context, sx - 2, swatchY - 2, SWATCH + 4, SWATCH + 4, 5, 0xFFFFFFFF);
        }
        // The custom slot follows the rainbow swatch, matching the last slot in the click handler.
        int cx = swatchX + (AuraEffects.RAINBOW + 1) * (SWATCH + 5);
        boolean custom = AuraEffects.isCustom(current);
        // When a custom colour is set, this slot shows it opaque and gets the selection ring.
        // Otherwise it is a dark square with a centred "+".
        VeloDraw.fillRounded(context, cx, swatchY, SWATCH, SWATCH, 4,
            custom ? 0xFF000000 | (current & 0xFFFFFF) : 0xFF2A2A33);
        if (!custom) {
            context.method_25303(field_22793, "+", cx + (SWATCH - field_22793.method_1727("+")) / 2 + 1, swatchY + 4, 0xFFFFFFFF);
        } else {
            VeloDraw.strokeRounded(context, cx - 2, swatchY - 2, SWATCH + 4, SWATCH + 4, 5, 0xFFFFFFFF);
        }

        context.method_25303(field_22793, VeloUi.trim(status, iw), ix, contentBottom() - 12, VeloStyle.text());
    }
}
