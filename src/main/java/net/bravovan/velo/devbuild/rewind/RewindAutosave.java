package net.bravovan.velo.devbuild.rewind;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Keeps the editor's state durable: every change lands in the recording's edits file (debounced, off the render thread,
 * written to a temp file then atomically renamed so a crash mid-write can't corrupt it). While edits exist there are
 * timestamped backups in {@code backups/<stem>/}, with the newest copies kept.
 */
final class RewindAutosave {
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
    /**
     * Example: steady dragging with changes every 100 ms never goes quiet, so BURST_MS forces a
     * write after 2 s.
     */
    private static final long QUIET_MS = 400L;    // write this long after the last change
    private static final long BURST_MS = 2000L;   // ...but never wait longer than this
    private static final long MIN_WRITE_MS = 1000L;    // never more than one edits write per second, even when dragging forever
    private static final long BACKUP_EVERY_MS = 20_000L;
    private static final int BACKUPS_KEPT = 30;
    /**
     * Oldest states drop once 100 are stored, so undo reaches back at most 99 steps.
     */
    private static final int UNDO_STEPS = 100;

    private final Path recording;
    private long firstChange, lastChange, lastWrite, lastBackup;
    private String lastBackupJson;
    /** Serialized edit states, oldest first; {@code index} is the one on disk. Undo/redo walks this. */
    private final List<String> history = new ArrayList<>();
    private int index = -1;

    RewindAutosave(Path recording, RewindEdits initial) {
        this.recording = recording;
        // index is -1 here, so push leaves history with exactly this one state at index 0.
        push(GSON.toJson(initial));   // the open state is the floor undo can go back to
        this.lastBackupJson = history.get(0);
    }

    /** The edits model is about to be in a new state. */
    void changed() {
        long now = System.currentTimeMillis();
        if (firstChange == 0L) firstChange = now;
        lastChange = now;
    }

    /** Flush if the change burst has gone quiet (or sat too long), rate-capped to one write a second. */
    void tick(RewindEdits edits) {
        if (firstChange == 0L) return;
        long now = System.currentTimeMillis();
        boolean settled = now - lastChange >= QUIET_MS || now - firstChange >= BURST_MS;
        // Not writing leaves firstChange set, so the next tick tries again.
        if (settled && now - lastWrite >= MIN_WRITE_MS) commit(edits, false);
    }

    /** Write whatever is pending and wait for the writer to finish. */
    void flush(RewindEdits edits) {
        if (firstChange != 0L) commit(edits, true);
        drain();
    }

    private void commit(RewindEdits edits, boolean backupNow) {
        // Cleared before the equality check, so a burst that ends where it started still counts as
        // flushed.
        firstChange = 0L;
        lastWrite = System.currentTimeMillis();
        String json = GSON.toJson(edits);
        if (json.equals(history.get(index))) return;   // the burst came back where it started
        push(json);
        boolean backup = !json.equals(lastBackupJson)
                && (backupNow || lastWrite - lastBackup >= BACKUP_EVERY_MS);
        if (backup) { lastBackup = lastWrite; lastBackupJson = json; }
        write(recording, json, backup);
    }

    private void push(String json) {
        while (history.size() > index + 1) history.remove(history.size() - 1); // a new change drops the redo branch
        history.add(json);
        // Trimming the front keeps index pointing at the newest entry, via the next line.
        if (history.size() > UNDO_STEPS) history.remove(0);
        index = history.size() - 1;
    }

    boolean canUndo() { return index > 0; }
    boolean canRedo() { return index < history.size() - 1; }

    /**
     * One step back through the committed edit states. {@code current} is the model as it stands: if it's ahead of
     * disk it gets committed first. Returns the state to move the model to, or null at the beginning.
     */
    RewindEdits undo(RewindEdits current) {
        // Commits pending changes first, so undo steps back from the state the user sees, not an
        // older one.
        if (firstChange != 0L) commit(current, false);
        if (!canUndo()) return null;
        --index;
        return restore();
    }

    RewindEdits redo() {
        if (!canRedo()) return null;
        ++index;
        return restore();
    }

    private RewindEdits restore() {
        String json = history.get(index);
        write(recording, json, false);   // through the queue, so it can't race an in-flight save
        // Counts as a write, so tick's one-per-second cap also covers undo/redo.
        lastWrite = System.currentTimeMillis();
        return GSON.fromJson(json, RewindEdits.class);
    }

    /** Where this recording's backups live. */
    static Path backupDir(Path recording) {
        // "foo.vrewind" becomes backups/foo next to the recording; other extensions are kept in
        // the name.
        String name = recording.getFileName().toString().replaceFirst("\\.vrewind$", "");
        return recording.resolveSibling("backups").resolve(name);
    }

    /** Backups, newest first. */
    static List<Path> backups(Path recording) {
        try (Stream<Path> s = Files.list(backupDir(recording))) {
            return s.filter(f -> f.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.reverseOrder()).toList();
        } catch (Exception e) { return List.of(); }
    }

    // One daemon thread writes, newest wins.
    private static final AtomicReference<Object[]> PENDING = new AtomicReference<>();
    private static final Object LOCK = new Object();
    private static Thread thread;
    private static volatile boolean writing;

    private static void write(Path recording, String json, boolean backup) {
        // Static, shared by every recording: a write for another recording queued before this runs
        // is replaced.
        PENDING.set(new Object[]{ recording, json, backup });   // only the newest pending state matters; the rest are overwritten history
        synchronized (LOCK) {
            // Restarts the writer if it died from its own interrupt.
            if (thread == null || !thread.isAlive()) thread = Thread.ofPlatform().daemon()
                    .name("velo-rewind-autosave").start(RewindAutosave::loop);
            LOCK.notifyAll();
        }
    }

    private static void loop() {
        while (true) {
            // Set before taking the job, so drain never sees both an empty queue and an idle
            // writer while a job is in hand.
            writing = true;
            Object[] job = PENDING.getAndSet(null);
            if (job == null) {
                writing = false;
                synchronized (LOCK) {
                    // Wakes drain before sleeping; the 5 s timeout re-polls in case a notify came
                    // between getAndSet and wait.
                    try { LOCK.notifyAll(); LOCK.wait(5_000L); } // idle — wait for the next job
                    catch (InterruptedException e) { return; }
                    continue;
                }
            }
            Path rec = (Path) job[0];
            String json = (String) job[1];
            try {
                Path target = RewindEdits.fileFor(rec);
                Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                Files.writeString(tmp, json, StandardCharsets.UTF_8);
                // Falls back to a plain replace where the filesystem can't rename atomically.
                try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
                if ((boolean) job[2]) {
                    Path dir = backupDir(rec);
                    Files.createDirectories(dir);
                    // Second resolution: two backups in the same second overwrite each other.
                    String stamp = java.time.LocalDateTime.now().format(
                            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
                    Files.writeString(dir.resolve("edits-" + stamp + ".json"), json, StandardCharsets.UTF_8);
                    List<Path> all = backups(rec);
                    // Entries after the first BACKUPS_KEPT in the newest-first list are deleted,
                    // keeping the 30 newest.
                    for (int i = BACKUPS_KEPT; i < all.size(); i++) Files.deleteIfExists(all.get(i));
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger("Velo Rewind").warn("Velo Rewind couldn't save the edits of {}",
                        rec.getFileName(), e);
            } finally {
                writing = false;
            }
        }
    }

    /** Block until the queue is empty (bounded), so the last edits aren't lost. */
    private static void drain() {
        // Bounded at 5 s, so a stuck write can't hang shutdown; after that the pending state may
        // be lost.
        long until = System.currentTimeMillis() + 5_000L;
        synchronized (LOCK) {
            while ((PENDING.get() != null || writing) && System.currentTimeMillis() < until) {
                LOCK.notifyAll();
                try { LOCK.wait(100L); } catch (InterruptedException e) { return; }
            }
        }
    }
}
