/*
 * Shows one pair of wings in a store window: a spinning preview with a row of showcase chips
 * beneath it, and an info column with a buy/equip button, six tuning sliders for this pair and a
 * reset button. layoutContent builds every widget from the current WingsManager and StoreClient
 * state and runs again after each click, so chip highlighting and button labels follow the
 * showcase and status fields. Slider edits go through get and set, which map a field number to one
 * Settings component and write a whole new Settings record for this wing id. render draws the
 * collection tag, the text and the status each frame.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.Locale;
import java.util.function.DoubleFunction;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.cosmetics.wings.WingsPreview;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.widget.VeloWingCard;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/**
 * One pair of wings: a little-guy preview, a flight chip to choose how it's shown, the wear sliders,
 * and buy/equip.
 */
@Environment(EnvType.CLIENT)
public final class WingDetailScreen extends VeloWindow {
    private static final int PREVIEW_WIDTH = 230;

    private final WingsManager.WingType type;
    private final int accent;
    /** Preview key for this screen, taken from the clock and kept negative. */
    private final int key = (int) (System.nanoTime() & 0xFFFFL) - 70_000;
    /**
     * The wings supplier in the preview reads this field when it is called, so a chip click
     * changes what the preview shows.
     */
    private WingsPreview.Showcase showcase = WingsPreview.Showcase.IDLE;
    private String status = "";
    /**
     * Set while a purchase is pending; action returns early while it is true, and the button label
     * shows "...".
     */
    private boolean busy;

    public WingDetailScreen(class_437 parent, WingsManager.WingType type) {
        super(class_2561.method_43470(type.name()), 600, 420);
        this.type = type;
        this.accent = VeloWingCard.accentFor(type.id());
        returnTo(parent);
    }

    @Override
    protected void layoutContent() {
        method_37067();
        int x = contentX();
        // The preview is 24 px shorter than the content area, leaving a strip at the bottom for
        // the chips at contentBottom - 18.
        method_37063(new EntityPreviewWidget(x, contentY(), PREVIEW_WIDTH,
                        contentBottom() - contentY() - 24)
                .wings(() -> new WingsPreview.Tag(
                        new WingsManager.Worn(type.id(), WingsManager.settings(type.id())),
                        showcase, key))
                .spin(16F, 160F)
                .fallbackImage((Supplier<class_2960>) () -> VeloWingCard.previewImage(type.id())));

        // Flight chips under the preview: pick how this pair is being shown.
        int chipW = 36;
        WingsPreview.Showcase[] all = WingsPreview.Showcase.values();
        for (int i = 0; i < all.length; i++) {
            WingsPreview.Showcase s = all[i];
            // Chips are 36 px wide with 2 px gaps, so chip i starts at x + 38 * i; the relayout
            // after a click marks the newly chosen chip as primary.
            VeloButton chip = new VeloButton(x + i * (chipW + 2), contentBottom() - 18, chipW, 16,
                    class_2561.method_43470(s.label), b -> {
                showcase = s;
                layoutContent();
            });
            if (s == showcase) {
                chip.primary();
            }
            method_37063(chip);
        }

        int ix = x + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        boolean owned = WingsManager.owns(type.id());
        // The button callback captures these flags; they stay current because each action ends in
        // layoutContent, which builds a fresh button.
        boolean equipped = type.id().equals(WingsManager.equippedId());
        int price = StoreClient.price(type.itemId(), type.price());

        VeloButton action = new VeloButton(ix, contentY() + 74, iw, 20,
                class_2561.method_43470(busy ? "..."
                        : equipped ? "Take them off" : owned ? "Equip" : StoreClient.buyLabel(price)),
                b -> {
                    // Unowned wings go through the purchase confirmation, which then runs the same
                    // action.
                    if (owned) {
                        action(owned, equipped);
                    } else {
                        PurchaseConfirm.ask(this, type.name(), price, () -> action(owned, equipped));
                    }
                });
        if (!equipped) {
            action.primary();
        }
        method_37063(action);

        // Wear sliders, stored per wing only - other wings keep their own.
        int sy = contentY() + 118;
        // Two slider columns with an 8 px gap; for example iw = 300 gives half = 146 and a right
        // column starting at ix + 154.
        int half = (iw - 8) / 2;
        // Each row holds label, min, max, the field number passed to get/set, and a value
        // formatter; Height and Distance show v * 16 as pixels, so 0.25 reads "+4 px", and Size
        // 1.0 reads "100%".
        List<Object[]> sliders = List.of(
                new Object[]{"Size", 0.4, 2.0, 0, (DoubleFunction<String>)
                        v -> Math.round(v * 100) + "%"},
                new Object[]{"Height", -0.5, 0.5, 1, (DoubleFunction<String>)
                        v -> String.format(Locale.ROOT, "%+d px", Math.round(v * 16))},
                new Object[]{"Distance", -0.2, 0.5, 2, (DoubleFunction<String>)
                        v -> String.format(Locale.ROOT, "%+d px", Math.round(v * 16))},
                new Object[]{"Spread", -30.0, 60.0, 3, (DoubleFunction<String>)
                        v -> Math.round(v) + "°"},
                new Object[]{"Flap speed", 0.25, 3.0, 4, (DoubleFunction<String>)
                        v -> Math.round(v * 100) + "%"},
                new Object[]{"Flap strength", 0.0, 2.0, 5, (DoubleFunction<String>)
                        v -> Math.round(v * 100) + "%"});
        // Each value is snapped to hundredths before use, so 0.456 becomes 0.46.
        for (int i = 0; i < sliders.size(); i++) {
            Object[] row = sliders.get(i);
            int field = (int) row[3];
            DoubleFunction<String> format = (DoubleFunction<String>) row[4];
            // Row i goes into column i % 2 and row i / 2, 26 px apart, so the six sliders fill
            // three rows ending at sy + 52 and the reset button fits below at sy + 82.
            method_37063(new VeloSlider(ix + (i % 2) * (half + 8), sy + (i / 2) * 26, half, 20,
                    (String) row[0], (double) row[1], (double) row[2],
                    () -> get(field), v -> set(field, (float) v),
                    v -> Math.round(v * 100) / 100.0, format));
        }
        method_37063(new VeloButton(ix, sy + 82, half, 18, class_2561.method_43470("Reset settings"), b -> {
            // Resets only this wing's settings, then relays out so the sliders pick up the
            // defaults.
            WingsManager.setSettings(type.id(), WingsManager.Settings.DEFAULT);
            layoutContent();
        }));
    }

