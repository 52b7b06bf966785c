// Stand-in for Fabric Loader's Knot class loader: the game and the mods load in it. It defines every class of the class
// path itself (the JDK's aside), a woven one from the bytes MixinWeaver made, so whichever class pulls a woven class in
// first gets the woven version. Paths FabricLauncher.addToClassPath adds join its class path. The launcher (Main)
// starts the game in it; the tests take it as the system class loader (-Djava.system.class.loader).
package net.minecraft.client.main;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

public final class GameLoader extends URLClassLoader {
    public GameLoader(ClassLoader parent) {
        super(new URL[0], parent);
        MixinWeaver.loaderMade(this);
    }

    /** FabricLauncher.addToClassPath: the folder or jar joins the game's class path. */
    public void add(Path path) throws java.net.MalformedURLException { addURL(path.toUri().toURL()); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            // The weaver and this loader are the launcher's, shared with the game.
            if (name.startsWith(MixinWeaver.class.getName()) || name.equals(GameLoader.class.getName())) return getParent().loadClass(name);
            try {
                return getPlatformClassLoader().loadClass(name);
            } catch (ClassNotFoundException notTheJdks) {
                // the class path's: defined here
            }
            byte[] bytes = MixinWeaver.woven(name.replace('.', '/'));
            if (bytes == null) {
                try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    bytes = in.readAllBytes();
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return defineClass(name, bytes, 0, bytes.length);
        }
    }
}
