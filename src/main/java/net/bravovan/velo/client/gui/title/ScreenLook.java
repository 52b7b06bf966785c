/*
 * Loads the look of the title, pause, loading, menu and list screens from a JSON file and serves
 * it through static getters. Each getter first calls refresh, which at most every half second
 * compares the file's modification time and size with the last seen stamp. When that stamp
 * changes, refresh parses every section into new objects, swaps them into volatile fields and
 * bumps generation. The readers clamp numbers, restrict strings to allowed sets and fall back to
 * field defaults for missing or malformed values. Getters hand out the parsed settings only while
 * plus() holds and otherwise return the shared default instances.
 */
package net.bravovan.velo.client.gui.title;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.bravovan.velo.client.network.StoreClient;
import net.bravovan.velo.client.plus.PlusAccess;
import net.bravovan.velo.config.VeloPaths;

public final class ScreenLook {
   /**
    * Each field initializer is the default that readTitle starts from and that isDefault checks
    * against; the three color fields hold -1 when the file gives no valid color.
    */
   public static final class Title {
      public String background = "velo";

      public int dim = 0;

      public int scrim = 100;

      public int blur = 0;

      public String align = "left";

      public float scale = 1.0f;

      public String font = "Archivo";

      public int color = -1;

      public int hoverColor = -1;

      public int accent = -1;

      public String buttons = "words";

      public boolean shadow = false;

      public int glow = 0;

      public boolean brand = true;

      public boolean jump = true;

      public boolean footer = true;

      public boolean store = true;


      /**
       * Keyed by button name, each array holds dx then dy, both clamped to [-1, 1] by readTitle;
       * zero offsets are never stored, so an empty map means no button was moved.
       */
      public final Map<String, float[]> moved;

      public Title() {
         this.moved = new HashMap<>();
      }

      /**
       * A button missing from moved has offset 0 on both axes.
       */
      public float dx(String btn) {
         float[] v = this.moved.get(btn);
         return v == null ? 0.0F : v[0];
      }

      public float dy(String btn) {
         float[] v = this.moved.get(btn);
         return v == null ? 0.0F : v[1];
      }

      /**
       * Must check every field against its initializer, or a changed setting in an unchecked field
       * would still be collapsed into DEFAULT_TITLE by readTitle; comparing scale exactly works
       * because an unset scale keeps the literal 1.0f.
       */
      boolean isDefault() {
         return "velo".equals(this.background) && this.dim == 0 && this.scrim == 100 && this.blur == 0 && "left".equals(this.align) && this.scale == 1.0f && "Archivo".equals(this.font) && this.color == -1 && this.hoverColor == -1 && this.accent == -1 && "words".equals(this.buttons) && !this.shadow && this.glow == 0 && this.brand && this.jump && this.footer && this.store && this.moved.isEmpty();
      }
   }

   /**
    * Unlike the other blur settings, blur here accepts -1 to 10, and tint keeps its initial value
    * when the file's tint is absent or invalid.
    */
   public static final class Pause {
      public int dim = 100;

      public int blur = -1;

      public int tint = 526347;

      public String align = "left";

      public String panel = "glass";

      public boolean cards = true;

      public int accent = -1;

      public int color = -1;
   }

   /**
    * The three color fields keep these initial values instead of -1 when the file's value is
    * absent or invalid.
    */
   public static final class Loading {
      public String background = "velo";

      public int color = 723728;

      public int blur = 40;

      public int dim = 25;

      public boolean logo = true;

      public float logoSize = 1.0f;

      public String bar = "line";

      public int barColor = 16777215;

      public String caption = "";

      public String captionFont = "Inter";

      public float captionSize = 1.0f;

      public int captionColor = 16777215;
   }

   public static final class Menu {
      public String style = "velo";

      public String open = "spring";

      public String close = "spring";

      public String pages = "slide";

      public float speed = 1.0f;

      public int dim = 44;

      public int clear = 0;

      public int radius = -1;

      /**
       * Lets readMenu return the shared DEFAULT_MENU when the parsed section equals the defaults.
       */
      public boolean isDefault() {
         return "velo".equals(this.style) && "spring".equals(this.open) && "spring".equals(this.close) && "slide".equals(this.pages) && this.speed == 1.0f && this.dim == 44 && this.clear == 0 && this.radius == -1;
      }
   }

   private static final Menu DEFAULT_MENU = new Menu();
   /**
    * Written only inside the synchronized refresh and read without a lock by menu(), so it is
    * volatile to make each swap visible to readers.
    */
   private static volatile Menu menu = DEFAULT_MENU;

   public static final class Lists {
      public String cards = "glass";

      public int clear = 0;

      public int radius = 9;

