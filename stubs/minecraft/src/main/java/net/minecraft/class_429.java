// Stand-in for the host game's net.minecraft.class_429 (OptionsScreen): of the game's buttons only Resource Packs...
// (the game's pack screen; its choice is applied and this screen shown again) and Done; drawing nothing of its own.
package net.minecraft;

public class class_429 extends class_437 {
    private final class_437 parent;
    private final class_315 options;

    public class_429(class_437 parent, class_315 options) {
        super(class_2561.method_43471("options.title"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 155, y = field_22790 / 6 + 120;
        method_37063(class_4185.method_46430(class_2561.method_43471("options.resourcepack"), b -> field_22787.method_1507(
                new class_5375(field_22787.method_1520(), manager -> {
                    options.method_49598(manager);
                    field_22787.method_1507(this);
                }, field_22787.method_1479(), class_2561.method_43471("resourcePack.title")))).method_46434(x, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(field_22789 / 2 - 100, field_22790 / 6 + 168, 200, 20).method_46431());
    }

    /** close(): back to the screen it was opened from. */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
