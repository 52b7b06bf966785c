/*
 * Draws a video area and a control bar, and turns mouse and key input into calls on the
 * `VideoPlayer` owned by a `VideoView`. `render` computes the layout every frame and saves the
 * positions in fields such as `lineX`, `barY` and `volX`. The input handlers hit-test against
 * those saved positions, so clicks match the last frame drawn. The trim in-point and out-point are
 * kept here in seconds while a handle is dragged. They are passed to the player with setRange only
 * when the drag is released. Hover animations ease by the real time between renders.
 */
package net.bravovan.velo.client.gui.media;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.clips.core.VideoPlayer;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloStyle;
import net.bravovan.velo.client.gui.widget.VeloUi;

/** The clip player: video over a panel, a play/seek/volume bar, and in-place trimming.
 *  Times are in seconds of the {@link VideoPlayer}. */
@Environment(EnvType.CLIENT)
public final class ClipPlayerPanel {

    private static final int BAR_H = 30;
    private static final int HANDLE_W = 6;

    private final VideoView view;
    /**
     * trimTo starts at -1 as a marker; the first render that has a player replaces it with the
     * duration.
     */
    private double trimFrom, trimTo = -1; // seconds, in-point and out-point (full length when off)

    private int dragging; // 0 none, 1/2 the start/end trim handles, 3 scrub
    private boolean draggingVolume;
    // Hover eases: video-centre button, play button, scrub-track grow.
    private final float[] hover = new float[4];
    private long lastNanos;
    /**
     * Layout saved by render and read by the input handlers; these are all zero until the first
     * render.
     */
    private int lineX, lineY, lineW, volX, volW, barY, playX, muteX;
    private int areaX, areaY, areaW, areaH;

    public ClipPlayerPanel(String source, boolean autoplay) {
        this.view = new VideoView(source, autoplay);
    }

    public VideoPlayer player() { return view.player(); }
    public boolean trimmed() {
        VideoPlayer p = view.player();
        // A margin of 0.05 s counts near-full ranges as untrimmed; with duration 10, a range of
        // 0.03 to 9.97 is not trimmed.
        return p != null && trimTo > 0 && (trimFrom > 0.05 || trimTo < p.duration() - 0.05);
    }
    public double trimFrom() { return trimFrom; }
    public double trimTo() {
        VideoPlayer p = view.player();
        // Falls back to the full duration while trimTo is unset, or to 0 with no player.
        return trimTo > 0 ? trimTo : p == null ? 0 : p.duration();
    }

    public void resetTrim() {
        VideoPlayer p = view.player();
        // Resets both the stored handles and the player's playback range to the whole clip.
        if (p != null) { trimFrom = 0; trimTo = p.duration(); p.setRange(0, p.duration()); }
    }

    public void release() { view.release(); }

