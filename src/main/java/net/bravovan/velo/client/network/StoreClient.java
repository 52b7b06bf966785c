/*
 * Keeps client-side snapshots of the store wallet and catalogue, filled by refresh() and read by
 * the many getters without blocking. refresh() fetches the wallet only while signed in, and the
 * catalogue always, combining both before running its callback. setWallet and setCatalog derive
 * the owned set, the price maps, bundles and packs, and publish each as an immutable volatile
 * field so readers never see a half-built list. Purchases, claims and staff calls go through
 * call(), and the wallet-changing ones through walletCall(), which stores the returned wallet or
 * forces a reload.
 */
package net.bravovan.velo.client.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * The Velo Store on the server: the wallet (coins, owned items, Velo+, gifts, rewards) and the
 * catalogue (prices, bundles, coin packs), purchases and claims, Velo+ trial and checkout, and
 * the owner and staff tools. Callbacks run on the client thread. What the server hasn't said
 * reads as unpaid: no coins, nothing owned, no Velo+.
 */
@Environment(EnvType.CLIENT)
public final class StoreClient {
    /**
     * Only static members; the class is never instantiated.
     */
    private StoreClient() {}

    /** A sale bundle; price -1 = no bundle price (the items' own prices add up). */
    @Environment(EnvType.CLIENT)
    public record Bundle(String id, String name, String description, List<String> items, int price) {}

    /** A coin pack for real money. */
    @Environment(EnvType.CLIENT)
    public record CoinPack(String id, int coins, int bonus, double price) {
        /**
         * Coins the pack gives in all, e.g. 500 coins with a 50 bonus gives 550.
         */
        public int total() {
            return coins + bonus;
        }
    }

    /**
     * claimable is false when the server leaves it out or sends null.
     */
    @Environment(EnvType.CLIENT)
    public record Quest(String id, boolean claimable) {}

    /**
     * Built fresh from the wallet JSON on each rewards() call.
     */
    @Environment(EnvType.CLIENT)
    public record Rewards(boolean loginClaimable, List<Quest> quests) {}

    /**
     * A non-forced refresh within this many milliseconds of the last one reuses the loaded data.
     */
    private static final long FRESH_MILLIS = 60_000L;

    /**
     * Raw JSON of the last successful wallet reply; while it is null, every wallet getter answers
     * 0, false or null.
     */
    private static volatile JsonObject wallet;
    private static volatile JsonObject catalog;
    private static volatile long loadedAt;
    /**
     * Written before wallet in setWallet, so a thread that sees the new wallet also sees its owned
     * set.
     */
    private static volatile Set<String> owned = Set.of();
    /**
     * Replaced whole by setCatalog with immutable copies; an id missing here makes price() use its
     * fallback.
     */
    private static volatile Map<String, Integer> prices = Map.of(), regularPrices = Map.of();
    private static volatile List<Bundle> bundles = List.of();
    private static volatile List<CoinPack> packs = List.of();

    // ---- state ----

    /** Signed in to Velo Network, so the store can be used. */
    public static boolean connected() {
        // Only checks for a token; it makes no network call.
        return VeloServerClient.sessionToken() != null;
    }

    public static boolean catalogLoaded() {
        return catalog != null;
    }

    public static boolean walletLoaded() {
        return wallet != null;
    }

    /**
     * Like the other wallet getters, false when the wallet isn't loaded or the key is missing or
     * null.
     */
    public static boolean isOwner() {
        return bool(wallet, "owner");
    }

    public static boolean plus() {
        return bool(wallet, "plus");
    }

    public static long plusUntil() {
        return num(wallet, "plusUntil");
    }

    public static boolean welcomeGift() {
        return bool(wallet, "welcomeGift");
    }

    public static long welcomeGiftUntil() {
        return num(wallet, "welcomeGiftUntil");
    }

    public static boolean plusTrialAvailable() {
        return bool(wallet, "plusTrialAvailable");
    }

    public static int plusTrialDays() {
        return (int) num(wallet, "plusTrialDays");
    }

    public static int plusMonthlyCoins() {
        return (int) num(wallet, "plusMonthlyCoins");
    }

    public static int balance() {
        return (int) num(wallet, "balance");
    }

    public static long dailyEndsAt() {
        return num(wallet, "dailyEndsAt");
    }

