/*
 * Lists finished fights from a FightTracker snapshot taken when the screen opens. A row picks the
 * fight shown in the detail panel: a header, an event timeline, a stat grid and the clip pills.
 * The grid comes from converting the recap to JSON with Gson and passing it to FightRecapRows. The
 * static CLIPS map, filled by `linkClip`, is shared across screens and is keyed by fight start
 * time. Each render refills `hits`, and a click runs the first region that contains it.
 */
package net.bravovan.velo.client.gui.media;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.MenuPage;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.pvp.FightTracker;
import net.bravovan.velo.client.theme.Theme;
import net.bravovan.velo.client.theme.ThemeManager;

/**
 * Fight Recap - finished fights, each with its event timeline and a Save Clip pill that saves
 * the buffered video of that fight (or a link to one already saved).
 */
@Environment(EnvType.CLIENT)
public final class FightRecapScreen extends VeloWindow implements MenuPage {
    @Override
    public String railId() {
        return "fight_recap";
    }

    @Override
    public int shellMaxContentWidth() {
        return 680;
    }

    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("HH:mm", Locale.ENGLISH).withZone(ZoneId.systemDefault());
    /** fight startedAt -> saved clip, so the recap can link straight to a clip it produced. */
    private static final Map<Long, Path> CLIPS = new ConcurrentHashMap<>();

    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Read once in the constructor, so fights that end later appear only after the screen is
     * reopened.
     */
    private List<FightTracker.Recap> recaps;
    private int selected;
    /**
     * Null means no status text is drawn.
     */
    private String status;

    public FightRecapScreen(class_437 parent) {
        super(class_2561.method_43470("Fight Recap"), 640, 380);
        returnTo(parent);
        this.recaps = FightTracker.recaps();
    }

    /** Links a saved clip to the recap it came from (called when a fight clip is saved). */
    public static void linkClip(FightTracker.Recap recap, Path clip) {
        CLIPS.put(recap.startedAt(), clip);
    }

