/*
 * Shows the local player's cloaks as a scrollable card grid and equips one on click, with "None"
 * as the first card. Render rebuilds two index-aligned lists, hit rectangles and their actions,
 * and the mouse handler runs the topmost hit. Cloaks tied to a store item are hidden unless
 * equipped or listed in the owned set, which a background thread fills from the wallet endpoint;
 * that set is static, so one successful fetch serves later openings. Scrolling adds to an offset
 * that render clamps to the content height.
 */
package net.bravovan.legacy.menu;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_29058632;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_43718703;
import net.minecraft.unmapped.C_85740840;
import net.bravovan.legacy.Json;
import net.bravovan.legacy.cape.CapeTextures;
import net.bravovan.legacy.cape.Capes;
import net.bravovan.legacy.cape.LocalCape;
import net.bravovan.legacy.net.VeloNetwork;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * The in-game wardrobe: the local cloaks as a card grid, the equipped one marked and a click
 * equipping it.
 *
 * <p>Store cloaks are listed only when equipped or once the ownership endpoint confirms them —
 * {@code GET /v1/store/wallet} is called on open; a failed fetch (offline / signed out) simply
 * leaves them hidden.
 */
public final class LockerScreen extends C_85740840 {
    private final C_85740840 parent;
    /**
     * Kept in step with boxes: entry i of each describes the same clickable area, and both are
     * cleared at the start of every render.
     */
    private final List<Runnable> clicks = new ArrayList<>();
    private final List<int[]> boxes = new ArrayList<>();
    /**
     * Can go out of range from wheel input; render clamps it before use.
     */
    private int scroll;

    /** store_item_ids the signed-in account owns, or null while unknown (not fetched / fetch failed). */
    private static volatile Set<String> owned;
    /**
     * True while a wallet request is in flight, so opening the screen again doesn't start a second
     * one.
     */
    private static volatile boolean loading;

    public LockerScreen(C_85740840 parent) {
        this.parent = parent;
        loadOwned();
    }

    @Override
    public boolean m_94022149() {
        return false;
    }

