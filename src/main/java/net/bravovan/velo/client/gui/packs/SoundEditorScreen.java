/*
 * Edits one sound event's variants: each variant gets a State that holds its decoded samples, its
 * raw ogg bytes and an edit set that is only applied when played or saved. The constructor builds
 * one State per variant of SoundIndex.withPack, and load decodes clips lazily on a background
 * task, handing results back through method_1551().execute so State fields change on the client
 * thread. Each frame, renderContentLayer rebuilds the hits list and tooltip while drawing the
 * variant list, waveform, transport and edit columns. The mouse and key handlers act on those hits
 * and on the wave and listArea rectangles recorded by the last draw, so input relies on a prior
 * render. save snapshots the states, writes changed audio and, when needed, sounds.json on a
 * virtual thread, then bakes the saved edits into the in-memory clips on the client thread.
 */
package net.bravovan.velo.client.gui.packs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.VeloConfirmScreen;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.gui.window.VeloWindow;
import net.bravovan.velo.client.util.Keys;

/**
 * Edits one event or song: every sound file it can roll, with a waveform
 * editor (trim, fade, speed, volume) and each file's in-game behaviour
 * (volume / pitch / how often / streamed) on the same screen.
 *
 * <p>Audio edits live in an {@link AudioData.Edits} per variant. Nothing is
 * rendered until you save: then each changed clip is re-encoded, unedited ogg
 * sources are written as they are, and the event's sounds.json is rewritten
 * when the event changed. Replacement audio may be anything ffmpeg can read
 * (mp3, wav, flac, m4a...); the ogg version is produced at save, and
 * "Export WAV" writes the edited sound out.</p>
 */
@Environment(EnvType.CLIENT)
public final class SoundEditorScreen extends VeloWindow {
    /** Per-variant working state. */
    @Environment(EnvType.CLIENT)
    private static final class State {
        /**
         * The variant record for this State; setVariant swaps in a whole new record, and its name
         * is the key under which byName stores this State.
         */
        SoundIndex.Variant variant;

        /** Decoded source samples (null while loading or missing on disk). */
        AudioData source;
        /** Raw ogg bytes of the source, written verbatim on save when unedited (no re-encode). */
        byte[] sourceOgg;
        /**
         * loading stops load from starting a second decode while one is running; error holds the
         * failure text shown as "missing" in the list and in full in the wave panel.
         */
        boolean loading;
        String error;

        /** The source was swapped for a picked file. */
        boolean replaced;
        /**
         * Set only by addVariant; it keeps the EDITED badge on the row until a successful save
         * clears it.
         */
        boolean added;

        /**
         * Trim start in seconds of the source; the drag handler keeps it between 0 and 0.05 s
         * before the end.
         */
        double start;
        /** Edit window end; a negative value means "the end of the source". */
        double end = -1.0;
        /**
         * Multipliers where 1.0 is unchanged; the sliders allow gain 0 to 3 and speed 0.5 to 2.
         */
        double gain = 1.0;
        double speed = 1.0;
        /**
         * Fade lengths in seconds; the sliders cap them at 10 s or the clip length, whichever is
         * smaller.
         */
        double fadeIn;
        double fadeOut;
        boolean reverse;
        boolean normalize;
        boolean mono;

        /**
         * Cached waveform column heights; peaksWidth records the pixel width they were built for,
         * and callers set peaks to null whenever source changes so they are rebuilt.
         */
        float[] peaks;
        int peaksWidth;
        /**
         * The exact clip handed to AudioPreview.play, so AudioPreview.playing(previewOf) tells
         * whether this variant's preview is the one sounding.
         */
        AudioData previewOf;

        /**
         * Resolves a negative end to the source length, or to 0 while no source is decoded. For
         * example, end -1 on a 4.2 s source yields Edits ending at 4.2.
         */
        AudioData.Edits edits() {
            double length = source == null ? 0 : source.seconds();
            return new AudioData.Edits(start, end < 0 ? length : end, gain, speed,
                    fadeIn, fadeOut, reverse, normalize, mono);
        }

        /**
         * A replaced source counts as changed even with no edits; otherwise the State is changed
         * only when a source is decoded and its edits differ from "none" for that length.
         */
        boolean audioChanged() {
            return replaced || (source != null && !edits().isNone(source.seconds()));
        }
    }

    /**
     * Told of writes through onSaved and asked to reload resources through applyAndReload after
     * "Save & reload".
     */
    private final PackBrowserScreen browser;
    private final Path root;
    private final String eventId;
    private SoundIndex.Event event;

    /**
     * states keeps the display order and is what save writes into sounds.json; byName maps variant
     * names to States so addVariant never reuses a name.
     */
    private final List<State> states = new ArrayList<>();
    private final Map<String, State> byName = new HashMap<>();

    /**
     * Cleared and refilled every frame; a click runs the first hit in insertion order that
     * contains the pointer.
     */
    private final List<VeloUi.Hit> hits = new ArrayList<>();
    /**
     * Index into states; it can briefly point past the end, so current() clamps it.
     */
    private int selected;
    private int variantScroll;
    /**
     * x, y, width and height of the variant rows from the last draw, used by the scroll and
     * arrow-key handlers.
     */
    private int[] listArea = new int[4];

    private boolean loop;
    /** Something about the event itself (not its audio) changed. */
    private boolean eventChanged;
    /**
     * The slider being dragged, handed over by PackUi.slider through a setter; mouse release
     * clears it.
     */
    private PackUi.SliderDrag slider;
    /** 0 = trim start handle, 1 = trim end handle. */
    private int handleDrag = -1;
    /**
     * x, y, width and height of the waveform panel from the last draw; the click and drag handlers
     * turn pointer x into seconds with it.
     */
    private int[] wave = new int[4];
    private String status = "";
    /**
     * Time the status was set; drawEdits shows the message for 6000 ms after this.
     */
    private long statusAt;
    private List<String> tooltip = List.of();
    private boolean saving;
    /**
     * Set by the discard dialog so the re-entrant requestClose call passes the unsaved-changes
     * check.
     */
    private boolean discardConfirmed;

