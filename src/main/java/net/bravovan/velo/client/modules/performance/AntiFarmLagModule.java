package net.bravovan.velo.client.modules.performance;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.bravovan.velo.BravoVan;
import net.bravovan.velo.client.gui.VeloFonts;
import net.bravovan.velo.client.modules.hud.HudStyleModule;
import net.bravovan.velo.client.social.NotificationOverlay;
import net.bravovan.velo.module.AbstractModule;
import net.bravovan.velo.module.ConfigField;
import net.bravovan.velo.module.Configurable;
import net.bravovan.velo.module.ModuleCategory;
import net.bravovan.velo.module.SafetyTag;

/**
 * Lightens rendering near big redstone farms without stopping them: busy
 * sections are rebuilt less often, light checks in them are spread over
 * ticks, and particles, break effects, sounds and dropped items are budgeted
 * while farm mode is on.
 */
public final class AntiFarmLagModule extends AbstractModule implements Configurable {
    /** Block positions whose light checks are held. Render thread only. */
    private final LongLinkedOpenHashSet deferredLight = new LongLinkedOpenHashSet();
    /** Flusher passed with the latest held light check. */
    private static LightFlusher lightFlusher;
    /** Set while releasing, so our own checks are not held again. */
    private static boolean lightFlushing;
    /** Held light checks released per tick. */
    private static final int LIGHT_CHECKS_PER_TICK = 128;

    public static final class ItemCluster {
        public double x, y, z;
        public int count;
        public boolean visible;
        double sortKey;
    }
    private static final List<String> MODES = List.of("Auto", "Always On");
    private static final List<String> SENSITIVITY = List.of("Low", "Medium", "High");
    /** Hot seconds in a row that turn farm mode on, and cold seconds that turn it off. */
    private static final int ENGAGE_HOT_SECONDS = 3;
    private static final int RELEASE_COOL_SECONDS = 10;
    public static final int ALLOW = 0;
    public static final int ALLOW_ASYNC = 1;
    public static final int DEFER = 2;
    private static AntiFarmLagModule instance;
    public static volatile boolean flatMovingBlocks;
    private static SectionFlusher flusher;
    /** Set while flushing, so our own dirty calls are not deferred. */
    public static boolean flushing;

    private String mode = "Auto";
    private String sensitivity = "Medium";
    /** Smallest gap in ticks between two rebuilds of the same busy section. */
    private double rebuildInterval = 5.0;
    private double pistonDistance = 24.0;
    private boolean simplifyItems = true;
    private boolean itemFarms = true;
    /** Inside this range items always render. */
    private double itemDetailDistance = 12.0;
    /** Items drawn per pass beyond the detail range. */
    private double maxDrawnItems = 1000.0;
    /** Items and XP orbs within 48 blocks at the last check. */
    private int itemCount;
    private boolean itemCountLabels = true;
    /** Smallest group that gets a count label. */
    private double labelMinItems = 8.0;
    private String labelFont = "HUD Style";
    private String labelBackground = "Soft";
    private double labelSize = 1.0;
    private static final List<String> LABEL_FONTS = Stream.concat(Stream.of("HUD Style"), HudStyleModule.FONTS.stream())
            .toList();
    private static final List<String> LABEL_BACKGROUNDS = List.of("None", "Soft", "Glass", "Solid");
    private boolean itemFarm;
    private int itemCalmTicks;
    private double particleBudget = 300.0;
    private double breakEffects = 6.0;
    private double soundRepeats = 3.0;
    private boolean notify = false;
    /** Redstone sound volume in percent, 100 = vanilla. */
    private double redstoneVolume = 100.0;
    /** true: the volume applies only while farm mode is on. false (default): always. */
    private boolean redstoneVolumeOnlyFarmMode = false;

    /** True while farm mode is on. */
    private boolean active;
    /** Module ticks so far. */
    private long tick;
    /** Busy sections near the camera seen this second. */
    private final LongOpenHashSet hotThisSecond = new LongOpenHashSet();
    /** Busy sections near the camera in the last second. */
    private int lastHot;
    /** Tick the current world was entered; nothing engages in its first 10 seconds. */
    private long worldSince;
    private int hotSeconds;
    private int coldSeconds;
    /** Per-tick counters for the budgets. */
    private int particlesThisTick;
    private int breaksThisTick;
    private final Map<String, Integer> soundsThisTick = new HashMap<>();

