/*
 * Joins a server address, checks that LastServer kept it in memory and in last-server.json, then
 * has LastServer.join connect to it again.
 */
package net.bravovan.velo.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.client.gui.title.LastServer;
import net.bravovan.velo.config.VeloPaths;
import net.minecraft.class_412;
import org.junit.jupiter.api.Test;

/** "Jump back in": the server joined last is saved on join and joined again from the title menu. */
class LastServerTest {

    @Test
    void theLastServerIsSavedOnJoinAndJumpBackInJoinsIt() throws Exception {
        GameFixture.play("join server 127.0.0.1:25599", "tick", "leave");
        assertEquals("127.0.0.1:25599", LastServer.get().address());
        assertTrue(Files.readString(VeloPaths.config().resolve("last-server.json")).contains("127.0.0.1:25599"));

        LastServer.join();
        // class_412.CONNECTS collects connect lines. The newest must point at the saved address,
        // and the next tick's output must echo it.
        assertTrue(class_412.CONNECTS.getLast().endsWith("-> 127.0.0.1:25599"), class_412.CONNECTS.toString());
        assertTrue(GameFixture.play("tick").contains("connect> " + class_412.CONNECTS.getLast()), "the launcher prints the connect");
    }
}