    public SoundEditorScreen(PackBrowserScreen browser, Path root, String eventId) {
        super(class_2561.method_43470(SoundIndex.label(eventId)), 900, 520);
        this.browser = browser;
        this.root = root;
        this.eventId = eventId;
        returnTo(browser);

        // Loads the event with the pack's overrides; one State per variant is built in order, and
        // only the first is decoded up front.
        this.event = SoundIndex.withPack(eventId, root);
        for (SoundIndex.Variant variant : event.variants()) {
            State state = new State();
            state.variant = variant;
            states.add(state);
            byName.put(variant.name(), state);
        }
        if (!states.isEmpty()) load(states.get(0));
    }

    /**
     * Clamps selected into range, for example selected 5 with three states gives index 2; returns
     * null only when there are no variants.
     */
    private State current() {
        return states.isEmpty() ? null : states.get(Math.max(0, Math.min(selected, states.size() - 1)));
    }

    /** Decodes a variant's clip the first time it is needed. */
    private void load(State state) {
        // Repeat calls from render are cheap. A State that failed keeps source null and loading
        // false, so the next call starts another attempt.
        if (state.source != null || state.loading) return;
        state.loading = true;
        String key = state.variant.assetKey();
        CompletableFuture.runAsync(() -> {
            try {
                byte[] ogg = PackContents.read(root, key);
                if (ogg == null) throw new IOException("Sound file not found: " + key);
                AudioData decoded = AudioData.decodeOgg(ogg);
                class_310.method_1551().execute(() -> {
                    state.source = decoded;
                    state.sourceOgg = ogg;
                    // Replaces the -1 "end of source" marker with the decoded length, so the trim
                    // window starts as the whole clip.
                    state.end = decoded.seconds();
                    state.loading = false;
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> {
                    // Falls back to the exception's simple class name when there is no message, so
                    // the panel never shows "null".
                    state.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    state.loading = false;
                });
            }
        });
    }

    @Override
    protected void layoutContent() {
        method_37067();
    }

    /**
     * Stamps the time with the text so drawEdits can expire it.
     */
    private void setStatus(String message) {
        this.status = message;
        this.statusAt = System.currentTimeMillis();
    }

    /**
     * Used to enable the Save buttons, to guard save and to trigger the close confirmation.
     */
    private boolean dirty() {
        if (eventChanged) return true;
        for (State state : states) {
            if (state.audioChanged()) return true;
        }
        return false;
    }

    @Override
    protected void renderContentLayer(class_332 context, int mouseX, int mouseY, float delta) {
        // Clears hits and tooltip before drawing so only this frame's controls are clickable;
        // later sections overwrite tooltip, so the last hovered control wins.
        PackUi.frame();
        hits.clear();
        tooltip = List.of();
        int x = contentX(), y = contentY(), w = contentWidth(), bottom = contentBottom();

        // -------- header ---------------------------------------------------------
        SoundIndex.Group group = SoundIndex.groupOf(eventId);
        // Music events get an amber badge and all other groups a blue one; the returned badge
        // width offsets the id text after it.
        int bw = PackUi.badge(context, x, y + 4, group.label.toUpperCase(Locale.ROOT),
                group == SoundIndex.Group.MUSIC ? 0xFFF7C04A : 0xFF5AA9FF);
        MenuKit.text(context, field_22793, MenuKit.small(
                eventId + (event.subtitle() != null ? "   -   " + event.subtitle() : "")),
                x + bw + 8, y + 6, 0xFF8E8384);
        // Header buttons are laid out right to left from the content edge; both are enabled only
        // when there is something unsaved and no save is running.
        int bx = x + w - 112;
        hits.add(PackUi.button(context, bx, y, 112, 18, "Save & reload", 1,
                dirty() && !saving, mouseX, mouseY, () -> save(true)));
        bx -= 78;
        hits.add(PackUi.button(context, bx, y, 74, 18, saving ? "Saving..." : (dirty() ? "Save" : "Saved"), 0,
                dirty() && !saving, mouseX, mouseY, () -> save(false)));

        int top = y + 28;
        // The variant list takes a third of the width, capped at 230 px; the main column gets the
        // rest after a 14 px gap.
        int listW = Math.min(230, w / 3);
        drawVariants(context, x, top, listW, bottom - top, mouseX, mouseY);

        int mx = x + listW + 14;
        int mw = w - listW - 14;
        State state = current();
        // With no variants only the hint is drawn, and load is never reached.
        if (state == null) {
            MenuKit.text(context, field_22793, MenuKit.ui("This event has no sound files - add one on the left."),
                    mx, top + 10, 0xFFB3A8A9);
            return;
        }
        // Called every frame so a variant selected by any path starts decoding without each path
        // having to call load.
        load(state);

        // Sections stack downward: the wave panel returns its bottom, an 8 px gap and a 28 px
        // transport row follow, and the edit columns get what is left.
        int cy = top;
        cy = drawWavePanel(context, state, mx, cy, mw, mouseX, mouseY);
        cy += 8;
        drawTransport(context, state, mx, cy, mw, mouseX, mouseY);
        cy += 28;
        drawEdits(context, state, mx, cy, mw, bottom - cy, mouseX, mouseY);
    }

    @Override
    protected void renderOverlayLayer(class_332 context, int mouseX, int mouseY, float delta) {
        if (!tooltip.isEmpty()) {
            // Drawn in the overlay layer so the tooltip sits above all content.
            PackUi.tooltip(context, tooltip, mouseX, mouseY, field_22789, field_22790);
        }
    }

    // -------------------------- variant list ----------------------------------------------

    private void drawVariants(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        PackUi.heading(context, "Sound files  " + states.size(), x + 2, y);
        int ry = y + 14;
        int listBottom = y + h - 48;
        // Rows are 28 px tall with a 32 px pitch, and 48 px at the bottom are kept for the two
        // buttons. For example h = 300 leaves 238 px, so 7 rows fit.
        int fits = Math.max(1, (listBottom - ry) / 32);
        // Clamps scroll so the last page is full: 10 variants with 7 fitting allow scroll 0 to 3.
        // This also repairs any overshoot left by the wheel handler.
        this.variantScroll = Math.max(0, Math.min(Math.max(0, states.size() - fits), variantScroll));
        this.listArea = new int[] {x, ry, w, listBottom - ry};

        if (states.size() > fits) {
            // The scrollbar is sized by the visible fraction, with a 16 px minimum. With 238 px, 7
            // fitting and 10 variants, barH is 166, and at scroll 3 the bar sits 72 px down, at
            // the bottom.
            int barH = Math.max(16, (listBottom - ry) * fits / states.size());
            int barY = ry + (listBottom - ry - barH) * variantScroll / Math.max(1, states.size() - fits);
            VeloDraw.fillRounded(context, x + w + 4, barY, 3, barH, 1, 0x40FFFFFF);
        }

        for (int index = variantScroll; index < Math.min(states.size(), variantScroll + fits); index++) {
            State state = states.get(index);
            // A final copy of the loop index so the lambdas below capture this row's index.
            int itemIndex = index;
            boolean active = index == selected;
            boolean hovered = VeloUi.inside(mouseX, mouseY, x, ry, w, 28);
            float hv = PackUi.hover("variant:" + index, hovered || active);
            VeloDraw.fillRounded(context, x, ry, w, 28, 6,
                    active ? VeloUi.withAlpha(VeloStyle.accent(), 48) : VeloAnim.lerpArgb(0x0AFFFFFF, 0x1CFFFFFF, hv));
            if (active) VeloDraw.fillRounded(context, x, ry + 7, 2, 14, 1, VeloStyle.accent());

            // Shows stop only when the preview currently playing is this row's own clip.
            boolean playing = state.previewOf != null && AudioPreview.playing(state.previewOf);
            // The play icon also selects its row before toggling, so the waveform shows what is
            // heard.
            hits.add(PackUi.iconButton(context, x + 5, ry + 5, 18, playing ? "stop" : "play", playing,
                    mouseX, mouseY, () -> {
                        selected = itemIndex;
                        togglePlay(states.get(itemIndex));
                    }));

            MenuKit.text(context, field_22793,
                    MenuKit.fit(field_22793, MenuKit.ui(state.variant.shortName()), w - 80),
                    x + 28, ry + 5, 0xFFEDE6E6);
            // The second line shows the duration once decoded, "loading..." while decoding, or
            // "missing" in red after an error.
            String sub = state.source != null ? time(state.source.seconds())
                    : (state.loading ? "loading..." : (state.error != null ? "missing" : ""));
            MenuKit.text(context, field_22793, MenuKit.small(sub), x + 28, ry + 16,
                    state.error != null ? 0xFFFF7A7E : 0xFF8E8384);

            int badgeX = x + w - 6;
            // EDITED takes priority over PACK; PACK appears when the asset file exists in the pack
            // folder. Each badge moves badgeX left by its text width plus 8.
            if (state.audioChanged() || state.added) {
                badgeX -= field_22793.method_27525(MenuKit.small("EDITED")) + 8;
                PackUi.badge(context, badgeX, ry + 9, "EDITED", 0xFFF7C04A);
            } else if (Files.exists(PackContents.file(root, state.variant.assetKey()))) {
                badgeX -= field_22793.method_27525(MenuKit.small("PACK")) + 8;
                PackUi.badge(context, badgeX, ry + 9, "PACK", 0xFF3DDC97);
            }
            // The row's select hit exists only while hovered and starts at x + 26. The play icon's
            // hit was added earlier, so it wins any click on the icon.
            if (hovered) {
                tooltip = List.of(state.variant.name(), state.variant.assetKey());
                hits.add(new VeloUi.Hit(x + 26, ry, w - 26, 28, () -> {
                    selected = itemIndex;
                    load(states.get(itemIndex));
                }));
            }
            ry += 32;
        }

        // The two buttons sit in the 48 px reserved under the list; remove is disabled when only
        // one variant is left.
        int by = y + h - 42;
        hits.add(PackUi.button(context, x, by, w, 18, "Add a sound file...", 0, true, mouseX, mouseY, this::addVariant));
        if (VeloUi.inside(mouseX, mouseY, x, by, w, 18)) {
            tooltip = List.of("Add a variant", "The game picks one of the files at random each time");
        }
        hits.add(PackUi.button(context, x, by + 22, w, 18, "Remove this file", 0,
                states.size() > 1, mouseX, mouseY, this::removeVariant));
    }

    // -------------------------- waveform editor -------------------------------------------

    private int drawWavePanel(class_332 context, State state, int x, int y, int w, int mouseX, int mouseY) {
        // Fixed 120 px panel; its rectangle is stored for the mouse handlers before anything can
        // return early.
        int h = 120;
        this.wave = new int[] {x, y, w, h};
        VeloDraw.fillRounded(context, x, y, w, h, 8, 0xFF141418);

        // Until a source exists, only a loading or error message is drawn, but the panel still
        // takes its full height.
        if (state.source == null) {
            String msg = state.error != null ? "Couldn't load: " + state.error : "Loading sound...";
            MenuKit.text(context, field_22793, MenuKit.ui(VeloUi.trim(msg, w - 20)), x + 10, y + h / 2 - 4,
                    state.error != null ? 0xFFFF7A7E : 0xFF8E8384);
            return y + h;
        }

        int inner = w - 16;
        // Peaks are recomputed only when the panel width changes or a source swap cleared them.
        if (state.peaks == null || state.peaksWidth != inner) {
            state.peaks = state.source.peaks(inner);
            state.peaksWidth = inner;
        }
        double length = state.source.seconds();
        // Maps seconds to pixels over the inner width. For example, a 10 s clip, 400 px inner and
        // start 2.5 s put trimA 100 px past the left padding.
        int trimA = x + 8 + (int) Math.round(state.start / length * inner);
        int trimB = x + 8 + (int) Math.round((state.end < 0 ? length : state.end) / length * inner);
        int mid = y + h / 2;
        int accent = VeloStyle.accent() | 0xFF000000;
        for (int i = 0; i < inner; i++) {
            int px = x + 8 + i;
            // Each column is scaled to at most h/2 - 10 = 50 px above and below the centre, with
            // at least 1 px so silence still shows.
            int half = Math.max(1, Math.round(state.peaks[i] * (h / 2f - 10)));
            // Columns inside the trim window are tinted with the accent; those outside are dimmed.
            boolean in = px >= trimA && px <= trimB;
            context.method_25294(px, mid - half, px + 1, mid + half,
                    in ? VeloAnim.lerpArgb(accent, 0xFFFFFFFF, 0.15f) : 0x40FFFFFF);
        }
        context.method_25294(x + 8, mid, x + 8 + inner, mid + 1, 0x20FFFFFF); // center line

        // Fade curves across the trimmed region.
        if (state.fadeIn > 0) {
            // Fade-in rises from the bottom at trimA to the top fadeIn seconds later; fade-out
            // mirrors it, ending at trimB.
            int fx = trimA + (int) Math.round(state.fadeIn / length * inner);
            VeloDraw.line(context, trimA, y + h - 8, fx, y + 8, 1f, 0xA0FFFFFF);
        }
        if (state.fadeOut > 0) {
            int fx = trimB - (int) Math.round(state.fadeOut / length * inner);
            VeloDraw.line(context, fx, y + 8, trimB, y + h - 8, 1f, 0xA0FFFFFF);
        }

        // Trim handles and playhead.
        for (int handle = 0; handle < 2; handle++) {
            int hx = handle == 0 ? trimA : trimB;
            boolean hovered = Math.abs(mouseX - hx) <= 4 && VeloUi.inside(mouseX, mouseY, x, y, w, h);
            context.method_25294(hx - 1, y + 4, hx + 1, y + h - 4,
                    hovered || handleDrag == handle ? 0xFFFFFFFF : 0xC0FFFFFF);
            VeloDraw.fillRounded(context, hx - 4, y + 4, 8, 12, 3, hovered || handleDrag == handle ? 0xFFFFFFFF : accent);
        }
        double pos = AudioPreview.position();
        if (pos >= 0 && state.previewOf != null && AudioPreview.playing(state.previewOf)) {
            // Map the played output position back to source time for the playhead.
            double inSource = state.reverse ? (state.end < 0 ? length : state.end) - pos * state.speed
                    : state.start + pos * state.speed;
            // Clamped to the clip so a looping or overrunning position never draws outside the
            // panel.
            int px = x + 8 + (int) Math.round(Math.max(0, Math.min(length, inSource)) / length * inner);
            context.method_25294(px, y + 2, px + 1, y + h - 2, 0xFFFFD43B);
        }

        MenuKit.text(context, field_22793, MenuKit.small(time(state.start)), x + 8, y + h - 10, 0xFF8E8384);
        // The end label is right-aligned by measuring its width.
        class_2561 endText = MenuKit.small(time(state.end < 0 ? length : state.end));
        MenuKit.text(context, field_22793, endText, x + w - 8 - field_22793.method_27525(endText), y + h - 10,
                0xFF8E8384);

        if (VeloUi.inside(mouseX, mouseY, x, y, w, h)) {
            tooltip = List.of("Waveform", "Drag the handles to trim", "Click to play from there");
        }
        return y + h;
    }

    // -------------------------- transport + file ------------------------------------------

    private void drawTransport(class_332 context, State state, int x, int y, int w, int mouseX, int mouseY) {
        // Same test as the list's play icon, so both controls agree on what is playing.
        boolean playing = state.previewOf != null && AudioPreview.playing(state.previewOf);
        hits.add(PackUi.iconButton(context, x, y, 22, playing ? "stop" : "play", playing, mouseX, mouseY,
                () -> togglePlay(state)));
        hits.add(PackUi.iconButton(context, x + 26, y, 22, "repeat", loop, mouseX, mouseY, () -> loop = !loop));
        if (VeloUi.inside(mouseX, mouseY, x + 26, y, 22, 22)) tooltip = List.of("Loop");

        String info = "";
        if (state.source != null) {
            // Resulting duration is the trim length divided by speed, with speed floored at 0.1. A
            // 6 s trim at 1.5× shows 4.0 s.
            double result = (state.edits().end() - state.edits().start()) / Math.max(0.1, state.speed);
            info = time(result) + "  -  " + state.source.rate + " Hz  -  "
                    + (state.mono || state.source.channels == 1 ? "mono" : "stereo")
                    + (state.audioChanged() ? "  -  edited" : "");
        }
        // Buttons are placed right to left: Export (96 px), Use original (100 px step), Replace
        // (130 px step); the info text fits between the icons at x + 56 and 8 px before Replace.
        int rx = x + w;
        rx -= 96;
        hits.add(PackUi.button(context, rx, y + 2, 96, 18, "Export WAV...", 0, state.source != null, mouseX, mouseY,
                () -> exportWav(state)));
        rx -= 100;
        // Use original is enabled when the pack already holds this asset or the audio was changed
        // here; the file check runs every frame.
        boolean inPack = Files.exists(PackContents.file(root, state.variant.assetKey()));
        hits.add(PackUi.button(context, rx, y + 2, 96, 18, "Use original", 0,
                inPack || state.audioChanged(), mouseX, mouseY, () -> revert(state)));
        if (VeloUi.inside(mouseX, mouseY, rx, y + 2, 96, 18)) {
            tooltip = List.of("Back to the game's sound", "Removes this file from the pack");
        }
        rx -= 130;
        hits.add(PackUi.button(context, rx, y + 2, 126, 18, "Replace with file...", 1, true, mouseX, mouseY,
                () -> replace(state)));
        MenuKit.text(context, field_22793, MenuKit.fit(field_22793, MenuKit.ui(info), rx - 8 - (x + 56)),
                x + 56, y + 7, 0xFFB3A8A9);
        if (VeloUi.inside(mouseX, mouseY, rx, y + 2, 126, 18)) {
            tooltip = List.of("Use your own sound or music", "ogg works as is; mp3, wav, flac, m4a...",
                    "are converted with FFmpeg");
        }
    }

    // -------------------------- editors ----------------------------------------------------

    private void drawEdits(class_332 context, State state, int x, int y, int w, int h, int mouseX, int mouseY) {
        // Two equal columns with a 16 px gutter: audio edits on the left, sounds.json fields for
        // this variant on the right.
        int colW = (w - 16) / 2;
        int cy = y;
        PackUi.heading(context, "Edit the sound", x, cy);
        PackUi.heading(context, "In game (sounds.json)", x + colW + 16, cy);
        cy += 14;

        // Length falls back to 1 while nothing is decoded, so the fade sliders then range 0 to 1
        // s.
        double length = state.source == null ? 1 : state.source.seconds();
        // Each slider snaps its value: gain and speed to 0.05, fades to 0.1 s.
        cy = slider(context, "gain", x, cy, colW, "Volume", Math.round(state.gain * 100) + "%",
                state.gain, 0, 3, v -> state.gain = round(v, 0.05), mouseX, mouseY);
        cy = slider(context, "speed", x, cy, colW, "Speed & pitch", Math.round(state.speed * 100) + "%",
                state.speed, 0.5, 2, v -> state.speed = round(v, 0.05), mouseX, mouseY);
        cy = slider(context, "fadein", x, cy, colW, "Fade in", String.format(Locale.ROOT, "%.1f s", state.fadeIn),
                state.fadeIn, 0, Math.min(10, length), v -> state.fadeIn = round(v, 0.1), mouseX, mouseY);
        cy = slider(context, "fadeout", x, cy, colW, "Fade out", String.format(Locale.ROOT, "%.1f s", state.fadeOut),
                state.fadeOut, 0, Math.min(10, length), v -> state.fadeOut = round(v, 0.1), mouseX, mouseY);

        // Three toggles share the row; the last takes the remaining width to absorb rounding, and
        // each restarts a playing preview so the change is heard.
        int tw = (colW - 8) / 3;
        hits.add(PackUi.button(context, x, cy, tw, 18, "Reverse", state.reverse ? 1 : 0, true, mouseX, mouseY,
                () -> { state.reverse = !state.reverse; restartIfPlaying(state); }));
        hits.add(PackUi.button(context, x + tw + 4, cy, tw, 18, "Normalize", state.normalize ? 1 : 0, true,
                mouseX, mouseY, () -> { state.normalize = !state.normalize; restartIfPlaying(state); }));
        hits.add(PackUi.button(context, x + 2 * tw + 8, cy, colW - 2 * tw - 8, 18, "Mono",
                state.mono ? 1 : 0, true, mouseX, mouseY,
                () -> { state.mono = !state.mono; restartIfPlaying(state); }));
        cy += 24;
        // Enabled only when the edits differ from none; it sets end to the source length rather
        // than -1, which edits() treats the same.
        hits.add(PackUi.button(context, x, cy, colW, 18, "Reset edits", 0,
                state.source != null && !state.edits().isNone(state.source.seconds()), mouseX, mouseY,
                () -> {
                    state.start = 0; state.end = state.source.seconds();
                    state.gain = 1; state.speed = 1; state.fadeIn = 0; state.fadeOut = 0;
                    state.reverse = false; state.normalize = false; state.mono = false;
                }));

        // In-game behaviour (per variant).
        int gx = x + colW + 16;
        // Starts at the same height as the left column's first slider so both columns line up.
        int gy = y + 14;
        SoundIndex.Variant v = state.variant;
        // In-game sliders build a new Variant from the captured v with one field changed and pass
        // it to setVariant, which marks the event as changed; volume 0–1 and pitch 0.5–2 snap to
        // 0.05.
        gy = slider(context, "gvol", gx, gy, colW, "Volume in game", Math.round(v.volume() * 100) + "%",
                v.volume(), 0, 1, value -> setVariant(state, new SoundIndex.Variant(
                        v.name(), (float) round(value, 0.05), v.pitch(), v.weight(), v.stream())),
                mouseX, mouseY);
        gy = slider(context, "gpitch", gx, gy, colW, "Pitch in game",
                String.format(Locale.ROOT, "%.2f", v.pitch()), v.pitch(), 0.5, 2, value -> setVariant(state,
                        new SoundIndex.Variant(v.name(), v.volume(), (float) round(value, 0.05), v.weight(), v.stream())),
                mouseX, mouseY);
        // Weight runs 1 to 20 and is rounded to a whole number.
        gy = slider(context, "gweight", gx, gy, colW, "How often (weight)", String.valueOf(v.weight()),
                v.weight(), 1, 20, value -> setVariant(state,
                        new SoundIndex.Variant(v.name(), v.volume(), v.pitch(), (int) Math.round(value), v.stream())),
                mouseX, mouseY);
        // The button shows the current mode and flips stream on click.
        hits.add(PackUi.button(context, gx, gy, colW, 18,
                v.stream() ? "Streamed (for long music)" : "Loaded at once (short sounds)",
                v.stream() ? 1 : 0, true, mouseX, mouseY,
                () -> setVariant(state, new SoundIndex.Variant(
                        v.name(), v.volume(), v.pitch(), v.weight(), !v.stream()))));
        gy += 26;
        // The FFmpeg notice appears only when no binary is present and some pending audio needs
        // re-encoding.
        if (FfmpegTool.binary() == null && dirtyAudioNeedsFfmpeg()) {
            for (String line : VeloUi.wrap(FfmpegTool.downloading()
                    ? "Downloading FFmpeg (needed to save edited sounds)..."
                    : "Saving edited sounds needs FFmpeg - it's downloaded once when you save.", colW)) {
                MenuKit.text(context, field_22793, MenuKit.small(line), gx, gy, 0xFFF7C04A);
                gy += 10;
            }
        }

        // A status message shows for 6 seconds, after which the key hint returns.
        String shown = !status.isEmpty() && System.currentTimeMillis() - statusAt < 6000
                ? status : "Space plays, Ctrl+S saves.";
        MenuKit.text(context, field_22793, MenuKit.small(VeloUi.trim(shown, w)), x, y + h - 10, 0xFF8E8384);
    }

    /**
     * Keys the slider as "sound:" + id and passes the active drag plus a setter so PackUi can
     * start one; returns the y of the next 24 px row.
     */
    private int slider(class_332 context, String id, int x, int y, int w, String label, String value,
                       double v, double min, double max, DoubleConsumer set, int mouseX, int mouseY) {
        hits.add(PackUi.slider(context, "sound:" + id, x, y, w, label, value, v, min, max,
                mouseX, mouseY, slider, set, s -> slider = s));
        return y + 24;
    }

    /**
     * Snaps to the nearest multiple of step: 1.234 / 0.05 = 24.68 rounds to 25, giving 1.25.
     */
    private static double round(double v, double step) {
        return Math.round(v / step) * step;
    }

    /**
     * Under a minute prints like "42.0 s"; otherwise minutes and zero-padded seconds, so 65.2
     * gives "1:05.2".
     */
    private static String time(double seconds) {
        int m = (int) (seconds / 60);
        double s = seconds - m * 60;
        return m > 0 ? String.format(Locale.ROOT, "%d:%04.1f", m, s)
                : String.format(Locale.ROOT, "%.1f s", s);
    }

    /**
     * Any in-game field change marks the event itself dirty so sounds.json is rewritten on save.
     */
    private void setVariant(State state, SoundIndex.Variant variant) {
        state.variant = variant;
        eventChanged = true;
    }

    // -------------------------- actions ------------------------------------------------------

    /** True if saving needs a real encoder (edited audio or a non-ogg replacement). */
    private boolean dirtyAudioNeedsFfmpeg() {
        // A State with edits needs encoding, and so does a replacement without raw ogg bytes,
        // which decodePicked leaves null for non-ogg files.
        for (State state : states) {
            if (state.source != null && !state.edits().isNone(state.source.seconds())) return true;
            if (state.replaced && state.sourceOgg == null) return true;
        }
        return false;
    }

    /**
     * Stops when this variant's clip is playing; otherwise plays it from the start.
     */
    private void togglePlay(State state) {
        if (state.previewOf != null && AudioPreview.playing(state.previewOf)) {
            AudioPreview.stop();
        } else {
            playFrom(state, -1);
        }
    }

    /**
     * Plays the edited clip, or the raw source when no edits apply; atSeconds -1 means from the
     * beginning.
     */
    private void playFrom(State state, double atSeconds) {
        load(state);
        if (state.source == null) {
            setStatus("Still loading...");
            return;
        }
        AudioData.Edits edits = state.edits();
        AudioData clip = (edits.isNone(state.source.seconds())) ? state.source : state.source.apply(edits);
        state.previewOf = clip;
        int startFrame = 0;
        // Maps a source time to an output frame: (at - start) / speed × rate. At 3.0 s with start
        // 1.0, speed 2 and 44100 Hz this gives frame 44100. Reversed clips always start at 0, and
        // the frame is clamped to the last one.
        if (atSeconds >= 0 && !state.reverse) {
            startFrame = (int) Math.max(0, Math.min(clip.frames() - 1,
                    (atSeconds - edits.start()) / Math.max(0.1, edits.speed()) * clip.rate));
        }
        // Plays to the clip's end and loops if the loop toggle is on.
        AudioPreview.play(clip, startFrame, clip.frames(), loop, 1f);
    }

    /**
     * Rebuilds the preview only if this variant is audibly playing, so edits made while stopped
     * stay silent.
     */
    private void restartIfPlaying(State state) {
        if (state.previewOf != null && AudioPreview.playing(state.previewOf)) playFrom(state, -1);
    }

    /** Native picker for any audio ffmpeg can read. */
    private void pickAudio(Consumer<Path> picked) {
        // The dialog runs on a virtual thread because it blocks; a cancel (null file) only clears
        // the status, and a failure is shown as status text.
        setStatus("Opening file picker...");
        Thread.ofVirtual().start(() -> {
            try {
                Path file = NativeFileDialog.pickFile("Choose a sound or song", "Audio files",
                        "ogg", "mp3", "wav", "flac", "m4a", "aac", "opus", "webm");
                class_310.method_1551().execute(() -> {
                    setStatus("");
                    if (file != null) picked.accept(file);
                });
            } catch (Exception e) {
                class_310.method_1551().execute(() -> setStatus("Couldn't open the file picker: " + e.getMessage()));
            }
        });
    }

    /**
     * Decodes a picked file, fetching FFmpeg first for anything that isn't ogg.
     * {@code done} gets the samples and, for ogg only, the raw bytes to store
     * verbatim when nothing else changed.
     */
    private void decodePicked(Path file, BiConsumer<AudioData, byte[]> done) {
        // Ogg is detected by file extension only; only ogg picks keep raw bytes.
        boolean ogg = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".ogg");
        // Decoding and reading run on a virtual thread; done runs on the client thread, and a
        // failure only sets the status, leaving the State untouched.
        Runnable decode = () -> Thread.ofVirtual().start(() -> {
            try {
                AudioData data = AudioData.decodeFile(file);
                byte[] raw = ogg ? Files.readAllBytes(file) : null;
                class_310.method_1551().execute(() -> done.accept(data, raw));
            } catch (Exception e) {
                class_310.method_1551().execute(() -> setStatus("Couldn't read "
                        + file.getFileName() + ": " + e.getMessage()));
            }
        });
        // Non-ogg files wait for FFmpeg to be fetched first; a non-null problem from ensure is
        // shown and nothing is decoded.
        if (!ogg && FfmpegTool.binary() == null) {
            setStatus("Downloading FFmpeg to read " + file.getFileName() + "...");
            FfmpegTool.ensure(problem -> class_310.method_1551().execute(() -> {
                if (problem != null) setStatus(problem);
                else decode.run();
            }));
        } else {
            setStatus("Reading " + file.getFileName() + "...");
            decode.run();
        }
    }

