package net.bravovan.velo.dev.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.VeloPaths;
import org.junit.jupiter.api.Test;

/** Issue 13, job 3: private world notes, and the picture a note carries. */
class NotesTest {
    @Test
    void aPrivateNoteIsSavedListedAndDeleted() throws Exception {
        GameFixture.play("join");
        Note note = NoteStore.draft();
        note.title = "Farm";
        note.text = "Feed the cows";
        Note.Check check = new Note.Check();
        check.text = "wheat";
        note.checks.add(check);
        String[] error = {null};
        Note[] saved = {null};
        NoteStore.save(note, n -> saved[0] = n, e -> error[0] = e);
        assertEquals(null, error[0]);
        String file = Files.readString(VeloPaths.config().resolve("world-notes.json"));
        assertTrue(file.contains("Feed the cows") && file.contains("wheat"), file);
        assertTrue(NoteStore.allLocal().stream().anyMatch(n -> n.id.equals(saved[0].id)));

        NoteStore.delete(saved[0], () -> { }, e -> error[0] = e);
        assertFalse(NoteStore.allLocal().stream().anyMatch(n -> n.id.equals(saved[0].id)));
        assertFalse(Files.readString(VeloPaths.config().resolve("world-notes.json")).contains("Feed the cows"));
    }

    @Test
    void picturesAreShrunkToTheirLongestSideAndNonPicturesRefused() throws Exception {
        Path big = Files.createTempFile("note", ".png");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", big.toFile());
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(NotePictures.shrink(big)));
        assertEquals(256, out.getWidth());
        assertEquals(128, out.getHeight());

        Path text = Files.writeString(Files.createTempFile("note", ".png"), "not a picture");
        assertThrows(IOException.class, () -> NotePictures.shrink(text));
    }
}
