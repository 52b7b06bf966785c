/*
 * Collects a block-replacement request (blocks to replace, the block to put in their place,
 * options for keeping properties and direction, a turn and a percent chance) and hands it to
 * RmOps.replace. The constructor fills the fields from the block under the crosshair and the held
 * item. layoutContent builds the widgets and runs again on every toggle. The two BlockSuggest
 * helpers handle rendering, clicks and keys before the window does.
 */
package net.bravovan.velo.client.redstone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloSlider;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.pvp.PvpCompat;

@Environment(EnvType.CLIENT)
public final class ReplaceScreen extends VeloWindow {

    private class_342 from;
    private class_342 to;
    private BlockSuggest fromSuggest;
    private BlockSuggest toSuggest;
    /**
     * Static, so these four options keep their last values when the screen is closed and opened
     * again.
     */
    private static boolean keepProperties = true;
    private static boolean keepDirection = true;
    private static ReplaceProps.Turn turn = ReplaceProps.Turn.NONE;
    private static int chance = 100;

    /**
     * Field text kept between layouts: the constructor sets it, and layoutContent saves the live
     * text here before rebuilding.
     */
    private String fromValue;
    private String toValue;

    public ReplaceScreen() {
        super(class_2561.method_43470("Replace Blocks"), 420, 292);
        int[] looked = RmWorld.lookedBlock(64.0);
        Object level = RmWorld.clientLevel();
        // When nothing is hit within 64 blocks or there is no client level, From starts as *.
        fromValue = looked != null && level != null
                ? RmWorld.id(RmWorld.state(level, looked[0], looked[1], looked[2])) : "*";
        class_1309 player = PvpCompat.localPlayer();
        String held = player == null ? "" : PvpCompat.itemId(PvpCompat.mainHand(player));
        // The held item's id is used only when RmWorld.parse accepts it with no properties;
        // otherwise To starts as minecraft:air.
        toValue = held == null || RmWorld.parse(held, Map.of()) == null ? "minecraft:air" : held;
    }

    @Override
    protected void layoutContent() {
        // from is null only on the first layout; later the typed text is saved so a toggle that
        // rebuilds the screen does not lose it.
        if (from != null) {
            fromValue = from.method_1882();
            toValue = to.method_1882();
        }
        method_37067();
        int cx = contentX();
        int cw = contentWidth();
        // The 46 pixels beside the field hold the suggestion icon at cw - 42 and the 20-wide
        // picker button at the right edge; cw = 400 gives a 354-wide field.
        int fieldW = cw - 46;
        from = new class_342(field_22793, cx, contentY() + 14, fieldW, 16, class_2561.method_43470("From"));
        from.method_1880(200);
        from.method_1852(fromValue);
        from.method_47404(VeloUi.placeholder("Block name(s), e.g. stone or stone, dirt or *"));
        method_37063(from);
        fromSuggest = new BlockSuggest(from, true);
        method_37063(new VeloButton(cx + cw - 20, contentY() + 13, 20, 18, class_2561.method_43470("..."), b ->
                pick("Replace which block", id -> from.method_1852(id))));
        to = new class_342(field_22793, cx, contentY() + 50, fieldW, 16, class_2561.method_43470("To"));
        to.method_1880(300);
        to.method_1852(toValue);
        to.method_47404(VeloUi.placeholder("Type a block name, e.g. glass"));
        method_37063(to);
        toSuggest = new BlockSuggest(to, false);
        method_37063(new VeloButton(cx + cw - 20, contentY() + 49, 20, 18, class_2561.method_43470("..."), b ->
                pick("Replace with", id -> to.method_1852(id))));
        // Two columns with an 8-pixel gap: cw = 400 gives half = 196, and the right column starts
        // at cx + 204.
        int half = (cw - 8) / 2;
        method_37063(new VeloButton(cx, contentY() + 80, half, 18,
                class_2561.method_43470("Keep properties: " + (keepProperties ? "On" : "Off")), b -> {
                    // Each toggle rebuilds the layout so its label shows the new state.
                    keepProperties = !keepProperties;
                    layoutContent();
                }));
        method_37063(new VeloButton(cx + half + 8, contentY() + 80, half, 18,
                class_2561.method_43470("Keep direction: " + (keepDirection ? "On" : "Off")), b -> {
                    keepDirection = !keepDirection;
                    layoutContent();
                }));
        VeloButton turnButton = new VeloButton(cx, contentY() + 104, half, 18,
                class_2561.method_43470("Turn: " + turn.label), b -> {
                    turn = turn.next();
                    layoutContent();
                });
        // Recomputed on every rebuild, so this flag tracks the keep-direction toggle at once.
        turnButton.field_22763 = keepDirection;
        method_37063(turnButton);
        method_37063(new VeloSlider(cx + half + 8, contentY() + 104, half, 18, "Chance",
                1.0, 100.0, () -> chance, v -> chance = (int) Math.round(v),
                v -> Math.round(v), v -> Math.round(v) + "%"));
        method_37063(new VeloButton(cx, contentBottom() - 20, half, 20, class_2561.method_43470("Replace"),
                b -> apply()));
        method_37063(new VeloButton(cx + half + 8, contentBottom() - 20, half, 20,
                class_2561.method_43470("Cancel"), b -> requestClose()));
        method_48265(to);
    }

