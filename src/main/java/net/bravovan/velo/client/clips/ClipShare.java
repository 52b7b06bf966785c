package net.bravovan.velo.client.clips;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * Turns a finished clip into a shareable web link.
 *
 * <p>The clip is compressed before upload. Plus users can share up to the last 2 minutes of a
 * clip, everyone else up to the last minute.
 */
public final class ClipShare {

    /** Plus: the last 2 minutes of a replay. */
    private static final double SHARE_MAX_SECONDS_PLUS = 120;

    /** Free: at most the last 60 s of a clip. */
    private static final double SHARE_MAX_SECONDS_FREE = 60;

    private ClipShare() {}

    /** The live link for this clip, or null if it was never shared (or the link expired). */
    public static String sharedUrl(JsonObject meta) {
        // A link whose expiry is missing or zero counts as never expiring.
        if (meta == null || !meta.has("shareUrl")) return null;
        long exp = meta.has("shareExpires") ? meta.get("shareExpires").getAsLong() : 0;
        // Expiry is compared in epoch milliseconds against the local clock.
        return exp > 0 && exp < System.currentTimeMillis() ? null : meta.get("shareUrl").getAsString();
    }

    /** Compress if needed and upload. {@code progress} reports each step; {@code done} runs on
     *  the client thread with the link (copied to the clipboard), or null on failure. */
    public static void share(java.nio.file.Path clip, JsonObject meta,
                             java.util.function.Consumer<String> progress,
                             java.util.function.Consumer<String> done) {
        share(clip, meta, -1, -1, progress, done);
    }