    private void action(boolean owned, boolean equipped) {
        // Ignores clicks while a purchase is pending, so a second buy request is not sent.
        if (busy) {
            return;
        }
        if (equipped) {
            WingsManager.equip(null);
            status = "Wings off";
            layoutContent();
            return;
        }
        if (owned) {
            WingsManager.equip(type.id());
            status = "Equipped - other Velo Client players see them too";
            layoutContent();
            return;
        }
        // Without a connection only the status changes; render shows it on the next frame.
        if (!StoreClient.connected()) {
            status = "Connect to Velo Network first (in a world with a Microsoft account)";
            return;
        }
        busy = true;
        status = "Buying...";
        layoutContent();
        // Both callbacks clear busy and relayout, so the button recovers whether the purchase
        // succeeds or fails; on success the wings are equipped at once.
        StoreClient.buyOrClaim(type.itemId(), () -> {
            busy = false;
            WingsManager.equip(type.id());
            status = "They're yours - equipped!";
            layoutContent();
        }, error -> {
            busy = false;
            status = error;
            layoutContent();
        });
    }

    /**
     * Maps the slider field numbers 0 to 5 onto Settings components; any number above 4 reads
     * flapStrength.
     */
    private double get(int field) {
        WingsManager.Settings s = WingsManager.settings(type.id());
        // Height is shown negated, so "higher" reads as a positive number.
        return switch (field) {
            case 0 -> s.scale();
            case 1 -> -s.offsetY();
            case 2 -> s.offsetZ();
            case 3 -> s.spread();
            case 4 -> s.flapSpeed();
            default -> s.flapStrength();
        };
    }

    private void set(int field, float v) {
        WingsManager.Settings s = WingsManager.settings(type.id());
        // Builds a new record that changes only the chosen component and carries the others and
        // the colour through; Height is negated back, so a slider value of 0.25 stores offsetY
        // -0.25, matching the negation in get.
        WingsManager.setSettings(type.id(), new WingsManager.Settings(
                field == 0 ? v : s.scale(),
                field == 1 ? -v : s.offsetY(),
                field == 2 ? v : s.offsetZ(),
                field == 3 ? v : s.spread(),
                field == 4 ? v : s.flapSpeed(),
                field == 5 ? v : s.flapStrength(),
                s.color()));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int ix = contentX() + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        int y = contentY();

        // The tag uses the collection's name in upper case, or WINGS when the lookup finds
        // nothing.
        String collection = WingsManager.collection(type.collection())
                .map(c -> c.name().toUpperCase(Locale.ROOT)).orElse("WINGS");
        VeloDraw.fillRounded(context, ix, y, field_22793.method_1727(collection) + 12, 12, 4,
                VeloUi.withAlpha(accent, 208));
        context.method_25303(field_22793, collection, ix + 5, y + 2, 0xFF101014);

        context.method_25303(field_22793, VeloUi.trim(type.name(), iw), ix, y + 18, VeloStyle.text());
        // BAT and CRYSTAL get their own text; every other style gets the feather description.
        String style = switch (type.style()) {
            case BAT -> "Leathery, snappy wingbeats";
            case CRYSTAL -> "Stiff, slow and heavy";
            default -> "Soft, flowing feathers";
        };
        context.method_25303(field_22793, VeloUi.trim(style + "  ·  animated with how you move", iw),
                ix, y + 30, VeloStyle.textFaint());
        List<String> lines = VeloUi.wrap(type.description(), iw);
        // At most two wrapped description lines are drawn, at y+44 and y+54, so they stay above
        // the button at y+74.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            context.method_25303(field_22793, lines.get(i), ix, y + 44 + i * 10,
                    VeloStyle.textMuted());
        }
        // Heading for the slider block that starts at contentY + 118, 14 px below it.
        context.method_25303(field_22793, "How you wear them (this pair only)", ix, y + 104,
                VeloStyle.textMuted());
        // The status line sits 12 px above the content bottom, trimmed to the info column width.
        context.method_25303(field_22793, VeloUi.trim(status, iw), ix, contentBottom() - 12,
                VeloStyle.text());
    }
}
