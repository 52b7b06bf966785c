// Stand-in for the host game's net.minecraft.class_500: only what the client code names; no game logic.
package net.minecraft;

public class class_500 extends class_437 {
    private final class_644 pinger = new class_644();
    private class_641 servers;
    private class_4267 list;

    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43471("multiplayer.title"));
        this.parent = parent;
    }

    /** close(): back to the screen it was opened from. */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    /** init(): loads the saved servers into the screen's list widget. */
    @Override
    protected void method_25426() {
        servers = new class_641(field_22787);
        servers.method_2981();
        list = new class_4267(this, 0, 32, field_22789, field_22790 - 96);
        list.method_20125(servers);
        method_37063(list);
    }

    /** getServerList() */
    public class_641 method_2529() { return servers; }

    /** getServerListPinger() */
    public class_644 method_2538() { return pinger; }

    /** connect(server) */
    public void method_2548(class_642 server) {
        class_412.method_36877(this, field_22787, class_639.method_2950(server.field_3761), server, false, null);
    }
}
