/*
 * Shows one pet cosmetic as a window. The render pass draws a preview stage on the left, and to
 * its right a column with the name, description, behaviour text and a status line. layoutContent
 * places one action button in that same column. The button's label and effect come from three
 * flags read at layout time: busy, whether the store reports the item owned, and whether this pet
 * is the one currently out. action() changes the pet state or starts a purchase, then calls
 * layoutContent again so the button shows the new state.
 */
package net.bravovan.velo.dev.pets;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CosmeticsCatalog;
import net.bravovan.velo.client.gui.widget.VeloButton;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.network.StoreClient;

/** One pet: a big preview next to what it is and how to get it. Buying or claiming
 * goes through the store client. */
final class PetDetailScreen extends VeloWindow {

	/**
	 * Width of the preview stage; both layout and render place the info column at this width plus
	 * 16 pixels.
	 */
	private static final int PREVIEW_WIDTH = 250;

	private final CosmeticsCatalog.Item item;
	private final String petId;
	private String status = "";
	private boolean busy;

	PetDetailScreen(class_437 parent, CosmeticsCatalog.Item item) {
		super(class_2561.method_43470(item.name()), 620, 380);
		this.item = item;
		this.petId = PetStore.petId(item);
		returnTo(parent);
	}

	@Override
	protected void layoutContent() {
		method_37067();
		// This column must match the one the render pass computes, or the button drifts off the
		// text column.
		int ix = contentX() + PREVIEW_WIDTH + 16;
		int iw = contentX() + contentWidth() - ix;
		boolean owned = StoreClient.owns(item.id());
		boolean out = petId.equals(PetsModule.pet());

		// Label priority: busy shows an ellipsis, then a pet that is out offers to put it away, an
		// owned one offers to take it out, and otherwise the store's buy label for the item price
		// is used.
		VeloButton action = new VeloButton(ix, contentY() + 70, iw, 20,
				class_2561.method_43470(busy ? "..." : out ? "Put it away"
						: owned ? "Take it out" : StoreClient.buyLabel(PetStore.price(item))),
				b -> action(owned, out));
		if (!out) action.primary();
		method_37063(action);
	}

	/**
	 * owned and out are the values captured when the button was built, so every state change lays
	 * out again to keep them current. The busy guard drops clicks while a purchase is pending.
	 */
	private void action(boolean owned, boolean out) {
		if (busy) return;
		if (out) {
			PetsModule.setPet("");
			status = "Put away";
			layoutContent();
			return;
		}
		if (owned) { takeOut(); return; }
		// Not being connected only sets the status, with no relayout, since the button does not
		// change.
		if (!StoreClient.connected()) {
			status = "Connect to Vayxo Network first (in a world with a Microsoft account)";
			return;
		}
		// busy is set and the layout rebuilt before the request, so the button shows the ellipsis
		// until a callback clears busy and lays out again.
		busy = true;
		status = "Buying...";
		layoutContent();
		StoreClient.buyOrClaim(item.id(), () -> {
			busy = false;
			takeOut();
			// Set after takeOut so this message replaces the shorter one; render reads status
			// every frame.
			status = "It's yours - " + item.name() + " follows you now!";
		}, error -> {
			busy = false;
			status = error;
			layoutContent();
		});
	}

	private void takeOut() {
		PetsModule.setPet(petId);
		PetsModule.enableIfOff();
		status = item.name() + " follows you now";
		layoutContent();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);

		// the preview stage
		int px = contentX(), py = contentY();
		int ph = contentBottom() - contentY();
		VeloDraw.fillRounded(context, px, py, PREVIEW_WIDTH, ph, 8, 0xFF0E0E14);
		// Square preview fitted to the stage: with ph 300, size is min(242, 292) = 242, offset
		// (250-242)/2 = 4 pixels horizontally and (300-242)/2 = 29 vertically.
		int size = Math.min(PREVIEW_WIDTH - 8, ph - 8);
		context.method_44379(px + 1, py + 1, px + PREVIEW_WIDTH - 1, py + ph - 1);
		// When the preview is not drawn, centred loading text is shown in its place.
		if (!PetPreviews.draw(context, petId, px + (PREVIEW_WIDTH - size) / 2,
				py + (ph - size) / 2, size)) {
			String loading = "Loading the preview...";
			context.method_25303(field_22793, loading, px + (PREVIEW_WIDTH - field_22793.method_1727(loading)) / 2,
					py + ph / 2 - 4, VeloStyle.textMuted());
		}
		context.method_44380();

		// what it is, how it behaves, how to get it
		int ix = contentX() + PREVIEW_WIDTH + 16;
		int iw = contentX() + contentWidth() - ix;
		int y = contentY();
		int accent = PetStore.accent(item);
		String tag = "PET";
		VeloDraw.fillRounded(context, ix, y, field_22793.method_1727(tag) + 12, 12, 4,
				VeloUi.withAlpha(accent, 0xD0));
		context.method_25303(field_22793, tag, ix + 5, y + 2, 0xFF101014);
		context.method_25303(field_22793, VeloUi.trim(item.name(), iw), ix, y + 18, VeloStyle.text());

		List<String> lines = VeloUi.wrap(item.description() == null ? "" : item.description(), iw);
		// Description is capped at three lines (ending by y+62) so it stays above the behaviour
		// block at y+100, which is capped at four.
		for (int i = 0; i < Math.min(3, lines.size()); i++)
			context.method_25303(field_22793, lines.get(i), ix, y + 32 + i * 10, VeloStyle.textMuted());

		List<String> how = VeloUi.wrap("Follows you everywhere, does tricks when you stand still, "
				+ "sits on your shoulder and celebrates your kills. Every Vayxo player around "
				+ "you sees it. Size and tricks: the Pets module.", iw);
		for (int i = 0; i < Math.min(4, how.size()); i++)
			context.method_25303(field_22793, how.get(i), ix, y + 100 + i * 10, VeloStyle.textMuted());

		// Only the first wrapped line of status is drawn, pinned 14 pixels above the content
		// bottom.
		if (!status.isEmpty()) for (String line : VeloUi.wrap(status, iw)) {
			context.method_25303(field_22793, line, ix, contentBottom() - 14, VeloStyle.text());
			break;
		}
	}
}
