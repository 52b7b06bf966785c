package net.bravovan.velo.client.lyrics;

import java.awt.Color;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.bravovan.velo.client.gui.title.MenuKit;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

final class LyricsRenderer {
    static final float EM = 9.0F;
    private static final Map<String, class_2561> GLYPHS = new HashMap<>();
    private static final Map<String, Integer> WIDTHS = new HashMap<>();
    private static final Map<Integer, float[]> PLACES = new HashMap<>();
    private static float smoothYaw = Float.NaN;
    private static double[] fixedCam = null;
    private static float fixedYaw;
    private static long lastNow = Long.MIN_VALUE;
    static float previewShift;
    private static LyricsRenderer.Anchor cardAnchor = null;
    private static LyricsStyle templateStyle;

    private LyricsRenderer() {
    }

    static void frame(LyricsRenderer.Sink sink, LyricsStyle st, boolean demo, double[] view, int sw, int sh, float dt, boolean cards) {
        ++frameNo;
        List<LyricsFetcher.Line> lines = LyricsSync.lines(demo);
        long now = LyricsSync.now(demo, st.offsetMs);

        if (now < lastNow - 1500L) {
            PLACES.clear();
        }

        lastNow = now;
        boolean world = view != null;

        if (world) {
            follow(st, view, dt);
        }

        float t = System.currentTimeMillis() % 1000000L / 1000.0F;
        float enterDur = (float)(550.0D / st.speed);
        float exitDur = (float)(450.0D / st.speed);
        long lead = (long)(120.0F + enterDur * 0.35F);
        long shown = now + lead;
        boolean oneSpot = "One Spot".equals(st.spread);

        if (lines != null && !lines.isEmpty()) {
            int i = -1;

            for (int k = 0; k < lines.size(); ++k) {
                if (lines.get(k).startMs() > shown) {
                    break;
                }

                i = k;
            }

            long songEnd = LyricsSync.length(demo);

            if (i >= 1) {
                LyricsFetcher.Line prev = lines.get(i - 1);
                long since = shown - lines.get(i).startMs();
                LyricsRenderer.Anchor a = anchor(st, i - 1, world, view, sw, sh);

                if (a != null && !prev.text().isEmpty()) {
                    if (since < exitDur) {
                        drawLine(sink, a, st, prev.text(), i - 1, 0.0F, 1.0F, (float)since / exitDur, prev.startMs(), lines.get(i).startMs(), now, shown, t, false);
                    } else if (st.showPrevious && oneSpot) {
                        drawLine(sink, a, st, prev.text(), i - 1, -((float)st.lineGap), 0.7F, -1.0F, prev.startMs(), lines.get(i).startMs(), now, shown, t, true);
                    }
                }
            }

            if (i >= 0) {
                LyricsFetcher.Line cur = lines.get(i);
                long end = i + 1 < lines.size() ? lines.get(i + 1).startMs() : Math.min(songEnd, cur.startMs() + 6000L);
                LyricsRenderer.Anchor a = anchor(st, i, world, view, sw, sh);

                if (a != null && !cur.text().isEmpty()) {
                    float exit = shown >= end ? Math.min(1.0F, (float)(shown - end) / exitDur) : -1.0F;

                    if (exit < 1.0F) {
                        drawLine(sink, a, st, cur.text(), i, 0.0F, 1.0F, exit, cur.startMs(), end, now, shown, t, false);
                    }
                }
            }

            if (st.showNext && i + 1 < lines.size()) {
                LyricsFetcher.Line next = lines.get(i + 1);
                LyricsRenderer.Anchor a = anchor(st, oneSpot ? i : i + 1, world, view, sw, sh);

                if (a != null && !next.text().isEmpty()) {
                    long since = i >= 0 ? shown - lines.get(i).startMs() : shown;
                    float fade = Math.min(1.0F, Math.max(0.0F, ((float)since - enterDur * 0.5F) / enterDur));
                    drawLine(sink, a, st, next.text(), i + 1, oneSpot ? (float)st.lineGap : 0.0F, oneSpot ? 0.7F : 0.85F, -2.0F - fade, next.startMs(), next.startMs(), now, shown, t, true);
                }
            }
        }

        if (cards) {
            LyricsRenderer.Anchor a = anchor(st, -1, world, view, sw, sh);

            if (a != null) {
                drawCards(sink, a, st, demo);
            }
        }
    }

