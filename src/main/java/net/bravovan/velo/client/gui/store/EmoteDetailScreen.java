/*
 * Shows one emote with an animated preview on the left. On the right it shows either a buy button
 * or, once the emote is owned, a play button and eight emote-wheel slot buttons. The constructor
 * turns on the emote preview and registers clearing it on close. After a purchase or a slot
 * change, layoutContent runs again so the owned branch and the slot highlight reflect the new
 * state. Rendering repeats the layout's column and slot geometry to draw the facts, the credit and
 * the hover hint, so the two must change together.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.emotes.EmoteLibrary;
import net.bravovan.velo.client.emotes.Emotes;
import net.bravovan.velo.client.gui.widget.EntityPreviewWidget;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.modules.cosmetics.EmotesModule;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Emote detail: an animated preview on the left and the controls on the right. The preview plays
 * whether you own the emote or not.
 */
@Environment(EnvType.CLIENT)
public final class EmoteDetailScreen extends VeloWindow {
    /**
     * Width of the preview column. The controls start 16 px to its right in both layout and
     * rendering.
     */
    private static final int PREVIEW_WIDTH = 230;
    private final EmoteCatalog.EmoteType type;
    private String status = "";
    private boolean busy;

    public EmoteDetailScreen(class_437 parent, EmoteCatalog.EmoteType type) {
        super(class_2561.method_43470(type.name()), 600, 400);
        this.type = type;
        returnTo(parent);
        Emotes.setPreview(type.id());
        onClosed(() -> Emotes.setPreview(null));
    }

    @Override
    protected void layoutContent() {
        method_37067();
        int x = contentX();
        method_37063(new EntityPreviewWidget(x, contentY(), PREVIEW_WIDTH, contentBottom() - contentY())
            .spin(0f, 20f));

        int ix = x + PREVIEW_WIDTH + 16;
        int iw = contentX() + contentWidth() - ix;
        boolean owned = EmoteCatalog.owns(type.id());
        int price = StoreClient.price(type.itemId(), type.price());

        // An emote that isn't owned gets only the buy button; the play button and wheel slots
        // below are added only once it is owned.
        if (!owned) {
            VeloButton buy = new VeloButton(ix, contentY() + 70, iw, 20,
                class_2561.method_43470(busy ? "..." : StoreClient.buyLabel(price)),
                b -> PurchaseConfirm.ask(this, type.name(), price, this::buy));
            buy.primary();
            method_37063(buy);
            return;
        }

        // inWorld is read at layout time, so the play button stays inactive until a later layout
        // finds a player in the world.
        boolean inWorld = class_310.method_1551().field_1724 != null;
        VeloButton play = new VeloButton(ix, contentY() + 70, iw, 20,
            class_2561.method_43470(inWorld ? "Play now" : "Play now (join a world)"), b -> playNow());
        play.primary();
        play.field_22763 = inWorld;
        method_37063(play);

        // Eight wheel slots; clicking the one this emote already sits in takes it off the wheel.
        int slot = EmoteCatalog.slotOf(type.id());
        // The 28 px are the seven 4 px gaps between eight slots. A 320 px column gives (320 - 28)
        // / 8 = 36, which is capped to 26.
        int size = Math.min(26, (iw - 28) / 8);
        for (int i = 0; i < 8; i++) {
            final int index = i;
            VeloButton b = new VeloButton(ix + i * (size + 4), contentY() + 122, size, 20,
                class_2561.method_43470(String.valueOf(i + 1)), btn -> {
                    // slot was read at layout time. Clicking the slot that holds this emote clears
                    // it; any other slot puts this emote there.
                    EmoteCatalog.setSlot(index, slot == index ? null : type.id());
                    status = slot == index ? "Taken off the wheel" : "On your wheel at " + (index + 1);
                    layoutContent();
                });
            // The slot holding this emote is highlighted. A negative slotOf, meaning the emote is
            // not on the wheel, highlights none.
            if (i == slot) b.primary();
            method_37063(b);
        }
    }

    private void playNow() {
        EmotesModule module = EmotesModule.get();
        // Without the module nothing happens, and the screen stays open.
        if (module == null) return;
        // Close the screen so the emote plays in game.
        Emotes.setPreview(null);
        field_22787.method_1507(null);
        module.play(type.id());
    }

