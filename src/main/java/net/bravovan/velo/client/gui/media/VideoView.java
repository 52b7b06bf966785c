/*
 * Shows one video. A constructor waits for FfmpegTool.ensure to report, then opens a VideoPlayer
 * on the MediaTextures decode pool and starts it if autoplay is set. The render side calls
 * texture() each frame; on the first decoded frame it creates a class_1011 image and texture, then
 * copies each new frame into them. error() and status() supply the loading or failure text.
 * release() stops the player and frees the texture, and the volatile released flag makes a player
 * that finishes opening after release get released too.
 */
package net.bravovan.velo.client.gui.media;

import java.nio.file.Path;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.clips.core.VideoPlayer;

import org.lwjgl.system.MemoryUtil;

/**
 * A single on-screen video panel. Owns its native player and a GPU texture that
 * is refreshed with the latest decoded frame.
 */
@Environment(EnvType.CLIENT)
public final class VideoView {
    /**
     * Written by the decode thread and read on the render side, hence volatile; null until opening
     * succeeds.
     */
    private volatile VideoPlayer player;
    private volatile String error;
    private volatile String status = "Loading...";
    /**
     * image, texture and id are created together on the first frame and cleared together in
     * release().
     */
    private class_1011 image;
    private class_1043 texture;
    private class_2960 id;
    private volatile boolean released;
    private final boolean autoplay;

    public VideoView(String source, boolean autoplay) {
        this.autoplay = autoplay;
        // The callback gets a non-null problem string when FFmpeg is unavailable; that string
        // becomes the error and nothing is opened.
        FfmpegTool.ensure(problem -> {
            if (problem != null) {
                this.error = problem;
                return;
            }
            // Opening runs on the shared decode pool so the constructing thread is not held while
            // the player starts.
            MediaTextures.decoder().execute(() -> {
                try {
                    VideoPlayer opened = VideoPlayer.open(FfmpegTool.binary(), source,
                            1280, VideoPlayer.Pixels.RGBA);
                    // The release check follows the assignment, so a release that comes in between
                    // finds the player itself; releasing twice is harmless.
                    this.player = opened;
                    if (released) {
                        opened.release();
                        return;
                    }
                    if (autoplay) {
                        opened.play();
                    }
                } catch (Exception exception) {
                    this.error = exception.getMessage();
                }
            });
        });
        // Checked after ensure returns: if no binary exists yet, the status says it is being
        // fetched; otherwise it keeps its earlier value.
        if (FfmpegTool.binary() == null) {
            this.status = "Getting FFmpeg for the player (once)...";
        }
    }

    /** Opens the player through a caller-supplied opener. */
    public VideoView(Function<Path, VideoPlayer> opener,
                     boolean autoplay, String loading) {
        // Same flow as the source-string constructor, but the caller builds the player from the
        // FFmpeg path and supplies the loading text; a failure without a message gets a fixed
        // fallback.
        this.autoplay = autoplay;
        this.status = loading;
        FfmpegTool.ensure(problem -> {
            if (problem != null) {
                this.error = problem;
                return;
            }
            MediaTextures.decoder().execute(() -> {
                try {
                    VideoPlayer opened = opener.apply(FfmpegTool.binary());
                    this.player = opened;
                    if (released) {
                        opened.release();
                        return;
                    }
                    if (autoplay) {
                        opened.play();
                    }
                } catch (Exception exception) {
                    this.error = exception.getMessage() == null ? "Couldn't play this video" : exception.getMessage();
                }
            });
        });
        if (FfmpegTool.binary() == null) {
            this.status = "Getting FFmpeg for the player (once)...";
        }
    }

    public VideoPlayer player() {
        return player;
    }

    public String error() {
        VideoPlayer p = player;
        // An error from setup or opening takes precedence over one the player reports later.
        return error != null ? error : (p == null ? null : p.error());
    }

    public String status() {
        return status;
    }

    /** The current frame as a texture, or null while loading. */
    public MediaTextures.Tex texture() {
        VideoPlayer p = player;
        if (p == null || released) {
            // Before opening or after release, an existing id is reused; with no player the size
            // is 1x1, which keeps the divisions in drawFit and drawCover away from zero.
            return id == null ? null : new MediaTextures.Tex(id, p == null ? 1 : p.width(), p == null ? 1 : p.height());
        }

        VideoPlayer.Frame frame = p.frame();
        if (frame != null) {
            if (image == null) {
                // The image is sized from the first frame and reused for later ones; register
                // uploads it, and the texture object is then looked up by id so it can be
                // refreshed.
                image = new class_1011(frame.width, frame.height, false);
                MediaTextures.Tex tex = MediaTextures.register(image, "velo video");
                this.id = tex.id();
                this.texture = (class_1043) class_310.method_1551().method_1531().method_4619(id);
            }

            long pointer = image.method_67769();
            // Copies the frame bytes straight into the image's native memory at its pointer, then
            // calls texture.method_4524() before handing the frame back through recycle.
            MemoryUtil.memByteBuffer(pointer, frame.data.length).put(0, frame.data, 0, frame.data.length);
            texture.method_4524();
            p.recycle(frame);
        }

        // A call with no new frame still returns the existing texture, so the panel keeps its
        // previous picture.
        return id == null ? null : new MediaTextures.Tex(id, p.width(), p.height());
    }

    public void release() {
        released = true;
        VideoPlayer p = player;
        if (p != null) {
            p.release();
        }
        if (id != null) {
            // Clearing id makes texture() return null from now on.
            class_310.method_1551().method_1531().method_4615(id);
            id = null;
            texture = null;
            image = null;
        }
    }
}