    static void renderCard(class_332 context, int x, int y, int w, int h, LyricsStyle st) {
        LyricsStyle flat = st.copy();
        flat.display = "2D Screen";
        flat.spread = "One Spot";
        flat.screenSize = Math.max(0.4D, Math.min(0.75D, (double)w / 220.0D));
        LyricsRenderer.Anchor a = new LyricsRenderer.Anchor();
        a.unit = (float)(2.2D * flat.screenSize);
        a.sx = (float)x + (float)w / 2.0F;
        a.sy = (float)y + (float)h * 0.5F;
        a.maxWidth = (float)w * 0.9F / a.unit;
        context.method_44379(x, y, x + w, y + h);

        try {
            LyricsRenderer.HudSink sink = new LyricsRenderer.HudSink(context);
            LyricsRenderer.cardAnchor = a;
            frame(sink, flat, true, (double[])null, w, h, 0.016F, false);
        } finally {
            LyricsRenderer.cardAnchor = null;
            context.method_44380();
        }
    }

    private static void follow(LyricsStyle st, double[] view, float dt) {
        float yaw = (float)view[3];

        if (Float.isNaN(smoothYaw)) {
            smoothYaw = yaw;
        }

        if (st.followView) {
            float diff = wrap(yaw - smoothYaw);
            float rate = st.sky() ? 1.6F : 4.5F;
            smoothYaw += diff * (1.0F - (float)Math.exp((double)(-rate * dt)));
            fixedCam = null;
        } else if (fixedCam == null) {
            fixedCam = new double[]{view[0], view[1], view[2]};
            fixedYaw = yaw;
        }
    }

    private static LyricsRenderer.Anchor anchor(LyricsStyle st, int i, boolean world, double[] view, int sw, int sh) {
        if (cardAnchor != null) {
            return cardAnchor;
        } else {
            float yaw = world ? (st.followView ? smoothYaw : fixedYaw) : 0.0F;
            float[] p = place(st, i, yaw);
            LyricsRenderer.Anchor a = new LyricsRenderer.Anchor();

            if (!world) {
                a.unit = (float)(2.2D * st.screenSize);
                float baseY = switch (st.screenSpot) {
                    case "Top" -> 34.0F + 9.0F * a.unit;
                    case "Center" -> (float)sh * 0.4F;
                    default -> (float)sh - 64.0F - 9.0F * a.unit * 1.4F;
                };
                a.sx = (float)sw / 2.0F + p[0] * (float)sw * 0.32F + previewShift * (float)sw / 2.0F;
                a.sy = baseY + p[1] * (float)sh * 0.25F;
                a.maxWidth = (float)sw * (1.0F - previewShift) * 0.86F / a.unit;
                return a;
            } else {
                double yawDeg = (double)(p[0] + previewShift * 60.0F);
                double yawR = Math.toRadians(yawDeg);
                double dist;

                if (st.sky()) {
                    double reach = Math.max(32.0D, LyricsMc.renderDistanceBlocks() * 0.78D);
                    dist = Math.min(Math.max(30.0D, st.distance), reach) * (double)p[2];
                    double el = Math.toRadians(Math.max(0.0D, Math.min(75.0D, st.height + (double)p[1])));
                    a.ax = -Math.sin(yawR) * Math.cos(el) * dist;
                    a.ay = Math.sin(el) * dist;
                    a.az = Math.cos(yawR) * Math.cos(el) * dist;
                } else {
                    dist = Math.max(2.0D, Math.min(14.0D, st.distance)) * (double)p[2];
                    double[] base = !st.followView && fixedCam != null ? fixedCam : new double[]{view[0], view[1], view[2]};
                    a.ax = base[0] - view[0] - Math.sin(yawR) * dist;
                    a.ay = base[1] - view[1] + st.height + (double)p[1];
                    a.az = base[2] - view[2] + Math.cos(yawR) * dist;
                }

                double len = Math.sqrt(a.ax * a.ax + a.ay * a.ay + a.az * a.az);

                if (len < 0.5D) {
                    return null;
                } else {
                    double vx = a.ax / len;
                    double vy = a.ay / len;
                    double vz = a.az / len;
                    double rx = -vz;
                    double rz = vx;
                    double rl = Math.max(1.0E-6D, Math.sqrt(rx * rx + rz * rz));
                    rx /= rl;
                    rz /= rl;
                    double ux = -rz * vy;
                    double uy = rz * vx - rx * vz;
                    double uz = rx * vy;
                    double tilt = Math.toRadians(st.tilt);
                    double c = Math.cos(tilt);
                    double s = Math.sin(tilt);
                    a.rx = rx * c + ux * s;
                    a.ry = uy * s;
                    a.rz = rz * c + uz * s;
                    a.ux = ux * c - rx * s;
                    a.uy = uy * c;
                    a.uz = uz * c - rz * s;
                    a.nx = vx;
                    a.ny = vy;
                    a.nz = vz;
                    double letterHeight = st.sky() ? dist * 0.11D * st.size : 0.6D * st.size;
                    a.s = letterHeight / 9.0D;
                    a.maxWidth = dist * (st.sky() ? 1.3D : 1.6D) / a.s;
                    a.world = true;
                    return a;
                }
            }
        }
    }