    /**
     * Swaps the source and resets only the trim window; gain, speed, fades and toggles carry over
     * to the new audio.
     */
    private void replace(State state) {
        pickAudio(file -> decodePicked(file, (data, raw) -> {
            AudioPreview.stop();
            state.source = data;
            state.sourceOgg = raw;
            state.replaced = true;
            state.error = null;
            state.start = 0;
            state.end = data.seconds();
            state.peaks = null;
            // Clips longer than 30 s are switched to streamed unless they already are.
            if (data.seconds() > 30 && !state.variant.stream()) {
                setVariant(state, new SoundIndex.Variant(state.variant.name(), state.variant.volume(),
                        state.variant.pitch(), state.variant.weight(), true));
            }
            setStatus("Replaced with " + file.getFileName() + " - save to put it in the pack");
        }));
    }

    private void addVariant() {
        pickAudio(file -> decodePicked(file, (data, raw) -> {
            // Builds a name under custom/ from the event path, so "ns:a.b" becomes "custom/a/b",
            // then picks the first _n suffix not used by another variant nor by an existing pack
            // file; if _1 is taken, _2 is tried next.
            String base = "custom/" + eventId.substring(eventId.indexOf(':') + 1).replace('.', '/');
            int n = 1;
            while (byName.containsKey(base + "_" + n)
                    || Files.exists(PackContents.file(root, "minecraft:sounds/" + base + "_" + n + ".ogg"))) n++;
            State state = new State();
            // The new variant starts at volume 1, pitch 1 and weight 1, and is streamed when
            // longer than 30 s.
            state.variant = new SoundIndex.Variant(base + "_" + n, 1f, 1f, 1, data.seconds() > 30);
            state.source = data;
            state.sourceOgg = raw;
            state.replaced = true;
            state.added = true;
            state.end = data.seconds();
            states.add(state);
            byName.put(state.variant.name(), state);
            selected = states.size() - 1;
            eventChanged = true;
            setStatus("Added " + file.getFileName() + " - save to put it in the pack");
        }));
    }

