/*
 * Exercises the Store and owner screens against a VeloServer reached by reflection, seeding
 * cosmetics on it and waiting for the client to see them. The first test goes from Featured to
 * Cloaks, opens a tile, confirms a purchase and expects "Not enough coins", then expects checkout
 * to be unavailable from the Velo+ page. The second test grants a role, searches cosmetics, picks
 * two in turn and checks that the price box shows the last one's price. The helpers click by drawn
 * text, by label prefix or by widget position, and await pumps client tasks while it polls.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.store.OwnerScreen;
import net.bravovan.velo.client.gui.store.StoreItemDetailScreen;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.widget.VeloStoreItemTile;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.veloserver.VeloServer;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import org.junit.jupiter.api.Test;

/** The Store against the unpaid billing stand-in. */
class StoreTest {

    /** The network tests' server on 127.0.0.1 (one per run), this client signed in to it. */
    private static VeloServer server() throws Exception {
        // VeloNet's up method and server field are private, so reflection is needed to start the
        // shared server and read it; both tests call this, which relies on the one server per run
        // named above.
        Class<?> net = Class.forName("net.bravovan.velo.network.VeloNet");
        java.lang.reflect.Method up = net.getDeclaredMethod("up");
        up.setAccessible(true);
        up.invoke(null);
        java.lang.reflect.Field server = net.getDeclaredField("server");
        server.setAccessible(true);
        return (VeloServer) server.get(null);
    }

    /**
     * Polls up to 200 times, 50 ms apart (about ten seconds), running queued client tasks each
     * round so that work posted to the client thread can finish; the final assert names what timed
     * out.
     */
    private static void await(BooleanSupplier done, String what) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            class_310.method_1551().runTasks();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), "timed out waiting for " + what);
    }

    private static void clickText(String frame, String text) {
        // Finds the first "text x,y" entry drawn with that exact label. Coordinates may be
        // negative, and Pattern.quote keeps regex characters in the label literal.
        Matcher m = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(text) + "\"").matcher(frame);
        assertTrue(m.find(), text + " not drawn:\n" + frame);
        // Clicks 2 px in from the text's drawn position; text at 30,40 is clicked at 32,42.
        GameFixture.play("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    private static void press(class_310 client, String labelStart) {
        // Matches on a label prefix, so any label starting with labelStart qualifies and the first
        // match in element order wins; the click lands 3 px inside the widget.
        class_339 button = client.field_1755.method_25396().stream().filter(c -> c instanceof class_339 w
                && w.method_25369().getString().startsWith(labelStart)).map(c -> (class_339) c).findFirst().orElseThrow();
        GameFixture.play("click " + (button.method_46426() + 3) + " " + (button.method_46427() + 3));
    }

    @Test
    void theStoreListsItemsWithPricesAndTheUnpaidStandInRefusesBuyingAndVeloPlus() throws Exception {
        VeloServer server = server();
        JsonObject cape = new JsonObject();
        cape.addProperty("id", "cape_store_dawn");
        cape.addProperty("type", "cape");
        cape.addProperty("name", "Dawn");
        cape.addProperty("price", 250);
        cape.addProperty("inStore", true);
        server.putCosmetic(cape);
        CosmeticsCatalog.refresh(true);
        // A one-element array lets the callback lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] loaded = {false};
        StoreClient.refresh(true, () -> loaded[0] = true);
        // Both the store callback and the catalogue entry must be ready before the screen is
        // opened.
        await(() -> loaded[0] && CosmeticsCatalog.item("cape_store_dawn").isPresent(), "the catalogue");

        class_310 client = GameFixture.client();
        GameFixture.play("leave"); // out of any world an earlier test left: the avatar then wears the account's skin
        StoreScreen store = new StoreScreen(null);
        client.method_1507(store);
        String frame = GameFixture.play("render");
        assertTrue(frame.contains("\"Featured\""), frame);

        // The Cloaks tab must list the seeded cape together with its price of 250.
        clickText(frame, "Cloaks");
        frame = GameFixture.play("render");
        assertTrue(frame.contains("\"250\""), "the cloak's price:\n" + frame);

        VeloStoreItemTile tile = client.field_1755.method_25396().stream().filter(VeloStoreItemTile.class::isInstance)
                .map(VeloStoreItemTile.class::cast).findFirst().orElseThrow();
        // Clicks 10 px into the first tile on the Cloaks page, which should open its detail
        // screen.
        GameFixture.play("click " + (tile.method_46426() + 10) + " " + (tile.method_46427() + 10));
        assertInstanceOf(StoreItemDetailScreen.class, client.field_1755);
        // Buy is pressed twice: once on the detail screen, then again on the confirm screen, which
        // uses the same label.
        press(client, "Buy");
        assertInstanceOf(VeloConfirmScreen.class, client.field_1755);
        press(client, "Buy");
        // The refusal arrives asynchronously, so each poll re-renders until the message is drawn.
        await(() -> GameFixture.play("render").contains("\"Not enough coins\""), "the store's refusal");

        // "Get Velo+" elsewhere opens the Store on its Velo+ page.
        StoreScreen.showPlus();
        // A fresh StoreScreen is opened after showPlus so that it starts on the Velo+ page.
        client.method_1507(new StoreScreen(null));
        press(client, "Subscribe");
        await(() -> GameFixture.play("render").contains("Checkout isn't available on this server"), "the checkout answer");
        client.method_1507(null); // closed again: later tests start with no screen open
    }

    @Test
    void theOwnerPanelShowsThePriceOfTheCosmeticPickedLast() throws Exception {
        VeloServer server = server();
        // A fixed 32-hex-digit id that gets the role for this test; the finally block takes it
        // away again.
        String me = "11111111222233334444555555555555";
        for (String[] c : new String[][] {{"cape_owner_ash", "Ash", "130"}, {"cape_owner_birch", "Birch", "470"}}) {
            JsonObject item = new JsonObject();
            item.addProperty("id", c[0]);
            item.addProperty("type", "cape");
            item.addProperty("name", c[1]);
            item.addProperty("price", Integer.parseInt(c[2]));
            server.putCosmetic(item);
        }
        // setRoles with true grants the role this test needs; the same call with false below
        // resets it.
        server.setRoles(me, true, null, false);
        class_310 client = GameFixture.client();
        try {
            client.method_1507(new OwnerScreen(null));
            GameFixture.play("render");
            // The first text box in element order is the search box, as the list check at the end
            // also expects.
            class_342 search = (class_342) client.field_1755.method_25396().stream().filter(class_342.class::isInstance).findFirst().orElseThrow();
            // Clicks into the search box to focus it, then types the prefix shared by both seeded
            // capes.
            GameFixture.play("click " + (search.method_46426() + 3) + " " + (search.method_46427() + 3), "type cape_owner_");
            await(() -> GameFixture.play("render").contains("\"cape_owner_birch\""), "the owner's cosmetics");
            // Ash is picked first and Birch second, so the price box must hold Birch's 470 and not
            // Ash's 130.
            clickText(GameFixture.play("render"), "cape_owner_ash");
            clickText(GameFixture.play("render"), "cape_owner_birch");
            // The boxes: search, price, last day.
            assertEquals(List.of("cape_owner_", "470", ""), client.field_1755.method_25396().stream()
                    .filter(class_342.class::isInstance).map(b -> ((class_342) b).method_1882()).toList());
        } finally {
            // Runs even when an assertion fails, so the role and the open screen do not carry over
            // into later tests.
            server.setRoles(me, false, null, false);
            client.method_1507(null);
        }
    }
}
