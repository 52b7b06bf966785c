// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.extensibility;

import java.util.List;

public interface IMixinInfo {
    String getName();
    String getClassName();
    List<String> getTargetClasses();
}
