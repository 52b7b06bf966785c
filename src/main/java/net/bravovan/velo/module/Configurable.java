package net.bravovan.velo.module;

import java.util.List;

/** A module with settings; profiles save and restore them by field label. */
public interface Configurable {

    List<ConfigField> configFields();

    /** Whether the field with this label is saved in profiles. */
    default boolean persistField(String label) { return true; }

    /** State outside the fields, saved as one string; null when there is none. */
    default String extraState() { return null; }

    /**
     * Gets back the string extraState gave; the default ignores it.
     */
    default void restoreExtraState(String state) {}
}
