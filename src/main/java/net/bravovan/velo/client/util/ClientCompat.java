package net.bravovan.velo.client.util;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1132;
import net.minecraft.class_155;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_425;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_746;

/**
 * One place for the game-state questions many features ask: the open screen, the server or world
 * you are in, the GUI scale, the camera, the inventory. Answers are null / false / empty when
 * there is no such thing right now.
 */
@Environment(EnvType.CLIENT)
public final class ClientCompat {

    private ClientCompat() {}

    public static class_437 currentScreen() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.field_1755;
    }

    /** The address of the multiplayer server you are on, or null. */
    public static String currentServerAddress() {
        class_642 entry = serverEntry();
        return entry == null ? null : entry.field_3761;
    }

    /** The name of the multiplayer server you are on, as in the server list, or null. */
    public static String currentServerName() {
        class_642 entry = serverEntry();
        return entry == null ? null : entry.field_3752;
    }

    /** The open singleplayer world's name, or null. */
    public static String singleplayerWorldName() {
        class_310 client = class_310.method_1551();
        class_1132 server = client == null ? null : client.method_1576();
        // Null when no integrated server is running.
        return server == null ? null : server.method_27728().method_150();
    }

    public static boolean isSingleplayer() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_1542();
    }

    public static boolean isRealm() {
        class_642 entry = serverEntry();
        return entry != null && entry.method_52811();
    }

    /** True while the resource-reload overlay is up. */
    public static boolean reloadingResources() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_18506() instanceof class_425;
    }

    public static int guiScale() {
        class_310 client = class_310.method_1551();
        // The scale factor is truncated to an int. Without a client, the scale is 1.
        return client == null ? 1 : (int) client.method_22683().method_4495();
    }

    public static String minecraftVersion() {
        return class_155.method_16673().comp_4025();
    }

    /** The dimension id ("minecraft:overworld"), or null with no world. */
    public static String dimensionId() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null) return null;
        return client.field_1687.method_27983().method_29177().toString();
    }

    /** Connects to a server from wherever you are; the label names it on the connect screen. */
    public static void joinServer(String address, String label) {
        class_310 client = class_310.method_1551();
        // A null label falls back to the address as the entry's name.
        class_642 info = new class_642(label == null ? address : label, address, class_642.class_8678.field_45611);
        class_412.method_36877(currentScreen(), client, class_639.method_2950(address), info, false, null);
    }

    /** The local player's inventory slots in order (hotbar first), or empty without a player. */
    public static List<class_1799> inventoryStacks() {
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null) return List.of();
        class_1661 inventory = player.method_31548();
        List<class_1799> out = new ArrayList<>();
        // Every slot up to the inventory's size, including empty stacks.
        for (int i = 0; i < inventory.method_5439(); i++) out.add(inventory.method_5438(i));
        return out;
    }

    /**
     * A world point in camera space: {right, up, -forward, focal}, where focal is
     * 1 / tan(fov / 2). A point in front of the camera has a negative third value.
     */
    public static float[] cameraView(double x, double y, double z) {
        class_310 client = class_310.method_1551();
        // This method expects a running client with a camera and has no null fallback.
        class_4184 camera = client.field_1773.method_19418();
        class_243 pos = camera.method_71156();
        double dx = x - pos.field_1352, dy = y - pos.field_1351, dz = z - pos.field_1350;
        double yaw = Math.toRadians(camera.method_19330());
        double pitch = Math.toRadians(camera.method_19329());
        // Forward at yaw 0 is +Z (south) and yaw turns clockwise; pitch is positive looking down.
        double fx = -Math.sin(yaw) * Math.cos(pitch), fy = -Math.sin(pitch), fz = Math.cos(yaw) * Math.cos(pitch);
        // Right is horizontal and perpendicular to forward. At yaw 0 it is (-1, 0, 0).
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        // up = right x forward
        double ux = -rz * fy, uy = rz * fx - rx * fz, uz = rx * fy;
        // The fov option is in degrees. For example, 70 gives a focal of 1 / tan(35°) ≈ 1.43.
        double fov = Math.toRadians(client.field_1690.method_41808().method_41753());
        // The third value is the negated forward distance, so points ahead come out negative.
        return new float[] {
                (float) (dx * rx + dz * rz),
                (float) (dx * ux + dy * uy + dz * uz),
                (float) -(dx * fx + dy * fy + dz * fz),
                (float) (1.0 / Math.tan(fov / 2.0))};
    }

    /**
     * Screen pixels {x, y, depth} for a {@link #cameraView} point on a w by h screen, or null when
     * the point is behind (or right at) the camera.
     */
    public static float[] project(float[] view, int w, int h) {
        if (view == null) return null;
        float depth = -view[2];
        // Points behind the camera or nearer than 0.05 ahead are dropped, which also keeps the
        // divisions away from zero.
        if (depth < 0.05F) return null;
        // Without a focal entry, 1 is used, which is a 90 degree view.
        float focal = view.length > 3 ? view[3] : 1.0F;
        // h is held to at least 1 so the division cannot be by zero.
        float aspect = w / (float) Math.max(1, h);
        // Example: w 800, h 600 and view (1, 0, -10, 1) give aspect 1.333 and sx = 400 * (1 + 1 /
        // 13.33) = 430, with sy = 300.
        float sx = w / 2.0F * (1.0F + view[0] * focal / (depth * aspect));
        // Minus, because screen y grows downward while view y grows upward.
        float sy = h / 2.0F * (1.0F - view[1] * focal / depth);
        return new float[] {sx, sy, depth};
    }

    private static class_642 serverEntry() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.method_1558();
    }
}
