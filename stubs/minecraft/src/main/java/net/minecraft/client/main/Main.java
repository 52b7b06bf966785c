// Stand-in for the game's main: the host's part of a start and no more. It weaves the mods' mixins into the stand-in
// classes (as the loader would), starts a session (entrypoints, lifecycle events), then plays what it reads from
// standard input, one line each: tick N, join [server HOST], leave, key NAME, hold NAME, release NAME, type TEXT,
// click X Y [BUTTON], drag X1 Y1 X2 Y2, scroll X Y AMOUNT, chat TEXT, render, quit.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // Before any stand-in class loads: this class names none of them. The game runs in the weaver's class loader.
        ClassLoader loader = MixinWeaver.weave();
        if (Main.class.getClassLoader() != loader) {
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(Main.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        System.out.println("mixins: " + MixinWeaver.applied + " applied, " + MixinWeaver.NOT_APPLIED.size()
                + " not applied by the stand-in" + (Boolean.getBoolean("velo.mixinReport") ? " " + MixinWeaver.NOT_APPLIED : ""));
        Session game = new Session(System.out);
        game.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!game.play(line)) return;
        }
        game.play("quit");
    }
}
