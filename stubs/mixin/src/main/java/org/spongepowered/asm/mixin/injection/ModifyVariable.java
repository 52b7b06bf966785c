// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface ModifyVariable {
    String id() default "";
    String[] method() default {};
    Desc[] target() default {};
    Slice[] slice() default {};
    boolean remap() default true;
    int require() default -1;
    int expect() default 1;
    int allow() default -1;
    String constraints() default "";
    At at();
    boolean print() default false;
    int ordinal() default -1;
    int index() default -1;
    String[] name() default {};
    boolean argsOnly() default false;
}