    /**
     * A new insertion-ordered set on each call: server order kept, duplicates dropped, empty
     * before the wallet loads.
     */
    public static Collection<String> dailyIds() {
        return strings(wallet, "dailyIds");
    }

    /**
     * The immutable set built by setWallet; callers cannot change it.
     */
    public static Collection<String> owned() {
        return owned;
    }

    public static boolean owns(String id) {
        // The null check matters because the immutable set from Set.copyOf throws on
        // contains(null).
        return id != null && owned.contains(id);
    }

    public static Rewards rewards() {
        // One read of the volatile field, so the checks and the reads below use the same snapshot.
        JsonObject w = wallet;
        if (w == null || !w.has("rewards") || !w.get("rewards").isJsonObject()) return null;
        JsonObject r = w.getAsJsonObject("rewards");
        List<Quest> quests = new ArrayList<>();
        // Without a quests key the list is empty; each element must be a JSON object or
        // getAsJsonObject throws.
        if (r.has("quests"))
            for (JsonElement e : r.getAsJsonArray("quests")) {
                JsonObject q = e.getAsJsonObject();
                quests.add(new Quest(str(q, "id"), bool(q, "claimable")));
            }
        return new Rewards(bool(r, "loginClaimable"), quests);
    }

    /** The server's price for an item, or the fallback the cosmetic carries. */
    public static int price(String id, int fallback) {
        // The server price wins even when it is 0: with prices {"a": 250}, price("a", 100) gives
        // 250 and price("b", 100) gives 100.
        Integer p = prices.get(id);
        return p == null ? fallback : p;
    }

    /** The price before a sale, or null when it isn't on sale. */
    public static Integer regularPrice(String id) {
        return regularPrices.get(id);
    }

    public static String currency() {
        // Falls back to EUR both before the catalogue loads and when it names no currency.
        String c = str(catalog, "currency");
        return c == null ? "EUR" : c;
    }

    public static double plusPrice() {
        JsonObject c = catalog;
        // 0 until the catalogue is loaded or when it carries no plusPrice.
        return c != null && c.has("plusPrice") ? c.get("plusPrice").getAsDouble() : 0;
    }

    public static double plusYearlyPrice() {
        JsonObject c = catalog;
        return c != null && c.has("plusYearlyPrice") ? c.get("plusYearlyPrice").getAsDouble() : 0;
    }

    public static List<Bundle> bundles() {
        return bundles;
    }

    public static List<CoinPack> packs() {
        return packs;
    }

    /** The buy button's text for a price. */
    public static String buyLabel(int price) {
        // An unused welcome gift overrides every price, even one that would read "Not for sale".
        if (welcomeGift()) return "Claim for free";
        // Locale.ROOT groups thousands with commas whatever the user's locale: 1500 gives "Buy  ·
        // 1,500 coins"; 0 or below gives "Not for sale".
        return price <= 0 ? "Not for sale" : String.format(Locale.ROOT, "Buy  ·  %,d coins", price);
    }

    // ---- loading ----

    /** Reloads wallet and catalogue (unless fresh and not forced), then runs after (may be null). */
    public static void refresh(boolean force, Runnable after) {
        // Freshness needs a loaded catalogue; a wallet alone does not count. The callback still
        // goes through onClient, so it never runs inline on this path.
        if (!force && catalog != null && System.currentTimeMillis() - loadedAt < FRESH_MILLIS) {
            if (after != null) onClient(after);
            return;
        }
        // Stamped before the requests finish, so a second non-forced call within a minute returns
        // at once while a catalogue is already loaded, even if this load is still running.
        loadedAt = System.currentTimeMillis();
        // Signed out, the wallet leg completes with null, so the combine waits on the catalogue
        // alone and the old wallet stays.
        CompletableFuture<SocialClient.Reply> walletCall = connected()
                ? SocialClient.request("/v1/store/wallet", null) : CompletableFuture.completedFuture(null);
        // A wallet reply that is not ok, or a null catalogue, leaves the previous snapshot in
        // place.
        walletCall.thenCombine(catalog(), (w, c) -> {
            if (w != null && w.ok()) setWallet(w.json());
            if (c != null) setCatalog(c);
            return null;
        }).whenComplete((v, e) -> {
            if (after != null) onClient(after);
        });
    }

