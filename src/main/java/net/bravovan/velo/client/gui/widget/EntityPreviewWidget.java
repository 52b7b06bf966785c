package net.bravovan.velo.client.gui.widget;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.bravovan.velo.client.cosmetics.wings.WingsPreview;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The player model on a stage, wearing what is equipped or previewed (the menu avatar). It sways
 * gently around a base angle ({@link #spin}); dragging turns it. A wings tag, when given, is
 * attached to the drawn model so the wing renderer shows that pair.
 */
@Environment(EnvType.CLIENT)
public final class EntityPreviewWidget extends class_339 {

    /** Draw the previews without armour (a Locker switch). */
    public static boolean hideArmor;

    private boolean stage = true;
    private float zoom = 1.0F;
    private float sway;
    private float baseYaw;
    private float dragYaw;
    private Supplier<WingsPreview.Tag> wings;
    private Supplier<class_2960> fallback;
    /**
     * Start of the sway clock, so the sway phase begins when the widget is created.
     */
    private final long born = System.nanoTime();

    public EntityPreviewWidget(int x, int y, int w, int h) {
        super(x, y, w, h, class_2561.method_43473());
    }

    /** No backdrop behind the model. */
    public EntityPreviewWidget noStage() {
        this.stage = false;
        return this;
    }

    /** Model size relative to the widget (1 fills its height). */
    public EntityPreviewWidget zoom(float zoom) {
        this.zoom = zoom;
        return this;
    }

    /** Sways {@code amplitude} degrees either side of {@code baseYaw} (0 faces the viewer). */
    public EntityPreviewWidget spin(float amplitude, float baseYaw) {
        this.sway = amplitude;
        this.baseYaw = baseYaw;
        return this;
    }

    public EntityPreviewWidget wings(Supplier<WingsPreview.Tag> wings) {
        this.wings = wings;
        return this;
    }

    /** A picture of the item shown behind the model (while the model's own art may still be loading). */
    public EntityPreviewWidget fallbackImage(Supplier<class_2960> image) {
        this.fallback = image;
        return this;
    }

    @Override
    protected void method_25349(class_11909 click, double dx, double dy) {
        // Turns 1.5 degrees per pixel dragged, so a 60-pixel drag turns the model 90 degrees. The
        // drag adds on top of the sway and is never reset.
        dragYaw += (float) dx * 1.5F;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        if (stage) {
            VeloDraw.fillRoundedGradient(context, x, y, w, h, 10, 0x14FFFFFF, 0x04FFFFFF);
            VeloDraw.fillCircle(context, x + w / 2.0F, y + h - 14, Math.min(w, h) * 0.28F, 0x22000000);
        }
        class_2960 picture = fallback == null ? null : fallback.get();
        if (picture != null) {
            // A third of the smaller side, drawn at 4:3. On a 180-pixel side the picture is 60 by
            // 45 pixels in the top-left corner.
            int size = Math.min(w, h) / 3;
            context.method_25302(class_10799.field_56883, picture, x + 6, y + 6, 0, 0, size, size * 3 / 4, size, size * 3 / 4,
                    size, size * 3 / 4);
        }
        float seconds = (System.nanoTime() - born) / 1.0E9F;
        // The sway repeats about every 7 seconds (2π / 0.9).
        float yaw = baseYaw + dragYaw + sway * (float) Math.sin(seconds * 0.9);
        // 0.42 of the widget height per block, times zoom. A 200-pixel widget at zoom 1 gives 84.
        int scale = Math.round(h * 0.42F * zoom);
        // Fetched every frame, so a changed preview shows at once.
        WingsPreview.Tag tag = wings == null ? null : wings.get();
        drawModel(context, x, y, x + w, y + h, scale, yaw, 0.0F, tag);
    }

    /** The menu avatar between (x1, y1) and (x2, y2), {@code scale} pixels per block, turned by {@code yaw}. */
    public static void drawDoll(class_332 context, int x1, int y1, int x2, int y2, int scale, float yaw, float headTilt) {
        drawModel(context, x1, y1, x2, y2, scale, yaw, headTilt, null);
    }

    private static void drawModel(class_332 context, int x1, int y1, int x2, int y2, int scale, float yaw, float tilt,
                                  WingsPreview.Tag tag) {
        class_10055 state = MenuAvatar.build();
        // Wings are attached to the freshly built state. drawDoll passes null, so the avatar there
        // wears no previewed pair.
        if (tag != null) WingsPreview.tag(state, tag);
        // The model stands on the bottom edge: half its height up from the centre.
        Vector3f translation = new Vector3f(0.0F, MenuAvatar.HEIGHT / 2.0F + 0.0625F, 0.0F);
        // The half-turn around Z puts the model upright on screen, where y grows downward.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI)
                .rotateX((float) Math.toRadians(tilt * 20.0F))
                .rotateY((float) Math.toRadians(180.0F - yaw));
        context.method_70861(state, scale, translation, rotation, null, x1, y1, x2, y2);
    }

    @Override
    protected void method_47399(class_6382 out) {
        out.method_37034(class_6381.field_33788, class_2561.method_43470("Player preview"));
    }
}
