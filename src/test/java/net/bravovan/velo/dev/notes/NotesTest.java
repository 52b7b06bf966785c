/*
 * Drives the notes feature through NoteStore and the editor screen inside the shared game fixture.
 * A private note is saved through NoteStore.save with success and error callbacks and checked in
 * world-notes.json under the config directory. A shared note goes to the backend started by
 * VeloNet.up. A second player's token ticks one of its checklist rows, and game ticks bring the
 * change back into the local store. The editor tests render a frame, find a label's drawn position
 * with a regex and click 2 pixels inside it.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.gson.JsonObject;
import net.bravovan.velo.GameFixture;
import net.bravovan.velo.config.VeloPaths;
import net.bravovan.velo.module.ModuleRegistry;
import net.bravovan.velo.network.VeloNet;
import org.junit.jupiter.api.Test;

/** Private and shared world notes, the picture a note carries, and what stays behind Velo+. */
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
        // Single-element arrays let the lambdas hand results out, since captured locals must be
        // effectively final.
        String[] error = {null};
        Note[] saved = {null};
        // The results are read with no wait, so this local save is expected to call back before it
        // returns.
        NoteStore.save(note, n -> saved[0] = n, e -> error[0] = e);
        assertEquals(null, error[0]);
        String file = Files.readString(VeloPaths.config().resolve("world-notes.json"));
        assertTrue(file.contains("Feed the cows") && file.contains("wheat"), file);
        assertTrue(NoteStore.allLocal().stream().anyMatch(n -> n.id.equals(saved[0].id)));

        NoteStore.delete(saved[0], () -> { }, e -> error[0] = e);
        assertFalse(NoteStore.allLocal().stream().anyMatch(n -> n.id.equals(saved[0].id)));
        // Deleting rewrites the file as well as the in-memory list.
        assertFalse(Files.readString(VeloPaths.config().resolve("world-notes.json")).contains("Feed the cows"));
    }

    @Test
    void picturesAreShrunkToTheirLongestSideAndNonPicturesRefused() throws Exception {
        Path big = Files.createTempFile("note", ".png");
        // A 600 by 300 image: the longest side becomes 256 and the other keeps the ratio, 300 ×
        // 256 / 600 = 128.
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", big.toFile());
        BufferedImage out = ImageIO.read(new ByteArrayInputStream(NotePictures.shrink(big)));
        assertEquals(256, out.getWidth());
        assertEquals(128, out.getHeight());

        // The .png suffix makes no difference; content that ImageIO cannot decode makes shrink
        // throw IOException.
        Path text = Files.writeString(Files.createTempFile("note", ".png"), "not a picture");
        assertThrows(IOException.class, () -> NotePictures.shrink(text));
    }

    @Test
    void aSharedNoteReachesAnotherPlayerThroughTheBackendAndBack() throws Exception {
        VeloNet.up();
        String mate = "dddddddd1111222233334444aaaabbbb";
        // Registers a second backend session for the mate's id and returns its token, which is
        // used below to act as that player.
        String token = VeloNet.other(mate, "NoteMate");
        GameFixture.play("join server notes.example");
        ModuleRegistry.get("world-notes").orElseThrow().setEnabled(true);
        Note note = NoteStore.draft();
        note.local = false;
        note.text = "Meet at the portal";
        note.people.add(mate);
        Note.Check check = new Note.Check();
        check.id = "c1";
        check.text = "obsidian";
        note.checks.add(check);
        Note[] saved = {null};
        String[] error = {null};
        NoteStore.save(note, n -> saved[0] = n, e -> error[0] = e);
        // A shared save goes over the network, so the callbacks fire later; the test polls until
        // either one has run.
        VeloNet.await(() -> saved[0] != null || error[0] != null, "the shared save");
        assertEquals(null, error[0]);
        // The saved note is tagged with "mp:" plus the server joined above.
        assertEquals("mp:notes.example", saved[0].server);

        JsonObject tick = new JsonObject();
        tick.addProperty("id", saved[0].id);
        tick.addProperty("check", "c1");
        tick.addProperty("done", true);
        // Ticks the row as the mate. The response carries the whole note, and its text shows the
        // tick reached this same note.
        assertEquals("Meet at the portal", VeloNet.post("/v1/notes/check", tick, token).getAsJsonObject("note").get("text").getAsString());
        // The local copy changes only as the game runs, so each poll plays a tick before reading
        // the first row.
        VeloNet.await(() -> {
            GameFixture.play("tick");
            return NoteStore.byId(saved[0].id).checks.get(0).done;
        }, "the mate's tick");
        // doneBy holds the display name the mate was registered with.
        assertEquals("NoteMate", NoteStore.byId(saved[0].id).checks.get(0).doneBy);
        GameFixture.play("leave");
    }

    @Test
    void aSaveRefusedAfterDroppingABlankChecklistRowKeepsTheRowsBelowIt() {
        GameFixture.play("join");
        Note note = NoteStore.draft();
        note.local = false; // shared with people, but none picked yet: the save is refused
        // A blank row above a filled one; after the refused save the row below the dropped blank
        // must still be shown.
        for (String text : new String[] {"", "wheat"}) {
            Note.Check check = new Note.Check();
            check.text = text;
            note.checks.add(check);
        }
        GameFixture.client().method_1507(new NoteEditScreen(null, note, true));
        // The render log lists drawn text as text x,y "label", and the click lands 2 pixels right
        // of and below the label's position.
        Matcher save = Pattern.compile("text (-?\\d+),(-?\\d+) \"Save note\"").matcher(GameFixture.play("render"));
        assertTrue(save.find());
        GameFixture.play("click " + (Integer.parseInt(save.group(1)) + 2) + " " + (Integer.parseInt(save.group(2)) + 2));
        assertTrue(GameFixture.play("render").contains("Pick at least one person"));
        // Scrolling the checklist lays its rows out again from the note.
        String frame = GameFixture.play("scroll 100 200 1", "render");
        assertTrue(frame.contains("wheat"), frame);
        // Passing null closes the screen so later tests start without it.
        GameFixture.client().method_1507(null);
        GameFixture.play("leave");
    }

    @Test
    void pictureAndWhiteboardNotesAreRefusedWithoutVeloPlus() {
        GameFixture.play("join");
        GameFixture.clearToasts();
        // Each label is matched exactly as drawn, two spaces and a plus included, and both kinds
        // must show the same refusal message.
        for (String kind : new String[] {"Picture  +", "Whiteboard  +"}) {
            GameFixture.client().method_1507(new NoteEditScreen(null, NoteStore.draft(), true));
            Matcher at = Pattern.compile("text (-?\\d+),(-?\\d+) \"" + Pattern.quote(kind) + "\"").matcher(GameFixture.play("render"));
            assertTrue(at.find(), kind);
            GameFixture.play("click " + (Integer.parseInt(at.group(1)) + 2) + " " + (Integer.parseInt(at.group(2)) + 2));
            String frame = GameFixture.play("render");
            assertTrue(frame.contains("Picture and whiteboard notes are Velo+ - try it free for 7 days in the Store."), frame);
        }
        GameFixture.client().method_1507(null);
        GameFixture.play("leave");
    }
}
