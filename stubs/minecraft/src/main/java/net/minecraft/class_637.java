// Stand-in for the host game's net.minecraft.class_637 (ClientCommandSource), which Fabric API makes a
// FabricClientCommandSource: feedback and errors go to the player's chat.
package net.minecraft;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class class_637 implements FabricClientCommandSource {
    private final class_310 client;

    public class_637(class_310 client) { this.client = client; }

    @Override
    public void sendFeedback(class_2561 message) { if (client.field_1724 != null) client.field_1724.method_7353(message, false); }

    /**
     * Sent as plain feedback here. Fabric's client command source colours errors red.
     */
    @Override
    public void sendError(class_2561 message) { sendFeedback(message); }

    @Override
    public class_310 getClient() { return client; }

    @Override
    public class_746 getPlayer() { return client.field_1724; }

    @Override
    public class_638 getWorld() { return client.field_1687; }
}
