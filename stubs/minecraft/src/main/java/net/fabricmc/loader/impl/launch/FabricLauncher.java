// Stand-in for Fabric Loader's net.fabricmc.loader.impl.launch.FabricLauncher: adds a path to the game's class loader
// (the launcher's GameLoader, the stand-in for Knot).
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public class FabricLauncher {
    public void addToClassPath(Path path, String... allowedPrefixes) {
        // allowedPrefixes is ignored here, unlike Knot, which limits what loads from the path to
        // those prefixes.
        if (FabricLauncher.class.getClassLoader() instanceof net.minecraft.client.main.GameLoader game) {
            try {
                game.add(path);
            } catch (java.net.MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }
}