    /**
     * Trim (when {@code trimFrom / trimTo} are set) and upload in one go: the trimmed slice is cut
     * out into a temporary file first, then compressed and uploaded. The local clip is not changed.
     */
    public static void share(java.nio.file.Path clip, JsonObject meta, double trimFrom, double trimTo,
                             java.util.function.Consumer<String> progress,
                             java.util.function.Consumer<String> done) {
        // All the work runs on a virtual thread so FFmpeg, compression and upload never block the
        // client thread.
        Thread.ofVirtual().name("velo-clip-share").start(() -> {
            String url = null;
            java.nio.file.Path small = null;
            java.nio.file.Path trimmedFile = null;
            // Trimming applies only when trimFrom is zero or more and trimTo is greater than it;
            // the -1, -1 overload always skips it.
            boolean trimming = trimFrom >= 0 && trimTo > trimFrom;
            try {
                boolean plus = net.bravovan.velo.client.namestyle.NameStyles.plus();
                double maxSeconds = plus ? SHARE_MAX_SECONDS_PLUS : SHARE_MAX_SECONDS_FREE;

                // Download FFmpeg first if it isn't there yet.
                if (FfmpegTool.binary() == null) {
                    say(progress, "Getting the video tools (once)...");
                    java.util.concurrent.CompletableFuture<String> got = new java.util.concurrent.CompletableFuture<>();
                    FfmpegTool.ensure(got::complete);
                    // Waits up to 10 minutes for the download; a timeout throws and ends up in the
                    // "Couldn't share" message.
                    String err = got.get(10, TimeUnit.MINUTES);
                    if (err != null || FfmpegTool.binary() == null) {
                        throw new java.io.IOException(err != null ? err : "Couldn't get FFmpeg");
                    }
                }

                java.nio.file.Path clips = net.bravovan.velo.client.clips.ClipRecorder.clipsDir();
                java.nio.file.Path tmpDir = clips.resolve(".share");
                java.nio.file.Files.createDirectories(tmpDir);

                java.nio.file.Path shareFrom = clip;
                // Without a "seconds" entry the span is 0, so no tail limit applies and the whole
                // clip is compressed.
                double span = meta != null && meta.has("seconds") ? meta.get("seconds").getAsDouble() : 0;
                if (trimming) {
                    say(progress, "Cutting the trimmed part...");
                    // Trim, share and thumbnail files share a base name with .avi or .mp4 removed,
                    // e.g. "fight.avi" gives "fight.part.mp4".
                    trimmedFile = tmpDir.resolve(clip.getFileName().toString()
                            .replaceFirst("\\.(avi|mp4)$", "") + ".part.mp4");
                    net.bravovan.velo.client.clips.core.ClipTools.trim(
                            FfmpegTool.binary(), clip, trimmedFile, trimFrom, trimTo);
                    shareFrom = trimmedFile;
                    span = trimTo - trimFrom;
                }

                // Longer than allowed? Keep only its tail. A clip within the limit is left whole.
                double tailSeconds = span > maxSeconds ? maxSeconds : 0;

                say(progress, tailSeconds > 0
                        ? (plus ? "Compressing the last 2 minutes..." : "Compressing the last minute...")
                        : "Compressing...");
                small = tmpDir.resolve(clip.getFileName().toString()
                        .replaceFirst("\\.(avi|mp4)$", "") + ".share.mp4");
                net.bravovan.velo.client.clips.ProClipRecorder.compressForSharing(shareFrom, small, tailSeconds, plus);

                say(progress, String.format(java.util.Locale.ROOT, "Uploading %.1f MB...",
                        java.nio.file.Files.size(small) / 1024.0 / 1024.0));
                // The server is sent the duration actually uploaded: the tail length, or else the
                // full span.
                JsonObject res = upload(small, meta, tailSeconds > 0 ? tailSeconds : span);
                url = res.get("url").getAsString();
                long expiresAt = res.has("expiresAt") ? res.get("expiresAt").getAsLong() : 0;

                // Also send the saved preview frame so the watch page can show a thumbnail.
                java.nio.file.Path thumb = clip.resolveSibling(
                        clip.getFileName().toString().replaceFirst("\\.(avi|mp4)$", "") + ".jpg");
                // The thumbnail is sent only when under 1 MiB, and a failure there never fails the
                // share.
                if (java.nio.file.Files.exists(thumb) && java.nio.file.Files.size(thumb) < 1_048_576) {
                    try {
                        send(request("/v1/clips/thumb?id=" + res.get("id").getAsString())
                                .header("Content-Type", "image/jpeg")
                                .POST(java.net.http.HttpRequest.BodyPublishers.ofFile(thumb))
                                .build());
                    } catch (Exception ignored) {
                        // the thumbnail is optional
                    }
                }

                // Remember the link in the clip's metadata file; a trimmed share isn't the whole
                // clip, so it isn't remembered.
                if (!trimming) remember(clip, url, expiresAt);
                // Days are rounded from the expiry the server reports; without one the message
                // assumes 60 days.
                int days = expiresAt > 0
                        ? (int) Math.round((expiresAt - System.currentTimeMillis()) / 86_400_000.0)
                        : 60;
                say(progress, "Link copied \u00b7 online for " + days + " days, then deleted");
            } catch (Exception e) {
                say(progress, "Couldn't share: " + e.getMessage());
            } finally {
                // The compressed copies are disposable; the recording on disk is untouched.
                for (java.nio.file.Path p : new java.nio.file.Path[]{small, trimmedFile}) {
                    if (p != null) {
                        try {
                            java.nio.file.Files.deleteIfExists(p);
                        } catch (java.io.IOException ignored) {
                            // temp cleanup is best-effort
                        }
                    }
                }
            }
            // The lambda needs an effectively final copy of url. done runs once on the client
            // thread, with null after any failure.
            String result = url;
            net.minecraft.class_310.method_1551().execute(() -> {
                if (result != null) net.minecraft.class_310.method_1551().field_1774.method_1455(result);
                done.accept(result);
            });
        });
    }

    private static void say(java.util.function.Consumer<String> progress, String text) {
        // Progress callbacks are always posted to the client thread, never called from the worker.
        net.minecraft.class_310.method_1551().execute(() -> progress.accept(text));
    }

