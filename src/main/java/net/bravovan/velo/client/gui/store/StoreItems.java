/*
 * Resolves a store item id to its cosmetic by trying wings, auras, emotes and kill effects in that
 * order, then the general catalog, and the first match decides the card, price, ownership, name,
 * accent and tile art. Each helper repeats that lookup order, so an id claimed by an earlier type
 * is never treated as a later one. Tile art for kill effects keeps one animation loop per item id
 * in a static map that lives across frames. When the server sends no daily deals or bundles, local
 * fallbacks build them: a daily pick seeded by the UTC date, and one bundle per wing collection
 * that has more than one wing in store. countdown formats the time left until the daily reset.
 */
package net.bravovan.velo.client.gui.store;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.bravovan.velo.client.cosmetics.CapeThumbnails;
import net.bravovan.velo.client.cosmetics.aura.AuraEffects;
import net.bravovan.velo.client.cosmetics.aura.AuraManager;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.cosmetics.wings.WingsManager;
import net.bravovan.velo.client.emotes.EmoteCatalog;
import net.bravovan.velo.client.gui.widget.AuraGuiRenderer;
import net.bravovan.velo.client.gui.widget.EmoteFigure;
import net.bravovan.velo.client.gui.widget.KillFxGuiRenderer;
import net.bravovan.velo.client.gui.widget.VeloAuraCard;
import net.bravovan.velo.client.gui.widget.VeloCapeRender;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloEmoteCard;
import net.bravovan.velo.client.gui.widget.VeloKillFxCard;
import net.bravovan.velo.client.gui.widget.VeloStoreItemTile;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.widget.VeloWingCard;
import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.store.StoreAssets;
import net.bravovan.velo.client.store.StoreCatalog;
import net.bravovan.velo.client.store.StoreItem;
import net.bravovan.velo.client.store.StoreOwnership;

/**
 * Maps store item ids to their cosmetic type: shelf cards, detail screens,
 * prices, ownership and tile art.
 */
@Environment(EnvType.CLIENT)
final class StoreItems {

	private StoreItems() {
	}

	/**
	 * Scans the wing catalog for the first entry whose item id matches.
	 */
	private static Optional<WingsManager.WingType> wings(String itemId) {
		return WingsManager.catalog().stream().filter(w -> w.itemId().equals(itemId)).findFirst();
	}

	private static Optional<AuraManager.AuraType> aura(String itemId) {
		return AuraManager.catalog().stream().filter(a -> a.itemId().equals(itemId)).findFirst();
	}

	/**
	 * Emote ids carry the "emote_" prefix, and the rest is looked up in the catalog ("emote_wave"
	 * looks up "wave"); null or unprefixed ids give empty.
	 */
	private static Optional<EmoteCatalog.EmoteType> emote(String itemId) {
		return itemId != null && itemId.startsWith("emote_")
				? EmoteCatalog.type(itemId.substring("emote_".length())) : Optional.empty();
	}

	/**
	 * Same prefix rule for kill effects using "killfx_".
	 */
	private static Optional<KillFxManager.KillFxType> killFx(String itemId) {
		return itemId != null && itemId.startsWith("killfx_")
				? KillFxManager.type(itemId.substring("killfx_".length())) : Optional.empty();
	}

	/** Kill-effect tile art: one loop per item id. */
	private static final Map<String, KillFxGuiRenderer.Loop> KILLFX_ART =
			new HashMap<>();

	/** A tile card for {@code itemId}: rich card + detail screen for its type, the basic tile otherwise, null if unknown. */
	static class_339 card(class_437 parent, String itemId,
			int width, int height) {
		// Returns a rich card that opens the matching detail screen; an id that no type or catalog
		// entry knows yields null.
		class_310 client = class_310.method_1551();
		Optional<WingsManager.WingType> wing = wings(itemId);
		if (wing.isPresent())
			return new VeloWingCard(width, height, wing.get(),
					() -> client.method_1507(new WingDetailScreen(parent, wing.get())));
		Optional<AuraManager.AuraType> aura = aura(itemId);
		if (aura.isPresent())
			return new VeloAuraCard(width, height, aura.get(),
					() -> client.method_1507(new AuraDetailScreen(parent, aura.get())));
		Optional<EmoteCatalog.EmoteType> emote = emote(itemId);
		if (emote.isPresent())
			return new VeloEmoteCard(width, height, emote.get(),
					() -> client.method_1507(new EmoteDetailScreen(parent, emote.get())));
		Optional<KillFxManager.KillFxType> killFx = killFx(itemId);
		if (killFx.isPresent())
			return new VeloKillFxCard(width, height, killFx.get(),
					() -> client.method_1507(new KillFxDetailScreen(parent, killFx.get())));
		// The plain tile is 38 px shorter than the requested height.
		return StoreCatalog.byId(itemId)
				.map(item -> (class_339) new VeloStoreItemTile(
						0, 0, width, height - 38, item,
						() -> client.method_1507(new StoreItemDetailScreen(parent, item))))
				.orElse(null);
	}

