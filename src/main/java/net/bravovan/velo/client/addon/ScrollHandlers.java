package net.bravovan.velo.client.addon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Mouse wheel handlers that take the wheel before the game does (the hotbar scroll), while they
 * say they are active. The mouse-scroll mixin asks them first.
 */
@Environment(EnvType.CLIENT)
public final class ScrollHandlers
{
    private record Handler(BooleanSupplier active, DoubleConsumer onScroll) {}

    /**
     * Copy-on-write, so a handler can be registered while dispatch() is iterating; the loop then
     * sees the list as it was when it began.
     */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private ScrollHandlers() {}

    /**
     * Adds a handler; while {@code active} answers true, {@code onScroll} gets the vertical wheel
     * amount and the game does not.
     */
    public static void register(BooleanSupplier active, DoubleConsumer onScroll)
    {
        HANDLERS.add(new Handler(active, onScroll));
    }

    /**
     * Hands a wheel turn to the first active handler, in registration order.
     *
     * @return true when a handler took it, so the game must not scroll
     */
    public static boolean dispatch(double vertical)
    {
        for (Handler handler : HANDLERS)
        {
            // The first active handler wins and later ones are not asked, so registration order
            // sets priority.
            if (handler.active().getAsBoolean())
            {
                handler.onScroll().accept(vertical);
                return true;
            }
        }
        return false;
    }
}
