package net.bravovan.velo.client.gui.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_310;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The server and world screens, reached from the title screen: Velo's lists in place of vanilla's, favourites saved. */
class ServerListTest {

    @Test
    void theTitleScreensMultiplayerShowsVelosListWithTheSavedServersAndSavesFavourites() throws Exception {
        GameFixture.play("join", "leave"); // leaving a world shows the title screen
        class_310 client = GameFixture.client();
        assertInstanceOf(class_442.class, client.field_1755);
        GameFixture.play("render");
        GameFixture.press("menu.multiplayer");
        assertInstanceOf(class_500.class, client.field_1755);
        assertTrue(client.field_1755.method_25396().stream().anyMatch(c -> c instanceof VeloServerList));
        // Velo's partner server, added on the first open, was saved in the game folder's server list.
        assertTrue(Files.readString(client.field_1697.toPath().resolve("servers.dat")).contains("harbor.example"));

        // The cards slide in when the screen opens; the settled frame gives their places.
        Thread.sleep(800);
        GameFixture.play("render");
        DrawLog.Text name = DrawLog.texts().stream().filter(t -> t.text().equals("Harbor")).findFirst().orElseThrow();
        // Read before the click, which toggles it either way.
        boolean was = ServerPrefs.favourite("harbor.example");
        // The star sits at the card's right edge, level with the name: card 460 wide, centred.
        int right = (client.field_1755.field_22789 - 460) / 2 + 460 - 8;
        // With a 960 px wide screen, right is (960 - 460) / 2 + 460 - 8 = 702, so the click lands
        // at x 698.
        GameFixture.play("click " + (right - 4) + " " + (name.y() + 2));
        assertTrue(ServerPrefs.favourite("harbor.example") != was);
        // Saved at once (an earlier run may have left it starred, so the click can also unstar it).
        assertEquals(!was, Files.readString(VeloPaths.config().resolve("velo-servers.json")).contains("harbor.example"));
        client.method_1507(null);
    }

    @Test
    void theTitleScreensSingleplayerShowsTheSavedWorldsAsCards() throws Exception {
        class_310 client = GameFixture.client();
        Path world = client.field_1697.toPath().resolve("saves/Card World");
        Files.createDirectories(world);
        // An empty level.dat is enough for the folder to be listed as a card.
        Files.write(world.resolve("level.dat"), new byte[0]);
        // Leaving a world shows the title screen, as in the test above.
        GameFixture.play("join", "leave");
        GameFixture.play("render");
        GameFixture.press("menu.singleplayer");
        assertInstanceOf(class_526.class, client.field_1755);
        assertTrue(client.field_1755.method_25396().stream().anyMatch(c -> c instanceof VeloWorldList));
        // The card shows the folder's name.
        assertTrue(GameFixture.play("render").contains("\"Card World\""));
        client.method_1507(null);
    }
}
