package net.bravovan.velo.client.gui.store;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.network.StoreClient;

/**
 * Confirmation dialog shown before spending coins or the welcome gift.
 */
@Environment(EnvType.CLIENT)
public final class PurchaseConfirm {

	private PurchaseConfirm() {
	}

	/** Asks before spending {@code price} coins on {@code name}, then runs {@code buy}. */
	public static void ask(class_437 parent, String name, int price, Runnable buy) {
		// While the welcome gift is unused, the dialog offers a free claim instead of showing coin
		// amounts.
		boolean gift = StoreClient.welcomeGift();
		String title = gift ? "Claim \"" + name + "\" for free?" : "Buy \"" + name + "\"?";
		String message = gift
				? "This uses your one free welcome gift - you can only pick one item this way."
				: String.format(Locale.ROOT, "This costs %,d Velo Coins. You have %,d - you'll have %,d left.",
						price, StoreClient.balance(), Math.max(0, StoreClient.balance() - price));
		class_310.method_1551().method_1507(
				new VeloConfirmScreen(parent, title, message, gift ? "Claim" : "Buy", buy));
	}
}
