// Stand-in for the host game's net.minecraft.class_1299: only what the client code names; no game logic.
package net.minecraft;

public class class_1299<T> {
    /** The other entity types the code compares with. */
    public static final class_1299<class_1297> field_6131 = new class_1299<>();
    public static final class_1299<class_1297> field_6043 = new class_1299<>();
    public static final class_1299<class_1297> field_28401 = new class_1299<>();
    public static final class_1299<class_1297> field_6120 = new class_1299<>();
    public static final class_1299<class_1542> field_6052 = new class_1299<>();
    public static final class_1299<class_1297> field_6044 = new class_1299<>();
    /** PLAYER */
    public static final class_1299<class_1657> field_6097 = new class_1299<>();

    /** The spawn group: stored, set by the launcher or a test. */
    public class_1311 spawnGroup = class_1311.field_17715;
    /** getSpawnGroup() */
    public class_1311 method_5891() { return spawnGroup; }

    /** How saved entity data turns into an entity: stored, set by the launcher or a test (null = none loads). */
    public static java.util.function.BiFunction<class_2487, class_1937, class_1297> loader;

    /** loadEntityWithPassengers(nbt, world, reason, mode) */
    public static class_1297 method_71371(class_2487 nbt, class_1937 world, class_3730 reason, class_12259 mode) {
        // Unlike the game, which picks the type from the saved data, this uses the stored loader;
        // with none set, nothing loads and the result is null.
        return loader == null ? null : loader.apply(nbt, world);
    }
    /** The type's display name; the launcher or a test sets it. */
    public class_2561 name = class_2561.method_43470("");
    /** getName() */
    public class_2561 method_5897() { return name; }
}
