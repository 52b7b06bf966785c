// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection.callback;

public enum LocalCapture { NO_CAPTURE, PRINT, CAPTURE_FAILSOFT, CAPTURE_FAILHARD, CAPTURE_FAILEXCEPTION }
