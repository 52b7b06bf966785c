// Stand-in for the 1.8.9 game's main class: weaves the mod's mixins first (before any game class they target is
// loaded), then hands over to the stand-in launcher, which plays standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        // log4j-api's own simple logger stands in for the game's log4j-core; the game logs at INFO
        if (System.getProperty("org.apache.logging.log4j.simplelog.level") == null)
            System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        MixinWeaver.weave();
        Launcher.run(args, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