    public void render(class_332 context, class_327 textRenderer,
            int x, int y, int w, int h, int mouseX, int mouseY) {
        // Eases advance by real elapsed time, capped at a tenth of a second.
        long now = System.nanoTime();
        // The first render gets dt 0, and a long stall advances eases by at most 0.1 s.
        float dt = lastNanos == 0 ? 0 : Math.min(0.1f, (now - lastNanos) / 1e9f);
        lastNanos = now;
        VideoPlayer p = view.player();
        if (p != null && trimTo < 0) trimTo = p.duration();
        // The video area leaves BAR_H plus a 6 px gap for the control bar below it.
        areaX = x; areaY = y; areaW = w; areaH = h - BAR_H - 6;

        VeloDraw.fillRounded(context, areaX, areaY, areaW, areaH, 8, 0xFF07070A);
        MediaTextures.Tex tex = view.texture();
        if (tex != null) MediaTextures.drawFit(context, tex, areaX + 2, areaY + 2, areaW - 4, areaH - 4);
        String error = view.error();
        boolean overVideo = VeloUi.inside(mouseX, mouseY, areaX, areaY, areaW, areaH);
        // An error takes precedence over the loading status, and the play bubble shows only when
        // loaded and paused.
        if (error != null) {
            context.method_25300(textRenderer, VeloUi.trim(error, areaW - 20),
                    areaX + areaW / 2, areaY + areaH / 2 - 4, 0xFFFF7A7A);
        } else if (p == null || tex == null) {
            context.method_25300(textRenderer, view.status(),
                    areaX + areaW / 2, areaY + areaH / 2 - 4, VeloUi.muted());
        } else if (!p.playing()) {
            // Paused: a play bubble that grows slightly and takes the accent colour on hover.
            float a = hover[0] = VeloAnim.step(hover[0], overVideo ? 1f : 0f, dt * 8f);
            // The bubble radius grows from 24 to 26 px as the hover ease goes from 0 to 1.
            int r = 24 + Math.round(a * 2f);
            int pcx = areaX + areaW / 2, pcy = areaY + areaH / 2;
            VeloDraw.fillCircle(context, pcx, pcy, r, VeloAnim.lerpArgb(0xA8101014, MenuKit.accent() | 0xFF000000, a));
            // The ring fades out on hover.
            VeloDraw.strokeArc(context, pcx, pcy, r - 0.5f, 1, 0, 360,
                    VeloUi.withAlpha(0xFFFFFFFF, Math.round(64f * (1f - a))));
            MenuKit.icon(context, "play", pcx - 8, pcy - 10, 20, a > 0.5f ? VeloStyle.onAccent() : 0xFFFFFFFF);
        }

        // The control bar, a capsule along the bottom.
        barY = y + h - BAR_H;
        VeloDraw.fillRounded(context, x, barY, w, BAR_H, 15, 0xE6141419);
        VeloDraw.strokeRounded(context, x, barY, w, BAR_H, 15, 0x1FFFFFFF);
        int cy = barY + BAR_H / 2;
        playX = x + 6;
        boolean overPlay = VeloUi.inside(mouseX, mouseY, playX, barY + 4, 22, 22);
        hover[1] = VeloAnim.step(hover[1], overPlay ? 1f : 0f, dt * 10f);
        VeloDraw.fillCircle(context, playX + 11, cy, 11,
                VeloAnim.lerpArgb(MenuKit.accent() & 0xD0FFFFFF, MenuKit.accent() | 0xFF000000, hover[1]));
        MenuKit.icon(context, p != null && p.playing() ? "pause" : "play",
                playX + 5, cy - 6, 12, VeloStyle.onAccent());

        double duration = p == null ? 0 : p.duration();
        double position = p == null ? 0 : p.position();
        String time = clock(position) + " / " + clock(duration);
        int timeW = textRenderer.method_1727(time);
        context.method_25303(textRenderer, time, playX + 30, cy - 4, 0xFFE4E4EA);

        // Volume reserved at the right: mute icon plus a line.
        volW = 46;
        volX = x + w - 8 - volW;
        muteX = volX - 22;

        lineX = playX + 30 + timeW + 12;
        // The scrub line fills the space between the time text and the mute icon, but never gets
        // narrower than 40 px.
        lineW = Math.max(40, muteX - 12 - lineX);
        lineY = cy;
        // The scrub track thickens 4 -> ~6 on line hover or drag.
        boolean overLine = VeloUi.inside(mouseX, mouseY, lineX - 4, barY + 2, lineW + 8, BAR_H - 4);
        hover[2] = VeloAnim.step(hover[2], overLine || dragging != 0 ? 1f : 0f, dt * 10f);
        int trackH = 4 + Math.round(hover[2] * 2f);
        VeloDraw.fillRounded(context, lineX, lineY - trackH / 2f, lineW, trackH, trackH / 2f, 0xFF2A2A33);
        if (duration > 0) {
            // Seconds map linearly onto the line; with lineW 200 and duration 20, a start of 5 s
            // sits 50 px from lineX.
            float from = (float) (lineX + lineW * trimFrom / duration);
            float to = (float) (lineX + lineW * trimTo() / duration);
            // The playhead is clamped to the line's end if the position reads past the duration.
            float head = (float) (lineX + lineW * Math.min(1.0, position / duration));
            // The trimmed span is drawn at least 2 px wide so it stays visible.
            VeloDraw.fillRounded(context, from, lineY - trackH / 2f, Math.max(2, to - from), trackH,
                    trackH / 2f, 0xFF4A4A57);
            // Grey spans the trimmed range; the accent fills it up to the playhead.
            VeloDraw.fillRounded(context, from, lineY - trackH / 2f,
                    Math.max(0, Math.min(head, to) - from), trackH, trackH / 2f, MenuKit.accent());
            if (trimmed()) { // dim outside the trimmed range
                VeloDraw.fillRounded(context, lineX, lineY - 7, from - lineX, 14, 3, 0x40000000);
                VeloDraw.fillRounded(context, to, lineY - 7, lineX + lineW - to, 14, 3, 0x40000000);
            }
            drawHandle(context, from - HANDLE_W / 2f, overHandle(mouseX, mouseY, from) || dragging == 1);
            drawHandle(context, to - HANDLE_W / 2f, overHandle(mouseX, mouseY, to) || dragging == 2);
            // The white scrub ball sits on the line and swells with the track.
            VeloDraw.fillCircle(context, head, lineY, 4f + hover[2] * 1.5f, 0xFFFFFFFF);
            // Tooltip above the bar: the hovered time, or the dragged handle's time and the trimmed length.
            if (overLine && dragging == 0) {
                // Converts the hovered x back to seconds; hovering halfway along a 60 s clip shows
                // 0:30.
                double at = (mouseX - lineX) / (double) lineW * duration;
                String tip = clock(Math.max(0, Math.min(duration, at)));
                int tw = textRenderer.method_1727(tip) + 8;
                // The tooltip is kept inside the panel's left and right edges.
                int tx = Math.max(x, Math.min(x + w - tw, mouseX - tw / 2));
                VeloDraw.fillRounded(context, tx, barY - 16, tw, 13, 4, 0xF0101014);
                context.method_25303(textRenderer, tip, tx + 4, barY - 13, 0xFFFFFFFF);
            } else if (dragging == 1 || dragging == 2) {
                String tip = (dragging == 1 ? "Start " : "End ")
                        + clock(dragging == 1 ? trimFrom : trimTo()) + "  ·  " + clock(trimTo() - trimFrom);
                int tw = textRenderer.method_1727(tip) + 8;
                float hx = dragging == 1 ? from : to;
                int tx = Math.max(x, Math.min(x + w - tw, Math.round(hx) - tw / 2));
                VeloDraw.fillRounded(context, tx, barY - 16, tw, 13, 4, MenuKit.accent());
                context.method_25303(textRenderer, tip, tx + 4, barY - 13, 0xFFFFFFFF);
            }
        }

        boolean muted = p != null && p.muted();
        float volume = p == null ? 0.8f : p.volume();
        boolean overMute = VeloUi.inside(mouseX, mouseY, muteX, barY + 6, 18, 18);
        MenuKit.icon(context, muted || volume <= 0.001f ? "volume_off" : "volume",
                muteX + 2, cy - 7, 14, overMute ? 0xFFFFFFFF : 0xFFB8B8C2);
        VeloDraw.fillRounded(context, volX, cy - 2, volW, 4, 2, 0xFF2A2A33);
        // The fill and knob sit at the left end while muted, whatever the stored volume.
        VeloDraw.fillRounded(context, volX, cy - 2, muted ? 0 : volW * volume, 4, 2, 0xFFE4E4EA);
        VeloDraw.fillCircle(context, volX + (muted ? 0 : volW * volume), cy, 3.5f, 0xFFFFFFFF);
    }