      public int accent = -1;

      public String background = "velo";

      public int dim = 0;

      public int blur = 0;

      public String enter = "rise";
   }

   private static final Lists DEFAULT_LISTS = new Lists();
   private static volatile Lists lists = DEFAULT_LISTS;

   /**
    * Same pattern as every section getter: refresh first, then the parsed value or the shared
    * default depending on plus().
    */
   public static Lists lists() {
      refresh();
      return plus() ? lists : DEFAULT_LISTS;
   }

   public static Menu menu() {
      refresh();
      return plus() ? menu : DEFAULT_MENU;
   }

   private static final Title DEFAULT_TITLE = new Title();

   private static final Pause DEFAULT_PAUSE = new Pause();

   private static final Loading DEFAULT_LOADING = new Loading();


   private static volatile Title title = DEFAULT_TITLE;
   private static volatile Pause pause = DEFAULT_PAUSE;
   private static volatile Loading loading = DEFAULT_LOADING;
   /**
    * Long.MIN_VALUE means never checked, which makes the first refresh skip the half-second
    * throttle; 0 means the file is absent or its attributes could not be read.
    */
   private static long stamp = Long.MIN_VALUE;
   private static long checkedAt = 0L;
   /**
    * Incremented on every detected change, including the first load and the file disappearing, so
    * a caller holding an older value can tell that the returned settings may differ.
    */
   private static volatile int generation = 0;
   /**
    * When this system property is set, it replaces the settings path and the background picture
    * directory, and plus() always returns true.
    */
   private static final String TOUR_FILE = System.getProperty("velo.screenLook");


   /**
    * Cached result of PlusAccess.allowed(), together with the time of the last check in
    * milliseconds.
    */
   private static boolean proof = false;
   private static long proofAt = 0L;

   private ScreenLook() {
   }

   public static Path file() {
      return TOUR_FILE != null ? Path.of(TOUR_FILE) : VeloPaths.config().resolve("screens.json");
   }

   /**
    * Looks in the settings file's own directory when the property is set, otherwise in the
    * backgrounds directory, and tries extensions in the listed order, so with both sky.png and
    * sky.jpg present, picture("sky") returns the png; it returns null when no file matches.
    */
   public static Path picture(String which) {
      Path dir = TOUR_FILE != null ? Path.of(TOUR_FILE).toAbsolutePath().getParent() : VeloPaths.root().resolve("backgrounds");

      for (String ext : new String[]{"png", "jpg", "jpeg", "gif", "bmp"}) {
         Path p = dir.resolve(which + "." + ext);
         if (Files.isRegularFile(p)) {
            return p;
         }
      }
      return null;
   }

   public static Title title() {
      refresh();
      return plus() ? title : DEFAULT_TITLE;
   }

   public static Pause pause() {
      refresh();
      return plus() ? pause : DEFAULT_PAUSE;
   }

   public static Loading loading() {
      refresh();
      return plus() ? loading : DEFAULT_LOADING;
   }

   public static int generation() {
      return generation;
   }

   /**
    * Checks the property, then StoreClient (treating any throwable as no), then the rate-limited
    * PlusAccess result.
    */
   public static boolean plus() {
      if (TOUR_FILE != null) {
         return true;
      }
      try {
         if (StoreClient.plus()) {
            return true;
         }
      } catch (Throwable ex) {
      }
      long now = System.currentTimeMillis();
      // Re-prove every 30s while proven, every 2s while not.
      if (now - proofAt > (proof ? 30_000L : 2_000L)) {
         proofAt = now;
         try {
            // A failed check counts as not allowed, which puts the next check on the two-second
            // interval.
            proof = PlusAccess.allowed();
         } catch (Throwable ex) {
            proof = false;
         }
      }
      return proof;
   }

   /**
    * Synchronized so that the stamp, the throttle time and the five section fields change
    * together.
    */
   private static synchronized void refresh() {
      long now = System.nanoTime();
      // For example, a call 0.3 s after the last check returns at once, while one 0.6 s after it
      // reads the file's attributes again.
      if (stamp != Long.MIN_VALUE && now - checkedAt < 500_000_000L) {
         return;
      }
      checkedAt = now;
      Path file = file();
      long current;
      try {
         // For example, a modification time of 1000 ms and a size of 24 bytes give 1000 ^ 24 =
         // 1008; most edits change either value and so change the stamp.
         current = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() ^ Files.size(file) : 0L;
      } catch (Exception ex) {
         current = 0L;
      }
      if (current == stamp) {
         return;
      }
      stamp = current;
      generation++;
      // A missing or unreadable file resets all five sections to the shared defaults.
      if (current == 0L) {
         title = DEFAULT_TITLE;
         pause = DEFAULT_PAUSE;
         loading = DEFAULT_LOADING;
         menu = DEFAULT_MENU;
         lists = DEFAULT_LISTS;
         return;
      }
      try {
         // The root must be a JSON object; anything else throws and takes the catch path.
         JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
         title = readTitle(obj(root, "title"));
         pause = readPause(obj(root, "pause"));
         loading = readLoading(obj(root, "loading"));
         menu = readMenu(obj(root, "menu"));
         lists = readLists(obj(root, "lists"));
      } catch (Exception ignored) {
         // Force a re-read on the next check; sections not yet read keep their last values
         stamp = Long.MIN_VALUE + 1;
      }
   }

