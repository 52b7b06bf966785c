/*
 * Exports a replay clip, or a timed live recording of the current world, as an MP4 by feeding
 * captured RGBA framebuffer images to an ffmpeg process. start or startLive fill the shared static
 * settings, wait for FfmpegTool.ensure, then install frameAfterGui as the ClipRecorder hook. Each
 * taken frame is queued, and on the first one the sound capture starts. A writer thread drains the
 * queue into ffmpeg's stdin and starts the encoder from the first frame's size. finish, abort and
 * fail remove the hook, stop the sound, restore the HUD flag and wait for the writer and ffmpeg on
 * a virtual thread; finish then muxes the raw sound in. The volatile state gates every step, and
 * busy() refuses a second export until reset or unstick returns to IDLE.
 */
package net.bravovan.velo.devbuild.rewind;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_156;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.bravovan.velo.client.clips.ClipRecorder;
import net.bravovan.velo.client.clips.FfmpegTool;
import net.bravovan.velo.client.clips.FrameCapture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the video. Captured game frames are queued and piped to ffmpeg by a writer thread,
 * cropped to the chosen shape and scaled to the chosen size.
 * <p>
 * Two paths: frame by frame against a virtual clock (sound mixed per frame from the voice
 * tracks), or in real time against the wall clock while the speakers are recorded.
 */
@Environment(EnvType.CLIENT)
public final class RewindExport {
    private static final Logger LOG = LoggerFactory.getLogger("Velo Rewind");

    @Environment(EnvType.CLIENT)
    record Format(String name, double aspect, int[][] sizes) {}

    /**
     * Each Format's aspect is width divided by height, and sizes lists the output sizes picked by
     * sizeIndex. "Window" has aspect 0 and size 0x0, so startEncoder neither crops nor scales to a
     * fixed size; it only rounds the framebuffer down to even dimensions.
     */
    static final List<Format> FORMATS = List.of(
        new Format("YouTube 16:9", 16.0 / 9.0, new int[][]{{1280, 720}, {1920, 1080}, {2560, 1440}}),
        new Format("TikTok 9:16", 9.0 / 16.0, new int[][]{{720, 1280}, {1080, 1920}}),
        new Format("Square 1:1", 1.0, new int[][]{{720, 720}, {1080, 1080}}),
        new Format("Window", 0, new int[][]{{0, 0}}));

    @Environment(EnvType.CLIENT)
    enum State { IDLE, PREPARING, RENDERING, FINISHING, DONE, FAILED }

    /**
     * Index 0 is compared by equality in start and startAudio, and startAudio tests "No sound" by
     * its literal text, so both the wording and the order of these entries matter.
     */
    static final List<String> AUDIO_MODES = List.of("Everything you hear", "Voice tracks", "No sound");
    static volatile String audioMode = AUDIO_MODES.get(0);
    private static Process audioProcess;
    private static Path audioFile;
    private static OutputStream audioOut;
    private static boolean audioStarted;
    /**
     * The source that actually supplied sound: "everything you heard", "voice tracks", or null
     * when there is none. frame mixes per-frame sound only for "voice tracks", and finish muxes
     * only when this is non-null.
     */
    private static volatile String audioUsed;

    /**
     * These are volatile because the game thread, the writer thread and the finishing virtual
     * thread all read or write them.
     */
    static volatile State state = State.IDLE;
    static volatile double progress;
    static volatile String message = "";
    static volatile Path output;
    static volatile Format format;
    static volatile int sizeIndex;
    static volatile int fpsShown;

    private static Process process;
    private static WritableByteChannel pipe;
    private static Thread writer;
    /**
     * Holds at most 6 frames between the game and the writer. Each entry is {ByteBuffer rgba,
     * Integer width, Integer height}, and every buffer taken out or dropped must be handed back
     * through FrameCapture.release.
     */
    private static final ArrayBlockingQueue<Object[]> QUEUE =
        new ArrayBlockingQueue<>(6);

