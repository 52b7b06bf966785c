// Stand-in for the 1.8.9 game's own start and loop under Ornithe (the host's part, and no more): reads the mods'
// fabric.mod.json from the class path, calls their OSL client-init entrypoints, fires the lifecycle events, then
// plays one command a line. It creates the LWJGL 2 keyboard and mouse state a display would (no window, no natives).
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.unnamed.ClientWorld;
import net.minecraft.client.unnamed.GameOptions;
import net.minecraft.client.unnamed.NetHandler;
import net.minecraft.client.unnamed.WorldRenderer;
import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_23527099;
import net.minecraft.unmapped.C_23708450;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_87604186;
import net.minecraft.unmapped.C_95462098;
import net.minecraft.unmapped.C_97147141;
import net.minecraft.unmapped.C_97866173;
import net.ornithemc.osl.core.api.events.Event;
import net.ornithemc.osl.entrypoints.api.client.ClientModInitializer;
import net.ornithemc.osl.lifecycle.api.client.MinecraftClientEvents;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class Launcher {
    public final Minecraft mc;
    public final C_97866173 gui = new C_97866173();
    public final C_03140863 gameRenderer = new C_03140863();
    public final List<String> chat = new ArrayList<>();
    private final PrintStream out;
    private int mouseX, mouseY;
    private long fpsSecond;
    private int framesThisSecond;
    private boolean stopped;

    private Launcher(Minecraft mc, PrintStream out) {
        this.mc = mc;
        this.out = out;
    }

    /** Plays standard input until "quit" or its end. */
    public static void run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        Launcher game = start(args, out);
        for (String line; !game.stopped && (line = in.readLine()) != null; ) game.play(line);
        if (!game.stopped) game.play("quit");
    }

    /** Args as the game takes them: --gameDir, --username, --uuid, --accessToken. */
    public static Launcher start(String[] args, PrintStream out) throws Exception {
        MixinWeaver.weave();
        String dir = arg(args, "--gameDir", "run"), name = arg(args, "--username", "Player");
        String uuid = arg(args, "--uuid", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
        Minecraft mc = new Minecraft(new File(dir).getAbsoluteFile(), new C_87604186(name, uuid, arg(args, "--accessToken", "0")));
        Launcher game = new Launcher(mc, out);
        createInput();
        out.println("mixins: " + MixinWeaver.applied + " injectors applied; not applied by the stand-in: " + MixinWeaver.NOT_APPLIED);
        ClassLoader cl = Launcher.class.getClassLoader();
        for (var mod = cl.getResources("fabric.mod.json"); mod.hasMoreElements(); ) {
            JsonObject meta;
            try (InputStream in = mod.nextElement().openStream()) {
                meta = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject entry = meta.getAsJsonObject("entrypoints");
            if (entry == null || !entry.has(ClientModInitializer.ENTRYPOINT_KEY)) continue;
            for (JsonElement e : entry.getAsJsonArray(ClientModInitializer.ENTRYPOINT_KEY)) {
                String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                ((ClientModInitializer) Class.forName(cls).getConstructor().newInstance()).initClient();
                out.println("client-init: " + cls + " (" + meta.get("id").getAsString() + ")");
            }
        }
        mc.m_52715402(new C_95462098());
        fire(MinecraftClientEvents.READY, mc);
        out.println("ready");
        return game;
    }

    private static String arg(String[] args, String key, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(key)) return args[i + 1];
        return fallback;
    }

    private static void fire(Event<Consumer<Minecraft>> event, Minecraft mc) {
        for (Consumer<Minecraft> l : event.listeners()) l.accept(mc);
    }

    /** What the game's display does for LWJGL 2 input: marks keyboard and mouse as created, all keys up. */
    private static void createInput() throws Exception {
        set(Keyboard.class, "created", true);
        set(Mouse.class, "created", true);
        set(Mouse.class, "buttons", ByteBuffer.allocate(16));
        set(Mouse.class, "buttonCount", 16);
    }

    private static void set(Class<?> owner, String field, Object value) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    private void keyState(int code, boolean down) throws Exception {
        ((ByteBuffer) get(Keyboard.class, "keyDownBuffer")).put(code, (byte) (down ? 1 : 0));
        if (mc.f_70816363 == null) C_23708450.m_57566831(code, down);
    }

    private void mouseState(int button, boolean down) throws Exception {
        ((ByteBuffer) get(Mouse.class, "buttons")).put(button, (byte) (down ? 1 : 0));
        if (mc.f_70816363 == null) C_23708450.m_57566831(button - 100, down);
    }

    private int keyCode(String name) {
        int code = Keyboard.getKeyIndex(name.toUpperCase());
        if (code == Keyboard.KEY_NONE) throw new IllegalArgumentException("no key " + name);
        return code;
    }

    /** Plays one command line. */
    public void play(String line) throws Exception {
        String[] p = line.trim().split("\\s+");
        C_85740840 screen = mc.f_70816363;
        switch (p[0]) {
            case "" -> { }
            // Only the TICK_END listeners run, once per requested tick; no world, player or
            // connection is ticked as in the real client.
            case "tick" -> { for (int i = p.length > 1 ? Integer.parseInt(p[1]) : 1; i > 0; i--) fire(MinecraftClientEvents.TICK_END, mc); }
            case "join" -> join();
            case "key" -> {
                int code = keyCode(p[1]);
                keyState(code, true);
                if (screen != null) screen.key(p[1].length() == 1 ? p[1].toLowerCase().charAt(0) : '\0', code);
                fire(MinecraftClientEvents.TICK_END, mc);
                keyState(code, false);
            }
            case "hold" -> keyState(keyCode(p[1]), true);
            case "release" -> keyState(keyCode(p[1]), false);
            case "click" -> {
                mouseX = Integer.parseInt(p[1]);
                mouseY = Integer.parseInt(p[2]);
                int button = p.length > 3 ? Integer.parseInt(p[3]) : 0;
                mouseState(button, true);
                if (screen != null) { frame(false); screen.click(mouseX, mouseY, button); screen.release(mouseX, mouseY, button); }
                else frame(false);
                mouseState(button, false);
                frame(false);
            }
            case "drag" -> {
                if (screen == null) break;
                frame(false);
                screen.click(Integer.parseInt(p[1]), Integer.parseInt(p[2]), 0);
                mouseX = Integer.parseInt(p[3]);
                mouseY = Integer.parseInt(p[4]);
                screen.drag(mouseX, mouseY, 0);
                screen.release(mouseX, mouseY, 0);
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(p[1]);
                mouseY = Integer.parseInt(p[2]);
                if (screen == null) break;
                set(Mouse.class, "event_dwheel", (int) (Double.parseDouble(p[3]) * 120));
                screen.m_29921564();
                set(Mouse.class, "event_dwheel", 0);
            }
            case "look" -> {
                if (mc.f_28396371 == null) break;
                mc.f_28396371.m_74052865(Float.parseFloat(p[1]), Float.parseFloat(p[2]));
                out.println("player yaw " + mc.f_28396371.f_80130373 + " pitch " + mc.f_28396371.f_03549461);
            }
            case "focus" -> mc.f_92501186 = !p[1].equals("off");
            case "chat" -> {
                String text = line.trim().substring(4).trim();
                chat.add(text);
                out.println("<" + mc.m_69521290().m_46001946() + "> " + text);
            }
            case "options" -> options();
            case "render" -> frame(true);
            case "quit" -> {
                fire(MinecraftClientEvents.STOP, mc);
                stopped = true;
                mc.m_12353564();
                out.println("stopped");
            }
            default -> out.println("unknown command: " + p[0]);
        }
    }

    /** Joins a stand-in world with the session's player, listed in the player list. */
    private void join() {
        C_87604186 s = mc.m_69521290();
        GameProfile profile = new GameProfile(UUID.fromString(s.m_27174212()), s.m_46001946());
        C_23527099 player = new C_23527099(profile);
        player.f_31030949 = 64;
        // Unlike a real join there is no connection or server: the world, player, renderer and net
        // handler are new local objects, and the player list holds only the session's own profile.
        mc.f_26407825 = new ClientWorld();
        mc.f_28396371 = player;
        mc.f_48619021 = new WorldRenderer();
        mc.netHandler = new NetHandler();
        mc.netHandler.players.put(profile.getId(), new C_97147141(profile, 0));
        mc.m_52715402(null);
        out.println("joined a world as " + profile.getName());
    }

    /** One frame: the in-game HUD (with the world), then the open screen; printed when asked. */
    private void frame(boolean print) {
        long now = System.currentTimeMillis() / 1000;
        if (now != fpsSecond) { Minecraft.fps = framesThisSecond; framesThisSecond = 0; fpsSecond = now; }
        framesThisSecond++;
        DrawLog.clear();
        C_85740840 screen = mc.f_70816363;
        String world = "";
        if (mc.f_28396371 != null) {
            gui.m_94668477(1f);
            world = "fov " + gameRenderer.m_68068742(1f, true) + ", cape " + mc.f_28396371.m_73214921();
        }
        if (screen != null) screen.m_93956703(mouseX, mouseY, 1f);
        if (!print) return;
        out.println("frame: screen " + (screen == null ? "none" : screen.getClass().getSimpleName()) + (world.isEmpty() ? "" : ", " + world));
        for (DrawLog.Text t : DrawLog.TEXTS) out.println("  text " + t.x() + "," + t.y() + " \"" + t.text() + "\"");
        out.println("  shapes: " + DrawLog.fills + " fills, " + DrawLog.textures + " textured, " + DrawLog.items + " items");
    }

    private void options() {
        GameOptions o = mc.f_58088711;
        out.println("options: gamma " + o.f_38408446 + ", perspective " + o.f_33865429 + ", smooth camera " + o.f_49392766
                + ", max fps " + o.f_35709851 + ", fancy " + o.f_76039125 + ", clouds " + o.f_03019041 + ", shadows " + o.f_53941007
                + ", vbo " + o.f_95039331 + ", ao " + o.f_27112824 + ", sprint held " + o.f_50204069.m_70603120()
                + ", saved " + o.saves + "x, chunk reloads " + (mc.f_48619021 == null ? 0 : mc.f_48619021.reloads));
    }
}
