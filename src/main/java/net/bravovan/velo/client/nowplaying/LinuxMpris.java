package net.bravovan.velo.client.nowplaying;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** MPRIS over the session D-Bus, spoken through the gdbus command line tool and parsed from its text output. */
@Environment(EnvType.CLIENT)
final class LinuxMpris implements MediaBackend {

  private static final String PREFIX = "org.mpris.MediaPlayer2.";
  private static final String PATH = "/org/mpris/MediaPlayer2";
  private static final Pattern NAME = Pattern.compile("'(org\\.mpris\\.MediaPlayer2\\.[^']+)'");

  /** Bus names barely change between polls; re-list every few seconds, or every second while none were found. */
  private List<String> names = List.of();
  private long namesAt;
  /** Last chosen player, preferred so two playing players don't flap the card. */
  private String sticky;

  @Override
  public MediaState poll() throws Exception {
    long now = System.nanoTime();
    // Re-lists after 3 s normally, or after 1 s while no players were found.
    if (now - namesAt > 3_000_000_000L || (names.isEmpty() && now - namesAt > 1_000_000_000L)) {
      namesAt = now;
      List<String> found = new ArrayList<>();
      Matcher m = NAME.matcher(gdbus("--dest", "org.freedesktop.DBus", "--object-path", "/org/freedesktop/DBus",
          "--method", "org.freedesktop.DBus.ListNames"));
      while (m.find()) found.add(m.group(1));
      names = found;
    }

    MediaState best = null;
    int bestScore = Integer.MIN_VALUE;
    for (String name : names) {
      MediaState state;
      try {
        state = read(name);
      } catch (IOException e) {
        // Player likely vanished between list and read; re-list on the next poll.
        namesAt = 0;
        continue;
      }
      if (state == null) continue;
      // Prefer the player that is actually playing, then the last pick, then
      // Spotify; KDE Connect ranks below the rest.
      String id = name.substring(PREFIX.length()).toLowerCase(Locale.ROOT);
      // Playing (100) always beats the sticky bonus (10) and the Spotify bonus (5); a playing KDE
      // Connect player still scores 80 and outranks any paused one.
      int score = (state.playing() ? 100 : 0)
          + (name.equals(sticky) ? 10 : 0)
          + (id.startsWith("spotify") ? 5 : 0)
          - (id.startsWith("kdeconnect") ? 20 : 0);
      if (score > bestScore) {
        bestScore = score;
        best = state;
      }
    }
    // Stored with the prefix so it compares equal to the bus names.
    sticky = best == null ? null : PREFIX + best.player();
    return best;
  }

  /** Null when the player is stopped or reports no title. */
  private MediaState read(String name) throws Exception {
    long asked = System.nanoTime();
    String out = gdbus("--dest", name, "--object-path", PATH, "--method",
        "org.freedesktop.DBus.Properties.GetAll", "org.mpris.MediaPlayer2.Player");
    long answered = System.nanoTime();

    String status = string(out, "PlaybackStatus");
    String title = string(out, "xesam:title");
    if (title == null || title.isBlank() || "Stopped".equals(status)) return null;
    // The answer arrives after half a round trip, so the position we read was
    // already that old; correct the timebase to the midpoint of the query.
    long sampled = asked + (answered - asked) / 2;
    // -1 marks a player that reports no volume; reported volumes are capped at 1.
    double volume = number(out, "Volume", -1);
    return new MediaState(
        name.substring(PREFIX.length()),
        title,
        string(out, "xesam:artist"),
        string(out, "xesam:album"),
        artPath(string(out, "mpris:artUrl")),
        (long) number(out, "mpris:length", 0) / 1000,
        (long) number(out, "Position", 0) / 1000,
        sampled,
        "Playing".equals(status),
        volume < 0 ? -1 : Math.min(1, volume),
        bool(out, "CanGoNext"),
        bool(out, "CanGoPrevious"),
        bool(out, "CanSeek"));
  }

  /**
   * "file:///a/b%20c.png" → "/a/b c.png"; other URLs pass through. '+' is escaped
   * before decoding so it survives as a literal character.
   */
  private static String artPath(String url) {
    if (url == null || url.isBlank()) return null;
    if (url.startsWith("file://")) {
      return URLDecoder.decode(url.substring(7).replace("+", "%2B"), StandardCharsets.UTF_8);
    } else {
      return url;
    }
  }

  @Override
  public void playPause(MediaState s) throws Exception {
    call(s, "PlayPause");
  }

  @Override
  public void next(MediaState s) throws Exception {
    call(s, "Next");
  }

  @Override
  public void previous(MediaState s) throws Exception {
    call(s, "Previous");
  }

