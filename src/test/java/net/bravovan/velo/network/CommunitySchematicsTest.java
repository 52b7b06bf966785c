package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.client.schematics.CommunitySchematicsClient;
import org.junit.jupiter.api.Test;

/** Issue 12, job 5: community schematics through the backend replacement on 127.0.0.1. */
class CommunitySchematicsTest {

    @Test
    void uploadListVoteAndDownloadASchematic() throws Exception {
        VeloNet.up();
        Path file = SchematicIO.veloFolder().resolve("shared.veloschem");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1, 2, 3, 4});

        CommunitySchematicsClient.Item up = CommunitySchematicsClient.upload(file, "Piston Door", "2x2",
                List.of("door"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(up.mine());
        CommunitySchematicsClient.Page page = CommunitySchematicsClient.list("new", "piston", "", 0);
        assertTrue(page.items().stream().anyMatch(i -> i.id().equals(up.id())), page.toString());

        assertEquals(1, CommunitySchematicsClient.vote(up.id(), true).votes());
        Path got = CommunitySchematicsClient.download(up);
        assertTrue(got.getFileName().toString().matches("Piston Door( \\(\\d+\\))?\\.veloschem"), got.toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(got));
    }
}
