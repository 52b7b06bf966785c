package net.bravovan.velo.client.clips.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Small ffmpeg jobs on clips and videos: read a source's length/size/rate, cut a part, take a still. */
@Environment(EnvType.CLIENT)
public final class ClipTools {
    private ClipTools() {}

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern VIDEO = Pattern.compile("Video: .*?(\\d{2,5})x(\\d{2,5})");
    private static final Pattern FPS = Pattern.compile("([\\d.]+) (?:fps|tbr)");

    /** What a source holds: length in seconds (0 = unknown, a live stream), frame size and rate, and sound. */
    @Environment(EnvType.CLIENT)
    public record Info(double seconds, int width, int height, double fps, boolean audio) {}

    /** Reads a file or URL's stream info from ffmpeg's own description of its input. */
    public static Info probe(Path ffmpeg, String src) throws IOException {
        String text = run(List.of(ffmpeg.toString(), "-hide_banner", "-i", src), 30, false);
        double seconds = 0;
        Matcher d = DURATION.matcher(text);
        if (d.find()) {
            seconds = Integer.parseInt(d.group(1)) * 3600 + Integer.parseInt(d.group(2)) * 60 + Double.parseDouble(d.group(3));
        }
        int width = 0, height = 0;
        double fps = 0;
        for (String line : text.split("\n")) {
            if (!line.contains("Video:")) continue;
            Matcher v = VIDEO.matcher(line);
            if (v.find()) {
                width = Integer.parseInt(v.group(1));
                height = Integer.parseInt(v.group(2));
            }
            Matcher f = FPS.matcher(line);
            if (f.find()) fps = Double.parseDouble(f.group(1));
            break;
        }
        if (width == 0) throw new IOException("No video in " + src + lastLine(text));
        return new Info(seconds, width, height, fps, text.contains("Audio:"));
    }

    /** Seconds as ffmpeg takes them: "12.345". */
    public static String fmt(double seconds) {
        return String.format(Locale.ROOT, "%.3f", Math.max(0, seconds));
    }

    /** Cuts [from, to) of a clip into an H.264 MP4 (audio as AAC when there is any). */
    public static void trim(Path ffmpeg, Path in, Path out, double from, double to) throws IOException {
        run(List.of(ffmpeg.toString(), "-y", "-hide_banner", "-loglevel", "error", "-ss", fmt(from), "-i", in.toString(),
                "-t", fmt(to - from), "-c:v", "libx264", "-preset", "veryfast", "-crf", "20", "-pix_fmt", "yuv420p",
                "-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart", out.toString()), 600, true);
        if (!Files.isRegularFile(out)) throw new IOException("ffmpeg made no file");
    }

    /** One frame at {@code at} seconds as a JPEG. */
    public static void thumbnail(Path ffmpeg, Path video, double at, Path jpg) throws IOException {
        run(List.of(ffmpeg.toString(), "-y", "-hide_banner", "-loglevel", "error", "-ss", fmt(at), "-i", video.toString(),
                "-frames:v", "1", "-q:v", "3", jpg.toString()), 60, true);
    }

    /** Runs ffmpeg and returns what it printed; with mustSucceed a non-zero exit throws. */
    private static String run(List<String> command, int timeoutSeconds, boolean mustSucceed) throws IOException {
        Process process = new ProcessBuilder(new ArrayList<>(command)).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try {
                process.getInputStream().transferTo(buffer);
            } catch (IOException ignored) {
            }
        }, "ffmpeg-output");
        reader.setDaemon(true);
        reader.start();
        byte[] output;
        try {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("ffmpeg took too long");
            }
            reader.join();
            output = buffer.toByteArray();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
        String text = new String(output, StandardCharsets.UTF_8);
        if (mustSucceed && process.exitValue() != 0) throw new IOException("ffmpeg failed" + lastLine(text));
        return text;
    }

    private static String lastLine(String text) {
        String t = text.strip();
        return t.isEmpty() ? "" : ": " + t.substring(t.lastIndexOf('\n') + 1);
    }
}