    /** section key -> {lastRebuildTick, requestsInWindow, pending(0/1), x, y, z, windowStart, firstSeen}. */
    private final Long2ObjectOpenHashMap<long[]> sections = new Long2ObjectOpenHashMap<>();
    /** Deferred sections waiting for a rebuild. */
    private final ArrayList<long[]> pending = new ArrayList<>();
    private Object lastWorld;
    /** Player position at the last second tick. */
    private double[] lastSecondPos;

    public AntiFarmLagModule() {
        super("anti-farm-lag", "Anti Farm Lag",
                "Lightens rendering near big redstone farms (observers, pistons, hoppers, TNT) without stopping them.",
                ModuleCategory.PERFORMANCE, SafetyTag.ALWAYS_SAFE, false);
        instance = this;
    }

    private static AntiFarmLagModule on() {
        AntiFarmLagModule m = instance;
        // Returns null whenever the module is disabled, so each hook falls back to vanilla
        // behaviour.
        return (m == null || !m.isEnabled()) ? null : m;
    }

    public static boolean active() {
        AntiFarmLagModule m = on();
        return m != null && m.active;
    }

    public static void setFlusher(SectionFlusher f) {
        flusher = f;
    }

    @Override
    public void onDisable() {
        // Release held light checks and deferred rebuilds.
        setActive(false);
    }

    public static void tickAll() {
        AntiFarmLagModule m = instance;
        if (m != null && m.isEnabled()) m.tick();
    }

    private void tick() {
        tick++;
        particlesThisTick = 0;
        // This runs before the world check, so the item count also updates when no world is
        // loaded. In that case countItemsNearby returns 0.
        if (tick % 20 == 0) updateItemFarm();
        breaksThisTick = 0;
        soundsThisTick.clear();
        Object world = AntiFarmLagCompat.world();
        if (world != lastWorld) {
            // Coordinates only mean something inside one level.
            lastWorld = world;
            sections.clear();
            pending.clear();
            hotThisSecond.clear();
            deferredLight.clear();
            // A flusher from the old world must not be called against the next one.
            lightFlusher = null;
            worldSince = tick;
            setActive(false);
        }
        if (world == null) return;
        // Deferred rebuilds and held light checks go out before this second's detection. A release
        // in the same tick then flushes whatever is left.
        flushDue(false);
        releaseLight(LIGHT_CHECKS_PER_TICK);

        if (tick % 20 == 0) {
            lastHot = hotThisSecond.size();
            hotThisSecond.clear();
            // While moving, sections sweep through view and look busy, so that doesn't count.
            boolean travelled = travelledThisSecond();
            boolean hot = mode.equals("Always On") ? true
                    : tick - worldSince > 200 && lastHot >= switch (sensitivity) {
                        case "Low" -> 10;
                        case "High" -> 3;
                        default -> 5;
                    } && !travelled;
            // The two counters are exclusive: a hot second resets cold, and a cold one resets hot.
            // Engaging takes 3 hot seconds in a row, and releasing takes 10 cold seconds in a row.
            hotSeconds = hot ? hotSeconds + 1 : 0;
            coldSeconds = hot ? 0 : coldSeconds + 1;

            // Always On engages on the next second tick and is never released here. Only onDisable
            // or a world change turns it off.
            if (!active && (mode.equals("Always On") || hotSeconds >= ENGAGE_HOT_SECONDS)) {
                setActive(true);
            } else if (active && !mode.equals("Always On") && coldSeconds >= RELEASE_COOL_SECONDS) {
                setActive(false);
            }
        }

        if ((tick % 200) == 0) {
            // Drops sections with no rebuild stamp for 30 seconds, but only ones not waiting in
            // pending. Removing a pending entry would leave pending holding an array the map no
            // longer knows, and that section would still be flushed once.
            sections.values().removeIf(s -> tick - s[0] > 600 && s[2] == 0);
        }
    }

