/*
 * Holds decoded audio as one interleaved 16-bit sample array with its channel count and rate, and
 * moves it in and out of files. decodeFile reads Ogg Vorbis natively through decodeOgg and sends
 * any other format, or Ogg that fails, through an FFmpeg process that yields stereo 44100 Hz.
 * apply builds a new AudioData from an Edits record in a resampling pass followed by a gain pass,
 * and peaks summarizes samples for a waveform. writeWav writes a header plus samples, while
 * writeOgg pipes samples into FFmpeg and replaces the target only after encoding succeeds.
 */
package net.bravovan.velo.client.gui.packs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.clips.FfmpegTool;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Decoded audio: interleaved 16-bit PCM plus its layout. */
@Environment(EnvType.CLIENT)
public final class AudioData {
    /**
     * Frame-major layout: sample c of frame f sits at f * channels + c.
     */
    public final short[] pcm;
    public final int channels;
    public final int rate;

    public AudioData(short[] pcm, int channels, int rate) {
        this.pcm = pcm;
        // Clamped to at least one so frames() never divides by zero; rate is kept as given.
        this.channels = Math.max(1, channels);
        this.rate = rate;
    }

    public int frames() {
        return pcm.length / channels;
    }

    public double seconds() {
        return frames() / (double) rate;
    }

    /** Decodes Ogg Vorbis bytes with stb_vorbis (no FFmpeg needed). */
    public static AudioData decodeOgg(byte[] ogg) throws IOException {
        // Native buffer for stb_vorbis, freed in finally along with the decoder and the chunk
        // buffer.
        ByteBuffer data = MemoryUtil.memAlloc(ogg.length);
        ShortBuffer chunk = null;
        long decoder = 0;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            data.put(ogg).flip();
            IntBuffer error = stack.mallocInt(1);
            decoder = STBVorbis.stb_vorbis_open_memory(data, error, null);
            if (decoder == 0L) {
                throw new IOException("Not an Ogg Vorbis file (" + error.get(0) + ")");
            }

            STBVorbisInfo info = STBVorbisInfo.malloc(stack);
            STBVorbis.stb_vorbis_get_info(decoder, info);
            int channels = info.channels();
            int rate = info.sample_rate();

            // Used only as a first size guess; a zero or negative count starts an empty array that
            // grows as chunks arrive.
            int total = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
            short[] pcm = new short[Math.max(0, total) * channels];
            int written = 0;
            // Room for 4096 frames per call across all channels.
            chunk = MemoryUtil.memAllocShort(4096 * channels);
            while (true) {
                chunk.clear();
                // The return value counts frames, not samples; zero or less means the stream
                // ended.
                int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, chunk);
                if (frames <= 0) {
                    break;
                }
                int n = frames * channels;
                if (written + n > pcm.length) {
                    // Doubling growth: starting empty with stereo chunks of 8192 samples, the
                    // array becomes 8192, then 16384, and so on.
                    pcm = Arrays.copyOf(pcm, Math.max(pcm.length * 2, written + n));
                }
                chunk.get(pcm, written, n);
                written += n;
            }

