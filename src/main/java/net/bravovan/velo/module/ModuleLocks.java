package net.bravovan.velo.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modules a server turned off: a locked module is off and stays off until unlockAll, which puts each back as it
 * was (or as the player set it meanwhile).
 */
public final class ModuleLocks {
    /** Locked module id -> the state it returns to on unlock. */
    private static final Map<String, Boolean> LOCKED = new LinkedHashMap<>();

    private ModuleLocks() {}

    /** The reason is the server's word for the lock; the caller shows it. */
    public static synchronized void lock(String id, String reason) {
        Module module = ModuleRegistry.get(id).orElse(null);
        // An unknown id is ignored, and a second lock keeps the state the first one recorded.
        if (module == null || LOCKED.containsKey(id)) return;
        boolean was = module.isEnabled();
        // Switched off before the id goes into LOCKED; otherwise holds would catch this call and
        // the module would stay on.
        module.setEnabled(false);
        LOCKED.put(id, was);
    }

    public static synchronized void unlockAll() {
        Map<String, Boolean> back = new LinkedHashMap<>(LOCKED);
        // Cleared before switching back, else holds would take each setEnabled as just another
        // wish.
        LOCKED.clear();
        back.forEach((id, enabled) -> ModuleRegistry.get(id).ifPresent(m -> m.setEnabled(enabled)));
    }

    /** True when the module is locked: a wish to switch it is remembered for unlock and not carried out. */
    static synchronized boolean holds(Module module, boolean enabled) {
        if (!LOCKED.containsKey(module.id())) return false;
        LOCKED.put(module.id(), enabled);
        return true;
    }
}
