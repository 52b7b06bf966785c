package net.bravovan.velo.client.youtube;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.clips.core.ClipTools;
import net.bravovan.velo.client.clips.core.VideoPlayer;
import net.bravovan.velo.client.gui.NativeFileDialog;
import net.bravovan.velo.client.gui.media.MediaTextures;
import net.bravovan.velo.client.gui.media.VideoView;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.config.VeloPaths;

/// The floating YouTube player: the window in normal, minimized, maximized
/// and full-screen modes, its custom-drawn controls, the Shorts feed, and
/// the drag-to-move / drag-to-resize interaction.
@Environment(EnvType.CLIENT)
public final class YouTubeOverlay {
    private static final int MIN_W = 170;
    private static final int MIN_H = 110;
    private static final int ROW_H = 40;
    private static final int PILL_W = 210;
    private static final int PILL_H = 22;

    private YouTubeOverlay() {}

    /// The window's mode, switched in place by the window buttons.
    @Environment(EnvType.CLIENT)
    public enum Mode { NORMAL, MINIMIZED, MAXIMIZED, FULLSCREEN }

    // How it looks and sits. fx/fy/fw/fh are fractions of the screen - size
    // and place survive the window resizing. pipOpacity only lowers the
    // window while it floats over the game with no GUI open.
    static float fx = 0.6f, fy = 0.06f, fw = 0.38f, fh = 0.42f;
    static Mode mode = Mode.NORMAL;
    static int quality = 720;
    static float pipOpacity = 1.0f;
    static boolean twitch, shorts, files;

    private static volatile List<YtDlp.Result> feed = List.of();
    private static volatile int feedIndex = -1;
    private static String feedQuery = "";
    private static volatile boolean feedLoading;
    /// Whether the current video is a Short from the feed - flicking swaps
    /// the one player in place.
    private static boolean shortPlaying;
    private static long lastFlick;
    /// Shorts in a row that errored - the feed rolls past them up to a limit
    /// instead of stopping on an error card.
    private static int failedShorts;
    private static int feedSkip;

    private static VideoView view;
    private static String title;
    private static String channel;
    private static volatile List<YtDlp.Result> results = List.of();
    private static volatile boolean searching;
    private static volatile String searchStatus;
    static boolean showResults;
    private static int scroll;

    // Drag state: kind 1 moves the window, 2 resizes it from an edge, 3
    // scrubs the timeline, 4 drags the volume, 5 is a body press that hasn't
    // moved yet, 6 a body press in maximized / full-screen. The grab point +
    // rect are the start state every drag is measured against.
    private static int dragKind;
    private static double grabX, grabY;
    private static int[] grabRect = {0, 0, 0, 0};
    private static int grabEdges;

    /// 0 hidden → 1 visible: chrome + controls fade on hover/pause instead
    /// of snapping.
    private static float chrome;
    /// How much the timeline's under the pointer: the fill grows thicker
    /// and a handle dot appears.
    private static float lineHover;
    private static float volHover;
    /// MINIMIZED only: how much the mini-player's under the pointer (its
    /// rim brightens with it).
    private static float hoverPill;
    private static long lastNanos;
    private static final List<VeloUi.Hit> HITS = new ArrayList<>();

    /// Control-row editing targets, refreshed each frame (timeline line,
    /// volume slider) - the drag machine maps mouse-x to values through them.
    private static int lineX, lineW, volX, volW, barY;

    // Last frame's player window, refreshed by render() - the drag-to-move /
    // drag-to-resize decision happens at mouse-DOWN, before the next frame
    // exists, so this is where the hit-testing reads the rect from.
    private static int[] lastRect = {0, 0, 0, 0};
    /// Where the search field got drawn last frame; null when none is up.
    static int[] searchFieldRect;
    // The window's palette: a graphite surface scale, a hairline rim and two
    // text tones.
    private static final int BG = 0xFF070A0A;          // the root
    private static final int SURFACE = 0xFF111117;     // the player card
    private static final int SURFACE_2 = 0xFF1A1A22;   // results well
    private static final int SURFACE_3 = 0xFF24242E;   // chips / hover
    private static final int HAIR = 0x1EFFFFFF;        // rim light
    private static final int TEXT = 0xFFF2F2F5;
    private static final int MUTED = 0xFF8C8C99;

    public static boolean active() {
        return view != null;
    }

    /// The current mode.
    public static Mode mode() {
        return mode;
    }

