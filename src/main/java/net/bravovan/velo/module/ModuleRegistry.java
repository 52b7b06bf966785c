package net.bravovan.velo.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Every module, one per id, in registration order. */
public final class ModuleRegistry {
    private static final Map<String, Module> MODULES = new LinkedHashMap<>();

    private ModuleRegistry() {}

    /** A second module with an id already taken is refused, so the first keeps the id. */
    public static synchronized void register(Module module) {
        if (MODULES.putIfAbsent(module.id(), module) != null) {
            net.bravovan.velo.BravoVan.LOGGER.warn("Module id {} is taken; {} not registered", module.id(), module.getClass().getName());
        }
    }

    public static synchronized List<Module> all() {
        // A copy, so later registrations don't change a list already handed out, and callers can't
        // change it.
        return Collections.unmodifiableList(new ArrayList<>(MODULES.values()));
    }

    public static synchronized Optional<Module> get(String id) {
        // An unknown id gives an empty Optional, never null.
        return Optional.ofNullable(MODULES.get(id));
    }
}