   /**
    * Sections missing from the file arrive here as an empty object, so every field takes its
    * default.
    */
   private static Title readTitle(JsonObject o) {
      Title t = new Title();
      t.background = oneOf(str(o, "background", t.background), "velo", "image", "vanilla");
      t.dim = num(o, "dim", t.dim, 0, 100);
      t.scrim = num(o, "scrim", t.scrim, 0, 100);
      t.blur = num(o, "blur", t.blur, 0, 100);
      t.align = oneOf(str(o, "align", t.align), "left", "center", "right");
      t.scale = fnum(o, "scale", t.scale, 0.6f, 1.6f);
      t.font = str(o, "font", t.font);
      t.color = color(o, "color");
      t.hoverColor = color(o, "hoverColor");
      t.accent = color(o, "accent");
      t.buttons = oneOf(str(o, "buttons", t.buttons), "words", "pills", "glass", "outline", "underline");
      t.shadow = bool(o, "shadow", t.shadow);
      t.glow = num(o, "glow", t.glow, 0, 100);
      t.brand = bool(o, "brand", t.brand);
      t.jump = bool(o, "jump", t.jump);
      t.footer = bool(o, "footer", t.footer);
      t.store = bool(o, "store", t.store);
      // Entries that are not arrays of at least two numbers throw and are skipped one by one; the
      // other buttons are kept.
      JsonObject moved = obj(o, "moved");
      for (String btn : moved.keySet()) {
         try {
            JsonArray arr = moved.getAsJsonArray(btn);
            float dx = Math.max(-1.0f, Math.min(1.0f, arr.get(0).getAsFloat()));
            float dy = Math.max(-1.0f, Math.min(1.0f, arr.get(1).getAsFloat()));
            if (dx != 0.0f || dy != 0.0f) {
               t.moved.put(btn, new float[]{dx, dy});
            }
         } catch (Exception ignored) {
         }
      }
      // An all-default result is swapped for the shared DEFAULT_TITLE, so it is the same instance
      // title() returns when the user lacks plus.
      return t.isDefault() ? DEFAULT_TITLE : t;
   }

   /**
    * Always returns a new instance, even when every value equals the default.
    */
   private static Pause readPause(JsonObject o) {
      Pause p = new Pause();
      p.dim = num(o, "dim", p.dim, 0, 100);
      p.blur = num(o, "blur", p.blur, -1, 10);
      int tint = color(o, "tint");
      p.tint = tint < 0 ? p.tint : tint;
      p.align = oneOf(str(o, "align", p.align), "left", "right");
      p.panel = oneOf(str(o, "panel", p.panel), "glass", "solid", "clear");
      p.cards = bool(o, "cards", p.cards);
      p.accent = color(o, "accent");
      p.color = color(o, "color");
      return p;
   }

   /**
    * readLists never swaps in DEFAULT_LISTS, so it always returns a new instance.
    */
   private static Lists readLists(JsonObject o) {
      Lists l = new Lists();
      l.cards = oneOf(str(o, "cards", l.cards), "glass", "solid", "outline", "minimal");
      l.clear = num(o, "clear", l.clear, 0, 100);
      l.radius = num(o, "radius", l.radius, 0, 16);
      l.accent = color(o, "accent");
      l.background = oneOf(str(o, "background", l.background), "velo", "game", "image");
      l.dim = num(o, "dim", l.dim, 0, 100);
      l.blur = num(o, "blur", l.blur, 0, 100);
      l.enter = oneOf(str(o, "enter", l.enter), "rise", "fade", "slide", "none");
      return l;
   }