    private boolean travelledThisSecond() {
        double[] pos = AntiFarmLagCompat.playerPos();
        double[] prev = lastSecondPos;
        lastSecondPos = pos;
        // The first call after start only records a position and reports no travel.
        if (pos == null || prev == null) return false;
        double dx = pos[0] - prev[0];
        double dz = pos[2] - prev[2];
        // More than 12 blocks of horizontal travel in one second counts as moving. Vertical motion
        // is ignored.
        return dx * dx + dz * dz > 12.0 * 12.0;
    }

    /** Hook: holds the light check of a block in a busy section and runs it
     * later through the flusher. Render thread only. */
    public static boolean deferLightCheck(long blockPos, int x, int y, int z, LightFlusher flusher) {
        AntiFarmLagModule m = on();
        // Only checks on the render thread are held.
        if (m == null || !m.active || lightFlushing || !"Render thread".equals(Thread.currentThread().getName()))
            return false;
        // Packs section coordinates into one key: x and z take 22 bits each, y takes 20. Example:
        // section (1, 2, 3) gives (1 << 42) | (2 << 22) | 3. This must match the key built in
        // sectionDecision, or no section is ever found here.
        long key = ((long) (x & 0x3FFFFF) << 42) | ((long) (y & 0xFFFFF) << 22) | (z & 0x3FFFFF);
        long[] s = m.sections.get(key);
        // Unknown or quiet sections are never held.
        if (s == null || s[1] < 3) return false;
        // Only the latest flusher is kept. All held positions run through it, whichever call held
        // them.
        lightFlusher = flusher;
        m.deferredLight.add(blockPos);
        return true;
    }

    /** Runs up to maxPerTick held light checks, oldest first, so a burst is
     * spread over ticks. The flag keeps our own checks out of the queue. */
    private void releaseLight(int maxPerTick) {
        LightFlusher flusher = lightFlusher;
        // Checks stay queued while no flusher is known. After a world change they were already
        // cleared, together with the flusher.
        if (flusher == null || deferredLight.isEmpty()) return;
        lightFlushing = true;
        try {
            for (int i = 0; i < maxPerTick && !deferredLight.isEmpty(); i++) {
                flusher.check(deferredLight.removeFirstLong());
            }
        } finally {
            lightFlushing = false;
        }
    }

    private void setActive(boolean value) {
        if (active == value) return;
        active = value;
        if (!value) {
            // Releases every held light check before the flags reset. Otherwise positions would
            // stay queued with no active module to release them.
            releaseLight(Integer.MAX_VALUE);
            // Rebuild every deferred section so none stays stale.
            flushDue(true);
            // The map is cleared after flushDue(true), because flushing reads the section arrays
            // held in pending.
            sections.clear();
            pending.clear();
        }
        BravoVan.LOGGER.info("[AntiFarmLag] farm mode {} ({} busy sections near you, {} tracked)",
                value ? "on" : "off", lastHot, sections.size());
        // Only Auto switches on its own; Always On is the user's own choice.
        if (notify && mode.equals("Auto") && isEnabled()) {
            NotificationOverlay.show(new NotificationOverlay.Toast(null, null,
                    value ? "Farm mode on" : "Farm mode off",
                    value ? "Lots of redstone nearby - rendering it lighter. Farms keep running." : "Back to normal rendering.",
                    3500, null, null, null));
        }
    }

    // ===== hooks =====

