package net.bravovan.velo.client.gui.window;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_746;
import net.bravovan.velo.client.cosmetics.killfx.KillFxEffects;
import net.bravovan.velo.client.cosmetics.killfx.KillFxManager;
import net.bravovan.velo.client.gui.PlayerHeads;
import net.bravovan.velo.client.gui.VeloFonts;
import net.bravovan.velo.client.gui.title.MenuInfo;
import net.bravovan.velo.client.gui.title.MenuKit;
import net.bravovan.velo.client.gui.widget.KillFxGuiRenderer;
import net.bravovan.velo.client.gui.widget.VeloAnim;
import net.bravovan.velo.client.gui.widget.VeloDraw;
import net.bravovan.velo.client.gui.widget.VeloUi;
import net.bravovan.velo.client.hud.HudLook;
import net.bravovan.velo.client.hud.HudModule;
import net.bravovan.velo.client.lyrics.LyricsModule;
import net.bravovan.velo.client.modules.hud.HeartsModule;
import net.bravovan.velo.client.modules.hud.HungerModule;
import net.bravovan.velo.client.modules.pvp.EnemyHungerModule;
import net.bravovan.velo.client.modules.pvp.HealthIndicatorModule;
import net.bravovan.velo.client.modules.qol.SmallCapsModule;
import net.bravovan.velo.client.pvp.PvpCompat;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.Module;
import net.bravovan.velo.module.ModuleRegistry;

import org.joml.Matrix3x2f;

/**
 * Hand-drawn mini-scenes for module previews.
 *
 * <p>UNDER scenes draw on the preview backdrop beneath the figure, OVER
 * scenes on top of it; either may exist on its own. They all paint inside the
 * preview rect and animate from the clock. Quick layout helpers
 * ({@link #push}, {@link #move}, …) hide the pose-stack plumbing so a scene
 * reads like the module it previews.
 */
@Environment(EnvType.CLIENT)
public final class ModuleScenes {
   /** Scene ids drawn around the generic player figure. */
   private static final Set<String> FIGURE = Set.of("hit-color", "damage-numbers", "health-indicator",
      "enemy-effects", "enemy-hunger", "own-name-tag", "nick-hider", "hit-particles", "particle-size",
      "particle-limiter", "low-health-warning", "hold-up-items", "item-position", "kill-effects",
      "hitbox-visualizer");
   /** Scene ids drawn on a free canvas without the figure. */
   private static final Set<String> PLAIN = Set.of("hearts", "hunger", "armor-bar", "xp-bar", "hotbar", "hud-style",
      "small-caps", "block-outline", "tnt-timer", "anti-deepslate", "hide-foliage", "full-bright",
      "no-break-particles", "container-animations", "waypoints", "better-tab-list", "chat-heads",
      "block-break-progress", "glint-colorizer", "item-physics", "chunk-animator", "phantom", "motion-blur",
      "input-sampler", "color-grading", "chunk-border-overlay", "world-border-visualizer", "light-level-overlay",
      "old-animations", "low-fire", "potion-timers", "scoreboard-hud");

   private ModuleScenes() {
   }

   /** Whether this module has any hand-drawn picture at all. */
   public static boolean has(Module module) {
      return FIGURE.contains(module.id()) || PLAIN.contains(module.id());
   }

   /**
    * Whether {@link ModulePreview} should still draw its generic player
    * figure under this module's scene (false for kill-effects and for PLAIN
    * scenes that must stay a free canvas).
    */
   public static boolean wantsFigure(Module module) {
      return FIGURE.contains(module.id()) && !module.id().equals("kill-effects");
   }

   /** Modules whose loop flashes the figure red on each blow. */
   public static boolean hurtPulse(Module module) {
      return module.id().equals("hit-color");
   }

   /** Seconds on the monotonic clock, at millisecond resolution. */
   private static double time() {
      // Integer-divides nanoseconds down to whole milliseconds before converting, so the result
      // steps in 0.001 s increments; a scene is only told apart by absolute phase, never by the
      // clock's zero point.
      return System.nanoTime() / 1000000L / 1000.0;
   }

   private static int color(Module module, int fallback) {
      if (module instanceof Configurable configurable) {
         for (ConfigField field : configurable.configFields()) {
            if (field instanceof ConfigField.ColorField c) {
               // Forces the alpha byte to opaque, so a color field stored with zero or partial
               // alpha still draws fully visible. Only the first color field counts; a module with
               // several gets the first one.
               return c.get().getAsInt() | 0xFF000000;
            }
         }
      }

      return fallback;
   }

   /** First slider whose label contains {@code part}, else the fallback. */
   private static double slider(Module module, String part, double fallback) {
      if (module instanceof Configurable configurable) {
         for (ConfigField field : configurable.configFields()) {
            if (field instanceof ConfigField.SliderField s
               && s.label().toLowerCase(java.util.Locale.ROOT).contains(part)) {
               return s.get().getAsDouble();
            }
         }
      }

      return fallback;
   }

   /** First choice whose label contains {@code part}, else the fallback. */
   private static String choice(Module module, String part, String fallback) {
      if (module instanceof Configurable configurable) {
         for (ConfigField field : configurable.configFields()) {
            if (field instanceof ConfigField.ChoiceField c
               && c.label().toLowerCase(java.util.Locale.ROOT).contains(part)) {
               return c.get().get();
            }
         }
      }

      return fallback;
   }

   /** First toggle whose label contains {@code part}, else the fallback. */
   private static boolean toggle(Module module, String part, boolean fallback) {
      if (module instanceof Configurable configurable) {
         for (ConfigField field : configurable.configFields()) {
            if (field instanceof ConfigField.ToggleField t
               && t.label().toLowerCase(java.util.Locale.ROOT).contains(part)) {
               return t.get().getAsBoolean();
            }
         }
      }

      return fallback;
   }

   /**
    * Draws a vanilla texture; {@code v} picks the frame row of animated
    * strip textures.
    */
   private static void tex(class_332 context, String path, int x, int y, int w, int h, int texW, int texH, int v,
      int tint) {
      // The texture width is passed for both the region width and the full texture width, so a
      // strip texture is sampled one frame-column wide and v selects the row offset in pixels.
      context.method_25293(class_10799.field_56883,
         class_2960.method_60655("minecraft", "textures/" + path + ".png"), x, y, 0.0F, v, w, h, texW, texW, texW,
         texH, tint);
   }

   /**
    * Draws one 8x8 particle texture centered on (x, y), scaled to
    * {@code size} pixels.
    */
   private static void particle(class_332 context, String name, int x, int y, int size, int tint) {
      context.method_25293(class_10799.field_56883,
         class_2960.method_60655("minecraft", "textures/particle/" + name + ".png"), x - size / 2, y - size / 2, 0.0F,
         0.0F, size, size, 8, 8, 8, 8, tint);
   }