    /**
     * Refuses to drop the last variant. Only the State is removed; the event change is written on
     * the next save, and the pack file is not deleted here.
     */
    private void removeVariant() {
        if (states.size() <= 1) return;
        State state = states.remove(selected);
        byName.remove(state.variant.name());
        // Keeps the selection in range after removing the final row.
        selected = Math.min(selected, states.size() - 1);
        eventChanged = true;
        AudioPreview.stop();
    }

    /** Restores the game's own file (removes it from the pack). */
    private void revert(State state) {
        AudioPreview.stop();
        try {
            Files.deleteIfExists(PackContents.file(root, state.variant.assetKey()));
        } catch (Exception e) {
            setStatus("Couldn't remove it: " + e.getMessage());
            return;
        }
        state.source = null;
        state.sourceOgg = null;
        state.replaced = false;
        state.peaks = null;
        state.error = null;
        // end goes back to -1 so the fresh load sets it to the new decoded length.
        state.start = 0; state.end = -1; state.gain = 1; state.speed = 1;
        state.fadeIn = 0; state.fadeOut = 0;
        state.reverse = false; state.normalize = false; state.mono = false;
        // Starts a new decode of the asset key and tells the browser the pack changed.
        load(state);
        browser.onSaved(null);
        setStatus("Back to the game's sound");
    }

