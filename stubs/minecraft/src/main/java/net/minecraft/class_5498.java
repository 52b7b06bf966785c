// Stand-in for the host game's net.minecraft.class_5498 (Perspective): only what the client code names; no game logic.
package net.minecraft;

public enum class_5498 {
    /** FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT */
    field_26664, field_26665, field_26666;

    /** isFirstPerson() */
    public boolean method_31034() { return this == field_26664; }
}
