// Stand-in for the Sponge Mixin API (not served by Maven Central): only what the client code names.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.*;

@Retention(RetentionPolicy.CLASS)
@Target({})
public @interface At {
    String id() default "";
    String value();
    String slice() default "";
    Shift shift() default Shift.NONE;
    int by() default 0;
    String[] args() default {};
    String target() default "";
    Desc desc() default @Desc("");
    int ordinal() default -1;
    int opcode() default -1;
    boolean remap() default true;

    enum Shift { NONE, BEFORE, AFTER, BY }
}
