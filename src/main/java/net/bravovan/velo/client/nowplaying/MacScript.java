package net.bravovan.velo.client.nowplaying;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Music.app and Spotify via AppleScript, one osascript run per query. Only Spotify exposes cover art
 * (as a URL); Music.app's art stays empty.
 */
@Environment(EnvType.CLIENT)
final class MacScript implements MediaBackend {

  private static final String SEP = "\u001f";

  /** One round trip reads every field we show, separated by ASCII 31. */
  private static String query(String app) {
    // Music.app returns an empty string here, which blank() turns into null.
    String art = app.equals("Spotify") ? "artwork url of current track" : "\"\"";  // Music.app gives no art URL
    return "if application \"" + app + "\" is running then\n"
        + "tell application \"" + app + "\"\n"
        + "if player state is stopped then return \"\"\n"
        + "set s to (ASCII character 31)\n"
        + "return (name of current track) & s & (artist of current track) & s & (album of current track) & s"
        + " & " + art + " & s & (duration of current track) & s"
        + " & (player position) & s & (player state as string) & s & (sound volume)\n"
        + "end tell\n"
        + "end if\n"
        + "return \"\"";
  }

  @Override
  public MediaState poll() throws Exception {
    // Spotify is asked first, so it wins when both apps are running.
    for (String app : new String[]{ "Spotify", "Music" }) {
      String out = osascript(query(app)).trim();
      if (out.isEmpty()) continue;
      // A limit of -1 keeps trailing empty fields, so an empty volume still counts toward the
      // eight.
      String[] f = out.split(SEP, -1);
      // Fewer than eight fields means odd output; the next app is tried.
      if (f.length < 8) continue;
      // Spotify reports milliseconds, Music.app seconds — both lengths normalize
      // to ms here so the card sees one unit.
      double duration = parse(f[4]);
      long lengthMs = (long) (app.equals("Spotify") ? duration : duration * 1000);
      return new MediaState(
          app,
          f[0],
          blank(f[1]),
          blank(f[2]),
          blank(f[3]),
          lengthMs,
          (long) (parse(f[5]) * 1000),
          System.nanoTime(),
          f[6].trim().toLowerCase(Locale.ROOT).equals("playing"),
          parse(f[7]) / 100.0,
          true,
          true,
          true);
    }
    return null;
  }

  private static String blank(String s) {
    // AppleScript prints "missing value" for absent properties.
    return s == null || s.isBlank() || s.equals("missing value") ? null : s;
  }

  /** Numbers may arrive with a comma decimal separator; normalize before parsing. */
  private static double parse(String s) {
    try {
      return Double.parseDouble(s.trim().replace(',', '.'));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static void tell(MediaState s, String cmd) throws Exception {
    osascript("tell application \"" + s.player() + "\" to " + cmd);
  }

  @Override
  public void playPause(MediaState s) throws Exception {
    tell(s, "playpause");
  }

  @Override
  public void next(MediaState s) throws Exception {
    tell(s, "next track");
  }

  @Override
  public void previous(MediaState s) throws Exception {
    tell(s, "previous track");
  }

  @Override
  public void setVolume(MediaState s, double volume) throws Exception {
    // Volume from 0 to 1 is mapped back to 0 to 100.
    tell(s, "set sound volume to " + Math.round(volume * 100));
  }

  @Override
  public void seek(MediaState s, long positionMs) throws Exception {
    tell(s, String.format(Locale.ROOT, "set player position to %.2f", positionMs / 1000.0));
  }

  /** Runs one AppleScript and returns its stdout. */
  private static String osascript(String script) throws IOException, InterruptedException {
    Process p = new ProcessBuilder("osascript", "-e", script)
        .redirectError(ProcessBuilder.Redirect.DISCARD)  // "<player> got an error" chatter
        .start();
    CompletableFuture<byte[]> out = MediaBackend.output(p);
    // Only a timeout raises here; a failing script simply returns whatever output it printed.
    if (!p.waitFor(3, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IOException("osascript timed out");
    }
    return new String(out.join(), StandardCharsets.UTF_8);
  }
}
