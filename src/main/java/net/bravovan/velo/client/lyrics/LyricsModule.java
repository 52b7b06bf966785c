package net.bravovan.velo.client.lyrics;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.nowplaying.NowPlaying;
import net.bravovan.velo.client.util.ClientCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/** Lyrics that sing along with the song that's playing - big text in the sky, floating in
 *  front of you or on the HUD. This class holds the lifecycle, the shared style, the HUD
 *  hook and the config surface; fetching is {@link LyricsFetcher}'s, timing is
 *  {@link LyricsSync}'s, compositing is {@link LyricsRenderer}'s and world drawing is
 *  {@link LyricsWorld}'s. */
@Environment(EnvType.CLIENT)
public final class LyricsModule extends AbstractModule implements Configurable {
    private static LyricsModule instance;
    /** The one shared style - saved through extraState, edited by the Studio, read by the
     *  renderers. */
    static LyricsStyle style = LyricsStyle.PRESETS.get("Concert Sky").copy();
    /** True while the Lyrics Studio is open. */
    static boolean studioOpen;

    public LyricsModule() {
        super("lyrics", "Lyrics", "The lyrics of the song playing on Spotify, synced to the music - huge in the sky, floating in front of you or on screen, with animations, fonts, colours and presets. The Lyrics Studio has a live preview.", ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
        // Drawn before the crosshair so the crosshair stays on top of HUD lyrics.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CROSSHAIR, class_2960.method_60655("velo-client", "lyrics"), (context, tickCounter) -> draw(context));
        LyricsWorld.register();
    }

    static LyricsModule get() {
        return instance;
    }

    private static final boolean DEV_DEMO = Boolean.getBoolean("velo.lyricsDemo");

    private static boolean active() {
        LyricsModule m = instance;
        // The Studio keeps lyrics active even while the module is disabled, so its preview works.
        if (m == null || (!m.isEnabled() && !studioOpen)) return false;
        // The demo property forces Studio mode on every check once the module is active.
        if (DEV_DEMO) studioOpen = true;
        // Pull the sync now so the renderers read fresh timing.
        LyricsSync.update();
        // Outside the Studio, lyrics show while music plays, or while paused if lyrics were found.
        return studioOpen || (LyricsSync.status() != LyricsSync.Status.NOTHING_PLAYING
            && (LyricsSync.playing() || LyricsSync.status() == LyricsSync.Status.FOUND));
    }

    /** Whether lyrics are showing right now. */
    static boolean visibleNow() {
        return active();
    }

    /** Whether lyrics are drawn in the world right now. */
    static boolean showing3d() {
        return style.world3d() && active();
    }

    private static long lastHudNanos;

    private void draw(class_332 context) {
        // World placement is drawn by LyricsWorld, so the HUD path skips it.
        if (style.world3d() || !active()) return;
        try {
            // Real frame time, capped at 0.1 s.
            long nanos = System.nanoTime();
            // The first frame assumes about 60 fps; the 0.1 s cap keeps a long pause from jumping
            // animations ahead.
            float dt = lastHudNanos == 0 ? 0.016f : Math.min(0.1f, (nanos - lastHudNanos) / 1e9f);
            lastHudNanos = nanos;
            LyricsRenderer.frame(new LyricsRenderer.HudSink(context), LyricsModule.style,
                LyricsModule.studioOpen, null,
                context.method_51421(), context.method_51443(), dt, true);
        } catch (RuntimeException e) {
            BravoVan.LOGGER.warn("Lyrics failed to draw", e);
        }
    }

    /** Draws a preview card of the current style. */
    public static void drawCard(class_332 context, int x, int y, int w, int h) {
        LyricsRenderer.renderCard(context, x, y, w, h, style);
    }

    @Override
    public void onEnable() {
        /* Keeps now-playing tracking on while the module is enabled. */
        NowPlaying.acquire("lyrics");
    }

    @Override
    public void onDisable() {
        /* The open Studio still needs now-playing data. */
        if (!studioOpen) NowPlaying.release("lyrics");
    }

    /** Replaces the current style and drops the renderer's caches. */
    static void setStyle(LyricsStyle next) {
        style = next;
        // Renderer caches are tied to the old style and would draw stale text otherwise.
        LyricsRenderer.reset();
    }

    // ---- public actions ---------------------------------------------

    /** Applies a named preset to the current style. */
    public static void applyPreset(String name) {
        setStyle(style.withPreset(name));
    }

    /** Tour hook: applies a style edit through {@link #edit}. */
    public static void editForTour(Consumer<LyricsStyle> change) {
        edit(change);
    }

    /** Opens the Lyrics Studio over the current screen. */
    public static void openStudio() {
        class_310.method_1551().method_1507(
            new LyricsStudioScreen(ClientCompat.currentScreen()));
    }

    // ---- Configurable (the whole style is stored as extra state) -----------------------

    @Override
    public String extraState() {
        return style.save();
    }

    @Override
    public void restoreExtraState(String state) {
        // A blank or missing state keeps the current style.
        if (state != null && !state.isBlank()) setStyle(LyricsStyle.load(state));
    }

    /** Settings are stored through extraState instead of per field. */
    @Override
    public boolean persistField(String label) {
        return false;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(new ConfigField.ActionButtonField("Open Lyrics Studio", LyricsModule::openStudio));
    }

    /** Switches placement and resets distance and height to that placement's defaults;
     *  nothing changes when the placement is already the target. */
    static void placement(LyricsStyle style, String target) {
        if (!target.equals(style.placement)) {
            style.placement = target;
            // Sky defaults are 110 blocks away and 22 up; other placements use 6 and 0.6.
            style.distance = "Sky".equals(target) ? 110 : 6;
            style.height = "Sky".equals(target) ? 22 : 0.6;
        }
    }

    /** Every studio change funnels here: applies the edit and marks the look as user-made. */
    static void edit(Consumer<LyricsStyle> change) {
        change.accept(style);
        // Any edit, even one that matches a preset, marks the style as Custom.
        style.preset = "Custom";
        LyricsRenderer.reset();
    }
}
