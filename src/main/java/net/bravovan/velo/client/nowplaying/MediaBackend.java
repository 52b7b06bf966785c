package net.bravovan.velo.client.nowplaying;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The OS session's "now playing" source. Implementations throw on failure (no session manager, player died between calls). */
@Environment(EnvType.CLIENT)
interface MediaBackend {

  /** Best player right now, or null when nothing is playing in a state worth showing. */
  MediaState poll() throws Exception;

  void playPause(MediaState state) throws Exception;

  void next(MediaState state) throws Exception;

  void previous(MediaState state) throws Exception;

  void setVolume(MediaState state, double volume) throws Exception;

  /** Absolute seek; {@code state} says whether the player supports it. */
  void seek(MediaState state, long positionMs) throws Exception;

  default void close() {}

  /** A helper process's whole output, read on its own thread so the caller can wait with a timeout. */
  static CompletableFuture<byte[]> output(Process p) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        return p.getInputStream().readAllBytes();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }, Thread::startVirtualThread);
  }

  /** The backend for the running OS. */
  static MediaBackend forThisOs() {
    // An unset property yields "", which falls through to MPRIS.
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    // The Windows check runs first; "darwin" also catches non-standard macOS names.
    if (os.contains("win")) return new WindowsSmtc();
    if (os.contains("mac") || os.contains("darwin")) return new MacScript();
    // Everything else uses MPRIS over D-Bus.
    return new LinuxMpris();
  }
}