    private void drawHandle(class_332 context, float hx, boolean hot) {
        VeloDraw.fillRounded(context, hx, lineY - 9, HANDLE_W, 18, HANDLE_W / 2f,
                hot ? 0xFFFFFFFF : 0xFFE4E4EA);
        VeloDraw.fillRounded(context, hx + 2, lineY - 4, HANDLE_W - 4, 8, 1, 0xFF6A6A78);
    }

    private boolean overHandle(double mouseX, double mouseY, float hx) {
        // The hit box reaches HANDLE_W px either side of the handle's centre and 10 px above and
        // below the line.
        return Math.abs(mouseX - hx) <= HANDLE_W && Math.abs(mouseY - lineY) <= 10;
    }

    private static String clock(double seconds) {
        // Floors to whole seconds, so 125.7 gives "2:05"; negative values show as "0:00".
        int s = (int) Math.floor(Math.max(0, seconds));
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // Input handlers return true when the event belongs to this panel.

    public boolean mouseClicked(double mouseX, double mouseY) {
        VideoPlayer p = view.player();
        // Before the player exists, clicks over the panel are still consumed but do nothing.
        if (p == null) return VeloUi.inside(mouseX, mouseY, areaX, areaY, areaW, areaH + BAR_H + 6);
        double duration = p.duration();
        if (duration > 0) {
            float from = (float) (lineX + lineW * trimFrom / duration);
            float to = (float) (lineX + lineW * trimTo() / duration);
            boolean onFrom = overHandle(mouseX, mouseY, from);
            boolean onTo = overHandle(mouseX, mouseY, to);
            if (onFrom || onTo) {
                // When both handles are under the cursor, the nearer one wins, and a tie goes to
                // the end handle.
                dragging = onFrom && onTo
                        ? (Math.abs(mouseX - from) < Math.abs(mouseX - to) ? 1 : 2)
                        : onFrom ? 1 : 2;
                p.pause(); // pause while trimming
                return true;
            }
            // Handles are tested before the scrub zone because they lie inside it.
            if (VeloUi.inside(mouseX, mouseY, lineX - 4, barY + 2, lineW + 8, BAR_H - 4)) {
                dragging = 3;
                p.seek(at(mouseX, duration));
                return true;
            }
        }
        // A click on the video area toggles playback just like the play button.
        if (VeloUi.inside(mouseX, mouseY, playX, barY + 4, 22, 22)
                || VeloUi.inside(mouseX, mouseY, areaX, areaY, areaW, areaH)) {
            p.toggle();
            return true;
        }
        if (VeloUi.inside(mouseX, mouseY, muteX, barY + 4, 20, 22)) {
            p.setMuted(!p.muted());
            return true;
        }
        if (VeloUi.inside(mouseX, mouseY, volX - 4, barY + 4, volW + 8, 22)) {
            draggingVolume = true;
            p.setMuted(false);
            // The volume is the fraction of the line to the left of the cursor; 23 px into a 46 px
            // line gives 0.5.
            p.setVolume((float) ((mouseX - volX) / volW));
            return true;
        }
        // Any other click on the bar is consumed so it does not reach whatever lies behind the
        // panel.
        return VeloUi.inside(mouseX, mouseY, areaX, barY, areaW, BAR_H);
    }

    private double at(double mouseX, double duration) {
        // Clamps to the line and treats a zero width as 1 to avoid dividing by zero.
        return Math.max(0, Math.min(1, (mouseX - lineX) / (double) Math.max(1, lineW))) * duration;
    }

    public boolean mouseDragged(double mouseX, double mouseY) {
        VideoPlayer p = view.player();
        if (p == null) return false;
        if (draggingVolume) {
            p.setVolume((float) ((mouseX - volX) / volW));
            return true;
        }
        double duration = p.duration();
        if (dragging == 1) { // trim in: keep half a second between the handles
            // The in-point stays at least 0.5 s before the out-point; with an end of 10 s it stops
            // at 9.5.
            trimFrom = Math.max(0, Math.min(trimTo() - 0.5, at(mouseX, duration)));
            return true;
        }
        if (dragging == 2) {
            // The out-point stays at least 0.5 s after the in-point and no later than the
            // duration.
            trimTo = Math.min(duration, Math.max(trimFrom + 0.5, at(mouseX, duration)));
            return true;
        }
        if (dragging == 3) {
            p.seek(at(mouseX, duration));
            return true;
        }
        return false;
    }

    public boolean mouseReleased() {
        VideoPlayer p = view.player();
        boolean was = dragging != 0 || draggingVolume;
        // The range reaches the player only on release, so dragging a handle does not change
        // playback until then.
        if (p != null && (dragging == 1 || dragging == 2)) {
            p.setRange(trimFrom, trimTo());
            // After moving the end, playback goes to one second before it so the new ending can be
            // previewed; a 2 to 2.5 s range seeks to 2.
            p.seek(dragging == 1 ? trimFrom : Math.max(trimFrom, trimTo() - 1));
        }
        dragging = 0;
        draggingVolume = false;
        return was;
    }

    public boolean keyPressed(int key) {
        VideoPlayer p = view.player();
        if (p == null) return false;
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) { p.toggle(); return true; }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT || key == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT) {
            // The arrow keys jump 5 seconds back or forward from the current position.
            p.seek(p.position() + (key == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT ? -5 : 5));
            return true;
        }
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_M) { p.setMuted(!p.muted()); return true; }
        return false;
    }
}
