// Stand-in for the host game's net.fabricmc.loader.impl.launch.FabricLauncherBase: only what the client code names; no game logic.
package net.fabricmc.loader.impl.launch;

public class FabricLauncherBase {
    private static final FabricLauncher LAUNCHER = new FabricLauncher();

    public static FabricLauncher getLauncher() { return LAUNCHER; }
}