    private void pick(String title, Consumer<String> set) {
        field_22787.method_1507(new BlockPickerScreen(title, false, set).backTo(this));
    }

    /**
     * Returns early with an error, leaving the screen open, on the first unknown name or when no
     * names remain; the To text goes on as typed, minus surrounding whitespace.
     */
    private void apply() {
        String toId = to.method_1882().strip();
        List<String> fromIds = new ArrayList<>();
        for (String token : from.method_1882().split(",")) {
            String b = token.strip();
            if (b.isEmpty()) continue;
            if (!b.equals("*") && RmWorld.fromText(b) == null) {
                RmState.error("Unknown block: " + b);
                return;
            }
            // Names without a namespace get minecraft: and any [state] suffix is cut, so "
            // stone[lit=true], dirt" becomes minecraft:stone and minecraft:dirt; * stays as is.
            fromIds.add(b.contains(":") || b.equals("*") ? stripState(b) : "minecraft:" + stripState(b));
        }
        if (fromIds.isEmpty()) {
            RmState.error("Say which block to replace");
            return;
        }
        RmOps.replace(fromIds, toId,
                new ReplaceProps.Options(keepProperties, keepDirection, turn), chance);
        requestClose();
    }

    private static String stripState(String id) {
        int bracket = id.indexOf('[');
        return bracket < 0 ? id : id.substring(0, bracket);
    }

    @Override
    protected void renderContentLayer(class_332 graphics, int mx, int my, float delta) {
        // Captions sit just above each field (+3 over the field at +14, +39 over the one at +50),
        // the note sits under the Turn row at +104, and icons fill the gap beside each picker
        // button.
        graphics.method_25303(field_22793, "Replace (block names or ids, comma separated, * = everything)",
                contentX(), contentY() + 3, VeloUi.muted());
        graphics.method_25303(field_22793, VeloUi.trim(
                "Direction carries over between facing, crafter orientation, log axis and sign rotation.",
                contentWidth()), contentX(), contentY() + 128, VeloUi.muted());
        graphics.method_25303(field_22793, "With (block, optionally [property=value,...])", contentX(),
                contentY() + 39, VeloUi.muted());
        fromSuggest.renderIcon(graphics, contentX() + contentWidth() - 42, contentY() + 13);
        toSuggest.renderIcon(graphics, contentX() + contentWidth() - 42, contentY() + 49);
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        // Suggestion lists are drawn after the window so they lie over the other widgets.
        super.method_25394(graphics, mx, my, delta);
        fromSuggest.renderList(graphics, mx, my);
        toSuggest.renderList(graphics, mx, my);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // From is asked first; the || stops at the list that takes the click, and only unhandled
        // clicks reach the window.
        if (fromSuggest.click(click.comp_4798(), click.comp_4799())
                || toSuggest.click(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Keys reach the suggestion lists the same way before the window sees them.
        if (fromSuggest.key(input.comp_4795()) || toSuggest.key(input.comp_4795())) return true;
        return super.method_25404(input);
    }
}
