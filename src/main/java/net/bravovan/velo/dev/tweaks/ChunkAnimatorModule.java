package net.bravovan.velo.dev.tweaks;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Patches Sodium's opaque terrain vertex shader so freshly built sections
 * glide into place and ease out over the configured duration.
 *
 *  * {@link #patch} edits the text of Sodium's `block_layer_opaque.vsh`.
 *  * {@link #tick} reloads resources once settings change, so Sodium
 *    recompiles its shaders with the new values.
 *
 * Guarded injection: if the anchor line or the needed uniforms are missing,
 * {@link #patch} returns the source untouched and the animation just doesn't
 * apply.
 */
@Environment(EnvType.CLIENT)
public final class ChunkAnimatorModule extends AbstractModule implements Configurable {

    private static final List<String> STYLES = List.of("From Below", "From Above");
    private static final List<String> SPEEDS = List.of("Fast", "Normal", "Slow");

    private static ChunkAnimatorModule instance;

    /** The exact line the lift is spliced in after. */
    private static final String ANCHOR = "vec3 position = _vert_position + translation;";

    /** The settings string {@link #patch} last baked a source for. */
    private static String built = "";

    private String style = "From Below";
    private String speed = "Normal";
    private double distance = 24.0;

    /** The settings the player last configured. */
    private String wanted = "";
    private int reloadIn = -1;
    /** Whether the Sodium shader has been patched at least once this session. */
    private static boolean shaderLoaded;

    public ChunkAnimatorModule() {
        super("chunk-animator", "Chunk Animator",
                "New chunks glide into place instead of popping in. Needs Sodium (comes with the launcher).",
                ModuleCategory.RENDERING, SafetyTag.COSMETIC_ONLY, false);
        instance = this;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) this::tick);
    }

    /**
     * Splices the lift in after the anchor line when the source declares a
     * section build-time source ({@code u_chunkFades} or
     * {@code u_SectionTimeInfo}) and {@code u_CurrentTime}; otherwise the
     * source is returned unchanged.
     */
    public static String patch(String path, String source) {
        ChunkAnimatorModule m = instance;
        if (m == null || !path.endsWith("blocks/block_layer_opaque.vsh")) return source;
        String settings = m.settings();
        // Recorded on every compile, even when the source is returned untouched, so tick will not
        // keep reloading for the same settings.
        built = settings;
        shaderLoaded = true;
        m.wanted = settings;
        boolean old08 = source.contains("u_chunkFades");
        // An empty key means the module is disabled, and the unmodified source is returned.
        if (settings.isEmpty()
                || !source.contains(ANCHOR)
                || !(old08 || source.contains("u_SectionTimeInfo"))
                || !source.contains("u_CurrentTime")) {
            return source;
        }
        float duration = switch (m.speed) {
            case "Fast" -> 450f;
            case "Slow" -> 1600f;
            default -> 900f;
        };
        // From Below starts the section lower (negative y) and lifts it up to rest.
        float offset = (float) (m.style.equals("From Above") ? m.distance : -m.distance);
        // Cubic ease-out from the offset back to rest over the duration.
        String lift = String.format(Locale.ROOT, """

                    // Velo Chunk Animator: sections Sodium fades in glide into place
                    {
                        %s
                        if (veloBuilt >= 0) {
                            float veloT = clamp(float(u_CurrentTime - veloBuilt) / %.1f, 0.0, 1.0);
                            position.y += pow(1.0 - veloT, 3.0) * %.2f;
                        }
                    }
                """,
                old08
                        ? "int veloBuilt = u_chunkFades[int(_draw_id) >> 2][int(_draw_id) & 3];"
                        : "int veloBuilt = texelFetch(u_SectionTimeInfo,"
                        + " int((u_RegionID * 256u) + uint(_draw_id))).r;",
                duration, offset);
        // replace acts on every occurrence of the anchor line; the lift goes directly after each
        // one.
        return source.replace(ANCHOR, ANCHOR + lift);
    }

    /** The shader-side code depends on these, so they feed the rebuild key. */
    private String settings() {
        // Distance is truncated to int here, the same whole-number form the slider stores.
        return !isEnabled() ? "" : style + "|" + speed + "|" + (int) distance;
    }

    private void tick(class_310 client) {
        // Without a world or a patched shader there is nothing to rebuild.
        String now = settings();
        if (client.field_1687 == null || !shaderLoaded) {
            wanted = now;
            reloadIn = -1;
            return;
        }
        if (!now.equals(wanted)) {
            wanted = now;
            // Wait for the settings to stay put before reloading.
            reloadIn = built.equals(now) ? -1 : 30;
        }
        // Back to the built settings: nothing pending.
        if (built.equals(now)) reloadIn = -1;
        // The countdown only runs while positive, and -1 means idle.
        if (reloadIn > 0 && --reloadIn == 0) {
            reloadIn = -1;
            client.method_1521();           // reloads resources so the shader is rebuilt
        }
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Style", STYLES, () -> style, v -> style = v),
                new ConfigField.ChoiceField("Speed", SPEEDS, () -> speed, v -> speed = v),
                new ConfigField.SliderField("Distance", 8, 64, () -> distance,
                        v -> distance = Math.round(v / 4.0) * 4L, v -> (int) Math.round(v) + " blocks"));
    }
}
