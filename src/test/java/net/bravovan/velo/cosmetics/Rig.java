package net.bravovan.velo.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import net.bravovan.velo.GameFixture;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_1299;
import net.minecraft.class_310;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;

/** The game around the cosmetics tests: a world with the local player, the player features, pictures. */
final class Rig {
    /**
     * Built once by features() and shared by every test.
     */
    private static List<class_3887<class_10055, class_591>> features;

    private Rig() {}

    /** Joined a world; the local player is in it with id 7. */
    static class_310 inWorld() {
        class_310 client = GameFixture.client();
        if (client.field_1724 == null) GameFixture.play("join");
        // Set on every call, so each test sees the same player id.
        client.field_1724.id = 7;
        return client;
    }

    /** The player features the client registered, made the way the game makes them for the player renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static synchronized List<class_3887<class_10055, class_591>> features() {
        // synchronized, so the features are built and registered only once.
        if (features == null) {
            Map<String, class_630> parts = new HashMap<>();
            // One empty part for each name the player model is built from.
            for (String p : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
                parts.put(p, new class_630(List.of(), new HashMap<>()));
            }
            class_922 renderer = new class_922<>(new class_591(new class_630(List.of(), parts)));
            List<class_3887<class_10055, class_591>> out = new ArrayList<>();
            // The registration callback hands over every feature the client adds for this
            // renderer; they are collected in order.
            LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6097, renderer,
                    f -> out.add((class_3887<class_10055, class_591>) f), new class_5617.class_5618());
            features = out;
        }
        return features;
    }

    /** Draws the local player's frame through one feature; what it submitted. */
    static List<class_11659.Submit> renderLocal(Class<?> feature) {
        class_310 client = inWorld();
        class_10055 state = new class_10055();
        state.field_53528 = client.field_1724.method_5628();
        class_11659 queue = new class_11659();
        for (class_3887<class_10055, class_591> f : features()) {
            // Only features of the asked type draw, so the submits belong to that feature alone.
            if (feature.isInstance(f)) f.method_4199(new class_4587(), queue, 0xF000F0, state, 0f, 0f);
        }
        return queue.submits;
    }

    /**
     * The velo-server replacement the network tests start on 127.0.0.1, with this client signed in
     * as "Me" (their helper, so every test in the run shares one server).
     */
    static net.bravovan.veloserver.VeloServer server() throws Exception {
        // VeloNet's up() and its server field are private, so they are reached by reflection;
        // every test then shares the one server.
        Class<?> net = Class.forName("net.bravovan.velo.network.VeloNet");
        java.lang.reflect.Method up = net.getDeclaredMethod("up");
        up.setAccessible(true);
        up.invoke(null);
        java.lang.reflect.Field server = net.getDeclaredField("server");
        server.setAccessible(true);
        return (net.bravovan.veloserver.VeloServer) server.get(null);
    }

    /** Takes a test's grant back (as the store owner would), so later tests see an unpaid account again. */
    static void revoke(net.bravovan.veloserver.VeloServer server, String item) throws Exception {
        // The account is made admin only for this request, and the role is dropped in the finally
        // block.
        server.setRoles(ME, true, null, false);
        try {
            com.google.gson.JsonObject body = new com.google.gson.JsonObject();
            body.addProperty("target", ME);
            body.addProperty("item", item);
            body.addProperty("grant", false);
            java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(server.url() + "/v1/admin/item"))
                            .header("Authorization", "Bearer " + net.bravovan.velo.client.network.VeloServerClient.sessionToken())
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            // Any status outside 2xx fails the test with the server's answer.
            if (r.statusCode() / 100 != 2) throw new AssertionError("revoke -> " + r.statusCode() + " " + r.body());
        } finally {
            server.setRoles(ME, false, null, false);
        }
        // The wallet is refreshed and awaited, so ownership checks after the revoke see the item
        // gone.
        boolean[] done = {false};
        net.bravovan.velo.client.network.StoreClient.refresh(true, () -> done[0] = true);
        await(() -> done[0] ? true : null);
    }

    /** The signed-in test account's dashless uuid. */
    static final String ME = "11111111222233334444555555555555";

    /** Runs the game's queued tasks until the value is there (at most 10 s). */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        // 200 tries of 50 ms give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            T v = value.get();
            if (v != null) return v;
            // Runs tasks posted to the game thread, so results delivered there can appear.
            class_310.method_1551().runTasks();
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static BufferedImage picture(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, argb);
        return image;
    }

    static Path png(int w, int h, int argb) throws Exception {
        Path file = Files.createTempFile("cloak", ".png");
        ImageIO.write(picture(w, h, argb), "png", file.toFile());
        return file;
    }

    /** An animated GIF of {@code frames} 64x32 frames; the mark makes each GIF different. */
    static byte[] gif(int frames, int mark) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage frame = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
                // The column changes per frame and the row per mark, so frames and GIFs differ;
                // mark % 32 keeps the row inside the 32-pixel height, and frames must stay at 64
                // or fewer.
                frame.setRGB(i, mark % 32, 0xFFFFFF);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        writer.dispose();
        return bytes.toByteArray();
    }
}