    /** The catalogue is public: fetched signed in or not; null when it can't be had. */
    private static CompletableFuture<JsonObject> catalog() {
        String base = VeloServerClient.serverBaseUrl();
        // No base URL means the network is off, so the catalogue is reported as unavailable.
        if (base == null) return CompletableFuture.completedFuture(null);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/v1/store/catalog"))
                .timeout(Duration.ofSeconds(15)).header("Accept", "application/json").GET().build();
        return VeloServerClient.HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(r -> r.statusCode() / 100 == 2 ? JsonParser.parseString(r.body()).getAsJsonObject() : null)
                .exceptionally(e -> null);
    }

    private static void setWallet(JsonObject w) {
        // Built before wallet is published, per the ordering rule on the owned field.
        owned = Set.copyOf(strings(w, "owned"));
        wallet = w;
    }

    private static void setCatalog(JsonObject c) {
        // A missing or non-object key gives an empty map, so every price() call then uses its
        // fallback.
        prices = intMap(c, "prices");
        regularPrices = intMap(c, "regularPrices");
        List<Bundle> b = new ArrayList<>();
        if (c.has("bundles"))
            for (JsonElement e : c.getAsJsonArray("bundles")) {
                JsonObject o = e.getAsJsonObject();
                b.add(new Bundle(str(o, "id"), str(o, "name"), str(o, "description"),
                        List.copyOf(strings(o, "items")), o.has("price") ? o.get("price").getAsInt() : -1));
            }
        bundles = List.copyOf(b);
        List<CoinPack> p = new ArrayList<>();
        if (c.has("packs"))
            for (JsonElement e : c.getAsJsonArray("packs")) {
                JsonObject o = e.getAsJsonObject();
                p.add(new CoinPack(str(o, "id"), (int) num(o, "coins"), (int) num(o, "bonus"),
                        o.has("price") ? o.get("price").getAsDouble() : 0));
            }
        packs = List.copyOf(p);
        // Published last, so once catalogLoaded() is true the prices, bundles and packs are
        // already in place.
        catalog = c;
    }

    // ---- purchases ----

