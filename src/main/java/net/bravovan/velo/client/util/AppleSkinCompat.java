/*
 * Bridges to AppleSkin through reflection alone, so nothing here needs that mod at compile time.
 * vetoFoodOverlays registers a proxy listener on each of three HUD overlay events that cancels the
 * event while the given supplier returns true. ready() resolves AppleSkin's overlay handler
 * singleton and its food and health render methods once, on first use; afterFood and afterHealth
 * then forward to those methods, and each drops its method after its first failure.
 */
package net.bravovan.velo.client.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.bravovan.velo.BravoVan;

/** Optional AppleSkin hooks, all by reflection: cancels its food overlays on demand and
 *  forwards its HUD overlay calls. */
@Environment(EnvType.CLIENT)
public final class AppleSkinCompat {

    /**
     * Set before the lookup runs, so a failed lookup is never retried and ready() just reports the
     * stored result.
     */
    private static boolean resolved;
    private static Object handler;
    private static Method food;
    private static Method health;

    private AppleSkinCompat() {}

    public static boolean present() { return ready(); }

    public static void vetoFoodOverlays(BooleanSupplier byVeloOverlay) {
        if (!FabricLoader.getInstance().isModLoaded("appleskin")) return;
        // Each event is hooked on its own, so a failure on one is logged and the remaining events
        // are still tried.
        for (String name : new String[]{"HungerRestored", "Saturation", "Exhaustion"}) {
            try {
                Class<?> event = Class.forName("squeek.appleskin.api.event.HUDOverlayEvent$" + name);
                Class<?> handlerType = Class.forName("squeek.appleskin.api.handler.EventHandler");
                Field canceled = event.getField("isCanceled");

                // A proxy listener cancels the event whenever the supplier says so.
                Object listener = Proxy.newProxyInstance(handlerType.getClassLoader(),
                        new Class<?>[]{handlerType}, (proxy, method, args) -> {
                    // Only a one-argument interact call can cancel; that argument is the event,
                    // and its public isCanceled field is set.
                    if (method.getName().equals("interact")
                            && args != null && args.length == 1
                            && byVeloOverlay.getAsBoolean()) {
                        canceled.setBoolean(args[0], true);
                    }
                    // The proxy also receives Object's hashCode, equals and toString, which answer
                    // by identity so the event's listener list can hold and compare it; any other
                    // method returns null.
                    return switch (method.getName()) {
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "VeloAppleSkinVeto";
                        default -> null;
                    };
                });
                Object fabricEvent = event.getField("EVENT").get(null);
                Class<?> eventType = Class.forName("net.fabricmc.fabric.api.event.Event");
                Method register = eventType.getMethod("register", Object.class);
                register.invoke(fabricEvent, listener);
            } catch (ReflectiveOperationException | RuntimeException e) {
                BravoVan.LOGGER.info("Couldn't hook AppleSkin's {} overlay: {}", name, e.toString());
            }
        }
    }

    private static synchronized boolean ready() {
        if (!resolved) {
            resolved = true;
            try {
                if (FabricLoader.getInstance().isModLoaded("appleskin")) {
                    Class<?> type = Class.forName("squeek.appleskin.client.HUDOverlayHandler");
                    handler = type.getField("INSTANCE").get(null);
                    for (Method method : type.getMethods()) {
                        // Methods are matched by name and parameter count only (4 for food, 11 for
                        // health); if none matches, that field stays null and only that forward is
                        // skipped.
                        if (method.getName().equals("onRenderFood") && method.getParameterCount() == 4) {
                            food = method;
                        } else if (method.getName().equals("onRenderHealth") && method.getParameterCount() == 11) {
                            health = method;
                        }
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                BravoVan.LOGGER.info("AppleSkin found but its HUD hooks couldn't be resolved: {}", e.toString());
                // Clearing the handler makes ready() and present() report false for the rest of
                // the session.
                handler = null;
            }
        }
        return handler != null;
    }

    public static void afterFood(Object context, Object player, int top, int right) {
        if (!ready() || food == null) return;
        try {
            food.invoke(handler, context, player, top, right);
        } catch (ReflectiveOperationException | RuntimeException e) {
            food = null; // stop calling it after the first failure
            BravoVan.LOGGER.info("AppleSkin food overlay disabled: {}", e.toString());
        }
    }

    /** Forwards to AppleSkin's health overlay; disabled after the first failure. */
    public static void afterHealth(Object context, Object player, int x, int y, int lines,
                                   int regeneratingHeartIndex, float maxHealth, int lastHealth, int health, int absorption,
                                   boolean blinking) {
        // The parameter named health hides the static field, hence the class-qualified name here
        // and below.
        if (!ready() || AppleSkinCompat.health == null) return;
        try {
            // The primitive arguments are boxed for the varargs invoke and unboxed by reflection
            // to fit the 11-parameter signature.
            AppleSkinCompat.health.invoke(handler, context, player, x, y, lines, regeneratingHeartIndex,
                    maxHealth, lastHealth, health, absorption, blinking);
        } catch (ReflectiveOperationException | RuntimeException e) {
            AppleSkinCompat.health = null;
            BravoVan.LOGGER.info("AppleSkin health overlay disabled: {}", e.toString());
        }
    }
}