    private static int fps;
    private static int outW;
    private static int outH;
    private static double aspect;
    /**
     * Zero means no frame has been taken yet in this export, which frame's pacing step treats as
     * "start from now".
     */
    private static long nextFrameNanos;
    private static int frames;
    private static boolean hudWasHidden;
    /**
     * When the game last reached its Gui stage. Within half a second of that, frames are taken
     * before the Gui; otherwise they are taken after it.
     */
    private static volatile long beforeGuiSeen;

    private RewindExport() {}

    /** Called once per frame from the game's render loop, just before the whole Gui stage. */
    public static void beforeGui() {
        beforeGuiSeen = System.nanoTime();
        // Exactly one of this and frameAfterGui takes each frame: here unless a live recording
        // wants the HUD, in which case the after-Gui hook takes it so the HUD is in the picture.
        if (state == State.RENDERING && (!live || !liveHud)) frame();
    }

    private static boolean preGui() {
        // 500_000_000 ns is half a second. This is a fallback test: if beforeGui has stopped
        // firing, the after-Gui hook takes over.
        return System.nanoTime() - beforeGuiSeen < 500_000_000L;
    }

    private static void frameAfterGui() { if (!preGui() || live && liveHud) frame(); }

    /** Frame-by-frame render: the replay clock follows {@link #virtualMs} instead of real time. */
    private static volatile boolean exact;
    private static long exportSample = -1;
    private static volatile boolean live;
    private static long liveStart;
    private static long liveNanos;
    private static boolean liveHud;
    /** When the export last moved - one idle for over 15s counts as stuck. */
    private static volatile long lastActivity;

    /** The replay clock during a frame-by-frame render - advances 1000/fps per frame captured. */
    private static double virtualMs;

    /**
     * During a frame-by-frame render the replay reads this instead of real time. At 60 fps
     * virtualMs gains 16.667 ms per captured frame, so 60 captured frames cover one replay second
     * however long they took to render.
     */
    public static long clock(long realMs) {
        return exact && state == State.RENDERING ? (long) virtualMs : realMs;
    }

    /** Record the current world live for the given number of seconds. */
    static void startLive(Format f, int size, int frameRate, double seconds, boolean hud) {
        var mc = class_310.method_1551();
        unstick();
        if (busy()) return;
        if (mc.field_1724 == null) return;
        lastActivity = System.nanoTime();
        fps = frameRate; format = f; sizeIndex = size; fpsShown = frameRate;
        aspect = f.aspect();
        // The size index is clamped to the last entry. For example, index 5 on "TikTok 9:16",
        // which has two sizes, gives 1080x1920.
        int[] s = f.sizes()[Math.min(size, f.sizes().length - 1)];
        outW = s[0]; outH = s[1];
        state = State.PREPARING; progress = 0;
        message = "Getting FFmpeg ready...";
        // The callback is moved onto the game thread by mc.execute. It fails only when ensure
        // reported a problem and there is still no binary.
        FfmpegTool.ensure(problem -> mc.execute(() -> {
            if (problem != null && FfmpegTool.binary() == null) {
                state = State.FAILED; message = "FFmpeg isn't available: " + problem; return;
            }
            try {
                Path dir = RewindLibraryScreen.folder().resolve("clips");
                Files.createDirectories(dir);
                String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                output = dir.resolve("clip " + stamp + ".mp4");
                live = true; liveHud = hud;
                // The length is clamped to 1..300 s. For example, 0.5 becomes 1e9 ns and 600
                // becomes 300e9 ns.
                liveNanos = (long) (Math.max(1, Math.min(300, seconds)) * 1e9);
                liveStart = System.nanoTime();
                // The previous HUD flag is saved here so finish, abort, fail and unstick can
                // restore it. The HUD is hidden unless the recording asked to include it.
                hudWasHidden = mc.field_1690.field_1842;
                setHud(mc, !hud);
                frames = 0; nextFrameNanos = 0;
                audioStarted = false; audioUsed = null;
                state = State.RENDERING; message = "Recording";
                // Frames only start once the state is RENDERING and the hook is installed, which
                // is why both are set last.
                ClipRecorder.frameHook = RewindExport::frameAfterGui;
            } catch (Exception exception) {
                fail("Couldn't start: " + exception.getMessage(), exception);
            }
        }));
    }

