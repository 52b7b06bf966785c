package net.bravovan.velo.client.pvp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.bravovan.velo.module.ConfigField;

/**
 * Collects extra lines that registered providers attach above player name tags.
 */
@Environment(EnvType.CLIENT)
public final class NameTagLines {

    /**
     * A line source.
     *
     * @param order ascending render order
     * @param line  (entityId, hasScoreLine) yielding a line, or null for no line
     */
    @net.fabricmc.api.Environment(net.fabricmc.api.EnvType.CLIENT)
    private record Provider(int order, BiFunction<Integer, Boolean, Object> line) {
    }

    /** Provider list, kept sorted by order. */
    private static final List<Provider> PROVIDERS = new ArrayList<>();

    /** Extra height in lines used when the server hides names. */
    private static int extraLines = 2;

    /** Extra height in lines used when the server hides names. */
    public static int extraLines() {
        // Read by the render side when the server hides names; the slider sets it from 0 to 5.
        return extraLines;
    }

    /** Slider config field for the height. */
    public static net.bravovan.velo.module.ConfigField heightField() {
        return new net.bravovan.velo.module.ConfigField.SliderField(
                "Height When Server Hides Names", 0, 5, () -> extraLines,
                v -> extraLines = (int) Math.round(v),
                v -> Math.round(v) + (Math.round(v) == 1 ? " line" : " lines"));
    }

    /** Stateless utility holder. */
    private NameTagLines() {
    }

    /**
     * Registers a line provider.
     *
     * @param order render order
     * @param line  (entityId, hasScoreLine) returning a line, or null
     */
    public static synchronized void register(int order, BiFunction<Integer, Boolean, Object> line) {
        // The list is re-sorted on every register; the sort is stable, so equal orders keep
        // registration order.
        PROVIDERS.add(new Provider(order, line));
        PROVIDERS.sort(Comparator.comparingInt(Provider::order));
    }

    /**
     * True for entity ids that get no extra lines. Defaults to nothing hidden.
     */
    public static volatile java.util.function.IntPredicate hidden = id -> false;

    /**
     * Returns additional name tag lines for an entity, in provider order.
     *
     * @param entityId     rendered entity; hidden entities and the local player get the empty list
     * @param hasScoreLine whether a scoreboard line is shown under this name; passed to the providers
     * @return the lines, empty if not applicable
     */
    public static synchronized List<Object> lines(int entityId, boolean hasScoreLine) {
        // Hidden ids are checked before anything else, so they get no lines even with providers
        // present.
        if (hidden.test(entityId)) return List.of();
        if (PROVIDERS.isEmpty() || entityId == PvpCompat.localPlayerId()) return List.of();
        List<Object> lines = new ArrayList<>(PROVIDERS.size());
        for (Provider provider : PROVIDERS) {
            try {
                Object line = provider.line().apply(entityId, hasScoreLine);
                // A provider returning null adds nothing, so the list may be shorter than the
                // provider count.
                if (line != null) lines.add(line);
            } catch (RuntimeException ignored) {
                // A faulty provider loses its own line, never the whole stack.
            }
        }
        // A fresh mutable list each call; the early returns give immutable empty lists.
        return lines;
    }
}
