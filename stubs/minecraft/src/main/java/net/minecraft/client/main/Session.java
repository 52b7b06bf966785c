// Stand-in support for the launcher (Main): one game session on the stand-in. It calls the `client` entrypoints,
// fires the lifecycle events, then plays launcher lines, one at a time, and prints what happens.
package net.minecraft.client.main;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_412;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_9779;

/**
 * Drives one game session from text lines. The constructor builds the client and gives its main
 * framebuffer a colour texture at the window's size. start runs the `client` entrypoints, builds
 * the player renderer and fires CLIENT_STARTED. Each play call splits a line into a verb and the
 * rest, dispatches it, then calls report, which prints only what changed since its last call.
 * report uses shownScreen and the three counters as cursors, and join resets two of them because
 * it makes a new player and connection.
 */
public final class Session {
    private final class_310 client;
    private final PrintStream out;
    private class_437 shownScreen;
    private int shownMessages;
    private int shownSent;
    private int shownConnects;
    private net.minecraft.class_1007 playerRenderer;

    public Session(PrintStream out) {
        this.out = out;
        this.client = new class_310();
        // The main framebuffer's colour texture, at the window's size, as the game's always has one.
        client.method_1522().colorTexture = com.mojang.blaze3d.systems.RenderSystem.getDevice().createTexture(() -> "Main / Color",
                com.mojang.blaze3d.textures.GpuTexture.USAGE_COPY_SRC | com.mojang.blaze3d.textures.GpuTexture.USAGE_RENDER_ATTACHMENT,
                com.mojang.blaze3d.textures.TextureFormat.RGBA8, client.method_22683().method_4489(), client.method_22683().method_4506(), 1, 1);
    }

    public class_310 client() { return client; }

    /** Calls every `client` entrypoint, then tells the mods the game has started. */
    public void start() {
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        playerRenderer = playerRenderer();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        client.method_1507(new class_442());
        out.println("started");
        report();
    }

