/*
 * Snapshots module state into plain maps keyed by module id and pushes such maps back into the
 * live registry. captureAll walks ModuleRegistry in order, storing each module's enabled flag and
 * the current value of every persisted config field under its label, then appends the META_ID
 * entry. applyAll first runs migrate, which chains the HUD-look cleanup, the opt-in reset and the
 * CPS-counter merge, then copies type-matching values into each registered module.
 * currentKeyFormat is written during capture, while keyConverter is used only during apply.
 */
package net.bravovan.velo.profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

/** Bridge between on-disk profile data and the live module registry. On save,
 *  every module's enabled state plus its supported {@link ConfigField}s are
 *  snapshotted; on load, those values are pushed back into the registry. */
public final class ModuleStateStore {

    /** Pseudo-entry storing client-level settings: the keybind format and
     *  the migration markers. */
    public static final String META_ID = "_velo";
    /**
     * Keys inside the META_ID entry; a load skips a migration once its marker maps to any non-null
     * value, and a profile with no META_ID entry runs both.
     */
    private static final String KEY_FORMAT = "Key format";
    private static final String HUD_LOOK = "HUD look";
    private static final String OPT_IN_RESET = "Opt-in 1.5";

    /** Format tag written alongside saved keybinds. */
    public static String currentKeyFormat = "glfw";
    /** Converts a stored key code from the given format; identity by default. */
    public static BiFunction<String, Integer, Integer> keyConverter = (format, code) -> code;

    /**
     * Saved state for one id: the enabled flag plus a map from field label to its captured value.
     */
    public record ModuleSnapshot(boolean enabled, Map<String, Object> fields) {}

    private ModuleStateStore() {}

    /**
     * Output order follows the registry because of LinkedHashMap; field types not matched below
     * are left out, and the enabled flag is stored even for modules that are not Configurable.
     */
    public static Map<String, ModuleSnapshot> captureAll() {
        Map<String, ModuleSnapshot> out = new LinkedHashMap<>();
        for (Module module : ModuleRegistry.all()) {
            Map<String, Object> fields = new LinkedHashMap<>();
            if (module instanceof Configurable configurable) {
                for (ConfigField field : configurable.configFields()) {
                    if (!configurable.persistField(field.label())) continue;
                    if (field instanceof ConfigField.SliderField slider) {
                        fields.put(slider.label(), slider.get().getAsDouble());
                    } else if (field instanceof ConfigField.ToggleField toggle) {
                        fields.put(toggle.label(), toggle.get().getAsBoolean());
                    } else if (field instanceof ConfigField.TextField text) {
                        fields.put(text.label(), text.get().get());
                    } else if (field instanceof ConfigField.ChoiceField choice) {
                        fields.put(choice.label(), choice.get().get());
                    } else if (field instanceof ConfigField.ColorField color) {
                        fields.put(color.label(), color.get().getAsInt());
                    } else if (field instanceof ConfigField.ChordKeybindField chord) {
                        fields.put(chord.label(), chord.get().get());
                    } else if (field instanceof ConfigField.KeybindField keybind) {
                        // Keybinds are stored as raw codes; applyAll runs them back through
                        // keyConverter using the format saved in META_ID.
                        fields.put(keybind.label(), keybind.getKeyCode().getAsInt());
                    }
                }
                // A null result writes nothing under the reserved key, so applyAll later skips
                // restoreExtraState for that module.
                String extra = configurable.extraState();
                if (extra != null) fields.put(EXTRA_STATE, extra);
            }
            out.put(module.id(), new ModuleSnapshot(module.isEnabled(), fields));
        }
        // Written after every module, so each save carries the key format and both migration
        // markers, which stops migrateHudLook and migrateOptIn from running again on the next
        // load.
        out.put(META_ID, new ModuleSnapshot(false, Map.of(
                KEY_FORMAT, currentKeyFormat, HUD_LOOK, "0.9.8",
                OPT_IN_RESET, true)));
        return out;
    }

    /** Migrations over decoded snapshots. The HUD-look cleanup and the
     *  opt-in reset are skipped once {@link #META_ID} carries their markers. */
    static Map<String, ModuleSnapshot> migrate(Map<String, ModuleSnapshot> raw) {
        Map<String, ModuleSnapshot> snapshot = migrateHudLook(raw);
        snapshot = migrateOptIn(snapshot);
        // An enabled CPS counter becomes Mouse Buttons in text style.
        ModuleSnapshot cps = snapshot.get("cps-counter");
        ModuleSnapshot mouse = snapshot.get("mouse-buttons");
        // Example: an enabled cps-counter with a disabled mouse-buttons holding {Size=2} yields an
        // enabled mouse-buttons with {Size=2, Style=Text} and no cps-counter entry, so applyAll
        // leaves the counter module untouched.
        if (cps != null && cps.enabled() && (mouse == null || !mouse.enabled())) {
            var out = new LinkedHashMap<>(snapshot);
            Map<String, Object> merged = new LinkedHashMap<>(mouse == null ? Map.of() : mouse.fields());
            merged.put("Style", "Text");
            out.put("mouse-buttons", new ModuleSnapshot(true, merged));
            out.remove("cps-counter");
            return out;
        }
        return snapshot;
    }