  @Override
  public void setVolume(MediaState s, double volume) throws Exception {
    gdbus("--dest", PREFIX + s.player(), "--object-path", PATH, "--method",
        "org.freedesktop.DBus.Properties.Set", "org.mpris.MediaPlayer2.Player", "Volume",
        "<" + String.format(Locale.ROOT, "%.3f", volume) + ">");
  }

  @Override
  public void seek(MediaState s, long positionMs) throws Exception {
    // MPRIS Seek is relative and in microseconds; offset from where the position is now.
    long deltaUs = (positionMs - s.positionNow()) * 1000L;
    gdbus("--dest", PREFIX + s.player(), "--object-path", PATH, "--method",
        "org.mpris.MediaPlayer2.Player.Seek", "int64 " + deltaUs);
  }

  private static void call(MediaState s, String method) throws Exception {
    gdbus("--dest", PREFIX + s.player(), "--object-path", PATH, "--method",
        "org.mpris.MediaPlayer2.Player." + method);
  }

  /** Runs "gdbus call --session" and returns its output; a timeout or non-zero exit becomes an IOException. */
  private static String gdbus(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(List.of("gdbus", "call", "--session"));
    cmd.addAll(List.of(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    // The output is read on its own thread while this one waits, so a full pipe buffer cannot
    // block the child and a stalled player still times out after three seconds.
    CompletableFuture<byte[]> out = MediaBackend.output(p);
    if (!p.waitFor(3, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IOException("gdbus timed out");
    }
    String s = new String(out.join(), StandardCharsets.UTF_8);
    if (p.exitValue() != 0) throw new IOException(s.trim());
    return s;
  }

  /** Start index of a variant's value within a gdbus dict dump, or -1. */
  private static int valueStart(String text, String key) {
    int at = text.indexOf("'" + key + "': <");
    if (at < 0) return -1;
    // Skips the quote, "': <" and the key, landing on the first character of the value.
    int i = at + key.length() + 5;
    // Typed variants carry a type prefix before the value (<@x 5000000>,
    // <int64 5000000>); step past it. Booleans are left alone.
    if (i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '@')
        && !text.startsWith("true", i) && !text.startsWith("false", i)) {
      int sp = text.indexOf(' ', i);
      if (sp > 0) i = sp + 1;
    }
    return i;
  }

  /** Scalar string or string array (arrays join with ", "); null when absent or empty. */
  static String string(String text, String key) {
    int i = valueStart(text, key);
    // A match at the very end of the text leaves no value to read.
    if (i < 0 || i >= text.length()) return null;
    if (text.charAt(i) == '[') {
      List<String> parts = new ArrayList<>();
      i++;
      while (i < text.length() && text.charAt(i) != ']') {
        char q = text.charAt(i);
        if (q == '\'' || q == '"') {
          StringBuilder sb = new StringBuilder();
          i = quoted(text, i, sb);
          parts.add(sb.toString());
        } else {
          i++;
        }
      }
      return parts.isEmpty() ? null : String.join(", ", parts);
    } else if (text.charAt(i) == '\'' || text.charAt(i) == '"') {
      StringBuilder sb = new StringBuilder();
      quoted(text, i, sb);
      return sb.toString();
    } else {
      return null;
    }
  }

  /** Reads one single- or double-quoted literal starting at text[i], appending it unescaped to sb; returns the index after the closing quote. Understands
   * the escape set GVariant dumps produce. */
  private static int quoted(String text, int i, StringBuilder sb) {
    char q = text.charAt(i++);
    while (i < text.length()) {
      char c = text.charAt(i++);
      if (c == q) return i;
      if (c == '\\' && i < text.length()) {
        char e = text.charAt(i++);
        switch (e) {
          case 'n' -> sb.append('\n');
          case 't' -> sb.append('\t');
          case 'u' -> {
            if (i + 4 <= text.length()) {
              sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
              i += 4;
            }
          }
          case 'U' -> {
            if (i + 8 <= text.length()) {
              sb.appendCodePoint(Integer.parseInt(text.substring(i, i + 8), 16));
              i += 8;
            }
          }
          default -> sb.append(e);  // \\ \" \' and anything unknown
        }
      } else {
        sb.append(c);
      }
    }
    return i;
  }

  static double number(String text, String key, double fallback) {
    int i = valueStart(text, key);
    if (i < 0) return fallback;
    int j = i;
    while (j < text.length() && "-+.0123456789eE".indexOf(text.charAt(j)) >= 0) j++;
    try {
      return j > i ? Double.parseDouble(text.substring(i, j)) : fallback;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  private static boolean bool(String text, String key) {
    int i = valueStart(text, key);
    // A missing key reads as false.
    return i >= 0 && text.startsWith("true", i);
  }
}