    /** Anything but a dead state means an export is running, so no other one may start. */
    static boolean busy() {
        // IDLE, DONE and FAILED are all idle states; only these three count as running.
        return state == State.PREPARING || state == State.RENDERING || state == State.FINISHING;
    }

    private static void unstick() {
        // Only PREPARING or RENDERING count as stuck, judged by lastActivity, which is set at
        // start and on every taken frame. FINISHING is never reset here.
        if ((state == State.PREPARING || state == State.RENDERING)
            && System.nanoTime() - lastActivity > 15_000_000_000L) {
            LOG.warn("Velo Rewind export: the last export stopped moving ({}) - starting over", state);
            ClipRecorder.frameHook = null;
            exact = false; RewindSound.exporting = false;
            // The teardown mirrors abort but runs synchronously, so the start that called it can
            // proceed at once. It kills ffmpeg and drops any queued frames.
            stopAudio(); live = false; state = State.IDLE;
            setHud(class_310.method_1551(), hudWasHidden);
            if (process != null) process.destroyForcibly();
            dropEncoder();
        }
    }

    static void start(Format f, int size, int fps) {
        var replay = RewindPlayer.current();
        unstick();
        if (replay == null || busy()) {
            LOG.warn("Velo Rewind export: not starting ({})", replay == null ? "no replay open" : "another export is running: " + state);
            return;
        }
        LOG.info("Velo Rewind export: {} {} at {} fps, sound: {}", f.name(), size, fps, audioMode);
        lastActivity = System.nanoTime();
        var mc = class_310.method_1551();
        RewindExport.fps = fps;
        RewindExport.format = f;
        sizeIndex = size;
        fpsShown = fps;
        aspect = f.aspect();
        int[] s = f.sizes()[Math.min(size, f.sizes().length - 1)];
        outW = s[0];
        outH = s[1];
        state = State.PREPARING;
        progress = 0;
        message = "Getting FFmpeg ready...";

        FfmpegTool.ensure(problem -> mc.execute(() -> {
            if (problem != null && FfmpegTool.binary() == null) {
                state = State.FAILED;
                message = "FFmpeg isn't available: " + problem;
                return;
            }
            try {
                Path dir = RewindLibraryScreen.folder().resolve("exports");
                Files.createDirectories(dir);
                String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                // The file name is the replay name, the clip name and a second-resolution
                // timestamp, so two exports within the same second share a name and the later one
                // overwrites the earlier.
                output = dir.resolve(replay.name() + " - " + replay.edits.clip().name + " " + stamp + ".mp4");
                // Playback is rewound to the clip start and unpaused, because the moving replay is
                // what produces the frames.
                replay.seekClip(0);
                if (replay.paused()) replay.togglePause();

                hudWasHidden = mc.field_1690.field_1842;
                setHud(mc, true);
                // When beforeGui has not run recently, frames come from the after-Gui hook. The
                // screen is therefore set to null here, the same call finish uses to reopen the
                // editor.
                if (!preGui()) mc.method_1507(null);

                frames = 0;
                nextFrameNanos = 0;
                audioStarted = false;
                audioUsed = null;
                // Frame-by-frame is used unless the mode is "Everything you hear" and loopback
                // recording exists. Speaker recording needs real time, while the other modes can
                // run on virtual time.
                exact = !audioMode.equals(AUDIO_MODES.get(0)) || !RewindAudio.loopbackAvailable();
                virtualMs = class_156.method_658();
                // -1 marks that the sample position has not been set yet; the first mixed frame
                // sets it from the replay position.
                exportSample = -1;
                // no real-time sound copy while the replay runs on virtual time
                RewindSound.exporting = exact;
                state = State.RENDERING;
                message = exact ? "Rendering frame by frame" : "Rendering (real time)";
                // piggyback on the frame capture
                ClipRecorder.frameHook = RewindExport::frameAfterGui;
            } catch (Exception e) {
                fail("Couldn't start: " + e.getMessage(), e);
            }
        }));
    }

    static void setHud(class_310 mc, boolean hide) {
        mc.field_1690.field_1842 = hide;
    }