    /// Plays a video by id, full URL, or direct media URL.
    public static void play(String idOrLink, String knownTitle, String knownChannel) {
        shortPlaying = false;
        String id = YtDlp.videoId(idOrLink);
        // A Twitch link is rebuilt into its plain form so it plays in the
        // video player.
        if (id == null && idOrLink != null && idOrLink.contains("twitch.tv")) {
            id = YtDlp.twitchLink(idOrLink);
        }
        if (id == null && idOrLink != null && idOrLink.trim().matches("(?i)https?://\\S+")) {
            id = idOrLink.trim();
        }
        // Text that isn't an id or a link is handed to search(). search() can call back into
        // play() for links, but not with plain terms.
        if (id == null) {
            search(idOrLink); // a search term, not an id
            return;
        }
        stop();
        title = knownTitle != null ? knownTitle : "Loading...";
        channel = knownChannel;
        showResults = false;
        int maxHeight = quality;
        String target = id;
        // quality and id are copied into effectively-final locals so the loader captures this
        // call's values, not later changes.
        view = new VideoView(ffmpeg -> {
            try {
                YtDlp.Stream s = YtDlp.resolve(target, maxHeight);
                // The title and channel come back on the resolver thread, so they are handed to
                // the client thread before they are written.
                class_310.method_1551().execute(() -> {
                    title = s.title();
                    channel = s.channel();
                });
                // A live or unknown-length stream gets 10,000,000 seconds as its duration. The
                // rest of the class treats a duration of 9,000,000 or more as live.
                double seconds = s.live() || s.seconds() <= 0 ? 10_000_000.0 : s.seconds();
                ClipTools.Info info = new ClipTools.Info(seconds, s.width(), s.height(), s.fps(), true);
                // Every piece of media ffmpeg touches goes through the local
                // proxy, which requests it with the stream's user agent.
                String video = YtProxy.local(s.video(), s.userAgent());
                // A null audio URL means the stream has no separate audio track, so no proxy is
                // set up for it.
                String audio = s.audio() == null ? null : YtProxy.local(s.audio(), s.userAgent());
                // The decode width is kept between 640 and 1920.
                return VideoPlayer.openStreams(ffmpeg, video, audio, s.userAgent(), info,
                        Math.min(1920, Math.max(640, s.width())), VideoPlayer.Pixels.RGBA);
            } catch (IOException e) {
                // The IOException is rethrown unchecked because the loader lambda can't throw
                // checked exceptions.
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, true, "Loading video...");
    }

    /// Stops playback and closes the window.
    public static void stop() {
        shortPlaying = false;
        if (view != null) {
            view.release();
            view = null;
        }
        title = null;
        channel = null;
    }

    /// Loads the Shorts feed for a topic (or the default feed for an empty
    /// one) and plays the first Short. Each flick from here is a swap.
    static void loadShorts(String query) {
        // A null or blank query means the default feed.
        feedQuery = query == null ? "" : query.trim();
        feedSkip = 0;
        feed = List.of();
        feedIndex = -1;
        feedLoading = true;
        searching = true;
        searchStatus = "Loading Shorts...";
        showResults = true;
        Thread.ofVirtual().name("velo-shorts").start(() -> {
            try {
                // The feedQuery captured here is the trimmed topic. Later pages reuse it.
                List<YtDlp.Result> found = YtDlp.shorts(feedQuery, 0, 30);
                // The feed is published even when it is empty, so flicks see a zero size and do
                // nothing.
                feed = found;
                if (found.isEmpty()) {
                    searchStatus = "No Shorts found";
                    return;
                }
                searchStatus = null;
                // The first Short is started on the client thread because play() replaces the
                // VideoView there.
                class_310.method_1551().execute(() -> playShort(0));
            } catch (Exception e) {
                searchStatus = "Couldn't load Shorts: " + e.getMessage();
                BravoVan.LOGGER.warn("Shorts failed", e);
            } finally {
                feedLoading = false;
                searching = false;
            }
        });
    }

    private static void playShort(int index) {
        // The volatile feed is read once, so the bounds check and get() both use the same list
        // even if a background fetch swaps it.
        List<YtDlp.Result> list = feed;
        if (index < 0 || index >= list.size()) {
            return;
        }
        feedIndex = index;
        YtDlp.Result r = list.get(index);
        // play() resets shortPlaying, so it is set again only after play() returns.
        play(r.id(), r.title(), r.channel());
        shortPlaying = true;
        // Warm the next two streams so flicking to them starts fast.
        for (int k = 1; k <= 2 && index + k < list.size(); k++) {
            YtDlp.prefetch(list.get(index + k).id(), quality);
        }
        showResults = false;
        // Near the end of the feed -> pull the next batch in the background.
        if (index >= list.size() - 4 && !feedLoading) {
            feedLoading = true;
            Thread.ofVirtual().name("velo-shorts-more").start(() -> {
                try {
                    // Each extra page moves feedSkip forward by 90 while asking for 30 results.
                    // This is read-modify-write on the background thread.
                    List<YtDlp.Result> more = YtDlp.shorts(feedQuery, feedSkip += 90, 30);
                    List<YtDlp.Result> merged = new ArrayList<>(feed);
                    for (YtDlp.Result m : more) {
                        // Results whose id is already in the feed are dropped, so overlapping
                        // pages never repeat a Short.
                        if (merged.stream().noneMatch(x -> x.id().equals(m.id()))) {
                            merged.add(m);
                        }
                    }
                    // The merged list is published as a new immutable list in one volatile write.
                    // Readers never see a half-built list.
                    feed = List.copyOf(merged);
                } catch (Exception ignored) {
                    // keep what's loaded
                } finally {
                    feedLoading = false;
                }
            });
        }
    }

    /// Swipe / wheel / arrow-key between Shorts: +1 to the next one, -1
    /// back. Returns whether it consumed the event.
    public static boolean flick(int direction) {
        // Outside the Shorts feed the event is left for the caller.
        if (!shortPlaying) return false;
        // Swipes and wheel ticks arrive in bursts - the cooldown keeps one
        // burst from skipping several videos.
        if (System.currentTimeMillis() - lastFlick < 220) return true;
        int next = feedIndex + direction;
        // The ends of the feed are consumed without moving, and they don't restart the cooldown.
        if (next < 0 || next >= feed.size()) return true;
        // The cooldown restarts only on a real swap.
        lastFlick = System.currentTimeMillis();
        playShort(next);
        return true;
    }

    /// DEV: switches to the Shorts source.
    public static void devShorts() {
        setSource(1);
    }

    /// DEV: switches to the given source.
    public static void devSource(int source) {
        setSource(source);
    }

    /// Whether a Short is playing right now.
    public static boolean shortPlaying() {
        return shortPlaying && view != null;
    }

    /// Pause or resume.
    public static void togglePause() {
        VideoPlayer p = view == null ? null : view.player();
        if (p != null) {
            p.toggle();
        }
    }

    /// Finds videos for a search and opens the results list; anything that
    /// is already a link, a file path or a video id plays directly.
    public static void search(String query) {
        if (query == null || query.isBlank()) {
            return;
        }
        String q = query.trim();

        // A file path or file: URL plays the local video.
        if (q.startsWith("/") || q.startsWith("~") || q.matches("(?i)^[a-z]:[\\\\/].*") || q.startsWith("file:")) {
            String path = q.startsWith("file:") ? URI.create(q).getPath()
                    : q.startsWith("~") ? System.getProperty("user.home") + q.substring(1) : q;
            // Surrounding double quotes, as left by a shell copy, are stripped.
            Path f = Path.of(path.replaceAll("^\"|\"$", ""));
            if (Files.isRegularFile(f)) {
                playFile(f);
                return;
            }
        }

        // A direct media file opens as-is.
        if (q.matches("(?i)https?://\\S+") && directMedia(q)) {
            playDirect(q);
            return;
        }
        // On the Twitch tab a channel name can look like a video id, so
        // there only real YouTube links resolve to one.
        boolean youtubeLink = q.contains("youtu");
        // On the Twitch tab, text without "youtu" is never treated as a video id. This way a
        // channel name can't be misread as one.
        String id = twitch && !youtubeLink ? null : YtDlp.videoId(q);
        String twitchLink = q.contains("twitch.tv") ? YtDlp.twitchLink(q) : null;
        // A twitch.tv link never counts as a YouTube id, even if videoId() matched it.
        if (id != null && twitchLink == null) {
            play(id, null, null);
            return;
        }
        // A Twitch VOD / clip link is one playable file - play it like a
        // YouTube video.
        if (YtDlp.twitchVideo(twitchLink)) {
            play(twitchLink, null, null);
            return;
        }
        // Any other link goes straight to the player.
        if (twitchLink == null && id == null && q.matches("(?i)https?://\\S+")) {
            play(q, null, null);
            return;
        }
        // The Shorts source takes a free-text topic.
        if (shorts && twitchLink == null) {
            loadShorts(q);
            return;
        }
        boolean onTwitch = twitch || twitchLink != null;
        // A Twitch link that isn't a playable VOD or clip is taken as a channel, and it is
        // searched by its rebuilt link.
        boolean channelLink = twitchLink != null; // a channel link, not a free-text search
        searching = true;
        searchStatus = channelLink ? "Opening the stream..." : "Searching...";
        showResults = true;
        scroll = 0;
        results = List.of();
        Thread.ofVirtual().name("velo-youtube-search").start(() -> {
            try {
                List<YtDlp.Result> found = onTwitch ? YtDlp.twitch(channelLink ? twitchLink : q, 20) : YtDlp.search(q, 20);
                // A channel link that is LIVE plays the stream directly
                // instead of listing its videos.
                if (channelLink && !found.isEmpty() && found.get(0).live()) {
                    YtDlp.Result live = found.get(0);
                    class_310.method_1551().execute(() -> play(live.id(), live.title(), live.channel()));
                    return;
                }
                results = found;
                searchStatus = found.isEmpty()
                        ? (onTwitch ? "No live stream or videos on this channel" : "No videos found") : null;
            } catch (Exception e) {
                searchStatus = "Search failed: " + e.getMessage();
                BravoVan.LOGGER.warn("YouTube search failed", e);
            } finally {
                searching = false;
            }
        });
    }

    private static class_2960 thumb(YtDlp.Result r) {
        return YtThumbs.get(r.id(), r.thumbnail());
    }

    /// This frame's actual window rect {x, y, w, h} for [mode].
    static int[] rect(int sw, int sh) {
        return switch (mode) {
            case MINIMIZED -> {
                // The mini-player bar is always one fixed size.
                int w = PILL_W;
                int h = PILL_H;
                yield new int[]{clamp(Math.round(fx * sw), 0, sw - w), clamp(Math.round(fy * sh), 0, sh - h), w, h};
            }
            case MAXIMIZED -> new int[]{Math.round(sw * 0.06f), Math.round(sh * 0.06f),
                    Math.round(sw * 0.88f), Math.round(sh * 0.88f)};
            case FULLSCREEN -> new int[]{0, 0, sw, sh};
            default -> {
                // Shorts are 9:16 - the window takes the upright shape so the
                // video fills it instead of showing tiny in a wide frame.
                boolean shortWindow = shortPlaying && view != null && !showResults;
                // A Short takes at least 70% of the screen height, capped at 8px short of the full
                // height. The width follows 9:16, so h=504 gives w=round(283.5)=284.
                int h = shortWindow ? clamp(Math.max(Math.round(fh * sh), Math.round(sh * 0.7f)), MIN_H, sh - 8)
                        : clamp(Math.round(fh * sh), MIN_H, sh);
                int w = shortWindow ? clamp(Math.round(h * 9f / 16), 120, sw)
                        : clamp(Math.round(fw * sw), MIN_W, sw);
                // The browser layout wants room, so while browsing the
                // window widens up to a usable floor.
                if (browsing && (showResults || view == null)) {
                    w = Math.max(w, Math.min(sw - 16, 380));
                    h = Math.max(h, Math.min(sh - 16, 270));
                }
                // The position is clamped after the size is settled, so a grown window shifts back
                // onto the screen instead of overflowing it.
                int x = clamp(Math.round(fx * sw), 0, sw - w);
                int y = clamp(Math.round(fy * sh), 0, sh - h);
                yield new int[]{x, y, w, h};
            }
        };
    }

    private static int clamp(int v, int lo, int hi) {
        // When hi < lo, for example a screen smaller than the minimum, lo wins. The result is
        // never below lo.
        return v < lo ? lo : Math.min(v, Math.max(lo, hi));
    }

    /// The source tabs, in the order of [#source()].
    private static final String[] SOURCES = {"YouTube", "Shorts", "Twitch", "Files"};
    /// Whether the last render had a GUI open.
    private static boolean browsing;

    /// 0 YouTube, 1 Shorts, 2 Twitch, 3 Files.
    private static int source() {
        return files ? 3 : twitch ? 2 : shorts ? 1 : 0;
    }

    /// Each source wears its own accent; the Files tab follows the menu
    /// theme.
    private static int accent() {
        return switch (source()) {
            case 2 -> 0xFF9146FF;
            case 3 -> MenuKit.accent();
            default -> 0xFFFF2D3C; // YouTube, Shorts
        };
    }

    // --- Render helpers (MenuKit fonts) ------------------------------------

    private static class_327 tr() {
        return class_310.method_1551().field_1772;
    }

    private static void text(class_332 context, class_2561 t, int x, int y, int color) {
        MenuKit.text(context, tr(), t, x, y, color);
    }

    private static int width(class_2561 t) {
        return MenuKit.width(tr(), t);
    }

    private static class_2561 fit(class_2561 t, int maxWidth) {
        return MenuKit.fit(tr(), t, Math.max(8, maxWidth));
    }

    /// An ARGB colour with its alpha scaled by [a] (clamped to 0..1).
    private static int alpha(int color, float a) {
        // Only the alpha byte is scaled. For example, 0x80 at a=0.5 gives 0x40.
        return VeloUi.withAlpha(color, Math.round((color >>> 24 & 0xFF) * Math.max(0f, Math.min(1f, a))));
    }

    /// Draws the window - the video plus its controls, a minimized pill, a
    /// maximized sheet, or full-screen fill. [interactive] - a GUI is open,
    /// so controls and the browser show too (else only the playing video).
    public static void render(class_332 context, int sw, int sh, int mouseX, int mouseY,
                              boolean interactive) {
        HITS.clear();
        searchFieldRect = null;
        browsing = interactive;
        if (!interactive && view == null) {
            return;
        }
        long now = System.nanoTime();
        // The first frame gets dt=0, and a frame gap is capped at 0.1s so a hitch can't jump the
        // fades.
        float dt = lastNanos == 0 ? 0f : Math.min(0.1f, (now - lastNanos) / 1_000_000_000f); // clamp hitches
        lastNanos = now;

        int[] r = rect(sw, sh);
        lastRect = r;
        int x = r[0], y = r[1], w = r[2], h = r[3];
        VideoPlayer p = view == null ? null : view.player();
        // Auto-advance off the natural end of a Short.
        if (shortPlaying && p != null && p.position() > 0.5) {
            failedShorts = 0; // this one played
        }
        // The duration window skips unknown durations (1s or less) and live streams (the
        // 10,000,000s placeholder). The advance fires 0.3s before the end, so a stream that stops
        // just short of its reported duration still moves on.
        if (shortPlaying && p != null && p.duration() > 1.0 && p.duration() < 9_000_000
                && p.position() >= p.duration() - 0.3) {
            flick(1);
        }
        MediaTextures.Tex tex = view == null ? null : view.texture();
        float pip = interactive ? 1f : pipOpacity; // full while you're working on it
        // Dragging counts as inside: the cursor can outrun the window during
        // a drag-to-move.
        boolean inside = VeloUi.inside(mouseX, mouseY, x, y, w, h) || dragKind != 0;

        if (mode == Mode.MINIMIZED) {
            drawPill(context, x, y, w, h, p, mouseX, mouseY, interactive, inside, dt, pip);
            return;
        }

        boolean full = mode == Mode.FULLSCREEN;
        int radius = full ? 0 : 12; // edge-to-edge full-screen has no corners
        // The browser (source tabs, search, results, files) draws its own
        // full-window UI; the player's chrome only belongs to the player view.
        boolean panel = interactive && (showResults || view == null);
        // Controls show while the pointer is over the video or it's paused.
        boolean wantChrome = interactive && !panel
                && (inside || p == null || !p.playing());
        // The chrome fades in at 9 units per second and out at 4. Smoothstep on the result eases
        // both ends.
        chrome = approach(chrome, wantChrome ? 1f : 0f, dt * (wantChrome ? 9f : 4f)); // faster in than out
        float ease = chrome * chrome * (3f - 2f * chrome); // smoothstep

        if (!full) {
            VeloDraw.shadow(context, x, y, w, h, radius, 20, 6, alpha(0x80000000, pip));
        }
        VeloDraw.fillRounded(context, x, y, w, h, radius, alpha(BG, pip)); // the window surface
        // The video fits the window; skipped while the browser covers it.
        if (tex != null && !panel) MediaTextures.drawFit(context, tex, x, y, w, h);

        // A Short whose media errors rolls to the next one, but only a
        // bounded number in a row: a feed that's all broken stops and says
        // so. The counter resets on a Short that plays (above).
        String error = view == null ? null : view.error();
        // This runs every frame while the error stands. Each frame both counts a failure and tries
        // a flick, but the 220ms cooldown in flick() limits the actual swaps.
        if (error != null && shortPlaying) {
            // A run of 8 consecutive errors is the limit. The ninth stops the feed and puts the
            // browser back up with a message.
            if (++failedShorts <= 8) {
                flick(1);
            } else {
                shortPlaying = false;
                searchStatus = "These Shorts can't play here - try another topic";
                showResults = true;
            }
        }

        if (!panel) {
            if (error != null) {
                drawMessage(context, x, y, w, h, "!", readable(error), 0xFFFF6B6B);
            } else if (view != null && tex == null) {
                // Animated dots while the first frame's decoding, so a slow
                // stream never reads as frozen.
                drawLoader(context, x + w / 2, y + h / 2 - 8, now, accent());
                class_2561 status = MenuKit.small(view.status() == null ? "Loading" : view.status());
                text(context, fit(status, w - 24), x + (w - Math.min(width(status), w - 24)) / 2, y + h / 2 + 14, MUTED);
            }
        }

        if (!interactive) {
            // PIP: a progress line for context, no chrome.
            if (p != null && p.duration() > 0 && p.duration() < 9_000_000) {
                float f = (float) Math.min(1, p.position() / p.duration());
                VeloDraw.fillRounded(context, x + 6, y + h - 4, Math.round((w - 12) * f), 2, 1, alpha(accent(), pip));
            }
            if (!full) VeloDraw.strokeRounded(context, x, y, w, h, radius, alpha(0x26FFFFFF, pip));
            return;
        }

        if (panel) {
            drawBrowser(context, x, y, w, h, mouseX, mouseY, now);
        } else if (ease > 0.01f) {
            drawChrome(context, x, y, w, h, p, mouseX, mouseY, ease, full);
        }

        if (!full) {
            VeloDraw.strokeRounded(context, x, y, w, h, radius, HAIR); // window edge
            // Resize nub in the bottom-right corner.
            if (mode == Mode.NORMAL && inside && dragKind == 0) {
                int c = alpha(0xFFFFFFFF, 0.35f * Math.max(ease, panel ? 1f : 0.5f));
                for (int i = 0; i < 3; i++) { // small diagonal hatch at the corner
                    context.method_25294(x + w - 5 - i * 3, y + h - 3, x + w - 4 - i * 3, y + h - 2, c);
                    context.method_25294(x + w - 3, y + h - 5 - i * 3, x + w - 2, y + h - 4 - i * 3, c);
                }
            }
        }
    }

    /// MINIMIZED: the mini-player bar - source logo, title, a progress line
    /// and, while a GUI is open, play/pause, restore and close buttons.
    private static void drawPill(class_332 context, int x, int y, int w, int h, VideoPlayer p,
                                 int mouseX, int mouseY, boolean interactive, boolean inside, float dt,
                                 float pip) {
        hoverPill = approach(hoverPill, (interactive && inside) ? 1f : 0f, dt * 10f);
        int r = h / 2;

        VeloDraw.shadow(context, x, y, w, h, r, 14, 4, alpha(0x70000000, pip));
        VeloDraw.fillRounded(context, x, y, w, h, r, alpha(0xF2121218, pip));
        VeloDraw.strokeRounded(context, x, y, w, h, r, alpha(0xFFFFFFFF, 0.12f + 0.12f * hoverPill));

        drawSourceGlyph(context, source(), x + 9, y + (h - 12) / 2, 1f);
        class_2561 t = MenuKit.uiBold(title == null ? "Video Player" : title);
        // While interactive the buttons cluster on the right, so the title
        // yields that space.
        text(context, fit(t, w - (interactive ? 108 : 44)), x + 27, y + (h - 8) / 2, TEXT);

        if (p != null && p.duration() > 0 && p.duration() < 9_000_000) {
            float f = (float) Math.min(1, p.position() / p.duration());
            VeloDraw.fillRounded(context, x + 14, y + h - 3, Math.round((w - 28) * f), 2, 1, accent());
        }

        if (interactive) {
            int cy = y + h / 2;
            int bx = x + w - 70;
            // The glyph tracks the real play state.
            HITS.add(roundButton(context, bx, cy, 9, mouseX, mouseY, 1f, false,
                    (cx, gy, c) -> MenuKit.icon(context, p != null && p.playing() ? "pause" : "play", cx - 5, gy - 5, 10, c),
                    YouTubeOverlay::togglePause));
            HITS.add(roundButton(context, bx + 22, cy, 9, mouseX, mouseY, 1f, false,
                    (cx, gy, c) -> drawWindowGlyph(context, cx, gy, 2, c),
                    () -> mode = Mode.NORMAL));
            HITS.add(roundButton(context, bx + 44, cy, 9, mouseX, mouseY, 1f, true,
                    (cx, gy, c) -> MenuKit.icon(context, "close", cx - 5, gy - 5, 10, c),
                    YouTubeOverlay::stop));
        }
    }

    /// The hover chrome:
    ///
    /// - TOP: a soft scrim, the source logo + title on the left, and the
    ///   window actions on the right - search, minimize / maximize, expand,
    ///   and close in the corner.
    /// - CENTRE: a big translucent play button while paused.
    /// - BOTTOM: a scrim under the seek line and control row.
    /// - SHORTS: prev / next chevrons on the right, the counter top-left and
    ///   the handle + title at the bottom.
    private static void drawChrome(class_332 context, int x, int y, int w, int h, VideoPlayer p,
                                   int mouseX, int mouseY, float ease, boolean full) {
        // Buttons only take clicks once the chrome is more than 60% faded in.
        boolean live = ease > 0.6f;

        // --- TOP: a soft scrim keeps the white controls legible.
        int top = Math.min(60, h / 3);
        VeloDraw.fillGradient(context, x, y, w, top, alpha(0xD8000000, ease), 0);

        // Right-to-left: close, expand, then (when wide enough) maximize /
        // minimize, then search. Below 300px the maximize + minimize pair is
        // left out so the header doesn't crowd.
        int bx = x + w - 16, by = y + 16;
        boolean narrow = w < 300;

        // Close returns to the results.
        add(live, roundButton(context, bx, by, 10, mouseX, mouseY, ease, true,
                (cx, cy, c) -> MenuKit.icon(context, "close", cx - 5, cy - 5, 10, c),
                () -> { stop(); showResults = true; }));

        add(live, roundButton(context, bx - 24, by, 10, mouseX, mouseY, ease, false,
                (cx, cy, c) -> MenuKit.icon(context, "expand", cx - 5, cy - 5, 10, c),
                () -> mode = full ? Mode.NORMAL : Mode.FULLSCREEN));
        int nextBx = bx - 48;
        if (!narrow) {
            add(live, roundButton(context, nextBx, by, 10, mouseX, mouseY, ease, false,
                    (cx, cy, c) -> drawWindowGlyph(context, cx, cy, mode == Mode.MAXIMIZED ? 1 : 2, c),
                    () -> mode = mode == Mode.MAXIMIZED ? Mode.NORMAL : Mode.MAXIMIZED));
            add(live, roundButton(context, nextBx - 24, by, 10, mouseX, mouseY, ease, false,
                    (cx, cy, c) -> drawWindowGlyph(context, cx, cy, 0, c),
                    () -> mode = Mode.MINIMIZED));
            nextBx -= 48;
        }
        // The search glyph opens the browser.
        add(live, roundButton(context, nextBx, by, 10, mouseX, mouseY, ease, false,
                (cx, cy, c) -> drawSearchGlyph(context, cx, cy, c),
                () -> showResults = true));

        // Source logo + title on the left, sized to clear the action group -
        // when the window is too narrow the title moves to its own line below.
        int textRight = nextBx - 16;
        // Under 150px of free header the title moves to its own line. Shorts skip the title bar
        // altogether.
        boolean titleBelow = !shortPlaying && textRight - x < 150;
        if (!shortPlaying && !titleBelow) {
            drawSourceGlyph(context, source(), x + 12, y + 10, ease);
            class_2561 t = MenuKit.uiBold(title == null ? "Video Player" : title);
            text(context, fit(t, textRight - x - 32), x + 30, y + 10, alpha(TEXT, ease));
            // The channel under the title.
            if (channel != null && !channel.isBlank()) {
                text(context, fit(MenuKit.small(channel), textRight - x - 32), x + 30, y + 22, alpha(0xFFB4B4C0, ease));
            }
        } else if (shortPlaying) {
            // Shorts have no title bar - just the counter, top-left.
            class_2561 count = MenuKit.small((feedIndex + 1) + " / " + feed.size());
            int cw = width(count) + 12;
            VeloDraw.fillRounded(context, x + 10, y + 9, cw, 13, 6, alpha(0x90000000, ease));
            text(context, count, x + 16, y + 12, alpha(TEXT, ease));
        }

        // --- CENTRE: a big translucent play button while paused. Not while
        // errored - the error card is the whole message.
        if (p != null && !p.playing() && view.error() == null) {
            int cx = x + w / 2, cy = y + h / 2;
            boolean hot = VeloUi.inside(mouseX, mouseY, cx - 22, cy - 22, 44, 44);
            VeloDraw.fillCircle(context, cx, cy, 22f, alpha(hot ? 0xD0000000 : 0xA0000000, ease));
            VeloDraw.strokeRounded(context, cx - 22, cy - 22, 44, 44, 22, alpha(0x40FFFFFF, ease));
            MenuKit.icon(context, "play", cx - 8, cy - 8, 16, alpha(0xFFFFFFFF, ease));
        }

        // --- BOTTOM: a legibility scrim under the controls.
        int shade = Math.min(shortPlaying ? 110 : 78, h / 2);
        VeloDraw.fillGradient(context, x, y + h - shade, w, shade, 0, alpha(0xE0000000, ease));

        // --- SHORTS: prev / next chevrons on the right + the handle and
        // title at the bottom.
        if (shortPlaying) {
            int rx = x + w - 20, my = y + h / 2;
            add(live, roundButton(context, rx, my - 14, 11, mouseX, mouseY, ease, false,
                    (cx, cy, c) -> drawChevron(context, cx, cy, true, c),
                    () -> flick(-1)));
            add(live, roundButton(context, rx, my + 14, 11, mouseX, mouseY, ease, false,
                    (cx, cy, c) -> drawChevron(context, cx, cy, false, c),
                    () -> flick(1)));

            int ty = y + h - 62;
            if (channel != null && !channel.isBlank()) {
                text(context, fit(MenuKit.uiBold("@" + channel.replace(" ", "")), w - 24), x + 12, ty, alpha(TEXT, ease));
            }
            // The title wraps to up to 2 lines.
            List<class_2561> lines = MenuKit.wrap(tr(), title == null ? "" : title, MenuKit::ui, w - 24);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                text(context, lines.get(i), x + 12, ty + 13 + i * 10, alpha(0xFFE0E0E8, ease));
            }
        }

        // A window too narrow for a title bar still shows the title below it.
        if (titleBelow) {
            class_2561 t = MenuKit.small(title == null ? "Video Player" : title);
            text(context, fit(t, w - 24), x + 12, y + 32, alpha(TEXT, ease));
        }

        drawControls(context, x, y, w, h, p, mouseX, mouseY, ease, live, full);
    }

    /// The control bar: the seek line, then play/pause, next Short (Shorts
    /// only), mute + volume slider, the time or LIVE badge, and fullscreen
    /// last - all fading with the chrome [ease].
    private static void drawControls(class_332 context, int x, int y, int w, int h, VideoPlayer p,
                                     int mouseX, int mouseY, float ease, boolean live, boolean full) {
        boolean isLive = p != null && p.duration() >= 9_000_000;
        int accent = accent();
        int pad = 12;
        lineX = x + pad;
        lineW = w - pad * 2;
        barY = y + h - 34;

        // The seek line swells on hover (and while dragging); the played part
        // wears the source accent.
        boolean overLine = VeloUi.inside(mouseX, mouseY, lineX - 2, barY - 5, lineW + 4, 11)
                || dragKind == 3;
        // This step is per frame, not per second, so the hover speed follows the frame rate.
        lineHover = approach(lineHover, overLine ? 1f : 0f, 0.15f);
        float th = 3f + lineHover * 2f; // 3 → 5px
        VeloDraw.fillRounded(context, lineX, barY - th / 2, lineW, th, th / 2, alpha(0x40FFFFFF, ease));
        if (p != null && !isLive && p.duration() > 0) {
            float head = (float) (lineX + lineW * Math.min(1, p.position() / p.duration()));
            VeloDraw.fillRounded(context, lineX, barY - th / 2, Math.max(th, head - lineX),
                    th, th / 2, alpha(accent, ease));
            if (lineHover > 0.05f) { // the scrub handle
                VeloDraw.fillCircle(context, head, barY, 2.5f + lineHover * 3f, alpha(0xFFFFFFFF, ease * lineHover));
            }
            // Time preview while hovering (not while dragging): where a click
            // on the line lands.
            if (overLine && dragKind != 3 && live) {
                double at = Math.max(0, Math.min(1, (double) (mouseX - lineX) / lineW)) * p.duration();
                class_2561 tip = MenuKit.mono(clock(at));
                int tw = width(tip) + 10;
                int tx = Math.max(x + 4, Math.min(x + w - tw - 4, mouseX - tw / 2));
                VeloDraw.fillRounded(context, tx, barY - 22, tw, 14, 7, 0xF0101016);
                text(context, tip, tx + 5, barY - 19, TEXT);
            }
        }

        int row = barY + 14; // the control row sits under the seek line
        boolean playing = p != null && p.playing();
        // LEFT: play/pause → next Short (Shorts only) → volume.
        int nextX = x + 22;
        add(live, roundButton(context, nextX, row, 10, mouseX, mouseY, ease, false,
                (cx, cy, c) -> MenuKit.icon(context, playing ? "pause" : "play", cx - 5, cy - 5, 10, c),
                YouTubeOverlay::togglePause));
        if (shortPlaying) {
            nextX += 24;
            add(live, roundButton(context, nextX, row, 10, mouseX, mouseY, ease, false,
                    (cx, cy, c) -> drawChevron(context, cx, cy, false, c), () -> flick(1)));
        }

        // Volume: icon, then a slider that eases out with the cursor.
        boolean muted = p != null && p.muted();
        float volume = p == null ? 0.8f : p.volume();
        int volHit = nextX + 24;
        add(live, roundButton(context, volHit, row, 10, mouseX, mouseY, ease, false,
                (cx, cy, c) -> MenuKit.icon(context, muted || volume <= 0.001f ? "volume_off" : "volume", cx - 5, cy - 5, 10, c),
                () -> { if (p != null) p.setMuted(!p.muted()); }));
        boolean overVol = VeloUi.inside(mouseX, mouseY, volHit - 10, row - 10, 80, 20) || dragKind == 4;
        volHover = approach(volHover, overVol ? 1f : 0f, 0.15f);
        volW = Math.round(50 * volHover);
        volX = volHit + 14;
        // The time label slides right by the slider width plus 8px once the slider is visible.
        int timeX = volHit + 16 + (volW > 2 ? volW + 8 : 0);
        if (volW > 2) {
            VeloDraw.fillRounded(context, volX, row - 1, volW, 3f, 1.5f, alpha(0x40FFFFFF, ease));
            VeloDraw.fillRounded(context, volX, row - 1, muted ? 0f : volW * volume, 3f, 1.5f, alpha(0xFFFFFFFF, ease));
            VeloDraw.fillCircle(context, volX + (muted ? 0f : volW * volume), row + 0.5f, 3.5f, alpha(0xFFFFFFFF, ease));
        }

        // Time (slides right as the slider grows) - or the LIVE badge for
        // streams.
        if (isLive) {
            class_2561 liveT = MenuKit.small("LIVE");
            VeloDraw.fillRounded(context, timeX, row - 6, width(liveT) + 12, 12, 6, alpha(0xFFE5242B, ease));
            VeloDraw.fillCircle(context, timeX + 5f, row, 1.8f, alpha(0xFFFFFFFF, ease));
            text(context, liveT, timeX + 9, row - 3, alpha(0xFFFFFFFF, ease));
        } else if (p != null && w > 200) {
            class_2561 time = MenuKit.mono(clock(p.position()) + " / " + clock(p.duration()));
            text(context, time, timeX, row - 3, alpha(0xFFE6E6EC, ease));
        }

        // RIGHT: fullscreen.
        add(live, roundButton(context, x + w - pad - 10, row, 10, mouseX, mouseY, ease, false,
                (cx, cy, c) -> MenuKit.icon(context, "expand", cx - 5, cy - 5, 10, c),
                () -> mode = full ? Mode.NORMAL : Mode.FULLSCREEN));
    }

    /// Source tabs + search + results (or the Files tab), laid out inside
    /// the drawn window so it follows every mode and size.
    private static void drawBrowser(class_332 context, int x, int y, int w, int h,
                                    int mouseX, int mouseY, long now) {
        int radius = mode == Mode.FULLSCREEN ? 0 : 12;
        VeloDraw.fillRounded(context, x, y, w, h, radius, 0xFA0B0B0F); // near-solid graphite surface

        int pad = 10;
        int src = source();
        // Below 360px the tab strip goes icons-only so the tabs always fit.
        boolean labels = w >= 360;
        // With labels each tab is its text width plus 30px. Without labels every tab is a fixed
        // 26px.
        int segW = labels ? 0 : 26;
        int[] widths = new int[SOURCES.length];
        int total = 0;
        for (int i = 0; i < SOURCES.length; i++) {
            widths[i] = labels ? width(MenuKit.small(SOURCES[i])) + 30 : segW;
            total += widths[i];
        }
        int sx = x + pad, sy = y + 9;
        VeloDraw.fillRounded(context, sx, sy, total + 4, 22, 11, SURFACE_2);
        int cx = sx + 2;
        for (int i = 0; i < SOURCES.length; i++) {
            boolean on = i == src;
            boolean hot = !on && VeloUi.inside(mouseX, mouseY, cx, sy + 2, widths[i], 18);
            if (on || hot) {
                VeloDraw.fillRounded(context, cx, sy + 2, widths[i], 18, 9,
                        on ? SURFACE_3 : 0x10FFFFFF);
            }
            // The logo leads every tab, the label follows when there's room.
            drawSourceGlyph(context, i, labels ? cx + 9 : cx + (widths[i] - 12) / 2,
                    sy + 5, on ? 1f : 0.55f);
            if (labels) {
                text(context, MenuKit.small(SOURCES[i]), cx + 24, sy + 8,
                        on ? TEXT : MUTED);
            }
            int pick = i;
            HITS.add(new VeloUi.Hit(cx, sy + 2, widths[i], 18, () -> setSource(pick)));
            cx += widths[i];
        }

        // The header tray: CLOSE on the far right, then maximize and
        // minimize, then - when a video is up behind the browser - PLAY to
        // return to it.
        int by = y + 20;
        int bx = x + w - pad - 10;
        HITS.add(roundButton(context, bx, by, 10, mouseX, mouseY, 1f, true,
                (gx, gy, c) -> MenuKit.icon(context, "close", gx - 5, gy - 5, 10, c),
                () -> { stop(); class_310.method_1551().method_1507(null); }));
        HITS.add(roundButton(context, bx - 24, by, 10, mouseX, mouseY, 1f, false,
                (gx, gy, c) -> drawWindowGlyph(context, gx, gy, mode == Mode.MAXIMIZED ? 1 : 2, c),
                () -> mode = mode == Mode.MAXIMIZED ? Mode.NORMAL : Mode.MAXIMIZED));
        HITS.add(roundButton(context, bx - 48, by, 10, mouseX, mouseY, 1f, false,
                (gx, gy, c) -> drawWindowGlyph(context, gx, gy, 0, c),
                () -> mode = Mode.MINIMIZED));
        if (view != null) {
            HITS.add(roundButton(context, bx - 72, by, 10, mouseX, mouseY, 1f, false,
                    (gx, gy, c) -> MenuKit.icon(context, "play", gx - 5, gy - 5, 10, c),
                    () -> showResults = false));
        }
        // headerRight is computed but never read in this method.
        int headerRight = view != null ? bx - 84 : bx - 60;

        int top = y + 40;
        if (files) {
            drawFiles(context, x + pad, top, w - pad * 2, h - (top - y) - pad, mouseX, mouseY);
            return;
        }
        // Search field + results.
        int fh = 22;
        boolean focused = YouTubeScreen.fieldFocused();
        boolean hotField = VeloUi.inside(mouseX, mouseY, x + pad, top, w - pad * 2, fh);
        VeloDraw.fillRounded(context, x + pad, top, w - pad * 2, fh, 12,
                focused ? SURFACE_3 : hotField ? 0xFF1F1F28 : SURFACE_2);
        // Focus reads as an accent rim.
        VeloDraw.strokeRounded(context, x + pad, top, w - pad * 2, fh, 12,
                focused ? alpha(accent(), 0.8f) : HAIR);
        drawSearchGlyph(context, x + pad + 14, top + fh / 2, focused ? TEXT : MUTED);
        String typed = YouTubeScreen.fieldText();
        int textX = x + pad + 26;
        int textW = w - pad * 2 - 36;
        if (typed.isEmpty() && !focused) {
            text(context, fit(MenuKit.small(placeholder()), textW), textX, top + 8, MUTED);
        } else {
            class_2561 t = MenuKit.ui(typed);
            String shown = typed;
            int tw = width(t);
            // Characters are dropped from the front until the text fits, which keeps the caret end
            // visible. At least one character is always kept.
            while (tw > textW && shown.length() > 1) {     // keep the newest - the caret end
                shown = shown.substring(1);
                tw = width(MenuKit.ui(shown));
            }
            text(context, MenuKit.ui(shown), textX, top + 8, TEXT);
            // The caret blinks on a 500ms half-period from the nanosecond clock.
            if (focused && (now / 500_000_000L) % 2 == 0) { // blinking caret
                context.method_25294(textX + tw + 1, top + 6, textX + tw + 2, top + 18, TEXT);
            }
        }
        searchFieldRect = new int[]{x + pad, top, w - pad * 2, fh}; // click focuses it
        HITS.add(new VeloUi.Hit(x + pad, top, w - pad * 2, fh, YouTubeScreen::focusField));

        int listTop = top + fh + 10;
        drawResults(context, x + pad, listTop, w - pad * 2, h - (listTop - y) - pad, mouseX, mouseY, now);
    }

    /// The search field's prompt for the active source.
    private static String placeholder() {
        return switch (source()) {
            case 1 -> "A topic for Shorts - or nothing for the feed";
            case 2 -> "A Twitch channel or link";
            default -> "Search YouTube, or paste any video link";
        };
    }

    /// The results: skeleton cards while searching, a message when empty, a
    /// row list below 420px and a card grid above.
    private static void drawResults(class_332 context, int x, int y, int w, int h,
                                    int mouseX, int mouseY, long now) {
        List<YtDlp.Result> list = results;
        String status = searchStatus;
        // There are 1 to 4 columns of at least 170px with 10px gaps. For example, w=530 gives
        // cols=3, cardW=170, thumbH=96.
        int cols = Math.max(1, Math.min(4, (w + 10) / 170));
        int cardW = (w - (cols - 1) * 10) / cols;
        int thumbH = Math.round(cardW * 9 / 16.0f);
        int cardH = thumbH + 40;
        if (list.isEmpty()) {
            if (searching) {
                // Skeleton cards pulsing while it asks - not a bare word.
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 1_000_000_000.0 * 3.0);
                int rows = Math.max(1, h / (cardH + 10) + 1);
                context.method_44379(x, y, x + w, y + h);
                for (int i = 0; i < cols * rows; i++) {
                    int cx = x + (i % cols) * (cardW + 10);
                    int cy = y + (i / cols) * (cardH + 10);
                    int c = lerp(0xFF15151C, 0xFF1D1D26, pulse);
                    VeloDraw.fillRounded(context, cx, cy, cardW, thumbH, 8, c);
                    VeloDraw.fillRounded(context, cx, cy + thumbH + 7, cardW - 20, 7, 3, c);
                    VeloDraw.fillRounded(context, cx, cy + thumbH + 20, cardW / 2, 6, 3, c);
                }
                context.method_44380();
                if (status != null) {
                    class_2561 st = MenuKit.small(status);
                    text(context, st, x + (w - width(st)) / 2, y + h - 12, MUTED);
                }
                return;
            }
            // Error statuses are recognised by their leading words, so any new failure message
            // needs one of these prefixes to get the red badge.
            boolean bad = status != null && (status.startsWith("Search failed")
                    || status.startsWith("Couldn't") || status.startsWith("These"));
            String main = status != null ? status : switch (source()) {
                case 1 -> "Shorts start right away - or type a topic";
                case 2 -> "Type a channel to watch it live";
                default -> "Find something to watch";
            };
            String sub = status != null ? null : switch (source()) {
                case 1 -> "Scroll, arrow keys or J / K for the next one";
                case 2 -> "Live streams, videos and clips - or paste a Twitch link";
                default -> "Search YouTube or paste a link - YouTube, Twitch or any video";
            };
            drawMessage(context, x, y, w, h, bad ? "!" : null, main, bad ? 0xFFFF6B6B : TEXT);
            if (sub != null) {
                class_2561 s = MenuKit.small(sub);
                text(context, fit(s, w - 20), x + (w - Math.min(width(s), w - 20)) / 2, y + h / 2 + 22, MUTED);
            }
            return;
        }

        if (w < 420) {
            drawResultList(context, list, x, y, w, h, mouseX, mouseY);
            return;
        }
        int rowsVisible = Math.max(1, h / (cardH + 10));
        int rowsTotal = (list.size() + cols - 1) / cols;
        // scroll counts rows and is clamped so the last full page stays in view. A negative scroll
        // from the wheel is brought back to 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, rowsTotal - rowsVisible)));
        context.method_44379(x, y, x + w, y + h);
        // One row beyond the visible ones is drawn so a partly shown row fills the clip. Only
        // cards that fit within the well plus 4px are clickable.
        for (int i = scroll * cols; i < list.size() && i < (scroll + rowsVisible + 1) * cols; i++) {
            YtDlp.Result r = list.get(i);
            int cx = x + (i % cols) * (cardW + 10);
            int cy = y + (i / cols - scroll) * (cardH + 10);
            boolean hot = VeloUi.inside(mouseX, mouseY, cx, cy, cardW, cardH) && mouseY < y + h;
            if (hot) VeloDraw.fillRounded(context, cx - 4, cy - 4, cardW + 8, cardH + 6, 10, 0x12FFFFFF);
            drawThumb(context, r, cx, cy, cardW, thumbH, hot);
            List<class_2561> lines = MenuKit.wrap(tr(), r.title(), MenuKit::ui, cardW - 2);
            for (int k = 0; k < Math.min(2, lines.size()); k++) {
                class_2561 line = k == 1 && lines.size() > 2 ? fit(lines.get(1), cardW - 12) : lines.get(k);
                text(context, line, cx, cy + thumbH + 6 + k * 10, TEXT);
            }
            text(context, fit(MenuKit.small(r.channel() == null ? "" : r.channel()), cardW), cx, cy + thumbH + 29, MUTED);
            // Only cards fully inside the well are clickable.
            if (cy + cardH <= y + h + 4) {
                HITS.add(new VeloUi.Hit(cx, cy, cardW, cardH, () -> play(r.id(), r.title(), r.channel())));
            }
        }
        context.method_44380();
        scrollbar(context, x + w + 3, y, h, rowsVisible, rowsTotal);
    }

