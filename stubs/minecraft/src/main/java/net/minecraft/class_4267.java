// Stand-in for the host game's net.minecraft.class_4267 (MultiplayerServerListWidget): the multiplayer screen's list,
// its entries (one per saved server, then LAN worlds) and the selected one; draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4267 extends class_339 {
    private final class_500 screen;
    private final List<class_504> entries = new ArrayList<>();
    private class_504 selected;

    public class_4267(class_500 screen, int x, int y, int width, int height) {
        super(x, y, width, height, class_2561.method_43473());
        this.screen = screen;
    }

    /** children(): the entries */
    public List<class_504> method_25396() { return entries; }

    /** setSelected(entry) */
    public void method_20122(class_504 entry) { selected = entry; }

    /** getSelectedOrNull() */
    public class_504 method_25334() { return selected; }

    /** setServers(list): one entry per saved server, LAN entries kept after them */
    public void method_20125(class_641 servers) {
        entries.removeIf(e -> e instanceof class_4270);
        for (int i = servers.method_2984() - 1; i >= 0; i--) entries.add(0, new class_4270(screen, servers.method_2982(i)));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    protected void method_47399(class_6382 builder) {}

    /** Entry */
    public abstract static class class_504 {
        /** connect(): joins what the entry stands for (recorded by the screen) */
        public abstract void method_74043();
    }

    /** LanServerEntry */
    public static class class_4269 extends class_504 {
        private final class_500 screen;
        private final class_1131 server;

        public class_4269(class_500 screen, class_1131 server) {
            this.screen = screen;
            this.server = server;
        }

        @Override
        public void method_74043() {
            screen.method_2548(new class_642(server.method_4813(), server.method_4812(), class_642.class_8678.field_45612));
        }
    }

    /** ServerEntry */
    public static class class_4270 extends class_504 {
        private final class_500 screen;
        private final class_642 server;

        public class_4270(class_500 screen, class_642 server) {
            this.screen = screen;
            this.server = server;
        }

        /** getServer() */
        public class_642 method_20133() { return server; }

        @Override
        public void method_74043() { screen.method_2548(server); }
    }
}