    /**
     * Takes one frame. Real-time exports are paced to the requested fps against the wall clock
     * and drop frames that come too early; frame-by-frame exports take every frame.
     */
    private static void frame() {
        var replay = RewindPlayer.current();
        var mc = class_310.method_1551();
        // The hook can still fire once after finish, abort or fail has changed the state, so late
        // calls stop here.
        if (state != State.RENDERING) return;

        if (live) {
            long elapsed = System.nanoTime() - liveStart;
            progress = Math.min(1, (double) elapsed / liveNanos);
            // A live recording ends after its length, or when field_1724 becomes null, the same
            // check startLive makes before starting.
            if (elapsed >= liveNanos || mc.field_1724 == null) { finish(); return; }
        } else {
            if (replay == null) { fail("The replay closed while exporting", null); return; }
            var clip = replay.edits.clip();
            // A clip of length 0 counts as complete.
            progress = clip.length == 0 ? 1 : (double) replay.clipPosition() / clip.length;
            // The render stops at the clip end, or when the replay is paused after at least one
            // frame has been written, for example when the user paused it.
            if (replay.clipPosition() >= clip.length || replay.paused() && frames > 0) { finish(); return; }
        }

        long now = System.nanoTime();

        // exact mode has no pacing - every frame is taken
        long interval = 1_000_000_000L / fps;
        if (!exact) {
            if (now < nextFrameNanos) return;
            // A worked example at 30 fps with a 33.3 ms interval: next=1000 ms and a frame arrives
            // at 1200 ms, so next=max(1033.3, 1166.7)=1166.7. After a stall the render catches up
            // by at most one extra frame and does not burst.
            nextFrameNanos = nextFrameNanos == 0 ? now + interval : Math.max(nextFrameNanos + interval, now - interval);
        }
        lastActivity = now;
        // Sound starts on the first taken frame so that both streams begin together.
        if (!audioStarted) {
            audioStarted = true;
            startAudio();
        }

        if (FrameCapture.grab((rgba, width, height) -> {
            try {
                // real-time mode drops a frame when the queue is full; exact mode must keep
                // every one of them, so it waits instead
                if (!QUEUE.offer(new Object[]{rgba, width, height}, exact ? 10 : 0, TimeUnit.SECONDS))
                    FrameCapture.release(rgba);
            } catch (InterruptedException exception) {
                FrameCapture.release(rgba);
            }
        }, 2160) && exact) {
            // The virtual clock advances only when a frame was actually grabbed in exact mode,
            // which keeps replay time and frame count in step.
            virtualMs += 1000.0 / fps;
            // mix this frame's share of the voice tracks
            if (audioOut != null && "voice tracks".equals(audioUsed)) {
                if (exportSample < 0 && replay != null) exportSample = replay.position() * 2400L;
                // This is the number of 48 kHz sample frames for one video frame: 800 at 60 fps
                // and 1600 at 30 fps.
                int n = 48000 / fps;
                RewindSound.mixExport(exportSample, n, audioOut);
                exportSample += n;
            }
        }
        if (writer == null) {
            // The writer is started lazily on the first frame. As a daemon thread it does not keep
            // the JVM alive.
            writer = Thread.ofPlatform().daemon().name("velo-rewind-export").start(RewindExport::writeLoop);
        }
    }

    /** The writer thread: ffmpeg keeps up at its own pace, the game never waits on it. */
    private static void writeLoop() {
        try {
            // The loop keeps draining after the state leaves RENDERING until the queue is empty,
            // so finish still writes the queued frames. The 300 ms poll lets it recheck the state.
            while (state == State.RENDERING || !QUEUE.isEmpty()) {
            Object[] frame = QUEUE.poll(300, TimeUnit.MILLISECONDS);
            if (frame == null) continue;
            ByteBuffer rgba = (ByteBuffer) frame[0];
            int w = (int) frame[1];
            int h = (int) frame[2];
            try {
                // ffmpeg is launched with the first frame's dimensions as its raw input size.
                if (process == null) startEncoder(w, h);

                // Exactly w*h*4 bytes are sent; for example, 1920x1080 is 8,294,400 bytes. A
                // channel write may be partial, hence the loop below.
                rgba.position(0).limit(w * h * 4);
                while (rgba.hasRemaining()) pipe.write(rgba);
                frames++;
            } finally {
                FrameCapture.release(rgba);
            }
        }
        } catch (Exception e) {
            // Any write or launch error ends the loop and fails the whole export.
            fail("Rendering failed: " + e.getMessage(), e);
        }
    }

