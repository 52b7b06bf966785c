package net.bravovan.velo.preview.guide;

import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.client.profile.VeloProfileStore;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleRegistry;

/** Reads and writes module settings for the guide, saving the profile when something changed. */
@Environment(EnvType.CLIENT)
final class GuideSettings {

    private GuideSettings() {}

    /**
     * An unknown id gives an empty Optional, and every reader then returns its fallback.
     */
    static Optional<net.bravovan.velo.module.Module> module(String id) { return ModuleRegistry.get(id); }

    /** Whether a module is enabled. */
    static boolean enabled(String id) {
        return module(id).map(net.bravovan.velo.module.Module::isEnabled).orElse(false);
    }

    /** Enables or disables a module and marks the change for saving. */
    static void setEnabled(String id, boolean on) {
        module(id).ifPresent(m -> {
            // Only a real change marks the settings dirty, so enabling an already-enabled module
            // does not cause a save.
            if (m.isEnabled() != on) {
                m.setEnabled(on);
                dirty = true;
            }
        });
    }

    /** The ConfigField editing one module setting, matched by label. */
    private static Optional<ConfigField> field(String id, String label) {
        Optional<net.bravovan.velo.module.Module> m = module(id);
        if (m.isEmpty() || !(m.get() instanceof Configurable configurable)) return Optional.empty();
        for (ConfigField f : configurable.configFields()) {
            // Only slider, toggle, choice and colour fields can be found. Every other kind has no
            // match, so it is never read or written here.
            String l = switch (f) {
                case ConfigField.SliderField s -> s.label();
                case ConfigField.ToggleField s -> s.label();
                case ConfigField.ChoiceField s -> s.label();
                case ConfigField.ColorField s -> s.label();
                default -> null;
            };
            // The first field whose label matches is returned. A duplicate label later in the list
            // is never reached.
            if (label.equals(l)) return Optional.of(f);
        }
        return Optional.empty();
    }

    /** Reads a numeric setting, or falls back to a value. */
    static double slider(String id, String label, double fallback) {
        return field(id, label).filter(f -> f instanceof ConfigField.SliderField)
                .map(f -> ((ConfigField.SliderField) f).get().getAsDouble()).orElse(fallback);
    }

    /** Sets a numeric setting, clamped to its range, and marks the change for saving. */
    static void setSlider(String id, String label, double value) {
        field(id, label).ifPresent(f -> {
            if (f instanceof ConfigField.SliderField s) {
                // For example, with a range of 0..1, writing 1.5 stores 1. Unlike setEnabled, this
                // marks the settings dirty even when the value is unchanged.
                s.set().accept(Math.max(s.min(), Math.min(s.max(), value)));
                dirty = true;
            }
        });
    }

    /** Reads a boolean setting. */
    static boolean toggle(String id, String label) {
        // A missing field or a wrong field kind reads as false.
        return field(id, label).filter(f -> f instanceof ConfigField.ToggleField)
                .map(f -> ((ConfigField.ToggleField) f).get().getAsBoolean()).orElse(false);
    }

    /** Sets a boolean setting and marks the change for saving. */
    static void setToggle(String id, String label, boolean value) {
        field(id, label).ifPresent(f -> {
            if (f instanceof ConfigField.ToggleField t) {
                t.set().accept(value);
                dirty = true;
            }
        });
    }

    /** Reads a choice setting, or falls back to a value. */
    static String choice(String id, String label, String fallback) {
        return field(id, label).filter(f -> f instanceof ConfigField.ChoiceField)
                .map(f -> ((ConfigField.ChoiceField) f).get().get()).orElse(fallback);
    }

    /** The options of a choice setting. */
    static List<String> choices(String id, String label) {
        return field(id, label).filter(f -> f instanceof ConfigField.ChoiceField)
                .map(f -> ((ConfigField.ChoiceField) f).options()).orElse(List.of());
    }

    /** Sets a choice setting and marks the change for saving. */
    static void setChoice(String id, String label, String value) {
        field(id, label).ifPresent(f -> {
            if (f instanceof ConfigField.ChoiceField c) {
                // The value is passed on without checking it against the choice options.
                c.set().accept(value);
                dirty = true;
            }
        });
    }

    /** Reads a color setting, or falls back to a value. */
    static int color(String id, String label, int fallback) {
        return field(id, label).filter(f -> f instanceof ConfigField.ColorField)
                .map(f -> ((ConfigField.ColorField) f).get().getAsInt()).orElse(fallback);
    }

    /** Sets a color setting and marks the change for saving. */
    static void setColor(String id, String label, int value) {
        field(id, label).ifPresent(f -> {
            if (f instanceof ConfigField.ColorField c) {
                c.set().accept(value);
                dirty = true;
            }
        });
    }

    /**
     * Shared by all setters. It is cleared only by saveIfChanged.
     */
    private static boolean dirty;

    /** Marks the settings as changed. */
    static void markDirty() { dirty = true; }

    /** Saves the active profile if anything changed */
    static void saveIfChanged() {
        if (dirty) {
            // The flag is cleared before saving, so a failed save is not retried until another
            // change marks it dirty again.
            dirty = false;
            VeloProfileStore.saveActive();
        }
    }


}
