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
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_9779;

public final class Session {
    private final class_310 client;
    private final PrintStream out;
    private class_437 shownScreen;
    private int shownMessages;
    private int shownSent;

    public Session(PrintStream out) {
        this.out = out;
        this.client = new class_310();
    }

    public class_310 client() { return client; }

    /** Calls every `client` entrypoint, then tells the mods the game has started. */
    public void start() {
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        out.println("started");
        report();
    }

    /** Plays one line; false after quit. */
    public boolean play(String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "" -> { }
            case "tick" -> tick(rest.isEmpty() ? 1 : Integer.parseInt(rest));
            case "join" -> join(rest.startsWith("server ") ? rest.substring(7).trim() : null);
            case "leave" -> leave();
            case "key" -> key(rest);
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
            if (client.field_1755 != null) client.field_1755.method_25393(); // the open screen ticks, as in the game
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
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
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.setConnection(null, null);
        client.field_1687 = null;
        client.field_1724 = null;
        client.cameraEntity = null;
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

    /** A key by launcher name (R, ESCAPE, F3, LEFT_SHIFT), by translation key, or by a binding's name. */
    private static class_3675.class_306 keyNamed(String name) {
        class_304 binding = class_304.byId().get(name);
        if (binding != null) return binding.boundKey();
        String want = name.startsWith("key.keyboard.") ? name : "key.keyboard." + name.toLowerCase(Locale.ROOT).replace('_', '.');
        for (int code = 32; code <= 348; code++) {
            class_3675.class_306 k = class_3675.class_307.field_1668.method_1447(code);
            if (k.method_1441().equals(want)) return k;
        }
        return null;
    }

    private void click(String[] xy) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.println("click: no screen open");
            return;
        }
        double x = Double.parseDouble(xy[0]), y = Double.parseDouble(xy[1]);
        client.field_1729.field_1795 = x;
        client.field_1729.field_1794 = y;
        class_11909 click = new class_11909(x, y, 0);
        if (!ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) {
            out.println("click " + (int) x + "," + (int) y + " -> held back by a listener");
            return;
        }
        boolean handled = screen.method_25402(click, false);
        screen.method_25406(click);
        out.println("click " + (int) x + "," + (int) y + " -> " + (handled ? "handled" : "not handled"));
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
        if (screen != null) {
            ScreenEvents.beforeRender(screen).invoker().beforeRender(screen, ctx, mx, my, 0f);
            screen.method_47413(ctx, mx, my, 0f);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, ctx, mx, my, 0f);
        } else if (client.field_1687 != null) {
            class_9779 tick = new class_9779(0f);
            HudElementRegistry.render(ctx, tick);
            HudRenderCallback.EVENT.invoker().onHudRender(ctx, tick);
        }
        out.println("frame " + (screen != null ? screen.getClass().getSimpleName() : client.field_1687 != null ? "hud" : "empty")
                + " " + w + "x" + h);
        for (DrawLog.Text t : DrawLog.texts()) out.println("  text " + t.x() + "," + t.y() + " \"" + t.text() + "\"");
        out.println("  shapes " + DrawLog.shapes());
    }

    /** What changed that the player would see: the open screen, chat shown, lines sent to the server. */
    private void report() {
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
    }
}
