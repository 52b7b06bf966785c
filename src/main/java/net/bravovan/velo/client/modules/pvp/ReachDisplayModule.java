/*
 * In the constructor, registers a world-render callback that does nothing unless the module is
 * enabled and a local player exists. The callback draws a ground ring around the player whose
 * radius is the attack range plus 0.30, coloured by whether another player is inside it. The ring
 * is drawn as 72 straight segments. Any segment whose midpoint is hidden behind another player's
 * box, as seen from the camera, is skipped. Separately, the HUD render shows the last hit's reach
 * from CombatTracker, and configFields() groups the options under three headers.
 */
package net.bravovan.velo.client.modules.pvp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.hud.HudPosition;
import net.bravovan.velo.client.hud.HudSample;
import net.bravovan.velo.client.modules.servertools.RadiusShapes;
import net.bravovan.velo.client.pvp.CombatTracker;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * A circle on the ground, centred on the player, whose radius is the attack range
 * plus half a player's width. It turns green when another player is within that
 * reach this tick. Optionally also shows the reach of the last hit as HUD text.
 */
@Environment(EnvType.CLIENT)
public final class ReachDisplayModule extends AbstractModule implements HudModule, Configurable {

    /** Distance from an entity's origin to its nearest hittable face. */
    private static final double HALF_PLAYER_WIDTH = 0.30;

    private final HudPosition position = new HudPosition(0.02f, 0.45f);

    // Only draw the circle while another player is close by.
    private boolean onlyNearPlayers = true;
    // Faint inner marker a configurable distance inside reach.
    private boolean showSpacing = false;
    /**
     * The inner ring is drawn at radius minus this inset, never below 0.5.
     */
    private double spacingInset = 0.4;
    private boolean showText = false;
    /**
     * Also the base colour of the spacing ring, which keeps its RGB and replaces the alpha.
     */
    private int idleColor = 0xD0FF3B3B;
    private int inReachColor = 0xFF6FE39A;
    private double lineWidth = 2.5;

    public ReachDisplayModule() {
        super("reach-display", "Reach Display",
                "A red circle on the ground showing exactly how far you can hit - green when someone is in reach.",
                ModuleCategory.PVP, SafetyTag.CHECK_SERVER_RULES, false);
        // Registered once per construction; the callback runs on every render, and renderWorld()
        // exits early when the module is disabled.
        WorldRenderEvents.BEFORE_DEBUG_RENDER.register(context -> renderWorld());
    }

    private void renderWorld() {
        if (!isEnabled()) {
            return;
        }
        class_1309 self = PvpCompat.localPlayer();
        if (self == null) {
            return;
        }
        // The ring is centred on the render position, while the distance checks below use the
        // entity coordinates from method_23317(), method_23318() and method_23321().
        double[] pos = PvpCompat.renderPos(self);
        // Reach is measured to the target's hitbox, so widen the attack range by
        // half a player's width.
        double radius = PvpCompat.attackRange() + HALF_PLAYER_WIDTH;
        boolean anyNear = false;
        boolean inReach = false;
        // One pass sets two flags: anyNear for anyone under 10 blocks horizontally, and inReach
        // for anyone inside the radius.
        for (class_1309 other : PvpCompat.otherPlayers()) {
            double dx = other.method_23317() - self.method_23317();
            double dz = other.method_23321() - self.method_23321();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            if (horizontal < 10) {
                anyNear = true;
            }
            // Example: with an attack range of 3 the radius is 3.3. A player at dx 3, dz 1 is
            // about 3.16 away, so with under 2.5 blocks of height difference it counts as in
            // reach.
            if (horizontal <= radius && Math.abs(other.method_23318() - self.method_23318()) < 2.5) {
                inReach = true;
            }
        }
        if (onlyNearPlayers && !anyNear) {
            return;
        }
        // Off the ground, groundBelow is asked to search with a limit of 12. A NaN result means no
        // ground was found, and the ring is skipped.
        double ground = PvpCompat.onGround(self) ? pos[1]
                : PvpCompat.groundBelow(pos[0], pos[1], pos[2], 12);
        if (Double.isNaN(ground)) {
            return;
        }
        // Hover a hair above the surface so the stroke doesn't z-fight the block.
        double y = ground + 0.02;
        int color = inReach ? inReachColor : idleColor;
        drawCircle(pos[0], y, pos[2], radius, color, (float) lineWidth);
        if (showSpacing) {
            // Example: a radius of 3.3 with the 0.4 inset gives 2.9. Both rings share the same y,
            // and the inner one is drawn at 60% of the line width.
            drawCircle(pos[0], y, pos[2], Math.max(0.5, radius - spacingInset),
                    (idleColor & 0x00FFFFFF) | 0x60000000, (float) lineWidth * 0.6f);
        }
    }

    private static void drawCircle(double cx, double y, double cz, double radius, int color, float width) {
        double[] camera = PvpCompat.cameraPos();
        List<class_1309> players = PvpCompat.otherPlayers();
        // 72 segments make each segment 5 degrees of arc.
        final int segments = 72;
        // Starts at angle 0. Because the loop ends at i == segments (angle 2π), the last segment
        // closes back on this point.
        double px = cx + radius;
        double pz = cz;
        for (int i = 1; i <= segments; i++) {
            double angle = 2 * Math.PI * i / segments;
            double nx = cx + radius * Math.cos(angle);
            double nz = cz + radius * Math.sin(angle);
            // Never draw across a solid player: cull segments whose midpoint sits
            // behind anyone occupying the line from the camera.
            double mx = (px + nx) / 2;
            double mz = (pz + nz) / 2;
            if (!hiddenBehindPlayer(camera, mx, y, mz, players)) {
                RadiusShapes.line(px, y, pz, nx, y, nz, color, width);
            }
            px = nx;
            pz = nz;
        }
    }

