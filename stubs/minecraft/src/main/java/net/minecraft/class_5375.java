// Stand-in for the host game's net.minecraft.class_5375 (PackScreen): the vanilla pack screen, drawing nothing.
package net.minecraft;

import java.nio.file.Path;
import java.util.function.Consumer;

public class class_5375 extends class_437 {
    private final class_3283 manager;
    private final Consumer<class_3283> applier;
    private final Path dir;

    public class_5375(class_3283 manager, Consumer<class_3283> applier, Path dir, class_2561 title) {
        super(title);
        this.manager = manager;
        this.applier = applier;
        this.dir = dir;
    }

    /** close(): done, so the choice is applied (the applier decides where to go next). */
    @Override
    public void method_25419() { applier.accept(manager); }
}
