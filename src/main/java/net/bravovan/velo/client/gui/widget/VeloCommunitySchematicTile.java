/*
 * A clickable card for one community schematic. The constructor starts fetching its preview, and a
 * dark placeholder shows until the loader's callback stores the texture id. Rendering stacks a 3:4
 * image area carrying two badges and a hover outline, then a title line and an author and
 * downloads line. Any click runs the supplied action; the card doesn't act on the item itself.
 */
package net.bravovan.velo.client.gui.widget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.schematics.CommunitySchematicsClient;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/** A card in the community schematic browser: preview (fetched lazily for this tile), format and
 *  vote badges, title, author and download count; the border takes the theme accent on hover. */
@Environment(EnvType.CLIENT)
public final class VeloCommunitySchematicTile extends class_339 {
    private final CommunitySchematicsClient.Item item;
    private final Runnable onClick;
    /**
     * Volatile, so that if the loader callback runs on another thread, the render pass still sees
     * the stored id.
     */
    private volatile class_2960 preview;

    public VeloCommunitySchematicTile(int width, CommunitySchematicsClient.Item item, Runnable onClick) {
        // Height is the image area (width·3/4) plus 26 px for the text lines at imgH+4 and
        // imgH+15; e.g. width 120 gives 90 + 26 = 116.
        super(0, 0, width, width * 3 / 4 + 26, class_2561.method_43470(item.title()));
        this.item = item;
        this.onClick = onClick;
        // Every tile constructed starts its own preview load.
        RemoteTextureLoader.load(CommunitySchematicsClient.previewUrl(item.id()), id -> preview = id);
    }

    @Override
    public void method_25348(class_11909 click, boolean doubled) {
        // Runs whatever part of the card was hit and whether or not it was a double click.
        onClick.run();
    }

    @Override
    protected void method_48579(class_332 c, int mouseX, int mouseY, float delta) {
        Theme theme = ThemeManager.active();
        class_327 tr = class_310.method_1551().field_1772;
        int imgH = method_25368() * 3 / 4;
        VeloDraw.fillRounded(c, method_46426(), method_46427(), method_25368(), imgH, 5, 0xFF1A1A22);
        // Region and texture sizes both equal the box, so the whole image is stretched over it
        // whatever its pixel size.
        if (preview != null) {
            c.method_25302(class_10799.field_56883, preview, method_46426(), method_46427(),
                    0.0F, 0.0F, method_25368(), imgH, method_25368(), imgH, method_25368(), imgH);
        }
        // Only the exact string "litematic" gets the Litematica badge; any other format, null
        // included, shows Velo.
        String badge = "litematic".equals(item.format()) ? "Litematica" : "Velo";
        int bw = tr.method_1727(badge) + 8;
        VeloDraw.fillRounded(c, method_46426() + 4, method_46427() + 4, bw, 12, 3, 0xC0101016);
        c.method_25303(tr, badge, method_46426() + 8, method_46427() + 6, 0xFFCFCFE0);
        String votes = "▲ " + item.votes();
        int vw = tr.method_1727(votes) + 8;
        // The vote pill is right-aligned 4 px from the edge and filled red when item.voted() is
        // true. Its text starts 4 px inside the pill.
        VeloDraw.fillRounded(c, method_46426() + method_25368() - vw - 4, method_46427() + 4, vw, 12, 3,
                item.voted() ? 0xE0D04040 : 0xC0101016);
        c.method_25303(tr, votes, method_46426() + method_25368() - vw, method_46427() + 6, 0xFFFFFFFF);
        // The hover outline wraps only the image area, not the text below it.
        if (method_49606()) {
            VeloDraw.strokeRounded(c, method_46426(), method_46427(), method_25368(), imgH, 5, theme.accentStart());
        }
        // The title and meta lines are trimmed to the width minus 4 px, matching their 2 px inset.
        c.method_25303(tr, VeloUi.trim(item.title(), method_25368() - 4),
                method_46426() + 2, method_46427() + imgH + 4, theme.text());
        String meta = item.author() + "  ·  " + item.downloads() + " downloads";
        c.method_25303(tr, VeloUi.trim(meta, method_25368() - 4),
                method_46426() + 2, method_46427() + imgH + 15, 0xFFAAAAAA);
    }

    @Override
    protected void method_47399(class_6382 builder) {
        builder.method_37034(class_6381.field_33788, method_25369());
    }
}