    private static List<String> videoCodec() {
        var enc = FfmpegTool.encoder(20000);
        // A null encoder and any unlisted name both end up on libx264 through the default branch.
        String name = enc == null ? "libx264" : enc.name();
        LOG.info("Velo Rewind export encoder: {}", name);
        return switch (name) {
            case "h264_nvenc" -> List.of("-c:v", "h264_nvenc", "-preset", "p5", "-rc", "vbr", "-cq", "19", "-b:v", "0");
            case "h264_amf" -> List.of("-c:v", "h264_amf", "-quality", "quality", "-rc", "cqp", "-qp_i", "18", "-qp_p", "20");
            case "h264_qsv" -> List.of("-c:v", "h264_qsv", "-global_quality", "20");
            case "h264_videotoolbox" -> List.of("-c:v", "h264_videotoolbox", "-b:v", "24000k");
            default -> List.of("-c:v", "libx264", "-preset", "veryfast", "-crf", "18");
        };
    }

    private static void startEncoder(int framebufferWidth, int framebufferHeight) throws Exception {
        // crop the frame to the requested shape, then scale to the requested size
        int cw = framebufferWidth;
        int ch = framebufferHeight;
        if (aspect > 0) {
            // The crop keeps the centred region with the target shape, and & ~1 forces even sizes
            // for yuv420p. For example, 1920x1080 for 9:16 gives round(1080*0.5625)=608, cropped
            // at x=656.
            if ((double) framebufferWidth / framebufferHeight > aspect) cw = (int) Math.round(framebufferHeight * aspect) & ~1;
            else ch = (int) Math.round(framebufferWidth / aspect) & ~1;
        }
        // outW=0 only comes from "Window", which keeps the cropped size rounded down to even
        // values.
        String scale = outW > 0 ? ",scale=" + outW + ":" + outH + ":flags=lanczos" : ",scale=trunc(iw/2)*2:trunc(ih/2)*2";
        String filter = "vflip,crop=" + cw + ":" + ch + ":" + ((framebufferWidth - cw) / 2) + ":" + ((framebufferHeight - ch) / 2) + scale;

        var command = new ArrayList<>(List.of(FfmpegTool.binary().toString(),
            "-hide_banner", "-loglevel", "error", "-y",
            "-f", "rawvideo", "-pix_fmt", "rgba", "-video_size", framebufferWidth + "x" + framebufferHeight,
            "-framerate", String.valueOf(fps), "-i", "pipe:0",
            "-vf", filter, "-pix_fmt", "yuv420p"));
        // GPU encoding where available
        command.addAll(videoCodec());
        command.addAll(List.of("-movflags", "+faststart", output.toString()));
        // stderr is merged into stdout, and both go to export.log beside the output.
        process = new ProcessBuilder(command).redirectErrorStream(true)
            // never a PIPE nobody reads - a filling ffmpeg error buffer would stall the writer
            .redirectOutput(output.resolveSibling("export.log").toFile())
            .start();
        var out = process.getOutputStream();
        // the writer thread talks to the pipe directly
        pipe = Channels.newChannel(out);
    }