    @Override
    protected void layoutContent() {
        method_37067();
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        hits.clear();
        Theme theme = ThemeManager.active();
        int x = contentX();
        int y = contentY();
        int width = contentWidth();
        int bottom = contentBottom();

        // With no recaps only the message is drawn, with no pills at all, not even All clips.
        if (recaps.isEmpty()) {
            context.method_25300(field_22793, "No fights yet - recaps appear here after you fight a player.",
                    x + width / 2, y + 80, VeloUi.muted());
            return;
        }

        int listW = 170;
        // Rows are 28 pixels tall and sit 32 apart, and the loop stops once the next row would
        // pass the bottom. There is no scrolling, so recaps beyond that are neither drawn nor
        // clickable.
        for (int i = 0, rowY = y; i < recaps.size() && rowY + 30 <= bottom; i++, rowY += 32) {
            FightTracker.Recap r = recaps.get(i);
            int index = i;
            boolean active = i == selected;
            boolean hover = VeloUi.inside(mouseX, mouseY, x, rowY, listW, 28);
            VeloDraw.fillRounded(context, x, rowY, listW, 28, 5,
                    active ? VeloUi.withAlpha(theme.accentStart(), 96)
                            : hover ? VeloUi.withAlpha(theme.accentStart(), 48) : VeloStyle.card());
            PlayerHeads.draw(context, r.opponentUuid(), r.opponent(), x + 5, rowY + 5, 18);
            context.method_25303(field_22793, VeloUi.trim(r.opponent(), listW - 70), x + 28, rowY + 5, theme.text());
            context.method_25303(field_22793, WHEN.format(Instant.ofEpochMilli(r.startedAt())),
                    x + 28, rowY + 16, VeloUi.muted());
            String tag = switch (r.outcome()) {
                case WON -> "W";
                case LOST -> "L";
                case ENDED -> "-";
            };
            int tagColor = r.outcome() == FightTracker.Outcome.WON ? 0xFF6FE39A
                    : r.outcome() == FightTracker.Outcome.LOST ? 0xFFFF5555 : 0xFFFFC53D;
            String score = r.hitsDealt() + "-" + r.hitsTaken();
            // The score is right-aligned to end 20 pixels before the row's right edge, just left
            // of the one-letter tag at 12 pixels.
            context.method_25303(field_22793, score, x + listW - 8 - field_22793.method_1727(score) - 12,
                    rowY + 10, VeloUi.muted());
            context.method_25303(field_22793, tag, x + listW - 12, rowY + 10, tagColor);
            hits.add(new VeloUi.Hit(x, rowY, listW, 28, () -> selected = index));
        }

        // The index is clamped to the last recap so that the detail panel always has a fight to
        // show.
        FightTracker.Recap r = recaps.get(Math.min(selected, recaps.size() - 1));
        // FightRecapRows reads the recap's fields by name, so the keys it uses must match the
        // names of Recap's fields.
        JsonObject json = GSON.toJsonTree(r).getAsJsonObject();
        int dx = x + listW + 14;
        int dw = width - listW - 14;
        VeloDraw.fillRounded(context, dx, y, dw, bottom - y, 8, VeloStyle.card());

        // Header: avatar, outcome + opponent.
        PlayerHeads.draw(context, r.opponentUuid(), r.opponent(), dx + 10, y + 10, 32);
        String headline = switch (r.outcome()) {
            case WON -> "Victory";
            case LOST -> "Defeat";
            case ENDED -> "Fight ended";
        };
        int color = r.outcome() == FightTracker.Outcome.WON ? 0xFF6FE39A
                : r.outcome() == FightTracker.Outcome.LOST ? 0xFFFF5555 : 0xFFFFC53D;
        context.method_25303(field_22793, headline, dx + 50, y + 12, color);
        context.method_25303(field_22793, "vs " + r.opponent()
                + (r.server() != null ? "  \u00b7  " + r.server() : ""), dx + 50, y + 26, VeloUi.muted());

        // Event timeline: dealt above the bar, taken below.
        int tlX = dx + 10;
        int tlW = dw - 20;
        int tlY = y + 58;
        VeloDraw.fillRounded(context, tlX, tlY, tlW, 26, 4, 1 << 30);
        context.method_25294(tlX + 4, tlY + 13, tlX + tlW - 4, tlY + 14, 0x60FFFFFF);
        // At least 1 ms, so a zero-length fight doesn't divide by zero. An event sits at
        // atMillis/total of the usable width, capped at the end: with a 400-pixel bar, an event at
        // 3000 of 6000 ms lands 196 pixels in.
        double total = Math.max(1L, r.durationMillis());
        for (FightTracker.Event e : r.events()) {
            int ex = tlX + 4 + (int) Math.min(tlW - 8, (e.atMillis() / total) * (tlW - 8));
            // Dealt hits are marked above the centre line, in gold for crits; hits taken are
            // marked below in red.
            if (e.dealt()) {
                context.method_25294(ex, tlY + 3, ex + 2, tlY + 12, e.crit() ? 0xFFFFD84A : 0xFF6FE39A);
            } else {
                context.method_25294(ex, tlY + 15, ex + 2, tlY + 24, 0xFFFF5555);
            }
        }

        // The stat grid.
        List<String[]> rows = FightRecapRows.rows(json);
        int colW = (dw - 30) / 2;
        int sy = tlY + 36;
        for (int row = 0; row < rows.size(); row++) {
            int cx = dx + 10 + (row % 2) * (colW + 10);
            int cy = sy + (row / 2) * 14;
            context.method_25303(field_22793, rows.get(row)[0], cx, cy, VeloUi.muted());
            int w = field_22793.method_1727(rows.get(row)[1]);
            context.method_25303(field_22793, rows.get(row)[1], cx + colW - w, cy, theme.text());
        }

        // Clip pills at the bottom.
        int by = bottom - 28;
        Path clip = CLIPS.get(r.startedAt());
        // The Watch pill appears only while the linked file still exists. Otherwise saving is
        // offered only while the recorder is active and the fight ended within its buffer: with a
        // 30-second buffer, a fight that ended 20 seconds ago qualifies.
        if (clip != null && Files.exists(clip)) {
            hits.add(VeloUi.pill(context, dx + 10, by, 110, 20, "Watch clip", 1, mouseX, mouseY,
                    () -> field_22787.method_1507(new MediaScreen(this, clip))));
        } else if (ClipRecorder.active() && System.currentTimeMillis() - (r.startedAt() + r.durationMillis())
                < ClipRecorder.bufferedSeconds() * 1000.0) {
            hits.add(VeloUi.pill(context, dx + 10, by, 130, 20, "Save clip of fight", 1, mouseX, mouseY, () -> {
                status = "Saving...";
                // Ask for the time since the fight started plus a couple of seconds.
                double seconds = (System.currentTimeMillis() - r.startedAt()) / 1000.0 + 2.0;
                ClipRecorder.save("fight", r, seconds, file -> {
                    // A null file means the recorder had nothing to save, and no link is stored.
                    if (file != null) {
                        linkClip(r, file);
                        status = "Clip saved";
                    } else {
                        status = "Nothing to save";
                    }
                });
            }));
        }
        // All clips is drawn whenever at least one recap exists, regardless of the clip state.
        hits.add(VeloUi.pill(context, dx + dw - 120, by, 110, 20, "All clips", 0, mouseX, mouseY,
                () -> field_22787.method_1507(new MediaScreen(this))));
        if (status != null) {
            context.method_25303(field_22793, status, dx + 150, by + 6, VeloUi.muted());
        }
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The first region containing the click runs its action and consumes the click; anything
        // else goes to the base window.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(click.comp_4798(), click.comp_4799())) {
                hit.action().run();
                return true;
            }
        }
        return super.method_25402(click, doubled);
    }
}
