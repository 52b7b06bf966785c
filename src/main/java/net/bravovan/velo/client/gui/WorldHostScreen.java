/*
 * Draws a two-tab Worlds window: a Discover tab that lists partner servers, friends' joinable
 * worlds and public worlds, and a host tab that opens the current world and manages its code,
 * knocks, players, invites, allowlist and rules. Every frame clears and rebuilds a list of click
 * rectangles while drawing, and the click handler walks that list, so a click reaches what the
 * latest frame drew. Slow WorldHosting calls go through run, which sets a busy flag and status
 * text; done clears both when the call's callback fires. Scroll eases toward scrollTarget each
 * frame and is clamped to the drawn content height. Hover, knob and segment animations share one
 * float map keyed by strings.
 */
package net.bravovan.velo.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.bravovan.velo.client.gui.store.StoreScreen;
import net.bravovan.velo.client.gui.title.LastServer;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.hosting.WorldHosting;
import net.bravovan.velo.client.namestyle.NameStyles;
import net.bravovan.velo.client.network.SocialClient;
import net.bravovan.velo.client.util.ClientCompat;

/**
 * Worlds screen: discover partner servers, friends' worlds and public worlds, or host the
 * open singleplayer world. The join code is a button, friends are a card grid, toggles are
 * toggles and the rules are switch rows.
 */
@Environment(EnvType.CLIENT)
public final class WorldHostScreen extends VeloWindow implements MenuPage {
    /** Lives under the Party rail entry. */
    @Override public String railId() { return "party"; }

    /**
     * Each entry pairs the reason id sent with a report (index 0) with the label drawn on its pill
     * (index 1).
     */
    private static final String[][] REPORT_REASONS = {
            {"inappropriate","Inappropriate"},{"harassment","Harassment"},{"cheating","Cheating"},
            {"scam","Scam"},{"spam","Spam"},{"other","Other"}};
    /** Remote partner icons, cached by URL so a tile's art loads once. */
    private static final Map<String, class_2960> ICONS = new ConcurrentHashMap<>();

    /**
     * True shows Discover, which is header tab 0. False shows the host tab, which is tab 1.
     */
    private boolean joinTab;
    /**
     * Read only before hosting starts and passed to WorldHosting.start. While hosting, the toggle
     * reads the hosted state instead.
     */
    private boolean friendsCanJoin = true;
    /**
     * An empty string hides the status line. run, done and say set it.
     */
    private String status = "";
    private int statusColor = 0xFFB3A8A9;
    /**
     * run sets this flag and done clears it, so a second job cannot start while one is pending.
     * say leaves it alone.
     */
    private boolean working;

    /**
     * refreshLists fills these lists asynchronously. They start empty, so the first frames draw
     * the empty states.
     */
    private List<WorldHosting.Joinable> joinable = List.of();
    private List<WorldHosting.Listed> discover = List.of();
    private List<WorldHosting.Partner> partners = List.of();
    /**
     * Visibility for the next start. It holds one of the segment ids: friends, request or public.
     */
    private String visibility = "friends";

    /**
     * Rebuilt on every layout and only present on the Discover tab. Null on the host tab.
     */
    private class_342 codeField;
    /**
     * scroll is the drawn offset, easing toward scrollTarget, which the wheel moves. clampScroll
     * keeps both between zero and the content overflow.
     */
    private double scroll, scrollTarget;
    /**
     * Vertical bounds of the scrolling region. Set during rendering and read by clampScroll and
     * the wheel handler.
     */
    private int contentTop, contentEnd;
    /** World whose report panel is open right now. */
    private String reportingWorld;
    /** Worlds this player already reported, so the flag stops asking. */
    private final Set<String> reportedWorlds = new HashSet<>();
    // Entrance motion.
    private long tabOpenedAt = System.nanoTime();
    /**
     * Zero until the first frame has run. That first frame therefore uses a dt of zero.
     */
    private long lastFrame;
    /**
     * Counts the cards drawn this frame so each card gets a staggered entrance delay. Reset at the
     * start of every frame.
     */
    private int cardIndex;
    /**
     * Animation values, mostly in 0..1, plus segment knob positions, keyed by strings. Entries are
     * never removed.
     */
    private final Map<String, Float> hover = new HashMap<>();
    /**
     * Rebuilt every frame. New rectangles go to the front, so whatever registers last is tested
     * first.
     */
    private final List<Hit> hits = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Opens on Discover when WorldHosting.canHost() is false, otherwise on the host tab. If a
     * world is already hosted, its state is refreshed and finishes through done. The three
     * discovery lists are always requested.
     */
    public WorldHostScreen(class_437 parent) {
        super(class_2561.method_43470("Worlds"), 780, 560);
        returnTo(parent);
        joinTab = !WorldHosting.canHost();
        if (WorldHosting.hosting()) WorldHosting.refresh(this::done);
        refreshLists();
    }

    public static WorldHostScreen discover(class_437 parent) {
        // Forces the Discover tab whatever canHost says. The lists were already requested by the
        // constructor.
        WorldHostScreen screen = new WorldHostScreen(parent);
        screen.joinTab = true;
        return screen;
    }

    /**
     * Each callback swaps in a whole new list rather than editing the old one. The three requests
     * complete independently, in any order.
     */
    private void refreshLists() {
        WorldHosting.joinable(r -> joinable = r);
        WorldHosting.discover(r -> discover = r);
        WorldHosting.partners(r -> partners = r);
    }

    /** Switch tab programmatically. */
    public void tourTab(int index) { selectHeaderTab(index); }

    @Override
    protected String[] headerTabs() {
        // The order must match headerTab and selectHeaderTab: index 0 is Discover and index 1 is
        // hosting.
        return new String[]{"Discover", "Host a world"};
    }

    @Override
    protected int headerTab() {
        return joinTab ? 0 : 1;
    }

    @Override
    protected void selectHeaderTab(int index) {
        // Resets scroll and restarts the entrance clock so the cards animate in again. Lists are
        // refetched only when entering Discover. The rebuilt layout adds or removes the code
        // field.
        joinTab = index == 0;
        scroll = 0;
        scrollTarget = 0;
        tabOpenedAt = System.nanoTime();
        if (joinTab) refreshLists();
        layoutContent();
    }

    @Override
    protected void layoutContent() {
        // Keeps any typed code across relayouts, because the field is dropped and rebuilt below.
        String keep = codeField == null ? "" : codeField.method_1882();
        method_37067();
        codeField = null;
        if (joinTab) {
            int w = contentWidth();
            // The field sits at w - 236 and is 140 wide. That leaves room to its right for the
            // Knock pill at w - 90, inside the hero card.
            codeField = new class_342(field_22793, contentX() + w - 236, contentY() + 30,
                    140, 18, class_2561.method_43470("Code"));
            codeField.method_47404(VeloUi.placeholder("VELO-ABC123"));
            codeField.method_1880(12);
            codeField.method_1852(keep);
            method_37063(codeField);
        }
    }

