/*
 * Holds a constant build flag and a private probe reporting whether a named class loads through
 * this class's loader.
 */
package net.bravovan.velo.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Preview build flag.
 */
@Environment(EnvType.CLIENT)
public final class Preview
{
    /** True while shipping preview builds. */
    public static final boolean ON = true;

    private Preview() {}

    private static boolean present(String name)
    {
        try
        {
            // False skips static initializers, so probing runs no code from the class.
            Class.forName(name, false, Preview.class.getClassLoader());
            return true;
        }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }
}