    private static void loadOwned() {
        // Skips the fetch when ownership is already known, a request is running, or there is no
        // session token or base address.
        if (owned != null || loading || VeloNetwork.sessionToken() == null || VeloNetwork.base() == null) return;
        loading = true;
        Thread t = new Thread(() -> {
            try {
                HttpResponse<String> r = VeloNetwork.HTTP.send(
                        HttpRequest.newBuilder(URI.create(VeloNetwork.base() + "/v1/store/wallet"))
                                .header("Authorization", "Bearer " + VeloNetwork.sessionToken())
                                .timeout(Duration.ofSeconds(15)).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any other status leaves owned null, so the next time the screen opens the fetch
                // is tried again.
                if (r.statusCode() == 200) {
                    JsonObject o = Json.parse(r.body());
                    Set<String> items = new HashSet<>();
                    if (o != null && o.has("owned") && o.get("owned").isJsonArray()) {
                        for (JsonElement e : o.getAsJsonArray("owned")) items.add(e.getAsString());
                    }
                    // Published only after the set is fully built, so the render thread never sees
                    // a half-filled set.
                    owned = items;
                }
            } catch (Exception ignored) {
                /* graceful: store cloaks stay hidden */
            } finally {
                // Cleared on success, failure and exception alike, which lets a later opening
                // retry.
                loading = false;
            }
        }, "velo-locker-wallet");
        t.setDaemon(true);
        t.start();
    }

    private List<LocalCape.Bundle> cloaks(String equipped) {
        // Read once into a local so the whole pass uses one snapshot even if the fetch finishes
        // midway.
        Set<String> mine = owned;
        List<LocalCape.Bundle> list = new ArrayList<>();
        for (LocalCape.Bundle b : LocalCape.all()) {
            boolean store = b.sourceItemId() != null && !b.sourceItemId().isEmpty();
            // An equipped store cloak is always listed, so the wearer can see it and switch away
            // even before ownership is known.
            if (store && !b.id().equals(equipped) && (mine == null || !mine.contains(b.sourceItemId()))) {
                continue; // store cloak not owned (or ownership still unknown)
            }
            list.add(b);
        }
        list.sort(Comparator.comparing(LocalCape::name, String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    private void hit(int x, int y, int w, int h, Runnable action) {
        boxes.add(new int[]{x, y, w, h});
        clicks.add(action);
    }

    /**
     * Half-open bounds: a point on the right or bottom edge is outside.
     */
    private static boolean over(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float tickDelta) {
        boxes.clear();
        clicks.clear();
        m_57734177(0, 0, this.f_05230747, this.f_07021018, 0x80000000);

        // Panel is up to 420x270 with a 10px margin on smaller screens, e.g. width 300 gives pw
        // 280 and px 10.
        int pw = Math.min(420, this.f_05230747 - 20);
        int ph = Math.min(270, this.f_07021018 - 20);
        int px = (this.f_05230747 - pw) / 2;
        int py = (this.f_07021018 - ph) / 2;
        m_57734177(px, py, px + pw, py + ph, 0xF0101016);
        m_57734177(px, py, px + pw, py + 1, 0x30FFFFFF);

        this.f_11884601.m_27673420("Locker", px + 10, py + 9, 0xFFFFFFFF);
        this.f_11884601.m_27673420("Cloaks", px + 14 + this.f_11884601.m_09235706("Locker"), py + 9, 0xFF8A8A95);

        String back = "Back";
        int bw = this.f_11884601.m_09235706(back) + 14;
        boolean bh = over(mouseX, mouseY, px + pw - bw - 8, py + 5, bw, 16);
        m_57734177(px + pw - bw - 8, py + 5, px + pw - 8, py + 21, bh ? 0x40FFFFFF : 0x20FFFFFF);
        this.f_11884601.m_27673420(back, px + pw - bw - 1, py + 9, 0xFFFFFFFF);
        // Registered first, so the reverse scan in the click handler tests it after every card.
        hit(px + pw - bw - 8, py + 5, bw, 16, () -> this.f_78495264.m_52715402(parent));

        String uuid = Capes.ownUuid();
        // Without a signed-in id only the Back button is clickable.
        if (uuid == null) {
            this.f_11884601.m_27673420("Sign in with a Minecraft account to wear cloaks.", px + 10, py + 40, 0xFFB4B4C0);
            return;
        }
        String equipped = LocalCape.equippedId(uuid);
        List<LocalCape.Bundle> list = cloaks(equipped);

        // Card grid. Virtual entries: first None, then the cloaks.
        int top = py + 30, bottom = py + ph - 22;
        int card = 58, gap = 6;
        // Columns that fit the inner width, e.g. pw 420: (400 + 6) / 64 = 6.
        int cols = Math.max(1, (pw - 20 + gap) / (card + gap));
        int total = list.size() + 1;
        // Ceiling division: 7 entries (None plus 6 cloaks) in 6 columns is 2 rows.
        int rows = (total + cols - 1) / cols;
        int cardH = 82;
        // With ph 270 the viewport is 218px tall; 2 rows take 176px, so maxScroll is 0 and no
        // scrolling happens.
        int maxScroll = Math.max(0, rows * (cardH + gap) - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        // Centres the grid, e.g. 6 columns span 378px, leaving (400 - 378) / 2 = 11px, so left =
        // px + 21.
        int left = px + 10 + (pw - 20 - (cols * (card + gap) - gap)) / 2;
        // Clips cards that are partly scrolled past the viewport edges.
        enableScissor(px, top, pw, bottom - top);
        for (int i = 0; i < total; i++) {
            int cx = left + (i % cols) * (card + gap);
            int cy = top + (i / cols) * (cardH + gap) - scroll;
            // Skips cards entirely outside the viewport.
            if (cy + cardH < top || cy > bottom) continue;
            LocalCape.Bundle b = i == 0 ? null : list.get(i - 1);
            // The None card counts as worn when nothing is equipped.
            boolean worn = b == null ? equipped == null : b.id().equals(equipped);
            // Hover also requires the cursor inside the viewport, so a clipped part of a card does
            // not light up.
            boolean hov = over(mouseX, mouseY, cx, cy, card, cardH) && mouseY >= top && mouseY < bottom;
            m_57734177(cx, cy, cx + card, cy + cardH, hov ? 0xFF1E1E26 : 0xFF17171D);
            if (worn) {
                // 1px accent outline
                int acc = 0xFF4F7CFF;
                m_57734177(cx, cy, cx + card, cy + 1, acc);
                m_57734177(cx, cy + cardH - 1, cx + card, cy + cardH, acc);
                m_57734177(cx, cy, cx + 1, cy + cardH, acc);
                m_57734177(cx + card - 1, cy, cx + card, cy + cardH, acc);
            }
            // Art: the 10x16 cape front at (1,1) of the 64x32 texture, drawn at 3x.
            int artX = cx + (card - 30) / 2;
            int artY = cy + 6;
            if (b == null) {
                m_57734177(artX, artY, artX + 30, artY + 48, 0xFF24242C);
                this.f_11884601.m_27673420("-", artX + 13, artY + 20, 0xFF8A8A95);
            } else {
                LocalCape.Bundle bundle = b;
                // The file's modification time is part of the cache key, so an edited cloak file
                // gets a new texture instead of a stale cached one.
                C_22168528 tex = CapeTextures.get("local:" + b.id() + "@" + b.file().toFile().lastModified(), () -> LocalCape.art(bundle));
                if (tex != null) {
                    this.f_78495264.m_65924382().m_69671809(tex);
                    C_37925375.m_94088189();
                    C_37925375.m_64365553(1f, 1f, 1f, 1f);
                    // Source rectangle 10x16 at (1,1) in a 64x32 texture, stretched to 30x48.
                    C_29058632.m_83816474(artX, artY, 1, 1, 10, 16, 30, 48, 64, 32);
                } else {
                    m_57734177(artX, artY, artX + 30, artY + 48, 0xFF24242C);
                }
            }
            String name = b == null ? "None" : LocalCape.name(b);
            // Trims the name to the card width less 6px padding.
            String shown = this.f_11884601.m_62332220(name, card - 6);
            this.f_11884601.m_27673420(shown, cx + (card - this.f_11884601.m_09235706(shown)) / 2, cy + 60, worn ? 0xFFFFFFFF : 0xFFB4B4C0);
            if (worn) this.f_11884601.m_11445413("worn", cx + (card - this.f_11884601.m_09235706("worn")) / 2, cy + 70, 0xFF6A90FF, false);
            // Only cards fully inside the viewport become clickable, so a half-hidden card can't
            // be clicked through the clipped area.
            if (cy >= top && cy + cardH <= bottom) {
                // A null id equips nothing.
                String id = b == null ? null : b.id();
                hit(cx, cy, card, cardH, () -> LocalCape.equip(uuid, id));
            }
        }
        disableScissor();

        // The loading text only shows while the fetch runs and ownership is still unknown.
        String hint = owned == null && loading ? "Loading your Store cloaks..." : "Get more cloaks in the Store (launcher or modern Minecraft).";
        this.f_11884601.m_11445413(hint, px + 10, py + ph - 14, 0xFF8A8A95, false);
    }

    @Override
    protected void m_23755539(int mouseX, int mouseY, int button) {
        if (button != 0) return;
        // Scans newest first, so a later-registered area wins where areas overlap.
        for (int i = boxes.size() - 1; i >= 0; i--) {
            int[] b = boxes.get(i);
            if (over(mouseX, mouseY, b[0], b[1], b[2], b[3])) {
                clicks.get(i).run();
                return;
            }
        }
    }

    @Override
    public void m_29921564() {
        int wheel = Mouse.getEventDWheel();
        // Each wheel notch moves 24px, upward for a positive value; the next render clamps the
        // result.
        if (wheel != 0) scroll += wheel > 0 ? -24 : 24;
        super.m_29921564();
    }

    @Override
    protected void m_29116903(char chr, int key) {
        if (key == Keyboard.KEY_ESCAPE) {
            this.f_78495264.m_52715402(parent);
            return;
        }
        super.m_29116903(chr, key);
    }

    // Scissor box in framebuffer pixels (GL origin is bottom-left).
    private void enableScissor(int x, int y, int w, int h) {
        C_43718703 window = new C_43718703(this.f_78495264);
        int scale = window.m_51467571();
        GL11.glEnable(3089);
        // Scales by the GUI factor and flips y, e.g. scale 2, y 30, h 200, height 600 gives a
        // bottom of 600 - 230 * 2 = 140.
        GL11.glScissor(x * scale, this.f_78495264.f_74192110 - (y + h) * scale, w * scale, h * scale);
    }

    private void disableScissor() {
        GL11.glDisable(3089);
    }
}
