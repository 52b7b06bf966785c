/*
 * When the system property velo.tierTest is true, a client tick handler runs a fixed script. It
 * enables the tier-tagger module and opens a screen that draws three sample names with their tier
 * tags, first under PvPTiers and then under SubTiers. It then saves a screenshot and quits the
 * client. Every step is keyed to a shared tick counter.
 */
package net.bravovan.velo.client.devtools;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.tiers.TierTags;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleRegistry;

/** Property-gated: renders the tier tags to a png so the settings-change path can be checked. */
@Environment(EnvType.CLIENT)
public final class TierTagTest {
    private TierTagTest() {}

    public static void register() {
        if (!Boolean.getBoolean("velo.tierTest")) return;
        // A one-element array lets the lambda update the counter between ticks.
        final int[] ticks = {0};
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Ticks are counted only while field_1755 is non-null and method_18506 returns null,
            // so the 40/200/220 schedule starts from the first such tick.
            if (client.field_1755 == null || client.method_18506() != null) return;
            ticks[0]++;
            if (ticks[0] == 40) {
                ModuleRegistry.get("tier-tagger").ifPresent(m -> m.setEnabled(true));
                client.method_1507(new Shot());
            }
            // 160 ticks after the screen opens, the screenshot is written; its result callback
            // does nothing.
            if (ticks[0] == 200) {
                class_318.method_22690(client.field_1697, "tier-tags.png", client.method_1522(), 1, c -> {});
            }
            if (ticks[0] == 220) client.method_1592();
        });
    }

    @Environment(EnvType.CLIENT)
    private static final class Shot extends class_437 {
        private static final String[][] PLAYERS = {
                {"TestPlayerA", "00000000-0000-4000-8000-000000000001"},
                {"TestPlayerB", "00000000-0000-4000-8000-000000000002"},
                {"TestPlayerC", "00000000-0000-4000-8000-000000000003"},
        };
        Shot() { super(class_2561.method_43470("Tier test")); }

        @Override public void method_25394(class_332 g, int mx, int my, float dt) {
            g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF20242A);
            int y = 30;
            // Each pass writes the Tier list choice before decorating, so each group shows its own
            // list; the setting is left on SubTiers after every frame.
            for (int pass = 0; pass < 2; pass++) {
                boolean sub = pass == 1;
                ModuleRegistry.get("tier-tagger").ifPresent(m -> {
                    for (var f : ((Configurable) m).configFields()) {
                        // The field is matched by its label; without it, both passes render the
                        // current setting.
                        if (f instanceof ConfigField.ChoiceField c && c.label().equals("Tier list")) {
                            c.set().accept(sub ? "SubTiers" : "PvPTiers");
                        }
                    }
                });
                g.method_25303(this.field_22793, sub ? "SubTiers" : "PvPTiers", 30, y, 0xFFAAAAAA);
                // Each pass uses 16 + 3×14 + 10 = 68 pixels, so the second header lands at y = 98.
                y += 16;
                for (String[] p : PLAYERS) {
                    class_2561 t = TierTags.decorate(class_2561.method_43470(p[0]),
                            java.util.UUID.fromString(p[1]), false);
                    g.method_27535(this.field_22793, t, 40, y, 0xFFFFFFFF);
                    y += 14;
                }
                y += 10;
            }
        }
    }
}
