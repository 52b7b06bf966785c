// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Slice {
    String id() default "";
    At from() default @At("HEAD");
    At to() default @At("TAIL");
}