    /// Narrow windows: one row per result, thumbnail left. Tapping a row
    /// plays it.
    private static void drawResultList(class_332 context, List<YtDlp.Result> list,
                                       int x, int y, int w, int h, int mouseX, int mouseY) {
        int rowH = 48, tw = 76, th = 43;
        int visible = Math.max(1, h / rowH);
        // Here scroll counts single results, unlike the grid, where it counts rows.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - visible)));
        context.method_44379(x, y, x + w, y + h);
        for (int i = scroll; i < list.size() && i <= scroll + visible; i++) {
            YtDlp.Result r = list.get(i);
            int ry = y + (i - scroll) * rowH;
            boolean hot = VeloUi.inside(mouseX, mouseY, x, ry, w, rowH - 2) && mouseY < y + h;
            if (hot) VeloDraw.fillRounded(context, x - 3, ry - 2, w + 6, rowH - 1, 8, 0x12FFFFFF);
            drawThumb(context, r, x, ry + 1, tw, th, hot);
            int tx = x + tw + 9;
            List<class_2561> lines = MenuKit.wrap(tr(), r.title(), MenuKit::ui, w - tw - 10);
            for (int k = 0; k < Math.min(2, lines.size()); k++) {
                text(context, k == 1 && lines.size() > 2 ? fit(lines.get(1), w - tw - 20) : lines.get(k),
                        tx, ry + 3 + k * 10, TEXT);
            }
            text(context, fit(MenuKit.small(r.channel() == null ? "" : r.channel()), w - tw - 10), tx, ry + 27, MUTED);
            if (ry + rowH <= y + h + 2) {
                HITS.add(new VeloUi.Hit(x, ry, w, rowH - 2, () -> play(r.id(), r.title(), r.channel())));
            }
        }
        context.method_44380();
        scrollbar(context, x + w + 3, y, h, visible, list.size());
    }

