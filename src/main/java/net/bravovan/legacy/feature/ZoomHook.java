package net.bravovan.legacy.feature;

/** Forwards a field-of-view value to the 1.8.9 "Zoom" module. */
public final class ZoomHook {
    private ZoomHook() {}

    /**
     * A static entry point, so the caller needs no module instance.
     */
    public static float fov(float fov) { return LegacyFeatures.Zoom.fov(fov); }
}
