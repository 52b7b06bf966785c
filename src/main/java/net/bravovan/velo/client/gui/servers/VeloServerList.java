/*
 * Builds and draws a scrolling card list of servers in four sections, and turns clicks into
 * selecting, joining, starring or folding. Each frame the render pass copies vanilla's list
 * bounds, rebuilds the rows from the screen's servers, the partner feed and ServerPrefs, clamps
 * the scroll and draws only the rows in view. The click handler walks the same rows with the same
 * offsets, so it acts on the layout of the last frame drawn. Selection is held as a raw entry
 * object and pushed back to the screen through ServerCompat, while detached partners and favicon
 * textures are static and outlive any one list.
 */
package net.bravovan.velo.client.gui.servers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.AnimatedCapeAsset;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hosting.WorldHosting;
import net.bravovan.velo.client.sound.VeloUiSounds;

/**
 * The card list Velo puts in place of the vanilla server list: discover (partners), favourites, LAN worlds,
 * and all servers. Each section has a header with a chevron, the name, a count and a rule.
 */
@Environment(EnvType.CLIENT)
public final class VeloServerList extends class_339
{
    /* section ids, also the keys of the collapse state */
    private static final String DISCOVER = "discover", FAVOURITES = "favourites", ALL = "all", LAN = "lan";

    /**
     * Rows step by CARD_H + 5, so each card takes 47 pixels of content height.
     */
    private static final int CARD_H  = 42; // icons are 32
    private static final int HEADER_H = 22;
    /**
     * Spacing after a section: a folded one adds GAP, an open one adds GAP - 1 because its last
     * card already carries 5 pixels. Example: a header and one card give 22 + 47 + 4 = 73.
     */
    private static final int GAP     = 5;

    /**
     * Used for every LAN world and for servers whose favicon is absent or can't be decoded.
     */
    private static final class_2960 UNKNOWN = class_2960.method_60655("minecraft", "textures/misc/unknown_server.png");

    /** Partners that aren't in the user's own list, kept across list instances. */
    private static final Map<String, ServerCompat.Server> DETACHED = new LinkedHashMap<>();

    private final class_437 screen;
    /**
     * While this widget's height is positive, the render pass copies its y and height onto this
     * list.
     */
    private final class_339 vanilla;
    /**
     * Refilled on every render; the click handler reads what the last render left, so it is empty
     * until the first frame.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Maps a partner's raw entry to the feed's name; being a key also marks a card as a partner in
     * any section, so a partner also shown under favourites or all servers keeps its tag.
     */
    private final Map<Object, String> titles = new HashMap<>();

    /** Re-find the selected entry among the screen's current servers; clears the selection if it's gone. */
    void reselect()
    {
        // Identity comparison: a matching address is not enough, the same entry object must still
        // be among the screen's servers.
        for (ServerCompat.Server s : ServerCompat.servers(this.screen))
        {
            if (s.raw() == this.selected) { ServerCompat.select(this.screen, s); return; }
        }
        // Clearing both sides keeps this list and the screen agreeing that nothing is chosen.
        this.selected = null;
        ServerCompat.select(this.screen, null);
    }

    /**
     * Pixels scrolled from the top; the wheel may push it out of range, and the next render clamps
     * it to 0..maxScroll.
     */
    private double scroll;
    /**
     * Total height of all rows as laid out by build, before the 4 pixel top inset used when
     * drawing.
     */
    private int contentH;

    /** The selected card, stored as its raw entry. */
    private Object selected;
    /**
     * Time and raw entry of the previous card click, shared by server and LAN cards; a second
     * click on the same entry within 350 ms counts as a double click.
     */
    private long lastClickAt;
    private Object lastClickOn;

    /**
     * Start time for both the backdrop and the staggered entry animation of rows.
     */
    private final long openedAt = System.nanoTime();

    public VeloServerList(class_437 screen, class_339 vanilla, int x, int y, int width, int height)
    {
        super(x, y, width, height, class_2561.method_43471("multiplayer.title"));
        this.screen = screen;
        this.vanilla = vanilla;
        /* detached partners are pinged afresh every time the list opens */
        for (ServerCompat.Server s : DETACHED.values()) ServerCompat.resetPing(s);
    }