    /// A result's thumbnail with its LIVE or duration badge.
    private static void drawThumb(class_332 context, YtDlp.Result r, int x, int y, int w, int h, boolean hot) {
        class_2960 t = thumb(r);
        VeloDraw.fillRounded(context, x, y, w, h, 6, 0xFF15151C);
        if (t != null) {
            // The thumbnail is sampled as a 320x180 texture and stretched to the card.
            context.method_25302(class_10799.field_56883, t, x, y, 0f, 0f, w, h, 320, 180, 320, 180);
            roundCorners(context, x, y, w, h, hot ? 0xFF16161D : 0xFF0B0B0F);
        }
        if (r.live()) {
            class_2561 l = MenuKit.small("LIVE");
            VeloDraw.fillRounded(context, x + 4, y + 4, width(l) + 12, 11, 5, 0xFFE5242B);
            VeloDraw.fillCircle(context, x + 9f, y + 9.5f, 1.6f, 0xFFFFFFFF);
            text(context, l, x + 13, y + 6, 0xFFFFFFFF);
        } else if (r.seconds() > 0) {
            class_2561 d = MenuKit.small(clock(r.seconds()));
            int dw = width(d) + 8;
            VeloDraw.fillRounded(context, x + w - dw - 3, y + h - 14, dw, 11, 4, 0xD0000000);
            text(context, d, x + w - dw + 1, y + h - 12, 0xFFFFFFFF);
        }
    }