    /**
     * Returns true when the segment from the camera to the point crosses any player's box. The box
     * is padded by 0.05 on the sides and top, and only the first 98% of the segment is checked, so
     * the point's own surroundings do not count.
     */
    private static boolean hiddenBehindPlayer(double[] camera, double x, double y, double z, List<class_1309> players) {
        double dx = x - camera[0];
        double dy = y - camera[1];
        double dz = z - camera[2];
        for (class_1309 player : players) {
            class_238 box = player.method_5829();
            // Slab test for the camera->point segment against the player's box.
            double tMin = 0.0;
            double tMax = 0.98; // stop just short of the point
            // Each row holds the camera coordinate, the segment's direction on that axis, and the
            // padded box minimum and maximum. The bottom face is not padded.
            double[][] axes = {
                    {camera[0], dx, box.field_1323 - 0.05, box.field_1320 + 0.05},
                    {camera[1], dy, box.field_1322, box.field_1325 + 0.05},
                    {camera[2], dz, box.field_1321 - 0.05, box.field_1324 + 0.05}
            };
            boolean hit = true;
            for (double[] axis : axes) {
                // A direction this close to zero means the segment runs parallel to the slab, so
                // it can only hit if the camera already lies inside that slab.
                if (Math.abs(axis[1]) < 1e-9) {
                    if (axis[0] < axis[2] || axis[0] > axis[3]) {
                        hit = false;
                        break;
                    }
                } else {
                    // t1 and t2 are where the segment crosses the two slab faces. Intersecting
                    // those intervals across all axes leaves the part inside the box, and an empty
                    // interval (tMin > tMax) means no hit.
                    double t1 = (axis[2] - axis[0]) / axis[1];
                    double t2 = (axis[3] - axis[0]) / axis[1];
                    tMin = Math.max(tMin, Math.min(t1, t2));
                    tMax = Math.min(tMax, Math.max(t1, t2));
                    if (tMin > tMax) {
                        hit = false;
                        break;
                    }
                }
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HudPosition position() {
        return position;
    }

    @Override
    public void render(class_332 context, int x, int y, float tickDelta) {
        if (!showText && !HudSample.active()) {
            return;
        }
        class_310.method_1551();
        double reach = CombatTracker.lastReach();
        boolean editing = HudSample.active();
        // Outside HudSample mode, the text hides when no hit is recorded (negative reach) or when
        // more than 100 ticks have passed since the last hit.
        if ((reach < 0 || CombatTracker.ticksSinceHit() > 100) && !editing) {
            return;
        }
        // A negative reach is formatted as 2.87 instead, so the text never shows a negative value.
        String label = String.format(Locale.ROOT, "Reach %.2f", reach < 0 ? 2.87 : reach);
        VeloDraw.fillRounded(context, x, y, width(), height(), 6, 0x90101014);
        int textWidth = HudLook.measure(label);
        HudLook.draw(context, label, x + (width() - textWidth) / 2, y + 6, -1);
    }

    @Override
    public int width() {
        return 72;
    }

    @Override
    public int height() {
        // The height drops to 0 whenever the text would not be drawn.
        return (showText || HudSample.active()) ? 20 : 0;
    }

    @Override
    public List<ConfigField> configFields() {
        List<ConfigField> fields = new ArrayList<>();
        fields.add(new ConfigField.HeaderField("Reach Circle"));
        fields.add(new ConfigField.ToggleField("Only When Players Are Near", () -> onlyNearPlayers, v -> onlyNearPlayers = v));
        fields.add(new ConfigField.ColorField("Circle Color", () -> idleColor, v -> idleColor = v, true));
        fields.add(new ConfigField.ColorField("In Reach Color", () -> inReachColor, v -> inReachColor = v, true));
        // Rounds to halves: 2.3 becomes round(4.6) / 2 = 2.5.
        fields.add(new ConfigField.SliderField("Line Width", 1.0, 6.0, () -> lineWidth,
                v -> lineWidth = Math.round(v * 2) / 2.0, v -> String.format(Locale.ROOT, "%.1f", v)));
        fields.add(new ConfigField.HeaderField("Spacing Circle"));
        fields.add(new ConfigField.ToggleField("Show Spacing Circle", () -> showSpacing, v -> showSpacing = v));
        // Rounds to tenths, within 0.1 to 1.5 blocks.
        fields.add(new ConfigField.SliderField("Spacing Inside Reach", 0.1, 1.5, () -> spacingInset,
                v -> spacingInset = Math.round(v * 10) / 10.0, v -> String.format(Locale.ROOT, "%.1f blocks", v)));
        fields.add(new ConfigField.HeaderField("Last Hit"));
        fields.add(new ConfigField.ToggleField("Show Last Hit Reach", () -> showText, v -> showText = v));
        return fields;
    }
}
