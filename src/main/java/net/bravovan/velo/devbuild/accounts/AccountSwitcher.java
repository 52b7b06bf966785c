/*
 * Lets the player switch between accounts listed in the launcher's account.json without
 * restarting. It draws an account chip, an optional Velo Rewind button and a dropdown over the
 * title screen, and records click targets in HITS so the click hook can test them against the same
 * geometry. Picking a row starts a virtual thread that reuses or refreshes the Minecraft access
 * token. The result is handed back to the client thread, where apply builds the new session and
 * replaces the client's services through reflection. Refreshed tokens are merged back into the
 * file with an atomic read-modify-write.
 */
package net.bravovan.velo.devbuild.accounts;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_442;
import net.minecraft.class_7569;
import net.minecraft.class_7574;
import net.minecraft.class_7853;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.config.VeloPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switch between the accounts signed into in Velo's launcher without restarting the game. The launcher writes
 * them to {@code account.json}; this class serves them to the running game:
 *
 * <ul>
 *   <li>Drawing the picker on the title screen, with each player's own head</li>
 *   <li>Refreshing the Microsoft sign-in to get a current Minecraft access token, on a virtual thread</li>
 *   <li>Rebuilding the session in place and repointing Minecraft's Mojang services at the new account</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class AccountSwitcher {
    private static final Logger LOG = LoggerFactory.getLogger("Velo Accounts");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Microsoft OAuth client id used for the refresh-token sign-in. */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String SCOPE = "XboxLive.signin offline_access";

    /**
     * uuid is always in dashed form (see dashed). raw is the account's own JSON object, and
     * refresh writes new tokens into it in place.
     */
    @Environment(EnvType.CLIENT)
    private record Account(String uuid, String name, JsonObject raw) {}
    /**
     * A clickable rectangle and the action it runs, recorded while drawing and tested in click().
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Rebuilt on every draw, so it always matches the last frame the player saw.
     */
    private static final List<Hit> HITS = new ArrayList<>();

    /**
     * Cache filled by accounts(). It is an empty list until the first read.
     */
    private static List<Account> accounts = List.of();
    /**
     * Time in milliseconds of the last disk read. update() sets it to 0 so the next accounts()
     * call reads the file again.
     */
    private static long readAt;
    private static boolean open;
    /**
     * Animated open fraction from 0 to 1. It drives the panel's clip height and alpha, and enables
     * the row hit areas.
     */
    private static float openAnim;
    /**
     * Volatile because the switching thread writes these and the render thread reads them.
     */
    private static volatile String status;
    private static volatile boolean switching;
    /**
     * Once set, the overlay stops drawing and every click passes through to the screen until the
     * game restarts.
     */
    private static boolean broken;

    /** Flip the dropdown from anywhere; false once the switcher has been disabled after an error. */
    public static boolean toggle() {
        if (broken) return false;
        open = !open;
        return true;
    }

    private AccountSwitcher() {}

    public static void register() {
        // Only the title screen hosts the picker
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Each time a title screen is initialised, the dropdown is reset to closed.
            if (!(screen instanceof class_442)) return;
            open = false;

            ScreenEvents.afterRender(screen).register((s, g, mouseX, mouseY, delta) -> {
                // A failure hides the switcher for the rest of the session instead of breaking the menu; the
                // click hook then lets every click through.
                if (broken) return;
                try {
                    draw(g, mouseX, mouseY);
                } catch (RuntimeException | LinkageError e) {
                    broken = true;
                    LOG.error("Account switcher failed - hidden for this session", e);
                }
            });
            net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents.allowMouseClick(screen).register((s, click) -> {
                try {
                    // The Fabric hook returns true to let the click through. click() returns true
                    // when it consumed the click, so the result is negated. For example, a click
                    // on the chip returns false here and the menu under it never sees it.
                    return broken || !click(click.comp_4798(), click.comp_4799());
                } catch (RuntimeException e) {
                    broken = true;
                    return true;
                }
            });
        });

        // Test run (-Dvelo.accountTest): go to the title screen, open the dropdown, screenshot it, then quit.
        // No-op unless asked for.
        if (Boolean.getBoolean("velo.accountTest")) {
            // A one-element array so the tick lambda can change the counter.
            int[] ticks = new int[] { 0 };
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // Ticks are only counted while some screen is showing.
                if (client.field_1755 == null) return;
                ticks[0]++;
                // Schedule: at 40 ticks the title screen is opened if needed, at 60 the dropdown
                // opens, at 90 the screenshot is taken and at 110 the client stops.
                if (ticks[0] == 40 && !(client.field_1755 instanceof class_442)) {
                    LOG.info("Account switcher test: on {}, opening the title screen", client.field_1755);
                    client.method_1507(new class_442());
                }
                if (ticks[0] == 60) open = true;
                if (ticks[0] == 90) class_318.method_22690(client.field_1697, "account-switcher.png", client.method_1522(), 1, m -> {});
                if (ticks[0] == 110) client.method_1592();
            });
        }
    }

    // -- the launcher's account.json -----------------------------------------

    private static Path file() {
        return VeloPaths.config().resolve("account.json");
    }

    /** Cached; re-read from disk at most every three seconds, so accounts the launcher adds show up while the
     *  game is open. */
    private static List<Account> accounts() {
        // Example: a call 2,500 ms after the last read returns the cached list, while one at 3,000
        // ms reads the file again.
        if (System.currentTimeMillis() - readAt < 3000) return accounts;
        readAt = System.currentTimeMillis();
        List<Account> out = new ArrayList<>();
        try {
            if (Files.exists(file())) {
                JsonElement root = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8));
                // A root without an "accounts" key starts from an empty array, so a bare account
                // object can be appended below.
                JsonArray list = root.isJsonObject() && root.getAsJsonObject().has("accounts")
                        ? root.getAsJsonObject().getAsJsonArray("accounts") : new JsonArray();
                // A single bare account object without a list is read too
                if (root.isJsonObject() && !root.getAsJsonObject().has("accounts") && root.getAsJsonObject().has("uuid")) {
                    list.add(root);
                }
                for (JsonElement e : list) {
                    JsonObject o = e.getAsJsonObject();
                    // Entries missing uuid or username are skipped without an error. A non-object
                    // entry throws and ends up in the catch below.
                    if (o.has("uuid") && o.has("username")) {
                        out.add(new Account(dashed(o.get("uuid").getAsString()), o.get("username").getAsString(), o));
                    }
                }
            }
        } catch (Exception e) {
            LOG.warn("Couldn't read the launcher's accounts", e);
        }
        accounts = out;
        return out;
    }

    /** The launcher may store the uuid with or without dashes - compare in one form. */
    private static String dashed(String uuid) {
        // Example: "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef". Any string that is not 32 characters after
        // removing dashes is returned unchanged.
        String u = uuid.replace("-", "");
        if (u.length() != 32) return uuid;
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16) + "-"
                + u.substring(16, 20) + "-" + u.substring(20);
    }

    // -- drawing -------------------------------------------------------------

    private static void draw(class_332 g, int mouseX, int mouseY) {
        class_310 mc = class_310.method_1551();
        class_327 font = mc.field_1772;
        // Cleared first so the targets from the previous frame don't linger.
        HITS.clear();

        class_320 user = mc.method_1548();
        // The current account's uuid as a string. Rows are matched against it to mark the active
        // account.
        String current = user.method_44717().toString();
        class_2561 name = MenuKit.uiBold(user.method_1676());
        // The width is 18 px for the head and padding, plus the name, plus 22 px for the arrow.
        // For example, a 60 px name gives a 100 px chip placed 8 px from the right edge.
        int w = 18 + MenuKit.width(font, name) + 22;
        int h = 22;
        int x = g.method_51421() - 8 - w;
        int y = 8;

        // With the deck menu the chip is moved off screen and the list anchors to the deck instead
        int[] deck = net.bravovan.velo.client.gui.title.TitleMenu.deckAccountAnchor;
        if (deck != null) y = -10000;

        float hv = MenuKit.hover("acc-chip", MenuKit.inside(mouseX, mouseY, x, y, w, h));
        // The chip stays in its highlighted colour for as long as the dropdown is open, even
        // without hover.
        VeloDraw.fillRounded(g, x, y, w, h, 8, VeloAnim.lerpArgb(0xB0101015, 0xD01A1A20, Math.max(hv, open ? 1f : 0f)));
        VeloDraw.strokeRounded(g, x, y, w, h, 8, 0x26FFFFFF);
        PlayerHeads.draw(g, current, user.method_1676(), x + 5, y + 5, 12);
        MenuKit.text(g, font, name, x + 23, y + (h - 8) / 2, 0xFFEDE6E6);
        // t flips the arrow's two strokes, so it points one way when closed and the other when
        // open.
        float cx = x + w - 11, cy = y + h / 2f, t = open ? 1f : 0f;
        VeloDraw.line(g, cx - 3, cy - 1.5f + 3 * t, cx, cy + 1.5f - 3 * t, 1.2f, 0xFFB3A8A9);
        VeloDraw.line(g, cx, cy + 1.5f - 3 * t, cx + 3, cy - 1.5f + 3 * t, 1.2f, 0xFFB3A8A9);
        // Added first, so the targets added later win in click(), which scans them in reverse.
        HITS.add(new Hit(x, y, w, h, () -> open = !open));

        // Velo Rewind (when the module is available) rides the same bar, left of the account chip
        if (rewindAvailable()) {
            class_2561 label = MenuKit.ui("Velo Rewind");
            int rw = 22 + MenuKit.width(font, label) + 10;
            // Placed 6 px to the left of the account chip on the same row.
            int rx = x - 6 - rw;
            float rh2 = MenuKit.hover("acc-rewind", MenuKit.inside(mouseX, mouseY, rx, y, rw, h));
            VeloDraw.fillRounded(g, rx, y, rw, h, 8, VeloAnim.lerpArgb(0xB0101015, 0xD01A1A20, rh2));
            VeloDraw.strokeRounded(g, rx, y, rw, h, 8, 0x26FFFFFF);
            VeloDraw.fillCircle(g, rx + 11, y + h / 2f, 3.5f, 0xFFFF4D57);
            VeloDraw.strokeArc(g, rx + 11, y + h / 2f, 6f, 1.1f, 0f, 360f, 0x80FF4D57);
            MenuKit.text(g, font, label, rx + 22, y + (h - 8) / 2, 0xFFEDE6E6);
            HITS.add(new Hit(rx, y, rw, h, AccountSwitcher::openRewind));
        }

        // In deck mode the status line is not drawn.
        if (status != null && deck == null) {
            class_2561 st = MenuKit.ui(status);
            MenuKit.text(g, font, st, g.method_51421() - 10 - MenuKit.width(font, st), y + h + 4,
                    switching ? 0xFFB3A8A9 : 0xFFFF7A7E);
        }

        openAnim = VeloAnim.step(openAnim, open ? 1f : 0f, 0.10000001f);
        // Nothing below runs while the panel is effectively closed, so no row targets exist then.
        if (openAnim < 0.02f) return;

        List<Account> list = accounts();
        // The panel is at least 170 px wide, or as wide as the chip if that is wider.
        int lw = Math.max(170, w);
        x = g.method_51421() - 8 - lw;
        if (deck != null) x = deck[0];

        int rowH = 20;
        // Each row is 20 px, with 18 px for the footer and 8 px of padding. Example: three
        // accounts give 3*20+26 = 86. An empty list still reserves one row for its message, giving
        // 46.
        int lh = Math.max(1, list.size()) * rowH + 18 + 8;
        // In deck mode the panel sits above the deck anchor. Otherwise it sits below the chip, 16
        // px lower when a status line takes the space between them.
        int ly = deck != null ? deck[1] - lh - 6 : y + h + (status != null ? 16 : 4);
        int a = Math.round(255 * openAnim);

        // The panel clips to its own height as it slides out from under the chip
        int shown = Math.round(lh * openAnim);
        g.method_44379(x, ly, x + lw, ly + shown);
        // Alpha fades with openAnim while the colour's RGB part stays fixed.
        VeloDraw.fillRounded(g, x, ly, lw, lh, 8, (Math.round(0xE0 * openAnim) << 24) | 0x101015);
        VeloDraw.strokeRounded(g, x, ly, lw, lh, 8, (Math.round(0x26 * openAnim) << 24) | 0xFFFFFF);

        int ry = ly + 4;
        if (list.isEmpty()) {
            MenuKit.text(g, font, MenuKit.ui("No accounts from the Velo launcher"), x + 10, ry + 6, 0xFFB3A8A9);
            ry += rowH;
        }
        for (Account acc : list) {
            boolean on = acc.uuid().equals(current);
            float rh = MenuKit.hover("acc-" + acc.uuid(),
                    MenuKit.inside(mouseX, mouseY, x + 4, ry, lw - 8, rowH));
            // The active row always gets a background. Other rows get one only while their hover
            // value is above 0.01.
            if (on || rh > 0.01f) {
                VeloDraw.fillRounded(g, x + 4, ry, lw - 8, rowH, 6,
                        on ? 0x1EFFFFFF : (Math.round(0x14 * rh) << 24) | 0xFFFFFF);
            }
            PlayerHeads.draw(g, acc.uuid(), acc.name(), x + 10, ry + 4, 12);
            MenuKit.text(g, font, MenuKit.ui(acc.name()), x + 28, ry + (rowH - 8) / 2, on ? 0xFFEDE6E6 : 0xFFB3A8A9);
            if (on) {
                VeloDraw.line(g, x + lw - 20, ry + 10, x + lw - 17, ry + 13, 1.4f, (a << 24) | (MenuKit.accent() & 0xFFFFFF));
                VeloDraw.line(g, x + lw - 17, ry + 13, x + lw - 12, ry + 7, 1.4f, (a << 24) | (MenuKit.accent() & 0xFFFFFF));
            } else if (openAnim > 0.9f) {
                HITS.add(new Hit(x + 4, ry, lw - 8, rowH, () -> switchTo(acc)));
            }
            ry += rowH;
        }
        ry += 2;
        MenuKit.text(g, font, MenuKit.fit(font, MenuKit.ui("Add accounts in the Velo launcher"), lw - 20), x + 10, ry + 2,
                0xFF8E8384);
        // Ends the clipping begun before the panel was drawn.
        g.method_44380();
    }

    private static boolean click(double mx, double my) {
        // Scanned from last to first, so a target drawn later wins where rectangles overlap.
        // Bounds include the left and top edge but exclude the right and bottom edge.
        for (int i = HITS.size() - 1; i >= 0; i--) {
            Hit h = HITS.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                clickSound();
                h.action().run();
                return true;
            }
        }
        // A click anywhere else while the dropdown is open closes it and is consumed.
        if (open) {
            open = false;
            return true;
        }
        return false;
    }

    private static void clickSound() {
        class_310.method_1551().method_1483().method_4873(net.minecraft.class_1109.method_47978(net.minecraft.class_3417.field_15015, 1.0F));
    }

    /** Velo Rewind shows up beside the account chip when its module reports itself available. Looked up
     *  reflectively; false when the module can't be reached. */
    private static boolean rewindAvailable() {
        try {
            // Called on every frame that draws the bar. Any reflection or class-loading failure
            // means no Rewind button.
            return (boolean) Class.forName("net.bravovan.velo.devbuild.rewind.RewindModule").getMethod("available").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return false;
        }
    }

    private static void openRewind() {
        class_310 mc = class_310.method_1551();
        // The Rewind screen receives the screen that was showing when it opened.
        mc.method_1507(new net.bravovan.velo.devbuild.rewind.RewindLibraryScreen(mc.field_1755));
    }

    // -- switching -----------------------------------------------------------

    private static void switchTo(Account acc) {
        // Only one switch runs at a time, and clicks during a switch are ignored.
        if (switching) return;
        switching = true;
        status = "Switching to " + acc.name() + "...";
        open = false;

        Thread.ofVirtual().name("velo-account-switch").start(() -> {
            try {
                // Use the launcher's access token while it's still good for at least another minute
                JsonObject o = acc.raw();
                String token = o.has("minecraftAccessToken") ? o.get("minecraftAccessToken").getAsString() : null;
                long expires = o.has("accessTokenExpiresAtEpochMillis") ? o.get("accessTokenExpiresAtEpochMillis").getAsLong() : 0L;
                // The saved token is reused only if it outlives the current time by a minute. For
                // example, a token expiring in 30 s is refreshed. A missing expiry reads as 0,
                // which always forces a refresh.
                if (token == null || System.currentTimeMillis() > expires - 60_000) {
                    token = refresh(acc);
                }
                String finalToken = token;
                // apply must run on the client thread, so it is queued there. switching is cleared
                // only after it finishes.
                class_310.method_1551().execute(() -> {
                    try {
                        apply(acc, finalToken);
                        status = null;
                    } catch (Exception e) {
                        LOG.warn("Account switch failed", e);
                        status = "Couldn't switch: " + e.getMessage();
                    }
                    switching = false;
                });
            } catch (Exception e) {
                LOG.warn("Account switch failed", e);
                status = "Couldn't switch: " + e.getMessage() + " - sign in again in the launcher";
                switching = false;
            }
        });
    }

    /**
     * Repoint Minecraft's live services at the new account: the session, the user API service (built from
     * Minecraft's own proxy), profile keys, the abuse-report context and the user-properties and game-profile
     * futures. The client's fields are set by reflection.
     */
    private static void apply(Account acc, String token) throws ReflectiveOperationException {
        class_310 mc = class_310.method_1551();
        // UUID.fromString throws on a uuid that dashed could not normalise. The switchTo handler
        // catches that and shows it as the status.
        class_320 user = new class_320(acc.name(), UUID.fromString(acc.uuid()), token, Optional.empty(), Optional.empty());

        // Rebuild the authentication service from Minecraft's own proxy, then the API service from it; older
        // authlib only has the Yggdrasil service
        Object auth;
        // The services-discovery class is tried first. If it is missing, ClassNotFoundException
        // selects the older constructor.
        try {
            auth = Class.forName("com.mojang.authlib.services.MinecraftServicesDiscoveryService")
                    .getMethod("create", Proxy.class).invoke(null, mc.method_1487());
        } catch (ClassNotFoundException old) {
            auth = Class.forName("com.mojang.authlib.yggdrasil.YggdrasilAuthenticationService")
                    .getConstructor(Proxy.class).newInstance(mc.method_1487());
        }
        UserApiService api = (UserApiService) auth.getClass()
                .getMethod("createUserApiService", String.class).invoke(auth, token);

        set(mc, "session", "field_1726", user);
        set(mc, "userApiService", "field_26902", api);
        set(mc, "profileKeys", "field_39068", class_7853.method_46532(api, user, mc.field_1697.toPath()));
        set(mc, "abuseReportContext", "field_39492", class_7574.method_44599(class_7569.method_44586(), api));
        set(mc, "userPropertiesFuture", "field_47680", CompletableFuture.supplyAsync(() -> {
            try {
                return api.fetchProperties();
            } catch (Exception e) {
                return UserApiService.OFFLINE_PROPERTIES;
            }
        }));

        // The local game profile is served by the session service, so ask it for the new account's
        MinecraftSessionService sessions = mc.method_73361().comp_837();
        set(mc, "gameProfileFuture", "field_45899", CompletableFuture.supplyAsync(() -> {
            try {
                // Resolved reflectively. If the method is absent, the future completes with null.
                return sessions.getClass()
                        .getMethod("fetchProfile", UUID.class, boolean.class)
                        .invoke(sessions, user.method_44717(), true);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }));

        // Runs only after every field above has been set, because any reflection failure throws
        // out of apply before this point.
        VeloPaths.setAccount(acc.uuid());
        LOG.info("Now playing as {}", acc.name());
        clickSound();
    }

    /** Sets a field of the Minecraft client, found by its intermediary name first, then by its mapped name. */
    private static void set(Object target, String field, String intermediary, Object value)
            throws ReflectiveOperationException {
        Field f;
        try {
            // Only NoSuchFieldException falls through to the second name. If both names are
            // missing, the error propagates to the caller.
            f = class_310.class.getDeclaredField(intermediary);
        } catch (NoSuchFieldException e) {
            f = class_310.class.getDeclaredField(field);
        }
        f.setAccessible(true);
        f.set(target, value);
    }

    // -- Microsoft sign-in, from the launcher's saved refresh token ----------

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(15)).build();

    /** @return a fresh Minecraft access token, and writes the result back to the launcher's file */
    private static String refresh(Account acc) throws Exception {
        String refresh = acc.raw().has("microsoftRefreshToken") ? acc.raw().get("microsoftRefreshToken").getAsString() : null;
        // Accounts without a saved refresh token can't be signed in here, and the message is shown
        // in the status line.
        if (refresh == null || refresh.isBlank()) throw new IllegalStateException("no saved sign-in");

        // postForm doesn't check the status code. A rejected refresh shows up as a missing
        // access_token on the next line.
        JsonObject ms = postForm("https://login.microsoftonline.com/consumers/oauth2/v2.0/token",
                "grant_type=refresh_token&client_id=" + enc(CLIENT_ID) + "&refresh_token=" + enc(refresh)
                        + "&scope=" + enc(SCOPE));
        if (!ms.has("access_token")) throw new IllegalStateException("Microsoft didn't accept the saved sign-in");
        // If Microsoft returns no new refresh token, the old one is kept.
        String newRefresh = ms.has("refresh_token") ? ms.get("refresh_token").getAsString() : refresh;

        JsonObject xblProps = new JsonObject();
        xblProps.addProperty("AuthMethod", "RPS");
        xblProps.addProperty("SiteName", "user.auth.xboxlive.com");
        xblProps.addProperty("RpsTicket", "d=" + ms.get("access_token").getAsString());
        JsonObject xblReq = new JsonObject();
        xblReq.add("Properties", xblProps);
        xblReq.addProperty("RelyingParty", "http://auth.xboxlive.com");
        xblReq.addProperty("TokenType", "JWT");
        // This is the second of four steps. The Microsoft token becomes a user token, then an XSTS
        // token with its uhs claim, and finally a Minecraft token.
        JsonObject xbl = postJson("https://user.auth.xboxlive.com/user/authenticate", xblReq);

        JsonObject xstsProps = new JsonObject();
        xstsProps.addProperty("SandboxId", "RETAIL");
        JsonArray tokens = new JsonArray();
        tokens.add(xbl.get("Token").getAsString());
        xstsProps.add("UserTokens", tokens);
        JsonObject xstsReq = new JsonObject();
        xstsReq.add("Properties", xstsProps);
        xstsReq.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        xstsReq.addProperty("TokenType", "JWT");
        JsonObject xsts = postJson("https://xsts.auth.xboxlive.com/xsts/authorize", xstsReq);
        // Takes the uhs from the first xui claim. It is combined with the XSTS token in the
        // identity token below.
        String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject().get("uhs").getAsString();

        JsonObject login = new JsonObject();
        login.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString());
        JsonObject mcLogin = postJson("https://api.minecraftservices.com/authentication/login_with_xbox", login);
        String token = mcLogin.get("access_token").getAsString();
        // expires_in is in seconds. For example, 86400 gives an expiry of now plus 86,400,000 ms.
        long expiresAt = System.currentTimeMillis() + mcLogin.get("expires_in").getAsLong() * 1000;

        // Save the refreshed tokens back to the launcher's file as well
        acc.raw().addProperty("minecraftAccessToken", token);
        acc.raw().addProperty("accessTokenExpiresAtEpochMillis", expiresAt);
        acc.raw().addProperty("microsoftRefreshToken", newRefresh);
        // Write failures are only logged inside update, so the token is still returned if saving
        // fails.
        saveAccount(acc);
        return token;
    }

    /** Merge the refreshed tokens into this account's entry in the launcher's file. */
    private static synchronized void saveAccount(Account acc) {
        // Every entry whose dashed uuid matches gets the three token keys. An undashed uuid in the
        // file still matches.
        update(root -> {
            JsonArray list = root.getAsJsonArray("accounts");
            for (int i = 0; i < list.size(); i++) {
                JsonObject o = list.get(i).getAsJsonObject();
                if (o.has("uuid") && dashed(o.get("uuid").getAsString()).equals(acc.uuid())) {
                    for (String k : List.of("minecraftAccessToken", "accessTokenExpiresAtEpochMillis", "microsoftRefreshToken")) {
                        o.add(k, acc.raw().get(k));
                    }
                }
            }
        });
    }

    private static void markActive(String uuid) {
        update(root -> {
            for (JsonElement e : root.getAsJsonArray("accounts")) {
                JsonObject o = e.getAsJsonObject();
                if (o.has("uuid") && dashed(o.get("uuid").getAsString()).equals(uuid)) {
                    root.addProperty("activeUuid", o.get("uuid").getAsString());
                }
            }
        });
    }

    /** Read-modify-write through a temp file + atomic rename, so a reader never sees a half-written file. */
    private static synchronized void update(java.util.function.Consumer<JsonObject> change) {
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(file(), StandardCharsets.UTF_8));
            // A file without an "accounts" key, such as the bare single-account form, is left
            // untouched.
            if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("accounts")) return;
            JsonObject root = parsed.getAsJsonObject();
            change.accept(root);
            // The temp file is next to account.json, so the rename stays on the same filesystem
            // for the atomic move.
            Path tmp = file().resolveSibling("account.json.tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            Files.move(tmp, file(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // Forces the next accounts() call to see the written data instead of the three-second
            // cache.
            readAt = 0;
        } catch (Exception e) {
            LOG.warn("Couldn't update the launcher's accounts", e);
        }
    }

    private static JsonObject postForm(String url, String form) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(java.time.Duration.ofSeconds(20))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static JsonObject postJson(String url, JsonObject body) throws Exception {
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(java.time.Duration.ofSeconds(20))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        // Any non-2xx status stops the chain. For example, a 401 becomes "sign-in step failed
        // (401)".
        if (r.statusCode() / 100 != 2) throw new IllegalStateException("sign-in step failed (" + r.statusCode() + ")");
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static String enc(String s) {
        // Form-encodes values so characters like the space in SCOPE survive the form body.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