    /* cards are centred in the widget */
    private int cardX() { return this.method_46426() + (this.method_25368() - this.cardW()) / 2; }

    /**
     * Widget width less 24 pixels of margin, capped at 460; cardX centres it. Example: width 854
     * gives 460 and an x offset of 197, width 300 gives 276.
     */
    private int cardW()
    {
        return Math.min(this.method_25368() - 24, 460);
    }

    /** One row of the built list. Without a server or LAN world it is a header or an empty-section note. */
    @Environment(EnvType.CLIENT)
    private record Row(String section, ServerCompat.Server server, boolean partner, String note, int y, int h, String title, ServerCompat.Lan lan) {}

    /**
     * Name and address copied out of the hosting feed, so the built-in partner can be added as the
     * same type.
     */
    @Environment(EnvType.CLIENT)
    private record Partner(String name, String address) {}

    /**
     * Built fresh on each call; the address check ignores case, and a missing built-in partner is
     * inserted at index 0, so it leads the discover section.
     */
    private static List<Partner> partners()
    {
        List<Partner> out = new ArrayList<>();
        for (WorldHosting.Partner p : WorldHosting.partnersCached()) out.add(new Partner(p.name(), p.address()));
        /* the built-in partner is always listed, first, when the feed doesn't carry it */
        if (out.stream().noneMatch(pt -> pt.address.equalsIgnoreCase("harbor.example")))
        {
            out.add(0, new Partner("Harbor", "harbor.example"));
        }
        return out;
    }

    /**
     * Lays out every row with a y relative to the top of the content, in a fixed order: discover,
     * favourites, LAN, all servers. Titles is cleared and refilled before the first section call
     * because section reads it to tag partners.
     */
    private void build()
    {
        this.rows.clear();
        List<ServerCompat.Server> all = ServerCompat.servers(this.screen);

        Map<String, ServerCompat.Server> byAddress = new HashMap<>();
        // putIfAbsent keeps the first server when two share an address ignoring case, so a partner
        // maps to the earliest such entry.
        for (ServerCompat.Server s : all) byAddress.putIfAbsent(s.address().toLowerCase(Locale.ROOT), s);

        int y = 0;

        /* Partners come first, using the user's own entry when the address matches. */
        List<ServerCompat.Server> discover = new ArrayList<>();
        this.titles.clear();
        for (Partner p : partners())
        {
            ServerCompat.Server s = byAddress.get(p.address.toLowerCase(Locale.ROOT));
            // A partner missing from the user's list gets a detached entry keyed by its lower-case
            // address; computeIfAbsent reuses it across rebuilds and list instances, so its ping
            // state and its identity for selection carry over.
            if (s == null) s = DETACHED.computeIfAbsent(p.address.toLowerCase(Locale.ROOT), k -> ServerCompat.detached(p.name, p.address));
            discover.add(s);
            // If one entry matched two partners, the later partner's name wins.
            this.titles.put(s.raw(), p.name);
        }
        y = this.section(DISCOVER, discover, true, y, null);

        // The stream's toList result is unmodifiable, so it is copied into an ArrayList before
        // detached favourites are appended.
        List<ServerCompat.Server> favourites = new ArrayList<>(all.stream().filter(s -> ServerPrefs.favourite(s.address())).toList());
        // Starred detached partners join favourites too, compared by identity so an entry already
        // kept is not listed twice.
        for (ServerCompat.Server s : discover) if (ServerPrefs.favourite(s.address()) && favourites.stream().noneMatch(kept -> kept.raw() == s.raw())) favourites.add(s);
        y = this.section(FAVOURITES, favourites, false, y, "Star a server to pin it here");

        // Unlike the other sections, LAN disappears entirely, header included, when no LAN worlds
        // are found.
        y = this.lanSection(ServerCompat.lan(this.screen), y);
        y = this.section(ALL, all, false, y, "No servers yet - add one below");

        this.contentH = y;
    }

