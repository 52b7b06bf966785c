// Stand-in for Fabric Loader's net.fabricmc.loader.impl.launch.FabricLauncher: records what is added to the class path.
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FabricLauncher {
    /** Paths added to the game's class path, in order. */
    public final List<Path> added = new CopyOnWriteArrayList<>();

    public void addToClassPath(Path path, String... allowedPrefixes) { added.add(path); }
}
