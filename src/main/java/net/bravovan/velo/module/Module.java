package net.bravovan.velo.module;

/** A feature the player can switch on and off from the menu. */
public interface Module {

    String id();

    String displayName();

    String description();

    ModuleCategory category();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Whether loading a profile may switch this module on or off. */
    default boolean restoreEnabledStateOnLoad() { return true; }

    /** Shown with a beta mark in the menu. */
    default boolean beta() { return false; }

    /** Shown with a "new" mark in the menu. */
    default boolean isNew() { return false; }

    /**
     * AbstractModule.setEnabled calls these after both of its state flags have changed; both do
     * nothing by default.
     */
    default void onEnable() {}

    default void onDisable() {}
}
