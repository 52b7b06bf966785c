package net.bravovan.velo.module;

/** The base every module extends: its names, its category and its on/off state. */
public abstract class AbstractModule implements Module {
    private final String id;
    private final String displayName;
    private final String description;
    private final ModuleCategory category;
    private final SafetyTag safetyTag;
    private boolean enabled;
    /** onEnable has run since the module was last switched on; a module on by default starts without it. */
    private boolean running;

    protected AbstractModule(String id, String displayName, String description, ModuleCategory category,
                             SafetyTag safetyTag, boolean enabledByDefault) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.category = category;
        this.safetyTag = safetyTag;
        this.enabled = enabledByDefault;
    }

    @Override public String id() { return id; }
    @Override public String displayName() { return displayName; }
    @Override public String description() { return description; }
    @Override public ModuleCategory category() { return category; }
    public SafetyTag safetyTag() { return safetyTag; }
    @Override public boolean isEnabled() { return enabled; }

    /**
     * Runs onEnable/onDisable on a change, and onEnable for a module on by default that has not run it yet. A module
     * ModuleLocks holds stays off; the wish is kept for unlock.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // A repeat off always returns; a repeat on returns only once onEnable has run, so a module
        // on by default still gets its first onEnable.
        if (ModuleLocks.holds(this, enabled)) return;
        if (this.enabled == enabled && (running || !enabled)) return;
        // Both flags are set before the hook, so a call with the same value from inside onEnable
        // or onDisable returns at once.
        this.enabled = running = enabled;
        if (enabled) onEnable(); else onDisable();
    }
}
