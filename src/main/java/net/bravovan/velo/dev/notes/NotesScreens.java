package net.bravovan.velo.dev.notes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Screen openers for notes:
 *
 * <ul>
 *   <li>{@link NotesListScreen} — the browser.</li>
 *   <li>{@link NoteEditScreen} — the editor.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class NotesScreens {

    private NotesScreens() {
    }

    /** Opens the editor on a given note. */
    public static void open(Note note) {
        class_310.method_1551().method_1507(new NoteEditScreen(null, note, false));
    }

    /** The browser. */
    public static void list() {
        class_310.method_1551().method_1507(new NotesListScreen(null));
    }

    /** A mention opens its note; a note that is no longer loaded
     *  falls back to the mentions tab. */
    static void openMention(NoteStore.Mention mention) {
        // Looked up by id, so a mention works only while its note is loaded.
        Note note = NoteStore.byId(mention.id());
        if (note != null) open(note);
        else {
            // The browser is made to show its mentions tab before it is opened, so it opens on
            // that tab.
            NotesListScreen screen = new NotesListScreen(null);
            screen.showMentions();
            class_310.method_1551().method_1507(screen);
        }
    }
}
