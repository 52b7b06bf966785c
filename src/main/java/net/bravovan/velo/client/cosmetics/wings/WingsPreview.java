package net.bravovan.velo.client.cosmetics.wings;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Wing previews attached to render states. Weakly keyed, so nothing is retained
 * past the render state it describes.
 */
public final class WingsPreview {
    /** What the avatar is shown doing while previewing. */
    public enum Showcase {
        IDLE("Idle", new WingAnimator.Motion(0, 0, true, false, false, false, false)),
        WALK("Walk", new WingAnimator.Motion(0.24, 0, true, false, false, false, false)),
        FLY("Fly", new WingAnimator.Motion(0.30, 0, false, false, true, false, false)),
        GLIDE("Glide", new WingAnimator.Motion(0.90, -0.1, false, true, false, false, false)),
        SNEAK("Sneak", new WingAnimator.Motion(0, 0, true, false, false, true, false)),
        SWIM("Swim", new WingAnimator.Motion(0.10, 0, false, false, false, false, true));

        public final String label;
        public final WingAnimator.Motion motion;

        Showcase(String label, WingAnimator.Motion motion) {
            this.label = label;
            this.motion = motion;
        }
    }

    /** What's being previewed and how it's being shown. */
    public record Tag(WingsManager.Worn worn, Showcase showcase, int key) {}

    /**
     * The map is synchronized because render and UI code can tag and read from different threads.
     */
    private static final Map<Object, Tag> TAGS = Collections.synchronizedMap(new WeakHashMap<>());

    private WingsPreview() {}

    public static void tag(Object renderState, Tag tag) {
        TAGS.put(renderState, tag);
    }

    public static Tag get(Object renderState) {
        // The isEmpty check skips the synchronized lookup when no preview is active.
        return TAGS.isEmpty() ? null : TAGS.get(renderState);
    }
}