	/** The live price for any id, 0 when the id is unknown. */
	static int price(String itemId) {
		// Each type passes its own list price as the fallback to StoreClient.price.
		Optional<WingsManager.WingType> wing = wings(itemId);
		if (wing.isPresent())
			return StoreClient.price(itemId, wing.get().price());
		Optional<AuraManager.AuraType> aura = aura(itemId);
		if (aura.isPresent())
			return StoreClient.price(itemId, aura.get().price());
		Optional<EmoteCatalog.EmoteType> emote = emote(itemId);
		if (emote.isPresent())
			return StoreClient.price(itemId, emote.get().price());
		Optional<KillFxManager.KillFxType> killFx = killFx(itemId);
		if (killFx.isPresent())
			return StoreClient.price(itemId, killFx.get().price());
		return StoreCatalog.byId(itemId)
				.map(i -> StoreClient.price(itemId, i.priceCoins())).orElse(0);
	}

	/** The server's regular price for any id, else the live price. */
	static int regularPrice(String itemId) {
		// Uses the server's regular price when it has one, else the live price.
		Integer regular = StoreClient.regularPrice(itemId);
		return regular != null ? regular : price(itemId);
	}

	/**
	 * Ownership comes from a different source per type: the wing, aura and kill-effect managers by
	 * type id, StoreClient by item id for emotes, and StoreOwnership for catalog items.
	 */
	static boolean owns(String itemId) {
		Optional<WingsManager.WingType> wing = wings(itemId);
		if (wing.isPresent())
			return WingsManager.owns(wing.get().id());
		Optional<AuraManager.AuraType> aura = aura(itemId);
		if (aura.isPresent())
			return AuraManager.owns(aura.get().id());
		if (emote(itemId).isPresent())
			return StoreClient.owns(itemId);
		Optional<KillFxManager.KillFxType> killFx = killFx(itemId);
		if (killFx.isPresent())
			return KillFxManager.owns(killFx.get().id());
		return StoreOwnership.owns(itemId);
	}

	/**
	 * Falls back to the raw id when nothing matches.
	 */
	static String name(String itemId) {
		return wings(itemId).map(WingsManager.WingType::name)
				.or(() -> aura(itemId).map(AuraManager.AuraType::name))
				.or(() -> emote(itemId).map(EmoteCatalog.EmoteType::name))
				.or(() -> killFx(itemId).map(KillFxManager.KillFxType::name))
				.or(() -> StoreCatalog.byId(itemId).map(StoreItem::name)).orElse(itemId);
	}

	/**
	 * Catalog and unknown items get the fixed default colour.
	 */
	static int accent(String itemId) {
		return wings(itemId).map(WingsManager.WingType::accent)
				.or(() -> aura(itemId).map(AuraManager.AuraType::accent))
				.or(() -> emote(itemId).map(EmoteCatalog.EmoteType::accent))
				.or(() -> killFx(itemId).map(KillFxManager.KillFxType::accent))
				.orElse(0xFF8B7CF6);
	}

	/** Square art for any item: a shaded tile with the item's preview. */
	static void drawArt(class_332 context, String itemId, int x, int y, int size) {
		// A flat dark tile is overlaid by a gradient from the accent at alpha 0x38 down to fully
		// transparent.
		int accent = accent(itemId);
		VeloDraw.fillRounded(context, x, y, size, size, 6, 0xFF1C1C23);
		VeloDraw.fillRoundedGradient(context, x, y, size, size, 6, VeloUi.withAlpha(accent, 0x38),
				0x001C1C23);

		Optional<WingsManager.WingType> wing = wings(itemId);
		if (wing.isPresent()) {
			// Wing preview picture at 4:3, centred in the tile.
			class_2960 picture =
					VeloWingCard.previewImage(wing.get().id());
			if (picture != null) {
				// Fits the picture at 4:3 and centres it vertically: size 64 gives pw 60, ph 45
				// and a top offset of (64 - 45) / 2 = 9.
				int pw = size - 4;
				int ph = pw * 3 / 4;
				context.method_25302(class_10799.field_56883, picture,
						x + 2, y + (size - ph) / 2, 0.0F, 0.0F, pw, ph, pw, ph, pw, ph);
			}
			return;
		}
		Optional<AuraManager.AuraType> aura = aura(itemId);
		if (aura.isPresent()) {
			// An aura tile plays its animation clipped to the tile.
			context.method_44379(x, y, x + size, y + size);
			// The emitter key includes the item id, so each aura tile asks for its own emitter.
			AuraGuiRenderer.draw(context,
					AuraManager.emitter("store-art:" + itemId, aura.get().kind()),
					AuraEffects.Settings.DEFAULT,
					x + size / 2f, y + size - 3, size / 2.8f);
			context.method_44380();
			return;
		}
		Optional<EmoteCatalog.EmoteType> emote = emote(itemId);
		if (emote.isPresent()) {
			context.method_44379(x, y, x + size, y + size);
			// The interned key is the same String instance on every frame for a given id.
			EmoteFigure.draw(context,
					("store-art:" + itemId).intern(), emote.get().id(),
					x + size / 2f, y + size - 3, (size - 6) / 34f, emote.get().accent());
			context.method_44380();
			return;
		}
		Optional<KillFxManager.KillFxType> killFx = killFx(itemId);
		if (killFx.isPresent()) {
			// Created on the first draw of an item and reused on later frames, so the animation
			// continues instead of restarting.
			KillFxGuiRenderer.Loop loop =
					KILLFX_ART.computeIfAbsent(itemId,
							k -> new KillFxGuiRenderer.Loop(
									killFx.get().kind()));
			context.method_44379(x, y, x + size, y + size);
			KillFxGuiRenderer.draw(context, loop,
					AuraEffects.Settings.DEFAULT,
					x + size / 2f, y + size * 0.78f, size / 5.2f, 0.5);
			context.method_44380();
			return;
		}

		// Catalog items show their cape thumbnail.
		StoreCatalog.byId(itemId).ifPresent(item -> {
			CapeThumbnails.Thumb thumb =
					StoreAssets.thumbnail(item);
			if (thumb != null)
				VeloCapeRender.draw(context, thumb.id(),
						thumb.width(), thumb.height(), x + size / 2f, y + size - 3, size - 8,
						VeloCapeRender.idleYaw(0, 0));
		});
	}