   /**
    * The particle styles as vanilla texture ids plus a tint ("FFRRGGBB");
    * a third entry alternates with the first.
    */
   private static String[] styleSprite(String style, int dust) {
      return switch (style) {
         case "Crit" -> new String[] {"critical_hit", "FFFFFFFF"};
         case "Magic" -> new String[] {"enchanted_hit", "FFFFFFFF"};
         case "Crit + Magic" -> new String[] {"critical_hit", "FFFFFFFF", "enchanted_hit"};
         case "Blood" -> new String[] {"generic_2", "FFB01818"};
         case "Hearts" -> new String[] {"heart", "FFFFFFFF"};
         case "Flame" -> new String[] {"flame", "FFFFFFFF"};
         case "Soul" -> new String[] {"soul_fire_flame", "FFFFFFFF"};
         case "Totem" -> new String[] {"glitter_3", "FFE8D040"};
         case "Sparks" -> new String[] {"spark_2", "FFFFFFFF"};
         case "Notes" -> new String[] {"note", "FF55FF77"};
         case "Cloud" -> new String[] {"generic_5", "FFF0F0F0"};
         case "Dust" ->
            new String[] {"generic_1", Integer.toHexString(dust | 0xFF000000).toUpperCase(java.util.Locale.ROOT)};
         default -> null;
      };
   }

   /**
    * A small orbit of {@code sprite} particles: expands and dies over the
    * impact's cycle, gravity tugging downward. Three-entry sprites alternate
    * per particle (crit + magic).
    */
   private static void burst(class_332 context, String[] sprite, int cx, int cy, double p, int n, double size,
      double spread) {
      if (sprite == null) {
         return;
      }

      // The tint is parsed as a long because "FFxxxxxx" overflows Integer.parseInt; the cast back
      // to int keeps the low 32 bits, giving the negative ARGB value the draw calls expect.
      int tint = (int) Long.parseLong(sprite[1], 16);

      for (int i = 0; i < n; ++i) {
         // The extra i * 0.41 term skews each particle off the even ring spacing so the burst does
         // not look like a regular polygon; for n = 14 the base step is about 0.449 rad.
         double a = i * (Math.PI * 2.0 / n) + i * 0.41;
         // Radius starts at 6 px and grows with progress; the (i % 3) factor gives three rings of
         // speed (0.6, 0.8, 1.0 of spread). At p = 1 and spread 46 the outer ring sits 52 px out.
         double r = 6.0 + p * spread * (0.6 + (i % 3) * 0.2);
         int px = (int) (cx + Math.cos(a) * r);
         // Vertical offset squashes the orbit to 75% and adds p squared times 10 as gravity, so
         // particles drop 10 px by the end of the cycle and the fall accelerates.
         int py = (int) (cy + Math.sin(a) * r * 0.75 + p * p * 10.0);
         // Odd-indexed particles take the third entry only when the sprite has one, so two-entry
         // styles use a single texture throughout.
         String name = sprite.length > 2 && i % 2 == 1 ? sprite[2] : sprite[0];
         // Size shrinks to half by the end of the cycle and never goes below 2 px; alpha fades
         // linearly from 255 to 0 as p goes from 0 to 1.
         particle(context, name, px, py, (int) Math.max(2L, Math.round(8.0 * size * (1.0 - p * 0.5))),
            VeloUi.withAlpha(tint, (int) (255.0 * (1.0 - p))));
      }
   }

   /** First text field whose label contains {@code part}, else the fallback. */
   private static String text(Module module, String part, String fallback) {
      if (module instanceof Configurable configurable) {
         for (ConfigField field : configurable.configFields()) {
            if (field instanceof ConfigField.TextField t
               && t.label().toLowerCase(java.util.Locale.ROOT).contains(part)) {
               String v = t.get().get();
               // A blank or null text value falls back, so an empty field never draws an empty
               // label or an empty texture name.
               return v != null && !v.isBlank() ? v : fallback;
            }
         }
      }

      return fallback;
   }

   /**
    * Draws a block texture as a flat square; {@code texture} is a
    * block-texture base name (e.g. {@code "stone"}), {@code size} the edge
    * in pixels.
    */
   private static void block(class_332 context, String texture, int x, int y, int size, int tint) {
      context.method_25293(class_10799.field_56883,
         class_2960.method_60655("minecraft", "textures/block/" + texture + ".png"), x, y, 0.0F, 0.0F, size, size, 16,
         16, 16, 16, tint);
   }

   /** Draws one vanilla GUI sprite as-is (HUD element icons). */
   private static void sprite(class_332 context, String name, int x, int y, int w, int h) {
      context.method_52706(class_10799.field_56883, class_2960.method_60655("minecraft", name), x, y, w, h);
   }