    private static java.net.http.HttpRequest.Builder request(String path) {
        String base = net.bravovan.velo.client.network.VeloServerClient.serverBaseUrl();
        String token = net.bravovan.velo.client.network.VeloServerClient.sessionToken();
        // Throws before any request is built if there is no server address or session yet; the
        // caller's catch turns this into a progress message.
        if (base == null || token == null) throw new IllegalStateException("Not connected to the Vayxo Network yet");
        return java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + path))
                .timeout(java.time.Duration.ofMinutes(15))
                .header("Authorization", "Bearer " + token);
    }

    private static String send(java.net.http.HttpRequest req) throws Exception {
        java.net.http.HttpResponse<String> r = net.bravovan.velo.client.network.VeloServerClient.HTTP
                .send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
        // Any status outside 2xx becomes an IOException carrying the server's "error" text when
        // the body is JSON, or "HTTP <code>" when it isn't.
        if (r.statusCode() / 100 != 2) {
            String msg = "HTTP " + r.statusCode();
            try {
                msg = com.google.gson.JsonParser.parseString(r.body()).getAsJsonObject().get("error").getAsString();
            } catch (Exception ignored) {
                // non-JSON error pages keep the plain code
            }
            throw new java.io.IOException(msg);
        }
        return r.body();
    }

    private static JsonObject upload(java.nio.file.Path file, JsonObject meta, double seconds) throws Exception {
        StringBuilder qs = new StringBuilder("?seconds=").append(seconds);
        if (meta != null) {
            // Pass along the clip's metadata; the title tells the fight's outcome and opponent.
            for (String key : new String[]{"width", "height", "fps", "trigger"}) {
                if (meta.has(key)) {
                    qs.append('&').append(key).append('=').append(java.net.URLEncoder.encode(
                            meta.get(key).getAsString(), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
            if (meta.has("recap")) {
                JsonObject recap = meta.getAsJsonObject("recap");
                String outcome = recap.has("outcome") ? recap.get("outcome").getAsString() : "";
                String opp = recap.has("opponent") && !recap.get("opponent").isJsonNull()
                        ? recap.get("opponent").getAsString() : null;
                if (opp != null) {
                    // An opponent is required for a title; any outcome other than WON or LOST
                    // reads "Fight vs".
                    String title = (outcome.equals("WON") ? "Won vs "
                            : outcome.equals("LOST") ? "Lost vs " : "Fight vs ") + opp;
                    qs.append("&title=").append(java.net.URLEncoder.encode(
                            title, java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        String body = send(request("/v1/clips/upload" + qs)
                .header("Content-Type", "video/mp4")
                .POST(java.net.http.HttpRequest.BodyPublishers.ofFile(file))
                .build());
        return com.google.gson.JsonParser.parseString(body).getAsJsonObject();
    }

    // ---- local memory of shared links -------------------------------------------------------

    private static void remember(java.nio.file.Path clip, String url, long expiresAt) {
        java.nio.file.Path meta = clip.resolveSibling(
                clip.getFileName().toString().replaceFirst("\\.(avi|mp4)$", "") + ".json");
        try {
            // Existing metadata is read and extended so its other fields are kept; a parse error
            // drops the update silently.
            JsonObject m = java.nio.file.Files.exists(meta)
                    ? com.google.gson.JsonParser.parseString(
                            java.nio.file.Files.readString(meta, java.nio.charset.StandardCharsets.UTF_8))
                            .getAsJsonObject()
                    : new JsonObject();
            m.addProperty("shareUrl", url);
            // A link without expiry leaves any earlier shareExpires in place.
            if (expiresAt > 0) m.addProperty("shareExpires", expiresAt);
            java.nio.file.Files.writeString(meta, m.toString(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // remembering the link is best-effort
        }
    }

}