    /** Hook: decides whether a section rebuild runs now (ALLOW, or
     * ALLOW_ASYNC for important ones) or is deferred (DEFER) and flushed later. */
    public static int sectionDecision(int x, int y, int z, boolean important) {
        AntiFarmLagModule m = instance;
        // Deliberately not gated on active: busy sections are counted even before farm mode
        // engages, because detection depends on them.
        if (m == null || !m.isEnabled() || flushing) return ALLOW;
        // This is the same packing as in deferLightCheck. Negative coordinates are masked to their
        // low bits, so x = -1 stores 0x3FFFFF in the x field.
        long key = ((long) (x & 0x3FFFFF) << 42) | ((long) (y & 0xFFFFF) << 22) | (z & 0x3FFFFF);
        long[] s = m.sections.get(key);
        if (s == null) {
            // First sighting: rebuilt immediately.
            m.sections.put(key, new long[]{m.tick, 1, 0, x, y, z, m.tick, m.tick});
            return ALLOW;
        }
        // Requests are counted in 20-tick windows; a section known for over
        // 2 seconds is busy after 3 requests in one window.
        if (m.tick - s[6] > 20) {
            s[6] = m.tick;
            s[1] = 0;
        }
        s[1]++;
        // A section seen less than 40 ticks (2 seconds) ago is never busy. This keeps sections
        // that are loading in from looking like a farm.
        boolean busy = s[1] >= 3 && m.tick - s[7] > 40;
        // Busy sections near the camera count towards farm detection.
        if (busy) {
            int[] cam = AntiFarmLagCompat.cameraSection();
            if (cam != null && Math.abs(x - cam[0]) <= 4 && Math.abs(z - cam[2]) <= 4)
                m.hotThisSecond.add(key);
        }
        if (m.active && busy) {
            // The cast truncates the slider value. With the default 5, a busy section rebuilds at
            // most every 5 ticks (4 per second), and requests in between are deferred.
            if (m.tick - s[0] >= (long) m.rebuildInterval) {
                s[0] = m.tick;
                s[2] = 0;
                return important ? ALLOW_ASYNC : ALLOW;
            }
            // The pending flag keeps a section in the list at most once, however often it is
            // requested before the flush.
            if (s[2] == 0) {
                s[2] = 1;
                m.pending.add(s);
            }
            return DEFER;
        }
        // Keep quiet sections stamped so they don't look overdue later.
        s[0] = m.tick;
        return ALLOW;
    }

    /** Rebuilds deferred sections whose interval has passed, or all of them;
     * entries no longer pending are dropped. */
    private void flushDue(boolean all) {
        if (flusher == null || pending.isEmpty() || !(active || all)) return;
        flushing = true;
        try {
            // Walks backwards because a removed slot is filled from the end. Going forward would
            // skip the entry that was moved into index i.
            for (int i = pending.size() - 1; i >= 0; i--) {
                long[] s = pending.get(i);
                // An entry whose pending flag is already 0 was rebuilt directly by
                // sectionDecision. It only has to be removed from the list here.
                boolean dead = s[2] == 0;
                if (!dead && (all || tick - s[0] >= (long) rebuildInterval)) {
                    s[0] = tick;
                    s[2] = 0;
                    dead = true;
                    flusher.dirty((int) s[3], (int) s[4], (int) s[5]);
                }
                if (dead) {
                    // Swap-remove: the order of pending is not kept, so no flush order may be
                    // assumed.
                    int last = pending.size() - 1;
                    pending.set(i, pending.get(last));
                    pending.remove(last);
                }
            }
        } finally {
            flushing = false;
        }
    }

    /** Hook: caps the piston animation distance while farm mode is on. */
    public static int pistonDistance(int vanilla) {
        AntiFarmLagModule m = on();
        return (m == null || !m.active) ? vanilla : Math.min(vanilla, (int) m.pistonDistance);
    }

    /** Once a second: item farm mode follows the count of items and XP orbs
     * within 48 blocks, and ends after 5 seconds below half the threshold. */
    private void updateItemFarm() {
        if (!itemFarms) {
            itemFarm = false;
            return;
        }
        itemCount = countItemsNearby(48);
        int threshold = switch (sensitivity) {
            case "Low" -> 400;
            case "High" -> 100;
            default -> 200;
        };
        // Always On keeps item farm mode on even with no items, as long as item farms are enabled.
        if (mode.equals("Always On") || itemCount >= threshold) {
            itemFarm = true;
            itemCalmTicks = 0;
        } else if (itemFarm && itemCount < threshold / 2) {
            // Calm time grows only on seconds below half the threshold. Seconds between half and
            // the full threshold keep the current count; they neither reset it nor add to it.
            // Example: with Medium, 5 seconds under 100 items end item farm mode.
            itemCalmTicks += 20;
            if (itemCalmTicks >= 100) itemFarm = false;
        }
    }

