/*
 * Draws the recorded map of the current world and dimension as a grid of textured tiles around a
 * movable centre, at power-of-two zoom. Init looks up the MapStore and, on the first init only,
 * centres on the player and snapshots regions through MapLod.refresh. Each frame calls
 * MapLod.beginFrame before drawing tiles and refreshes the snapshot every 60 frames. At level 0 a
 * tile is one region whose texture comes from MapTextures, while coarser levels ask MapLod for
 * merged tiles. Closing writes changed regions before returning to the parent screen.
 */
package net.bravovan.velo.client.worldmap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The world map: the columns the player has seen, centred on the player, dragged to pan and
 * scrolled to zoom. Zoomed out past one pixel per block, the tiles come from {@link MapLod}.
 */
@Environment(EnvType.CLIENT)
public class WorldMapScreen extends class_437 {
    /**
     * Zooming out stops at -MapLod.MAX_LEVEL, so level() never exceeds MapLod.MAX_LEVEL; zooming
     * in stops at 4 screen pixels per block.
     */
    private static final int MIN_ZOOM = -MapLod.MAX_LEVEL;
    private static final int MAX_ZOOM = 2;

    private final class_437 parent;
    private MapStore store;
    /** Screen pixels per block = 2^zoom. */
    private int zoom;
    private double centerX;
    private double centerZ;
    private int frames;

    public WorldMapScreen(class_437 parent) {
        super(class_2561.method_43470("World Map"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        this.store = MapStore.current();
        // frames is still 0 only before the first rendered frame, so a later init keeps the
        // current pan instead of snapping back to the player.
        if (this.store != null && this.frames == 0) {
            this.centerX = this.field_22787.field_1724.method_23317();
            this.centerZ = this.field_22787.field_1724.method_23321();
            MapLod.refresh(this.store);
        }
    }

    /** The level of detail drawn: 0 = one region per tile, each level up doubles the blocks per tile. */
    int level() {
        // Any zoom of 0 or more uses level 0. At zoom -3, level 3 tiles span TILE<<3 blocks drawn
        // at 1/8 pixel per block, so every tile still covers TILE screen pixels.
        return Math.max(0, -this.zoom);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        if (this.store != null) {
            // The live regions are snapshotted about once a second, so newly seen chunks show up.
            if (this.frames++ % 60 == 59) {
                MapLod.refresh(this.store);
            }
            MapLod.beginFrame();
            drawTiles(g);
            int[] player = toScreen(this.field_22787.field_1724.method_23317(), this.field_22787.field_1724.method_23321());
            g.method_25294(player[0] - 2, player[1] - 2, player[0] + 3, player[1] + 3, 0xFFFFFFFF);
            g.method_25303(this.field_22793, "X " + (int) Math.floor(this.field_22787.field_1724.method_23317())
                    + "  Z " + (int) Math.floor(this.field_22787.field_1724.method_23321()), 8, this.field_22790 - 14, 0xFFB0B0B0);
        } else {
            g.method_25300(this.field_22793, "Join a world to see its map", this.field_22789 / 2, this.field_22790 / 2, 0xFFB0B0B0);
        }
        g.method_25300(this.field_22793, "World Map", this.field_22789 / 2, 8, 0xFFFFFFFF);
        // Zoom 2 reads "Zoom 4:1" and zoom -3 reads "Zoom 1:8".
        String scale = this.zoom >= 0 ? "Zoom " + (1 << this.zoom) + ":1" : "Zoom 1:" + (1 << -this.zoom);
        g.method_25303(this.field_22793, scale, this.field_22789 - 8 - this.field_22793.method_1727(scale), this.field_22790 - 14, 0xFFB0B0B0);
    }

    private void drawTiles(class_332 g) {
        int level = level();
        int tileBlocks = MapLod.TILE << level;
        double ppb = Math.pow(2, this.zoom);
        int size = (int) Math.round(tileBlocks * ppb);
        // floorDiv rounds toward negative infinity, so block -1 falls in tile -1, not tile 0, and
        // the left and top edges are covered at negative coordinates.
        int tx0 = Math.floorDiv((int) Math.floor(this.centerX - this.field_22789 / 2.0 / ppb), tileBlocks);
        int tx1 = Math.floorDiv((int) Math.floor(this.centerX + this.field_22789 / 2.0 / ppb), tileBlocks);
        int tz0 = Math.floorDiv((int) Math.floor(this.centerZ - this.field_22790 / 2.0 / ppb), tileBlocks);
        int tz1 = Math.floorDiv((int) Math.floor(this.centerZ + this.field_22790 / 2.0 / ppb), tileBlocks);
        for (int tx = tx0; tx <= tx1; tx++) {
            for (int tz = tz0; tz <= tz1; tz++) {
                if (!MapLod.mayHave(this.store, level, tx, tz)) {
                    continue;
                }
                // Only level 0 loads the region itself; a region that was never seen comes back
                // null and is skipped.
                MapRegion region = level == 0 ? this.store.find(tx, tz) : null;
                if (level == 0 && region == null) {
                    continue;
                }
                class_2960 id = level == 0
                        ? MapTextures.region(this.store, region, MapTextures.Style.SURFACE)
                        : MapLod.texture(this.store, MapTextures.Style.SURFACE, level, tx, tz);
                if (id != null) {
                    int[] at = toScreen((double) tx * tileBlocks, (double) tz * tileBlocks);
                    // The whole TILE×TILE texture is scaled into size×size screen pixels with its
                    // top-left corner at the tile's first block.
                    g.method_25302(class_10799.field_56883, id, at[0], at[1], 0, 0, size, size,
                            MapLod.TILE, MapLod.TILE, MapLod.TILE, MapLod.TILE);
                }
            }
        }
    }

    private int[] toScreen(double x, double z) {
        double ppb = Math.pow(2, this.zoom);
        return new int[] {(int) Math.round((x - this.centerX) * ppb + this.field_22789 / 2.0),
                (int) Math.round((z - this.centerZ) * ppb + this.field_22790 / 2.0)};
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        if (vertical != 0) {
            // Each scroll event moves one zoom step whatever its magnitude; scrolling up zooms in.
            this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, this.zoom + (vertical > 0 ? 1 : -1)));
        }
        return true;
    }

    @Override
    public boolean method_25403(class_11909 click, double dx, double dy) {
        double ppb = Math.pow(2, this.zoom);
        // Dividing by pixels per block turns the drag from pixels into blocks, and subtracting
        // makes the map follow the cursor.
        this.centerX -= dx / ppb;
        this.centerZ -= dy / ppb;
        return true;
    }

    @Override
    public void method_25419() {
        if (this.store != null) {
            // Writes the regions changed since the last periodic save, so nothing seen while the
            // map was open waits for the next save interval.
            this.store.save();
        }
        this.field_22787.method_1507(this.parent);
    }
}
