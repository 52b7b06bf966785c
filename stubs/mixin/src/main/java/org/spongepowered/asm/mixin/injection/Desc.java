// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface Desc {
    String value();
    Class<?> owner() default void.class;
    Class<?> ret() default void.class;
    Class<?>[] args() default {};
}