    /**
     * Adds a header whose note is the item count, then, unless folded, an empty note or one card
     * per server, and returns where the next section starts. Example: open with two servers from y
     * 0 gives 22 + 2 * 47 + 4 = 120; folded gives 22 + 5 = 27.
     */
    private int section(String id, List<ServerCompat.Server> list, boolean partner, int y, String empty)
    {
        // A header is told apart from a note only by a null server and h == HEADER_H, so a note
        // must not use that height.
        this.rows.add(new Row(id, null, false, String.valueOf(list.size()), y, HEADER_H, null, null));
        y += HEADER_H;
        // A folded section keeps its header and count but shows no rows.
        if (ServerPrefs.collapsed(id)) return y + GAP;

        // A section given a null empty text shows only its header when it has no servers.
        if (list.isEmpty() && empty != null)
        {
            this.rows.add(new Row(id, null, false, empty, y, 20, null, null));
            // The note is 20 high but advances 25, giving it the same 5 pixel spacing as cards.
            y += 25;
        }

        for (ServerCompat.Server s : list)
        {
            // In discover every card is a partner; elsewhere a card is one if its entry came from
            // the partner feed.
            boolean isPartner = partner || this.titles.containsKey(s.raw());
            this.rows.add(new Row(id, s, isPartner, null, y, CARD_H, this.titles.get(s.raw()), null));
            y += CARD_H + 5;
        }
        return y + GAP - 1;
    }

    /**
     * Same layout rules as section, but rows carry the Lan value in place of a server and there is
     * no empty note.
     */
    private int lanSection(List<ServerCompat.Lan> list, int y)
    {
        if (list.isEmpty()) return y;
        this.rows.add(new Row(LAN, null, false, String.valueOf(list.size()), y, HEADER_H, null, null));
        y += HEADER_H;
        if (ServerPrefs.collapsed(LAN)) return y + GAP;

        for (ServerCompat.Lan lan : list)
        {
            this.rows.add(new Row(LAN, null, false, null, y, CARD_H, null, lan));
            y += CARD_H + 5;
        }
        return y + GAP - 1;
    }