    /** Export audio goes to a raw file and gets muxed under the video once it's rendered. */
    private static void startAudio() {
        String mode = audioMode;
        if (mode.equals("No sound")) return;
        try {
            // The raw sound goes to a hidden file named after the video, e.g. ".clip
            // <stamp>.mp4.audio.raw".
            audioFile = output.resolveSibling("." + output.getFileName() + ".audio.raw");
            audioOut = new BufferedOutputStream(Files.newOutputStream(audioFile), 65536);

            if (mode.equals(AUDIO_MODES.get(0))) {
                // "Everything you hear": a speaker-loopback process records alongside the video
                var loopback = RewindAudio.loopback(List.of(
                    "-f", "s16le", "-ac", "2", "-ar", String.valueOf(48000), "pipe:1"), true);
                if (loopback != null) {
                    audioProcess = loopback;
                    OutputStream out = audioOut;
                    // This thread copies the loopback output into audioOut until its stream ends;
                    // stopAudio destroys the process before closing audioOut.
                    Thread.ofPlatform().daemon().name("velo-rewind-export-audio").start(() -> {
                        try (InputStream in = loopback.getInputStream()) {
                            in.transferTo(out);
                        } catch (IOException ignored) {
                        }
                    });
                    audioUsed = "everything you heard";
                    return;
                }
                LOG.info("Velo Rewind export: no way to record the speakers here - using the voice tracks");
            }
            // real-time renders copy the voice tracks as they play; exact renders mix them per frame
            if (!exact) RewindSound.capture = audioOut;
            audioUsed = "voice tracks";
        } catch (Exception exception) {
            LOG.warn("Velo Rewind export: no sound", exception);
            // With audioFile null, mux finds nothing to add, and audioUsed stays null.
            audioFile = null;
        }
    }

    private static void stopAudio() {
        // Capture is cleared first so RewindSound stops writing, and the loopback gets up to 3 s
        // to exit, before the stream they write to is closed.
        RewindSound.capture = null;
        if (audioProcess != null) {
            audioProcess.destroy();
            try { audioProcess.waitFor(3, TimeUnit.SECONDS); }
            catch (InterruptedException ignored) {}
            audioProcess = null;
        }
        if (audioOut != null) {
            try { audioOut.close(); } catch (IOException ignored) {}
            audioOut = null;
        }
    }

    private static boolean mux() {
        Path audio = audioFile;
        audioFile = null;
        try {
            // Files under 48000 bytes are skipped. At 4 bytes per stereo sample frame and 48 kHz
            // that is 192,000 bytes/s, so the minimum is a quarter second of sound.
            if (audio == null || !Files.exists(audio) || Files.size(audio) < 48000) return false;
            // The muxed result goes to a hidden sibling and replaces the video only on success.
            // -shortest trims the result to the shorter of the two streams.
            Path video = output.resolveSibling("." + output.getFileName() + ".mux.mp4");
            Process p = new ProcessBuilder(FfmpegTool.binary().toString(), "-hide_banner",
                "-loglevel", "error", "-y",
                "-i", output.toString(),
                "-f", "s16le", "-ar", String.valueOf(48000), "-ac", "2", "-i", audio.toString(),
                "-map", "0:v", "-map", "1:a",
                "-c:v", "copy",
                "-c:a", "aac", "-b:a", "192k",
                "-shortest",
                "-movflags", "+faststart",
                video.toString())
                .redirectErrorStream(true)
                .redirectOutput(output.resolveSibling("export-audio.log").toFile())
                .start();
            boolean ok = p.waitFor(120, TimeUnit.SECONDS) && p.exitValue() == 0
                && Files.size(video) > 0;
            if (ok) Files.move(video, output, StandardCopyOption.REPLACE_EXISTING);
            else Files.deleteIfExists(video);
            return ok;
        } catch (Exception e) {
            LOG.warn("Velo Rewind export: couldn't add the sound", e);
            return false;
        } finally {
            // The raw sound file is deleted whatever the outcome.
            try {
                Files.deleteIfExists(audio);
            } catch (IOException ignored) {}
        }
    }