   /** Per-module scenes drawn on the preview backdrop, under the figure. */
   public static void drawUnder(class_332 context, Module module, int x, int y, int w, int h) {
      class_327 tr = class_310.method_1551().field_1772;
      double t = time();
      boolean on = module.isEnabled();
      ModulePreview.backdrop(context, x, y, w, h);
      int cx = x + w / 2;
      int cy = y + h / 2;
      class_746 player = class_310.method_1551().field_1724;
      // Game ticks derived from the wall clock at 20 per second, matching the tick rate the live
      // HUD renderers animate against.
      int ticks = (int) (t * 20.0);
      // Every scene is clipped to the preview rect; the matching pop sits in the finally block so
      // an exception inside a scene cannot leave the scissor pushed.
      context.method_44379(x, y, x + w, y + h);

      try {
         switch (module.id()) {
            case "hearts" -> {
               // Falls back to a fixed row when the live renderer draws
               // nothing.
               int left = cx - 40;
               // The live renderer needs a player, so on the title screen (no player) the fixed
               // row below is drawn instead: 7 full hearts out of 10 containers.
               boolean drawn = player != null
                  && HeartsModule.render(context, player, left, cy + 4, 10, -1, 20.0F, 14, 14, 4, false, ticks);
               if (!drawn) {
                  for (int i = 0; i < 10; ++i) {
                     sprite(context, "hud/heart/container", left + i * 8, cy, 9, 9);
                     if (i < 7) {
                        sprite(context, "hud/heart/full", left + i * 8, cy, 9, 9);
                     }
                  }
               }
            }
            case "hunger" -> {
               // Like hearts, falls back to a fixed row when there is no player or the renderer
               // draws nothing; food icons run right-to-left from cx + 31, 8 of 10 full.
               boolean drawn = player != null && HungerModule.render(context, player, cy, cx + 40, ticks);
               if (!drawn) {
                  for (int i = 0; i < 10; ++i) {
                     sprite(context, "hud/food_empty", cx + 31 - i * 8, cy, 9, 9);
                     if (i < 8) {
                        sprite(context, "hud/food_full", cx + 31 - i * 8, cy, 9, 9);
                     }
                  }
               }
            }
            case "armor-bar" -> {
               for (int i = 0; i < 10; ++i) {
                  sprite(context, i < 6 ? "hud/armor_full" : i == 6 ? "hud/armor_half" : "hud/armor_empty",
                     cx - 40 + i * 8, cy, 9, 9);
               }
            }
            case "potion-timers" -> {
               // Sample effect rows — "list" shows name and time, "compact"
               // packs icon + time tight, as the Style choice promises.
               String[][] fx = {{"speed", "Speed II", "1:24"}, {"strength", "Strength", "0:52"},
                  {"fire_resistance", "Fire Resistance", "6:30"}, {"regeneration", "Regeneration", "0:07"}};
               boolean compact = choice(module, "style", "List").equals("Compact");
               int rowH = compact ? 20 : 24;
               // Centers the whole stack vertically: 4 rows of 24 px start 48 px above cy.
               int ry = cy - fx.length * rowH / 2;
               int left = compact ? cx - 24 : cx - 60;

               for (String[] f : fx) {
                  // Times under ten seconds are flagged low and drawn red; with the samples only
                  // "0:07" qualifies.
                  boolean low = f[2].startsWith("0:0");
                  tex(context, "mob_effect/" + f[0], left, ry + (rowH - 18) / 2, 18, 18, 18, 18, 0, -1);
                  if (compact) {
                     HudLook.draw(context, f[2], left + 23, ry + (rowH - 9) / 2, low ? 0xFFFF6B73 : -1);
                  } else {
                     HudLook.draw(context, f[1], left + 23, ry + 2, -1);
                     HudLook.draw(context, f[2], left + 23, ry + 12, low ? 0xFFFF6B73 : 0xFFD4D4DA);
                  }

                  ry += rowH;
               }
            }
            case "scoreboard-hud" -> {
               // A hand-drawn sidebar card.
               String[] lines = {"Kills: 12", "Coins: 4,210", "", "Map: Lighthouse", "Players: 14/16", "",
                  "play.example.net"};
               int pw = 110;
               int px = x + w - pw - 10;
               int py = cy - 50;
               context.method_25294(px, py, px + pw, py + 12, 0x66000000);
               class_2561 head = class_2561.method_43470("BED WARS");
               MenuKit.text(context, tr, head, px + (pw - MenuKit.width(tr, head)) / 2, py + 2, -171);
               context.method_25294(px, py + 12, px + pw, py + 12 + lines.length * 10 + 2, 0x4D000000);

               for (int i = 0; i < lines.length; ++i) {
                  MenuKit.text(context, tr, class_2561.method_43470(lines[i]), px + 3, py + 14 + i * 10, -1);
               }
            }
            case "xp-bar" -> {
               sprite(context, "hud/experience_bar_background", cx - 91, cy + 4, 182, 5);
               // Fill oscillates between 5% and 65% of the 182 px bar (0.35 plus or minus 0.3).
               int fill = (int) (182.0 * (0.35 + 0.3 * Math.sin(t * 0.8)));
               // Clips to the filled width so the full-length progress sprite shows only its
               // filled part.
               context.method_44379(cx - 91, cy + 4, cx - 91 + fill, cy + 9);
               sprite(context, "hud/experience_bar_progress", cx - 91, cy + 4, 182, 5);
               // Popping the inner scissor gives the preview clip back.
               context.method_44380();
               class_2561 level = class_2561.method_43470("27");
               int lw = MenuKit.width(tr, level);
               MenuKit.text(context, tr, level, cx - lw / 2, cy - 6, 0xFF80FF20);
            }
            case "hotbar" -> {
               sprite(context, "hud/hotbar", cx - 91, cy - 11, 182, 22);
               // Cycles the selection through the 9 slots at 1.2 slots per second.
               int slot = (int) (t * 1.2) % 9;
               // The selection frame is 24x23 and sits one pixel up and left of its 20 px slot.
               sprite(context, "hud/hotbar_selection", cx - 92 + slot * 20, cy - 12, 24, 23);
            }
            case "hud-style" -> {
               // Stack sample HUD modules in the current look.
               int row = y + 18;
               for (String id : new String[] {"fps-counter", "coordinates", "clock"}) {
                  Module hud = ModuleRegistry.get(id).orElse(null);
                  if (hud instanceof HudModule element) {
                     ModulePreview.drawHud(context, element, x + 8, row, w - 16, (h - 30) / 3, 1.0F);
                     // Each module gets a third of the height left after a 30 px margin; rows only
                     // advance for ids that resolve to a HUD module, so a missing one leaves no
                     // gap.
                     row += (h - 30) / 3;
                  }
               }
            }
            case "small-caps" -> {
               // Small caps apply only while the render flag and the HUD
               // font are both active.
               SmallCapsModule.setHudRenderActive(true);
               VeloFonts.beginHud();

               try {
                  String[] lines = {"Velo Client", "Welcome back, Player", "Server Overlays · Bed Wars"};
                  int ly = cy - 20;

                  for (String line : lines) {
                     int lw = HudLook.measure(line);
                     HudLook.draw(context, line, cx - lw / 2, ly, -1);
                     ly += 14;
                  }
               } finally {
                  VeloFonts.endHud();
                  SmallCapsModule.setHudRenderActive(false);
               }
            }
            case "block-outline" -> {
               int s = Math.min(w, h) / 2;
               int bx = cx - s / 2;
               int by = cy - s / 2;
               block(context, "grass_block_side", bx, by, s, -1);
               if (on) {
                  int c = color(module, 0xFF000000);
                  // The width slider is doubled into pixels and never goes below 1; a slider value
                  // of 1.5 gives a 3 px outline.
                  int lw = Math.max(1, (int) Math.round(slider(module, "width", 1.0) * 2.0));
                  // The top and bottom edges span the corners; left and right cover only the block
                  // height, so the corners are not painted twice.
                  context.method_25294(bx - lw, by - lw, bx + s + lw, by, c); // top
                  context.method_25294(bx - lw, by + s, bx + s + lw, by + s + lw, c); // bottom
                  context.method_25294(bx - lw, by, bx, by + s, c); // left
                  context.method_25294(bx + s, by, bx + s + lw, by + s, c); // right
               } else {
                  VeloDraw.strokeRounded(context, bx, by, s, s, 0, 0x99000000);
               }
            }
            case "tnt-timer" -> {
               int s = Math.min(w, h) / 2;
               // Toggles the tint every quarter second to mimic the primed-TNT flash.
               boolean flash = ((int) (t * 4.0) % 2) == 0;
               block(context, "tnt_side", cx - s / 2, cy - s / 2 + 8, s, flash ? -1 : 0xFFE0E0E0);
               if (on) {
                  // A 4-second countdown that restarts; at t % 4 = 3.2 the label reads "0.8" and
                  // turns red below 1 s, orange below 2 s.
                  double left = 4.0 - (t % 4.0);
                  class_2561 label = class_2561.method_43470(String.format(java.util.Locale.ROOT, "%.1f", left));
                  int c = left < 1.0 ? 0xFFFF5555 : left < 2.0 ? 0xFFFFAA00 : 0xFF55FF55;
                  MenuKit.text(context, tr, label, cx - MenuKit.width(tr, label) / 2, cy - s / 2 - 4, c);
               }
            }
            case "anti-deepslate" -> {
               // Deepslate, or the replacement block when on.
               int s = 30;

               for (int i = 0; i < 4; ++i) {
                  for (int j = 0; j < 2; ++j) {
                     String with = text(module, "replace", "minecraft:netherite_block");
                     // Strips any namespace prefix, so "minecraft:netherite_block" becomes the
                     // texture name "netherite_block". A block id whose texture name differs from
                     // its id draws as a missing texture.
                     String path = with.contains(":") ? with.substring(with.indexOf(':') + 1) : with;
                     block(context, on ? path : "deepslate", cx - 2 * s + i * s, cy - s + j * s, s, -1);
                  }
               }
            }
            case "hide-foliage" -> {
               int s = 30;

               for (int i = 0; i < 4; ++i) {
                  block(context, "grass_block_side", cx - 2 * s + i * s, cy, s, -1);
                  if (!on) {
                     block(context, i % 2 == 0 ? "short_grass" : "fern", cx - 2 * s + i * s, cy - s, s, 0xFF7CBD6B);
                  }
               }
            }
            case "full-bright" -> {
               int s = 30;

               for (int i = 0; i < 5; ++i) {
                  for (int j = 0; j < 4; ++j) {
                     block(context, (i + j) % 3 == 0 ? "coal_ore" : "stone", x + 4 + i * s, y + 4 + j * s, s, -1);
                  }
               }

               if (!on) {
                  context.method_25294(x, y, x + w, y + h, 0xC0000000);
               }
            }
            case "no-break-particles" -> {
               int s = Math.min(w, h) / 2;
               block(context, "stone", cx - s / 2, cy - s / 2, s, -1);
               int stage = (int) (t * 4.0) % 10;
               block(context, "destroy_stage_" + stage, cx - s / 2, cy - s / 2, s, -1);
               if (!on) {
                  // Chunks flying out the sides.
                  for (int i = 0; i < 10; ++i) {
                     double a = i * 0.63 + t * 2.0;
                     int px = (int) (cx + Math.cos(a) * (s * 0.6 + (t * 20.0 % 10)));
                     int py = (int) (cy + Math.sin(a) * s * 0.5);
                     context.method_25294(px, py, px + 3, py + 3, 0xFF8A8A8A);
                  }
               }
            }
            case "container-animations" -> {
               // A chest lid on loop — it eases open and shut when on and
               // snaps when off.
               double open = on ? (0.5 + 0.5 * Math.sin(t * 1.6)) : (Math.sin(t * 1.6) > 0.0 ? 1 : 0);
               int cw = 70;
               int chh = 34;
               int bx = cx - cw / 2;
               int by = cy;
               context.method_25294(bx, by, bx + cw, by + chh, 0xFF8A5A2B);
               context.method_25294(bx, by, bx + cw, by + 2, 0xFF5A3A1B);
               // The lid is 18 px closed and shrinks to about 3 px at full open (18 times 0.15).
               int lid = (int) Math.round(18.0 * (1.0 - open * 0.85));
               context.method_25294(bx, by - lid, bx + cw, by, 0xFF9C6A35);
               context.method_25294(bx + cw / 2 - 3, by - 4, bx + cw / 2 + 3, by + 4, 0xFFC9C9C9);
            }
            case "waypoints" -> {
               // A waypoint: colored pillar of light + floating distance tag.
               int c = color(module, 0xFF55FFFF);

               for (int i = 0; i < 6; ++i) {
                  // Six one-pixel columns with alpha rising from 48 to 128 give the beam a soft
                  // left edge.
                  context.method_25294(cx - 3 + i, y, cx - 2 + i, cy + 30, VeloUi.withAlpha(c, 48 + i * 16));
               }

               class_2561 label = class_2561.method_43470("Base  ·  124m");
               int lw = MenuKit.width(tr, label) + 8;
               VeloDraw.fillRounded(context, cx - lw / 2, cy - 20, lw, 13, 3, 0xA0000000);
               MenuKit.text(context, tr, label, cx - lw / 2 + 4, cy - 17, c);
            }
            case "better-tab-list" -> {
               // 8 sample rows in two columns with heads, pings and bars —
               // "Number" shows the ms figure, "Bars" the signal icon.
               String ping = choice(module, "ping", "Number");
               boolean colored = toggle(module, "color", true);
               // The escaped quotes mean only a toggle whose label literally contains "ms" in
               // double quotes matches.
               boolean ms = toggle(module, "\"ms\"", true);
               int pw = w - 24;
               int px = x + 12;
               int py = y + 10;
               context.method_25294(px, py, px + pw, py + h - 20, 0x80000000);
               class_2561 title = class_2561.method_43470("play.example.net");
               MenuKit.text(context, tr, title, px + (pw - MenuKit.width(tr, title)) / 2, py + 3, -1);
               String[] names = {"Notch", "jeb_", "Dinnerbone", "Grumm", "Alex", "Steve", "Brickwave", "Moonpetal"};
               int[] pings = {18, 64, 140, 260, 33, 95, 12, 210};
               int colW = (pw - 6) / 2;

               for (int i = 0; i < names.length; ++i) {
                  // The first four names fill the left column and the next four the right, four
                  // rows of 11 px each.
                  int rx = px + 2 + (i / 4) * (colW + 2);
                  int ry = py + 16 + (i % 4) * 11;
                  context.method_25294(rx, ry, rx + colW, ry + 10, 0x40FFFFFF);
                  PlayerHeads.draw(context, null, names[i], rx + 1, ry + 1, 8);
                  MenuKit.text(context, tr, class_2561.method_43470(names[i]), rx + 11, ry + 1, -1);

                  int c = !colored ? 0xFFDDDDDD
                     : pings[i] < 80 ? 0xFF55FF55 : pings[i] < 180 ? 0xFFFFDD55 : 0xFFFF5555;

                  int right = rx + colW - 2;

                  // "Bars" hides the number and "Number" hides the bars; any other choice shows
                  // both, with the number right-aligned and the bars placed just left of it.
                  if (!ping.equals("Bars")) {
                     class_2561 pt = class_2561.method_43470(pings[i] + (ms ? "ms" : ""));
                     right -= MenuKit.width(tr, pt);
                     MenuKit.text(context, tr, pt, right, ry + 1, c);
                     right -= 3;
                  }

                  if (!ping.equals("Number")) {
                     // Bar thresholds (80/150/250) are not the same as the color thresholds
                     // (80/180), so a 160 ms ping shows yellow with only two bars.
                     int bars = pings[i] < 80 ? 4 : pings[i] < 150 ? 3 : pings[i] < 250 ? 2 : 1;

                     for (int b = 0; b < 4; ++b) {
                        context.method_25294(right - 9 + b * 2, ry + 8 - (b + 1) * 2, right - 8 + b * 2, ry + 8,
                           b < bars ? c : 0xFF555555);
                     }
                  }
               }
            }
            case "chat-heads" -> {
               // 3 lines bottom-left with an 8px head for each — heads only
               // when the module is on, like the real thing.
               String[][] lines = {{"Notch", "gg everyone"}, {"jeb_", "who wants to duel?"}, {"Alex", "brb 2 min"}};
               int ly = y + h - 14 - lines.length * 11;

               for (String[] line : lines) {
                  context.method_25294(x + 6, ly - 1, x + w - 30, ly + 10, 0x80000000);
                  int tx = x + 8;

                  if (on) {
                     PlayerHeads.draw(context, null, line[0], tx, ly, 8);
                     tx += 11;
                  }

                  MenuKit.text(context, tr, class_2561.method_43470("<" + line[0] + "> " + line[1]), tx, ly + 1, -1);
                  ly += 11;
               }
            }
            case "block-break-progress" -> {
               // The break in progress: block, the vanilla crack stages, and
               // the chosen readout below.
               int s = Math.min(w, h) / 3;
               // A 2.4-second break cycle; crack stage is capped at 9 because p * 10 reaches 10
               // just before wrap.
               double p = (t % 2.4) / 2.4;
               int bx = cx - s / 2;
               int by = cy - s / 2 - 12;
               block(context, "stone", bx, by, s, -1);
               block(context, "destroy_stage_" + Math.min(9, (int) (p * 10.0)), bx, by, s, -1);

               if (on) {
                  String style = choice(module, "style", "Percent");
                  boolean redGreen = choice(module, "color", "One Color").equals("Red To Green");
                  int c = redGreen ? VeloAnim.lerpArgb(0xFFFF5555, 0xFF55FF55, (float) p) : color(module, -1);
                  int ty = by + s + 10;

                  // Style checks are independent, so a combined style can stack a bar, a ring and
                  // a percent one under another; ty advances past each.
                  if (style.contains("Bar")) {
                     int bw = (int) slider(module, "bar width", 40.0);
                     context.method_25294(cx - bw / 2, ty, cx + bw / 2, ty + 3, 0xA0000000);
                     context.method_25294(cx - bw / 2, ty, cx - bw / 2 + (int) (bw * p), ty + 3, c);
                     ty += 6;
                  }

                  if (style.startsWith("Ring")) {
                     // Dotted ring under the block, filled up to the progress.
                     int r = (int) slider(module, "ring", 10.0);

                     for (int k = 0; k < 48; ++k) {
                        double a = -Math.PI / 2 + k * Math.PI * 2.0 / 48.0;
                        // Dots start at the top (angle minus pi/2) and fill clockwise up to the
                        // progress; at p = 0.5 the first 25 of 48 are lit.
                        int col = (k / 48.0) <= p ? c : 0x60FFFFFF;
                        context.method_25294((int) (cx + Math.cos(a) * r), (int) (ty + r + Math.sin(a) * r),
                           (int) (cx + Math.cos(a) * r) + 1, (int) (ty + r + Math.sin(a) * r) + 1, col);
                     }

                     ty += r * 2 + 4;
                  }

                  if (style.contains("Percent")) {
                     class_2561 pct = class_2561.method_43470(Math.round(p * 100.0) + "%");
                     MenuKit.text(context, tr, pct, cx - MenuKit.width(tr, pct) / 2, ty, c);
                  }
               }
            }
            case "glint-colorizer" -> {
               push(context);
               move(context, cx - 56, cy - 24);
               scale(context, 3.0F, 3.0F);
               context.method_51445(PvpCompat.itemStack("minecraft:enchanted_golden_apple"), 0, 0);
               context.method_51445(PvpCompat.itemStack("minecraft:enchanted_book"), 21, 0);
               pop(context);
            }
            case "item-physics" -> {
               // Items over a grass floor: "on" lays them squashed flat, off
               // lets them spin and bob like vanilla drops.
               int s = 24;

               for (int i = 0; i < 5; ++i) {
                  block(context, "grass_block_side", x + 4 + i * 40, cy + 16, 40, -1);
               }

               String[] items = {"minecraft:diamond", "minecraft:gold_ingot", "minecraft:apple"};

               for (int i = 0; i < items.length; ++i) {
                  int ix = cx - 50 + i * 40;
                  push(context);

                  if (on) {
                     move(context, ix, cy + 12);
                     scale(context, 1.5F, 0.55F);
                  } else {
                     float turn = (float) Math.cos(t * 2.0 + i);
                     // The horizontal shift recenters the item as its width narrows, so the spin
                     // stays about the same axis; width never drops below 15% of scale.
                     move(context, ix + 12.0F * (1.0F - Math.abs(turn)), (float) (cy - 8 + Math.sin(t * 2.5 + i) * 3.0));
                     scale(context, 1.5F * Math.max(0.15F, Math.abs(turn)), 1.5F);
                  }

                  context.method_51445(PvpCompat.itemStack(items[i]), 0, 0);
                  pop(context);
               }
            }
            case "chunk-animator" -> {
               // Terrain columns sliding in one after another from below (or
               // above); "on" eases them in, off pops them; speed sets the
               // beat.
               boolean above = choice(module, "style", "From Below").equals("From Above");
               double speed = switch (choice(module, "speed", "Normal")) {
                  case "Fast" -> 1.6;
                  case "Slow" -> 0.6;
                  default -> 1.0;
               };
               double cycle = (t * speed) % 3.0;
               int s = 26;

               for (int i = 0; i < 7; ++i) {
                  // Each column starts 0.18 cycle units after the previous one; with 7 columns the
                  // last begins at 1.08 of a 3-unit cycle, leaving the finished terrain visible
                  // before it repeats.
                  double local = Math.max(0.0, Math.min(1.0, cycle - i * 0.18));
                  // Cubic ease-out when on; off, a column is either fully out or fully in.
                  double eased = on ? (1.0 - Math.pow(1.0 - local, 3.0)) : (local > 0.0 ? 1 : 0);
                  // A column not yet started sits 60% of the preview height away, below or above
                  // depending on the style.
                  int offset = (int) ((1.0 - eased) * h * (above ? -0.6 : 0.6));

                  for (int j = 0; j < 2; ++j) {
                     block(context, j == 0 ? "grass_block_side" : "dirt", x + 6 + i * s, cy + j * s + offset, s, -1);
                  }
               }
            }
            case "phantom" -> {
               int s = 28;

               for (int j = 0; j < 4; ++j) {
                  block(context, "stone_bricks", cx - s / 2, y + 8 + j * s, s, on ? 0x70FFFFFF : -1);
               }

               // A pressure plate beside the wall; the note says whether it
               // still clicks.
               int plateX = cx - 70;
               block(context, "oak_planks", plateX, cy + 30, 28, -1);
               context.method_25294(plateX + 4, cy + 27, plateX + 24, cy + 30, 0xFFB08850);
               class_2561 note = class_2561.method_43470(on ? "walk through · plates stay quiet" : "walls block you · plates click");
               MenuKit.text(context, tr, note, cx - MenuKit.width(tr, note) / 2, y + h - 14, 0xFFEDE6E6);
            }
            case "motion-blur" -> {
               // A diamond block swinging side to side; "on" leaves a fading
               // trail behind it.
               int s = 34;
               double px = cx + Math.sin(t * 2.2) * (w / 2.8);
               double vel = Math.cos(t * 2.2);
               // The trail length follows the speed of the swing: up to 6 ghost copies at the
               // middle, none at the ends where the velocity is zero.
               int trail = on ? (int) (Math.abs(vel) * 6.0) : 0;

               for (int k = trail; k >= 0; --k) {
                  // Ghost alpha falls by 6 per step from 74, clamped to at least 16 in the draw
                  // call; k = 0 is the solid block drawn last, on top.
                  int alpha = k == 0 ? 255 : 80 - k * 6;
                  block(context, "diamond_block", (int) (px - vel * k * 5.0) - s / 2, cy - s / 2, s,
                     VeloUi.withAlpha(-1, Math.max(16, alpha)));
               }
            }
            case "input-sampler" -> {
               // A latency graph: low when on, higher when off.
               int gx = x + 14;
               int gw = w - 28;
               int gy = cy + 20;
               context.method_25294(gx, gy, gx + gw, gy + 1, 0x40FFFFFF);
               int prevY = gy;

               for (int k = 0; k < gw; k += 4) {
                  double base = on ? 6.0 : 18.0;
                  // Every sample whose k times 7 is a multiple of 11 gets an 8 px spike, giving
                  // fixed jitter.
                  double v = base + Math.sin(k * 0.21 + t * 3.0) * 3.0 + ((k * 7) % 11 == 0 ? 8 : 0);
                  // The int cast applies to v before doubling, so heights snap to 2 px steps.
                  int py = gy - (int) v * 2;
                  context.method_25294(gx + k, Math.min(py, prevY), gx + k + 4, Math.max(py, prevY) + 1,
                     on ? 0xFF55FF77 : 0xFFFFAA44);
                  prevY = py;
               }

               class_2561 label = class_2561.method_43470(on ? "click -> game: ~3 ms" : "click -> game: ~9 ms (waits for the frame)");
               MenuKit.text(context, tr, label, gx, y + 12, 0xFFEDE6E6);
            }
            case "color-grading" -> {
               // The same terrain under a tint that stands in for the chosen
               // preset.
               int s = 30;

               for (int i = 0; i < 6; ++i) {
                  block(context, "grass_block_side", x + 4 + i * s, cy, s, -1);
                  block(context, "dirt", x + 4 + i * s, cy + s, s, -1);

                  if (i % 2 == 0) {
                     block(context, "oak_leaves", x + 4 + i * s, cy - s, s, 0xFF59AE30);
                  }
               }

               if (on) {
                  String preset = choice(module, "preset", "Custom");
                  int overlay = switch (preset) {
                     case "Vivid" -> 0x2AFF40A0;
                     case "Cinematic" -> 0x3020A0B0;
                     case "Warm" -> 0x38FF9A30;
                     case "Cold" -> 0x383A7BFF;
                     case "Black & White" -> 0xA0909090;
                     // A faint white lift.
                     case "Crisp PvP" -> 0x18FFFFFF;
                     default -> 0x20FFC080;
                  };
                  context.method_25294(x, y, x + w, y + h, overlay);

                  if (preset.equals("Cinematic")) {
                     // Warm glow over the bottom third.
                     context.method_25294(x, y + h - h / 3, x + w, y + h, 0x30FF8A30);
                  }
               }
            }
            case "chunk-border-overlay" -> {
               // A terrain strip cut into chunks, with the boundary grid
               // drawn on top while on.
               int s = 14;

               for (int i = 0; i < 14; ++i) {
                  for (int j = 0; j < 3; ++j) {
                     block(context, j == 0 ? "grass_block_side" : "dirt", x + 2 + i * s, cy + j * s, s, -1);
                  }
               }

               if (on) {
                  int c = color(module, 0xFFFFFF55);

                  for (int i = 0; i <= 14; i += 4) {
                     int lx = x + 2 + i * s;
                     context.method_25294(lx, y + 6, lx + 1, y + h - 6, c);
                  }

                  for (int ly = y + 10; ly < cy + 42; ly += 14) {
                     context.method_25294(x + 2, ly, x + w - 2, ly + 1, VeloUi.withAlpha(c, 96));
                  }
               }
            }
            case "world-border-visualizer" -> {
               // The vanilla forcefield texture scrolling over the right
               // half while on.
               int c = color(module, 0xFF2080FF);
               // v scrolls the 256 px forcefield texture at 40 px per second and wraps.
               int v = (int) ((t * 40.0) % 256);

               if (on) {
                  tex(context, "misc/forcefield", x + w / 2 - 2, y, w / 2, h, 256, 256, v,
                     VeloUi.withAlpha(c, 192));
               }

               class_2561 label = class_2561.method_43470(on ? "border: 24 blocks away" : "border hidden until you touch it");
               MenuKit.text(context, tr, label, x + 8, y + h - 14, 0xFFEDE6E6);
            }
            case "light-level-overlay" -> {
               // Grass tiles with their light level written on each while on.
               int s = 30;
               int[][] levels = {{0, 3, 7, 11}, {2, 6, 9, 14}};

               for (int i = 0; i < 4; ++i) {
                  for (int j = 0; j < 2; ++j) {
                     int bx = cx - 2 * s + i * s;
                     int by = cy - s + j * s + 10;
                     block(context, "grass_block_top", bx, by, s, 0xFF79C05A);

                     if (on) {
                        int lv = levels[j][i];
                        class_2561 n = class_2561.method_43470(String.valueOf(lv));
                        int c = lv == 0 ? 0xFFFF5555 : lv < 8 ? 0xFFFFDD55 : 0xFF55FF55;
                        MenuKit.text(context, tr, n, bx + (s - MenuKit.width(tr, n)) / 2, by + s / 2 - 4, c);
                     }
                  }
               }
            }
            case "old-animations" -> {
               // A sword swinging on a loop at the slider's duration; with a
               // blocking mode on, alternate cycles hold it up blocking.
               double swing = Math.max(2.0, slider(module, "swing duration", 6.0)) / 20.0;
               String blockMode = choice(module, "blocking", "Off");
               // Each cycle is the swing plus a 1.6 s rest; when blocking applies, every other
               // cycle holds the block pose instead.
               double cycle = t % (swing + 1.6);
               boolean blocking = on && !blockMode.equals("Off") && ((int) (t / (swing + 1.6)) % 2) == 1;
               // minus 1 marks the rest phase where no swing is drawn and the label is empty.
               double swingP = cycle < swing ? cycle / swing : -1.0;
               push(context);
               float gx = x + w - 34;
               float gy = y + h - 14;
               double angle = -90.0;

               if (blocking) {
                  gx -= 26.0F;
                  gy -= 14.0F;
                  angle -= 38.0;
               } else if (swingP >= 0.0) {
                  double a = Math.sin(swingP * Math.PI);
                  gx -= (float) (a * 22.0);
                  gy -= (float) (a * 10.0);
                  angle -= a * 48.0;
               }

               // Order matters: translate to the grip point, rotate, scale, then offset by the
               // item's own pivot, so rotation happens around the grip.
               move(context, gx, gy);
               rotate(context, (float) Math.toRadians(angle));
               scale(context, 4.0F, 4.0F);
               move(context, -2.0F, -14.0F);
               context.method_51445(PvpCompat.itemStack("minecraft:diamond_sword"), 0, 0);
               pop(context);
               class_2561 label = class_2561.method_43470(blocking ? "blocking" : swingP >= 0.0 ? "hit" : "");
               MenuKit.text(context, tr, label, x + 8, y + 8, 0xFFEDE6E6);
            }
            case "low-fire" -> {
               // Two strips of the animated fire texture; "on" lowers them by
               // "lower" and fades them by "opacity".
               double lower = on ? slider(module, "lower", 0.3) : 0.0;
               double opacity = on ? slider(module, "opacity", 1.0) : 1.0;
               // fire_1 is a 16x512 strip of 32 frames; frame advances at 20 per second, and the
               // second strip is 9 frames out of phase so the two do not flicker together.
               int frame = (int) (t * 20.0) % 32;
               int fw = w / 2 + 10;
               int fh = (int) (h * 0.9);
               // lower pushes the fire top down by that fraction of its height; 0.3 moves a 90 px
               // flame down 27 px.
               int top = y + h - fh + (int) (lower * fh);
               // Opacity is clamped to between 10% and full, so even a zero setting leaves the
               // fire faintly visible.
               int alpha = (int) (255.0 * Math.max(0.1, Math.min(1.0, opacity)));
               tex(context, "block/fire_1", x - 6, top, fw, fh, 16, 512, frame * 16, VeloUi.withAlpha(0xFFFFFFFF, alpha));
               tex(context, "block/fire_1", x + w - fw + 6, top, fw, fh, 16, 512, ((frame + 9) % 32) * 16, VeloUi.withAlpha(0xFFFFFFFF, alpha));
            }
            default -> {
            }
         }
      } finally {
         context.method_44380();
      }
   }