    private static void scrollbar(class_332 context, int x, int y, int h, int visible, int total) {
        if (total > visible) {
            // The thumb is proportional to visible/total but never shorter than 20px. A list that
            // fits draws no bar.
            int barH = Math.max(20, h * visible / total);
            int max = Math.max(1, total - visible);
            int barY = y + (h - barH) * Math.min(scroll, max) / max;
            VeloDraw.fillRounded(context, x, barY, 3, barH, 1, 0x40FFFFFF);
        }
    }

    private static void drawFiles(class_332 context, int x, int y, int w, int h, int mouseX, int mouseY) {
        // The open-a-file card.
        boolean hot = VeloUi.inside(mouseX, mouseY, x, y, w, 46);
        VeloDraw.fillRounded(context, x, y, w, 46, 10, hot ? 0xFF1F1F28 : SURFACE_2);
        VeloDraw.strokeRounded(context, x, y, w, 46, 10, hot ? alpha(accent(), 0.7f) : HAIR);
        VeloDraw.fillRounded(context, x + 10, y + 9, 28, 28, 8,
                alpha(accent(), 0.2f));
        MenuKit.icon(context, "mods_folder", x + 17, y + 16, 14, accent());
        text(context, MenuKit.uiBold(fileStatus != null ? fileStatus : "Open a video file"),
                x + 48, y + 13, TEXT);
        text(context, fit(MenuKit.small("MP4, MKV, WEBM, MOV, AVI - or paste a file path in the search"),
                w - 58), x + 48, y + 26, MUTED);
        // The whole card opens the picker, and its text follows fileStatus while the dialog is up.
        HITS.add(new VeloUi.Hit(x, y, w, 46, YouTubeOverlay::pickFile));

        // Recently played.
        List<Path> recent = recentFiles();
        int ry = y + 58;
        if (recent.isEmpty()) {
            class_2561 none = MenuKit.small("Videos you open show up here.");
            text(context, none, x + (w - width(none)) / 2, ry + 20, MUTED);
            return;
        }
        text(context, MenuKit.small("RECENT"), x + 2, ry, MUTED);
        ry += 14;
        context.method_44379(x, ry, x + w, y + h);
        for (Path f : recent) {
            if (ry > y + h) {
                break;
            }
            boolean rh = VeloUi.inside(mouseX, mouseY, x, ry, w, 30) && mouseY < y + h;
            if (rh) {
                VeloDraw.fillRounded(context, x, ry, w, 30, 8, 0x12FFFFFF);
            }
            MenuKit.icon(context, "play", x + 10, ry + 10, 10, rh ? accent() : MUTED);
            text(context, fit(MenuKit.uiBold(f.getFileName().toString()), w - 40), x + 28, ry + 6, TEXT);
            Path parent = f.getParent();
            text(context, fit(MenuKit.small(parent == null ? "" : parent.toString()),
                    w - 40), x + 28, ry + 18, MUTED);
            HITS.add(new VeloUi.Hit(x, ry, w, 30, () -> playFile(f)));
            ry += 34;
        }
        context.method_44380();
    }