    private static void finish() {
        var mc = class_310.method_1551();
        // The hook is removed and the state is set to FINISHING before the background wait, so no
        // new frames arrive and writeLoop exits once the queue is empty.
        ClipRecorder.frameHook = null;
        exact = false;
        RewindSound.exporting = false;
        stopAudio();
        state = State.FINISHING;
        message = "Saving the video...";
        progress = 1;
        setHud(mc, hudWasHidden);

        var replay = RewindPlayer.current();
        if (live) {
            live = false;
        } else {
            // A replay export leaves the replay paused and the editor screen open; a live
            // recording only clears its flag.
            if (replay != null && !replay.paused()) replay.togglePause();
            if (!(mc.field_1755 instanceof RewindEditorScreen)) {
                mc.method_1507(new RewindEditorScreen(true));
            }
        }

        Thread.ofVirtual().start(() -> {
            try {
                if (writer != null) writer.join(10_000);
                // Closing the pipe ends ffmpeg's input so it can finalise the file; success
                // requires exit code 0 and an existing output.
                if (pipe != null) pipe.close();
                if (process != null) process.waitFor(120, TimeUnit.SECONDS);
                boolean ok = process != null && process.exitValue() == 0 && Files.exists(output);
                boolean audio = false;
                if (ok && audioUsed != null) {
                    message = "Adding the sound...";
                    audio = mux();
                }
                state = ok ? State.DONE : State.FAILED;
                message = ok ? "Saved " + frames + " frames" + (audio ? " with sound (" + audioUsed + ")" : "")
                    : "FFmpeg couldn't finish the video (see export.log)";
                // A success sound is played, posted to the game thread because this code runs on a
                // virtual thread.
                if (ok) mc.execute(() -> mc.method_1483()
                    .method_4873(class_1109.method_4757(class_3417.field_15195, 1.0F, 0.6F)));
            } catch (Exception e) {
                fail("Saving failed: " + e.getMessage(), e);
            } finally {
                // The encoder fields are cleared so the next export's first frame starts a new
                // writer and ffmpeg.
                process = null;
                pipe = null;
                writer = null;
                QUEUE.clear();
            }
        });
    }

    /** Stop and save what's been rendered so far - the video keeps whatever was finished. */
    static void cancel() {
        // Only a running render keeps its partial video; PREPARING and the idle states are
        // aborted.
        if (state == State.RENDERING) finish(); else abort();
    }

    /** Stop and throw the partial file away. */
    static void abort() {
        LOG.info("Velo Rewind export: cancelled");
        ClipRecorder.frameHook = null;
        exact = false;
        RewindSound.exporting = false;
        live = false;
        stopAudio();
        // The process and path are copied to locals before the state returns to IDLE, so the
        // cleanup thread works on this export's values even if another export starts.
        Process p = process;
        Path out = output;
        state = State.IDLE;
        message = "";
        var mc = class_310.method_1551();
        setHud(mc, hudWasHidden);
        var replay = RewindPlayer.current();
        if (replay != null && !replay.paused()) replay.togglePause(); // re-pause on abort
        Thread.ofVirtual().start(() -> {
            try {
                if (writer != null) writer.join(3_000);
                if (p != null) {
                    p.destroyForcibly();
                    p.waitFor(5, TimeUnit.SECONDS);
                }
                // Cleanup errors are swallowed; dropEncoder runs regardless.
                if (out != null) Files.deleteIfExists(out);
            } catch (Exception exception) {
            } finally {
                dropEncoder();
            }
        });
    }

    /** Forgets the encoder and its writer; buffers still queued are released before the queue is cleared. */
    private static void dropEncoder() {
        process = null;
        pipe = null;
        writer = null;
        // Buffers still queued go back to FrameCapture before the queue is emptied.
        QUEUE.forEach(q -> FrameCapture.release((ByteBuffer) q[0]));
        QUEUE.clear();
    }

    /** Forget a finished or failed export so another one can start. */
    static void reset() {
        // This is a no-op while an export is running.
        if (!busy()) state = State.IDLE;
    }

    private static void fail(String why, Exception e) {
        // fail can be called from the writer or finishing thread, so the HUD flag is restored
        // through mc.execute on the game thread.
        LOG.warn("Velo Rewind export: {}", why, e);
        stopAudio();
        ClipRecorder.frameHook = null;
        exact = false;
        RewindSound.exporting = false;
        state = State.FAILED;
        message = why;
        Process p = process;
        Thread w = writer;
        Thread.ofVirtual().start(() -> {
            try {
                // Waits up to 3 s for the writer before killing ffmpeg and dropping the queued
                // frames.
                if (w != null) w.join(3_000);
                if (p != null) p.destroyForcibly();
            } catch (InterruptedException ignored) {
            } finally {
                dropEncoder();
            }
        });
        var mc = class_310.method_1551();
        mc.execute(() -> setHud(mc, hudWasHidden));
    }
}
