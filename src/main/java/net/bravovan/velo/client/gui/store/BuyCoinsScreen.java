/*
 * Shows the coin balance, a count of free rewards ready to claim, and one row per coin pack with a
 * price button. layoutContent places the buy buttons and renderContentLayer draws the pack labels
 * beside them. Both walk StoreClient.packs() with the same start (contentY() + 64), step (ROW) and
 * bottom cutoff, so each label lines up with its button. A purchase sets busy, which disables
 * every buy button until the success or error callback clears it, and each change of state calls
 * layoutContent again to rebuild the buttons.
 */
package net.bravovan.velo.client.gui.store;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.widget.StoreCard;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Coins: the balance, the free coins waiting (daily login and quests), and the coin packs for
 * sale, each bought through the Store.
 */
@Environment(EnvType.CLIENT)
public final class BuyCoinsScreen extends VeloWindow {

    /**
     * Row step shared by buttons and labels so they stay aligned; rows start at +64, then +90,
     * +116 and so on.
     */
    private static final int ROW = 26;

    private String status = "";
    /**
     * True from the start of a purchase until its callback runs; while set, every buy button is
     * built inactive.
     */
    private boolean busy;

    public BuyCoinsScreen(class_437 parent) {
        super(class_2561.method_43470("Coins"), 420, 340);
        returnTo(parent);
        // Requests store data with no callback; the screen rereads StoreClient on every layout and
        // frame, so packs and balance show up whenever they arrive.
        StoreClient.refresh(false, null);
    }

    @Override
    protected void layoutContent() {
        // Clears the old buttons first, so repeated calls rebuild the rows instead of stacking
        // copies.
        method_37067();
        List<StoreClient.CoinPack> packs = StoreClient.packs();
        int y = contentY() + 64;
        for (StoreClient.CoinPack pack : packs) {
            // Stops once a 20-pixel button would come within 16 pixels of the content bottom,
            // which keeps the status line clear; the render loop uses the same test, so no label
            // appears without its button.
            if (y + 20 > contentBottom() - 16) break;
            // Locale.ROOT fixes the decimal point, so a price of 4.99 always reads "4.99" followed
            // by the currency.
            String price = String.format(Locale.ROOT, "%.2f %s", pack.price(), StoreClient.currency());
            VeloButton buy = new VeloButton(contentX() + contentWidth() - 110, y, 110, 20, class_2561.method_43470(price),
                    b -> buy(pack));
            buy.field_22763 = !busy;
            method_37063(buy);
            y += ROW;
        }
    }

    private void buy(StoreClient.CoinPack pack) {
        // Busy is set and the buttons are rebuilt before the request, so they grey out at once.
        busy = true;
        status = "Buying...";
        layoutContent();
        // On success the store is refreshed and laid out again once new data comes in; the
        // immediate layoutContent re-enables the buttons meanwhile.
        StoreClient.buy("coins:" + pack.id(), () -> {
            busy = false;
            // The "%,d" pattern groups thousands: a total of 1500 reads "1,500 coins added".
            status = String.format(Locale.ROOT, "%,d coins added", pack.total());
            StoreClient.refresh(true, this::layoutContent);
            layoutContent();
        }, error -> {
            busy = false;
            status = error;
            layoutContent();
        });
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        int x = contentX();
        int y = contentY();
        int balance = StoreClient.balance();
        StoreCard.coin(context, x + 5.0F, y + 5.0F, 5.0F);
        // A negative balance is treated as not known yet.
        context.method_25303(field_22793, balance < 0 ? "Balance unknown" : String.format(Locale.ROOT, "%,d coins", balance),
                x + 14, y + 1, VeloStyle.text());
        StoreClient.Rewards rewards = StoreClient.rewards();
        // The login reward counts as one, plus one per claimable quest: login ready and two quests
        // ready gives 3. No rewards data gives 0.
        long ready = rewards == null ? 0 : (rewards.loginClaimable() ? 1 : 0)
                + rewards.quests().stream().filter(StoreClient.Quest::claimable).count();
        context.method_25303(field_22793, ready == 0 ? "No free coins waiting" : ready + " free coin rewards ready",
                x, y + 18, VeloStyle.textMuted());
        context.method_25303(field_22793, "Coin packs", x, y + 46, VeloStyle.textFaint());
        List<StoreClient.CoinPack> packs = StoreClient.packs();
        // An empty pack list is shown as a sign-in prompt.
        if (packs.isEmpty()) {
            context.method_25303(field_22793, "Sign in to buy coins", x, y + 64, VeloStyle.textMuted());
        }
        int ry = y + 64;
        for (StoreClient.CoinPack pack : packs) {
            if (ry + 20 > contentBottom() - 16) break;
            // For example, 1000 coins with a 200 bonus reads "1,000 coins + 200 bonus"; a bonus of
            // zero adds nothing.
            String label = String.format(Locale.ROOT, "%,d coins", pack.coins()) + (pack.bonus() > 0
                    ? String.format(Locale.ROOT, " + %,d bonus", pack.bonus()) : "");
            context.method_25303(field_22793, VeloUi.trim(label, contentWidth() - 120), x, ry + 6, VeloStyle.text());
            ry += ROW;
        }
        context.method_25303(field_22793, VeloUi.trim(status, contentWidth()), x, contentBottom() - 10, VeloStyle.text());
    }
}