    /** Counts item entities and XP orbs within radius of the player. */
    private static int countItemsNearby(double radius) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return 0;
        double r2 = radius * radius;
        int n = 0;
        for (net.minecraft.class_1297 e : client.field_1687.method_18112()) {
            if ((e instanceof net.minecraft.class_1542
                    || e instanceof net.minecraft.class_1303)
                    && e.method_5858(client.field_1724) < r2) n++;
        }
        return n;
    }

    /** True while item farm mode is on. */
    public static boolean itemFarm() {
        AntiFarmLagModule m = on();
        return m != null && m.itemFarm;
    }

    /** Clusters collected in the current pass. */
    private static Long2ObjectOpenHashMap<ItemCluster> clusters = new Long2ObjectOpenHashMap<>();
    /** Clusters of the last finished pass, used for the labels. */
    private static Long2ObjectOpenHashMap<ItemCluster> shownClusters = new Long2ObjectOpenHashMap<>();
    /** Recycled cluster records. */
    private static final java.util.ArrayDeque<ItemCluster> POOL = new java.util.ArrayDeque<>();

    /** Passes rebuilt from scratch. */
    public static int itemFrames;

    private static final long ITEM_PASS_NANOS = 25_000_000L; // 25ms
    /** -Dvelo.itemPassReuse=false rebuilds every pass. */
    private static final boolean ITEM_PASS_REUSE = !"false".equals(System.getProperty("velo.itemPassReuse"));
    private static long itemPassId = 1;
    private static long itemPassStart;
    private static boolean itemPassReused;

    /** True when this frame reuses the previous pass instead of rebuilding it. */
    public static boolean itemPassReused() {
        return itemPassReused;
    }

    /** Advances with each rebuilt pass. */
    public static long itemPassId() {
        return itemPassId;
    }

    /** Hook: start of the item pass. A moved camera always rebuilds; a still
     * view during an item farm reuses the last pass for up to 25ms. */
    public static void beginItemFrame(boolean position) {
        long nowNanos = System.nanoTime();
        // Reuse needs a still camera, item farm mode and a pass younger than 25ms. Example: a pass
        // started 10ms ago is reused; at 30ms the pass is rebuilt.
        if (ITEM_PASS_REUSE && !position && itemFarm() && nowNanos - itemPassStart < ITEM_PASS_NANOS) {
            itemPassReused = true;
            return;
        }
        itemPassReused = false;
        itemPassId++;
        itemPassStart = nowNanos;
        beginItemFrame();
    }

    public static void beginItemFrame() {
        itemFrames++;
        drawnItems = 0;
        // Recycle the last shown clusters, clear that map, then swap the two.
        for (ItemCluster c : shownClusters.values()) POOL.add(c);
        shownClusters.clear();
        Long2ObjectOpenHashMap<ItemCluster> old = shownClusters;
        shownClusters = clusters;
        clusters = old;
    }

    /** Items drawn in this pass; those within the detail distance always draw. */
    private static int drawnItems;

    public static boolean takeItemBudget(double camSq) {
        AntiFarmLagModule m = instance;
        int cap = m == null ? 1000 : (int) m.maxDrawnItems;
        // Items inside the detail range always draw. They still count, so they can use up the
        // budget for items further away.
        if (drawnItems >= cap && !(camSq <= itemDetailDistanceSq())) return false;
        drawnItems++;
        return true;
    }

    public static int itemSlotsUsed() {
        return shownClusters.size();
    }

    /** Groups items into grid cells that grow with distance; first[0] tells
     * whether this item started its cell. */
    public static ItemCluster itemCluster(double x, double y, double z, double camSq, int stackCount, boolean[] first) {
        // The cell size is 1 block within 12, 2 blocks within 20, and 4 blocks beyond that. Mixing
        // the scale into the key keeps cells of different sizes apart.
        int scale = camSq < 12.0 * 12.0 ? 1 : camSq < 20.0 * 20.0 ? 2 : 4;
        // The cell key mixes the fields with XOR over masked fields. Far-apart cells could share a
        // key and merge into one group.
        long cell = ((long) (Math.floorDiv((int) Math.floor(x), scale) & 0x1FFFFF) << 43)
                ^ ((long) (Math.floorDiv((int) Math.floor(y), scale) & 0xFFF) << 31)
                ^ ((long) (Math.floorDiv((int) Math.floor(z), scale) & 0x1FFFFF) << 10) ^ scale;
        ItemCluster c = clusters.get(cell);
        if (c != null) {
            c.count += stackCount;
            first[0] = false;
            return c;
        }
        // Reused records keep old field values, so every field is set here. visible starts false
        // until the renderer marks it.
        c = POOL.isEmpty() ? new ItemCluster() : POOL.poll();
        c.x = x;
        c.y = y;
        c.z = z;
        c.count = stackCount;
        c.visible = false;
        clusters.put(cell, c);
        first[0] = true;
        return c;
    }

    /** Render-thread HUD pass: an "x37"-style label on visible groups of at
     * least labelMinItems items. */
    public static void renderItemLabels(net.minecraft.class_332 context, int width, int height) {
        AntiFarmLagModule m = instance;
        if (!itemFarm() || shownClusters.isEmpty() || m == null || !m.itemCountLabels) return;
        int minItems = (int) m.labelMinItems;
        float scale = (float) m.labelSize;
        float withScale = VeloFonts.setHudPoseScale(scale);
        try {
        renderItemLabels(context, width, height, m, minItems, scale);
        } finally {
            VeloFonts.setHudPoseScale(withScale);
        }
    }

    private static void renderItemLabels(net.minecraft.class_332 context, int width, int height,
            AntiFarmLagModule m, int minItems, float scale) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        java.util.List<ItemCluster> labelled = new java.util.ArrayList<>();
        for (ItemCluster c : shownClusters.values()) {
            if (c.visible && c.count >= minItems) labelled.add(c);
        }
        if (labelled.isEmpty()) return;
        // Nearest first, so closer groups win contested screen space.
        for (ItemCluster c : labelled) {
            float[] v = net.bravovan.velo.client.util.ClientCompat.cameraView(
                    c.x, c.y, c.z);
            // Squared length in camera space, used only for ordering.
            c.sortKey = v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
        }
        labelled.sort(java.util.Comparator.comparingDouble((ItemCluster c) -> c.sortKey));
        int labelled0 = 0;
        // Greedy screen placement: the area above the hotbar is reserved, and an
        // overlapping label is skipped rather than stacked.
        java.util.List<int[]> taken = new java.util.ArrayList<>();
        // Reserves 200 by 48 pixels centred above the bottom edge for the hotbar.
        taken.add(new int[]{width / 2 - 100, height - 48, width / 2 + 100, height});
        for (ItemCluster c : labelled) {
            // At most 40 labels are drawn per pass.
            if (labelled0 >= 40) break;
            float[] p = net.bravovan.velo.client.util.ClientCompat.cameraView(
                    c.x, c.y + 0.75, c.z);
            float[] screen = net.bravovan.velo.client.util.ClientCompat.project(p, width, height);
            if (screen == null || screen[0] < 0 || screen[0] > width || screen[1] < 0 || screen[1] > height) continue;
            // From 10000 on the count is shown in thousands.
            String raw = "x" + (c.count >= 10000 ? c.count / 1000 + "k" : String.valueOf(c.count));
            net.minecraft.class_2561 text = m.labelFont.equals("HUD Style")
                    ? net.bravovan.velo.client.hud.HudLook.value(raw)
                    : net.bravovan.velo.client.hud.HudLook.preview(m.labelFont, raw);
            int tw = net.bravovan.velo.client.hud.HudLook.width(text);
            int pad = m.labelBackground.equals("None") ? 1 : 3;
            // The overlap box grows with the label scale.
            float bw = (tw + pad * 2) * scale;
            float bh = 13 * scale;
            int cx = Math.round(screen[0]);
            int cy = Math.round(screen[1]);
            // The box is padded by 1 pixel on each side, so adjacent labels keep a gap.
            int[] box = new int[]{Math.round(cx - bw / 2) - 1, Math.round(cy - bh / 2) - 1,
                    Math.round(cx + bw / 2) + 1, Math.round(cy + bh / 2) + 1};
            boolean clash = false;
            for (int[] t : taken) {
                // Open-interval test: boxes that only touch edges do not clash.
                if (box[0] < t[2] && box[2] > t[0] && box[1] < t[3] && box[3] > t[1]) {
                    clash = true;
                    break;
                }
            }
            if (clash) continue;
            taken.add(box);
            // Scale background and text together around the label's anchor.
            boolean sized = scale != 1.0f;
            if (sized) {
                context.method_51448().pushMatrix();
                context.method_51448().translate(cx, cy);
                context.method_51448().scale(scale, scale);
                context.method_51448().translate(-cx, -cy);
            }
            try {
                int lx = cx - tw / 2;
                int ly = cy - 4;
                int x1 = lx - pad;
                int y1 = ly - 2;
                int w = tw + pad * 2;
                switch (m.labelBackground) {
                    case "Soft" -> context.method_25294(x1, y1, x1 + w, y1 + 11, 0x99101014);
                    case "Glass" -> {
                        net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x1, y1, w, 11, 4, 0xA00C0C10);
                        net.bravovan.velo.client.gui.widget.VeloDraw.strokeRounded(context, x1, y1, w, 11, 4, 0x1CFFFFFF);
                    }
                    case "Solid" -> net.bravovan.velo.client.gui.widget.VeloDraw.fillRounded(context, x1, y1, w, 11, 3, 0xF0141418);
                }
                context.method_27535(client.field_1772, text, lx, m.labelFont.equals("Minecraft") ? ly : ly + 1, 0xFFF2F2F5);
            } finally {
                if (sized) context.method_51448().popMatrix();
            }
            labelled0++;
        }
    }

    /** Hook: whether dropped item stacks are drawn simplified. */
    public static boolean simplifyItems() {
        AntiFarmLagModule m = on();
        if (m == null || !(m.active || m.itemFarm) || !m.simplifyItems) return false;
        return true;
    }

    public static double itemDetailDistanceSq() {
        AntiFarmLagModule m = instance;
        double d = m == null ? 12.0 : m.itemDetailDistance;
        return d * d;
    }

    /** Hook: true drops a particle over the per-tick budget. */
    public static boolean dropParticle() {
        AntiFarmLagModule m = on();
        // The counter still grows past the budget, so once over the budget every later particle in
        // the tick is dropped.
        return m != null && m.active && ++m.particlesThisTick > m.particleBudget;
    }

    /** Hook: true drops a block break effect over the per-tick budget. */
    public static boolean dropBreakEffect(double x, double y, double z) {
        AntiFarmLagModule m = on();
        if (m == null || !m.active) return false;
        double[] p = AntiFarmLagCompat.playerPos();
        // Effects within 6 blocks of the player always play.
        if (p != null && (x - p[0]) * (x - p[0]) + (y - p[1]) * (y - p[1]) + (z - p[2]) * (z - p[2]) < 36)
            return false;
        return ++m.breaksThisTick > m.breakEffects;
    }

    /** Hook: true drops a block or neutral sound repeated too often in one tick. */
    public static boolean dropSound(String id, String category) {
        AntiFarmLagModule m = on();
        if (m == null || !m.active
                || (!category.equalsIgnoreCase("blocks") && !category.equalsIgnoreCase("neutral")))
            return false;
        // Each sound id is counted separately, and counts reset every tick. With the default 3,
        // the 4th identical sound in one tick is dropped.
        return m.soundsThisTick.merge(id, 1, Integer::sum) > m.soundRepeats;
    }

    private static final List<String> REDSTONE_SOUNDS = List.of(
            "block.piston.", "block.dispenser.", "block.comparator.", "block.lever.",
            "block.tripwire.", "block.crafter.", "block.redstone_torch.", "block.copper_bulb.",
            "entity.tnt.primed", "entity.generic.explode", "block.slime_block.",
            "block.honey_block.", "block.wooden_button.", "block.stone_button.",
            "block.wooden_pressure_plate.", "block.stone_pressure_plate.", "block.note_block.");

    /** Volume multiplier for redstone sounds; 1.0 for anything else. */
    public static float redstoneVolume(String soundId) {
        AntiFarmLagModule m = on();
        // At 100% or above, sound ids are not even parsed.
        if (m == null || m.redstoneVolume >= 100) return 1.0f;
        if (m.redstoneVolumeOnlyFarmMode && !m.active) return 1.0f;
        int colon = soundId.indexOf(':');
        // Strips any namespace before the colon, so "minecraft:block.piston.extend" matches the
        // prefix "block.piston.".
        String path = colon >= 0 ? soundId.substring(colon + 1) : soundId;
        for (String p : REDSTONE_SOUNDS) {
            if (path.startsWith(p)) return (float) (m.redstoneVolume / 100.0);
        }
        return 1.0f;
    }

    @Override
    public List<ConfigField> configFields() {
        return List.of(
                new ConfigField.ChoiceField("Mode", MODES, () -> mode, v -> mode = v),
                new ConfigField.ChoiceField("Auto Sensitivity", SENSITIVITY, () -> sensitivity, v -> sensitivity = v),
                new ConfigField.SliderField("Rebuild Busy Sections Every (ticks)", 2, 10,
                        () -> rebuildInterval, v -> rebuildInterval = Math.round(v),
                        v -> (int) Math.round(v) + " (" + (20 / Math.max(1, (int) Math.round(v))) + "/s)"),
                new ConfigField.SliderField("Piston Animation Distance", 8, 64,
                        () -> pistonDistance, v -> pistonDistance = Math.round(v),
                        v -> (int) Math.round(v) + " blocks"),
                new ConfigField.ToggleField("Simplify Dropped Item Stacks",
                        () -> simplifyItems, v -> simplifyItems = v),
                new ConfigField.ToggleField("Item Farms (lighter dropped items when there are lots)",
                        () -> itemFarms, v -> itemFarms = v),
                new ConfigField.SliderField("Full Item Detail Within (blocks)", 4, 32,
                        () -> itemDetailDistance, v -> itemDetailDistance = Math.round(v),
                        v -> Math.round(v) + " blocks"),
                new ConfigField.SliderField("Max Drawn Items", 100, 5000,
                        () -> maxDrawnItems, v -> maxDrawnItems = Math.round(v / 100) * 100,
                        v -> Math.round(v / 100) * 100 + " items"),
                new ConfigField.ToggleField("Item Count Labels (x37 over grouped items)",
                        () -> itemCountLabels, v -> itemCountLabels = v),
                new ConfigField.SliderField("Label Groups From (items)", 2, 64,
                        () -> labelMinItems, v -> labelMinItems = Math.round(v),
                        v -> Math.round(v) + " items"),
                new ConfigField.ChoiceField("Label Font", LABEL_FONTS,
                        () -> labelFont, v -> labelFont = v),
                new ConfigField.ChoiceField("Label Background", LABEL_BACKGROUNDS,
                        () -> labelBackground, v -> labelBackground = v),
                new ConfigField.SliderField("Label Size", 0.5, 2.0,
                        () -> labelSize, v -> labelSize = Math.round(v * 20.0) / 20.0,
                        v -> Math.round(v * 100.0) + "%"),
                new ConfigField.SliderField("Particles Per Tick", 50, 2000,
                        () -> particleBudget, v -> particleBudget = Math.round(v / 50) * 50,
                        v -> String.valueOf((int) (Math.round(v / 50) * 50))),
                new ConfigField.SliderField("Block Break Effects Per Tick", 1, 40,
                        () -> breakEffects, v -> breakEffects = Math.round(v),
                        v -> String.valueOf((int) Math.round(v))),
                new ConfigField.SliderField("Same Sound Per Tick", 1, 10,
                        () -> soundRepeats, v -> soundRepeats = Math.round(v),
                        v -> String.valueOf((int) Math.round(v))),
                new ConfigField.SliderField("Redstone Sound Volume", 0, 100,
                        () -> redstoneVolume, v -> redstoneVolume = Math.round(v / 5) * 5,
                        v -> (int) (Math.round(v / 5) * 5) + "%"),
                new ConfigField.ToggleField("Redstone Volume Only In Farm Mode",
                        () -> redstoneVolumeOnlyFarmMode, v -> redstoneVolumeOnlyFarmMode = v),
                new ConfigField.ToggleField("Farm Mode Notifications",
                        () -> notify, v -> notify = v)
        );
    }

    /** Marks a deferred section dirty again. */
    public interface SectionFlusher {
        void dirty(int x, int y, int z);
    }

    /** Runs a held light check for one block position. */
    public interface LightFlusher {
        void check(long pos);
    }
}