    /**
     * Edits are applied on the client thread before the worker starts, so the export matches the
     * sliders at the moment of the click; cancelling the dialog writes nothing.
     */
    private void exportWav(State state) {
        if (state.source == null) return;
        AudioData out = state.source.apply(state.edits());
        Thread.ofVirtual().start(() -> {
            try {
                Path chosen = NativeFileDialog.saveFile("Export " + state.variant.shortName(),
                        state.variant.shortName() + ".wav", "WAV audio", "wav");
                if (chosen == null) return;
                out.writeWav(chosen);
                class_310.method_1551().execute(() -> setStatus("Exported " + chosen.getFileName()));
            } catch (Exception e) {
                class_310.method_1551().execute(() -> setStatus("Export failed: " + e.getMessage()));
            }
        });
    }

    /**
     * Ignored while a save runs or nothing is dirty.
     */
    private void save(boolean reloadAfter) {
        if (saving || !dirty()) return;
        // FFmpeg is fetched first; when ready, save calls itself again, rerunning the guards above
        // against the state at that time.
        if (dirtyAudioNeedsFfmpeg() && FfmpegTool.binary() == null) {
            setStatus("Downloading FFmpeg to save the sound...");
            FfmpegTool.ensure(problem -> class_310.method_1551().execute(() -> {
                if (problem != null) setStatus(problem);
                else save(reloadAfter);
            }));
            return;
        }
        saving = true;
        setStatus("Saving...");
        // Copies the list so the worker thread iterates a fixed set even if variants are added or
        // removed while it writes. The variant records and each clip's edits are captured here
        // too, so what is written matches the moment Save was pressed.
        List<State> snapshot = new ArrayList<>(states);
        // Read on the client thread before the worker starts; the flag is cleared only after a
        // successful write of unchanged variants, so a failed save or a later change leaves it set.
        boolean writeEvent = eventChanged;
        // Captures the variant list for sounds.json and each State's edits now, so later changes
        // during the write don't mix into the output.
        List<SoundIndex.Variant> variants = snapshot.stream().map(s -> s.variant).toList();
        Map<State, AudioData.Edits> savedEdits = new HashMap<>();
        for (State s : snapshot) savedEdits.put(s, s.edits());
        Thread.ofVirtual().start(() -> {
            String error = null;
            try {
                for (State state : snapshot) {
                    // Skips unchanged or undecoded variants; the rest are written under their
                    // asset key, with parent directories created first.
                    if (!state.audioChanged() || state.source == null) continue;
                    Path target = PackContents.file(root, state.variant.assetKey());
                    Files.createDirectories(target.getParent());
                    AudioData.Edits edits = savedEdits.get(state);
                    // An unedited clip with raw ogg bytes is copied byte for byte; everything else
                    // is re-encoded from the edited samples.
                    if (edits.isNone(state.source.seconds()) && state.sourceOgg != null) {
                        Files.write(target, state.sourceOgg);
                    } else {
                        state.source.apply(edits).writeOgg(target);
                    }
                }
                // sounds.json is written only when the event itself changed, using the captured
                // variants and the loaded subtitle.
                if (writeEvent) {
                    SoundIndex.writeEvent(root, new SoundIndex.Event(eventId, variants, event.subtitle()));
                }
            } catch (Exception e) {
                // Any failure stops the loop; files already written stay on disk.
                error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            String problem = error;
            class_310.method_1551().execute(() -> {
                saving = false;
                if (problem != null) {
                    setStatus("Couldn't save: " + problem);
                    return;
                }
                for (State state : snapshot) {
                    if (!state.audioChanged() || state.source == null) continue;
                    AudioData.Edits edits = savedEdits.get(state);
                    // A clip edited again while saving keeps its edits, so the next save writes them.
                    if (!edits.equals(state.edits())) continue;
                    // The saved result becomes the new source and the edits are reset, so the
                    // in-memory clip matches the file on disk.
                    AudioData baked = state.source.apply(edits);
                    state.source = baked;
                    state.sourceOgg = null;
                    state.replaced = false;
                    state.added = false;
                    // Edits are now baked into the file; reset them so re-saving
                    // doesn't apply the same edit again.
                    state.start = 0;
                    state.end = baked.seconds();
                    state.gain = 1; state.speed = 1; state.fadeIn = 0; state.fadeOut = 0;
                    state.reverse = false; state.normalize = false; state.mono = false;
                    state.peaks = null;
                }
                // The event flag is cleared only if the current variants equal what was written,
                // so changes made during the save stay pending.
                if (states.stream().map(s -> s.variant).toList().equals(variants)) eventChanged = false;
                // Reloads the event so the subtitle and variants reflect the pack after the write.
                this.event = SoundIndex.withPack(eventId, root);
                browser.onSaved(null);
                setStatus(reloadAfter ? "Saved - reloading resources..." : "Saved into the pack");
                if (reloadAfter) browser.applyAndReload();
            });
        });
    }

    // -------------------------- input ----------------------------------------------------

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        double mx = click.comp_4798(), my = click.comp_4799();
        State state = current();
        // Inside the waveform, a click near a handle starts a trim drag; anything else plays from
        // the clicked time clamped to the trim window. With 400 px inner width and a 10 s clip, a
        // click 200 px in plays from 5 s.
        if (state != null && state.source != null && VeloUi.inside(mx, my, wave[0], wave[1], wave[2], wave[3])) {
            int inner = wave[2] - 16;
            double length = state.source.seconds();
            int trimA = wave[0] + 8 + (int) Math.round(state.start / length * inner);
            int trimB = wave[0] + 8 + (int) Math.round((state.end < 0 ? length : state.end) / length * inner);
            if (Math.abs(mx - trimA) <= 5) { handleDrag = 0; return true; }
            if (Math.abs(mx - trimB) <= 5) { handleDrag = 1; return true; }
            double at = Math.max(0, Math.min(1, (mx - wave[0] - 8) / (double) inner)) * length;
            playFrom(state, Math.max(state.start, Math.min(state.end < 0 ? length : state.end, at)));
            return true;
        }
        // Iterates a copy of hits, so the loop is unaffected if an action changes the list.
        for (VeloUi.Hit hit : List.copyOf(hits)) {
            if (hit.contains(mx, my)) { hit.action().run(); return true; }
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        // An active slider takes all drag motion, even outside its bounds.
        if (slider != null) {
            slider.update(click.comp_4798());
            return true;
        }
        State state = current();
        if (handleDrag >= 0 && state != null && state.source != null) {
            int inner = wave[2] - 16;
            double length = state.source.seconds();
            // Converts pointer x to seconds as on click, clamped to the clip.
            double at = Math.max(0, Math.min(1, (click.comp_4798() - wave[0] - 8) / (double) inner)) * length;
            if (handleDrag == 0) {
                // Start stays at least 0.05 s before the end and not below 0; with end 4.0,
                // dragging start to 3.99 leaves 3.95. End mirrors this against start and the clip
                // length.
                state.start = Math.min(at, (state.end < 0 ? length : state.end) - 0.05);
                state.start = Math.max(0, state.start);
            } else {
                state.end = Math.max(at, state.start + 0.05);
                state.end = Math.min(length, state.end);
            }
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        // Reports the release as handled only if it ended a drag.
        boolean was = slider != null || handleDrag >= 0;
        // A finished drag (trim handle or slider) deserves one fresh audition;
        // mid-drag the preview keeps playing.
        State state = current();
        if (was && state != null) restartIfPlaying(state);
        slider = null;
        handleDrag = -1;
        return was || super.method_25406(click);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (VeloUi.inside(mouseX, mouseY, listArea[0], listArea[1], listArea[2], listArea[3])) {
            // Moves one row per wheel event regardless of magnitude; drawVariants clamps the
            // result on the next frame.
            variantScroll -= (int) Math.signum(verticalAmount);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        // Modifier bit 2 is Control and bit 1 is Shift, as in GLFW's modifier flags.
        boolean ctrl = (input.comp_4797() & 2) != 0;
        // GLFW key 32 is Space.
        if (input.comp_4795() == 32 && current() != null) { // Space
            togglePlay(current());
            return true;
        }
        if (ctrl && input.comp_4795() == Keys.letter('S')) {
            // Ctrl+Shift+S saves and reloads; Ctrl+S only saves.
            save((input.comp_4797() & 1) != 0);
            return true;
        }
        // GLFW keys 265 and 264 are Up and Down.
        if (input.comp_4795() == 265 || input.comp_4795() == 264) { // up / down -> other variants
            if (!states.isEmpty()) {
                // Wraps around the list: Up from 0 with five variants goes to 4.
                selected = Math.floorMod(selected + (input.comp_4795() == 265 ? -1 : 1), states.size());
                load(states.get(selected));
                // Scrolls just enough to keep the new selection visible, using the row count from
                // the last drawn list height.
                int fits = Math.max(1, listArea[3] / 32);
                if (selected < variantScroll) variantScroll = selected;
                else if (selected >= variantScroll + fits) variantScroll = selected - fits + 1;
            }
            return true;
        }
        return super.method_25404(input);
    }

    // -------------------------- tour hooks ---------------------------------------------------

    public void trimForTour(double start, double end) {
        State state = current();
        if (state != null) { state.start = start; state.end = end; }
    }

    /**
     * Always starts at frame 0 and loops, passing 0f where playFrom passes 1f.
     */
    public void playForTour() {
        State state = current();
        if (state == null || state.source == null) return;
        AudioData.Edits edits = state.edits();
        AudioData clip = edits.isNone(state.source.seconds()) ? state.source : state.source.apply(edits);
        state.previewOf = clip;
        AudioPreview.play(clip, 0, clip.frames(), true, 0f);
    }

    /**
     * True once the selected variant has decoded audio.
     */
    public boolean loadedForTour() {
        State state = current();
        return state != null && state.source != null;
    }

    // -------------------------- lifecycle ----------------------------------------------------

    @Override
    protected void requestClose() {
        // With unsaved changes a confirmation opens first; choosing Discard sets the flag and
        // calls requestClose again, which then closes.
        if (dirty() && !discardConfirmed) {
            field_22787.method_1507(new VeloConfirmScreen(this, "Unsaved changes",
                    "Close without saving your sound changes?", "Discard", () -> {
                        discardConfirmed = true;
                        requestClose();
                    }));
            return;
        }
        // Stops any preview so audio does not outlive the screen.
        AudioPreview.stop();
        super.requestClose();
    }
}
