// Stand-in for the host game's net.minecraft.class_7367 (InputSupplier): opens something to read.
package net.minecraft;

import java.io.IOException;

@FunctionalInterface
public interface class_7367<T> {
    T get() throws IOException;
}