   /** Per-module scenes that paint over the figure. */
   public static void drawOver(class_332 context, Module module, int x, int y, int w, int h) {
      class_327 tr = class_310.method_1551().field_1772;
      double t = time();
      boolean on = module.isEnabled();
      int cx = x + w / 2;
      int head = y + (int) (h * 0.16);
      int body = y + (int) (h * 0.48);
      context.method_44379(x, y, x + w, y + h);

      try {
         switch (module.id()) {
            case "lyrics" -> {
               LyricsModule.drawCard(context, x, y, w, h);
            }
            case "damage-numbers" -> {
               int c = color(module, 0xFFFF5555);
               String[] hits = {"-2.5", "-4.0", "-1.5"};

               for (int i = 0; i < hits.length; ++i) {
                  // Three numbers share a 1.35 s cycle staggered by 0.45 s, each rising 26 px
                  // while fading; labels below alpha 9 are skipped.
                  double p = ((t + i * 0.45) % 1.35) / 1.35;
                  int nx = cx + (i - 1) * 22;
                  int ny = head - (int) (p * 26.0);
                  int alpha = (int) (255.0 * (1.0 - p));

                  if (alpha > 8) {
                     class_2561 label = class_2561.method_43470(hits[i]);
                     MenuKit.text(context, tr, label, nx - MenuKit.width(tr, label) / 2, ny,
                        VeloUi.withAlpha(c, alpha));
                  }
               }
            }
            case "health-indicator" -> {
               if (HealthIndicatorModule.preview(14.0F, 20.0F, 4.0F) instanceof class_2561 line) {
                  MenuKit.text(context, tr, line, cx - MenuKit.width(tr, line) / 2, head - 12, -1);
               }
            }
            case "enemy-effects" -> {
               // Enemy over-head frame: icons with their settings-chosen
               // fields — max icons, the level word, and the countdown.
               String[][] fx = {{"speed", " II", " 0:45"}, {"strength", "", " 1:30"}, {"regeneration", " II", " 8s"}};

               int max = (int) slider(module, "max icons", 3.0);
               boolean lvl = toggle(module, "level", true);
               boolean time = toggle(module, "time left", true);
               int total = 0;

               // The icon count is the smaller of the max-icons slider and the three samples; a
               // zero or negative slider shows none.
               int shown = Math.min(max, fx.length);

               for (int i = 0; i < shown; ++i) {
                  // The width is measured first so the row can be centered; each entry is a 10 px
                  // icon, optional level and time text, and an 8 px gap, matching the advances in
                  // the draw loop.
                  total += 10 + (lvl ? MenuKit.width(tr, class_2561.method_43470(fx[i][1])) : 0)
                     + (time ? MenuKit.width(tr, class_2561.method_43470(fx[i][2])) : 0) + 8;
               }

               int ex = cx - total / 2;
               int ey = head - 14;

               for (int i = 0; i < shown; ++i) {
                  tex(context, "mob_effect/" + fx[i][0], ex, ey, 9, 9, 18, 18, 0, -1);
                  ex += 10;

                  if (lvl && !fx[i][1].isEmpty()) {
                     MenuKit.text(context, tr, class_2561.method_43470(fx[i][1]), ex, ey + 1, 0xFFFFE08A);
                     ex += MenuKit.width(tr, class_2561.method_43470(fx[i][1]));
                  }

                  if (time) {
                     MenuKit.text(context, tr, class_2561.method_43470(fx[i][2]), ex, ey + 1, 0xFFD9F2FF);
                     ex += MenuKit.width(tr, class_2561.method_43470(fx[i][2]));
                  }

                  ex += 8;
               }
            }
            case "enemy-hunger" -> {
               if (EnemyHungerModule.preview(13.0F, 2.4F) instanceof class_2561 line) {
                  MenuKit.text(context, tr, line, cx - MenuKit.width(tr, line) / 2, head - 12, -1);
               }
            }
            case "own-name-tag", "nick-hider" -> {
               // A name tag over the head: the real profile name, or the
               // nick-hider's disguise while it is on.
               String name = (module.id().equals("nick-hider") && on) ? text(module, "nick", "Player") : MenuInfo.username();
               class_2561 label = class_2561.method_43470(name == null ? "Player" : name);
               int lw = MenuKit.width(tr, label) + 6;
               context.method_25294(cx - lw / 2, head - 14, cx + lw / 2, head - 3, 0x60000000);
               MenuKit.text(context, tr, label, cx - lw / 2 + 3, head - 12, -1);
            }
            case "hit-particles" -> {
               // A recurring impact that alternates normal and critical hits,
               // each drawn in its chosen particle style.
               double p = (t % 1.2) / 1.2;
               // Alternates normal and critical hits every 1.2 s cycle.
               boolean crit = ((int) (t / 1.2)) % 2 == 1;
               int dust = color(module, 0xFFFF3030);
               String style = crit ? choice(module, "crit style", "Crit") : choice(module, "style", "Crit");
               if (!on) {
                  // Disabled module = stock vanilla: crits only.
                  style = crit ? "Crit" : "Off";
               }

               burst(context, styleSprite(style, dust), cx, body, p, 14, 1.0, 46.0);
               class_2561 label = class_2561.method_43470(crit ? "critical hit" : "normal hit");
               MenuKit.text(context, tr, label, x + 8, y + 8, 0xFFEDE6E6);
            }
            case "particle-size" -> {
               // Two impacts side by side — the size slider scales each
               // particle, so "on" shows exactly what the slider buys.
               double size = on ? slider(module, "size", 1.0) : 1.0;
               double p = (t % 1.4) / 1.4;
               burst(context, new String[] {"flame", "FFFFFFFF"}, cx - 30, body, p, 10, size, 40.0);
               // The second burst is half a cycle out of phase, so one is always expanding while
               // the other fades.
               burst(context, new String[] {"generic_3", "FFE0E0E0"}, cx + 30, body - 20, (p + 0.5) % 1.0, 10, size, 40.0);
            }
            case "particle-limiter" -> {
               // The same burst with every particle when off and a capped
               // few when on.
               double p = (t % 1.4) / 1.4;
               burst(context, new String[] {"flame", "FFFFFFFF"}, cx, body, p, on ? 8 : 40, 1.0, 60.0);
               class_2561 label = class_2561.method_43470(on ? "busy moments: capped" : "every particle drawn");
               MenuKit.text(context, tr, label, x + 8, y + 8, 0xFFEDE6E6);
            }
            case "hitbox-visualizer" -> {
               if (on) {
                  int c = color(module, 0xFFFFFFFF);
                  int bw = w / 4;
                  int top = head - 8;
                  int bottom = y + h - 10;
                  context.method_25294(cx - bw / 2, top, cx + bw / 2, top + 1, c);
                  context.method_25294(cx - bw / 2, bottom, cx + bw / 2, bottom + 1, c);
                  context.method_25294(cx - bw / 2, top, cx - bw / 2 + 1, bottom, c);
                  context.method_25294(cx + bw / 2, top, cx + bw / 2 + 1, bottom + 1, c);
                  // Eye-height line.
                  context.method_25294(cx - bw / 2, head + 4, cx + bw / 2, head + 5, 0xFFFF3333);
                  // Look direction.
                  context.method_25294(cx, head + 4, cx + 1, head - 30, 0xFF3366FF);
               }
            }
            case "low-health-warning" -> {
               if (on) {
                  int c = color(module, 0xFFFF0000);
                  // Alpha pulses between 20 and 160; each inner ring steps 7 lower, clamped at 0.
                  int a = (int) (90.0 + 70.0 * Math.sin(t * 5.0));

                  for (int i = 0; i < 14; ++i) {
                     int edge = VeloUi.withAlpha(c, Math.max(0, a - i * 7));
                     context.method_25294(x + i, y, x + i + 1, y + h, edge);
                     context.method_25294(x + w - i - 1, y, x + w - i, y + h, edge);
                     context.method_25294(x, y + i, x + w, y + i + 1, edge);
                     context.method_25294(x, y + h - i - 1, x + w, y + h - i, edge);
                  }
               }
            }
            case "low-fire" -> {
               // Flame columns along the bottom; while on, Height scales them
               // (entered as a percent or a 0-1 fraction alike).
               double height = on
                  ? Math.max(0.15, Math.min(1.0, slider(module, "height", 0.4) > 1.0
                     ? slider(module, "height", 40.0) / 100.0
                     : slider(module, "height", 0.4)))
                  : 1.0;
               int fh = (int) (h * 0.55 * height);

               for (int i = 0; i < 9; ++i) {
                  int fw = w / 9;
                  int fx = x + i * fw;
                  int flick = (int) (Math.sin(t * 9.0 + i * 1.7) * fh * 0.15);
                  int top = y + h - fh - flick;
                  context.method_25294(fx, top, fx + fw, y + h, VeloUi.withAlpha(0xFFFF7A1A, 176));
                  context.method_25294(fx + 2, top + fh / 3, fx + fw - 2, y + h, VeloUi.withAlpha(0xFFFFD34A, 192));
               }
            }
            case "kill-effects" -> {
               // The player's equipped kill effect, playing on a loop.
               String id = KillFxManager.equippedId();

               // An unset or unknown id shows a prompt instead of trying to build a loop.
               if (id == null || !KillFxManager.IDS.contains(id)) {
                  class_2561 none = class_2561.method_43470("Pick a kill effect in the Locker");
                  MenuKit.text(context, tr, none, cx - MenuKit.width(tr, none) / 2, y + h / 2, 0xFFB3A8A9);
               } else {
                  // Loops are created once per effect id and kept for the life of the map.
                  KillFxGuiRenderer.Loop loop = KILL_LOOPS.computeIfAbsent(id,
                     k -> new KillFxGuiRenderer.Loop(KillFxEffects.kind(k)));
                  // Size is fitted to the smaller of the width and height ratios so the effect
                  // stays inside the card either way.
                  KillFxGuiRenderer.draw(context, loop, KillFxManager.settings(id), cx,
                     y + h * 0.75F, Math.min(w / 5.2F, h / 5.4F), 0.45 + t / 9.0);
               }
            }
            default -> {
            }
         }
      } finally {
         context.method_44380();
      }
   }

   public static void push(class_332 context) {
      context.method_51448().pushMatrix();
   }

   public static void pop(class_332 context) {
      context.method_51448().popMatrix();
   }

   public static void move(class_332 context, float x, float y) {
      context.method_51448().translate(x, y);
   }

   public static void scale(class_332 context, float x, float y) {
      context.method_51448().scale(x, y);
   }

   private static void rotate(class_332 context, float radians) {
      context.method_51448().mul(new Matrix3x2f().rotation(radians));
   }

   /**
    * One shared loop playback per effect, so every preview card showing
    * the same effect stays in step.
    */
   private static final Map<String, KillFxGuiRenderer.Loop> KILL_LOOPS = new HashMap<>();

}