    /** Buys an item (or "bundle:<id>") with coins. */
    public static void buy(String id, Runnable ok, Consumer<String> err) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        walletCall("/v1/store/buy", body, ok, err);
    }

    /** Claims the item as the welcome gift while that is unused, else buys it. */
    public static void buyOrClaim(String id, Runnable ok, Consumer<String> err) {
        // Uses the cached wallet flag, so the choice is only as current as the last wallet load.
        if (!welcomeGift()) {
            buy(id, ok, err);
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        walletCall("/v1/store/claim", body, ok, err);
    }

    public static void plusTrial(Runnable ok, Consumer<String> err) {
        walletCall("/v1/store/plus/trial", new JsonObject(), ok, err);
    }

    public static void plusCheckout(Consumer<String> openUrl, Consumer<String> err) {
        plusCheckout(false, openUrl, err);
    }

    /** Asks for a checkout page and hands its URL to openUrl. */
    public static void plusCheckout(boolean yearly, Consumer<String> openUrl, Consumer<String> err) {
        JsonObject body = new JsonObject();
        body.addProperty("yearly", yearly);
        // When the reply has no url, openUrl receives null.
        call("/v1/store/plus/checkout", body, json -> openUrl.accept(str(json, "url")), err);
    }

    public static void discordCode(Consumer<JsonObject> ok, Consumer<String> err) {
        call("/v1/store/discord-code", new JsonObject(), ok, err);
    }

    /** A call answered with the wallet: store it, then run ok. */
    private static void walletCall(String path, JsonObject body, Runnable ok, Consumer<String> err) {
        call(path, body, json -> {
            // A reply counts as a wallet only if it has balance; otherwise a forced refresh
            // reloads it, and ok runs at once without waiting for that reload.
            if (json.has("balance")) setWallet(json);
            else refresh(true, null);
            ok.run();
        }, err);
    }

    // ---- owner and staff tools ----

    public static void adminCosmetics(Consumer<JsonObject> ok, Consumer<String> fail) {
        call("/v1/admin/cosmetics", null, ok, fail);
    }

    public static void adminFeatured(String id, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        call("/v1/admin/featured", body, ok, fail);
    }

    public static void adminUpdateCosmetic(JsonObject change, boolean clearUntil, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = new JsonObject();
        body.add("change", change);
        body.addProperty("clearUntil", clearUntil);
        call("/v1/admin/cosmetic", body, ok, fail);
    }

    public static void adminBundle(JsonObject bundle, Consumer<JsonObject> ok, Consumer<String> fail) {
        call("/v1/admin/bundle", bundle, ok, fail);
    }

    public static void adminDeleteBundle(String id, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        call("/v1/admin/bundle/delete", body, ok, fail);
    }

    public static void adminCollection(JsonObject collection, Consumer<JsonObject> ok, Consumer<String> fail) {
        call("/v1/admin/collection", collection, ok, fail);
    }

    /** {uuid, username, balance, plusUntil, owned[]} of a player (name or uuid). */
    public static void adminLookup(String target, Consumer<JsonObject> ok, Consumer<String> fail) {
        call("/v1/admin/lookup", targetBody(target), ok, fail);
    }

    /** Gives (or with a negative amount takes) coins; answers {username, balance}. */
    public static void adminCoins(String target, int amount, String reason, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = targetBody(target);
        body.addProperty("amount", amount);
        body.addProperty("reason", reason);
        call("/v1/admin/coins", body, ok, fail);
    }

    /** Adds days of Velo+ (0 ends it); answers {username, plusUntil}. */
    public static void adminPlus(String target, int days, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = targetBody(target);
        body.addProperty("days", days);
        call("/v1/admin/plus", body, ok, fail);
    }

    public static void adminItem(String target, String item, boolean grant, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = targetBody(target);
        body.addProperty("item", item);
        body.addProperty("grant", grant);
        call("/v1/admin/item", body, ok, fail);
    }

    /** Gives a player every cosmetic in the catalogue; answers like adminLookup. */
    public static void adminGrantAll(String uuid, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = new JsonObject();
        body.addProperty("uuid", uuid);
        call("/v1/admin/grant-all", body, ok, fail);
    }

    /** The player reports, "open" or "all". */
    public static void staffReports(String status, Consumer<JsonObject> ok, Consumer<String> fail) {
        call("/v1/staff/reports?status=" + status, null, ok, fail);
    }

    /** Closes a report: a ban (days, 0 = for good) from friends and parties, or dismissed. */
    public static void staffResolve(String id, boolean ban, int days, Consumer<JsonObject> ok, Consumer<String> fail) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        // Banning sends status "actioned" with days; dismissing sends no days.
        body.addProperty("status", ban ? "actioned" : "dismissed");
        if (ban) body.addProperty("days", days);
        call("/v1/staff/reports/resolve", body, ok, fail);
    }

    /**
     * Shared body for the calls that name a player by name or uuid.
     */
    private static JsonObject targetBody(String target) {
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        return body;
    }

    private static void call(String path, JsonObject body, Consumer<JsonObject> ok, Consumer<String> fail) {
        // The reply is moved to the client thread; ok gets the JSON, fail gets the server's error
        // text.
        SocialClient.request(path, body).thenAccept(reply -> onClient(() -> {
            if (reply.ok()) ok.accept(reply.json());
            else fail.accept(reply.error());
        }));
    }

    private static void onClient(Runnable task) {
        // Without a client instance the task runs at once on the calling thread.
        class_310 client = class_310.method_1551();
        if (client == null) task.run();
        else client.execute(task);
    }

    // ---- JSON ----

    private static boolean bool(JsonObject o, String key) {
        // Null-safe on the object, so getters work before the wallet loads.
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static long num(JsonObject o, String key) {
        // Missing or null keys read as 0; callers narrowing to int truncate values beyond int
        // range.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static String str(JsonObject o, String key) {
        // Missing or null keys read as null.
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Collection<String> strings(JsonObject o, String key) {
        // A linked set keeps server order and drops duplicates; a missing or non-array key gives
        // an empty set.
        Set<String> out = new LinkedHashSet<>();
        if (o != null && o.has(key) && o.get(key).isJsonArray())
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        return out;
    }

    private static Map<String, Integer> intMap(JsonObject o, String key) {
        Map<String, Integer> out = new HashMap<>();
        // Unlike the other helpers, this one does not check o for null; it is only called with the
        // catalogue object setCatalog was given.
        if (o.has(key) && o.get(key).isJsonObject())
            o.getAsJsonObject(key).entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsInt()));
        return Map.copyOf(out);
    }
}
