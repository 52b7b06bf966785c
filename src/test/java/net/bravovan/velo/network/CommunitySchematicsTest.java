/*
 * Tests the community schematic client against the backend replacement. One test uploads a file
 * with a preview, finds it in a listing, votes, and downloads it back. The other makes two loaders
 * share one preview texture. Each test first writes a small schematic into SchematicIO's folder,
 * because upload reads from a path.
 */
package net.bravovan.velo.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;
import net.bravovan.velo.client.gui.RemoteTextureLoader;
import net.bravovan.velo.client.redstone.SchematicIO;
import net.bravovan.velo.client.schematics.CommunitySchematicsClient;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** Community schematics through the backend replacement on 127.0.0.1. */
class CommunitySchematicsTest {

    @Test
    void uploadListVoteAndDownloadASchematic() throws Exception {
        VeloNet.up();
        Path file = SchematicIO.veloFolder().resolve("shared.veloschem");
        Files.createDirectories(file.getParent());
        // The bytes are arbitrary; the download is later compared byte for byte with them.
        Files.write(file, new byte[] {1, 2, 3, 4});

        // The preview bytes here only begin like a PNG header; this test never loads the preview.
        CommunitySchematicsClient.Item up = CommunitySchematicsClient.upload(file, "Piston Door", "2x2",
                List.of("door"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        assertTrue(up.mine());
        CommunitySchematicsClient.Page page = CommunitySchematicsClient.list("new", "piston", "", 0);
        assertTrue(page.items().stream().anyMatch(i -> i.id().equals(up.id())), page.toString());

        assertEquals(1, CommunitySchematicsClient.vote(up.id(), true).votes());
        Path got = CommunitySchematicsClient.download(up);
        // The regex accepts the title alone, or followed by a numbered suffix such as (2), before
        // .veloschem.
        assertTrue(got.getFileName().toString().matches("Piston Door( \\(\\d+\\))?\\.veloschem"), got.toString());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(got));
    }

    @Test
    void twoAsksForTheSamePreviewWhileItLoadsBothGetIt() throws Exception {
        VeloNet.up();
        Path file = SchematicIO.veloFolder().resolve("farm.veloschem");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {5, 6});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is written here because this test does load the preview into a texture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        CommunitySchematicsClient.Item up = CommunitySchematicsClient.upload(file, "Farm", "", List.of(), png.toByteArray());

        // The list tile and the opened preview ask for the same picture.
        String url = CommunitySchematicsClient.previewUrl(up.id());
        class_2960[] got = new class_2960[2];
        // Both loads start before either finishes. Both callbacks must get the same id, so a
        // second request for a URL that is still loading shares the first's result.
        RemoteTextureLoader.load(url, id -> got[0] = id);
        RemoteTextureLoader.load(url, id -> got[1] = id);
        VeloNet.await(() -> got[0] != null && got[1] != null, "the preview for both");
        assertEquals(got[0], got[1]);
    }
}
