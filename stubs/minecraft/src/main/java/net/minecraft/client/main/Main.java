// Stand-in for the game's main: the host's part of a start and no more. It starts the loader stand-in, calls the
// `client` entrypoints, fires the lifecycle events, then plays what it reads from standard input, one line each.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class Main {
    private final class_310 client;
    private final PrintStream out;

    public Main(PrintStream out) {
        this.out = out;
        this.client = new class_310();
    }

    /** Calls every `client` entrypoint, then tells the mods the game has started. */
    public void start() {
        for (ClientModInitializer init : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            init.onInitializeClient();
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        out.println("started");
    }

    /** Plays one line; false after quit. */
    public boolean play(String line) {
        String[] w = line.trim().split("\\s+", 2);
        switch (w[0]) {
            case "" -> { }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1].trim()) : 1);
            case "quit" -> {
                ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                out.println("stopped");
                return false;
            }
            default -> out.println("unknown command: " + w[0]);
        }
        return true;
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
        out.println("ticked " + n);
    }

    public static void main(String[] args) throws Exception {
        Main game = new Main(System.out);
        game.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!game.play(line)) return;
        }
        game.play("quit");
    }
}
