package net.bravovan.velo.module;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/** The kinds of settings a module can expose. */
public sealed interface ConfigField permits ConfigField.SliderField, ConfigField.ToggleField,
        ConfigField.KeybindField, ConfigField.TextField, ConfigField.ChoiceField, ConfigField.ColorField,
        ConfigField.HeaderField, ConfigField.ActionButtonField, ConfigField.ChordKeybindField {

    /**
     * Every field kind carries a label. GuideSettings finds a field by its label.
     */
    String label();
    /** Numeric field within a min/max range. */
    record SliderField(String label, double min, double max, DoubleSupplier get, DoubleConsumer set, DoubleFunction<String> format) implements ConfigField {}

    /** Boolean on/off field. */
    record ToggleField(String label, BooleanSupplier get, Consumer<Boolean> set) implements ConfigField {}

    /** Field capturing a single key code. */
    record KeybindField(String label, Supplier<String> displayText, IntSupplier getKeyCode, IntConsumer onKeyCodeChosen) implements ConfigField {}

    /** String field with a placeholder. */
    record TextField(String label, String placeholder, Supplier<String> get, Consumer<String> set) implements ConfigField {}

    /** Field choosing one of a fixed set of options. */
    record ChoiceField(String label, List<String> options, Supplier<String> get, Consumer<String> set) implements ConfigField {}

    /** Field editing one ARGB color, optionally including alpha. */
    record ColorField(String label, IntSupplier get, IntConsumer set, boolean includeAlpha) implements ConfigField {}

    /** A label-only header for grouping fields. */
    record HeaderField(String label) implements ConfigField {}

    /** A button field which runs an action. */
    record ActionButtonField(String label, Runnable action) implements ConfigField {}

    /** Key field capturing a chord of several keys. */
    record ChordKeybindField(String label, Supplier<List<Integer>> get, Consumer<List<Integer>> set) implements ConfigField {}

}