    /// A circle button: a filled disc + a glyph; red on hover when it is
    /// destructive. Faded by [a].
    private static VeloUi.Hit roundButton(class_332 c, int cx, int cy, int r, int mouseX, int mouseY,
                                          float a, boolean danger, Glyph glyph, Runnable action) {
        boolean hot = VeloUi.inside(mouseX, mouseY, cx - r, cy - r, r * 2, r * 2);
        VeloDraw.fillCircle(c, cx, cy, r,
                alpha(hot ? (danger ? 0xFFD63A3A : 0x40FFFFFF) : 0x26000000, a));
        // The glyph brightens on hover, and the whole button fades with a.
        glyph.draw(cx, cy, alpha(hot ? 0xFFFFFFFF : 0xFFE4E4EA, a));
        return new VeloUi.Hit(cx - r, cy - r, r * 2, r * 2, action);
    }

    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    private interface Glyph {
        void draw(int cx, int cy, int color);
    }

    /// Window-mode glyph: 0 MINIMIZE (a baseline dash), 1 RESTORE (two
    /// stacked squares), else MAXIMIZE (one square).
    private static void drawWindowGlyph(class_332 c, int cx, int cy, int kind, int col) {
        switch (kind) {
            case 0 -> c.method_25294(cx - 4, cy + 2, cx + 4, cy + 3, col);
            case 1 -> {
                VeloDraw.strokeRect(c, cx - 2, cy - 4, 6, 6, col);
                VeloDraw.strokeRect(c, cx - 4, cy - 2, 6, 6, col);
            }
            default -> VeloDraw.strokeRect(c, cx - 4, cy - 4, 8, 8, col);
        }
    }

    /// The search glyph (magnifier).
    private static void drawSearchGlyph(class_332 c, int cx, int cy, int col) {
        VeloDraw.strokeRounded(c, cx - 4, cy - 4, 7, 7, 3, col); // ring
        c.method_25294(cx + 2, cy + 2, cx + 4, cy + 4, col);     // handle
        c.method_25294(cx + 3, cy + 3, cx + 5, cy + 5, col);
    }

    /// Small chevron: [up] for the previous Short, else the next.
    private static void drawChevron(class_332 c, int cx, int cy, boolean up, int col) {
        for (int i = 0; i < 4; i++) {
            int off = i;
            int row = up ? (cy - 2 + i) : (cy + 1 - i);
            // A small upward/downward triangle.
            c.method_25294(cx - off, row, cx + 1 + off, row + 1, col);
        }
    }

    /// The logo for a source in the brand's own colours. [alpha] is the
    /// 0..1 fade.
    private static void drawSourceGlyph(class_332 c, int source, int x, int y, float alpha) {
        int a = Math.round(255 * alpha);
        switch (source) {
            case 1 -> drawShortsLogo(c, x + 1, y, a);
            case 2 -> drawTwitchLogo(c, x, y, a);
            case 3 -> // Files - the folder icon in the menu accent
                    MenuKit.icon(c, "mods_folder", x, y, 12,
                            VeloUi.withAlpha(MenuKit.accent(), a));
            default -> drawLogo(c, x - 1, y + 1, a);
        }
    }

    /// YouTube's source mark: red rounded rect + white play triangle.
    private static void drawLogo(class_332 c, int x, int y, int a) {
        VeloDraw.fillRounded(c, x, y, 14, 10, 3, VeloUi.withAlpha(0xFFFF2D3C, a));
        int white = VeloUi.withAlpha(0xFFFFFFFF, a);
        for (int i = 0; i < 4; i++) {
            c.method_25294(x + 5 + i, y + 2 + i, x + 6 + i, y + 8 - i, white);
        }
    }

    /// YouTube Shorts' source mark: an upright red capsule with a small
    /// white play tick - told apart from the YouTube logo by its shape.
    private static void drawShortsLogo(class_332 c, int x, int y, int a) {
        VeloDraw.fillRounded(c, x, y, 10, 12, 3, VeloUi.withAlpha(0xFFFF2D3C, a));
        int white = VeloUi.withAlpha(0xFFFFFFFF, a);
        for (int i = 0; i < 3; i++) { // tiny play tick
            c.method_25294(x + 4 + i, y + 3 + i, x + 5 + i, y + 9 - i, white);
        }
    }

    /// Twitch's source mark: a purple speech bubble with two white eyes.
    private static void drawTwitchLogo(class_332 c, int x, int y, int a) {
        int purple = VeloUi.withAlpha(0xFF9146FF, a);
        int white = VeloUi.withAlpha(0xFFFFFFFF, a);
        c.method_25294(x + 1, y, x + 11, y + 9, purple);      // top block
        c.method_25294(x, y + 1, x + 1, y + 8, purple);       // left ear
        c.method_25294(x + 3, y + 9, x + 6, y + 10, purple);  // chin
        c.method_25294(x + 3, y + 10, x + 4, y + 12, purple); // tail
        c.method_25294(x + 4, y + 2, x + 5, y + 6, white);    // eyes
        c.method_25294(x + 7, y + 2, x + 8, y + 6, white);
    }

