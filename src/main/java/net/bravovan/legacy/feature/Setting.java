package net.bravovan.legacy.feature;

import java.util.Locale;

/**
 * A single user-tunable value on a {@link LegacyModule}: an on/off toggle or a
 * numeric slider. A module declares these in its constructor (registering them
 * via {@link LegacyModule#add}); {@link Modules} persists each setting's value
 * under its {@link #name}.
 */
public abstract class Setting {
    public final String name;

    /**
     * Package-private, so only Toggle and Slider can be settings.
     */
    Setting(String name) { this.name = name; }

    /** An on/off toggle. */
    public static final class Toggle extends Setting {
        public boolean value;
        public Toggle(String name, boolean value) { super(name); this.value = value; }
    }

    /** A bounded numeric slider, stepped in fixed increments. */
    public static final class Slider extends Setting {
        public final double min, max, step;
        public final String unit;
        public double value;

        public Slider(String name, double min, double max, double step, double value, String unit) {
            super(name);
            // The constructor value is not clamped or snapped; only set does that.
            this.min = min; this.max = max; this.step = step; this.value = value; this.unit = unit;
        }

        /** Set the value, clamped to [min,max] and snapped to the step grid. */
        public void set(double v) {
            double cl = Math.max(min, Math.min(max, v));
            // snap to the nearest step, then round to three decimals to drop
            // floating-point noise (no 0.8000000000000001)
            double s = Math.round(cl / step) * step;
            // A step of zero would make the division infinite or NaN; steps must be positive.
            value = Math.round(s * 1000.0) / 1000.0;
        }

        /** The value as the row should show it — whole numerals for whole-number
         *  sliders, one decimal place for stepped ones. */
        public String shown() {
            // Example: step 1 and value 254.6 show "255"; step 0.5 and value 2.5 with unit "x"
            // show "2.5x".
            return (step >= 1 ? String.valueOf((int) Math.round(value))
                    : String.format(Locale.ROOT, "%.1f", value)) + unit;
        }
    }
}