            // Trims the unused tail when the length guess was too high or the array grew past the
            // end.
            return new AudioData(written == pcm.length ? pcm : Arrays.copyOf(pcm, written), channels, rate);
        } finally {
            if (decoder != 0L) {
                STBVorbis.stb_vorbis_close(decoder);
            }
            if (chunk != null) {
                MemoryUtil.memFree(chunk);
            }
            MemoryUtil.memFree(data);
        }
    }

    /** Decodes any format: Ogg natively, everything else through FFmpeg. */
    public static AudioData decodeFile(Path file) throws Exception {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".ogg")) {
            try {
                // Any IOException here, including a failed file read, falls through to FFmpeg.
                return decodeOgg(Files.readAllBytes(file));
            } catch (IOException ignored) {
                // Not Vorbis after all (e.g. Opus) — let FFmpeg try.
            }
        }

        Path ffmpeg = FfmpegTool.binary();
        if (ffmpeg == null) {
            throw new IOException("FFMPEG");
        }

        // Output is raw signed 16-bit little-endian stereo at 44100 Hz on stdout with stderr
        // discarded, matching the fixed layout returned below.
        Process process = new ProcessBuilder(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error",
                "-i", file.toString(), "-vn",
                "-f", "s16le", "-acodec", "pcm_s16le", "-ac", "2", "-ar", "44100", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        byte[] raw;
        try (InputStream in = process.getInputStream()) {
            // stdout is read to the end before waiting, so the process cannot stall on a full
            // pipe; the wait afterwards does not check the exit code.
            raw = in.readAllBytes();
        }
        process.waitFor(60, TimeUnit.SECONDS);
        // Fewer than 4 bytes is less than one stereo frame and counts as failure.
        if (raw.length < 4) {
            throw new IOException("FFmpeg couldn't read " + file.getFileName());
        }

        short[] pcm = new short[raw.length / 2];
        for (int i = 0; i < pcm.length; i++) {
            // Low byte masked unsigned and high byte kept signed so the sign extends: bytes
            // 0x00,0x80 give -32768 and 0xFF,0xFF give -1. An odd trailing byte is dropped.
            pcm[i] = (short) ((raw[i * 2] & 0xFF) | (raw[i * 2 + 1] << 8));
        }
        return new AudioData(pcm, 2, 44100);
    }

    /** Writes this audio as an Ogg Vorbis file (encoded by FFmpeg). */
    public void writeOgg(Path out) throws Exception {
        Path ffmpeg = FfmpegTool.binary();
        if (ffmpeg == null) {
            throw new IOException("FFMPEG");
        }
        Files.createDirectories(out.getParent());
        // Encoding goes to a sibling temp file that is moved over out only on success, so a failed
        // run leaves any existing file untouched.
        Path tmp = out.resolveSibling(out.getFileName() + ".tmp.ogg");

        // Without libvorbis, FFmpeg's built-in vorbis encoder is used, enabled with -strict -2;
        // only on that path is audio above two channels downmixed to stereo.
        boolean lib = FfmpegTool.hasEncoder("libvorbis");
        ProcessBuilder builder = new ProcessBuilder(
                ffmpeg.toString(), "-hide_banner", "-loglevel", "error", "-y",
                "-f", "s16le", "-ar", String.valueOf(rate), "-ac", String.valueOf(channels),
                "-i", "-", "-c:a", lib ? "libvorbis" : "vorbis", "-q:a", "5");
        if (!lib) {
            builder.command().add("-strict");
            builder.command().add("-2");
            if (channels > 2) {
                builder.command().add("-ac");
                builder.command().add("2");
            }
        }
        builder.command().add(tmp.toString());
        // stderr is merged into stdout so the one drain thread empties both.
        Process process = builder.redirectErrorStream(true).start();

        // Drain the encoder's output so it can never block on a full pipe.
        Thread drain = Thread.ofVirtual().start(() -> {
            try (InputStream in = process.getInputStream()) {
                in.readAllBytes();
            } catch (IOException ignored) {
            }
        });

        try (OutputStream o = process.getOutputStream()) {
            // Samples become little-endian bytes to match -f s16le; closing the stream ends the
            // input so FFmpeg can finish.
            byte[] bytes = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) {
                bytes[i * 2] = (byte) pcm[i];
                bytes[i * 2 + 1] = (byte) (pcm[i] >> 8);
            }
            o.write(bytes);
        }

        // Success needs an exit within 120 seconds with code 0 and the temp file present; a
        // timeout also reaches the else branch, which kills the process.
        if (process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0
                && Files.exists(tmp)) {
            drain.join(1000);
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        } else {
            process.destroyForcibly();
            Files.deleteIfExists(tmp);
            throw new IOException("FFmpeg couldn't encode the sound");
        }
    }

    /** Writes this audio as a standard WAV file (pure Java, no encoder). */
    public void writeWav(Path out) throws IOException {
        // A 44-byte header precedes the samples.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(44 + pcm.length * 2);
        int dataLen = pcm.length * 2;
        writeAscii(bytes, "RIFF");
        // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
        // data.
        writeInt(bytes, 36 + dataLen);
        writeAscii(bytes, "WAVEfmt ");
        writeInt(bytes, 16);
        writeShort(bytes, 1); // PCM
        writeShort(bytes, channels);
        writeInt(bytes, rate);
        // Byte rate and block align for 16-bit samples: stereo at 44100 Hz gives 176400 and 4.
        writeInt(bytes, rate * channels * 2);
        writeShort(bytes, channels * 2);
        writeShort(bytes, 16);
        writeAscii(bytes, "data");
        writeInt(bytes, dataLen);
        for (short s : pcm) {
            writeShort(bytes, s);
        }
        Files.write(out, bytes.toByteArray());
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so these four calls write v
        // little-endian.
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    private static void writeShort(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /** Trim and effect settings consumed by {@link AudioData#apply}. */
    @Environment(EnvType.CLIENT)
    public record Edits(double start, double end, double gain, double speed,
                        double fadeIn, double fadeOut,
                        boolean reverse, boolean normalize, boolean mono) {
        public static Edits none(double seconds) {
            return new Edits(0, seconds, 1, 1, 0, 0, false, false, false);
        }

        public boolean isNone(double seconds) {
            // Tolerances: 0.5 ms on the trim ends and 0.005 on gain and speed.
            return start <= 0.0005 && end >= seconds - 0.0005 && Math.abs(gain - 1) < 0.005
                    && Math.abs(speed - 1) < 0.005 && fadeIn <= 0 && fadeOut <= 0 && !reverse
                    && !normalize && !mono;
        }
    }

    /** Applies the edits (trim, speed, reverse, gain, fades, mono) to new audio. */
    public AudioData apply(Edits e) {
        if (frames() == 0) {
            // Empty input yields empty output but still honors mono in the channel count.
            return new AudioData(new short[0], e.mono() ? 1 : channels, rate);
        }
        // from is clamped to [0, frames-1] and to to [from+1, frames], so at least one frame is
        // kept; at 44100 Hz, start 1.0 and end 2.0 give 44100 and 88200.
        int from = (int) Math.max(0, Math.min(frames() - 1, Math.round(e.start() * rate)));
        int to = (int) Math.max(from + 1, Math.min(frames(), Math.round(e.end() * rate)));
        int outChannels = e.mono() ? 1 : channels;
        int length = to - from;
        // Output length shrinks with speed: 44100 frames at speed 2 give 22050. A speed below 0.1
        // counts as 0.1 here only.
        int outFrames = Math.max(1, (int) Math.round(length / Math.max(0.1, e.speed())));

        float[] out = new float[outFrames * outChannels];
        for (int f = 0; f < outFrames; f++) {
            // Linear resampling covers speed changes and pitch moves with it.
            double src = from + f * e.speed();
            // Indices clamp to the last kept frame so interpolation never reads past the trim; t
            // is the fraction between i0 and i1.
            int i0 = Math.min(to - 1, (int) Math.floor(src));
            int i1 = Math.min(to - 1, i0 + 1);
            double t = src - Math.floor(src);
            // Reverse writes each resampled frame to the mirrored slot instead of reversing
            // afterwards.
            int target = e.reverse() ? outFrames - 1 - f : f;
            if (outChannels == 1 && channels > 1) {
                double sum = 0;
                for (int c = 0; c < channels; c++) {
                    sum += pcm[i0 * channels + c] * (1 - t) + pcm[i1 * channels + c] * t;
                }
                // The mono mixdown averages the interpolated channels.
                out[target] = (float) (sum / channels);
            } else {
                for (int c = 0; c < outChannels; c++) {
                    out[target * outChannels + c] = (float) (pcm[i0 * channels + c] * (1 - t)
                            + pcm[i1 * channels + c] * t);
                }
            }
        }

        double gain = e.gain();
        // Normalization multiplies on top of the user gain: a peak of 16000 doubles it.
        if (e.normalize()) {
            // Starting the peak at 1 avoids dividing by zero on silence.
            float peak = 1;
            for (float v : out) {
                peak = Math.max(peak, Math.abs(v));
            }
            gain *= 32000.0 / peak; // near-full level without clipping
        }
        // Fade lengths are counted in output frames at the original rate, so they apply after the
        // speed change.
        int fadeIn = (int) Math.round(e.fadeIn() * rate);
        int fadeOut = (int) Math.round(e.fadeOut() * rate);

        short[] result = new short[out.length];
        for (int f = 0; f < outFrames; f++) {
            double g = gain;
            if (fadeIn > 0 && f < fadeIn) {
                // Linear ramp starting from 0 at the first frame.
                g *= f / (double) fadeIn;
            }
            // With fadeOut 100 over 1000 frames, frames 901 to 999 get factors from 99/100 down to
            // 1/100.
            if (fadeOut > 0 && f > outFrames - fadeOut) {
                g *= (outFrames - f) / (double) fadeOut;
            }
            for (int c = 0; c < outChannels; c++) {
                int i = f * outChannels + c;
                // Rounds and clamps to the 16-bit range so gain and normalize cannot wrap around.
                result[i] = (short) Math.max(-32768, Math.min(32767, Math.round(out[i] * g)));
            }
        }
        return new AudioData(result, outChannels, rate);
    }

    /** Coarse amplitude peaks for drawing a waveform. */
    public float[] peaks(int columns) {
        float[] out = new float[Math.max(1, columns)];
        int frames = frames();
        if (frames == 0) {
            return out;
        }

        for (int col = 0; col < out.length; col++) {
            // Long math keeps col * frames from overflowing, and each column covers at least one
            // frame.
            int a = (int) ((long) col * frames / out.length);
            int b = (int) Math.max(a + 1, (long) (col + 1) * frames / out.length);
            // Samples about 64 frames per column: 10000 frames per column give step 156.
            int step = Math.max(1, (b - a) / 64);
            int peak = 0;
            for (int f = a; f < b; f += step) {
                for (int c = 0; c < channels; c++) {
                    peak = Math.max(peak, Math.abs(pcm[f * channels + c]));
                }
            }
            // Dividing by 32768 puts peaks in [0, 1]; -32768 maps to exactly 1.
            out[col] = peak / 32768f;
        }
        return out;
    }
}