    /** Plays one line; false after quit. */
    public boolean play(String line) {
        // The line splits at its first run of whitespace only: "join server h1" gives verb "join"
        // and rest "server h1". A blank line gives verb "", which does nothing but still reports.
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "" -> { }
            // A rest that is not a whole number makes parseInt throw NumberFormatException out of
            // play.
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            // Only a rest starting with "server " names a host: "join server h1" targets h1, while
            // "join" or "join h1" makes a world with no multiplayer target.
            case "join" -> join(rest.startsWith("server ") ? rest.substring(7).trim() : null);
            case "leave" -> leave();
            case "key" -> key(rest);
            case "hold" -> hold(rest, true);
            case "release" -> hold(rest, false);
            case "type" -> type(rest);
            case "drag" -> drag(rest.split("\\s+"));
            case "click" -> click(rest.split("\\s+"));
            case "scroll" -> scroll(rest.split("\\s+"));
            case "chat" -> chat(rest);
            case "render" -> render();
            case "quit" -> {
                leave();
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                out.println("stopped");
                return false;
            }
            default -> out.println("unknown command: " + w[0]);
        }
        report();
        return true;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            client.runTasks();
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            while (client.field_1690.togglePerspective.method_1436()) { // F5, as the game handles it in its tick
                net.minecraft.class_5498 now = client.field_1690.method_31044();
                // (ordinal + 1) % 3 cycles 0 -> 1 -> 2 -> 0 over the first three constants, and
                // the printed names follow that order.
                client.field_1690.method_31043(net.minecraft.class_5498.values()[(now.ordinal() + 1) % 3]);
                out.println("perspective " + List.of("first person", "third person, behind", "third person, in front").get(client.field_1690.method_31044().ordinal()));
            }
            if (client.field_1755 != null) client.field_1755.method_25393(); // the open screen ticks, as in the game
            else if (client.field_1687 != null) client.method_1590(client.field_1690.field_1886.method_1434()); // the game's input handling
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            if (client.field_1687 != null) client.field_1773.method_3192(client.method_61966(), true); // a frame a tick, at least
        }
        out.println("ticked " + n);
    }

    /** A stand-in world with a player; with a host, a multiplayer target. Client commands are built, JOIN fires. */
    private void join(String host) {
        if (client.method_1562() != null) leave();
        client.method_1507(null);
        client.field_1687 = new class_638();
        client.field_1687.registryKey = net.minecraft.class_5321.method_29179(null, net.minecraft.class_2960.method_60656("overworld"));
        client.field_1724 = new class_746();
        client.field_1724.world = client.field_1687;
        client.field_1687.method_8649(client.field_1724); // the local player is one of its world's entities
        client.cameraEntity = client.field_1724;
        client.setConnection(new class_634(), host == null ? null : new class_642(host, host, class_642.class_8678.field_45611));
        shownMessages = 0;
        shownSent = 0;
        ClientCommandInternals.finalizeInit();
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.method_1562(), new PacketSender() {}, client);
        out.println(host == null ? "joined world" : "joined server " + host);
    }

    private void leave() {
        class_634 handler = client.method_1562();
        if (handler == null) return;
        client.method_76795(new class_442(), false); // the game's disconnect: back to the title screen
        out.println("left world");
    }

    /** Press and release: the open screen's key handler, else every key binding on that key. */
    private void key(String name) {
        class_3675.class_306 key = keyNamed(name);
        if (key == null) {
            out.println("unknown key: " + name);
            return;
        }
        int code = key.method_1444();
        class_3675.held(client.method_22683().method_4490()).add(code);
        class_437 screen = client.field_1755;
        if (screen != null) {
            boolean handled = screen.method_25404(new class_11908(code, 0, 0));
            screen.method_16803(new class_11908(code, 0, 0));
            out.println("key " + key + " -> " + screen.getClass().getSimpleName() + (handled ? " handled it" : " ignored it"));
        } else if (code == 256 && client.field_1687 != null) {
            client.method_1507(new class_433(true));
            out.println("key " + key + " -> pause menu");
        } else {
            class_304.method_1420(key);
            class_304.method_1416(key, true);
            class_304.method_1416(key, false);
            List<String> bound = new ArrayList<>();
            class_304.byId().values().forEach(b -> { if (b.boundKey().equals(key)) bound.add(b.method_1431()); });
            out.println("key " + key + " -> " + (bound.isEmpty() ? "no binding" : String.join(", ", bound.stream().sorted().toList())));
        }
        class_3675.held(client.method_22683().method_4490()).remove(code);
    }

    /** A key kept down (hold) until released: the open screen's key handler, else every key binding on that key. */
    private void hold(String name, boolean down) {
        class_3675.class_306 key = keyNamed(name);
        if (key == null) {
            out.println("unknown key: " + name);
            return;
        }
        int code = key.method_1444();
        if (down) class_3675.held(client.method_22683().method_4490()).add(code);
        else class_3675.held(client.method_22683().method_4490()).remove(code);
        class_437 screen = client.field_1755;
        if (screen != null) {
            boolean handled = down ? screen.method_25404(new class_11908(code, 0, 0)) : screen.method_16803(new class_11908(code, 0, 0));
            out.println((down ? "hold " : "release ") + key + " -> " + screen.getClass().getSimpleName() + (handled ? " handled it" : " ignored it"));
        } else {
            if (down) class_304.method_1420(key);
            class_304.method_1416(key, down);
            out.println((down ? "hold " : "release ") + key);
        }
    }

    /** Typed characters, one at a time, to the open screen (its focused widget takes them). */
    private void type(String text) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.println("type: no screen open");
            return;
        }
        int taken = 0;
        // Code points are sent and counted, not chars, so a character outside the Basic
        // Multilingual Plane counts once.
        for (int cp : text.codePoints().toArray()) if (screen.method_25400(new class_11905(cp, 0))) taken++;
        out.println("type \"" + text + "\" -> " + screen.getClass().getSimpleName() + " took " + taken + " of " + text.codePoints().count());
    }

    /** A key by launcher name (R, ESCAPE, F3, LEFT_SHIFT), by translation key, or by a binding's name. */
    private static class_3675.class_306 keyNamed(String name) {
        class_304 binding = class_304.byId().get(name);
        if (binding != null) return binding.boundKey();
        // A binding id is tried first. Otherwise ESCAPE becomes "key.keyboard.escape" and
        // LEFT_SHIFT becomes "key.keyboard.left.shift", while a name already starting with
        // "key.keyboard." is used as given.
        String want = name.startsWith("key.keyboard.") ? name : "key.keyboard." + name.toLowerCase(Locale.ROOT).replace('_', '.');
        for (int code = 32; code <= 348; code++) {
            class_3675.class_306 k = class_3675.class_307.field_1668.method_1447(code);
            if (k.method_1441().equals(want)) return k;
        }
        return null;
    }

    private void click(String[] xy) {
        class_437 screen = client.field_1755;
        int button = xy.length > 2 ? Integer.parseInt(xy[2]) : 0;
        if (screen == null && client.field_1687 != null) { // in a world, the game's mouse: attack, use, pick
            // The three counters rise only when the game's handler got the click, so an unchanged
            // sum means something earlier took it.
            int before = client.attacks + client.uses + client.picks;
            switch (button) { case 0 -> client.method_1536(); case 1 -> client.method_1583(); case 2 -> client.method_1511(); default -> { } }
            out.println("click button " + button + " -> " + (button > 2 ? "nothing" : client.attacks + client.uses + client.picks > before ? "game" : "taken before the game"));
            return;
        }
        if (screen == null) {
            out.println("click: no screen open");
            return;
        }
        // With an empty rest, the split gives one empty string and parseDouble throws
        // NumberFormatException.
        double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
        client.field_1729.field_1795 = x;
        client.field_1729.field_1794 = y;
        class_11909 click = new class_11909(x, y, button);
        if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) {
            out.println("click " + (int) x + "," + (int) y + " -> held back by a listener");
            return;
        }
        boolean handled = screen.method_25402(click, false);
        screen.method_25406(click);
        out.println("click " + (int) x + "," + (int) y + " -> " + (handled ? "handled" : "not handled"));
    }

    /** Press at the first point, move to the second with the button down, release there. */
    private void drag(String[] xy) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.println("drag: no screen open");
            return;
        }
        double x1 = Double.parseDouble(xy[0]), y1 = Double.parseDouble(xy[1]);
        double x2 = Double.parseDouble(xy[2]), y2 = Double.parseDouble(xy[3]);
        client.field_1729.field_1795 = x1;
        client.field_1729.field_1794 = y1;
        boolean pressed = screen.method_25402(new class_11909(x1, y1, 0), false);
        client.field_1729.field_1795 = x2;
        client.field_1729.field_1794 = y2;
        boolean dragged = screen.method_25403(new class_11909(x2, y2, 0), x2 - x1, y2 - y1);
        screen.method_25406(new class_11909(x2, y2, 0));
        out.println("drag " + (int) x1 + "," + (int) y1 + " -> " + (int) x2 + "," + (int) y2 + ": "
                + (pressed ? "pressed" : "press not handled") + ", " + (dragged ? "dragged" : "drag not handled"));
    }

    /** The wheel through the game's mouse: the open screen, else the game. */
    private void scroll(String[] xya) {
        client.field_1729.field_1795 = Double.parseDouble(xya[0]);
        client.field_1729.field_1794 = Double.parseDouble(xya[1]);
        double amount = Double.parseDouble(xya[2]);
        double before = client.field_1729.scrolledInGame;
        class_437 screen = client.field_1755;
        client.field_1729.method_1598(client.method_22683().method_4490(), 0, amount);
        out.println("scroll " + amount + " -> " + (screen != null ? screen.getClass().getSimpleName()
                : client.field_1729.scrolledInGame != before ? "game" : "taken before the game"));
    }

    /** A chat line or /command, sent the game's way (client commands first, then the server). */
    private void chat(String text) {
        class_634 handler = client.method_1562();
        if (handler == null) {
            out.println("chat: not in a world");
            return;
        }
        if (text.startsWith("/")) handler.method_45730(text.substring(1));
        else handler.method_45729(text);
    }

    /** One frame: the open screen, else the HUD in game. Prints each text drawn and a count of shapes. */
    private void render() {
        DrawLog.clear();
        int w = client.method_22683().method_4486(), h = client.method_22683().method_4502();
        int mx = (int) client.field_1729.field_1795, my = (int) client.field_1729.field_1794;
        class_332 ctx = new class_332(w, h);
        class_437 screen = client.field_1755;
        Integer level = client.field_1687 != null ? renderLevel() : null;
        List<String> player = client.field_1724 != null && !client.field_1690.method_31044().method_31034() ? drawPlayer() : List.of();
        if (screen != null) {
            ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, ctx, mx, my, 0f);
            screen.method_47413(ctx, mx, my, 0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, ctx, mx, my, 0f);
        } else if (client.field_1687 != null) {
            class_9779 tick = new class_9779(0f);
            HudElementRegistry.render(ctx, tick);
            HudRenderCallback.EVENT.invoker().onHudRender(ctx, tick);
        }
        client.field_1773.method_3192(client.method_61966(), false); // the frame is done
        out.println("frame " + (screen != null ? screen.getClass().getSimpleName() : client.field_1687 != null ? "hud" : "empty")
                + " " + w + "x" + h);
        for (DrawLog.Text t : DrawLog.texts()) out.println("  text " + t.x() + "," + t.y() + " \"" + t.text() + "\"");
        out.println("  shapes " + DrawLog.shapes());
        if (level != null) out.println("  world shapes " + level);
        player.forEach(out::println);
    }

    /** The player renderer as the game makes it when resources load (a bare player model), with Fabric's callback. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static net.minecraft.class_1007 playerRenderer() {
        java.util.Map<String, net.minecraft.class_630> parts = new java.util.HashMap<>();
        for (String p : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            parts.put(p, new net.minecraft.class_630(List.of(), new java.util.HashMap<>()));
        }
        net.minecraft.class_1007 renderer = new net.minecraft.class_1007(new net.minecraft.class_591(new net.minecraft.class_630(List.of(), parts)));
        net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(
                net.minecraft.class_1299.field_6097, renderer, f -> renderer.features.add(f), new net.minecraft.class_5617.class_5618());
        return renderer;
    }

    /** The local player in third person: its skin (getSkinTextures), then what each feature renderer submits. */
    private List<String> drawPlayer() {
        net.minecraft.class_10055 state = new net.minecraft.class_10055();
        state.field_53528 = client.field_1724.method_5628();
        state.field_53520 = client.field_1724.method_52814();
        List<String> lines = new ArrayList<>();
        lines.add("  player skin " + state.field_53520.comp_1626().comp_3627()
                + " cape " + (state.field_53520.comp_1627() == null ? "none" : state.field_53520.comp_1627().comp_3627()));
        for (net.minecraft.class_3887<net.minecraft.class_10055, net.minecraft.class_591> feature : playerRenderer.features) {
            net.minecraft.class_11659 queue = new net.minecraft.class_11659();
            feature.method_4199(new net.minecraft.class_4587(), queue, 0xF000F0, state, 0f, 0f);
            for (net.minecraft.class_11659.Submit s : queue.submits) {
                lines.add("  player " + feature.getClass().getSimpleName() + " " + s.kind()
                        + (s.texture() != null ? " " + s.texture() : "") + " vertices " + s.vertices());
            }
        }
        return lines;
    }

    /** The level, drawn under the HUD and any screen: the world render events the mods hook, at the game's stages;
     *  returns how many shapes they drew (buffers asked for and queued submits). */
    private int renderLevel() {
        net.minecraft.class_4587 matrices = new net.minecraft.class_4587();
        net.minecraft.class_11659 queue = new net.minecraft.class_11659();
        net.minecraft.class_4597 consumers = new net.minecraft.class_4597();
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext context =
                new net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext() {
                    @Override public net.minecraft.class_4587 matrices() { return matrices; }
                    @Override public net.minecraft.class_11659 commandQueue() { return queue; }
                    @Override public net.minecraft.class_4597 consumers() { return consumers; }
                };
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents.BEFORE_DEBUG_RENDER.invoker().beforeDebugRender(context);
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents.END_MAIN.invoker().endMain(context);
        // Layers asked of the consumers plus queued submits. A mod drawing twice into one layer
        // may count that layer once, depending on how class_4597 keeps layers.
        return consumers.layers.size() + queue.submits.size();
    }

    /** What changed that the player would see: the open screen, chat shown, lines sent to the server, connects asked for. */
    private void report() {
        // Screens are compared by reference, so opening a new screen of the same class still
        // prints.
        if (client.field_1755 != shownScreen) {
            shownScreen = client.field_1755;
            out.println("screen " + (shownScreen == null ? "none" : shownScreen.getClass().getName()));
        }
        if (client.field_1724 != null) {
            List<String> shown = client.field_1724.shownMessages;
            for (; shownMessages < shown.size(); shownMessages++) out.println("chat> " + shown.get(shownMessages));
        }
        class_634 handler = client.method_1562();
        if (handler != null) {
            for (; shownSent < handler.sent.size(); shownSent++) out.println("sent> " + handler.sent.get(shownSent));
        }
        for (; shownConnects < class_412.CONNECTS.size(); shownConnects++) out.println("connect> " + class_412.CONNECTS.get(shownConnects));
    }
}