    private static float[] place(LyricsStyle st, int i, float baseYaw) {
        boolean world = st.world3d();

        if (!"One Spot".equals(st.spread) && i >= 0) {
            float[] p = PLACES.get(i);

            if (p == null) {
                boolean every = "Everywhere".equals(st.spread);
                float r1 = rand(i * 7919 + 13) - 0.5F;
                float r2 = rand(i * 104729 + 7) - 0.5F;
                float r3 = rand(i * 31337 + 3) - 0.5F;

                if (world) {
                    p = new float[]{baseYaw + r1 * (every ? 300.0F : 110.0F), r2 * (st.sky() ? (every ? 30.0F : 16.0F) : (every ? 2.4F : 1.4F)), 1.0F + r3 * 0.3F};
                } else {
                    p = new float[]{r1 * (every ? 1.6F : 0.9F), r2 * (every ? 1.6F : 0.6F), 1.0F};
                }

                PLACES.put(i, p);

                if (PLACES.size() > 200) {
                    PLACES.clear();
                }
            }

            return p;
        } else {
            return new float[]{world ? baseYaw : 0.0F, 0.0F, 1.0F};
        }
    }

    private static float wrap(float deg) {
        for (deg %= 360.0F; deg > 180.0F; deg -= 360.0F) {
            ;
        }

        while (deg < -180.0F) {
            deg += 360.0F;
        }

        return deg;
    }

    private static void drawLine(LyricsRenderer.Sink sink, LyricsRenderer.Anchor a, LyricsStyle st, String raw, int i, float row, float lineScale, float exit, long start, long end, long now, long shown, float t, boolean dim) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        String text = switch (st.textCase) {
            case "UPPERCASE" -> raw.toUpperCase(Locale.ROOT);
            case "lowercase" -> raw.toLowerCase(Locale.ROOT);
            default -> raw;
        };
        int[] cps = text.codePoints().toArray();
        int n = cps.length;

