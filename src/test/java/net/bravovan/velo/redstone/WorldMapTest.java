/*
 * Checks the world map end to end. After joining, a 48 by 48 grass patch with a map colour is laid
 * at y 64, and twenty ticks run with the player at x 8, z 8. Opening WorldMapScreen must then show
 * that position at zoom 1:1 and upload region textures. One scroll step out must show 1:2 and,
 * once a worker folds the tile, an LOD texture. After leaving the world, a region file must exist
 * on disk.
 */
package net.bravovan.velo.redstone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.worldmap.WorldMapScreen;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** The world map records the chunks walked through and shows them, zoomable. */
class WorldMapTest {

    @Test
    void seenChunksShowAndZoomingOutSwitchesToFoldedTiles() throws Exception {
        GameFixture.play("join");
        class_310 client = GameFixture.client();
        client.field_1687.registryKey = class_5321.method_29179(null, class_2960.method_60656("overworld"));
        class_2248 grass = new class_2248();
        // A map colour gives the seen chunks something to draw.
        grass.mapColor = new class_3620(0x7FB238);
        class_7923.field_41175.entries.put(class_2960.method_60656("grass_block"), grass);
        // 48 blocks is three 16-block chunks along each axis.
        for (int x = 0; x < 48; x++) {
            for (int z = 0; z < 48; z++) {
                client.field_1687.method_8652(new class_2338(x, 64, z), grass.method_9564(), 3);
            }
        }
        client.field_1724.x = 8;
        client.field_1724.z = 8;
        // Ticks with the player inside the patch so the map records the chunks around.
        GameFixture.play("tick 20");

        client.method_1507(new WorldMapScreen(null));
        String frame = GameFixture.play("render");
        assertTrue(frame.contains("\"X 8  Z 8\"") && frame.contains("\"Zoom 1:1\""), frame);
        // Region textures are identified by worldmap_region_ in their id.
        assertTrue(client.method_1531().textures.keySet().stream().anyMatch(id -> id.toString().contains("worldmap_region_")), frame);

        // One step out is level 1: its tile is folded on a worker, then uploaded on a later frame.
        GameFixture.play("scroll 100 100 -1");
        boolean folded = false;
        // At most 100 renders 20 ms apart, since the folded tile comes from a worker and uploads
        // on a later frame.
        for (int i = 0; i < 100 && !folded; i++) {
            frame = GameFixture.play("render");
            folded = client.method_1531().textures.keySet().stream().anyMatch(id -> id.toString().contains("worldmap_lod_"));
            if (!folded) Thread.sleep(20);
        }
        assertTrue(frame.contains("\"Zoom 1:2\"") && folded, frame);

        GameFixture.play("key ESCAPE", "leave");
        // The patch at x and z 0 to 47 is expected in region file r.0.0.bin.
        Path region = FabricLoader.getInstance().getGameDir().resolve("velo/worldmap/unknown/minecraft_overworld/r.0.0.bin");
        assertTrue(Files.isRegularFile(region), region.toString());
    }
}