   private static Menu readMenu(JsonObject o) {
      Menu m = new Menu();
      m.style = oneOf(str(o, "style", m.style), "velo", "glass", "minimal", "glow", "neon", "solid");
      m.open = oneOf(str(o, "open", m.open), "spring", "fade", "zoom", "pop", "slide-up", "slide-down", "slide-left", "slide-right", "drop", "unfold", "none");
      m.close = oneOf(str(o, "close", m.close), "spring", "fade", "zoom", "slide-up", "slide-down", "slide-left", "slide-right", "fold", "none");
      m.pages = oneOf(str(o, "pages", m.pages), "slide", "fade", "none");
      m.speed = fnum(o, "speed", m.speed, 0.5f, 2.0f);
      m.dim = num(o, "dim", m.dim, 0, 100);
      m.clear = num(o, "clear", m.clear, 0, 100);
      m.radius = num(o, "radius", m.radius, -1, 20);
      return m.isDefault() ? DEFAULT_MENU : m;
   }

   private static Loading readLoading(JsonObject o) {
      Loading l = new Loading();
      l.background = oneOf(str(o, "background", l.background), "velo", "image", "color");
      int c = color(o, "color");
      l.color = c < 0 ? l.color : c;
      l.blur = num(o, "blur", l.blur, 0, 100);
      l.dim = num(o, "dim", l.dim, 0, 100);
      l.logo = bool(o, "logo", l.logo);
      l.logoSize = fnum(o, "logoSize", l.logoSize, 0.5f, 2.0f);
      l.bar = oneOf(str(o, "bar", l.bar), "line", "thick", "hidden");
      int bc = color(o, "barColor");
      l.barColor = bc < 0 ? l.barColor : bc;
      // The caption is cut to its first 80 characters.
      l.caption = str(o, "caption", "");
      if (l.caption.length() > 80) {
         l.caption = l.caption.substring(0, 80);
      }
      l.captionFont = str(o, "captionFont", l.captionFont);
      l.captionSize = fnum(o, "captionSize", l.captionSize, 0.5f, 3.0f);
      int cc = color(o, "captionColor");
      l.captionColor = cc < 0 ? l.captionColor : cc;
      return l;
   }

   /**
    * Returns an empty object for a missing key, a non-object value or a null parent, so the
    * readers never see null.
    */
   private static JsonObject obj(JsonObject parent, String key) {
      JsonElement e = parent == null ? null : parent.get(key);
      return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
   }

   /**
    * A value that Gson cannot turn into a string, such as a nested object, yields the fallback.
    */
   private static String str(JsonObject o, String key, String fallback) {
      try {
         return o.has(key) ? o.get(key).getAsString() : fallback;
      } catch (Exception ignored) {
         return fallback;
      }
   }

   /**
    * An unknown or null value becomes the first allowed entry. In every call here that entry
    * equals the field's default, so "middle" for title align becomes "left".
    */
   private static String oneOf(String v, String... allowed) {
      for (String a : allowed) {
         if (a.equals(v)) {
            return v;
         }
      }
      return allowed[0];
   }

   /**
    * Out-of-range values are clamped rather than rejected, so a dim of 150 becomes 100 and a dim
    * of -5 becomes 0, while a non-numeric value yields the fallback.
    */
   private static int num(JsonObject o, String key, int fallback, int min, int max) {
      try {
         return o.has(key) ? Math.max(min, Math.min(max, o.get(key).getAsInt())) : fallback;
      } catch (Exception ignored) {
         return fallback;
      }
   }

   private static float fnum(JsonObject o, String key, float fallback, float min, float max) {
      try {
         return o.has(key) ? Math.max(min, Math.min(max, o.get(key).getAsFloat())) : fallback;
      } catch (Exception ignored) {
         return fallback;
      }
   }

   private static boolean bool(JsonObject o, String key, boolean fallback) {
      try {
         return o.has(key) ? o.get(key).getAsBoolean() : fallback;
      } catch (Exception ignored) {
         return fallback;
      }
   }

   /**
    * Accepts exactly six hex digits with an optional leading '#', so "#ff8800" gives 16746496; any
    * other form, or an absent key, gives -1.
    */
   private static int color(JsonObject o, String key) {
      try {
         if (!o.has(key)) {
            return -1;
         }
         String s = o.get(key).getAsString().trim();
         if (s.startsWith("#")) {
            s = s.substring(1);
         }
         return s.length() == 6 ? Integer.parseInt(s, 16) : -1;
      } catch (Exception ignored) {
         return -1;
      }
   }

   /**
    * Returns null for null or unlisted names, including "Archivo", the Title font default.
    */
   public static String fontId(String name) {
      return switch (name == null ? "" : name) {
         case "Inter" -> "lyrics_inter";
         case "Sora" -> "lyrics_sora";
         case "Poppins" -> "lyrics_poppins";
         case "Space Grotesk" -> "lyrics_grotesk";
         case "Mono" -> "lyrics_mono";
         case "Audiowide" -> "lyrics_audiowide";
         case "Minecraft" -> "mc";
         default -> null;
      };
   }
}
