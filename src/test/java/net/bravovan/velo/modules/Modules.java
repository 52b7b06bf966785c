/*
 * Test helper that reaches registered modules after making sure the game fixture has started. It
 * changes a module's setting by finding the field with the matching label and feeding the value to
 * that field's setter.
 */
package net.bravovan.velo.modules;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

/** Reaches the modules the start registered, as the menu does: by id, settings by label. */
final class Modules {
    private Modules() {}

    static Module get(String id) {
        GameFixture.start();
        // An unknown id fails the test at once with the id named, rather than leaving an empty
        // Optional to surface later.
        return ModuleRegistry.get(id).orElseThrow(() -> new AssertionError("module " + id + " not registered"));
    }

    /** Sets a setting the way the settings screen does. */
    static void set(Module module, String label, Object value) {
        for (ConfigField field : ((Configurable) module).configFields()) {
            if (!field.label().equals(label)) continue;
            // The value is cast to the type each field kind takes, so a wrong type for a label
            // throws ClassCastException; sliders accept any Number.
            switch (field) {
                case ConfigField.ToggleField t -> t.set().accept((Boolean) value);
                case ConfigField.SliderField s -> s.set().accept(((Number) value).doubleValue());
                case ConfigField.ChoiceField c -> c.set().accept((String) value);
                case ConfigField.TextField t -> t.set().accept((String) value);
                default -> throw new AssertionError("no settable field " + label);
            }
            // Only the first field with a matching label is set.
            return;
        }
        throw new AssertionError(module.id() + " has no setting " + label);
    }
}