	// --- Daily deals ---

	/** The featured items: the server's daily deals while it reports one, else a local take. */
	static List<String> dailyPicks() {
		// The server's list is copied so picks added below never touch it.
		List<String> ids = new ArrayList<>(StoreClient.dailyIds());
		if (!ids.isEmpty()) {
			return ids;
		}
		// The pool gathers every for-sale id of all five kinds and is sorted so the shuffle
		// depends only on the seed, not on catalog order.
		List<String> pool = new ArrayList<>();
		WingsManager.forSale().forEach(w -> pool.add(w.itemId()));
		StoreCatalog.all().stream().filter(StoreItem::inStore).forEach(i -> pool.add(i.id()));
		AuraManager.forSale().forEach(a -> pool.add(a.itemId()));
		EmoteCatalog.forSale().forEach(e -> pool.add(e.itemId()));
		KillFxManager.forSale().forEach(k -> pool.add(k.itemId()));
		Collections.sort(pool);
		// Seeded by the UTC day so the local picks stay the same all day.
		Collections.shuffle(pool, new Random(LocalDate.now(ZoneOffset.UTC).toEpochDay() * 31 + 7));
		// Takes up to four ids; a smaller pool yields fewer.
		ids.addAll(pool.subList(0, Math.min(4, pool.size())));
		return ids;
	}

	/** UTC millis at which the daily rotation resets. */
	static long dailyEndsAt() {
		// A positive server time wins; otherwise the next UTC midnight.
		long ends = StoreClient.dailyEndsAt();
		return ends > 0 ? ends
				: LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/** All sale bundles: the server's when it lists any, else one per wing collection with several wings in store. */
	static List<StoreClient.Bundle> bundles() {
		// Server bundles take priority whenever the list is non-empty.
		if (!StoreClient.bundles().isEmpty()) {
			return StoreClient.bundles();
		}
		List<StoreClient.Bundle> out = new ArrayList<>();
		for (WingsManager.Collection collection : WingsManager.collections()) {
			List<WingsManager.WingType> pairs = WingsManager.inCollection(collection.id()).stream()
					.filter(WingsManager.WingType::inStore).toList();
			// A collection becomes a bundle only if at least two of its wings are in store; its
			// price is given as -1.
			if (pairs.size() > 1)
				out.add(new StoreClient.Bundle(collection.id(),
						collection.name(), collection.description(),
						pairs.stream().map(WingsManager.WingType::itemId).toList(), -1));
		}
		return out;
	}

	/**
	 * Sums regular prices, not live ones, for the "bought separately" total.
	 */
	static int separatePrice(StoreClient.Bundle bundle) {
		int total = 0;
		for (String id : bundle.items())
			total += regularPrice(id);
		return total;
	}

	static int ownedCount(StoreClient.Bundle bundle) {
		int n = 0;
		for (String id : bundle.items())
			n += owns(id) ? 1 : 0;
		return n;
	}

	static String countdown(long untilMillis) {
		// Past times clamp to zero; 1,530 minutes gives "1d 1h", and 125 minutes gives "2h 5m".
		long minutes = Math.max(0, (untilMillis - System.currentTimeMillis()) / 60_000);
		long days = minutes / 1440;
		long hours = minutes % 1440 / 60;
		long mins = minutes % 60;
		return days > 0 ? days + "d " + hours + "h" : hours + "h " + mins + "m";
	}
}