    /**
     * The rows are rebuilt every frame, so a favourite or fold toggled by a click shows on the
     * next frame with no other refresh.
     */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta)
    {
        /* follow vanilla's list bounds while it has a size */
        if (this.vanilla.method_25364() > 0)
        {
            // Takes vanilla's y and height but spans the full screen width; when vanilla reports
            // zero height the last copied bounds stay.
            this.method_46419(this.vanilla.method_46427());
            this.method_53533(this.vanilla.method_25364());
            this.method_25358(this.screen.field_22789);
        }

        /* backdrop first, then the cards */
        ListLook.background(context, this.screen.field_22789, this.screen.field_22790, this.openedAt);

        this.build();
        // The 8 pixels cover the 4 pixel top inset plus matching room below the last row. Example:
        // content 500 in a 300 high widget gives maxScroll 208.
        int maxScroll = Math.max(0, this.contentH - this.method_25364() + 8);
        // Clamping here, not in the wheel handler, also corrects the scroll after content shrinks,
        // such as when a section is folded.
        this.scroll = Math.max(0.0, Math.min(maxScroll, this.scroll));

        class_327 textRenderer = class_310.method_1551().field_1772;
        int x = this.cardX(), w = this.cardW(), top = this.method_46427();

        // Clips drawing to the widget so partly visible rows are cut at the list edges;
        // method_44380 after the loop ends the clip.
        context.method_44379(this.method_46426(), top, this.method_46426() + this.method_25368(), top + this.method_25364());
        // Hover needs the cursor inside the list vertically, so clipped parts of a row don't
        // highlight.
        boolean inside = mouseY >= top && mouseY < top + this.method_25364();

        int i = 0;
        for (Row row : this.rows)
        {
            // Same position formula as the click handler; the two must stay in step or clicks land
            // on the wrong row.
            int y = top + 4 + row.y - (int) this.scroll;
            // Skipped rows don't advance i, so the entry stagger counts only visible rows.
            if (y + row.h < top || y > top + this.method_25364()) continue;

            float p = ListLook.enter(this.openedAt, i++);
            ListLook.pushEnter(context, p, x, y, w, row.h);

            boolean hovered = inside && mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + row.h;

            /* Cards only answer the cursor once their entry animation has finished. */
            if (row.lan != null) this.drawLan(context, textRenderer, row.lan, x, y, w, hovered && p >= 1.0F);
            else if (row.server == null && row.h == HEADER_H) this.drawHeader(context, textRenderer, row, x, y, w, hovered);
            else if (row.server == null)
            {
                // A row with no server and a height other than HEADER_H is the empty-section note,
                // whose text is in note.
                MenuKit.text(context, textRenderer, MenuKit.ui(row.note), x + 10, y + 6, 0xFF8E8384);
            }
            else
            {
                // A ping is requested only for cards actually drawn; the callback does nothing
                // because the next frame redraws anyway.
                ServerCompat.pingIfNeeded(this.screen, row.server, () -> {});
                this.drawCard(context, textRenderer, row, x, y, w, mouseX, mouseY, hovered && p >= 1.0F);
            }

            /* pops the transform pushEnter pushed for this row */
            context.method_51448().popMatrix();
        }
        context.method_44380();

        /* scrollbar, only when the content overflows */
        if (maxScroll > 0)
        {
            int areaH = this.method_25364();
            // Thumb height is the visible share of the track, at least 20 pixels. Example: area
            // 300 and maxScroll 208 give 90000 / 508 = 177.
            int barH = Math.max(20, areaH * areaH / (areaH + maxScroll));
            // The thumb travels the area less its own height as scroll goes from 0 to maxScroll;
            // it sits 6 pixels right of the cards.
            int barY = top + (int) ((areaH - barH) * (this.scroll / maxScroll));
            VeloDraw.fillRounded(context, x + w + 6, barY, 3, barH, 1.5F, 0x40FFFFFF);
        }
    }

    /**
     * The chevron points right when folded; label and count are placed by measured width, and a
     * one-pixel rule runs from after the count to the card's right edge.
     */
    private void drawHeader(class_332 context, class_327 textRenderer, Row row, int x, int y, int w, boolean hovered)
    {
        boolean folded = ServerPrefs.collapsed(row.section);
        // Any id not matched here is drawn as ALL SERVERS.
        String title = switch (row.section)
        {
            case DISCOVER -> "DISCOVER";
            case FAVOURITES -> "FAVOURITES";
            case LAN -> "LAN WORLDS";
            default -> "ALL SERVERS";
        };

        int color = hovered ? 0xFFEDE6E6 : 0xFFB3A8A9;
        MenuKit.icon(context, folded ? "d_chev_r" : "d_chev_d", x + 1, y + 8, 8, color);
        class_2561 label = MenuKit.uiBold(title);
        MenuKit.text(context, textRenderer, label, x + 14, y + 8, color);
        int lw = MenuKit.width(textRenderer, label);

        class_2561 count = MenuKit.ui(row.note);
        MenuKit.text(context, textRenderer, count, x + 20 + lw, y + 8, 0xFF8E8384);
        context.method_25294(x + 28 + lw + MenuKit.width(textRenderer, count), y + 12, x + w, y + 13, 0x1AFFFFFF);
    }

    /**
     * Lays a card out from both edges: icon at the left, star at the top right, status and ping
     * bars leftward from the star, and the name gets the width that remains, less room for a
     * partner tag.
     */
    private void drawCard(class_332 context, class_327 textRenderer, Row row, int x, int y, int w, int mouseX, int mouseY, boolean hovered)
    {
        ServerCompat.Server s = row.server;
        // Identity comparison with the raw entry, the form in which selected is stored.
        boolean isSelected = this.selected == s.raw();

        ListLook.card(context, x, y, w, row.h, hovered, isSelected);

        // The left-edge accent strip marks partners and is hidden while selected; the mask keeps
        // the accent's RGB and forces alpha to 0xCC.
        if (!isSelected && row.partner) context.method_25294(x + 1, y + 8, x + 3, y + row.h - 8, (ListLook.accent() & 0xFFFFFF) | 0xCC000000);

        context.method_25302(class_10799.field_56883, this.icon(s), x + 5, y + 5, 0, 0, 32, 32, 32, 32, 32, 32);
        // The hover key is built from the address, so each card keeps its own play-button state.
        ListLook.playButton(context, x + 5, y + 5, MenuKit.hover("play:" + s.address(), hovered));

        int textX = x + 44;
        int right = x + w - 8;

        /* favourite star */
        boolean fav = ServerPrefs.favourite(s.address());
        // This hit box, right - 10 to right + 2 and y + 3 to y + 15, is the one the click handler
        // tests.
        boolean starHover = hovered && mouseX >= right - 10 && mouseX <= right + 2 && mouseY >= y + 3 && mouseY <= y + 15;
        MenuKit.icon(context, fav ? "star_on" : "star", right - 9, y + 4, 10, fav ? 0xFFFFD34D : starHover ? 0xFFEDE6E6 : 0x66FFFFFF);

        /* Status text and ping bars, right-aligned; an incompatible server shows its version instead of players. */
        int statusRight = right - 14;
        ServerCompat.State state = s.state();
        boolean incompatible = state == ServerCompat.State.INCOMPATIBLE;
        class_2561 status = MenuKit.ui(incompatible ? s.version().getString() : s.players().getString());
        int sw = MenuKit.width(textRenderer, status);
        drawPing(context, statusRight - 10, y + 6, state, s.ping());
        MenuKit.text(context, textRenderer, status, statusRight - 14 - sw, y + 6, incompatible ? 0xFFFF6B6E : 0xFFB3A8A9);

        /* the name is fitted into what's left, leaving room for the partner tag */
        int nameMax = statusRight - 20 - sw - textX;
        // Name order: the partner feed's name, then the server's name, then its address when the
        // name is blank.
        String name = row.title != null ? row.title : s.name().isBlank() ? s.address() : s.name();
        class_2561 partnerTag = MenuKit.uiBold("Partner");
        int tagW = MenuKit.width(textRenderer, partnerTag) + 10;
        // The room for the name never drops below 20 pixels. Example: nameMax 150 with a 50 pixel
        // tag leaves 150 - 56 = 94.
        class_2561 nameText = MenuKit.fit(textRenderer, MenuKit.uiBold(name), Math.max(20, nameMax - (row.partner ? tagW + 6 : 0)));
        MenuKit.text(context, textRenderer, nameText, textX, y + 6, 0xFFEDE6E6);

        if (row.partner)
        {
            // The tag follows the fitted name's actual width, not its maximum.
            int tx = textX + MenuKit.width(textRenderer, nameText) + 6;
            VeloDraw.fillRounded(context, tx, y + 4, tagW, 12, 6, (ListLook.accent() & 0xFFFFFF) | 0x47000000);
            MenuKit.text(context, textRenderer, partnerTag, tx + 5, y + 6, 0xFFEDE6E6);
        }

        // Both pinging and waiting show a placeholder in place of the MOTD, in a darker grey.
        boolean waiting = state == ServerCompat.State.PINGING || state == ServerCompat.State.WAITING;
        class_2561 motd = waiting ? class_2561.method_43470("Pinging...") : s.motd();
        // HEADER_H + 30 makes the wrap width w - 52; at most two wrapped lines are drawn.
        List<class_5481> lines = textRenderer.method_1728(motd, w - HEADER_H - 30);
        for (int i = 0; i < Math.min(2, lines.size()); i++)
        {
            context.method_35720(textRenderer, lines.get(i), textX, y + 18 + i * 10, waiting ? 0xFF555555 : 0xFF808080);
        }
    }

    /** A LAN world in the same card style; it has no ping. */
    private void drawLan(class_332 context, class_327 textRenderer, ServerCompat.Lan lan, int x, int y, int w, boolean hovered)
    {
        // Shows as selected when its Lan entry object is the one stored by a click.
        ListLook.card(context, x, y, w, CARD_H, hovered, this.selected == lan.entry());

        context.method_25302(class_10799.field_56883, UNKNOWN, x + 5, y + 5, 0, 0, 32, 32, 32, 32, 32, 32);
        ListLook.playButton(context, x + 5, y + 5, MenuKit.hover("lan:" + lan.address(), hovered));

        int textX = x + 44;
        MenuKit.text(context, textRenderer, MenuKit.uiBold("LAN World"), textX, y + 6, 0xFFEDE6E6);
        context.method_27535(textRenderer, MenuKit.fit(textRenderer, class_2561.method_43470(lan.motd()), w - 54), textX, y + 18, 0xFF808080);
        MenuKit.text(context, textRenderer, MenuKit.ui(lan.address()), textX, y + 29, 0xFF8E8384);
    }

    /** Five bars: the filled count shows the ping, the colour rates it. */
    private static void drawPing(class_332 context, int x, int y, ServerCompat.State state, long ping)
    {
        int bars;
        int color;
        // Offline and incompatible servers show no filled bars, in one shared colour.
        if (state == ServerCompat.State.OFFLINE || state == ServerCompat.State.INCOMPATIBLE)
        {
            bars = 0;
            color = 0xFFE5484D;
        }
        else if (state != ServerCompat.State.ONLINE)
        {
            // Cycles through 0 to 5 filled bars, one step every 150 ms.
            bars = (int) ((System.currentTimeMillis() / 150) % 6); // animated while pinging
            color = 0xFF8E8384;
        }
        else
        {
            // Thresholds in ms: under 150 gives 5 bars, under 300 gives 4, under 600 gives 3,
            // under 1000 gives 2, else 1, and a negative ping 0. Example: 420 ms gives 3.
            bars = ping < 0 ? 0 : ping < 150 ? 5 : ping < 300 ? 4 : ping < 600 ? 3 : ping < 1000 ? 2 : 1;
            // Four or five bars share one colour, three another, and fewer a third.
            color = bars >= 4 ? 0xFF4ADE80 : bars == 3 ? 0xFFFACC15 : 0xFFF97316;
        }
        for (int i = 0; i < 5; i++)
        {
            // Bar heights come out as 2, 3, 5, 6 and 8 pixels, one pixel wide, two apart,
            // bottom-aligned at y + 8.
            int h = 2 + (int) (i * 1.5F);
            context.method_25294(x + i * 2, y + 8 - h, x + i * 2 + 1, y + 8, i < bars ? color : 0x33FFFFFF);
        }
        if (state == ServerCompat.State.OFFLINE)
        {
            context.method_25294(x + 2, y + 3, x + 8, y + 4, color); // a stroke across the bars
        }
    }

    /** A registered favicon texture and the bytes it was made from. */
    @Environment(EnvType.CLIENT)
    private record Icon(byte[] bytes, class_2960 id) {}

    /**
     * Static and keyed by raw entry, so textures persist across list instances and are not
     * registered again each frame.
     */
    private static final Map<Object, Icon> ICONS = new HashMap<>();

    /** The server's favicon as a texture, registered again only when its bytes change; falls back to
     *  vanilla's unknown-server icon when there is none or it can't be read. */
    private static class_2960 icon(ServerCompat.Server s)
    {
        byte[] bytes = s.favicon();
        Icon icon = ICONS.get(s.raw());
        // Without bytes now, a texture made earlier is still returned.
        if (bytes == null) return icon != null ? icon.id : UNKNOWN;
        // Bytes are compared every frame; only changed bytes lead to decoding.
        if (icon != null && Arrays.equals(icon.bytes, bytes)) return icon.id;

        try
        {
            class_1011 image = class_1011.method_49277(bytes);
            // A changed favicon reuses its earlier id so the new texture replaces the old one; a
            // first one gets an id from the entry's identity hash and the address hash in hex.
            class_2960 id = icon != null ? icon.id : class_2960.method_60655("velo-client", "server_icon/" + Integer.toHexString(System.identityHashCode(s.raw())) + "_" + Integer.toHexString(s.address().hashCode()));
            class_310.method_1551().method_1531().method_4616(id, new AnimatedCapeAsset.SmoothTexture(() -> "server icon " + s.address(), image));
            ICONS.put(s.raw(), new Icon(bytes, id));
            return id;
        }
        catch (Exception e)
        {
            // Storing the failing bytes with UNKNOWN stops decoding from being retried each frame
            // until the bytes change.
            ICONS.put(s.raw(), new Icon(bytes, UNKNOWN));
            return UNKNOWN;
        }
    }

    /**
     * Walks the last render's rows and acts on the first whose card rectangle holds the click;
     * rows don't overlap, so at most one matches, and clicks between or beside cards do nothing.
     */
    @Override
    public void method_25348(class_11909 click, boolean doubled)
    {
        double mx = click.comp_4798(), my = click.comp_4799();
        int x = this.cardX(), w = this.cardW();

        for (Row row : this.rows)
        {
            int y = this.method_46427() + 4 + row.y - (int) this.scroll;
            if (mx < x || mx >= x + w || my < y || my >= y + row.h) continue;
            // A hit row whose point lies outside the visible area was scrolled out of view, so the
            // click stops here.
            if (my < this.method_46427() || my >= this.method_46427() + this.method_25364()) return; // outside the list area

            /* LAN worlds: a click selects, the icon or a double click joins. */
            if (row.lan != null)
            {
                // The 32 pixel icon at x + 5, y + 5 doubles as the play button.
                boolean icon = mx >= x + 5 && mx < x + 5 + 32 && my >= y + 5 && my < y + 5 + 32;
                long now = System.currentTimeMillis();
                boolean twice = this.lastClickOn == row.lan.entry() && now - this.lastClickAt < 350;
                this.lastClickOn = row.lan.entry();
                this.lastClickAt = now;

                // A LAN card is stored as its Lan entry object and handed to the screen through
                // selectLan rather than select.
                this.selected = row.lan.entry();
                ServerCompat.selectLan(this.screen, row.lan);
                if (icon || twice) ServerCompat.joinLan(this.screen, row.lan);
                return;
            }

            if (row.server == null)
            {
                // Header clicks fold or unfold the section; clicks on an empty-section note are
                // swallowed.
                if (row.h == HEADER_H) { ServerPrefs.toggleCollapsed(row.section); VeloUiSounds.click(1.0F); }
                return;
            }

            ServerCompat.Server s = row.server;

            /* the star: a favourite click never also selects the card beneath it */
            int right = x + w - 8;
            if (mx >= right - 10 && mx <= right + 2 && my >= y + 3 && my <= y + 15)
            {
                ServerPrefs.toggleFavourite(s.address());
                VeloUiSounds.click(1.0F);
                return;
            }

            /* clicking the icon (the play button) joins at once */
            boolean onIcon = mx >= x + 5 && mx < x + 5 + 32 && my >= y + 5 && my < y + 5 + 32;

            /* a double click joins as well */
            long now = System.currentTimeMillis();
            // Checked before the pair is updated, so a click after one on a different entry never
            // counts as a double click.
            boolean twice = this.lastClickOn == s.raw() && now - this.lastClickAt < 350;
            this.lastClickOn = s.raw();
            this.lastClickAt = now;

            this.select(s, row.partner);
            // Joining comes after selecting, for icon clicks and double clicks alike.
            if (onIcon || twice) ServerCompat.join(this.screen, s);
            return;
        }
    }

    /**
     * Select a card. A partner that isn't in the user's server list clears vanilla's selection, so
     * vanilla's own buttons never act on an entry that isn't there.
     */
    private void select(ServerCompat.Server s, boolean partner)
    {
        this.selected = s.raw();
        // Membership is by identity against the screen's current servers, so a detached partner is
        // stored as selected here while the screen receives null.
        boolean inList = ServerCompat.servers(this.screen).stream().anyMatch(o -> o.raw() == s.raw());
        ServerCompat.select(this.screen, inList ? s : null);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        if (!this.method_25405(mouseX, mouseY)) return false;
        // 24 pixels per wheel step, with positive amounts moving towards the top; the range is
        // clamped on the next render.
        this.scroll -= verticalAmount * 24;
        return true;
    }

    /**
     * Narration reads out the widget's message, the multiplayer title set in the constructor.
     */
    @Override
    protected void method_47399(class_6382 builder) { builder.method_37034(class_6381.field_33788, this.method_25369()); }
}