    static Map<String, ModuleSnapshot> migrateHudLook(Map<String, ModuleSnapshot> raw) {
        ModuleSnapshot meta = raw.get(META_ID);
        if (meta != null && meta.fields().get(HUD_LOOK) != null) return raw;
        Map<String, ModuleSnapshot> out = new LinkedHashMap<>(raw);
        for (var entry : raw.entrySet()) {
            Map<String, Object> fields = entry.getValue().fields();
            // Example: fields {Show Background=true, Background="Box"} keep only Background, while
            // {Background="Box"} alone is skipped because the style string is not a Boolean.
            if (!fields.containsKey("Show Background")
                    && !(fields.containsKey("Background")
                            && fields.get("Background") instanceof Boolean)) continue;
            Map<String, Object> cleaned = new LinkedHashMap<>(fields);
            cleaned.remove("Show Background");
            // Only the old toggle — the new style choice strings carry over.
            if (cleaned.get("Background") instanceof Boolean) cleaned.remove("Background");
            out.put(entry.getKey(), new ModuleSnapshot(entry.getValue().enabled(), cleaned));
        }
        return out;
    }

    /** Switches Anti Farm Lag off once for profiles saved without the
     *  opt-in marker. */
    static Map<String, ModuleSnapshot> migrateOptIn(Map<String, ModuleSnapshot> raw) {
        ModuleSnapshot meta = raw.get(META_ID);
        // Only an enabled anti-farm-lag entry is rewritten; its fields are kept and just the flag
        // is forced false.
        if (meta != null && meta.fields().get(OPT_IN_RESET) != null) return raw;
        ModuleSnapshot slowMode = raw.get("anti-farm-lag");
        if (slowMode != null && slowMode.enabled()) {
            var out = new LinkedHashMap<>(raw);
            out.put("anti-farm-lag", new ModuleSnapshot(false, slowMode.fields()));
            return out;
        }
        return raw;
    }

    /**
     * Registered modules missing from the snapshot keep their current state, and saved ids without
     * a registered module are never applied.
     */
    public static void applyAll(Map<String, ModuleSnapshot> rawSnapshot) {
        Map<String, ModuleSnapshot> snapshot = migrate(rawSnapshot);
        ModuleSnapshot meta = snapshot.get(META_ID);
        // Falls back to glfw when META_ID is absent or its key format is not a String.
        String fieldFormat = meta != null && meta.fields().get(KEY_FORMAT) instanceof String s ? s : "glfw";
        for (Module module : ModuleRegistry.all()) {
            ModuleSnapshot saved = snapshot.get(module.id());
            if (saved == null) continue;
            if (module instanceof Configurable configurable) {
                for (ConfigField field : configurable.configFields()) {
                    if (!configurable.persistField(field.label())) continue;
                    Object value = saved.fields().get(field.label());
                    // Second lookup for renamed labels: a field labelled Cloak Color also tries a
                    // saved Cape Color, while a label without Cloak simply repeats the first
                    // lookup.
                    if (value == null) value = saved.fields().get(field.label().replace("Cloak", "Cape")); // profile migration
                    if (value == null) continue;
                    // Each branch needs both the field type and the value type to match, so a
                    // mismatched value is skipped silently; any Number is accepted, so a whole
                    // number still sets a slider or color.
                    if (field instanceof ConfigField.SliderField slider && value instanceof Number number) {
                        slider.set().accept(number.doubleValue());
                    } else if (field instanceof ConfigField.ToggleField toggle && value instanceof Boolean bool) {
                        toggle.set().accept(bool);
                    } else if (field instanceof ConfigField.TextField text && value instanceof String s) {
                        text.set().accept(s);
                    } else if (field instanceof ConfigField.ChoiceField choice && value instanceof String s) {
                        choice.set().accept(s);
                    } else if (field instanceof ConfigField.ColorField color && value instanceof Number n) {
                        color.set().accept(n.intValue());
                    } else if (field instanceof ConfigField.KeybindField keybind && value instanceof Number n) {
                        int converted = keyConverter.apply(fieldFormat, n.intValue());
                        keybind.onKeyCodeChosen().accept(converted);
                    } else if (field instanceof ConfigField.ChordKeybindField chord && value instanceof List<?> list) {
                        List<Integer> codes = new ArrayList<>();
                        for (Object element : list) {
                            // Non-numeric elements are dropped, so a chord with some bad entries
                            // still applies its numeric keys.
                            if (element instanceof Number n) codes.add(keyConverter.apply(fieldFormat, n.intValue()));
                        }
                        chord.set().accept(codes);
                    }
                }
            }
            // Extra state is restored after the regular fields, and the enabled flag is applied
            // last, so a module switched on already holds its loaded settings.
            if (module instanceof Configurable configurable
                    && saved.fields().get(EXTRA_STATE) instanceof String extra) {
                configurable.restoreExtraState(extra);
            }
            // Modules can opt out of having their saved enabled state restored.
            if (module.restoreEnabledStateOnLoad()) module.setEnabled(saved.enabled());
        }
    }

    /** Reserved field key for {@link Configurable#extraState()}. */
    private static final String EXTRA_STATE = "__extra";
}