        if (n != 0) {
            float gap = (float)st.spacing;
            int[] widths = new int[n];
            int[] wordOf = new int[n];
            int words = 0;
            float total = 0.0F;

            for (int k = 0; k < n; ++k) {
                widths[k] = LyricsRenderer.width(textRenderer, st.font, cps[k]);
                total += (float)widths[k] + gap;

                if (cps[k] == 32) {
                    ++words;
                }

                wordOf[k] = words;
            }

            ++words;
            int split = -1;

            // Too wide: break the line at the space nearest its middle
            if (total * lineScale > a.maxWidth && words > 1) {
                float acc = 0.0F;
                float best = Float.MAX_VALUE;

                for (int k = 0; k < n; ++k) {
                    if (cps[k] == 32 && Math.abs(acc - total / 2.0F) < best) {
                        best = Math.abs(acc - total / 2.0F);
                        split = k;
                    }

                    acc += (float)widths[k] + gap;
                }
            }

            float alphaLine = (float)st.opacity;
            boolean preview = exit < -1.5F;

            if (preview) {
                alphaLine *= 0.38F * (-exit - 2.0F);
            } else if (dim) {
                alphaLine *= 0.38F;
            }

            if (alphaLine <= 0.01F) {
                return;
            }

            float enterDur = (float)(550.0D / st.speed);
            float stagger = st.perLetter ? Math.min(45.0F, enterDur * 0.9F / (float)Math.max(1, n)) : 0.0F;
            boolean typewriter = "Typewriter".equals(st.enter);
            boolean byWord = "Word by Word".equals(st.enter);
            float span = (float)Math.max(300L, end - start);

            if (typewriter) {
                stagger = Math.min(60.0F, Math.max(16.0F, span * 0.55F / (float)Math.max(1, n)));
            }

            float karaoke = end > start ? (float)(now - start) / (float)(end - start) : 1.0F;
            int parts = split < 0 ? 1 : 2;

            for (int part = 0; part < parts; ++part) {
                int from = part == 0 ? 0 : split + 1;
                int to = parts == 1 ? n : (part == 0 ? split : n);
                float partW = 0.0F;

                for (int k = from; k < to; ++k) {
                    partW += (float)widths[k] + gap;
                }

                float fit = partW * lineScale > a.maxWidth ? (float)(a.maxWidth / (double)(partW * lineScale)) : 1.0F;
                float scale = lineScale * fit * (dim ? 1.0F : LyricsPulse.bounceScale());
                float partRow = parts == 1 ? row : row + (part == 0 ? -0.58F : 0.58F) * lineScale;
                float x = -partW * scale / 2.0F;

                for (int k = from; k < to; ++k) {
                    int cp = cps[k];
                    float w = (float)widths[k] * scale;

                    if (cp == 32) {
                        x += ((float)widths[k] + gap) * scale;
                    } else {
                        LyricsRenderer.Fx fx = new LyricsRenderer.Fx();
                        int seed = i * 131 + k;

                        if (!dim && !preview) {
                            float delay = byWord ? (float)wordOf[k] * Math.min(320.0F, span * 0.8F / (float)words) : (float)k * stagger;
                            float local = ((float)(shown - start) - delay) / (byWord ? enterDur * 0.6F : enterDur);
                            enter(fx, byWord ? "Pop" : st.enter, clamp(local), seed, t);

                            if (exit >= 0.0F) {
                                float q = clamp(exit * 1.25F - (st.perLetter ? (float)k / (float)n * 0.25F : 0.0F));
                                exitFx(fx, st.exit, q, i * 977 + k, t);
                            }

                            idle(fx, st.idle, t, k);
                        }

                        if (st.chaos > 0.0D) {
                            fx.rot += (rand(seed * 17) - 0.5F) * (float)st.chaos * 1.2F;
                            fx.dy += (rand(seed * 29) - 0.5F) * (float)st.chaos * 5.0F;
                        }

                        float alpha = fx.alpha * alphaLine;

                        if (alpha > 0.02F) {
                            int base = color(st, k, n, wordOf[k], i, t);

                            if (st.karaoke && !dim && !preview) {
                                float lit = clamp((karaoke * (float)n - (float)k) * 1.5F);
                                base = lerpColor(base, st.highlight, lit);
                            }

                            if (fx.flicker && ((int)(t * 30.0F + (float)k) & 3) == 0) {
                                base = st.glow ? st.glowColor : st.color2;
                            }

                            float cx = x + w / 2.0F + fx.dx * scale;
                            float cy = partRow * 9.0F + fx.dy * scale;
                            sink.glyph(a, glyph(st.font, cp), widths[k], cx, cy, fx.dz * scale, fx.rot, fx.sx * scale, fx.sy * scale, base, alpha, st);
                        }

                        x += ((float)widths[k] + gap) * scale;
                    }
                }
            }
        }
    }

    private static int color(LyricsStyle st, int k, int n, int word, int i, float t) {
        float f = n <= 1 ? 0.0F : (float)k / (float)(n - 1);
        int result;

        switch (st.colorMode) {
            case "Gradient" -> result = lerpColor(st.color, st.color2, f);
            case "Flowing Gradient" -> result = lerpColor(st.color, st.color2, 0.5F + 0.5F * (float)Math.sin((double)f * 4.0D - (double)t * 2.2D));
            case "Rainbow" -> {
                float h = ((f * 0.6F + t * 0.25F) % 1.0F + 1.0F) % 1.0F;
                result = 0xFF000000 | Color.HSBtoRGB(h, 0.65F, 1.0F);
            }
            case "Per Word" -> result = (word + i & 1) == 0 ? st.color : st.color2;
            default -> result = st.color;
        }

        return result;
    }

    private static void enter(LyricsRenderer.Fx fx, String kind, float p, int seed, float t) {
        if (p >= 1.0F) {
            ;
        } else {
            float e = easeOutCubic(p);

            switch (kind) {
                case "Rise":
                    fx.dy = (1.0F - e) * 7.0F;
                    fx.alpha = e;
                    break;
                case "Drop":
                    fx.dy = -(1.0F - easeOutBounce(p)) * 12.0F;
                    fx.alpha = Math.min(1.0F, p * 3.0F);
                    break;
                case "Slide":
                    fx.dx = (1.0F - e) * -14.0F;
                    fx.alpha = e;
                    break;
                case "Zoom": {
                    float z = 0.2F + 0.8F * easeOutBack(p);
                    fx.sx = z;
                    fx.sy = z;
                    fx.alpha = e;
                    break;
                }
                case "Pop": {
                    float z = easeOutElastic(p);
                    fx.sx = z;
                    fx.sy = z;
                    fx.alpha = Math.min(1.0F, p * 4.0F);
                    break;
                }
                case "Bounce":
                    fx.dy = -(float)Math.abs(Math.sin((double)p * Math.PI * 2.5D)) * 9.0F * (1.0F - p);
                    fx.sy = 0.7F + 0.3F * easeOutBack(p);
                    fx.alpha = Math.min(1.0F, p * 3.0F);
                    break;
                case "Wave":
                    fx.dy = (float)Math.sin((1.0F - e) * Math.PI) * -8.0F;
                    fx.alpha = e;
                    break;
                case "Spin":
                    fx.rot = (1.0F - e) * (float)Math.PI * 1.5F;
                    fx.sx = 0.3F + 0.7F * e;
                    fx.sy = fx.sx;
                    fx.alpha = e;
                    break;
                case "Flip":
                    fx.sx = (float)Math.cos((1.0F - e) * Math.PI / 2.0D);
                    fx.alpha = Math.min(1.0F, p * 2.5F);
                    break;
                case "Fly In":
                    fx.dz = (1.0F - e) * 80.0F;
                    fx.dy = (1.0F - e) * -4.0F;
                    fx.alpha = e;
                    break;
                case "Typewriter":
                    fx.alpha = (double)p > 0.0D ? 1.0F : 0.0F;
                    break;
                case "Glitch": {
                    float r = rand(seed + (int)(t * 24.0F));
                    fx.dx = (r - 0.5F) * 8.0F * (1.0F - p);
                    fx.dy = (rand(seed * 7 + (int)(t * 24.0F)) - 0.5F) * 3.0F * (1.0F - p);
                    fx.alpha = (double)p > 0.0D ? (r > 0.3F * (1.0F - p) ? 1.0F : 0.2F) : 0.0F;
                    fx.flicker = p < 0.8F;
                    break;
                }
                case "Blur In": {
                    float z = 1.0F + (1.0F - e) * 0.9F;
                    fx.sx = z;
                    fx.sy = z;
                    fx.alpha = e * e;
                    break;
                }
                default:
                    fx.alpha = e;
            }
        }
    }

    private static void exitFx(LyricsRenderer.Fx fx, String kind, float q, int seed, float t) {
        if (q <= 0.0F) {
            ;
        } else {
            float e = q * q;

            switch (kind) {
                case "Rise":
                    fx.dy -= e * 9.0F;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Fall":
                    fx.dy += e * 18.0F;
                    fx.rot += (rand(seed) - 0.5F) * e * 1.6F;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Slide":
                    fx.dx += e * 16.0F;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Zoom":
                    fx.sx *= 1.0F + e * 0.8F;
                    fx.sy *= 1.0F + e * 0.8F;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Shrink":
                    fx.sx *= 1.0F - e;
                    fx.sy *= 1.0F - e;
                    break;
                case "Scatter":
                    fx.dx += (rand(seed) - 0.5F) * 40.0F * e;
                    fx.dy += (rand(seed * 3) - 0.5F) * 30.0F * e;
                    fx.rot += (rand(seed * 5) - 0.5F) * 3.0F * e;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Explode": {
                    float ang = rand(seed) * 6.283F;
                    fx.dx += (float)Math.cos((double)ang) * 60.0F * q;
                    fx.dy += (float)Math.sin((double)ang) * 60.0F * q;
                    fx.dz -= 40.0F * q;
                    fx.rot += (rand(seed * 5) - 0.5F) * 6.0F * q;
                    fx.alpha *= 1.0F - e;
                    break;
                }
                case "Fly Away":
                    fx.dz += e * 120.0F;
                    fx.dy -= e * 10.0F;
                    fx.alpha *= 1.0F - q;
                    break;
                case "Dissolve": {
                    float r = rand(seed) * 0.9F;
                    fx.alpha *= q > r ? Math.max(0.0F, 1.0F - (q - r) * 6.0F) : 1.0F;
                    break;
                }
                case "Glitch":
                    fx.dx += (rand(seed + (int)(t * 30.0F)) - 0.5F) * 12.0F * q;
                    fx.alpha *= rand(seed * 3 + (int)(t * 30.0F)) > q ? 1.0F - q * 0.5F : 0.0F;
                    fx.flicker = true;
                    break;
                default:
                    fx.alpha *= 1.0F - q;
            }
        }
    }

    private static void idle(LyricsRenderer.Fx fx, String kind, float t, int k) {
        switch (kind) {
            case "Float":
                fx.dy = fx.dy + (float)Math.sin((double)t * 1.6D) * 0.8F;
                break;
            case "Wave":
                fx.dy = fx.dy + (float)Math.sin((double)t * 3.2D + (double)k * 0.45D) * 1.3F;
                break;
            case "Pulse": {
                float z = 1.0F + 0.05F * (float)Math.sin((double)t * 5.0D);
                fx.sx *= z;
                fx.sy *= z;
                break;
            }
            case "Sway":
                fx.rot = fx.rot + (float)Math.sin((double)t * 1.8D + (double)k * 0.2D) * 0.08F;
                break;
            case "Breathe":
                fx.alpha *= 0.75F + 0.25F * (float)Math.sin((double)t * 2.0D + (double)k * 0.3D);
                break;
            case "Shake":
                fx.dx += (rand(k * 13 + (int)(t * 20.0F)) - 0.5F) * 0.9F;
                fx.dy += (rand(k * 29 + (int)(t * 20.0F)) - 0.5F) * 0.9F;
                break;
            case "Jelly": {
                float w = (float)Math.sin((double)t * 6.0D + (double)k * 0.6D);
                fx.sx *= 1.0F + 0.08F * w;
                fx.sy *= 1.0F - 0.08F * w;
            }
        }
    }

    private static void drawCards(LyricsRenderer.Sink sink, LyricsRenderer.Anchor a, LyricsStyle st, boolean demo) {
        String top = null;
        String sub = null;
        long since = LyricsSync.sinceSongStart();
        LyricsSync.Status status = LyricsSync.status();

        if (LyricsSync.showingDemo(demo)) {
            top = "♪ Lyrics preview";
            sub = status == LyricsSync.Status.NOT_FOUND ? "No synced lyrics for " + LyricsSync.title() : "Play a song to see its lyrics";
            since = 2000L;
        } else if (st.songCard && status != LyricsSync.Status.NOTHING_PLAYING && since < 5000L) {
            top = "♪ " + LyricsSync.title();
            sub = status == LyricsSync.Status.NOT_FOUND ? "No synced lyrics for this song" : LyricsSync.artist();
        } else if (status == LyricsSync.Status.NOT_FOUND && since < 4000L) {
            sub = "No synced lyrics for this song";
        }

        if (top != null || sub != null) {
            float fade = LyricsSync.showingDemo(demo) ? 1.0F : Math.min(1.0F, Math.min((float)since / 400.0F, (float)(5000L - since) / 600.0F));

            if (fade > 0.02F) {
                float rowTop = st.showPrevious ? -((float)st.lineGap) - 1.6F : -2.1F;

                if (top != null) {
                    plain(sink, a, st, top, rowTop, 0.62F, st.color, fade * (float)st.opacity);
                }

                if (sub != null && !sub.isBlank()) {
                    plain(sink, a, st, sub, top != null ? rowTop + 0.85F : rowTop, 0.48F, -4671294, fade * 0.85F * (float)st.opacity);
                }
            }
        }
    }

    private static void plain(LyricsRenderer.Sink sink, LyricsRenderer.Anchor a, LyricsStyle st, String s, float row, float scale, int color, float alpha) {
        class_327 textRenderer = class_310.method_1551().field_1772;
        int[] cps = s.codePoints().toArray();
        float total = 0.0F;
        int[] widths = new int[cps.length];

        for (int k = 0; k < cps.length; ++k) {
            widths[k] = LyricsRenderer.width(textRenderer, st.font, cps[k]);
            total += (float)widths[k];
        }

        float fit = total * scale > a.maxWidth ? (float)(a.maxWidth / (double)(total * scale)) : 1.0F;
        float sc = scale * fit;
        float x = -total * sc / 2.0F;

        for (int k = 0; k < cps.length; ++k) {
            if (cps[k] != 32) {
                sink.glyph(a, glyph(st.font, cps[k]), widths[k], x + (float)widths[k] * sc / 2.0F, row * 9.0F, 0.0F, 0.0F, sc, sc, color, alpha, st);
            }

            x += (float)widths[k] * sc;
        }
    }

    static String fontId(String font) {
        return switch (font) {
            case "JetBrains Mono" -> "lyrics_mono";
            case "Inter" -> "lyrics_inter";
            case "Poppins" -> "lyrics_poppins";
            case "Audiowide" -> "lyrics_audiowide";
            case "Sora" -> "lyrics_sora";
            case "Archivo" -> "lyrics_archivo";
            case "Space Grotesk" -> "lyrics_grotesk";
            default -> null;
        };
    }

    static class_2561 fontComponent(String font, String s) {
        String id = fontId(font);
        return id == null ? class_2561.method_43470(s) : MenuKit.inNamedFont(s, id);
    }

    private static class_2561 glyph(String font, int cp) {
        String key = font + "\u0000" + cp;
        class_2561 t = GLYPHS.get(key);

        if (t == null) {
            if (GLYPHS.size() > 4000) {
                GLYPHS.clear();
                WIDTHS.clear();
            }

            t = fontComponent(font, new String(Character.toChars(cp)));
            GLYPHS.put(key, t);
        }

        return t;
    }

    private static int width(class_327 textRenderer, String font, int cp) {
        String key = font + "\u0000" + cp;
        Integer w = WIDTHS.get(key);

        if (w == null) {
            w = Math.max(1, textRenderer.method_27525(glyph(font, cp)));
            WIDTHS.put(key, w);
        }

        return w;
    }

    static float clamp(float v) {
        return v < 0.0F ? 0.0F : Math.min(v, 1.0F);
    }

    // Integer hash of the seed, mapped to [0, 1]
    static float rand(int seed) {
        int h = seed * -1640531535;
        h ^= h >>> 15;
        h *= -2048144777;
        h ^= h >>> 13;
        return (float)(h & '\uffff') / 65535.0F;
    }

    private static float easeOutCubic(float p) {
        float q = 1.0F - p;
        return 1.0F - q * q * q;
    }

    private static float easeOutBack(float p) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float q = p - 1.0F;
        return 1.0F + c3 * q * q * q + c1 * q * q;
    }

    private static float easeOutElastic(float p) {
        if (p <= 0.0F) {
            return 0.0F;
        } else if (p >= 1.0F) {
            return 1.0F;
        } else {
            double c = 2.0943951023931953D;
            return (float)(Math.pow(2.0D, (double)(-10.0F * p)) * Math.sin((p * 10.0F - 0.75D) * c) + 1.0D);
        }
    }

    private static float easeOutBounce(float p) {
        float n1 = 7.5625F;
        float d1 = 2.75F;
        float result;

        if (p < 1.0F / d1) {
            result = n1 * p * p;
        } else if (p < 2.0F / d1) {
            p -= 1.5F / d1;
            result = n1 * p * p + 0.75F;
        } else if (p < 2.5D / (double)d1) {
            p -= 2.25F / d1;
            result = n1 * p * p + 0.9375F;
        } else {
            p -= 2.625F / d1;
            result = n1 * p * p + 0.984375F;
        }

        return result;
    }

    static int lerpColor(int a, int b, float t) {
        t = clamp(t);
        int aa = a >>> 24 & 255;
        int ar = a >> 16 & 255;
        int ag = a >> 8 & 255;
        int ab = a & 255;
        int ba = b >>> 24 & 255;
        int br = b >> 16 & 255;
        int bg = b >> 8 & 255;
        int bb = b & 255;
        return Math.round((float)aa + (float)(ba - aa) * t) << 24 | Math.round((float)ar + (float)(br - ar) * t) << 16 | Math.round((float)ag + (float)(bg - ag) * t) << 8 | Math.round((float)ab + (float)(bb - ab) * t);
    }

    static void reset() {
        smoothYaw = Float.NaN;
        fixedCam = null;
        PLACES.clear();
    }

    // Effect layers are computed once per frame and style, then replayed for every glyph
    private static long templateFrame = -1L;
    private static float[] template = new float[0];
    private static int templateLayers;
    private static long frameNo;

    static void effects(LyricsStyle st, float alpha, LyricsRenderer.Layer out) {
        buildTemplate(st);
        float[] t = template;
        int n = templateLayers * 5;

        for (int i = 0; i < n; i += 5) {
            out.draw(t[i], t[i + 1], t[i + 2], Float.floatToRawIntBits(t[i + 3]), alpha * t[i + 4]);
        }
    }

    static int effectLayers(LyricsStyle st) {
        buildTemplate(st);
        return templateLayers;
    }

    private static void buildTemplate(LyricsStyle st) {
        if (st != templateStyle || templateFrame != frameNo) {
            templateStyle = st;
            templateFrame = frameNo;
            templateLayers = 0;

            effectsSlow(st, 1.0F, (ox, oy, sc, c, al) -> {
                if (template.length < (templateLayers + 1) * 5) {
                    template = Arrays.copyOf(template, Math.max(64, template.length * 2));
                }

                int i = templateLayers++ * 5;
                template[i] = ox;
                template[i + 1] = oy;
                template[i + 2] = sc;
                template[i + 3] = Float.intBitsToFloat(c);
                template[i + 4] = al;
            });
        }
    }

    private static void effectsSlow(LyricsStyle st, float alpha, LyricsRenderer.Layer out) {
        if (st.glow) {
            float size = (float)st.glowSize;
            float strength = (float)st.glowStrength;
            int halos = Math.max(3, Math.min(8, Math.round(2.0F + size * 2.2F)));

            for (int i = halos; i >= 1; --i) {
                float f = (float)i / (float)halos;
                float grow = 1.0F + f * 0.16F * size;
                float al = alpha * strength * 0.5F * (1.0F - f * 0.75F) / (float)halos * 2.2F;
                out.draw(0.0F, 0.0F, grow, st.glowColor, al);
            }

            int rings = 1;

            for (int ring = rings; ring >= 1; --ring) {
                float r = size * 0.9F * (float)ring / (float)rings;
                float al = alpha * strength * 0.13F * (1.15F - (float)ring / (float)rings * 0.6F);
                double turn = (double)ring * 0.6180339D * Math.PI;

                for (int i = 0; i < 8; ++i) {
                    double ang = (double)i * Math.PI / 4.0D + turn;
                    out.draw((float)Math.cos(ang) * r, (float)Math.sin(ang) * r, 1.0F, st.glowColor, al);
                }
            }
        }

        if (st.shadow) {
            out.draw(0.9F, 0.9F, 1.0F, st.shadowColor, alpha * 0.75F);
        }

        if (!"Off".equals(st.depth3d)) {
            boolean deep = "Deep".equals(st.depth3d);
            int layers = deep ? 7 : 4;
            float step = deep ? 0.24F : 0.19F;
            int front = st.depthColor != 0 ? st.depthColor : shade(st.color, 0.5F);
            int back = shade(front, 0.45F);

            for (int i = layers; i >= 1; --i) {
                out.draw((float)i * step, (float)i * step * 1.2F, 1.0F, lerpColor(front, back, (float)i / (float)layers), alpha);
            }
        }

        if (st.outline) {
            float r = 0.55F * (float)st.outlineSize;
            int steps = st.outlineSize > 1.4D ? 16 : 8;

            for (int i = 0; i < steps; ++i) {
                double ang = (double)i * 2.0D * Math.PI / (double)steps;
                out.draw((float)Math.cos(ang) * r, (float)Math.sin(ang) * r, 1.0F, st.outlineColor, alpha);
            }
        }
    }

    static int shade(int argb, float k) {
        int r = Math.round((float)(argb >> 16 & 255) * k);
        int g = Math.round((float)(argb >> 8 & 255) * k);
        int b = Math.round((float)(argb & 255) * k);
        return argb & -16777216 | r << 16 | g << 8 | b;
    }

    private static void layer(class_332 context, float[] m, class_2561 glyph, float ox, float oy, int color, float alpha) {
        int a = Math.round(Math.max(0.0F, Math.min(1.0F, alpha)) * (float)(color >>> 24 & 255));

        if (a >= 5) {
            Matrix3x2fStack matrices = context.method_51448();
            matrices.pushMatrix();
            matrices.mul(new Matrix3x2f(m[0], m[1], m[2], m[3], m[4] + m[0] * ox + m[2] * oy, m[5] + m[1] * ox + m[3] * oy));
            class_327 textRenderer = class_310.method_1551().field_1772;
            MenuKit.text(context, textRenderer, glyph, 0, 0, a << 24 | color & 16777215);
            matrices.popMatrix();
        }
    }

    static final class Anchor {
        boolean world;
        float sx;
        float sy;
        float unit;
        double ax;
        double ay;
        double az;
        double rx;
        double ry;
        double rz;
        double ux;
        double uy;
        double uz;
        double nx;
        double ny;
        double nz;
        double s;
        double maxWidth;
    }

    interface Sink {
        void glyph(LyricsRenderer.Anchor anchor, class_2561 glyph, int width, float cx, float cy, float dz, float rot, float scaleX, float scaleY, int color, float alpha, LyricsStyle style);
    }

    private static final class Fx {
        float dx;
        float dy;
        float dz;
        float rot;
        float sx = 1.0F;
        float sy = 1.0F;
        float alpha = 1.0F;
        boolean flicker;
    }

    final static class HudSink implements LyricsRenderer.Sink {
        private final class_332 context;

        HudSink(class_332 context) {
            this.context = context;
        }

        @Override
        public void glyph(LyricsRenderer.Anchor a, class_2561 glyph, int w, float cx, float cy, float dz, float rot, float scaleX, float scaleY, int color, float alpha, LyricsStyle st) {
            float depth = 1.0F / Math.max(0.15F, 1.0F + dz / 80.0F);
            float cos = (float)Math.cos(rot);
            float sin = (float)Math.sin(rot);
            float ax = cos * a.unit * scaleX * depth;
            float ay = sin * a.unit * scaleX * depth;
            float bx = -sin * a.unit * scaleY * depth;
            float by = cos * a.unit * scaleY * depth;
            float px = a.sx + cx * a.unit;
            float py = a.sy + cy * a.unit;
            float[] m = new float[]{ax, ay, bx, by, px - ax * (float)w / 2.0F - bx * 9.0F / 2.0F, py - ay * (float)w / 2.0F - by * 9.0F / 2.0F};
            LyricsRenderer.effects(st, alpha, (ox, oy, sc, c, al) -> {
                if (al * (float)(c >>> 24 & 255) >= 20.0F) {
                    if (sc == 1.0F) {
                        LyricsRenderer.layer(this.context, m, glyph, ox, oy, c, al);
                    } else {
                        float cx0 = (float)w / 2.0F;
                        float cy0 = 4.5F;
                        float tx = cx0 * (1.0F - sc) + ox;
                        float ty = cy0 * (1.0F - sc) + oy;
                        float[] g = new float[]{m[0] * sc, m[1] * sc, m[2] * sc, m[3] * sc, m[4] + m[0] * tx + m[2] * ty, m[5] + m[1] * tx + m[3] * ty};
                        LyricsRenderer.layer(this.context, g, glyph, 0.0F, 0.0F, c, al);
                    }
                }
            });
            LyricsRenderer.layer(this.context, m, glyph, 0.0F, 0.0F, color, alpha);
        }
    }

    interface Layer {
        void draw(float ox, float oy, float scale, int color, float alpha);
    }
}
