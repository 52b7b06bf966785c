// Stand-in for the host game's net.minecraft.class_2248 (Block): its default state and map colour, stored.
package net.minecraft;

public class class_2248 {
    /** The map colour of this block's states (a test or the launcher sets it; clear by default). */
    public class_3620 mapColor = new class_3620(0);
    private final class_2680 defaultState = new class_2680(this, java.util.Map.of());
    /** Properties, item form and name: stored, set by the launcher or a test. */
    public final class_2689<class_2248, class_2680> stateManager = new class_2689<>();
    public class_1792 item;
    public class_2561 name = class_2561.method_43470("Block");
    /** The states made so far by property values, so equal values give the same instance. */
    final java.util.Map<java.util.Map<class_2769<?>, Comparable<?>>, class_2680> states = new java.util.HashMap<>();
    /** Every state made so far; the index is its raw id. */
    static final java.util.List<class_2680> RAW_IDS = new java.util.ArrayList<>();

    /** getDefaultState() */
    public class_2680 method_9564() { return defaultState; }

    /** getStateManager() */
    public class_2689<class_2248, class_2680> method_9595() { return stateManager; }

    /** asItem() */
    public class_1792 method_8389() { return item == null ? class_1802.field_8162 : item; }

    /** getName() */
    public class_2561 method_9518() { return name; }

    /** getRawIdFromState(state) / getStateFromRawId(id) */
    public static int method_9507(class_2680 state) { return RAW_IDS.indexOf(state); }
    public static class_2680 method_9531(int id) { return id >= 0 && id < RAW_IDS.size() ? RAW_IDS.get(id) : class_2246.field_10124.method_9564(); }

    /** postProcessState(state, world, pos): the stand-in keeps the state. */
    public static class_2680 method_9510(class_2680 state, class_1937 world, class_2338 pos) { return state; }

    /** The collision shape of this block's states: stored, a full block by default. */
    public class_265 collisionShape = class_265.FULL;
}