    /// Paints small steps of [bg] over the four corners of a drawn
    /// thumbnail so it reads rounded.
    private static void roundCorners(class_332 c, int x, int y, int w, int h, int bg) {
        // The cut widths 4,2,1,1 paint a stair step on the top and bottom four rows of each
        // corner.
        int[] cut = {4, 2, 1, 1};
        for (int i = 0; i < cut.length; i++) {
            c.method_25294(x, y + i, x + cut[i], y + i + 1, bg);
            c.method_25294(x + w - cut[i], y + i, x + w, y + i + 1, bg);
            c.method_25294(x, y + h - 1 - i, x + cut[i], y + h - i, bg);
            c.method_25294(x + w - cut[i], y + h - 1 - i, x + w, y + h - i, bg);
        }
    }

    private static int lerp(int a, int b, float t) {
        return VeloAnim.lerpArgb(a, b, t);
    }

    /// Centred error / empty message with an optional badge character.
    private static void drawMessage(class_332 c, int x, int y, int w, int h,
                                    String badge, String message, int color) {
        int cy = y + h / 2;
        if (badge != null) {
            // A soft halo under the badge.
            VeloDraw.fillCircle(c, x + w / 2f, cy - 18, 11f, alpha(color, 0.18f));
            class_2561 b = MenuKit.uiBold(badge);
            text(c, b, x + (w - width(b)) / 2, cy - 22, color);
        }
        List<class_2561> lines = MenuKit.wrap(tr(), message, MenuKit::uiBold, w - 32);
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            class_2561 l = lines.get(i);
            text(c, l, x + (w - width(l)) / 2, cy + i * 11 - (badge != null ? 0 : 4), color);
        }
    }

    /// Three dots rising in a staggered sine wave - the loading indicator.
    private static void drawLoader(class_332 c, int cx, int cy, long now, int color) {
        double t = now / 1_000_000_000.0;
        for (int i = 0; i < 3; i++) {
            double phase = t * 6.0 - i * 0.7;
            float lift = (float) Math.max(0, Math.sin(phase)) * 5;
            VeloDraw.fillCircle(c, cx - 10 + i * 10, cy - lift, 3f, alpha(color, 0.55f + 0.45f * (lift / 5)));
        }
    }

    /// Record the hit only while the chrome is visible enough to click -
    /// faded-out buttons must not eat clicks.
    private static void add(boolean live, VeloUi.Hit hit) {
        // Buttons that aren't recorded still draw, but they can't be clicked while faded.
        if (live) {
            HITS.add(hit);
        }
    }

    private static float approach(float value, float target, float step) {
        // The value moves toward the target by step without overshooting. A step of 0 leaves it
        // unchanged.
        return value < target ? Math.min(target, value + step) : Math.max(target, value - step);
    }

    /// Switches the source tab (0 YouTube, 1 Shorts, 2 Twitch, 3 Files),
    /// clears the results and saves; Shorts load their feed right away.
    private static void setSource(int source) {
        // Choosing the active tab again does nothing, so Shorts aren't reloaded by a repeat click.
        if (source() == source) {
            return;
        }
        // Exactly one flag is set, or none for YouTube. source() reads them in the order files,
        // twitch, shorts.
        twitch = source == 2;
        shorts = source == 1;
        files = source == 3;
        results = List.of();
        searchStatus = null;
        scroll = 0;
        YouTubeModule.saveSoon();
        if (shorts) {
            loadShorts("");
        }
    }

    static String readable(String error) {
        // This strips everything up to the last "ERROR:" prefix and a leading "[tag] id:" label.
        // It then keeps the first line, drops the cause and cookie hints, and cuts to 140
        // characters.
        String e = error.replaceAll("(?s)^.*?ERROR:\\s*", "")
                .replaceAll("^\\[[^\\]]+\\]\\s*[A-Za-z0-9_-]+:\\s*", "");
        int nl = e.indexOf('\n');
        if (nl > 0) {
            e = e.substring(0, nl);
        }
        e = e.replaceAll("\\s*\\(caused by.*$", "").replaceAll("\\s*Use --cookies.*$", "").trim();
        if (e.length() > 140) {
            e = e.substring(0, 137) + "...";
        }
        // An error that reduces to nothing gets a generic line instead of an empty card.
        return e.isEmpty() ? "Couldn't play this video" : e;
    }

    // --- Files tab: pick any local video --------------------------------
    private static final List<String> VIDEO_EXTENSIONS = List.of("mp4", "mkv", "webm", "mov",
            "avi", "m4v", "flv", "wmv", "ts", "mpg", "mpeg", "gif", "mp3", "m4a", "ogg", "wav", "flac");

    /// The file picker's status while its dialog is up; null when idle.
    private static volatile String fileStatus;
    private static final int EDGE = 5; // resize grab zone along a window edge

    // --- On-disk files: play, and keep a short "recently played" list ------

    private static Path recentFile() {
        return VeloPaths.root().resolve("video-player-recent.txt");
    }

    static List<Path> recentFiles() {
        try {
            Path f = recentFile();
            if (!Files.isRegularFile(f)) {
                return List.of();
            }
            List<Path> out = new ArrayList<>();
            // Blank lines and files that no longer exist are skipped when read. Any read failure
            // yields an empty list.
            for (String line : Files.readAllLines(f)) {
                if (!line.isBlank()) {
                    Path p = Path.of(line.trim());
                    if (Files.isRegularFile(p)) {
                        out.add(p);
                    }
                }
            }
            return out;
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * The new file goes first and older entries follow. Duplicates and entries past 20 are
     * dropped, so a replayed file moves to the top.
     */
    private static void remember(Path file) {
        try {
            List<String> lines = new ArrayList<>();
            lines.add(file.toAbsolutePath().toString());
            for (Path p : recentFiles()) {
                String s = p.toAbsolutePath().toString();
                if (!lines.contains(s) && lines.size() < 20) {
                    lines.add(s);
                }
            }
            Files.createDirectories(recentFile().getParent());
            Files.write(recentFile(), lines);
        } catch (Exception ignored) {
            // history is best-effort
        }
    }

    /// Opens a native file picker on a background thread, so the dialog
    /// never blocks the render thread.
    static void pickFile() {
        // Only one picker runs at a time, and fileStatus doubles as the guard.
        if (fileStatus != null) {
            return; // a dialog is already up
        }
        fileStatus = "Choose a video...";
        Thread.ofVirtual().name("velo-video-pick").start(() -> {
            try {
                Path f = NativeFileDialog.pickFile("Open a video", "Videos", VIDEO_EXTENSIONS.toArray(new String[0]));
                if (f != null) {
                    class_310.method_1551().execute(() -> playFile(f));
                }
            } catch (Exception e) {
                BravoVan.LOGGER.warn("Video file picker failed", e);
            } finally {
                // The guard clears even when the dialog fails or is cancelled.
                fileStatus = null;
            }
        });
    }

    /// Plays a local video - the window header comes from its name and
    /// folder, and it joins the recents list.
    static void playFile(Path file) {
        stop();
        title = file.getFileName().toString();
        Path parent = file.getParent();
        // A root folder has no file name, so the whole path is shown instead.
        channel = parent == null ? null : parent.getFileName() == null ? parent.toString() : parent.getFileName().toString();
        showResults = false;
        remember(file);
        view = new VideoView(file.toAbsolutePath().toString(), true);
    }

    private static boolean directMedia(String link) {
        // The query and fragment are dropped before the extension is read. For example, a URL
        // ending in ".mp4?x=1" still counts.
        String path = link.toLowerCase(Locale.ROOT).replaceAll("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        return dot > 0 && (VIDEO_EXTENSIONS.contains(path.substring(dot + 1)) || path.endsWith(".m3u8"));
    }

    private static void playDirect(String url) {
        stop();
        String name = url.replaceAll("[?#].*$", "");
        // The title is the last path segment with its query removed.
        title = name.substring(name.lastIndexOf('/') + 1);
        channel = URI.create(url).getHost();
        showResults = false;
        view = new VideoView(url, true);
    }

    private static String clock(double seconds) {
        // Negative times show as 0:00. From an hour upward the clock gains an hours field, so 3725
        // shows as 1:02:05.
        int s = (int) Math.floor(Math.max(0, seconds));
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /// Which window edges the cursor sits on: 1 left, 2 right, 4 top, 8
    /// bottom; the bottom-right nub counts as right + bottom.
    private static int edges(double mx, double my, int[] r) {
        // Only NORMAL windows resize. The test box is padded 2px on every side so an edge can be
        // grabbed from just outside.
        if (mode != Mode.NORMAL || !VeloUi.inside(mx, my, r[0] - 2, r[1] - 2, r[2] + 4, r[3] + 4)) {
            return 0;
        }
        int e = 0;
        // The left edge takes precedence over the right, and the top over the bottom. A window
        // narrower than 2*EDGE therefore still resolves to a single edge.
        if (mx < r[0] + EDGE) e |= 1;
        else if (mx >= r[0] + r[2] - EDGE) e |= 2;
        if (my < r[1] + EDGE) e |= 4;
        else if (my >= r[1] + r[3] - EDGE) e |= 8;
        // The 12px bottom-right square overrides whatever edges were found, so the corner nub
        // always resizes both ways.
        if (mx >= r[0] + r[2] - 12 && my >= r[1] + r[3] - 12) {
            e = 2 | 8; // anywhere in the nub
        }
        return e;
    }

    /// Click handling: a UI hit wins; otherwise the press starts a drag
    /// (resize / scrub / volume / move) by position. Returns whether the
    /// click was consumed.
    static boolean mouseClicked(double mx, double my, int sw, int sh) {
        // HITS is iterated over a copy because a hit's action can re-enter code that rebuilds the
        // list, such as stop() or play() followed by the next render. The first hit that contains
        // the point wins, in the order the hits were added.
        for (VeloUi.Hit hit : List.copyOf(HITS)) {
            if (hit.contains(mx, my)) {
                hit.action().run();
                return true;
            }
        }
        // Hit-testing uses last frame's rect. At mouse-down the next frame hasn't been laid out
        // yet.
        int[] r = lastRect;
        // Edges are tested before the inside check because the edge zone reaches 2px outside the
        // window. This lets a grab just past the rim still start a resize.
        int e = edges(mx, my, r);
        if (e != 0) {
            startDrag(2, mx, my, r);
            grabEdges = e;
            return true;
        }
        if (!VeloUi.inside(mx, my, r[0], r[1], r[2], r[3])) {
            return false;
        }
        VideoPlayer p = view == null ? null : view.player();
        // Timeline scrub, only while the chrome shows it.
        if (p != null && !showResults && VeloUi.inside(mx, my, lineX - 2, barY - 5, lineW + 4, 11)
                && chrome > 0.5f && p.duration() < 9_000_000) {
            dragKind = 3;
            p.seek(Math.max(0, Math.min(1, (mx - lineX) / (double) lineW)) * p.duration());
            return true;
        }
        // Volume slider.
        if (p != null && volW > 2 && VeloUi.inside(mx, my, volX - 3, barY + 6, volW + 6, 12)) {
            dragKind = 4;
            p.setMuted(false);
            p.setVolume((float) Math.max(0, Math.min(1, (mx - volX) / (double) volW)));
            return true;
        }
        // Body: a press that may become a move; maximized / full-screen
        // windows don't move.
        if (mode != Mode.FULLSCREEN && mode != Mode.MAXIMIZED) {
            startDrag(5, mx, my, r);
        } else {
            // Kind 6 never moves the window. It only marks a press so that the release can toggle
            // pause.
            dragKind = 6;
        }
        return true;
    }

    private static void startDrag(int kind, double mx, double my, int[] r) {
        dragKind = kind;
        grabX = mx;
        grabY = my;
        grabRect = r.clone();
    }

    /// Drag motion: move / resize the window, or drag the timeline / volume.
    /// Returns whether a drag was active and consumed the move.
    static boolean mouseDragged(double mx, double my, int sw, int sh) {
        VideoPlayer p = view == null ? null : view.player();
        switch (dragKind) {
            case 1 -> { // move
                // The minimized bar keeps its fixed size.
                int w = grabRect[2];
                int h = grabRect[3];
                // The minimized bar is always PILL_W by PILL_H, so those fixed sizes bound the
                // move rather than the grabbed rect. This keeps fx/fy in step with the clamp that
                // rect() applies.
                int nx = (int) Math.round(Math.max(0, Math.min(sw - (mode == Mode.MINIMIZED ? PILL_W : w), grabRect[0] + mx - grabX)));
                int ny = (int) Math.round(Math.max(0, Math.min(sh - (mode == Mode.MINIMIZED ? PILL_H : h), grabRect[1] + my - grabY)));
                // The position is stored as a fraction of the screen, so it scales when the window
                // resizes. For example, nx=384 on sw=1280 gives fx=0.3.
                fx = (float) nx / sw;
                fy = (float) ny / sh;
            }
            case 2 -> { // resize from a grabbed edge
                double dx = mx - grabX, dy = my - grabY;
                int left = grabRect[0], top = grabRect[1];
                int right = grabRect[0] + grabRect[2], bottom = grabRect[1] + grabRect[3];
                // Each grabbed edge moves on its own and stops MIN_W/MIN_H short of the opposite
                // edge. The screen bounds 0..sw and 0..sh also clamp it, so the window can never
                // invert or leave the screen.
                if ((grabEdges & 1) != 0) left = (int) Math.round(Math.max(0, Math.min(right - MIN_W, left + dx)));
                if ((grabEdges & 2) != 0) right = (int) Math.round(Math.min(sw, Math.max(left + MIN_W, right + dx)));
                if ((grabEdges & 4) != 0) top = (int) Math.round(Math.max(0, Math.min(bottom - MIN_H, top + dy)));
                if ((grabEdges & 8) != 0) bottom = (int) Math.round(Math.min(sh, Math.max(top + MIN_H, bottom + dy)));
                // All four fractions are rewritten from the new edges. Edges that weren't grabbed
                // keep their grabRect values, which pins them in place.
                fx = (float) left / sw;
                fy = (float) top / sh;
                fw = (float) (right - left) / sw;
                fh = (float) (bottom - top) / sh;
            }
            case 3 -> { // scrub
                if (p != null) {
                    p.seek(Math.max(0, Math.min(1, (mx - lineX) / (double) lineW)) * p.duration());
                }
            }
            case 4 -> { // volume
                if (p != null && volW > 0) {
                    p.setVolume((float) Math.max(0, Math.min(1, (mx - volX) / (double) volW)));
                }
            }
            case 5 -> { // body press: becomes a move once it travels
                // The distance test uses the Manhattan distance, and the threshold is 3 pixels. A
                // press that travels more than that turns into a move (kind 1). Anything shorter
                // stays a click that toggles pause on release.
                if (Math.abs(mx - grabX) + Math.abs(my - grabY) > 3) {
                    dragKind = 1;
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /// Releases any drag.
    static boolean mouseReleased() {
        boolean was = dragKind != 0;
        // Kinds 5 and 6 are presses that never became a drag, so their release counts as a click.
        // Any other kind actually changed something, so only those trigger a save.
        if (dragKind == 5 || dragKind == 6) {
            // A press-release that never became a drag is a click on the
            // video: toggle pause.
            if (!showResults && view != null) {
                togglePause();
            }
        } else if (was) {
            YouTubeModule.saveSoon(); // moves + resizes are kept
        }
        dragKind = 0;
        return was;
    }

    /// Scroll over the window: flicks Shorts, changes the volume of a
    /// playing video, or scrolls the results.
    static boolean mouseScrolled(double mx, double my, double amount) {
        int[] r = lastRect;
        if (!VeloUi.inside(mx, my, r[0], r[1], r[2], r[3])) {
            return false;
        }
        if (!showResults && view != null) {
            if (shortPlaying) {
                flick(amount > 0 ? -1 : 1);
                return true;
            }
            VideoPlayer p = view.player();
            if (p != null) {
                p.setMuted(false); // scrolling means you want the sound
                // Each wheel notch changes the volume by 5%, clamped to 0..1.
                p.setVolume(Math.max(0f, Math.min(1f, p.volume() + (amount > 0 ? 0.05f : -0.05f))));
            }
            return true;
        }
        // One wheel notch moves one row, and the clamp happens in the next draw.
        scroll += amount > 0 ? -1 : 1;
        return true;
    }

    // --- Keyboard -------------------------------------------------------------
    /// Video shortcuts: Escape leaves full-screen, F full-screen, space
    /// play/pause, ←/→ ±5s (not for live), M mute, ↑/↓ volume, and while
    /// playing Shorts ↓/J/PgDn next and ↑/K/PgUp previous. Returns whether
    /// it consumed.
    static boolean keyPressed(int key) {
        VideoPlayer p = view == null ? null : view.player();
        // Key 256 is Escape in GLFW. It is consumed only in full-screen, otherwise it falls
        // through.
        if (key == 256 && mode == Mode.FULLSCREEN) {
            mode = Mode.NORMAL;
            return true;
        }
        // F toggles full-screen only while a video is up, even if its player isn't ready yet.
        if (key == 70 && view != null) { // F
            mode = mode == Mode.FULLSCREEN ? Mode.NORMAL : Mode.FULLSCREEN;
            return true;
        }
        if (p == null) {
            return false;
        }
        if (key == 32) { // space
            p.toggle();
            return true;
        }
        // GLFW 263 and 262 are Left and Right. Seeking is off for live streams, and it never goes
        // below 0.
        if ((key == 263 || key == 262) && p.duration() < 9_000_000) { // ← → ±5s
            p.seek(Math.max(0, p.position() + (key == 263 ? -5 : 5)));
            return true;
        }
        if (key == 77) { // M
            p.setMuted(!p.muted());
            return true;
        }
        // GLFW 264 and 267 are Down and Page Down, and 74 is J. They are checked before volume, so
        // arrows flick Shorts instead.
        if (shortPlaying && (key == 264 || key == 74 || key == 267)) { // Shorts next
            flick(1);
            return true;
        }
        // GLFW 265 and 266 are Up and Page Up, and 75 is K.
        if (shortPlaying && (key == 265 || key == 75 || key == 266)) { // Shorts prev
            flick(-1);
            return true;
        }
        if (key == 265 || key == 264) { // ↑ ↓ volume 10%
            p.setMuted(false);
            p.setVolume(Math.max(0f, Math.min(1f, p.volume() + (key == 265 ? 0.1f : -0.1f))));
            return true;
        }
        return false;
    }

    // --- Placement persistence -----------------------------------------------

    /// fx,fy,fw,fh,mode,twitch,shorts,files - full-screen is saved as NORMAL.
    static String save() {
        // Fractions are written with four decimals in the ROOT locale, so the comma separator
        // never clashes with a decimal comma.
        return String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f,%d,%d,%d,%d",
                fx, fy, fw, fh, mode == Mode.FULLSCREEN ? 0 : mode.ordinal(),
                twitch ? 1 : 0, shorts ? 1 : 0, files ? 1 : 0);
    }

    static void load(String state) {
        try {
            // The first four fields are required. Missing later fields default to NORMAL and the
            // YouTube source.
            String[] p = state.split(",");
            fx = Float.parseFloat(p[0]);
            fy = Float.parseFloat(p[1]);
            fw = Float.parseFloat(p[2]);
            fh = Float.parseFloat(p[3]);
            int m = p.length > 4 ? Integer.parseInt(p[4]) : 0;
            // An out-of-range or full-screen mode falls back to NORMAL.
            mode = m >= 0 && m < Mode.values().length
                    && m != Mode.FULLSCREEN.ordinal() ? Mode.values()[m] : Mode.NORMAL;
            // Only one source flag survives: twitch, then shorts, then files.
            twitch = p.length > 5 && p[5].equals("1");
            shorts = !twitch && p.length > 6 && p[6].equals("1");
            files = !twitch && !shorts && p.length > 7 && p[7].equals("1");
        } catch (RuntimeException ignored) {
            // Malformed placement: keep the defaults.
        }
    }
}