    private void buy() {
        if (busy) return;
        // Without a connection only the status changes: busy stays false and the layout is not
        // rebuilt.
        if (!StoreClient.connected()) {
            status = "Connect to Velo Network first (in a world with a Microsoft account)";
            return;
        }
        busy = true;
        status = "Buying...";
        layoutContent();
        // Both outcomes clear busy and rebuild the layout. A failure shows the error text as the
        // status.
        StoreClient.buyOrClaim(type.itemId(), () -> {
            busy = false;
            // Reading a slot first lets the wheel take in the newly bought emote; the status then
            // checks where the emote actually sits on the wheel.
            EmoteCatalog.slot(0);
            int slot = EmoteCatalog.slotOf(type.id());
            status = slot >= 0 ? "It's yours - on your emote wheel (hold B)" : "It's yours - pick a wheel slot below";
            layoutContent();
        }, error -> { busy = false; status = error; layoutContent(); });
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        int ix = contentX() + PREVIEW_WIDTH + 16, iw = contentX() + contentWidth() - ix, y = contentY();

        int accent = type.accent();
        String tag = "EMOTE";
        VeloDraw.fillRounded(context, ix, y, field_22793.method_1727(tag) + 12, 12, 4, VeloUi.withAlpha(accent, 0xD0));
        context.method_25303(field_22793, tag, ix + 5, y + 2, 0xFF101014);
        context.method_25303(field_22793, VeloUi.trim(type.name(), iw), ix, y + 18, VeloStyle.text());
        List<String> lines = VeloUi.wrap(type.description(), iw);
        // Up to three description lines, ending before the credit line at y + 84.
        for (int i = 0; i < Math.min(3, lines.size()); i++)
            context.method_25303(field_22793, lines.get(i), ix, y + 32 + i * 10, VeloStyle.textMuted());

        EmoteLibrary.Emote emote = EmoteLibrary.get(type.id());
        // Until the emote is in the library the facts read "Loading...". Once it is loaded, a
        // three-second emote that plays once reads "Plays once · 3.0 s".
        String facts = emote == null ? "Loading..."
            : String.format(Locale.ROOT, "%s  \u00b7  %.1f s",
                emote.loop() ? "Loops until you move" : "Plays once", emote.durationSeconds());
        // The credit line appears only when a loaded emote names one, drawn in the accent at full
        // opacity.
        if (emote != null && emote.credit() != null)
            context.method_25303(field_22793, VeloUi.trim("\u266a " + emote.credit(), iw), ix, y + 84, VeloUi.withAlpha(accent, 255));
        context.method_25303(field_22793, VeloUi.trim(facts, iw), ix, y + 96, VeloStyle.textMuted());

        // Ownership is checked again each frame, so the slot label and hints need no new layout to
        // appear.
        if (EmoteCatalog.owns(type.id())) {
            context.method_25303(field_22793, "Emote wheel slot (hold B in game)", ix, y + 110, VeloStyle.textMuted());
            // Uses the same size formula as layoutContent, so the hover areas line up with the
            // slot buttons at y + 122, 20 px high.
            int size = Math.min(26, (iw - 28) / 8);
            // Hovering a slot tells what is in it.
            for (int i = 0; i < 8; i++) {
                int bx = ix + i * (size + 4);
                if (mouseX >= bx && mouseX < bx + size && mouseY >= y + 122 && mouseY < y + 142) {
                    String holder = EmoteCatalog.slot(i);
                    // Three cases: an empty slot, the slot already holding this emote, or a slot
                    // whose current emote would be replaced, named by its catalog name.
                    String hint = holder == null ? "Slot " + (i + 1) + ": empty"
                        : holder.equals(type.id()) ? "Click to take it off the wheel"
                        : "Slot " + (i + 1) + ": replaces " + EmoteCatalog.name(holder);
                    context.method_25303(field_22793, VeloUi.trim(hint, iw), ix, y + 148, VeloStyle.textMuted());
                }
            }
        }
        // The status line sits at the bottom, trimmed to the column width.
        context.method_25303(field_22793, VeloUi.trim(status, iw), ix, contentBottom() - 12, VeloStyle.text());
    }
}
