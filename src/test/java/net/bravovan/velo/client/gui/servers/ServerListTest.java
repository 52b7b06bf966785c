package net.bravovan.velo.client.gui.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_34;
import net.minecraft.class_500;
import net.minecraft.class_526;
import net.minecraft.class_528;
import net.minecraft.class_641;
import net.minecraft.class_642;
import net.minecraft.client.main.DrawLog;
import org.junit.jupiter.api.Test;

/** The server and world screens: Velo's lists in place of vanilla's, favourites saved (issue 5 job 7). */
class ServerListTest {

    @Test
    void theMultiplayerScreenShowsVelosListAndSavesFavourites() throws Exception {
        GameFixture.start();
        class_641.SAVED.removeIf(s -> s.field_3761.equals("mc.list.example"));
        class_641.SAVED.add(new class_642("List Test", "mc.list.example", class_642.class_8678.field_45611));
        class_310 client = GameFixture.client();
        client.method_1507(new class_500(null));
        assertTrue(client.field_1755.method_25396().stream().anyMatch(c -> c instanceof VeloServerList));

        // The cards slide in when the screen opens; the settled frame gives their places.
        Thread.sleep(800);
        GameFixture.play("render");
        DrawLog.Text name = DrawLog.texts().stream().filter(t -> t.text().equals("List Test")).findFirst().orElseThrow();
        boolean was = ServerPrefs.favourite("mc.list.example");
        // The star sits at the card's right edge, level with the name: card 460 wide, centred.
        int right = (client.field_1755.field_22789 - 460) / 2 + 460 - 8;
        client.field_1755.method_25402(new class_11909(right - 4, name.y() + 2, 0), false);
        assertTrue(ServerPrefs.favourite("mc.list.example") != was);
        // Saved at once (an earlier run may have left it starred, so the click can also unstar it).
        assertEquals(!was, Files.readString(VeloPaths.config().resolve("velo-servers.json")).contains("mc.list.example"));
        client.method_1507(null);
    }

    @Test
    void theWorldScreenShowsTheWorldsAsCards() {
        GameFixture.start();
        class_528.SAVED.clear();
        class_528.SAVED.add(new class_34("Card World", "card-world", 1_700_000_000_000L, net.minecraft.class_2561.method_43470("Survival"), null));
        class_310 client = GameFixture.client();
        client.method_1507(new class_526(null));
        assertTrue(client.field_1755.method_25396().stream().anyMatch(c -> c instanceof VeloWorldList));
        assertTrue(GameFixture.play("render").contains("\"Card World\""));
        client.method_1507(null);
        class_528.SAVED.clear();
    }
}