    // ---- jobs --------------------------------------------------------------

    private void done(String error) {
        // A null error means success: status becomes empty, so the line hides, and the colour
        // returns to grey. Any error string shows in red. Either way the busy flag ends.
        working = false;
        status = error == null ? "" : error;
        statusColor = error == null ? 0xFFB3A8A9 : 0xFFFF7A7A;
    }

    /**
     * The action receives done as its completion callback. If it never calls done, working stays
     * true and every later run is ignored. While a job is pending, further calls return without
     * doing anything.
     */
    private void run(String busy, Consumer<Consumer<String>> action) {
        if (working) return;
        working = true;
        status = busy;
        statusColor = 0xFFB3A8A9;
        action.accept(this::done);
    }

    /**
     * Sets only the text and colour: green when good, grey otherwise. Works whether or not a job
     * is pending.
     */
    private void say(String text, boolean good) {
        status = text;
        statusColor = good ? 0xFF3DDC97 : 0xFFB3A8A9;
    }

    // ---- rendering ----------------------------------------------------------

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Cleared first because every draw helper below registers its click rectangles again.
        hits.clear();
        // Frame clock in real seconds, so the smooth scroll reads the same capped or not.
        long now = System.nanoTime();
        // Real seconds since the last frame, capped at 0.1. A 500 ms stall therefore counts as 0.1
        // s instead of making animations jump.
        float dt = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        // Closes a share of the remaining gap each frame. At 60 fps, dt is about 0.0167, so the
        // share is about 0.23. The share is capped at 1 so the scroll never overshoots.
        scroll += (scrollTarget - scroll) * Math.min(1f, dt * 14f);
        cardIndex = 0;
        int x = contentX(), y = contentY(), w = contentWidth();
        if (joinTab) renderJoin(context, x, y, w, mouseX, mouseY, dt);
        else renderHost(context, x, y, w, mouseX, mouseY, dt);
        // The status line is drawn below the content bottom, clipped to the content width.
        if (!status.isEmpty())
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(status), w),
                    x, contentBottom() + 4, statusColor);
    }

    /**
     * Draws the hero with code entry, then a scrolling region of partners, friends' worlds and
     * public worlds. The height from start to the final ry feeds clampScroll.
     */
    private void renderJoin(class_332 context, int x, int y, int w, int mouseX, int mouseY, float dt) {
        // Hero: title and the join code.
        heroCard(context, x, y, w, 58, MenuKit.accent());
        MenuKit.icon(context, "globe", x + 16, y + 17, 24, MenuKit.accentText());
        MenuKit.text(context, field_22793, MenuKit.display("Find somewhere to play"), x + 50, y + 14, 0xFFEDE6E6);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793,
                MenuKit.ui("Partner servers, your friends' worlds and public worlds - no IP needed."), w - 320), x + 50, y + 34, 0xFFB3A8A9);

        MenuKit.text(context, field_22793, MenuKit.small("HAVE A CODE?"), x + w - 236, y + 18, 0xFF8E8384);
        // A blank code only shows a hint and starts no job. On success, done first clears the
        // status, and then say replaces it with the green confirmation.
        pill(context, x + w - 90, y + 29, 80, 20, "Knock", true, mouseX, mouseY, dt, () -> {
            String code = codeField == null ? "" : codeField.method_1882().trim();
            if (code.isEmpty()) { say("Type the code your friend gave you", false); return; }
            run("Knocking...", done -> WorldHosting.knock(code, error -> {
                done.accept(error);
                if (error == null) say("Asked the host - you get a Join button as soon as they let you in", true);
            }));
        });

        // 66 is the 58-pixel hero plus an 8-pixel gap.
        contentTop = y + 66;
        contentEnd = contentBottom();
        // clipTop and clipBottom mirror this rectangle, so visible and hit can ignore anything
        // scrolled outside it.
        context.method_44379(x - 4, contentTop, x + w + 6, contentEnd);
        clipTop = contentTop;
        clipBottom = contentEnd;
        // Rows start 4 pixels below the region top, shifted up by the rounded scroll.
        int ry = contentTop + 4 - (int) Math.round(scroll);
        int start = ry;
        // Partner servers - curated tiles, ahead of the personalized lists.
        if (!partners.isEmpty()) {
            ry = section(context, "PARTNER SERVERS", x, ry, this::refreshLists);
            // Three columns from a width of 560, otherwise two. For example, w = 600 gives tw =
            // (600 - 16) / 3 = 194.
            int cols = w >= 560 ? 3 : 2, gap = 8;
            // If any partner has reward text, every tile is 82 tall so the grid stays even.
            int tw = (w - gap * (cols - 1)) / cols, th = partners.stream().anyMatch(pt -> pt.rewardText() != null) ? 82 : 62;
            for (int i = 0; i < partners.size(); i++) {
                WorldHosting.Partner partner = partners.get(i);
                int tx = x + (i % cols) * (tw + gap), ty = ry + (i / cols) * (th + gap);
                partnerTile(context, partner, tx, ty, tw, th, mouseX, mouseY, dt);
            }
            // Ceiling division counts the rows. For example, 5 partners in 3 columns give (5 + 2)
            // / 3 = 2 rows, each th + 8, plus 6.
            ry += ((partners.size() + cols - 1) / cols) * (th + gap) + 6;
        }

        // Only the partner section passes a refresh action. The other sections pass null and get
        // no REFRESH link.
        ry = section(context, "FRIENDS' WORLDS", x, ry, null);
        if (joinable.isEmpty())
            ry = emptyLine(context, x, ry, w, "None right now - when a friend invites you, a Join button pops up wherever you are.");
        for (WorldHosting.Joinable world : joinable)
            ry = worldCard(context, x, ry, w, mouseX, mouseY, dt, "f:" + world.id(),
                    world.hostUuid(), world.hostName(), world.name(),
                    "Hosted by " + world.hostName(), world.version(), world.guests(), -1, "Join", true,
                    () -> run("Joining " + world.hostName() + "'s world...", done -> WorldHosting.join(world.id(), done)), null);

        ry += 6;
        ry = section(context, "PUBLIC WORLDS \u00b7 " + discover.size(), x, ry, null);
        if (discover.isEmpty())
            ry = emptyLine(context, x, ry, w, "Nobody is hosting a public world right now. Velo+ members can open theirs to everyone.");
        for (WorldHosting.Listed world : discover) {
            // A world is full when guests reach maxPlayers. It then shows a non-primary "Full"
            // button whose click only says so.
            boolean full = world.guests() >= world.maxPlayers();
            // Worlds with ask set go through WorldHosting.ask and a green success message. The
            // rest join directly.
            Runnable join = full ? () -> say("That world is full", false)
                    : (world.ask()
                    ? () -> run("Asking " + world.hostName() + "...",
                        done -> WorldHosting.ask(world.id(), error -> {
                            done.accept(error);
                            if (error == null) say("Asked - you get a Join button when " + world.hostName() + " lets you in", true);
                        }))
                    : () -> run("Joining " + world.name() + "...",
                        done -> WorldHosting.join(world.id(), done)));
            // Public worlds pass their id as reportId, which makes worldCard draw the report flag.
            ry = worldCard(context, x, ry, w, mouseX, mouseY, dt, "p:" + world.id(),
                    world.hostUuid(), world.hostName(), world.name(),
                    world.description().isEmpty() ? "Hosted by " + world.hostName() : world.description(),
                    world.version(), world.guests(), world.maxPlayers(),
                    full ? "Full" : (world.ask() ? "Ask to join" : "Join"), !full, join, world.id());
        }

        // clipBottom returns to 0 here so hits drawn after this point are no longer limited to the
        // scroll band.
        context.method_44380();
        clipBottom = 0;
        // The height scrolled through is the span from the first row to the end of the last one.
        clampScroll(ry - start);
    }

    /** Live player count from a partner's own status ping, at most once a minute; -1 when unreachable. */
    private static final Map<String, int[]> LOCAL = new ConcurrentHashMap<>();
    /**
     * Records when the last ping started for each address. It is set before the thread starts so
     * frames in the next minute do not start another ping.
     */
    private static final Map<String, Long> LOCAL_AT = new ConcurrentHashMap<>();
    /**
     * A clipBottom of 0 or less means no clip is active for visible and hit.
     */
    private int clipTop;
    private int clipBottom;

    /**
     * Returns the last cached result, or null before the first answer arrives. When no ping
     * started in the last 60 s, a new one starts on a daemon thread. A null status stores -1. A
     * reply without a readable "players.online" value stores 0.
     */
    private static int[] localStatus(String address) {
        if (address == null || address.isBlank()) return null;
        long now = System.currentTimeMillis();
        Long at = LOCAL_AT.get(address);
        // For example, with at = 1000 and now = 61001 the gap is 60001 > 60000, so a new ping
        // starts.
        if (at == null || now - at > 60_000L) {
            LOCAL_AT.put(address, now);
            Thread thread = new Thread(() -> {
                String json = LastServer.status(address);
                int players = -1;
                if (json != null) {
                    // A reply arrived but its count may be unreadable, so the default becomes 0
                    // rather than -1.
                    players = 0;
                    try {
                        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                        if (root.has("players")) players = root.getAsJsonObject("players").get("online").getAsInt();
                    } catch (RuntimeException ignored) {
                    }
                }
                LOCAL.put(address, new int[]{players});
            }, "Velo partner ping");
            // As a daemon thread, it does not keep the JVM running.
            thread.setDaemon(true);
            thread.start();
        }
        // While a new ping is in flight, the previous value is returned.
        return LOCAL.get(address);
    }

    /** One partner tile. Hover/entrance go through the screen's own animation clock. */
    private void partnerTile(class_332 context, WorldHosting.Partner partner, int x, int y, int w, int h,
                             int mouseX, int mouseY, float dt) {
        // Shares cardIndex with the world cards, so the staggered entrance runs across all the
        // sections.
        int index = cardIndex++;
        float entrance = entrance(index);
        // The tile slides up from 12 pixels below: an entrance of 0 adds 12 and an entrance of 1
        // adds nothing.
        y += Math.round((1f - entrance) * 12f);
        String key = "partner:" + partner.address();
        boolean hot = visible(mouseX, mouseY, x, y, w, h);
        float hv = ease(key, hot, dt);
        // An accent of 0 means the partner has none, so the theme accent is used.
        int accent = partner.accent() != 0 ? partner.accent() : MenuKit.accent();
        if (!VeloStyle.glass())
            VeloDraw.shadow(context, x, y, w, h, 10, 8 + Math.round(hv * 8f), 3, VeloAnim.lerpArgb(0x30000000, (accent & 0xFFFFFF) | 0x50000000, hv));
        VeloDraw.fillRounded(context, x, y, w, h, 10,
                VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF131318, 0xFF19191F, hv), VeloAnim.lerpArgb(0x12FFFFFF, 0x22FFFFFF, hv)));
        VeloDraw.strokeRounded(context, x, y, w, h, 10, VeloAnim.lerpArgb(0x17FFFFFF, accent, hv));
        // Tint strip across the top: the partner's accent owns the tile at a glance.
        VeloDraw.fillRoundedGradient(context, x + 1, y + 1, w - 2, 18, 9, (accent & 0xFFFFFF) | 0x26000000, accent & 0xFFFFFF);

        int icon = 34;
        // The cache is keyed by URL. A null iconUrl always draws the placeholder.
        class_2960 texture = partner.iconUrl() == null ? null : ICONS.get(partner.iconUrl());
        // A load is requested on every frame that finds no cached texture for the URL.
        if (texture == null && partner.iconUrl() != null) {
            String url = partner.iconUrl();
            RemoteTextureLoader.load(url, id -> ICONS.put(url, id));
        }
        if (texture != null) {
            MenuKit.texture(context, texture, x + 10, y + (h - icon) / 2, icon, 64);
        } else {
            // Until the image arrives (or if it is missing): a globe placeholder.
            VeloDraw.fillRounded(context, x + 10, y + (h - icon) / 2, icon, icon, 8, (accent & 0xFFFFFF) | 0x33000000);
            MenuKit.icon(context, "globe", x + 10 + icon / 4, y + (h - icon) / 2 + icon / 4, icon / 2, accent);
        }
        int tx = x + 10 + icon + 10, tw = w - (tx - x) - 10;
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(partner.name()), tw), tx, y + 12, 0xFFEDE6E6);
        String line = partner.description().isEmpty() ? partner.address() : partner.description();
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(line), tw), tx, y + 25, 0xFFB3A8A9);
        // Live count when the partner answers a status ping; the registry's own number
        // (or "online" with nothing else) is used when it does not.
        int[] local = localStatus(partner.address());
        // A partner counts as online if the registry says so or a ping answered with a count of 0
        // or more.
        boolean online = partner.online() || (local != null && local[0] >= 0);
        // A ping count wins over the registry count. For example, ping 0 and registry 40 shows 0,
        // while ping -1 falls back to 40.
        int playerCount = local != null && local[0] >= 0 ? local[0] : partner.players();
        if (online) {
            livePulse(context, tx + 3, y + 43);
            // Locale.ROOT groups digits with commas, so 1234 becomes "1,234 online".
            String players = String.format(Locale.ROOT, "%,d online", playerCount)
                    + (partner.versions().isEmpty() ? "" : "  \u00b7  " + partner.versions());
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.small(players.toUpperCase(Locale.ROOT)), tw - 60),
                    tx + 10, y + 41, 0xFF3DDC97);
        } else {
            MenuKit.text(context, field_22793, MenuKit.small("OFFLINE RIGHT NOW"), tx, y + 41, 0xFF8E8384);
        }
        // The reward rows at y + 56 and y + 66 fit only because th is 82 whenever any partner has
        // a reward.
        if (partner.rewardText() != null) {
            // Reward in its own block under a label.
            int textW = tw - 56;
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.small("FREE REWARD"), textW), tx, y + 56, accent);
            MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(partner.rewardText()), textW), tx, y + 66, 0xFFB3A8A9);
        }
        int bw = 48;
        // The pill and the whole tile share one action. The tile's rectangle registers last, so it
        // is tested first, and the result is the same.
        pill(context, x + w - bw - 8, y + h - 26, bw, 18, "Join", true, mouseX, mouseY, dt,
                () -> ClientCompat.joinServer(partner.address(), partner.name()));
        hit(x, y, w, h, () -> ClientCompat.joinServer(partner.address(), partner.name()));
    }

    /**
     * Returns the y for the next card. A card is 78 tall with its report panel open and 50
     * otherwise, followed by an 8-pixel gap. A max of 0 or less shows only the guest count, and a
     * null reportId hides the flag.
     */
    private int worldCard(class_332 context, int x, int y, int w,
                          int mouseX, int mouseY, float dt, String key,
                          String hostUuid, String hostName, String name, String line,
                          String version, int guests, int max, String action,
                          boolean primary, Runnable onAction, String reportId) {
        int index = cardIndex++;
        float entrance = entrance(index);
        // Report panel needs room for its reason row.
        boolean reporting = reportId != null && reportId.equals(reportingWorld);
        int h = reporting ? 78 : 50;
        // Only the drawn y slides in. The returned y uses the unshifted y, so later rows do not
        // move during the entrance.
        int cy = y + Math.round((1f - entrance) * 12f);

        boolean hot = visible(mouseX, mouseY, x, cy, w, h);
        float hv = ease(key, hot, dt);
        VeloDraw.fillRounded(context, x, cy, w, h, 10,
                VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF131318, 0xFF18181E, hv), VeloAnim.lerpArgb(0x12FFFFFF, 0x22FFFFFF, hv)));
        VeloDraw.strokeRounded(context, x, cy, w, h, 10, VeloAnim.lerpArgb(0x17FFFFFF, (MenuKit.accent() & 0xFFFFFF) | 0x80000000, hv));
        // Host's head.
        PlayerHeads.draw(context, hostUuid, hostName, x + 10, cy + 10, 30);
        VeloDraw.strokeRounded(context, x + 9, cy + 9, 32, 32, 5, 0x30FFFFFF);

        int tx = x + 50;
        // Action button first: measure it, then let the text fit the space left of it.
        int right = x + w - 14 - (reportId != null ? 24 : 0);
        // The button is at least 64 wide. For example, a 50-pixel label gives 74.
        int bw = Math.max(64, field_22793.method_1727(action) + 24);
        // Name and description get whatever is left between the head and the button, minus a
        // 12-pixel gap.
        int textW = right - bw - 12 - tx;
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.uiBold(name), textW), tx, cy + 10, 0xFFEDE6E6);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(line), textW), tx, cy + 23, 0xFFB3A8A9);

        // Version chip + live player count.
        int chipX = tx;
        if (version != null && !version.isEmpty())
            chipX += chip(context, chipX, cy + 35, version, 0x14FFFFFF, 0xFFB3A8A9) + 4;
        // For example, 3 guests and a max of 8 gives "3/8 playing", while a max of -1 gives "3
        // playing".
        String players = max > 0 ? guests + "/" + max + " playing" : guests + " playing";
        livePulse(context, chipX + 5, cy + 39);
        // The three leading spaces leave room for the pulse dot drawn at chipX + 5.
        chip(context, chipX, cy + 35, "   " + players, 0x1A3DDC97, 0xFF3DDC97);
        pill(context, right - bw, cy + 15, bw, 20, action, primary, mouseX, mouseY, dt, onAction);

        if (reportId != null) {
            // Read at draw time, so the click lambda uses the state from this frame.
            boolean done = reportedWorlds.contains(reportId);
            int fx = x + w - 30;
            boolean overFlag = visible(mouseX, mouseY, fx, cy + 15, 20, 20);
            // The flag stays highlighted while its panel is open.
            float fv = ease("flag:" + reportId, overFlag || reporting, dt);
            VeloDraw.fillRounded(context, fx, cy + 15, 20, 20, 6, VeloAnim.lerpArgb(0x00FFFFFF, 0x33E0262E, fv));
            MenuKit.icon(context, "flag", fx + 4, cy + 19, 12, done ? 0xFF8E8384 : VeloAnim.lerpArgb(0xFF8A8A95, 0xFFFF6B6B, fv));
            hit(fx, cy + 15, 20, 20, () -> {
                if (done) { say("You already reported that world - staff will look at it", false); return; }
                // Clicking the same flag closes the panel. Clicking another world's flag moves the
                // single open panel to that world.
                reportingWorld = reporting ? null : reportId;
            });
            if (reporting) {
                MenuKit.text(context, field_22793, MenuKit.small("REPORT IT FOR"), tx, cy + 56, 0xFFFF9A9A);
                int px = tx + 70;
                for (String[] reason : REPORT_REASONS) {
                    int rw = field_22793.method_1727(reason[1]) + 16;
                    // Reasons that would cross the card's right edge are dropped, along with every
                    // reason after them.
                    if (px + rw > x + w - 10) break;
                    // Picking a reason closes the panel immediately. It does not use run, so the
                    // busy flag is not set.
                    pill(context, px, cy + 52, rw, 16, reason[1], false, mouseX, mouseY, dt, () -> {
                        reportingWorld = null;
                        say("Sending report...", false);
                        SocialClient.reportWorld(reportId, reason[0], "")
                                .thenAccept(reply -> class_310.method_1551().execute(() -> {
                                    // On success the world is remembered, so its flag afterwards
                                    // only says it was already reported. The set lives only as
                                    // long as this screen.
                                    if (reply.ok()) { reportedWorlds.add(reportId); say("Thanks - Velo staff will take a look at that world.", true); }
                                    else done("Couldn't send: " + reply.error());
                                }));
                    });
                    px += rw + 4;
                }
            }
        }
        return y + h + 8;
    }

    /**
     * After the hero there are several cases. Without Velo+, it draws a store button and stops.
     * Without a hostable world, it stops after the hero. Before hosting, it draws the start
     * choices. While hosting, it draws a scrolling management region.
     */
    private void renderHost(class_332 context, int x, int y, int w, int mouseX, int mouseY, float dt) {
        boolean plus = NameStyles.plus();
        boolean hosting = WorldHosting.hosting();
        WorldHosting.Hosted hosted = WorldHosting.hosted();
        int accent = hosting ? 0xFF3DDC97 : MenuKit.accent();
        heroCard(context, x, y, w, 64, accent);
        if (hosting) {
            livePulse(context, x + 28, y + 32);
            // A slow sonar ring while the world is open.
            float ring = (System.nanoTime() / 1_000_000_000f % 1.6f) / 1.6f;
            VeloDraw.strokeRounded(context, x + 28 - 6 - ring * 6, y + 32 - 6 - ring * 6, 12 + ring * 12,
                    12 + ring * 12, 6 + ring * 6, 1.2f, (Math.round((1f - ring) * 140) << 24) | 0x3DDC97);
        } else MenuKit.icon(context, "globe", x + 16, y + 20, 24, MenuKit.accentText());

        // The canHost check wins over the hosting state.
        String title = !WorldHosting.canHost() ? "Open a singleplayer world to host it"
                : (hosting ? "Your world is open" : "Play this world with friends");
        MenuKit.text(context, field_22793, MenuKit.display(title), x + 50, y + 16, 0xFFEDE6E6);
        // The missing-Velo+ text wins first. While hosting, a non-empty WorldHosting.status()
        // replaces the guest-count line.
        String sub = !plus ? "Hosting is part of Velo+ - your friends join for free, no port forwarding."
                : (hosting ? (WorldHosting.status().isEmpty()
                ? (hosted == null ? "" : hosted.guests() + " connected through Velo \u00b7 backed up before opening")
                : WorldHosting.status())
                : "No port forwarding, no IP to share. Your world is backed up first.");
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(sub), w - 190), x + 50, y + 37, 0xFFB3A8A9);

        if (!plus) {
            pill(context, x + w - 110, y + 22, 96, 22, "Get Velo+", true, mouseX, mouseY, dt,
                    () -> { StoreScreen.showPlus();
                        // showPlus runs first, then a StoreScreen opens with this screen as its
                        // parent.
                        field_22787.method_1507(new StoreScreen(this)); });
            return;
        }
        if (!WorldHosting.canHost()) return;
        // The label reads "Working..." while a job is pending. The button is primary only while
        // not hosting. hosting is captured from this frame, so the click stops or starts based on
        // what was drawn.
        pill(context, x + w - 124, y + 22, 110, 22, working ? "Working..." : (hosting ? "Stop hosting" : "Open world"),
                !hosting, mouseX, mouseY, dt,
                () -> run(hosting ? "Closing..." : "Opening your world...",
                        done -> { if (hosting) WorldHosting.stop(done); else WorldHosting.start(friendsCanJoin, visibility, done); }));
        // 74 is the 64-pixel hero plus a 10-pixel gap.
        y += 74;

        // Before hosting, these choices stay local and are sent with start. No scroll region
        // exists here, and the wheel handler ignores this state.
        if (!hosting) {
            y = toggleRow(context, x, y, w, "All my Velo friends may join", "Off: only the people you invite", friendsCanJoin,
                    mouseX, mouseY, dt, () -> friendsCanJoin = !friendsCanJoin);
            segmented(context, x, y, w, "WHO CAN FIND IT",
                    new String[][]{{"friends","Friends only"},{"request","Public - they ask"},{"public","Public - anyone joins"}},
                    visibility, mouseX, mouseY, dt, v -> visibility = v);
            return;
        }

        contentTop = y;
        contentEnd = contentBottom();
        context.method_44379(x - 4, contentTop, x + w + 6, contentEnd);
        clipTop = contentTop;
        clipBottom = contentEnd;
        int sy = y - (int) Math.round(scroll);
        int start = sy;

        // ---- Settings --------------------------------------------------------
        boolean canJoin = hosted != null && hosted.friendsCanJoin();
        sy = toggleRow(context, x, sy, w, "All my Velo friends may join", "Off: only people you invite or let in", canJoin,
                mouseX, mouseY, dt, () -> run("Saving...", done -> WorldHosting.setFriendsCanJoin(!canJoin, done)));
        sy = segmented(context, x, sy, w, "WHO CAN FIND IT",
                new String[][]{{"friends","Friends only"},{"request","Public - they ask"},{"public","Public - anyone joins"}},
                hosted == null ? "friends" : hosted.visibility(), mouseX, mouseY, dt,
                value -> run("Saving...", done -> WorldHosting.setVisibility(value, done)));
        // Defaults to 10 when the hosted state is unknown. If the value matches no option, no
        // segment is selected and the knob shrinks away.
        int max = hosted == null ? 10 : hosted.maxPlayers();
        sy = segmented(context, x, sy, w, "MAX GUESTS",
                new String[][]{{"2","2"},{"4","4"},{"6","6"},{"8","8"},{"10","10"}},
                String.valueOf(max), mouseX, mouseY, dt,
                value -> run("Saving...", done -> WorldHosting.setMaxPlayers(Integer.parseInt(value), done)));

        // ---- Join code -------------------------------------------------------
        sy = section(context, "JOIN CODE - SHARE IT ANYWHERE, THEY KNOCK, YOU LET THEM IN", x, sy, null);
        // A null code means codes are off.
        String code = hosted == null ? null : hosted.code();
        heroCard(context, x, sy, w, 40, MenuKit.accent());
        if (code != null) {
            // The stored code has no prefix. "VELO-" is added both for display and for the copied
            // text.
            MenuKit.text(context, field_22793, MenuKit.displayLg("VELO-" + code), x + 14, sy + 12, 0xFFEDE6E6);
            pill(context, x + w - 214, sy + 10, 66, 20, "Copy", true, mouseX, mouseY, dt,
                    () -> { class_310.method_1551().field_1774.method_1455("VELO-" + code); say("Code copied", true); });
            pill(context, x + w - 142, sy + 10, 62, 20, "New", false, mouseX, mouseY, dt,
                    () -> run("New code...", done -> WorldHosting.code(true, done)));
            pill(context, x + w - 74, sy + 10, 62, 20, "Off", false, mouseX, mouseY, dt,
                    () -> run("Turning codes off...", done -> WorldHosting.code(false, done)));
        } else {
            MenuKit.text(context, field_22793, MenuKit.ui("Codes are off - nobody can knock."), x + 14, sy + 16, 0xFFB3A8A9);
            pill(context, x + w - 124, sy + 10, 110, 20, "Make a code", true, mouseX, mouseY, dt,
                    () -> run("Making a code...", done -> WorldHosting.code(true, done)));
        }
        sy += 48;

        // ---- Knocks ----------------------------------------------------------
        List<WorldHosting.Knock> knocks = WorldHosting.knocks();
        // The whole section is skipped when nobody is knocking.
        if (!knocks.isEmpty()) {
            sy = section(context, "WANT TO JOIN \u00b7 " + knocks.size(), x, sy, null);
            for (WorldHosting.Knock knock : knocks) {
                // Knock rows slide in 10 pixels, using the same shared card counter.
                int h = 34, cy = sy + Math.round((1f - entrance(cardIndex++)) * 10f);
                VeloDraw.fillRounded(context, x, cy, w, h, 9, 0x2AE0262E);
                VeloDraw.strokeRounded(context, x, cy, w, h, 9, (MenuKit.accent() & 0xFFFFFF) | 0x80000000);
                PlayerHeads.draw(context, null, knock.username(), x + 8, cy + 7, 20);
                MenuKit.text(context, field_22793, MenuKit.uiBold(knock.username()), x + 36, cy + 13, 0xFFEDE6E6);
                pill(context, x + w - 156, cy + 7, 72, 20, "Let in", true, mouseX, mouseY, dt,
                        () -> run("Letting in...", done -> WorldHosting.accept(knock, done)));
                // Decline does not go through run, so it shows no status and ignores the busy
                // flag.
                pill(context, x + w - 78, cy + 7, 70, 20, "Decline", false, mouseX, mouseY, dt,
                        () -> WorldHosting.decline(knock));
                sy += h + 6;
            }
            sy += 4;
        }

        // ---- In your world: joined players (not you) + admin actions ---------
        String self = field_22787.field_1724 == null ? "" : field_22787.field_1724.method_7334().name();
        // The host's own name is left out. self is empty when there is no player object.
        List<String> players = WorldHosting.players().stream().filter(p -> !p.equals(self)).toList();
        sy = section(context, "IN YOUR WORLD \u00b7 " + players.size(), x, sy, null);
        if (players.isEmpty())
            sy = emptyLine(context, x, sy, w, "Nobody yet - invite someone below or share the code.");
        for (String player : players) {
            int h = 34, cy = sy + Math.round((1f - entrance(cardIndex++)) * 10f);
            boolean hot = visible(mouseX, mouseY, x, cy, w, h);
            float hv = ease("pl:" + player, hot, dt);
            VeloDraw.fillRounded(context, x, cy, w, h, 9,
                    VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF131318, 0xFF18181E, hv), VeloAnim.lerpArgb(0x12FFFFFF, 0x22FFFFFF, hv)));
            VeloDraw.strokeRounded(context, x, cy, w, h, 9, 0x17FFFFFF);
            PlayerHeads.draw(context, null, player, x + 8, cy + 7, 20);
            MenuKit.text(context, field_22793, MenuKit.uiBold(player), x + 36, cy + 13, 0xFFEDE6E6);
            // Each pair holds the pill label (index 0) and the action id passed to playerAction
            // (index 1).
            String[][] actions = {{"Op","op"},{"Deop","deop"},{"Survival","survival"},{"Creative","creative"},
                    {"Spectator","spectator"},{"TP here","tp-here"},{"Go to","tp-to"},{"Kick","kick"}};
            int ax = x + w - 8;
            // Pills are placed right to left starting from Kick. The loop stops as soon as the
            // next pill would overlap the name, so narrow rows lose Op, Deop and so on first.
            for (int i = actions.length - 1; i >= 0; i--) {
                String[] a = actions[i];
                int aw = field_22793.method_1727(a[0]) + 14;
                ax -= aw + 4;
                if (ax < x + 40 + field_22793.method_1727(player)) break;
                // Unlike most actions, player actions bypass run and report success with say
                // immediately.
                pill(context, ax, cy + 8, aw, 18, a[0], false, mouseX, mouseY, dt,
                        () -> { WorldHosting.playerAction(player, a[1]); say(a[0] + " - " + player, true); });
            }
            sy += h + 6;
        }
        sy += 4;

        // ---- Invites ---------------------------------------------------------
        sy = section(context, "INVITE", x, sy, null);
        pill(context, x, sy, 130, 22, "Invite my party", false, mouseX, mouseY, dt,
                () -> run("Inviting your party...", WorldHosting::inviteParty));
        sy += 30;
        // When there is no snapshot, the friend chips are skipped and only the party button shows.
        SocialClient.State state = SocialClient.snapshot();
        // Each allowed entry holds a uuid at index 0 and a name at index 1. Only the uuids are
        // compared here.
        List<String> allowed = hosted == null ? List.of()
                : hosted.allowed().stream().map(m -> m[0]).toList();
        if (state != null) {
            int fx = x;
            // Online friends sort first, and at most 18 are shown.
            for (SocialClient.Friend friend : state.friends.stream()
                    .sorted((a, b) -> Boolean.compare(b.online, a.online)).limit(18).toList()) {
                boolean invited = allowed.contains(friend.uuid);
                String label = friend.username + (invited ? "  \u2713" : "");
                int fw = field_22793.method_1727(label) + 36;
                // Chips wrap to a new 28-pixel line when the next one would pass the right edge.
                if (fx + fw > x + w) { fx = x; sy += 28; }
                String key = "inv:" + friend.uuid;
                boolean hot = visible(mouseX, mouseY, fx, sy, fw, 22);
                float hv = ease(key, hot, dt);
                VeloDraw.fillRounded(context, fx, sy, fw, 22, 11,
                        invited ? 0x223DDC97 : VeloAnim.lerpArgb(0x0AFFFFFF, 0x1EFFFFFF, hv));
                VeloDraw.strokeRounded(context, fx, sy, fw, 22, 11,
                        invited ? 0x663DDC97 : VeloAnim.lerpArgb(0x17FFFFFF, MenuKit.accent(), hv));
                PlayerHeads.draw(context, friend.uuid, friend.username, fx + 4, sy + 4, 14);
                if (friend.online) VeloDraw.fillCircle(context, fx + 17, sy + 17, 2.5f, 0xFF3DDC97);
                MenuKit.text(context, field_22793, MenuKit.ui(label), fx + 24, sy + 7, invited ? 0xFF3DDC97 : 0xFFEDE6E6);
                // Clicking an already-invited friend only confirms; it sends nothing.
                hit(fx, sy, fw, 22, invited ? () -> say(friend.username + " is invited", true)
                        : () -> run("Inviting " + friend.username + "...", done -> WorldHosting.invite(friend.uuid, done)));
                fx += fw + 6;
            }
            // Leaves room for the last chip line plus a gap.
            sy += 32;
        }

        // ---- Allowlist -------------------------------------------------------
        if (hosted != null && !hosted.allowed().isEmpty()) {
            // Each allowed member gets a 28-pixel row with a 4-pixel gap.
            sy = section(context, "ALLOWED", x, sy, null);
            for (String[] member : hosted.allowed()) {
                VeloDraw.fillRounded(context, x, sy, w, 28, 8, VeloStyle.glassOr(0xFF131318, 0x12FFFFFF));
                PlayerHeads.draw(context, member[0], member[1], x + 7, sy + 6, 16);
                MenuKit.text(context, field_22793, MenuKit.ui(member[1]), x + 30, sy + 10, 0xFFEDE6E6);
                pill(context, x + w - 140, sy + 4, 66, 20, "Remove", false, mouseX, mouseY, dt,
                        () -> run("Removing...", done -> WorldHosting.remove(member[0], member[1], false, done)));
                pill(context, x + w - 70, sy + 4, 64, 20, "Ban", false, mouseX, mouseY, dt,
                        () -> run("Banning...", done -> WorldHosting.remove(member[0], member[1], true, done)));
                sy += 32;
            }
            sy += 4;
        }

        // ---- Rules: toggles and choices, never commands -----------------------
        sy = section(context, "WORLD RULES", x, sy, null);
        String[][] toggles = {{"keepInventory","Keep inventory"},{"pvp","PvP"},{"sleep","One player sleeps for all"},
                {"mobGriefing","Mob griefing"},{"daylight","Day/night cycle"}};
        // Two columns share the width, with an 8-pixel gutter.
        int colW = (w - 8) / 2;
        for (int i = 0; i < toggles.length; i++) {
            String[] t = toggles[i];
            // Rule values are stored as strings, so "true" parses to on and anything else to off.
            boolean on = Boolean.parseBoolean(rules.get(t[0]));
            int tx = x + (i % 2) * (colW + 8), ty = sy + (i / 2) * 32;
            float knob = ease("rule:" + t[0], on, dt);
            VeloDraw.fillRounded(context, tx, ty, colW, 26, 8, VeloStyle.glassOr(0xFF131318, 0x12FFFFFF));
            MenuKit.text(context, field_22793, MenuKit.ui(t[1]), tx + 10, ty + 9, 0xFFEDE6E6);
            MenuKit.toggle(context, tx + colW - 26, ty + 8, knob);
            // The local map flips immediately, so the toggle moves before any reply.
            // WorldHosting.rule sends the new value.
            hit(tx, ty, colW, 26, () -> { rules.put(t[0], String.valueOf(!on)); WorldHosting.rule(t[0], String.valueOf(!on)); });
        }
        // Rows are counted by ceiling division: 5 toggles make 3 rows, which is 96 pixels plus 4.
        sy += ((toggles.length + 1) / 2) * 32 + 4;
        sy = segmented(context, x, sy, w, "DIFFICULTY",
                new String[][]{{"peaceful","Peaceful"},{"easy","Easy"},{"normal","Normal"},{"hard","Hard"}},
                rules.get("difficulty"), mouseX, mouseY, dt,
                v -> { rules.put("difficulty", v); WorldHosting.rule("difficulty", v); });

        // ---- Backup line ------------------------------------------------------
        MenuKit.text(context, field_22793, MenuKit.small("BACKUPS: .velo-client/world-backups (the newest 5 per world)"), x + 2, sy, 0xFF8E8384);
        sy += 16;

        context.method_44380();
        clipBottom = 0;
        clampScroll(sy - start);
    }

    /**
     * Holds only these defaults plus the changes made from this screen. No code here reads the
     * world's actual rules.
     */
    private final Map<String, String> rules = new HashMap<>(Map.of(
            "keepInventory", "false", "pvp", "true", "sleep", "false",
            "mobGriefing", "true", "daylight", "true", "difficulty", "normal"));

    // ---- primitives ----------------------------------------------------------

    private float entrance(int index) {
        // Cards are staggered by 35 ms each and slide over 320 ms. For card 2 at 200 ms, t = (200
        // - 70) / 320 ≈ 0.41, giving an entrance of 1 - 0.59³ ≈ 0.79.
        float t = Math.max(0f, Math.min(1f, (((System.nanoTime() - tabOpenedAt) / 1_000_000f) - index * 35f) / 320f));
        // The cubic ease-out moves fast at first and settles gently.
        return 1f - (float) Math.pow(1f - t, 3);
    }

    private float ease(String key, boolean target, float dt) {
        // A key seen for the first time starts at its target, so a widget does not animate when it
        // first appears.
        float value = VeloAnim.step(hover.getOrDefault(key, target ? 1f : 0f), target ? 1f : 0f, dt * 10f);
        hover.put(key, value);
        return value;
    }

    private void clampScroll(int height) {
        // The allowed overflow includes 8 pixels of bottom padding. For example, 600 pixels of
        // content in a 400-pixel region gives a maximum of 208.
        double max = Math.max(0, height - (contentEnd - contentTop) + 8);
        scrollTarget = Math.max(0, Math.min(max, scrollTarget));
        scroll = Math.max(0, Math.min(max, scroll));
    }

    private boolean visible(int mouseX, int mouseY, int x, int y, int w, int h) {
        // While a clip is active, the pointer must also be inside the clip band to count as
        // hovering.
        return MenuKit.inside(mouseX, mouseY, x, y, w, h)
                && (clipBottom <= 0 || (mouseY >= clipTop && mouseY < clipBottom));
    }

    private void heroCard(class_332 context, int x, int y, int w, int h, int accent) {
        if (!VeloStyle.glass()) VeloDraw.shadow(context, x, y, w, h, 12, 14, 4, 0x45000000);
        // Glass style uses translucent white fills. Otherwise the gradient runs from a faint
        // accent tint to near-opaque dark.
        VeloDraw.fillRoundedGradient(context, x, y, w, h, 12, VeloStyle.glassOr((accent & 0xFFFFFF) | 0x2A000000, 0x1FFFFFFF),
                VeloStyle.glassOr(0xF2121217, 0x10FFFFFF));
        VeloDraw.strokeRounded(context, x, y, w, h, 12, (accent & 0xFFFFFF) | 0x55000000);
    }

    /** A breathing green dot marking something live. */
    private void livePulse(class_332 context, int cx, int cy) {
        // The sine period is 2π × 0.35 s, about 2.2 s. The halo is largest when it is faintest.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 350_000_000.0);
        VeloDraw.fillCircle(context, cx, cy, 2.5f + pulse * 2f, (Math.round(0x46 * (1f - pulse)) << 24) | 0x3DDC97);
        VeloDraw.fillCircle(context, cx, cy, 2.5f, 0xFF3DDC97);
    }

    private int chip(class_332 context, int x, int y, String text, int fill, int color) {
        class_2561 label = MenuKit.small(text.toUpperCase(Locale.ROOT));
        // The chip is 10 pixels wider than its label, and the width is returned so callers can
        // chain chips.
        int w = field_22793.method_27525(label) + 10;
        VeloDraw.fillRounded(context, x, y, w, 10, 5, fill);
        MenuKit.text(context, field_22793, label, x + 5, y + 2, color);
        return w;
    }

    private int emptyLine(class_332 context, int x, int y, int w, String text) {
        VeloDraw.fillRounded(context, x, y, w, 30, 9, 0x0CFFFFFF);
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(text), w - 24), x + 12, y + 11, 0xFF8E8384);
        // A 30-pixel box plus an 8-pixel gap.
        return y + 38;
    }

    private int section(class_332 context, String title, int x, int y, Runnable refresh) {
        VeloDraw.fillRounded(context, x, y + 4, 3, 8, 1.5f, MenuKit.accent());
        MenuKit.text(context, field_22793, MenuKit.small(title), x + 8, y + 5, 0xFF8E8384);
        if (refresh != null) {
            // The REFRESH link sits 64 pixels left of the content's right edge. Its click
            // rectangle is slightly larger than the text.
            int rx = x + contentWidth() - 64;
            MenuKit.icon(context, "reset", rx, y + 3, 10, 0xFF8E8384);
            MenuKit.text(context, field_22793, MenuKit.small("REFRESH"), rx + 14, y + 5, 0xFF8E8384);
            hit(rx - 2, y, 66, 16, refresh);
        }
        return y + 20;
    }

    private int segmented(class_332 context, int x, int y, int w, String title, String[][] options,
                          String current, int mouseX, int mouseY, float dt, Consumer<String> pick) {
        MenuKit.text(context, field_22793, MenuKit.small(title), x + 2, y + 8, 0xFF8E8384);
        // Segments start 110 pixels right of x, leaving room for the title. Each segment's width
        // is its label plus 22.
        int sx = x + 110, total = 0;
        for (String[] o : options) total += field_22793.method_1727(o[1]) + 22;
        VeloDraw.fillRounded(context, sx, y, total + 4, 24, 12, VeloStyle.glassOr(0xFF101014, 0x47000000));
        VeloDraw.strokeRounded(context, sx, y, total + 4, 24, 12, 0x17FFFFFF);
        int ox = sx + 2;
        float targetX = ox, targetW = 0;
        for (String[] o : options) {
            int ow = field_22793.method_1727(o[1]) + 22;
            // If current matches no option, targetW stays 0 and the knob is hidden once it shrinks
            // to 1 pixel or less.
            if (o[0].equals(current)) { targetX = ox; targetW = ow; }
            ox += ow;
        }
        // One knob that glides between selections instead of options popping apart
        // when the pick changes.
        String key = "seg:" + title;
        // Knob position and width share the hover map. The first frame starts at the target, so
        // there is no slide on first show.
        float knobX = hover.getOrDefault(key + ":x", targetX);
        float knobW = hover.getOrDefault(key + ":w", targetW);
        knobX = VeloAnim.step(knobX, targetX, dt * 12f);
        knobW = VeloAnim.step(knobW, targetW, dt * 12f);
        hover.put(key + ":x", knobX);
        hover.put(key + ":w", knobW);
        if (knobW > 1f) VeloDraw.fillRounded(context, knobX, y + 2, knobW, 20f, 10f, MenuKit.accent());
        ox = sx + 2;
        for (String[] opt : options) {
            int ow = field_22793.method_1727(opt[1]) + 22;
            boolean selected = opt[0].equals(current);
            boolean hot = visible(mouseX, mouseY, ox, y, ow, 24);
            MenuKit.text(context, field_22793, MenuKit.uiBold(opt[1]), ox + 11, y + 8,
                    selected ? MenuKit.onAccent() : (hot ? 0xFFEDE6E6 : 0xFFB3A8A9));
            hit(ox, y, ow, 24, () -> pick.accept(opt[0]));
            ox += ow;
        }
        return y + 32;
    }

    private int toggleRow(class_332 context, int x, int y, int w, String title, String sub, boolean on,
                          int mouseX, int mouseY, float dt, Runnable toggle) {
        // The hover and knob states are keyed by title, so two rows with the same title would
        // share them.
        boolean hot = visible(mouseX, mouseY, x, y, w, 36);
        float hv = ease("toggle:" + title, hot, dt);
        float knob = ease("knob:" + title, on, dt);
        VeloDraw.fillRounded(context, x, y, w, 36, 10,
                VeloStyle.glassOr(VeloAnim.lerpArgb(0xFF131318, 0xFF18181E, hv), VeloAnim.lerpArgb(0x12FFFFFF, 0x22FFFFFF, hv)));
        VeloDraw.strokeRounded(context, x, y, w, 36, 10, 0x17FFFFFF);
        MenuKit.text(context, field_22793, MenuKit.uiBold(title), x + 12, y + 8, 0xFFEDE6E6);
        MenuKit.text(context, field_22793, MenuKit.small(sub), x + 12, y + 21, 0xFF8E8384);
        MenuKit.toggle(context, x + w - 30, y + 14, knob);
        hit(x, y, w, 36, toggle);
        return y + 44;
    }

    private void pill(class_332 context, int x, int y, int w, int h, String label, boolean primary,
                      int mouseX, int mouseY, float dt, Runnable action) {
        boolean hot = visible(mouseX, mouseY, x, y, w, h);
        // The key includes x and the unscrolled y, so hover stays with a pill while scrolling.
        // Equal labels at different places keep separate states.
        float hv = ease("pill:" + label + ":" + x + ":" + (y - (int) Math.round(scroll)), hot, dt);
        // The pill lifts by at most 1 pixel on hover.
        int lift = Math.round(hv);
        if (primary) {
            VeloDraw.shadow(context, x, y - lift, w, h, h / 2, 6 + Math.round(hv * 4), 2,
                    (MenuKit.accent() & 0xFFFFFF) | (Math.round(0x40 + hv * 0x40) << 24));
            VeloDraw.fillRounded(context, x, y - lift, w, h, h / 2f, VeloAnim.lerpArgb(MenuKit.accent(), 0xFFFFFFFF, hv * 0.12f));
        } else {
            VeloDraw.fillRounded(context, x, y - lift, w, h, h / 2f, VeloAnim.lerpArgb(0x0AFFFFFF, 0x1EFFFFFF, hv));
            VeloDraw.strokeRounded(context, x, y - lift, w, h, h / 2, VeloAnim.lerpArgb(0x17FFFFFF, 0x45FFFFFF, hv));
        }
        class_2561 text = MenuKit.uiBold(label);
        // The label is centred, but never starts closer than 3 pixels to the pill's left edge.
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, text, w - 6),
                x + Math.max(3, (w - field_22793.method_27525(text)) / 2), y - lift + (h - 8) / 2,
                primary ? MenuKit.onAccent() : 0xFFEDE6E6);
        hit(x, y, w, h, action);
    }

    private void hit(int x, int y, int w, int h, Runnable action) {
        // Clipped-away rows/pills are never clickable: only the part inside the
        // scroll clip registers a hit.
        if (clipBottom > 0) {
            // The rectangle is trimmed to the clip band. For example, a row at y = 90, h = 34 with
            // clipTop 100 registers from 100 to 124, and nothing registers when no part is inside.
            int top = Math.max(y, clipTop), bottom = Math.min(y + h, clipBottom);
            if (bottom > top) hits.add(0, new Hit(x, top, w, bottom - top, action));
            return;
        }
        hits.add(0, new Hit(x, y, w, h, action));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubleClick) {
        // Iterates over a copy so the list can change while an action runs. The first matching
        // rectangle consumes the click; otherwise the click goes on to the normal widgets, such as
        // the code field.
        for (Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubleClick);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolls only where a scroll region exists and only below contentTop, 36 pixels per wheel
        // step. The next frame's clampScroll keeps the target in range.
        if ((joinTab || WorldHosting.hosting()) && mouseY >= contentTop) {
            scrollTarget -= verticalAmount * 36.0;
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
}
